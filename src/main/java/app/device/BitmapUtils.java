/*
 * Static helpers that decode, scale, rotate, compress and store JPEG images in the app's cache
 * directory, and build circular contact avatars. Decoding from a file or content URI first
 * measures the image with a bounds-only pass and then decodes it with a sample size, opening the
 * stream twice because each pass closes it. A single cached "photo" JPEG is shared state: it is
 * written by the save methods and read by the load, encode and copy methods. Scaling targets come
 * from the current session's screen size, which is (0,0) when there is no session.
 */
package app.device;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;

import com.ibm.android.sametime.R;

import app.common.Base64Encoder;
import app.listeners.Person;
import app.log.AppLogger;
import app.session.SametimeSession;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public final class BitmapUtils {
    
    /**
     * Format used by savePhoto and compressToFile; writeComposedImage names JPEG directly.
     */
    public static final Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;

    /**
     * Resolves a fixed cache path by appending ".jpg", so "photo" always maps to the same file
     * that later calls overwrite.
     */
    public static File cacheJpegFile(String name) {
        return FileUtils.getCacheFile(name + ".jpg");
    }

    public static void deleteSnapshots() {
        FileUtils.deleteFile(cacheJpegFile("photo"));
        FileUtils.deleteFile(cacheJpegFile("snapped"));
    }

    /**
     * Aims for a longest side of about 640 pixels. The first stream is closed by
     * calculateSampleSize, which is why the file is opened again for the real decode. Returns null
     * when the file cannot be opened.
     */
    public static Bitmap decodeScaledFile(File file) {
        try {
            InputStream inputStream = FileUtils.openForRead(file);
            int sampleSize = calculateSampleSize(inputStream, 640);
            inputStream = FileUtils.openForRead(file);
            return decodeStream(inputStream, sampleSize);
        } catch (FileNotFoundException e) {
            AppLogger.fine("%s not found", file);
            return null;
        }
    }

    /**
     * Writes the decoded Base64 bytes to a new "p_<millis>.jpg.enc" cache file and returns an img
     * tag that names only the file, not its path. Returns "" for null or blank input and for any
     * failure while decoding or writing.
     */
    public static String saveEncodedImage(String data) {
        if (!HtmlUtils.hasNonWhitespace(data)) {
            return "";
        }
        OutputStream out = null;
        try {
            File file = getEncodedFile(String.valueOf(System.currentTimeMillis()));
            out = FileUtils.openForWrite(file);
            out.write(Base64Decoder.decodeBase64(data.getBytes()));
            return "<img src=\"" + file.getName() + "\"/>";
        } catch (Exception e) {
            AppLogger.logException(e, "writeImage");
        } finally {
            closeQuietly(out);
        }
        return "";
    }

    /**
     * Returns null when no photo has been saved. Otherwise it fits the photo in a 200x200 box:
     * 800x600 gives a rate of min(200/800, 200/600) = 0.25, so the result is 200x150.
     */
    public static Bitmap loadPhoto() {
        File file = cacheJpegFile("photo");
        if (!file.exists()) {
            AppLogger.fine("%s does not exist", file);
            return null;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
        return scaleDownTo(bitmap, 200.0f, 200.0f);
    }

    public static String buildImgTag(String imageUrl, String value) {
        if (imageUrl.matches("/p_")) {
            // pos + 4 keeps the ".jpg" suffix and drops anything after it, so "p_1.jpg.enc"
            // becomes "p_1.jpg".
            int pos = value.indexOf(".jpg");
            if (pos != -1) {
                value = "<img src=\"" + value.substring(0, pos + 4) + "\" />";
                AppLogger.fine("tag: %s", value);
                return value;
            }
        }
        return null;
    }

    /**
     * Name shape shared by saveEncodedImage, writeComposedImage and copyPhotoToCache.
     */
    public static File getEncodedFile(String id) {
        return FileUtils.getCacheFile("p_" + id + ".jpg.enc");
    }

    /**
     * The stream is always closed here, even if decoding throws, so callers must not reuse it. A
     * sample of 1 decodes at full size.
     */
    public static Bitmap decodeStream(InputStream inputStream, int sample) {
        AppLogger.fine("sampleSize: %d", sample);
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = sample;
            return BitmapFactory.decodeStream(inputStream, null, opts);
        } finally {
            closeQuietly(inputStream);
        }
    }

    /**
     * Encodes the bitmap at quality 70 over the shared photo file. The stream is flushed on the
     * success path and on both failure paths. It is then closed, and any unexpected Throwable is
     * rethrown after the close. The file is reopened only to log its size when fine logging is
     * enabled.
     */
    public static void savePhoto(Bitmap bitmap) {
        File cacheFile = cacheJpegFile("photo");
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        AppLogger.fine("bitmap w=%d h=%d ratio=%f path=%s", width, height, Float.valueOf(((float) height) / ((float) width)), cacheFile.getPath());
        AppLogger.fine("scaled bitmap density is: %d", bitmap.getDensity());
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            outputStream = FileUtils.openForWrite(cacheFile);
            bitmap.compress(compressFormat, 70, outputStream);
            if (outputStream != null) {
                try {
                    outputStream.flush();
                } catch (IOException ex) {
                    AppLogger.logThrowable(ex);
                }
            }
        } catch (FileNotFoundException ex2) {
            AppLogger.fine("no outputstream");
            if (outputStream != null) {
                try {
                    outputStream.flush();
                } catch (IOException ex3) {
                    AppLogger.logThrowable(ex3);
                }
            }
        } catch (Throwable th) {
            if (outputStream != null) {
                try {
                    outputStream.flush();
                } catch (IOException ex4) {
                    AppLogger.logThrowable(ex4);
                }
            }
            closeQuietly(outputStream);
            throw th;
        }
        closeQuietly(outputStream);
        if (AppLogger.isLoggable(AppLogger.fineLevel)) {
            try {
                inputStream = FileUtils.openForRead(cacheFile);
                AppLogger.fine("qual scaled picture, size now: %d", inputStream.available());
            } catch (IOException ex2) {
                AppLogger.logThrowable(ex2);
            } finally {
                closeQuietly(inputStream);
            }
        }
    }

    /**
     * Same two-pass decode as decodeScaledFile, but through the content resolver. The URI is
     * opened twice, so the provider must be able to serve it more than once.
     */
    public static Bitmap decodeUri(ContentResolver cr, Uri imageUri) {
        InputStream inputStream;
        try {
            inputStream = cr.openInputStream(imageUri);
            int sampleSize = calculateSampleSize(inputStream, 640);
            inputStream = cr.openInputStream(imageUri);
            return decodeStream(inputStream, sampleSize);
        } catch (FileNotFoundException e) {
            AppLogger.fine("%s not found", imageUri);
            return null;
        }
    }

    /**
     * Reads only the image bounds, then divides the longer side by max and rounds. For 3264x2448
     * with max 640 this gives round(5.1) = 5. Images whose longer side is max or less get 1. When
     * the bounds cannot be read, outWidth and outHeight stay at their defaults and the result is
     * 1. The stream is closed in every case.
     */
    public static int calculateSampleSize(InputStream inputStream, int max) {
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(inputStream, null, opts);
            int sampleSize = Math.max(opts.outHeight, opts.outWidth);
            if (sampleSize > max) {
                return Math.round(((float) sampleSize) / ((float) max));
            }
            return 1;
        } finally {
            closeQuietly(inputStream);
        }
    }

    /**
     * Returns null for null or empty data and null after an I/O failure. Otherwise it returns the
     * "p_<name>.jpg.enc" file. The image is kept within twice the screen size.
     */
    public static File writeComposedImage(String name, String data) {
        File file = null;
        if (data != null && data.length() > 0) {
            file = getEncodedFile(name);
            byte[] decoded = Base64Decoder.decodeBase64(data.getBytes());
            OutputStream outputStream = null;
            try {
                outputStream = FileUtils.openForWrite(file);
                AppLogger.fine("composeImage length = %d, name = %s", decoded.length, file.getName());
                Bitmap bitmap = BitmapFactory.decodeByteArray(decoded, 0, decoded.length);
                if (bitmap == null) {
                    throw new IOException("cannot decode composed image");
                }
                // With a 1080x1920 screen the limit is 2160x3840. A larger image is scaled down
                // and re-encoded at quality 90. A smaller one keeps its original bytes unchanged.
                Point maxSize = getDisplaySize();
                maxSize.x *= 2;
                maxSize.y *= 2;
                // With no session the limit is 0x0, so this branch is taken. scaleDownTo then
                // returns the bitmap unscaled, and it is re-encoded as JPEG at its full size.
                if (bitmap.getWidth() > maxSize.x || bitmap.getHeight() > maxSize.y) {
                    Bitmap b = scaleDownTo(bitmap, (float) maxSize.y, (float) maxSize.x);
                    b.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
                    b.recycle();
                } else {
                    outputStream.write(decoded);
                }
                outputStream.flush();
                bitmap.recycle();
                AppLogger.fine("file.length: %d", file.length());
            } catch (FileNotFoundException e) {
                AppLogger.logException(e, "getImageFile()");
                file = null;
            } catch (IOException e3) {
                AppLogger.logException(e3, "getImageFile()");
                file = null;
            } catch (Throwable th) {
                closeQuietly(outputStream);
                throw th;
            }
            closeQuietly(outputStream);
        }
        return file;
    }

    /**
     * Reads the whole photo file in one read call, sized by available(), and returns it Base64
     * encoded. Returns null if the file is missing or cannot be read.
     */
    public static String getEncodedPhoto() {
        InputStream inputStream = null;
        try {
            inputStream = FileUtils.openForRead(cacheJpegFile("photo"));
            byte[] buffer = new byte[inputStream.available()];
            AppLogger.fine("read = %d, available = %d", inputStream.read(buffer), buffer.length);
            return Base64Encoder.encode(buffer);
        } catch (FileNotFoundException e) {
            AppLogger.logException(e, "BitmapUtils.getEncodedImageData Photo file is not found, ignore");
            return null;
        } catch (IOException e2) {
            AppLogger.logException(e2, "BitmapUtils.getEncodedImageData Got exception when creating base64 array");
            return null;
        } finally {
            closeQuietly(inputStream);
        }
    }

    /**
     * Both calls write to the same photo file, so the file holds the quality-60 encoding when this
     * returns.
     */
    public static void saveThumbnails(Bitmap bitmap) {
        File file = cacheJpegFile("photo");
        compressToFile(bitmap, file, 80);
        compressToFile(bitmap, file, 60);
    }

    /**
     * Follows the same flush, close and size-logging sequence as savePhoto, but with a
     * caller-chosen quality and target file.
     */
    public static void compressToFile(Bitmap bitmap, File file, int quality) {
        AppLogger.fine("thumb w=%d, h=%d, quality=%d", bitmap.getWidth(), bitmap.getHeight(), quality);
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            outputStream = FileUtils.openForWrite(file);
            bitmap.compress(compressFormat, quality, outputStream);
            if (outputStream != null) {
                try {
                    outputStream.flush();
                } catch (IOException ex) {
                    AppLogger.logException(ex, "BitmapUtils.compress flushing outputstream");
                }
            }
        } catch (FileNotFoundException ex2) {
            AppLogger.logException(ex2, "BitmapUtils.compress no outputstream");
            if (outputStream != null) {
                try {
                    outputStream.flush();
                } catch (IOException ex3) {
                    AppLogger.logException(ex3, "BitmapUtils.compress flushing outputstream");
                }
            }
        } catch (Throwable th) {
            if (outputStream != null) {
                try {
                    outputStream.flush();
                } catch (IOException ex4) {
                    AppLogger.logException(ex4, "BitmapUtils.compress flushing outputstream");
                }
            }
            closeQuietly(outputStream);
            throw th;
        }
        closeQuietly(outputStream);
        if (AppLogger.isLoggable(AppLogger.fineLevel)) {
            try {
                inputStream = FileUtils.openForRead(file);
                AppLogger.fine("compress picture, size now: %d", inputStream.available());
            } catch (IOException ex22) {
                AppLogger.logThrowable(ex22);
            } finally {
                closeQuietly(inputStream);
            }
        }
    }

    /**
     * Updates the modification time of an existing file and does nothing for null or missing
     * files. An I/O error during the fallback is swallowed.
     */
    public static void touchFile(File file) {
        if (file != null && file.exists()) {
            long time = file.lastModified();
            // when the timestamp did not move, touch the file by changing its length back and forth
            if (!file.setLastModified(System.currentTimeMillis()) || time == file.lastModified()) {
                RandomAccessFile raf = null;
                try {
                    raf = new RandomAccessFile(file, "rw");
                    long fileLen = raf.length();
                    // Growing the file by one byte and then restoring its length leaves the
                    // content unchanged but counts as a write, which updates the timestamp.
                    raf.setLength(1 + fileLen);
                    raf.setLength(fileLen);
                } catch (IOException e) {
                    return;
                } finally {
                    closeQuietly(raf);
                }
            }
        }
    }

    /**
     * Returns a Point of (0,0) when there is no current session. Callers that scale to the screen
     * treat a zero size as "leave unchanged".
     */
    public static Point getDisplaySize() {
        SametimeSession session = SametimeSession.getCurrent();
        if (session != null) {
            return AppUtils.getScreenSize(session.getContext());
        }
        return new Point();
    }

    /**
     * Decodes a file at the given cache-relative path at full size. Returns null when the path
     * does not resolve or the decode throws.
     */
    public static Bitmap loadEncodedBitmap(String pathOnExternalCacheDirectory) {
        File fileOnExternalCacheDirectory = FileUtils.getCacheFile(pathOnExternalCacheDirectory);
        if (fileOnExternalCacheDirectory != null) {
            InputStream inputStream = null;
            try {
                inputStream = FileUtils.openForRead(fileOnExternalCacheDirectory);
                return BitmapFactory.decodeStream(inputStream);
            } catch (Exception e) {
                AppLogger.fine("Exception in cipher setup: %s", e);
                return null;
            } finally {
                FileUtils.closeQuietly(inputStream);
            }
        } else {
            AppLogger.fine("Cannot get %s from external cache directory", pathOnExternalCacheDirectory);
            return null;
        }
    }

    /**
     * Clamps each side to the range from 100 to the screen size, then scales by the smaller ratio
     * so the aspect ratio is kept. For example, 50x50 on a 1080x1920 screen targets 100x100 and is
     * upscaled 2x. When the screen size is (0,0), the targets are 0 and the bitmap is returned as
     * is.
     */
    public static Bitmap fitToScreen(Bitmap bitmap) {
        if (bitmap != null) {
            float width = (float) bitmap.getWidth();
            float height = (float) bitmap.getHeight();
            Point p = getDisplaySize();
            float desiredHeight = (float) Math.min(p.y, Math.max(100, (int) height));
            float desiredWidth = (float) Math.min(p.x, Math.max(100, (int) width));
            if ((desiredWidth != width || desiredHeight != height) && desiredWidth > 0.0f && desiredHeight > 0.0f) {
                return scaleBitmap(bitmap, width, height, Math.min(desiredWidth / width, desiredHeight / height));
            }
            return bitmap;
        }
        return bitmap;
    }

    /**
     * Copies the shared photo to a new "p_<millis>.jpg.enc" cache file and returns its file name.
     * Returns null when there is no photo or the copy fails.
     */
    public static String copyPhotoToCache() {
        String name;
        File photoFile = cacheJpegFile("photo");
        if (photoFile.exists()) {
            File cacheFile = getEncodedFile(String.valueOf(System.currentTimeMillis()));
            if (FileUtils.copyFile(photoFile, cacheFile)) {
                name = cacheFile.getName();
            } else {
                name = null;
            }
            return name;
        }
        AppLogger.fine("could not get photo %s from cache directory", photoFile);
        return null;
    }

    /**
     * Decodes with sampling first and then rotates the smaller bitmap by the EXIF angle. Rotation
     * creates a new bitmap with filtering.
     */
    public static Bitmap loadOrientedBitmap(File photoFile) {
        if (photoFile == null) {
            return null;
        }
        Bitmap bitmap = decodeScaledFile(photoFile);
        if (bitmap != null) {
            int rotate = getExifRotation(photoFile);
            AppLogger.fine("Image Rotate: %d", rotate);
            if (rotate != 0) {
                Matrix matrix = new Matrix();
                matrix.postRotate((float) rotate);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }
        }
        return bitmap;
    }

    /**
     * rate divides the screen size to give the bounding box: rate 10 on a 1080x1920 screen allows
     * at most 108 wide and 192 high. The image is only ever shrunk, never enlarged.
     */
    public static Bitmap scaleToScreen(Bitmap bitmap, float rate) {
        Point displaySize = getDisplaySize();
        return scaleDownTo(bitmap, ((float) displaySize.y) / rate, ((float) displaySize.x) / rate);
    }

    /**
     * Note the argument order: height comes before width. A bitmap that already fits, a null
     * bitmap, or a non-positive bound is returned unchanged. Otherwise both sides are scaled by
     * the smaller of the two ratios.
     */
    public static Bitmap scaleDownTo(Bitmap b, float height, float width) {
        if (b == null || height <= 0.0f || width <= 0.0f) {
            return b;
        }
        float bWidth = (float) b.getWidth();
        float bHeight = (float) b.getHeight();
        if (bWidth <= width && bHeight <= height) {
            return b;
        }
        return scaleBitmap(b, bWidth, bHeight, Math.min(width / bWidth, height / bHeight));
    }

    /**
     * The target sizes are truncated to whole pixels, and the scaling uses no filtering.
     */
    public static Bitmap scaleBitmap(Bitmap in, float width, float height, float scaleRate) {
        int scaleWidth = (int) (scaleRate * width);
        int scaleHeight = (int) (scaleRate * height);
        AppLogger.fine("Bitmap width = %d, height = %d, scale rate = %f, dstWidth = %d, dstHeight = %d", Integer.valueOf((int) width), Integer.valueOf((int) height), Float.valueOf(scaleRate), Integer.valueOf(scaleWidth), Integer.valueOf(scaleHeight));
        return Bitmap.createScaledBitmap(in, scaleWidth, scaleHeight, false);
    }

    public static int getExifRotation(File photoFile) {
        if (photoFile != null) {
            try {
                // Maps the EXIF orientation tag to clockwise degrees: 3 is 180, 6 is 90 and 8 is
                // 270. Normal, mirrored and missing values, and read errors, all give 0.
                switch (new ExifInterface(photoFile.getAbsolutePath()).getAttributeInt("Orientation", 1)) {
                    case 3:
                        return 180;
                    case 6:
                        return 90;
                    case 8:
                        return 270;
                    default:
                        return 0;
                }
            } catch (IOException ex) {
                AppLogger.fine("RotateFromFile %s", ex);
            }
        }
        return 0;
    }

    /**
     * Uses the placeholder resource when the contact or its photo is null. width is passed to
     * scaleToScreen as the divisor of the screen size, not as a pixel width. Returns null only
     * when context is null.
     */
    public static Drawable createContactDrawable(Context context, Person contact, int width) {
        if (context == null) {
            return null;
        }
        Bitmap b;
        if (contact == null) {
            b = BitmapFactory.decodeResource(context.getResources(), R.drawable.nophoto_contactlist);
            return new CircleDrawable(context, scaleToScreen(b, (float) width));
        }
        b = contact.getPhoto();
        if (b == null) {
            b = BitmapFactory.decodeResource(context.getResources(), R.drawable.nophoto_contactlist);
            return new CircleDrawable(context, scaleToScreen(b, (float) width));
        }
        b = scaleToScreen(b, (float) width);
        return new CircleDrawable(context, b);
    }

    /**
     * Accepts any Closeable, including the RandomAccessFile in touchFile.
     */
    public static void closeQuietly(Closeable inputStream) {
        FileUtils.closeQuietly(inputStream);
    }

}
