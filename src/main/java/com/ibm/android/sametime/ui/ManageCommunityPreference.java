/*
 * Lists the stored communities with a radio button for the active one and per-row option dialogs,
 * and turns provisioning links into a new or replacing community. onCreate loads the shared
 * SametimePreferences. For a BROWSABLE intent with a newer stamp, processProvisionIntent parses
 * the URI into pendingCommunity and records a code in pendingMessageWhat. onPostResume sends that
 * code through messageHandler, waiting for the EULA dialog to be dismissed if it is not yet
 * accepted. handleMessage then shows a dialog whose buttons call applyPendingCommunity and
 * finishWithResult. Row clicks set pressedItemIndex, which the option and remove dialogs read, and
 * sub-screens report back through onActivityResult.
 */
package com.ibm.android.sametime.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.ibm.android.sametime.R;
import com.ibm.android.sametime.SametimeApplication;

import app.login.AccountHelper;
import app.device.AppUtils;
import app.device.MessageListener;
import app.device.UiHandler;
import app.prefs.CommunityListAdapter;
import app.session.CommunityPreference;
import app.session.SametimePreferences;
import app.session.SametimeSession;
import app.eula.EulaDialogFragment;
import app.log.AppLogger;

import java.util.List;
import java.util.Set;

public class ManageCommunityPreference extends AbstractListActivity implements CompoundButton.OnCheckedChangeListener,
		DialogInterface.OnCancelListener, DialogInterface.OnClickListener, MessageListener {

	/**
	 * Dialog ids given to showDialogById; onCreateDialog switches on them to build each dialog.
	 */
	private static final int SHOW_ACTIVE_COMMUNITY_OPTIONS 		= 17;
	private static final int SHOW_COMMUNITY_OPTIONS 		= 18;
	private static final int SHOW_REMOVE_CONFIRM 		= 19;
	private static final int SHOW_ASK_TO_ADD_COMMUNITY 	= 21;
	private static final int SHOW_ASK_TO_UPDATE_COMMUNITY = 22;
	private static final int SHOW_PROVISION_FAILED = 23;
	private static final int SHOW_PROVISION_NEED_LOGOUT = 24;
	private static final int SHOW_CONNECT_OPTION = 25;

	/**
	 * Request codes for startActivityForResult, matched again in onActivityResult to decide how to
	 * read the result.
	 */
	private static final int ACTIVITY_ADD_COMMUNITY = 1;
	private static final int ACTIVITY_CONNECT = 2;
	private static final int ACTIVITY_SU = 3;

	/**
	 * Codes stored in pendingMessageWhat by processProvisionIntent and dispatched in
	 * handleMessage; all are above zero, which sendPendingMessage relies on to tell a pending code
	 * from none.
	 */
	private static final int PROVISION_FAILURE = 0x100;
	private static final int PROVISION_SUCCESS = 0x101;
	private static final int PROVISION_CONFIRM_ADD_COMMUNITY = 0x102;
	private static final int PROVISION_NEED_LOGOUT = 0x103;

	/**
	 * Extra keys read in onCreate: a flag for running as part of first setup, and a time stamp
	 * used to drop a provisioning intent already handled.
	 */
	static final String INTENT_FRESH_INSTALL = "com.ibm.android.sametime.ui.ManageCommunityPreference.freshInstall";
	static final String INTENT_STAMP = "com.ibm.android.sametime.ui.ManageCommunityPreference.intentStamp";

	/**
	 * Bound to this activity as MessageListener; sendPendingMessage posts the pending provisioning
	 * code through it so handleMessage runs it.
	 */
	public final Handler messageHandler = new UiHandler(this);

	//the community selected through radio button
	public int checkedItemPosition = -1;

	//the community which a click event happens on.
	public int pressedItemIndex = -1;

	public CommunityListAdapter adapter;
	public SametimePreferences prefs;
	public boolean freshInstall;

	//When the activity is started from a provisioning intent, the pending action is stored in this variable
	//and handled once the activity has resumed.
	public int pendingMessageWhat;
	/**
	 * Community parsed from the provisioning URI; it is not saved until applyPendingCommunity adds
	 * it or writes it over the entry at pressedItemIndex.
	 */
	public CommunityPreference pendingCommunity;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores the row whose option dialog may be rebuilt after recreation; falls back to 0 if
		// the key is absent.
		if (savedInstanceState != null)	pressedItemIndex = savedInstanceState.getInt("pressedItemIndex", 0);
		setContentView(R.layout.manage_community_pref_view);
		// Sets prefs and checkedItemPosition, which the stamp check below and every handler depend
		// on.
		loadCommunities();
		adapter = new CommunityListAdapter(getBaseContext(), this);
		setListAdapter(adapter);
		getListView().setItemsCanFocus(false);
		Intent intent = getIntent();
		if (intent == null) {
			AppLogger.fine("Error: ManageCommunityPreference got null Intent.");
			return;
		}
		long currentTimeStamp = System.currentTimeMillis();
		freshInstall = intent.getBooleanExtra(INTENT_FRESH_INSTALL, false);
		// Without a stamp the current time is used, so such an intent normally passes the
		// duplicate check below.
		long stamp = intent.getLongExtra(INTENT_STAMP, currentTimeStamp); //defaults to current time
		AppLogger.fine("Community Manager: " +
						"Action = %s\n" +
						"\tFlags = 0x%x\n" +
						"\tFresh install = %b\n" +
						"\tIntent Stamp  = %d (now = %d)",
						intent.getAction(), intent.getFlags(), freshInstall, stamp, currentTimeStamp);
		
		//handle BROWSABLE intent.
		Set<String> categories = intent.getCategories();
		// Only link-launched intents are treated as provisioning requests; any other launch just
		// shows the list.
		if (categories != null && categories.contains(Intent.CATEGORY_BROWSABLE)) {
			// Stamps must grow: with 1000 stored, an intent stamped 1000 is ignored and the screen
			// closes, while 1001 is stored and processed.
			if (stamp <= prefs.getProvisionIntentStamp()) {
				AppLogger.warning("ManageCommunityPreference received " +
						"duplicated provision intent(stamp=" + stamp + "). Ignore it.");
				finishWithResult();
				return;
			}else{
				prefs.setProvisionIntentStamp(stamp);
			}
			// Only records a pending code; the matching dialog is shown later from onPostResume.
			processProvisionIntent(intent);
		}
	}

	@Override
	public void onClick(DialogInterface dlg, int which) {
		//OK or cancel button for messages.
		finishWithResult();
	}

	@Override
	public boolean handleMessage(Message msg) {
		AppLogger.fine("message = %d", msg.what);
		switch (msg.what) {
		// A non-MDM community with the same name exists, so ask before replacing it at
		// pressedItemIndex.
		case PROVISION_CONFIRM_ADD_COMMUNITY:
			showDialogById(SHOW_ASK_TO_UPDATE_COMMUNITY);
			break;

		case PROVISION_SUCCESS:
			// During first setup the new community is added and made active without asking.
			if(freshInstall){
				applyPendingCommunity(true);
				finishWithResult();
			}else{
				showDialogById(SHOW_ASK_TO_ADD_COMMUNITY);
			}
			break;

		case PROVISION_FAILURE:
			showDialogById(SHOW_PROVISION_FAILED);
			break;

		case PROVISION_NEED_LOGOUT:
			showDialogById(SHOW_PROVISION_NEED_LOGOUT);
			break;

		default:
			return false;
		}

		return true;
	}

	@Override
	public void onBackPressed() {
		// Drops temporary values before leaving, then stores the radio choice as the active
		// community; a negative position, as with no communities, is skipped.
		clearTmpPreferences();
		if (prefs != null) {
			AppLogger.fine("index = %d, size = %d", checkedItemPosition, prefs.getCommunityCount());
			if(checkedItemPosition >= 0) prefs.setActiveCommunityIndex(checkedItemPosition);
		}
		super.onBackPressed();
	}

	@Override
	@Deprecated
	public Dialog onCreateDialog(final int id) {

		AppLogger.fine("id = %d", id);
		String[] communityOptionsAry = null;
		switch (id) {
		// The active row gets three options, without Remove.
		case SHOW_ACTIVE_COMMUNITY_OPTIONS:

			communityOptionsAry = new String[] { getString(R.string.CONTACT_OPTIONS_EDIT),
					getString(R.string.MENU_SETTINGS), getString(R.string.STATUS_MESSAGE) };
			break;

		// Leaves the array null so the four-entry list with Remove is built after the switch.
		case SHOW_COMMUNITY_OPTIONS:
			break;
			
		case SHOW_REMOVE_CONFIRM:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			return builder.setMessage(R.string.CONTACTS_REMOVE_CONFIRM)
			       .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			           public void onClick(final DialogInterface dialog, final int id) {
			        	   // The bounds check covers a list that changed since the dialog was
			        	   // built.
			        	   if(pressedItemIndex >= 0 && pressedItemIndex < prefs.getCommunityCount()){
			        		   AccountHelper.getInstance().removeCommunityAccount(pressedItemIndex);
			        		   prefs.removeCommunity(pressedItemIndex);
		        			   // Removing a row above the checked one shifts it up: checked 3,
		        			   // remove 1, checked becomes 2, so the radio stays on the same
		        			   // community.
		        			   if(pressedItemIndex < checkedItemPosition) checkedItemPosition--;
		        			   refreshList();
		        		   }else{
		        			   AppLogger.fine("Invalid index = %d", pressedItemIndex);
		        		   }
			           }
			       })
			       .setNegativeButton(R.string.no, null)
			       .create();
			
		case SHOW_ASK_TO_ADD_COMMUNITY:
		case SHOW_ASK_TO_UPDATE_COMMUNITY:
			String message = null;
			// The add prompt names the server URL; the update prompt names the community to be
			// replaced, formatted for bidirectional text.
			if(id == SHOW_ASK_TO_ADD_COMMUNITY){
				message = getString(R.string.MSG_PROVISION_ASK_TO_ADD_COMMUNITY, pendingCommunity.getServerUrl());
			}else{
				message = getString(R.string.MSG_PROVISION_ASK_TO_UPDATE_COMMUNITY, 
						SametimeApplication.getBidiTextHelper().formatCurrent(pendingCommunity.getCommunityName()));
			}
			return new AlertDialog.Builder(this)
					.setTitle(R.string.Category_Server_Community)
					.setMessage(message)
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// True appends a new entry; false overwrites the entry at
							// pressedItemIndex that processProvisionIntent found by name.
							applyPendingCommunity(id == SHOW_ASK_TO_ADD_COMMUNITY);
							finishWithResult();
						};
					})
					.setNegativeButton(R.string.cancel_button, this)
					.setOnCancelListener(ManageCommunityPreference.this)
					.create();
			
		case SHOW_PROVISION_FAILED:
		case SHOW_PROVISION_NEED_LOGOUT:
			int msg = id == SHOW_PROVISION_FAILED ? R.string.MSG_PROVISION_INVALID_URL
					                              : R.string.MSG_PROVISION_NEED_LOGOUT;
			return new AlertDialog.Builder(this)
					.setTitle(R.string.Category_Server_Community)
					.setMessage(msg)
					.setPositiveButton(R.string.ok_button, this)
					.setOnCancelListener(ManageCommunityPreference.this)
					.create();
			
		// which is 0 for the company server and 1 for the cloud, passed on to startAddCommunity.
		case SHOW_CONNECT_OPTION:
			return new AlertDialog.Builder(this)
					.setTitle(R.string.CONNECT_TO)
					.setItems(getConnectOptionNames(), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							startAddCommunity(which);
						}
					}).create();
		default:
			return null;
		}		

		
		// Reached only by the two option-list ids; an index at or past the count gets no dialog.
		if (pressedItemIndex >= prefs.getCommunityCount()) {
			return null;
		}
		
		if(communityOptionsAry == null){
			communityOptionsAry = new String[] { getString(R.string.CONTACT_OPTIONS_EDIT),
					getString(R.string.MENU_SETTINGS), getString(R.string.STATUS_MESSAGE), getString(R.string.LABEL_REMOVE) };
		}
		
		final CommunityPreference community = prefs.getCommunity(pressedItemIndex);
		return new AlertDialog.Builder(this).setTitle(community.getCommunityName()).setItems(communityOptionsAry,
			new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int item) {
					if (item == 0) {
						openCommunity(pressedItemIndex);
					} else if (item == 1 || item == 2) {
						final Intent intent = new Intent(ManageCommunityPreference.this, (item == 1) ? STPreferences.class
								: StatusView.class);
						// Settings and status act on the active community, so the chosen one is
						// made active and the old name passed along; onActivityResult restores it
						// by that name.
						CommunityPreference orig = prefs.getActiveCommunity();
						if(orig != community){					
							prefs.setActiveCommunity(community);
							intent.putExtra("com.ibm.android.sametime.PREVIOUS_ACTIVE_COMMUNITY", orig.getCommunityName());
						}
						intent.putExtra("com.ibm.android.sametime.SELECTED_COMMUNITY", community.getCommunityName());
						startActivityForResult(intent, ACTIVITY_SU);//SU: settings/Status
					} else if (item == 3) {
						showDialogById(SHOW_REMOVE_CONFIRM);
					}
				}
			}).create();
	}

	@Override
	public void onListItemClick(ListView parent, View v, int position, long id) {
		AppLogger.fine("position = %d, id = %d", position, id);

		pressedItemIndex = position;
		final int size = prefs.getCommunityCount();
		// The row after the last community, whose position equals the count, opens the connect
		// choices: with 2 communities, position 2 is that row.
		if (position == size) {
			showDialogById(SHOW_CONNECT_OPTION);
		} else if (position == checkedItemPosition || size == 1) {
			showDialogById(SHOW_ACTIVE_COMMUNITY_OPTIONS);
		} else {
			showDialogById(SHOW_COMMUNITY_OPTIONS);
		}
	}

	@Override
	public void onNewIntent(Intent newIntent) {
		AppLogger.fine("newIntent = %s", newIntent);
		super.onNewIntent(newIntent);
		// finishWithResult returns getIntent, so the newest intent becomes the result.
		setIntent(newIntent);
		
		loadCommunities();
	}

	@Override
	public void onPostResume() {
		AppLogger.fine("onPostResume()");
		super.onPostResume();
		
		//show dialog if needed.
		if(!EulaDialogFragment.isEulaAccepted(this)){
			showStartupDialog();
		}else{
			sendPendingMessage();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		AppLogger.fine("outState = %s", outState);
		super.onSaveInstanceState(outState);
		outState.putInt("pressedItemIndex", pressedItemIndex);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		AppLogger.fine("id = %d, isChecked = %b", buttonView.getId(), isChecked);

		if (isChecked) {
			// The button's id is used as the row index of its community.
			checkedItemPosition = buttonView.getId();
			prefs.setActiveCommunityIndex(checkedItemPosition);
			refreshList();
		} else if (buttonView.getId() == checkedItemPosition) {
			AppLogger.fine("Do not allow uncheck event.");
			buttonView.setChecked(true);
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		finishWithResult();
	}

	public void openCommunity(int index) {
		AppLogger.fine("index = %d", index);

		final CommunityPreference community = prefs.getCommunity(index);

		Intent intent = new Intent(this, Connectivity.class);
		// Cloud communities are edited on their own account screen instead of Connectivity.
		if (community.isCloudCommunity()) {
			intent = new Intent(this, SmartCloudAccountPreferences.class);
		}

		// Hands the community's values to the edit screen through prefs; onActivityResult reads
		// them back with readCommunityPrefs.
		prefs.writeCommunityPrefs(community);
		intent.putExtra("community_index", index);
		AppLogger.fine("intent = %s", intent);

		startActivityForResult(intent, ACTIVITY_CONNECT);
	}
	
	public void sendPendingMessage(){
		// Zero means nothing pending; resetting after sending stops a later resume from replaying
		// the same code.
		if(pendingMessageWhat > 0){
			messageHandler.sendEmptyMessage(pendingMessageWhat);
		}
		pendingMessageWhat = 0;
	}

	public final String[] getConnectOptionNames() {
		return new String[] { getString(R.string.MY_COMPANY_SERVER), getString(R.string.IBM_CLOUD) };
	}

	public final void loadCommunities() {
		prefs = SametimePreferences.getInstance();
		CommunityPreference active = prefs.getActiveCommunity();
		// -2 marks no match. The active community is matched by reference; with none matching and
		// a non-empty list, index 0 becomes active, while an empty list leaves -2.
		checkedItemPosition = -2;

		final int size = prefs.getCommunityCount();
		for (int i = 0; i < size; i++) {
			if (prefs.getCommunity(i) == active) {
				checkedItemPosition = i;
				break;
			}
		}

		if (checkedItemPosition < 0 && size > 0) {
			checkedItemPosition = 0;
			prefs.setActiveCommunityIndex(0);
		}
	}

	public void refreshList() {
		adapter.notifyDataSetChanged();
	}

	public final void clearTmpPreferences() {
		if (prefs != null)
			prefs.clearTmpPreferences();
	}

	public void finishWithResult() {
		// Returns the launching intent itself as the result data.
		final Intent i = getIntent();
		setResult(Activity.RESULT_OK, i);
		clearTmpPreferences();
		finish();
	}
	
	public final void showStartupDialog(){
		DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener(){

			@Override
			public void onDismiss(DialogInterface dialog) {
				sendPendingMessage();
			}
			
		};
		// The dismiss listener sends the pending provisioning code once the EULA dialog closes.
		EulaDialogFragment.newInstance().showEula(this, AppUtils.getLicenseText(this), dismissListener);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		AppLogger.fine("requestCode = %d, resultCode = %d, position = %d", requestCode, resultCode, checkedItemPosition);

		// Results other than RESULT_OK only clear the temporary values below.
		if (resultCode == Activity.RESULT_OK && prefs != null) {
			if (requestCode == ACTIVITY_ADD_COMMUNITY) { // add a community.
				CommunityPreference community = new CommunityPreference();
				prefs.readCommunityPrefs(community);
				prefs.addCommunity(community);
				// The first community ever added becomes active.
				if (prefs.getCommunityCount() == 1) {
					checkedItemPosition = 0;
					prefs.setActiveCommunity(community);
				}
				
				refreshList();
			} else if (requestCode == ACTIVITY_CONNECT) { // updates the community
				if(data != null){
					int index = data.getIntExtra("community_index", -1);
					CommunityPreference community = prefs.getCommunity(index);
					//Preference could have been removed meanwhile.
					if(community != null) {
						prefs.readCommunityPrefs(community);
						prefs.saveCommunities();						
					}
				}
				refreshList();
			} else if(requestCode == ACTIVITY_SU) {
				if(data != null){
					String old = data.getStringExtra("com.ibm.android.sametime.PREVIOUS_ACTIVE_COMMUNITY");
					if(old != null){
						// Restores the community that was active before the settings or status
						// screen was opened.
						prefs.setActiveCommunityByName(old);
					}
				}
				refreshList();
			} else {
				super.onActivityResult(requestCode, resultCode, data);
			}
		}
		clearTmpPreferences();
	}

	public void startAddCommunity(int item) {
		AppLogger.fine("index = %d", item);

		Intent intent;
		final CommunityPreference community = new CommunityPreference();

		// 0 opens the company server screen with a blank community; any other value prefills a
		// cloud community under a unique name.
		if (item == 0) {
			intent = new Intent(this, Connectivity.class);
		} else {
			String name = generateUniqueCommunityName();
			community.setCommunityDefaults(name);
			intent = new Intent(this, SmartCloudAccountPreferences.class);
		}

		prefs.writeCommunityPrefs(community);
		intent.putExtra("community_index", -3);
		AppLogger.fine("intent = %s", intent);

		startActivityForResult(intent, ACTIVITY_ADD_COMMUNITY);
	}

	public void showDialogById(int id) {
		// Removing first makes onCreateDialog build a fresh dialog.
		removeDialog(id);
		showDialog(id);
	}

	public final String generateUniqueCommunityName() {
		String base = getString(R.string.IBM_CLOUD);
		String name = getString(R.string.IBM_CLOUD);
		int suffix = 0;
		// Tries the bare name, then base plus " 0" and the suffix for suffixes 1 to 98, so 1 gives
		// " 01" and 12 gives " 012"; if all are taken, the bare name is returned.
		while (++suffix < 100) {
			if (isCommunityNameAvailable(name)) {
				return name;
			}
			name = new StringBuilder(base).append(" 0").append(suffix).toString();
		}

		return base;

	}

	public final boolean isCommunityNameAvailable(String name) {
		// Empty names count as taken; the match against existing names is exact and
		// case-sensitive.
		if (name.length() == 0)
			return false;
		for (CommunityPreference community : (List<CommunityPreference>) prefs.getCommunities()) { // does community already exist
			if (name.equals(community.getCommunityName()))
				return false;
		}
		return true;
	}

	public final void processProvisionIntent(Intent intent){
		//if logged in, ask to log out first.
		String action = intent.getAction();
		// Only a VIEW intent arriving while a session exists is refused, with a request to log
		// out.
		if(Intent.ACTION_VIEW.equals(action) && SametimeSession.getCurrent() != null){
			pendingMessageWhat = PROVISION_NEED_LOGOUT;
			return;
		}
		
		final Uri uri = intent.getData();
		if (uri == null) {
			pendingMessageWhat = PROVISION_FAILURE;
			return;
		}

		final String uriStr = uri.toString();
		pendingCommunity = new CommunityPreference();

		try {
			// Any runtime exception while parsing the URI leads to the failure dialog.
			pendingCommunity.configureFromUri(uri);
		} catch (RuntimeException e) {
			pendingMessageWhat = PROVISION_FAILURE;
			AppLogger.info(e + " applying provisioning URI: " + uriStr);
			AppLogger.trace(e);
			return;
		} 
		
		try {//try to get the action.
			 action = uri.getQueryParameter("action");
		} catch (Exception e) {
			AppLogger.fine("%s getting intent action", e);
			action = null;
		} 
		
		// For AddCommunity, existing entries are scanned by name, and communityIndex tracks the
		// position a replacement would use.
		if("AddCommunity".equals(action)){
			final String name = pendingCommunity.getCommunityName();
			int communityIndex = 0;
			for (CommunityPreference community : (List<CommunityPreference>) prefs.getCommunities()) {
				if (name.equals(community.getCommunityName())) {
					// MDM-created communities are never replaced; a name clash with one fails.
					if (community.isCreatedByMDM()) {
						AppLogger.info("MDM An existing MDM configuration already exists with the community name: " + name);
						pendingMessageWhat = PROVISION_FAILURE;
					} else {
						pressedItemIndex = communityIndex;
						pendingMessageWhat = PROVISION_CONFIRM_ADD_COMMUNITY;
					}
					return;
				}
				communityIndex++;
			}
			
			pendingMessageWhat = PROVISION_SUCCESS;
		}else if("SetSmartCloudCommunity".equals(action)){
			pendingMessageWhat = PROVISION_SUCCESS;
		}else{
			// A missing or unknown action leads to the failure dialog.
			pendingMessageWhat = PROVISION_FAILURE;
		}
	}
	
	public void applyPendingCommunity(boolean isNewCreated){
		AppLogger.fine("isNewCreated = %b", isNewCreated);
		if (pendingCommunity != null) {
			if(isNewCreated){
				prefs.addCommunity(pendingCommunity);
				// A new entry is appended, so its index is count minus one.
				checkedItemPosition = prefs.getCommunityCount() - 1;
			}else{
				prefs.setCommunity(pressedItemIndex, pendingCommunity);
				checkedItemPosition = pressedItemIndex;
			}
			AppLogger.fine("mCurrentCheckedItemPosition = %d", checkedItemPosition);
			if(checkedItemPosition >= 0) prefs.setActiveCommunityIndex(checkedItemPosition);
		}		
	}
}
