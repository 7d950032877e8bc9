/*
 * Finds a MIME type from a path's extension, falls back to a guess from the name, and then to
 * "application/octet-stream".
 */
package com.norteren.ab.easy;

import android.webkit.MimeTypeMap;

import java.net.URLConnection;

public class Files {
    public String getFileMimeType(String path) {
        String type = MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(path));
        if (type == null)
            type = URLConnection.guessContentTypeFromName(path);
        return type != null ? type : "application/octet-stream";
    }
}
