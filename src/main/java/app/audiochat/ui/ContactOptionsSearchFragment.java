/*
 * Lets the user look up a contact by name in the directory or, when the contact list has groups,
 * add an external contact by mail address. onCreateView wires the views, and onActivityCreated
 * fills the external-service spinner but leaves it detached until the checkbox is ticked. onClick
 * or the Enter key calls doSearch, which shows a cancellable progress dialog and asks SearchCache
 * for matches. onSearchResult receives them through the callback and checks that they belong to
 * the current name. It then either sends a no-results message or hands the result to the main
 * screen and finishes the activity. searchInProgress is kept in the saved state so that onStart
 * can rerun an interrupted search.
 */
package app.audiochat.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import app.device.HtmlUtils;
import app.listeners.BuddyListManager;
import app.listeners.SearchCache;
import app.log.AppLogger;
import app.session.CommunityProxy;
import app.session.SametimeSession;
import app.chat.MediaEventListener;

import com.ibm.android.sametime.R;
import com.ibm.android.sametime.SametimeApplication;
import com.ibm.android.sametime.ui.AddContactView;
import com.ibm.android.sametime.ui.SametimeMain;

public class ContactOptionsSearchFragment extends BaseFragment implements
        SearchCache.SearchCallback, View.OnClickListener, CompoundButton.OnCheckedChangeListener,
        DialogInterface.OnCancelListener, View.OnKeyListener, MediaEventListener {

    public LinearLayout parentLayout;
    public LinearLayout actionLayout;
    public EditText searchNameField;
    public CheckBox externalCheckBox;
    public Spinner externalSpinner;
    public ProgressDialog progressDialog;
    /**
     * Text of the search that is running; onSearchResult ignores any result whose search string
     * differs from it.
     */
    public String searchName;
    /**
     * Set by doSearch, and cleared by onCancel or by the first result for the current name;
     * onSaveInstanceState persists it.
     */
    public boolean searchInProgress;
    /**
     * Set by onCancel and reset by doSearch and onStart; onSearchResult checks it before opening
     * the result screen.
     */
    public boolean searchCancelled;
    public Button searchButton;
    public Button cancelButton;
    public View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.contact_options_searchview, container, false);
        parentLayout = (LinearLayout)rootView.findViewById(R.id.contact_option_parent_layout);
        externalCheckBox = (CheckBox)rootView.findViewById(R.id.contact_option_search_external);
        BuddyListManager contactList = BaseFragment.getContactList();
        // Only when a contact list exists and has groups does the checkbox stay and get a
        // listener; otherwise it is removed from the layout, so it cannot be ticked and
        // onCheckedChanged is not reached through it.
        if (contactList != null && contactList.hasGroups()) {
            externalCheckBox.setOnCheckedChangeListener(this);
        } else {
            parentLayout.removeView(externalCheckBox);
        }

        actionLayout = (LinearLayout)rootView.findViewById(R.id.contact_option_action_layout);
        searchButton = (Button)rootView.findViewById(R.id.search_contact_button);
        searchButton.setOnClickListener(this);
        cancelButton = (Button)rootView.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(this);
        searchNameField = (EditText)rootView.findViewById(R.id.contact_option_search_name);
        searchNameField.setOnKeyListener(this);
        SametimeApplication.getBidiTextHelper().applyCurrentDirection(searchNameField, true);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The progress dialog belongs to the activity's window, so it is dismissed here. The media
        // listener added in onCreate() is removed here as well, so neither outlives the view.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        SametimeSession session = SametimeSession.getCurrent();
        if (session != null) {
            session.getAvCallManager().removeListener(this);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedState) {
        super.onActivityCreated(savedState);
        Activity activity = getActivity();
        if (activity != null) {
            CommunityProxy communityProxy = BaseFragment.getCommunityProxy();
            // With no community proxy the flags default to 0, so no bit test below matches and the
            // spinner holds only the generic entry.
            int communityType =
                    communityProxy != null ? communityProxy.getCommunityFlags() : 0;
            AppLogger.fine("Community type = %d", communityType);
            ArrayAdapter<String> externaladapter =
                    new ArrayAdapter<String>(activity,
                            android.R.layout.simple_spinner_item);
            // The bits are tested in order and only the first one set adds a named service, so at
            // most one named entry precedes the generic entry, which is always added last.
            if (((communityType & 0x00000200) == 0x00000200)) {
                externaladapter.add(getString(R.string.CONTACTS_EXTERNAL_AOL));
            } else if (((communityType & 0x00000400) == 0x00000400)) {
                externaladapter.add(getString(R.string.CONTACTS_EXTERNAL_GOOGLE));
            } else if (((communityType & 0x00000800) == 0x00000800)) {
                externaladapter.add(getString(R.string.CONTACTS_EXTERNAL_YAHOO));
            }
            externaladapter.add(getString(R.string.CONTACTS_EXTERNAL_APP_OTHER));
            externaladapter
                    .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            externalSpinner = (Spinner)rootView.findViewById(R.id.contact_option_external_list);
            externalSpinner.setAdapter(externaladapter);
            // The spinner is configured here but detached from the layout; onCheckedChanged
            // re-inserts it when the checkbox is ticked.
            parentLayout.removeView(externalSpinner);
        }
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        if (savedState != null) {
            // Restoring the flag lets onStart resume a search that was running when the fragment
            // was recreated; doSearch then rereads the name from the field.
            searchInProgress = savedState.getBoolean("searchInProgress");

        }
        SametimeSession session = SametimeSession.getCurrent();
        if (session != null) {
            // Registered here and removed in onDestroy, so that an incoming call can close this
            // screen through onIncomingCallReceived.
            session.getAvCallManager().addListener(this);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        searchCancelled = false;
        // A freshly recreated instance has no progress dialog, so an interrupted search is
        // restarted here, while a dialog this instance is still showing prevents a second search
        // from starting.
        if (searchInProgress && progressDialog == null) {
            doSearch();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("searchInProgress", searchInProgress);
    }

    public final void doSearch() {
        AppLogger.fine("doSearch");
        searchInProgress = true;
        searchCancelled = false;

        Activity activity = getActivity();
        if (activity != null) {
            // The name is found through the activity by the same id as searchNameField, and it is
            // copied into the searchName field that onSearchResult compares against.
            EditText searchName = (EditText)activity.findViewById(R.id.contact_option_search_name);
            this.searchName = searchName.getText().toString();
            progressDialog = ProgressDialog.show(activity,
                    getResources().getString(R.string.LABEL_CONTACT_OPTIONS_SEARCHING),
                    this.searchName, true);
            progressDialog.setCancelable(true);
            progressDialog.setOnCancelListener(this);
            // The dialog and its cancel listener are set before the search starts, so any result
            // callback already finds progressDialog set.
            SearchCache.getInstance().search(this.searchName, true, this);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // With searchInProgress cleared, onSearchResult ignores the pending result, and onStart
        // does not restart the search.
        dialog.dismiss();
        searchInProgress = false;
        progressDialog = null;
        searchCancelled = true;
    }

    @Override
    public void onCheckedChanged(CompoundButton view, boolean checked) {
        if (view == externalCheckBox) {
            if (checked) {
                // addView appends at the end, so the action row is taken out and put back after
                // the spinner to keep the buttons last.
                parentLayout.removeView(actionLayout);
                parentLayout.addView(externalSpinner);
                parentLayout.addView(actionLayout);
                searchButton.setText(getString(R.string.CONTACT_OPTIONS_ADD));
                // Only an empty or whitespace-only name is prefilled, so typed text is not
                // overwritten; the selected entry is compared case-insensitively, so an entry
                // reading "Google" gives "@google.com", and any other entry leaves the field as it
                // is.
                if (!HtmlUtils.hasNonWhitespace(searchNameField.getText().toString())) {
                    final String item = externalSpinner.getSelectedItem().toString();
                    if (item.compareToIgnoreCase("aol") == 0) {
                        searchNameField.setText("@aol.com");
                    } else if (item.compareToIgnoreCase("google") == 0) {
                        searchNameField.setText("@google.com");
                    } else if (item.compareToIgnoreCase("yahoo") == 0) {
                        searchNameField.setText("@yahoo.com");
                    }
                }
            } else {
                parentLayout.removeView(externalSpinner);
                searchButton.setText(getString(R.string.CONTACT_OPTIONS_SEARCH));
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view == searchButton) {
            String userName = searchNameField.getText().toString();
            // Only a truly empty string is rejected here; a name made of spaces still reaches
            // doSearch.
            if (userName.length() == 0) {
                showToast(R.string.MSG_CONTACT_OPTIONS_CONTACT_EMPTY_STRING, Toast.LENGTH_SHORT);
            } else if (!externalCheckBox.isChecked()) {
                doSearch();
            } else {
                int atPos = userName.indexOf('@');
                // At least one character must come before the first '@', and that '@' must not be
                // last: "a@b" passes with atPos 1, while "@b" (atPos 0), "ab" (atPos -1) and "ab@"
                // (atPos 2, which is length - 1) are rejected.
                if (atPos < 1 || atPos == (userName.length() - 1)) {
                    showToast(R.string.MSG_CONTACT_OPTIONS_CONTACT_EXTERNAL_INVALID, Toast.LENGTH_SHORT);
                } else {
                    // external contact id is the selected service prefixed to the mail address
                    final String item = externalSpinner.getSelectedItem().toString();
                    String currentUserID = item + "::" + userName;
                    AddContactView.start(getActivity(), currentUserID, userName, null);
                }
            }
        } else if (view == cancelButton) {
            Activity activity = getActivity();
            if (activity != null) {
                // Cancel behaves like the back key, so the activity decides what closes.
                activity.onBackPressed();
            }
        }

    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        // Only the key-down event of Enter is handled, so one press triggers one search; returning
        // true consumes the key.
        if ((view == searchNameField) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                onClick(searchButton);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Every message first dismisses the progress dialog; only 42, which onSearchResult sends
        // for an empty result, goes further and asks the activity to show its dialog with that id.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        if (msg.what == 42) {
            Activity activity = getActivity();
            if (activity != null) {
                activity.showDialog(42);
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean onSearchResult(String searchString, boolean asMail, ContentValues values) {
        AppLogger.fine("search result received for %s, isUser=%b, searchInProgress=%b, results=%s",
                searchString, asMail, searchInProgress, values);
        if (searchInProgress) {
            Activity activity = getActivity();
            if (activity == null) {
                return true;
            }
            // A result for a different name, such as an older search answering after a new one
            // started, is claimed with true but otherwise ignored, and searchInProgress stays set
            // for the current search.
            if (searchName == null || !searchName.equals(searchString)) {
                return true;
            }
            // The flag is cleared after the name check, so only the result for the current name
            // ends the current search.
            searchInProgress = false;
            // A null or empty result ends the search with message 42; any other result sends 9 and
            // then goes on to open the result screen.
            if (values == null || values.size() == 0) {
                sendMessage(42);
                return true;
            }
            sendMessage(9);
            if (searchCancelled) {
                AppLogger.fine("cancelled search");
                return true;
            }
            SametimeMain main = SametimeMain.getInstance();
            if (main != null) {
                AppLogger.fine("opening Search fragment");
                Bundle bundle = new Bundle();
                // handleViewSwitch receives target 58, the searched text and the raw values; the
                // activity is finished only when the main instance exists.
                bundle.putInt("com.ibm.android.sametime.TARGET", 58);
                bundle.putString("com.ibm.android.sametime.SEARCH_STRING", searchString);
                bundle.putParcelable("com.ibm.android.sametime.SEARCH_RESULT", values);
                main.handleViewSwitch(bundle);
                activity.finish();
            }
            return true;
        }
        // Returns false only when no search is running; every other path returns true.
        return false;
    }

    /**
     * The media callbacks from here on do nothing, except onIncomingCallReceived.
     */
    @Override
    public void onMediaServiceUnavailable() {}
    @Override
    public void onClickToCallComplete(Bundle data) {}
    @Override
    public void onParticipantConnected(Bundle data) {}
    @Override
    public void onCallInitiated(Bundle data) {}
    @Override
    public void onSutStatusReady() {}
    @Override
    public void onCallEnded(Bundle data) {}
    @Override
    public void onRemoteAspectRatioChanged(float position) {}
    @Override
    public void onAvStateChanged() {}
    @Override
    public void onSipCallIncoming(Bundle data) {}

    @Override
    public void onLocalAspectRatioChanged(float gain) {}
    /**
     * Any incoming call closes this screen. runOnUiThread allows this callback to be made from any
     * thread.
     */
    @Override
    public void onIncomingCallReceived(Bundle data) {
        final Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.onBackPressed();
                }
            });
        }
    }
}
