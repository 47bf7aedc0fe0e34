package host;

import com.pelrara.android.common.storage.SQLiteEncryption;
import java.util.HashMap;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native library sqlencrypt (libsqlencrypt.so), which keys the codec of the bundled SQLite
 * library sqliteX with a package's database key. Neither library can be had here: under Robolectric
 * System.loadLibrary does nothing, the SQLite bindings hand on to the platform's SQLite (stubs/java/org/sqlite),
 * and that SQLite has no codec. This shadow answers the one native call: it keeps the key given for the
 * package and reports whether a key was applied. The databases themselves stay unencrypted.
 */
@Implements(SQLiteEncryption.class)
public class ShadowSQLiteEncryption {
  static final Map<String, byte[]> keys = new HashMap<>();

  @Implementation
  protected static synchronized boolean a(String packageName, byte[] key, boolean encrypt) {
    if (packageName == null || key == null || key.length == 0) {
      return false;
    }
    keys.put(packageName, key.clone());
    return true;
  }
}
