/*
 * Reads raw resources into strings and copies file trees, both through one shared stream-copy
 * loop. Input streams close quietly, while an error closing an output stream still throws.
 */
package com.talnora.android.followme.Utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers.
 */
public class FileSys {

    /** The UTF-8 text of a raw resource; "" when it cannot be read. */
    public static String readRawTextFile(Context context, int resId) {
        // I/O errors give an empty string, but an unknown resource id throws
        // Resources.NotFoundException from openRawResource, which is not caught.
        InputStream in = null;
        try {
            in = context.getResources().openRawResource(resId);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            return out.toString("UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        } finally {
            closeQuietly(in);
        }
    }

    /** Copies a file, or a directory with everything in it, to target, replacing what is there. */
    public static void copyDirectory(File source, File target) throws IOException {
        // Recurses so that each child of a directory is copied into a target of the same name,
        // merging with what is already there; existing files are truncated and overwritten.
        if (source.isDirectory()) {
            if (!target.exists() && !target.mkdirs()) {
                throw new IOException("Cannot create " + target);
            }
            // list gives null when the directory cannot be read, and then nothing inside it is
            // copied.
            String[] children = source.list();
            if (children != null) {
                for (String child : children) {
                    copyDirectory(new File(source, child), new File(target, child));
                }
            }
            return;
        }
        File parent = target.getParentFile();
        // If the parent cannot be made, opening the output below throws FileNotFoundException.
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        // Opened before the try, so a missing source throws with nothing to close; once open, the
        // input is closed even if the output cannot be created.
        InputStream in = new FileInputStream(source);
        OutputStream out = null;
        try {
            out = new FileOutputStream(target);
            copy(in, out);
        } finally {
            closeQuietly(in);
            // Unlike the input, an error closing the output propagates to the caller.
            if (out != null) {
                out.close();
            }
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        // read returns -1 only at the end of the stream, and each pass writes just the bytes read,
        // at most 8192.
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    private static void closeQuietly(InputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
                // nothing left to read
            }
        }
    }
}
