/*
 * Copies a contact's details into the device address book under an account the user picks.
 * onActivityCreated installs the layout on the host activity, and bindViews wires the edit fields,
 * the save button and the account spinner. bindViews also registers with AccountManager, so
 * onAccountsUpdated refills the accounts list that backs the spinner adapter. onStart prefills the
 * fields from intent extras and may render a photo into photoBitmap. Picking a spinner item sets
 * selectedAccount; saving then inserts one raw contact plus one data row per non-empty field in a
 * single batch, and onDestroy unregisters the accounts listener.
 */
package app.audiochat.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.accounts.OnAccountsUpdateListener;
import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.device.BitmapUtils;
import app.device.CallUtils;
import app.listeners.BuddyListManager;
import app.listeners.Person;
import app.log.AppLogger;
import text.bidi.BidiTextHelper;

import com.ibm.android.sametime.R;
import com.ibm.android.sametime.SametimeApplication;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ContactExportFragment extends BaseFragment implements OnAccountsUpdateListener {

  /**
   * Set to true in onAccountsUpdated as soon as any account of an accepted type is listed. It is
   * only read by the log call in onStart.
   */
  public boolean hasEmailAccount;
  public Spinner accountSpinner;

  public EditText nameEdit;
  public EditText titleEdit;
  public EditText phoneEdit;
  public EditText emailEdit;
  public EditText addressEdit;

  public ImageView photoView;
  public Bitmap photoBitmap;

  public AccountAdapter accountAdapter;
  /**
   * The same list object is handed to accountAdapter. onAccountsUpdated clears and refills it in
   * place, and the spinner sees the change after notifyDataSetChanged.
   */
  public List accounts;

  /**
   * Stays null until the spinner reports a selection. The save button checks it before saving.
   */
  public AccountItem selectedAccount;

  /**
   * Stores viewid under the key "viewid"; nothing in this class reads it back.
   */
  public static ContactExportFragment newInstance(final int viewid) {
    ContactExportFragment frag = new ContactExportFragment();

    Bundle args = new Bundle();

    args.putInt("viewid", viewid);

    frag.setArguments(args);

    return frag;
  }

  /**
   * Builds the whole insert as one ContentProviderOperation batch and returns 0 or -1. It returns
   * 0 after applying the batch, and also when there is no activity and nothing is written. It
   * returns -1 after showing a toast if applyBatch throws.
   */
  public final int saveContact() {
    String name = nameEdit.getText().toString();
    String title = titleEdit.getText().toString();
    String phone = phoneEdit.getText().toString();
    String email = emailEdit.getText().toString();
    String address = addressEdit.getText().toString();

    ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

    // This is 0 because the list is still empty. Each data row below fills its raw contact id from
    // the result of the operation at this index once the batch runs. The raw contact insert must
    // therefore stay first.
    final int rawContactInsertIndex = ops.size();
    AppLogger.fine("Selected account: %s (%s)", selectedAccount.getName(), selectedAccount.getType());
    // For the local contacts entry the type is null, so both account columns are written as null.
    // For any other account, the name is written alongside the type.
    ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI).withValue(RawContacts.ACCOUNT_TYPE, selectedAccount.getType()).withValue(
        RawContacts.ACCOUNT_NAME, selectedAccount.getType() == null ? null : selectedAccount.getName()).build());

    /* set name field */
    if (name.length() > 0) {
      // The RAW_CONTACT_ID constant is taken from Phone here, but all data kinds share this Data
      // column, so the row links to the same raw contact.
      ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(CommonDataKinds.Phone.RAW_CONTACT_ID, rawContactInsertIndex)
          .withValue(Data.MIMETYPE, CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE).withValue(CommonDataKinds.StructuredName.DISPLAY_NAME, name).build());
    }

    // The title field is hidden in onStart, so in practice this value comes only from the
    // EXPORT_CONTACT_TITLE extra.
    if (title.length() > 0) {
      ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(CommonDataKinds.Organization.RAW_CONTACT_ID, rawContactInsertIndex)
          .withValue(Data.MIMETYPE, CommonDataKinds.Organization.CONTENT_ITEM_TYPE).withValue(CommonDataKinds.Organization.TITLE, title).build());
    }

    // An empty field adds no row; a non-empty address is saved with the work type.
    if (email.length() > 0) {
      ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(CommonDataKinds.Phone.RAW_CONTACT_ID, rawContactInsertIndex)
          .withValue(Data.MIMETYPE, CommonDataKinds.Email.CONTENT_ITEM_TYPE).withValue(CommonDataKinds.Email.DATA, email).withValue(
              CommonDataKinds.Email.TYPE, CommonDataKinds.Email.TYPE_WORK).build());
    }

    // The phone text is saved exactly as it stands in the field, tagged as a work number.
    if (phone.length() > 0) {
      ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(CommonDataKinds.Phone.RAW_CONTACT_ID, rawContactInsertIndex)
          .withValue(Data.MIMETYPE, CommonDataKinds.Phone.CONTENT_ITEM_TYPE).withValue(CommonDataKinds.Phone.NUMBER, phone).withValue(
              CommonDataKinds.Phone.TYPE, CommonDataKinds.Phone.TYPE_WORK).build());
    }

    // The address goes in as a single formatted string and is not split into street, city and
    // other parts.
    if (address.length() > 0) {
      ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(CommonDataKinds.StructuredPostal.RAW_CONTACT_ID, rawContactInsertIndex)
          .withValue(Data.MIMETYPE, CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE).withValue(CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS,
              address).withValue(CommonDataKinds.StructuredPostal.TYPE, CommonDataKinds.StructuredPostal.TYPE_WORK).build());
    }

    /* set photo */
    if (photoView != null && photoBitmap != null) {
      // photoBitmap is only set in onStart when a photo extra and a contact list are present.
      // Otherwise no photo row is added.
      AppLogger.fine("Add photo");
      ByteArrayOutputStream stream = new ByteArrayOutputStream();

      try {
        // PNG is lossless, so the quality argument of 100 has no effect on the output.
        photoBitmap.compress(CompressFormat.PNG, 100, stream);

        byte[] picture = stream.toByteArray();
        // Back reference 0 is the same index as rawContactInsertIndex. IS_SUPER_PRIMARY set to 1
        // makes this photo the primary one for the contact.
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValueBackReference(CommonDataKinds.Photo.RAW_CONTACT_ID, 0)
            .withValue(Data.IS_SUPER_PRIMARY, 1).withValue(Data.MIMETYPE, CommonDataKinds.Photo.CONTENT_ITEM_TYPE).withValue(
                CommonDataKinds.Photo.PHOTO, picture).build());
      } finally {
        try {
          // Closing a ByteArrayOutputStream has no effect, so the empty catch loses nothing.
          stream.close();
        } catch (IOException e) {
        }
      }
    }

    int resultCode = 0; /* success */

    try {
      Activity activity = getActivity();

      // Without an attached activity the batch is skipped and resultCode stays 0.
      if (activity != null) {
        activity.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
      }
    } catch (Exception e) {
      showToast(R.string.MSG_EXPORT_CONTACT_contactCreationFailure, Toast.LENGTH_SHORT);
      AppLogger.warning("Exception while inserting contact: " + e);
      resultCode = -1;
    }

    return resultCode;
  }

  /**
   * The activity is finished whether the save worked or not. The returned code decides only
   * whether the caller shows its success toast.
   */
  public int saveAndFinish() {
    int statusCode = saveContact();
    Activity activity = getActivity();

    if (activity != null) {
      activity.finish();
    }

    return statusCode;
  }

  public void onAccountSelected() {
    // The cast holds because the adapter only ever contains AccountItem objects built in
    // onAccountsUpdated.
    selectedAccount = (AccountItem)accountSpinner.getSelectedItem();
  }

  /**
   * Inner class, so it uses the fragment's getActivity and getResources to resolve the
   * authenticator's label and icon through the PackageManager.
   */
  public class AccountItem {

    public CharSequence label;
    public final String name;
    public Drawable icon;
    public String type;

    /**
     * A null description marks the local contacts entry, which has a null type and is
     * labelled with the account name. With no activity, label and icon stay null.
     */
    public AccountItem(String accountName, AuthenticatorDescription description) {
      name = accountName;

      if (description != null) {
        type = description.type;

        if (getActivity() != null) {
          PackageManager pm = getActivity().getPackageManager();

          // A label id of 0 yields an empty label. A non-zero id that cannot be resolved throws
          // IllegalArgumentException, which escapes from onAccountsUpdated.
          if (description.labelId != 0) {
            label = pm.getText(description.packageName, description.labelId, null);
            if (label == null) {
              throw new IllegalArgumentException("LabelID provided, but label not found");

            }
          } else {
            label = "";
          }

          // An icon id of 0 falls back to the default app icon. A non-zero id that cannot be
          // resolved throws in the same way as the label.
          if (description.iconId != 0) {
            icon = pm.getDrawable(description.packageName, description.iconId, null);

            if (icon == null) {
              throw new IllegalArgumentException("IconID provided, but drawable not found");
            }

          } else {
            icon = getResources().getDrawable(android.R.drawable.sym_def_app_icon);
          }
        }

      } else {
        type = null;
        label = accountName;
        icon = getResources().getDrawable(android.R.drawable.sym_def_app_icon);
      }

      AppLogger.fine("Account name = %s, type = %s, type label = %s", name, type, label);
    }

    public Drawable getIcon() {
      return icon;
    }

    public String getName() {
      return name;
    }

    public String getType() {
      return type;
    }

    public CharSequence getLabel() {
      return label;
    }

    @Override
    public String toString() {
      return name;
    }

  }

  /**
   * The closed spinner uses ArrayAdapter's default single-text row. Drop-down rows use the
   * account_entry layout, filled with name, type label and icon.
   */
  public class AccountAdapter extends ArrayAdapter {

    public AccountAdapter(Context context, List objects) {
      super(context, android.R.layout.simple_spinner_item, objects);
      setDropDownViewResource(R.layout.account_entry);
    }

    @Override
    public View getDropDownView(int position, View v, ViewGroup parent) {
      Activity activity = getActivity();
      // A recycled row is reused as it is; a new row is inflated only when none is passed in.
      if (v == null && activity != null) {
        v = activity.getLayoutInflater().inflate(R.layout.account_entry, parent, false);
      }

      TextView nameTextView = (TextView)v.findViewById(R.id.firstAccountLine);
      TextView typeTextView = (TextView)v.findViewById(R.id.secondAccountLine);
      ImageView accountIconIV = (ImageView)v.findViewById(R.id.accountIcon);

      AccountItem account = (AccountItem)getItem(position);

      if (account != null) {
        nameTextView.setText(account.getName());
        // The second line shows the authenticator label. For the local entry this is the account
        // name again.
        typeTextView.setText(account.getLabel());

        Drawable drawable = account.getIcon();

        if (drawable == null) {
          // The icon is null when the item was built with no activity; a stock search icon is
          // shown instead.
          drawable = getResources().getDrawable(android.R.drawable.ic_menu_search);
        }
        accountIconIV.setImageDrawable(drawable);
      }
      return v;
    }
  }

  /**
   * Scans linearly and returns the first authenticator whose type exactly equals accountType. A
   * null result makes onAccountsUpdated skip that account.
   */
  public static AuthenticatorDescription findAuthenticator(String accountType, AuthenticatorDescription[] authenticators) {
    for (int i = 0; i < authenticators.length; i++) {
      if (authenticators[i].type.equals(accountType)) {
        return authenticators[i];
      }
    }

    AppLogger.fine("Unable to find matching authenticator");
    return null;
  }

  /**
   * Looks views up on the activity, so it must run after onActivityCreated has set
   * contact_export_view as the content view.
   */
  public final void bindViews(Activity view) {
    accountSpinner = (Spinner)view.findViewById(R.id.accountSpinner);
    nameEdit = (EditText)view.findViewById(R.id.contactNameEditText);
    titleEdit = (EditText)view.findViewById(R.id.contactTitleEditText);
    phoneEdit = (EditText)view.findViewById(R.id.contactPhoneEditText);
    emailEdit = (EditText)view.findViewById(R.id.contactEmailEditText);
    addressEdit = (EditText)view.findViewById(R.id.contactAddressEditText);

    photoView = (ImageView)view.findViewById(R.id.contactPhoto);

    // Only name, title and address get the current text direction; phone and email are left as
    // they are.
    BidiTextHelper bidiTextHelper = SametimeApplication.getBidiTextHelper();
    bidiTextHelper.applyCurrentDirection(nameEdit, true);
    bidiTextHelper.applyCurrentDirection(titleEdit, true);
    bidiTextHelper.applyCurrentDirection(addressEdit, true);

    ((Button)view.findViewById(R.id.contactSaveButton)).setOnClickListener(new OnClickListener() {

      // With no account chosen, statusCode stays 0, so the empty-account message is shown as a
      // toast. With an account, the contact is saved and the success toast appears only when the
      // code is 0. A failed save has already shown its own toast.
      public void onClick(View button) {
        try {
          int statusCode = 0;

          String message;

          if (selectedAccount == null) {
            message = getString(R.string.MSG_EXPORT_CONTACT_EMPTY_ACCOUNT);
          } else {
            statusCode = saveAndFinish();
            message = getString(R.string.MSG_EXPORT_CONTACT_TO_ACCOUNT_SUCCESS, selectedAccount.getLabel());
          }

          if (statusCode == 0) {
            showToast(message, Toast.LENGTH_SHORT);
          }
        } catch (Exception ex) {
          AppLogger.fine("Exception during doSaveContact() " + ex);
        }

      }
    });

    // The list and adapter must exist before registration. Passing true asks AccountManager to
    // deliver the current accounts to onAccountsUpdated straight away.
    accounts = new ArrayList();
    accountAdapter = new AccountAdapter(getActivity(), accounts);
    accountSpinner.setAdapter(accountAdapter);

    AccountManager am = AccountManager.get(view);
    // A null handler means callbacks arrive on the main thread.
    am.addOnAccountsUpdatedListener(this, null, true);

    accountSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
      public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        onAccountSelected();
      }

      public void onNothingSelected(AdapterView<?> arg0) {
      }

    });
  }

  @Override
  public void onDestroy() {
    // Undoes the registration made in bindViews, so AccountManager stops calling back into a
    // destroyed fragment.
    AccountManager am = AccountManager.get(getActivity());
    am.removeOnAccountsUpdatedListener(this);
    super.onDestroy();
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    Activity activity = getActivity();

    if (activity != null) {
      // The fragment replaces the whole activity content with its own layout instead of returning
      // a view.
      activity.setContentView(R.layout.contact_export_view);
      bindViews(activity);
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    Activity activity = getActivity();

    if (activity != null) {

      // Extras are applied on every onStart, so a restart overwrites edits in any field whose
      // extra is present.
      Intent intent = activity.getIntent();
      String name = intent.getStringExtra("EXPORT_CONTACT_NAME");
      if (name != null) {
        nameEdit.setText(name);
      }
      String title = intent.getStringExtra("EXPORT_CONTACT_TITLE");
      if (title != null) {
        titleEdit.setText(title);
      }

      String phone = intent.getStringExtra("EXPORT_CONTACT_PHONE");
      if (phone != null) {
        phone = CallUtils.extractPhoneNumber(phone);
        phoneEdit.setText(phone);
      }

      String email = intent.getStringExtra("EXPORT_CONTACT_EMAIL");
      if (email != null) {
        emailEdit.setText(email);
      }

      String address = intent.getStringExtra("EXPORT_CONTACT_ADDRESS");
      if (address != null) {
        addressEdit.setText(address);
      }

      // The photo URL acts only as a flag. The image itself is built from the contact looked up by
      // EXPORT_CONTACT_ID.
      String photoUrl = intent.getStringExtra("EXPORT_CONTACT_PHOTO");
      BuddyListManager contactList = getContactList();
      if (photoUrl != null && contactList != null) {
        Person contact = contactList.getContact(intent.getStringExtra("EXPORT_CONTACT_ID"));

        // The photo is drawn at icon size 16 and rendered into a bitmap. photoBitmap stays null
        // when there is no photo extra or no contact list, and then no photo row is saved.
        final int iconSize = 16;

        Drawable photo = BitmapUtils.createContactDrawable(getActivity(), contact, iconSize);
        photoView.setImageDrawable(photo);

        if (photo != null) {
          // A drawable with no intrinsic size reports -1. For example, -1 by -1 becomes a 16 by 16
          // ARGB bitmap, and the drawable is stretched to fill it.
          int width = photo.getIntrinsicWidth() > 0 ? photo.getIntrinsicWidth() : iconSize;
          int height = photo.getIntrinsicHeight() > 0 ? photo.getIntrinsicHeight() : iconSize;
          photoBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
          Canvas canvas = new Canvas(photoBitmap);
          photo.setBounds(0, 0, width, height);
          photo.draw(canvas);
        }
      }
    }

    AppLogger.fine("has Email Account: %b", hasEmailAccount);
    // The title field is hidden after prefilling, but its text is still read and saved by
    // saveContact.
    titleEdit.setVisibility(View.GONE);
  }

  @Override
  public void onAccountsUpdated(Account[] accountArray) {
    accounts.clear();
    AccountManager am = AccountManager.get(getActivity());
    AuthenticatorDescription[] authenticators = am.getAuthenticatorTypes();

    /* keep only accounts of the supported types */
    for (int i = 0; i < accountArray.length; i++) {
      AuthenticatorDescription authenticator = findAuthenticator(accountArray[i].type, authenticators);

      if (authenticator != null) {

        // The item is built before the type check, so accounts that are later dropped still
        // resolve their label and icon and can throw.
        AccountItem account = new AccountItem(accountArray[i].name, authenticator);

        String type = authenticator.type;
        AppLogger.fine("onAccountsUpdate, accountType = %s", type);
        if (type.equalsIgnoreCase("com.pelrara.sync.notes.android") || type.equalsIgnoreCase("com.google") || type.equalsIgnoreCase("com.amazon.account")) {

          accounts.add(account);
          hasEmailAccount = true;
        }
      }
    }

    /* add an entry for the local contacts */
    String localaccountname = getString(R.string.EXPORT_CONTACT_LOCAL_CONTACTS);

    // The local entry is always added last, after the filtered accounts.
    AccountItem localaccount = new AccountItem(localaccountname, null);
    accounts.add(localaccount);

    accountAdapter.notifyDataSetChanged();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

}
