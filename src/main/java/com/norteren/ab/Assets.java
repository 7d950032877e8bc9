/*
 * Lets the debugger's pushed files override the packaged assets. save writes a copy under the
 * app's files directory in a pushed-assets folder, and open and read look there first, falling
 * back to the packaged asset of the same path. reset deletes the whole folder, so later reads see
 * the packaged assets again.
 */
package com.norteren.ab;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Reads the app's assets; a copy pushed by the debugger wins over the packaged asset. */
public class Assets {

    private static final String PUSHED_DIR = "pushed-assets";

    private static File pushedDir(Context context) {
        return new File(context.getFilesDir(), PUSHED_DIR);
    }

    private static File pushedFile(Context context, String path) {
        // Backslashes become slashes, so a path pushed as a\b.js is stored and found as a/b.js.
        return new File(pushedDir(context), path.replace('\\', '/'));
    }

    public static InputStream open(Context context, String path) throws IOException {
        File file = pushedFile(context, path);
        // isFile rather than exists, so a directory of that name does not hide the packaged asset.
        if (file.isFile())
            return new FileInputStream(file);
        return context.getAssets().open(path);
    }

    public static byte[] read(Context context, String path) throws IOException {
        // The try closes the stream that open returned, because readStream leaves it open.
        try (InputStream is = open(context, path)) {
            return IOUtils.readStream(is);
        }
    }

    /** Deletes all pushed copies. */
    public static void reset(Context context) {
        delete(pushedDir(context));
    }

    /** Stores a pushed copy of the asset at path. */
    public static void save(Context context, InputStream is, String path) throws IOException {
        if (path == null || path.isEmpty())
            throw new IOException("no asset path");
        File file = pushedFile(context, path);
        File parent = file.getParentFile();
        // mkdirs returns false if another thread made the directory first, so isDirectory is
        // checked again before giving up.
        if (!parent.isDirectory() && !parent.mkdirs() && !parent.isDirectory())
            throw new IOException("cannot create directory " + parent);
        try (OutputStream out = new FileOutputStream(file)) {
            IOUtils.copy(is, out);
        }
    }

    private static void delete(File file) {
        // listFiles is null for a plain file or a missing path, which ends the recursion. Children
        // are deleted first because a directory must be empty before it can be deleted.
        File[] children = file.listFiles();
        if (children != null)
            for (File child : children)
                delete(child);
        file.delete();
    }
}
