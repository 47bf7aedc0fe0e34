/*
 * Shows a screen that either creates a private contact group, optionally as a subgroup of an
 * existing group, or starts a search for public groups, and a radio group picks which one.
 * onCreateView wires the views. onStart reads the preselected group from the intent, fills the
 * parent spinner through findBreadcrumbIndex and restores the mode. The add button and the Enter
 * key both go to addPrivateGroup or startPublicGroupSearch. A search result comes back through
 * onSearchResult, which passes it to sendMessage, and handleMessage then dismisses the progress
 * dialog and opens the result screen or a dialog. The fragment listens for calls from onCreate to
 * onDestroy, and any incoming call closes the screen.
 */
package app.audiochat.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.ibm.android.sametime.R;
import com.ibm.android.sametime.SametimeApplication;
import com.ibm.android.sametime.ui.PublicGroupSearchResultView;

import app.chat.MediaEventListener;
import app.device.ColonLengthFilter;
import app.listeners.BuddyListManager;
import app.listeners.Group;
import app.listeners.SearchCache;
import app.log.AppLogger;
import app.session.SametimeSession;

import java.util.List;

public class ContactOptionsGroupAddViewFragment extends BaseFragment implements SearchCache.SearchCallback, View.OnClickListener, DialogInterface.OnCancelListener, View.OnKeyListener,
        CompoundButton.OnCheckedChangeListener, RadioGroup.OnCheckedChangeListener, MediaEventListener {
    // Handler message codes for the outcome of a public group search
    static final int MSG_SEARCH_RESULT = 41;

    /**
     * Equals 42, one above MSG_SEARCH_RESULT; handleMessage treats it like any result that is not
     * a non-empty ContentValues.
     */
    static final int MSG_SEARCH_EMPTY = MSG_SEARCH_RESULT + 1;

    /**
     * Group to preselect in the parent spinner; onStart overwrites it only when the intent carries
     * a non-null GROUP_ID extra.
     */
    public String groupId;

    public EditText nameEdit;

    public CheckBox subgroupCheckBox;

    public Button addButton;

    public Button cancelButton;

    public Spinner parentSpinner;

    /**
     * Display names built by findBreadcrumbIndex, in the same order as the contact list's groups;
     * stays null if the contact list was unavailable.
     */
    public String[] breadcrumbNames;

    public TextView titleText;

    public RadioGroup typeGroup;

    public RadioButton publicGroupButton;

    public RadioButton privateGroupButton;

    public ProgressDialog progressDialog;

    /**
     * Set when a search starts and cleared only by the result for the matching query; it is saved
     * across recreation so onStart can restart the search.
     */
    public boolean searchInProgress;

    /**
     * Set when the user cancels the progress dialog, so handleMessage drops a result that arrives
     * later.
     */
    public boolean searchCancelled;

    /**
     * Text that was searched; onSearchResult compares incoming results against it.
     */
    public String searchQuery;

 
    /**
     * An empty name shows a toast, and a name that already exists shows another toast. On success
     * the group is added and the host activity finishes. Any exception, such as a spinner with no
     * selected item, is logged and the screen stays open.
     */
    public final void addPrivateGroup() {
        AppLogger.fine("add private group");
        try {
            String groupName = this.nameEdit.getText().toString();
            if (groupName.length() == 0) {
                showToast(R.string.MSG_CONTACT_OPTIONS_GROUP_NAME_EMPTY, Toast.LENGTH_SHORT);
            } else {
                if (this.subgroupCheckBox.isChecked()) {
                    String parentGroupName = this.parentSpinner.getSelectedItem().toString();
                    // The spinner shows direction-formatted names, so the marks are stripped to
                    // get the plain parent name for the prefix; for example, parent "Work" and
                    // name "Team" give "Work::Team".
                    parentGroupName = SametimeApplication.getBidiTextHelper().stripMarks(parentGroupName);
                    // A subgroup's name is prefixed with its parent's name and "::"
                    groupName = parentGroupName + "::" + groupName;
                }
                SametimeSession session = getSession();
                if (session != null) {
                    // The duplicate check uses the full name, so "Work::Team" and a top-level
                    // "Team" do not clash.
                    if (session.getConversations().hasGroup(groupName)) {
                        showToast(R.string.MSG_CONTACT_OPTIONS_GROUP_ALREADY_EXISTS, Toast.LENGTH_SHORT);
                    } else {
                        // Without an attached activity nothing is added, since the screen could
                        // not be closed after the add.
                        Activity root = getActivity();
                        if (root != null) {
                            session.getChatService().addBuddyGroup(groupName, true);
                            root.finish();
                        }
                    }
                }
            }
        } catch (Exception e) {
            AppLogger.fine(e, "ContactOptionsGroupAddViewFragment.doAdd()");
        }
    }


  
    /**
     * Runs even when the text is empty. The query is captured before the dialog opens, and the
     * dialog shows it as its message.
     */
    public final void startPublicGroupSearch() {
        AppLogger.fine("do public group search");
        this.searchCancelled = false;
        this.searchQuery = this.nameEdit.getText().toString();
        this.progressDialog = ProgressDialog.show(getActivity(), getString(R.string.LABEL_CONTACT_OPTIONS_SEARCHING), this.searchQuery, true);
        this.progressDialog.setCancelable(true);
        this.progressDialog.setOnCancelListener(this);
        // Set before the search call, so a result delivered during that call is not ignored by
        // onSearchResult.
        this.searchInProgress = true;
        SearchCache.getInstance().search(this.searchQuery, false, this);
    }

 
    /**
     * Resets the subgroup box and hides the spinner on every switch to this mode, so a subgroup
     * choice does not carry over.
     */
    public final void showNewGroupMode() {
        this.titleText.setText(R.string.CONTACTS_NEW_GROUP);
        this.subgroupCheckBox.setVisibility(View.VISIBLE);
        this.subgroupCheckBox.setChecked(false);
        this.parentSpinner.setVisibility(View.GONE);
        this.addButton.setText(R.string.CONTACT_OPTIONS_ADD);
    }
 
    /**
     * Neither subgroup control applies to a search, so both are hidden.
     */
    public final void showSearchMode() {
        this.titleText.setText(R.string.CONTACTS_SEARCH_PUBLIC_GROUP);
        this.subgroupCheckBox.setVisibility(View.GONE);
        this.parentSpinner.setVisibility(View.GONE);
        this.addButton.setText(R.string.CONTACT_OPTIONS_SEARCH);
    }
     @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View view =   inflater.inflate(R.layout.contact_options_groupaddview, container, false);
      
      
     
      this.titleText = (TextView) view.findViewById(R.id.contact_options_grouplist_newgroup_name_text);
     
      this.typeGroup = (RadioGroup) view.findViewById(R.id.GroupAdd_RadioGroupType);
      this.typeGroup.setOnCheckedChangeListener(this);

      this.publicGroupButton = (RadioButton) view.findViewById(R.id.RadioButtonPublicGroup);
      this.privateGroupButton = (RadioButton) view.findViewById(R.id.RadioButtonPrivateGroup);

      this.nameEdit = (EditText) view.findViewById(R.id.contact_options_grouplist_newgroup_name);
      this.nameEdit.setOnKeyListener(this);
      this.nameEdit.setSingleLine(true);
      // The filters apply to typed and pasted text alike, so addPrivateGroup only has to check for
      // an empty name.
      this.nameEdit.setFilters(ColonLengthFilter.createInputFilters());

      SametimeApplication.getBidiTextHelper().applyCurrentDirection(this.nameEdit, true);

      this.subgroupCheckBox = (CheckBox) view.findViewById(R.id.contact_options_grouplist_assubgroup_checkBox);
      this.subgroupCheckBox.setOnCheckedChangeListener(this);

      this.parentSpinner = (Spinner) view.findViewById(R.id.contact_options_grouplist_spinner);

      this.addButton = (Button) view.findViewById(R.id.add_contact_button);
      this.addButton.setOnClickListener(this);

      this.cancelButton = (Button) view.findViewById(R.id.cancel_button);
      this.cancelButton.setOnClickListener(this);
       return view;
    }

    // Fills breadcrumbNames with the display names of all groups and returns the index of the given group, or -1
    public final int findBreadcrumbIndex(String selectedGroupDN) {
        int selectedIndex = -1;
        BuddyListManager buddylist = BaseFragment.getContactList();
        if (buddylist != null) {
            List<Group> groups = buddylist.getGroups();
            this.breadcrumbNames = new String[groups.size()];
            for (int i = 0; i < this.breadcrumbNames.length; i++) {
                
                this.breadcrumbNames[i] = groups.get(i).getId();
                if (selectedGroupDN != null && selectedIndex == -1 && selectedGroupDN.equals(this.breadcrumbNames[i])) {
                    selectedIndex = i;
                }

                this.breadcrumbNames[i] = SametimeApplication.getBidiTextHelper().formatWithDirection(this.breadcrumbNames[i], "breadcrumbs");
            }
        }
        return selectedIndex;
    }

    /**
     * The dialog is dismissed so none is left showing, and the media listener added in onCreate() is
     * removed.
     */
    @Override
	public void onDestroy() {
		 // The dialog is dismissed even if a search is still running, and its result then has
		 // nothing to close.
		 super.onDestroy();
		 if (this.progressDialog != null) {
			 this.progressDialog.dismiss();
			 }
		 SametimeSession session = SametimeSession.getCurrent();
	        if (session != null) {
	             session.getAvCallManager().removeListener(this);
	        }
	}
  
    
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
		 // Only the flag is restored, not the query, so onStart searches again with whatever text
		 // the name field holds.
		 if (savedInstanceState != null) {
			
	            this.searchInProgress = savedInstanceState.getBoolean("searchInProgress");
			 }
		 SametimeSession session = SametimeSession.getCurrent();
		 if (session != null){
	        	 session.getAvCallManager().addListener(this);
	        }    	
	}
    @Override
    public void onStart() {
    	super.onStart();
    	Activity root = getActivity();
        if (root != null) {
            try {
                // Reading the extra is guarded, and any failure is logged and keeps the previous
                // groupId.
                String newGroupId = root.getIntent().getStringExtra("com.ibm.android.sametime.GROUP_ID");
                if (newGroupId != null) {
                    this.groupId = newGroupId;
                }
            } catch (Exception e) {
                AppLogger.fine("ignored: %s", e);
            }
        }

        // Each start hides the subgroup controls again, whatever state they were in before the
        // fragment stopped.
        this.subgroupCheckBox.setChecked(false);
        this.parentSpinner.setVisibility(View.GONE);

        int index = findBreadcrumbIndex(this.groupId);
      
        try {
            // If breadcrumbNames is null or the adapter fails, the exception is logged and the
            // spinner keeps no new adapter.
            ArrayAdapter<String> parentAdapter = new ArrayAdapter<String>(root, android.R.layout.simple_spinner_item, this.breadcrumbNames);
            parentAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            this.parentSpinner.setAdapter(parentAdapter);
            // With -1 the spinner keeps its default first item.
            if (index != -1) {
                this.parentSpinner.setSelection(index);
            }
        } catch (Exception e) {
            AppLogger.fine("onStart() got exception: " + e);
        }

        // A search saved in onSaveInstanceState restarts here with the current text; one still
        // running in this instance keeps its dialog. performClick fires onCheckedChanged, which
        // switches the layout to the matching mode.
        if (this.searchInProgress) {
            this.publicGroupButton.performClick();
            if (this.progressDialog == null) {
                startPublicGroupSearch();
            }
        } else {
            this.privateGroupButton.performClick();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the flag survives recreation; the dialog and query are rebuilt in onStart.
        outState.putBoolean("searchInProgress", this.searchInProgress);
    }
   

    @Override
	public void onCancel(DialogInterface dialog) {
		// searchInProgress stays true, so the matching result still clears it in onSearchResult,
		// but handleMessage shows nothing.
		this.searchCancelled = true;
		dialog.dismiss();
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Each branch clears the other button before switching the layout, so only one mode is
        // ever checked.
        if (group == this.typeGroup) {
            if (checkedId == this.privateGroupButton.getId()) {
                this.publicGroupButton.setChecked(false);
                showNewGroupMode();
            } else if (checkedId == this.publicGroupButton.getId()) {
                this.privateGroupButton.setChecked(false);
                showSearchMode();
            }
        }
    }


    @Override
    public void onClick(View v) {
        // If neither type is checked, the add button does nothing.
        if (v == this.addButton) {
            if (this.privateGroupButton.isChecked()) {
                addPrivateGroup();
            } else if (this.publicGroupButton.isChecked()) {
                startPublicGroupSearch();
            }
        } else if (v == this.cancelButton) {
            FragmentActivity root = getActivity();
            if (root != null) {
            	// Cancel behaves like the back key and leaves the rest to the host activity.
            	root.onBackPressed();
          
            }
        }
    }


    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Action 0 is KeyEvent.ACTION_DOWN and key code 66 is KEYCODE_ENTER, so one Enter press
        // acts once. Any other key returns false and reaches the text field normally.
        if (v == this.nameEdit && event.getAction() == 0 && keyCode == 66  ) {
            if (this.privateGroupButton.isChecked()) {
                addPrivateGroup();
                return true;
            }
            if (this.publicGroupButton.isChecked()) {
                startPublicGroupSearch();
                return true;
            }
        }
        return false;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView == this.subgroupCheckBox) {
            // The parent spinner is shown only while the subgroup box is checked, which is what
            // addPrivateGroup reads.
            this.parentSpinner.setVisibility(isChecked ? View.VISIBLE : View.GONE);
        }
    }

	/**
	 * Media callbacks other than onIncomingCallReceived have no effect on this screen.
	 */
	@Override
	public void onMediaServiceUnavailable() {
		
	}
	@Override
	public void onLocalAspectRatioChanged(float volume) {

	}

	@Override
	public void onRemoteAspectRatioChanged(float position) {
		
	}

	@Override
	public void onAvStateChanged() {
		
	}

	@Override
	public void onSipCallIncoming(Bundle data) {
		
	}

	@Override
	public void onParticipantConnected(Bundle data) {
		
	}

	/**
	 * Any incoming call closes this screen. The back press is posted to the UI thread so it runs
	 * there whatever thread delivers the callback.
	 */
	@Override
	public void onIncomingCallReceived(Bundle data) {
		Activity root = getActivity();
        if (root != null) {
        	final Activity activity = root;
        	root.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					 activity.onBackPressed();
				}
				
			});
            
        }
	}

	

	@Override
	public void onCallInitiated(Bundle data) {
		
	}

	@Override
	public void onClickToCallComplete(Bundle data) {
		
	}

	@Override
	public void onSutStatusReady() {
		
	}

	@Override
	public void onCallEnded(Bundle data) {
		
	}

	@Override
	public boolean handleMessage(Message msg) {
		 // The dialog is dismissed before the cancel check, so it closes whether or not the result
		 // is used.
		 if (this.progressDialog != null) {
	            this.progressDialog.dismiss();
	        }
		  // When the search was cancelled the method returns false and the message is left
		  // unhandled.
		  if (!this.searchCancelled) {
	            if (msg.what == MSG_SEARCH_RESULT && (msg.obj instanceof ContentValues)) {
	            	ContentValues results = (ContentValues) msg.obj;
	            	if (results.size() > 0) {
	            		// A non-empty result set is passed whole to the public group result screen
	            		// as the SEARCH_RESULT extra.
	            		startActivity(new Intent(getActivity(), PublicGroupSearchResultView.class).putExtra("com.ibm.android.sametime.SEARCH_RESULT", results));
	                  
	                    return true;
	                }
	            }
	            // This branch covers MSG_SEARCH_EMPTY, a result message with zero entries and an
	            // object that is not ContentValues; all of them show dialog 1.
	            Activity root = getActivity();
	            if (root != null) {
	                root.showDialog(1);
	            }
	            return true;
	        }
		return false;
	}

	 @Override
	 public boolean onSearchResult(String query, boolean expanded, ContentValues results) {
	        AppLogger.fine("search result received for %s, isUser=%b, searchInProgress=%b, results=%s", query, expanded, this.searchInProgress, results);
	        // The flag is cleared only by the result for the query this fragment last sent, so a
	        // late result for an earlier search leaves the pending one waiting; when no search is
	        // pending the method returns false.
	        if (this.searchInProgress) {
	            if (this.searchQuery != null && this.searchQuery.equals(query)) {
	                this.searchInProgress = false;
	                // For example, three entries send MSG_SEARCH_RESULT (41), while null or zero
	                // entries send MSG_SEARCH_EMPTY (42); the results go as the message object
	                // with both arguments 0.
	                sendMessage(results != null && results.size() > 0 ? MSG_SEARCH_RESULT : MSG_SEARCH_EMPTY, 0, 0, results);
	            }
	            return true;
	        }
	        return false;
	    }
}
