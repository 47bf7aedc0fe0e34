package app.log;

import java.io.OutputStream;

/**
 * An interface used to support output of local log files.
 */
public interface ExportTarget {

  /**
   * Notifies the client that a new entry should be created, for example using
   * {@link java.util.zip.ZipEntry#ZipEntry(String)}.
   * 
   * @param fileName
   *          the name of the local log file to be exported
   * @return the stream to write the file contents to, or {@code null} if none could be opened
   */
  public OutputStream openStream(String fileName);

  /**
   * Closes an output stream.
   * 
   * @param os
   *          the output stream to close
   */
  public void closeStream(OutputStream os);
}
