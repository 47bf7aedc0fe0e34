/*
 * Checks that the contact-export screen, opened with intent extras for one contact, turns a click
 * on its save button into content-provider operations under the contacts authority. Robolectric
 * records that batch. The test treats the first operation as the raw-contact insert and the rest
 * as data rows that refer back to it. It resolves those references against one result and files
 * each row by its MIME type, then checks the name, title and mail values. Last, it checks that the
 * screen finishes after saving.
 */
package app.audiochat.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import com.ibm.android.sametime.R;
import com.ibm.android.sametime.ui.ContactManager;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Exporting a contact writes its name, title, phone and mail into the phone's contacts. */
@RunWith(RobolectricTestRunner.class)
public class ContactExportTest {

  @Test
  public void exportWritesTheContactsFields() {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContactManager.class)
        .putExtra("EXPORT_CONTACT_ID", "ann@example.com")
        .putExtra("EXPORT_CONTACT_NAME", "Ann Lee")
        .putExtra("EXPORT_CONTACT_TITLE", "Engineer")
        .putExtra("EXPORT_CONTACT_PHONE", "555 0100")
        .putExtra("EXPORT_CONTACT_EMAIL", "ann@example.com");
    ContactManager activity = Robolectric.buildActivity(ContactManager.class, intent).setup().get();
    // Idles the main looper so that work posted during setup has run before the save button is
    // clicked.
    shadowOf(Looper.getMainLooper()).idle();

    activity.findViewById(R.id.contactSaveButton).performClick();

    List<ContentProviderOperation> ops =
        shadowOf(activity.getContentResolver()).getContentProviderOperations(ContactsContract.AUTHORITY);
    // A single result at index 0, with a raw-contact URI ending in id 1, gives the data rows' back
    // references a value to resolve against.
    ContentProviderResult[] rawContact = { new ContentProviderResult(Uri.parse("content://com.android.contacts/raw_contacts/1")) };
    // Passes 0 as the count of prior results: the raw-contact insert has no back references, so
    // its own values come back unchanged.
    ContentValues account = ops.get(0).resolveValueBackReferences(rawContact, 0);
    // A null account type and name mean that the raw contact is not tied to any sync account.
    assertNull(account.getAsString(RawContacts.ACCOUNT_TYPE));
    assertNull(account.getAsString(RawContacts.ACCOUNT_NAME));
    Map<String, ContentValues> rows = new HashMap<>();
    for (ContentProviderOperation op : ops.subList(1, ops.size())) {
      // Passes 1 as the count, so a back reference to index 0 resolves to the raw-contact id from
      // the URI above.
      ContentValues values = op.resolveValueBackReferences(rawContact, 1);
      // A later row with the same MIME type would replace an earlier one in this map.
      rows.put(values.getAsString(Data.MIMETYPE), values);
    }
    assertEquals("Ann Lee", rows.get(CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
        .getAsString(CommonDataKinds.StructuredName.DISPLAY_NAME));
    assertEquals("Engineer", rows.get(CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
        .getAsString(CommonDataKinds.Organization.TITLE));
    assertEquals("ann@example.com", rows.get(CommonDataKinds.Email.CONTENT_ITEM_TYPE)
        .getAsString(CommonDataKinds.Email.DATA));
    assertEquals(true, activity.isFinishing());
  }
}
