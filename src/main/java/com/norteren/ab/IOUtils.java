/*
 * Small stream and file helpers: append adds UTF-8 text to the end of a file, and readStream
 * drains a stream into a byte array through copy.
 */
package com.norteren.ab;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class IOUtils {

    /** Appends text in UTF-8 to a file, creating its parent directories. */
    public static void append(File file, String text) throws IOException {
        File parent = file.getParentFile();
        // parent is null for a bare file name, so no directory is made. The second isDirectory
        // covers a directory created between the check and mkdirs.
        if (parent != null && !parent.isDirectory() && !parent.mkdirs() && !parent.isDirectory())
            throw new IOException("cannot create directory " + parent);
        // true opens the file in append mode, so earlier text stays.
        try (OutputStream out = new FileOutputStream(file, true)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Reads a stream to its end; the stream is not closed. */
    public static byte[] readStream(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(is, out);
        return out.toByteArray();
    }

    static void copy(InputStream is, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        // read may fill only part of the buffer, so only n bytes are written each time. Neither
        // stream is closed here.
        while ((n = is.read(buffer)) != -1)
            out.write(buffer, 0, n);
    }
}
