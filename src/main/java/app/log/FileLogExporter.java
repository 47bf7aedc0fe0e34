package app.log;

import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * An exporter that writes logs to a given directory.
 */
public class FileLogExporter implements ExportTarget {
  public File dir;

  public FileLogExporter(File dir) {
    super();
    this.dir = dir;
  }

  /**
   * Closes an output stream.
   * 
   * @param os
   *          the output stream to close
   */
  @Override
  public void closeStream(OutputStream os) {
    try {
      os.close();
    } catch (IOException e) {
      Log.e("LogFileExporter", "Could not close log file writer when exporting to " + dir.getAbsolutePath());
    }
  }

  /**
   * Opens a file with the given name in the export directory.
   * 
   * @param fileName
   *          the name of the local log file to be exported
   * @return the newly created {@code OutputStream}, or {@code null} if the file could not be opened
   */
  @Override
  public OutputStream openStream(String fileName) {
    File file = new File(dir, fileName);
    OutputStream os = null;
    try {
      // Any existing file of the same name is overwritten, not appended to.
      os = new FileOutputStream(file);
    } catch (FileNotFoundException e) {
      // Returns null on failure, and exportFile then reports that file as not exported.
      Log.e("LogFileExporter", "Problem opening file writer for " + file.getAbsolutePath());
    }
    return os;
  }

  public File getDir() {
    return dir;
  }
}
