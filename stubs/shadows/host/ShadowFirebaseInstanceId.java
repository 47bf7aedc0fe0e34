package host;

import android.content.SharedPreferences;
import com.google.firebase.iid.FirebaseInstanceId;
import java.util.UUID;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

/**
 * Stand-in for the push service's token (Google's push servers can't be reached from here): the token
 * FirebaseInstanceId.getToken would fetch is made on the first ask and kept in the app's own storage, so
 * it is one per app install. getInstance hands out an instance without the Firebase app set-up (the
 * project's settings and the library's components), which the token alone doesn't need here.
 */
@Implements(FirebaseInstanceId.class)
public class ShadowFirebaseInstanceId {

  @Implementation
  protected static FirebaseInstanceId getInstance() {
    return Shadow.newInstanceOf(FirebaseInstanceId.class);
  }

  @Implementation
  protected String getToken(String senderId, String scope) {
    SharedPreferences store = RuntimeEnvironment.getApplication().getSharedPreferences("push-token-stand-in", 0);
    if (!store.contains("token")) {
      store.edit().putString("token", UUID.randomUUID().toString()).commit();
    }
    return store.getString("token", null);
  }
}
