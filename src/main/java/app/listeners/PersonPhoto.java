package app.listeners;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.device.BitmapUtils;
import app.device.FileUtils;
import app.log.AppLogger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Implements logic for storing and retrieving a person's photo locally. Keeps the decoded bitmap
 * in memory and a PNG copy in the cache directory. Used by class {@link Person}; see
 * {@link PhotoLoader} for loading photos in the background.
 * 
 * @see PhotoLoader
 * @see Person
 */

public class PersonPhoto {
  public final String filePath;
  public boolean loaded;
  public Bitmap bitmap;

  public PersonPhoto(Person p2) {
    this.filePath = buildPath(p2.getId());
  }

  public boolean deleteFile() {
    bitmap = null;
    File file = toFile(filePath);
    return file.delete();
  }

  public Bitmap getBitmap() {
    return bitmap;
  }

  public long getLastModified() {
    File file1 = toFile(filePath);
    return file1.exists() ? file1.lastModified() : 0;
  }

  // Run on a background thread, to avoid destroying UI responsiveness:
  public void loadBitmap() {
    File file1 = toFile(filePath);
    bitmap = readBitmap(file1);
    if (bitmap != null) {
      AppLogger.fine("PersonPhoto read Bitmap from " + file1);
    }
    loaded = true;
  }

  public void clear() {
    bitmap = null;
    loaded = false;
  }

  public boolean isLoaded() {
    return loaded;
  }
  
  public final String buildPath(String id) {
    return new StringBuilder(100).append(FileUtils.getCacheDirPath()).append(File.separatorChar)
        .append("photo_").append(id).append("").toString();
  }

  public final File toFile(String path) {
    return new File(path);
  }

  /**
   * Store bits as PNG in default photos directory, replacing previous photo if any. Return whether
   * a new photo was stored.
   * 
   * @param bits
   *          the encoded image data
   * @return false if the bits could not be decoded, the photo is unchanged or writing failed.
   * @see BitmapUtils
   */
  public boolean storeBytes(byte[] bits) {
    File f1 = toFile(filePath);
    return storeBitmap(bits, f1);
  }

  public final boolean storeBitmap(byte[] bits, File f2) {
    if (bits == null || f2 == null)
      return false;
    OutputStream outStream = null;
    try {
      Bitmap decoded = BitmapFactory.decodeByteArray(bits, 0, bits.length);
      if (decoded == null) {
        AppLogger.fine("PersonPhoto could not decode bitmap data for " + f2);
        return false;
      }
      if (bitmap == null || isDifferent(this.bitmap, decoded)) {
        this.bitmap = decoded;
      } else {
        // unchanged photo: only touch the stored file
        BitmapUtils.touchFile(f2);
        return false;
      }
      if (f2.exists() && ! f2.delete()) {
        AppLogger.fine("Failed to delete %s", f2);
      }
      outStream = FileUtils.openForWrite(f2);
      bitmap.compress(Bitmap.CompressFormat.PNG, 90, outStream);
    } catch (IOException ex) {
      AppLogger.fine(ex, "PersonPhoto.storeBitmap");
      return false;
    } finally {
      FileUtils.closeQuietly(outStream);
    }
    return true;
  }

  public final boolean isDifferent(Bitmap bmp, Bitmap bmp2) {
    return !sameBitmap(bmp, bmp2);
  }

  public final boolean sameBitmap(Bitmap a, Bitmap b2) {
    return a.sameAs(b2);
  }

  public final Bitmap readBitmap(File f1) {
    if (f1 != null && f1.exists()) {
      InputStream inStream = null;
      try {
        inStream = FileUtils.openForRead(f1);
        return BitmapFactory.decodeStream(inStream);
      } catch (IOException ex) {
        AppLogger.fine(ex, "PersonPhoto.retrieveBitmap");
      } finally {
        FileUtils.closeQuietly(inStream);
      }
    }
    return null;
  }
}
