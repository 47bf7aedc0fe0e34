/*
 * Writes two texts in turn to one file through a FileLogExporter over a temporary folder, and
 * checks that the second replaces the first rather than being appended or leaving a tail. It also
 * checks that an exporter over a nonexistent directory returns null from openStream.
 */
package app.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Exporting log files into a directory. */
@RunWith(RobolectricTestRunner.class)
public class FileLogExporterTest {
  @Rule public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void exportOverwritesAndReportsAMissingDirectory() throws Exception {
    File dir = folder.newFolder();
    ExportTarget target = new FileLogExporter(dir);
    // The first text is the longer, so any leftover bytes would show if the file were not
    // truncated on reopening.
    for (String text : new String[] {"first run, longer", "second"}) {
      OutputStream os = target.openStream("app.log");
      os.write(text.getBytes(StandardCharsets.UTF_8));
      target.closeStream(os);
    }
    assertEquals("second", new String(Files.readAllBytes(new File(dir, "app.log").toPath()), StandardCharsets.UTF_8));
    assertNull(new FileLogExporter(new File(dir, "missing")).openStream("app.log"));
  }
}
