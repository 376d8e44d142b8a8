package com.talnora.android.followme.Utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Bitmap helpers for photos, slides and launch images: thumbnails, EXIF rotation, scaling and
 * JPEG/Base64 encoding. Uris without a scheme are file paths.
 */
public class Image {

    private static final int JPEG_QUALITY = 90;

    /** A new empty JPEG file for the camera to write to, in the app's external pictures folder. */
    public static File createTempImage(Context context, String prefix) {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            dir = context.getCacheDir();
        }
        try {
            dir.mkdirs();
            return File.createTempFile(prefix + "_", ".jpg", dir);
        } catch (IOException e) {
            e.printStackTrace();
            return new File(dir, prefix + "_" + System.currentTimeMillis() + ".jpg");
        }
    }

    /** The image, sampled down by powers of two while its longer side stays at least size. */
    public static Bitmap getThumbnail(Context context, Uri uri, int size) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        InputStream in = open(context, uri);
        try {
            BitmapFactory.decodeStream(in, null, bounds);
        } finally {
            in.close();
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize(Math.max(bounds.outWidth, bounds.outHeight), size);
        in = open(context, uri);
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }

    private static int sampleSize(int longSide, int wanted) {
        int sample = 1;
        while (wanted > 0 && longSide / (sample * 2) >= wanted) {
            sample *= 2;
        }
        return sample;
    }

    /** Degrees clockwise that the image's EXIF orientation asks for; 0 when there is none. */
    public static int getRotationForImage(Context context, Uri uri) {
        InputStream in = null;
        try {
            in = open(context, uri);
            int orientation = new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (Exception e) {
            return 0;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // already read
                }
            }
        }
    }

    /** The bitmap turned upright by the EXIF orientation of the image at uri. */
    public static Bitmap autoRotateBitmap(Context context, Bitmap bitmap, Uri uri) {
        if (bitmap == null) {
            return null;
        }
        int rotation = getRotationForImage(context, uri);
        if (rotation == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /** Writes an upright JPEG copy of a rotated image to the cache and returns its Uri, or null. */
    public static Uri applyExifRotation(Context context, Uri uri) {
        try {
            Bitmap original = decode(context, uri);
            Bitmap upright = autoRotateBitmap(context, original, uri);
            if (upright == null) {
                return null;
            }
            File file = File.createTempFile("rotated_", ".jpg", context.getCacheDir());
            writeJpeg(upright, file);
            return Uri.fromFile(file);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** The bitmap scaled, keeping its shape, so that its longer side is maxDimension pixels. */
    public static Bitmap scaleImage(Bitmap bitmap, float maxDimension) {
        if (bitmap == null) {
            return null;
        }
        float scale = maxDimension / Math.max(bitmap.getWidth(), bitmap.getHeight());
        int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    public static Drawable resizeDrawable(Context context, int resId, int width, int height) {
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
        if (bitmap == null) {
            return context.getResources().getDrawable(resId, context.getTheme());
        }
        return new BitmapDrawable(context.getResources(), Bitmap.createScaledBitmap(bitmap, width, height, true));
    }

    /** {width, height} of a bitmap resource, read without decoding its pixels. */
    public static int[] getDimensionsOfBitmapFromResource(Resources res, int resId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);
        return new int[] { options.outWidth, options.outHeight };
    }

    /** The resource sampled down by powers of two while both sides stay at least the request. */
    public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {
        int[] size = getDimensionsOfBitmapFromResource(res, resId);
        int sample = 1;
        while (size[0] / (sample * 2) >= reqWidth && size[1] / (sample * 2) >= reqHeight) {
            sample *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        return BitmapFactory.decodeResource(res, resId, options);
    }

    /** Writes the bitmap as a JPEG under this name in external storage, where mail apps read it. */
    public static File saveBitmapAsJpeg(Bitmap bitmap, String name) {
        File file = new File(Environment.getExternalStorageDirectory(), name);
        try {
            writeJpeg(bitmap, file);
            return file;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** JPEG bytes of the bitmap in Base64 without line breaks; null for no bitmap. */
    public static String base64EncodeBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
        return android.util.Base64.encodeToString(out.toByteArray(), android.util.Base64.NO_WRAP);
    }

    public static Bitmap base64DecodeBitmap(String encoded) {
        if (encoded == null) {
            return null;
        }
        byte[] bytes = android.util.Base64.decode(encoded, android.util.Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    private static Bitmap decode(Context context, Uri uri) throws IOException {
        InputStream in = open(context, uri);
        try {
            return BitmapFactory.decodeStream(in);
        } finally {
            in.close();
        }
    }

    private static void writeJpeg(Bitmap bitmap, File file) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
        } finally {
            out.close();
        }
    }

    private static InputStream open(Context context, Uri uri) throws IOException {
        String scheme = uri.getScheme();
        if (scheme == null || "file".equals(scheme)) {
            return new FileInputStream(uri.getPath());
        }
        InputStream in = context.getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new IOException("Cannot open " + uri);
        }
        return in;
    }
}
