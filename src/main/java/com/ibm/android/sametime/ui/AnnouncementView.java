package com.ibm.android.sametime.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ibm.android.sametime.R;
import com.ibm.android.sametime.SametimeApplication;

import app.prefs.AnnouncementListAdapter;
import app.listeners.GroupListener;
import app.listeners.Group;
import app.listeners.Person;
import app.session.SametimeSession;
import app.device.AppUtils;
import app.device.MessageListener;
import app.device.UiHandler;
import app.log.AppLogger;
import text.bidi.BidiTextHelper;

import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

public class AnnouncementView extends AbstractListActivity implements GroupListener.PersonListener, MessageListener {
    //dialog constants
    protected static final int REMOVE_CONTACT_DIALOG = 7;

    public static void start(Activity currentView, String initialContactId, String initialGroupId) {
	AppLogger.fine("switch %s to AnnouncementView for %s", currentView, initialContactId);
        if (currentView != null)
            currentView.startActivity(new Intent(currentView, AnnouncementView.class)
                .putExtra("com.ibm.android.sametime.CONTACT_ID", initialContactId)
                .putExtra("com.ibm.android.sametime.GROUP_ID", initialGroupId));
    }

    //message passing constants
    protected static final int MSG_INIT_LISTS = 2;
    protected static final int MSG_REFRESH = 13;

    public CheckBox allowResponseBox;
    public TextView groupTypeLabel;
    public EditText messageField;
    public EditText quickFindField;
    public Button sendButton; // send announcement
    public Button cancelButton; // cancel announcement
  

    public AnnouncementListAdapter adapter; // handles updating the main list

    //internal state management
    public Group currentList;
    public Group quickFindList;
    public Group recipientList;

    public Person selectedContact;

    public final View.OnClickListener sendClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	if ( isAllOnline())
		    	sendAnnouncement();
		    else
		    	showToast(R.string.MSG_SOME_CONTACT_OFFLINE_OR_DND, Toast.LENGTH_SHORT);
        }
    };

    public final View.OnClickListener cancelClickListener = new View.OnClickListener() {
    	@Override
    	public void onClick(View v) {
		    onBackPressed();
		}
	};
	
    public final TextWatcher quickFindWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		    SametimeSession session = SametimeSession.getCurrent();

		    if(session != null) {
		        sendButton.setVisibility(View.GONE);
		        cancelButton.setVisibility(View.GONE);
		
		        groupTypeLabel.setText(R.string.LABEL_ANNOUNCEMENT_QUICKFIND_LIST);
		        String search = ("(?i).*" + Pattern.quote(quickFindField.getText().toString())) + ".*";

		        quickFindList.clear();
				for(Person cvrs : (List<Person>) session.getConversations().getContacts()) {
				    if(cvrs.isOnline() && cvrs.getName().matches(search)) {
				    	quickFindList.addPerson(cvrs);
				    }
				}

		        currentList = quickFindList;
		        refreshAdapter();
		    }
		}
	
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}
	
		@Override
		public void afterTextChanged(Editable s) {
		    AppLogger.fine("afterTextChanged", new Object[0]);
		    if(quickFindField.getText().length() == 0) {
		        AppLogger.fine("search text field is empty", new Object[0]);
		
		        quickFindList.clear();
		        currentList = recipientList;
		
		        groupTypeLabel.setText(R.string.LABEL_ANNOUNCEMENT_RECIPIENT_LIST);
		        sendButton.setVisibility(View.VISIBLE);
		        cancelButton.setVisibility(View.VISIBLE);
		        refreshAdapter();
		    }
		}
	};

    public final TextWatcher messageWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			String textToSay = SametimeApplication.getBidiTextHelper().stripMarks(messageField.getText().toString());
			
	        sendButton.setEnabled(textToSay.length() > 0);
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
		@Override
		public void afterTextChanged(Editable s) { }    	
    };

    public final Handler handler = new UiHandler(this);

    public final void addSelectedContact() {
		try {
		    AppLogger.fine("add recipient: %s ", selectedContact);
		    recipientList.addPerson(selectedContact);
		    postMessage(MSG_REFRESH);
		} catch(Exception e) {
		    AppLogger.finer(e, "AnnouncementView.addContactToRecipient", new Object[0]); //$NON-NLS-1$
		}
    }

    public void sendAnnouncement() {
        String recipientIds = getRecipientIds();
        String sentMessage = messageField.getText().toString();
        boolean allowResponseFlag = allowResponseBox.isChecked();
        AppLogger.fine("send announcement\n\tRecipient(s) = %s\n\tSent message = %s", recipientIds, sentMessage); //$NON-NLS-1$

        if((sentMessage.length() == 0) || (adapter.getCount() == 0)) {
            showToast(R.string.MSG_EMPTY_MESSAGE, Toast.LENGTH_SHORT);
        } else {
		    SametimeSession session = SametimeSession.getCurrent();
	        if (session != null) {
				try {
					session.getChatService().sendAlert(recipientIds, sentMessage, allowResponseFlag);
				} catch (Exception e) {
					AppLogger.finer(e, "AnnouncementView.doAnnouncementSend", new Object[0]); //$NON-NLS-1$
					return;
				}	        
	        }

	        currentList.clear();
	        
	        onBackPressed();
        }
    }

    public final String getRecipientIds() {
        return currentList.getPersonIds();
    }

    public final void initViews() {
    	allowResponseBox = ((CheckBox) findViewById(R.id.announcement_allow_response));

    	groupTypeLabel = (TextView) findViewById(R.id.announcement_group_type);
        
        messageField = (EditText) findViewById(R.id.announcement_message);
        messageField.addTextChangedListener(messageWatcher);
        messageField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
		    public void onFocusChange(View v, boolean hasFocus) { 
		        if (hasFocus) {
		            quickFindField.getText().clear();
		            currentList = recipientList;
		        }
		    }
        });
        
        SametimeApplication.getBidiTextHelper().applyCurrentDirection(messageField, true);
        
        quickFindField = (EditText) findViewById(R.id.announcement_quickfind_text);
        quickFindField.setCompoundDrawablePadding(10);
        if (BidiTextHelper.getLayoutDirection(Locale.getDefault()) != View.LAYOUT_DIRECTION_RTL) {
        	quickFindField.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.ic_search_category_default, 0,0,0);
        } else {
        	quickFindField.setCompoundDrawablesWithIntrinsicBounds(0,0, android.R.drawable.ic_search_category_default,0);
        }
        
        quickFindField.addTextChangedListener(quickFindWatcher);
        quickFindField.setOnKeyListener(new View.OnKeyListener() {
			@Override
		    public boolean onKey(View v, int keyCode, KeyEvent event) {
		        /* 
		         * if field is focused
		         * and key is pressed down
		         * and the key is the 'back' key
		         * Restore list from quick find to recipient
		         */
		        if (quickFindField.isFocused() 
		        		&& event.getAction() == KeyEvent.ACTION_DOWN
		        		&& keyCode == KeyEvent.KEYCODE_BACK) 
		        {
		            currentList = recipientList;
		            groupTypeLabel.setText(R.string.LABEL_ANNOUNCEMENT_RECIPIENT_LIST);
		            if (quickFindField.getText().length() > 0) {
		            	quickFindField.getText().clear();		            	
		            } else {
		            	onBackPressed();
		            }
		            return true;
		        }
		        return false;
		    }
        });
        
        SametimeApplication.getBidiTextHelper().applyCurrentDirection(quickFindField, true);
        
        View footer = getLayoutInflater().inflate(R.layout.announcement_footer, getListView(), false);
        if(footer != null) {
		    getListView().addFooterView(footer);
		    sendButton = (Button) findViewById(R.id.announce_send_button);
		    sendButton.setOnClickListener(sendClickListener);
		    cancelButton = (Button) findViewById(R.id.cancel_button);
		    cancelButton.setOnClickListener(cancelClickListener);
        }
    }

    public boolean isAllOnline() {
    	Person []personList = currentList.getPersons();
    	for (Person p:personList) {
    		if (!p.isOnline())
    			return false;
		}
    	return true;
    }
    
    public void refreshAdapter() {
        //Refresh and update
        if(adapter != null && currentList != null) {
        	adapter.fillGroup(currentList.getSortedPersons());
		    adapter.notifyDataSetChanged();
        } else {
		    AppLogger.fine("mAdapter or mCurrentGroup is null", new Object[0]); //$NON-NLS-1$
        }
    }

    public void removeSelectedContact() {
        try {
            AppLogger.fine("remove recipient: %s", selectedContact);
            recipientList.removePerson(selectedContact);
            postMessage(MSG_REFRESH);
        } catch(Exception e) {
            AppLogger.finer(e, "AnnouncementView.removeContactFromRecipient", new Object[0]); //$NON-NLS-1$
        }
    }

    public final void showRemoveDialog() {
        showDialog(REMOVE_CONTACT_DIALOG);
    }

    @Override
    public void onBackPressed() {
    	super.onBackPressed();    	
    	finish();
    }
    
    @Override
    public void onContentChanged() {
        super.onContentChanged();

        postMessage(MSG_REFRESH);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        try {
            AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            selectedContact = (Person) adapter.getItem(menuInfo.position);

            switch(item.getItemId()) {
                case R.id.menu_announcement_remove_selected:
                    showRemoveDialog();
                    return true;
            }
        } catch(ClassCastException e) {
            AppLogger.finer(e, "AnnouncementView.onContextItemSelected bad menuInfo", new Object[0]); //$NON-NLS-1$
        }

        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Load View
        AppUtils.setLayoutWithTitle(this, R.layout.announcement_view, getString(R.string.LABEL_ANNOUNCEMENT));

        initViews();
        
        if (recipientList == null) {
        	recipientList = new Group("\u0001recipientList"); //$NON-NLS-1$
        }
        if (quickFindList == null) {
        	quickFindList = new Group("\u0001quickFindListForAnnouncement"); //$NON-NLS-1$
        }
        if (currentList == null) {
        	currentList = recipientList;
        }
        
        try {
        	adapter = new AnnouncementListAdapter(this);
            setListAdapter(adapter);
        } catch(Exception e) {
        	AppLogger.finer(e, "AnnouncementView exception during onCreate()", new Object[0]);
        }
        
        SametimeSession session = SametimeSession.getCurrent();
        if (session != null)
			session.getConversations().addListener(this);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if(currentList == null || adapter == null) {
            AppLogger.fine("exiting due to mCurrentGroup/mAdapter being null", new Object[0]); //$NON-NLS-1$
            return;
        }

        try {
           AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
           if(currentList == recipientList) {
                selectedContact = (Person) adapter.getItem(info.position);
                menu.setHeaderTitle((selectedContact != null) ? selectedContact.getName() : ""); //$NON-NLS-1$ 
                menu.add(Menu.FIRST, R.id.menu_announcement_remove_selected, Menu.FIRST, R.string.LABEL_ANNOUNCEMENT_REMOVE_SELECTED);
           }
        } catch(ClassCastException e) {
            AppLogger.finer(e, "AnnouncementView.onCreateContextMenu", new Object[0]); //$NON-NLS-1$
        }
    }

    @SuppressWarnings("deprecation")
	@Override
    @Deprecated
    public Dialog onCreateDialog(int id) {
        ///*** Remove Selected *****/
        if(id == REMOVE_CONTACT_DIALOG) {
            String formatString = 
	            getString(R.string.LABEL_ANNOUNCEMENT_REMOVE_SELECTED_CONTACT_PROMPT,
	            		  SametimeApplication.getBidiTextHelper().formatCurrent(selectedContact.getName()));

	        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
	        dialogBuilder
	        	.setTitle(R.string.MENU_CONTACT_REMOVE)
	        	.setMessage(formatString)
	            .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
	                @Override
	                public void onClick(DialogInterface dialog, int whichButton) {
	                    removeSelectedContact();
	                }
	            })
	            .setNegativeButton(R.string.cancel_button, null);
	        return dialogBuilder.create();
        }
        return null;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
        SametimeSession session = SametimeSession.getCurrent();
        if (session != null)
        	session.getConversations().removeListener(this);
    }

    @Override
    public void onListItemClick(ListView list, View v, int position, long id) {
        super.onListItemClick(list, v, position, id);

        if(currentList == null || adapter == null) {
            AppLogger.fine("exiting due to mCurrentGroup/mAdapter being null", new Object[0]); //$NON-NLS-1$
            return;
        }

        selectedContact = (Person) adapter.getItem(position);
        if(currentList == recipientList) {
            AppLogger.fine("list item selected, on recipient list!", new Object[0]);
            showRemoveDialog(); // Prompt for removing from list (Same as context menu item)
        } else if(currentList == quickFindList) {
            AppLogger.fine("list item selected, on quickfind list, add Person %s to recipient list", selectedContact.getName());
            addSelectedContact();
            quickFindField.getText().clear();
        }
    }

    @SuppressWarnings("deprecation")
	@Override
    @Deprecated
    public void onPrepareDialog(int id, Dialog d) {
        if (id == REMOVE_CONTACT_DIALOG) {            
        	AlertDialog removeDialog = (AlertDialog) d;
            String formatString = 
	            getString(R.string.LABEL_ANNOUNCEMENT_REMOVE_SELECTED_CONTACT_PROMPT,
	            		  SametimeApplication.getBidiTextHelper().formatCurrent(selectedContact.getName()));
            removeDialog.setMessage(formatString); // update dialog text with contact name
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        AppUtils.onBecameActive();
    }

    
    @Override
    public void onStart() {        
        super.onStart();
        
        //reset quickfind view
        quickFindField.getText().clear();
        
        if (adapter.getCount() == 0) {
        	sendButton.setEnabled(false);
        }
    
        int personCount = currentList.getPersonCount();
        AppLogger.fine("person count = %d",personCount); //$NON-NLS-1$
        if(personCount > 0) { // already moved
			return;
        }       
               
        try {
            String groupId = getIntent().getStringExtra("com.ibm.android.sametime.GROUP_ID");
            if(groupId != null) {
                AppLogger.fine("group %s", groupId); //$NON-NLS-1$
                importGroupContacts(groupId);
            } else {
                String id = getIntent().getStringExtra("com.ibm.android.sametime.CONTACT_ID");
                AppLogger.fine("person %s", id); //$NON-NLS-1$
                SametimeSession session = SametimeSession.getCurrent();
                if (session != null) {
                	Person person = session.getConversations().getContact(id);
	                if(person != null) {
	                    currentList.addPerson(person);
	                    postMessage(MSG_INIT_LISTS);
	                }
                }
            }
        } catch(Exception e) {
            AppLogger.finer(e, "AnnouncementView.onStart", new Object[0]); //$NON-NLS-1$
        }  
    }

    @Override
    public void onPersonChanged(Person p) {
        postMessage(MSG_REFRESH);
    }
    
    @Override
    public void onPersonsAdded(Set set) {
        postMessage(MSG_REFRESH);
    }

    @Override
    public void onPersonAdded(Person arg0) {
    }

    @Override
    public void onPersonRemoved(Person arg0) {
    }

    public final void postMessage(int messageId) {
        if(handler != null && !handler.hasMessages(messageId)) {
            handler.sendEmptyMessage(messageId);
        }
    }

	// Add each online person from this group to the list.
    public final void importGroupContacts(String groupId) {
        AppLogger.fine("import from group %s", groupId); //$NON-NLS-1$

        try {
            SametimeSession session = SametimeSession.getCurrent();
            if(session != null) {
				Group group = session.getConversations().getGroup(groupId);
				if(group != null) {
				    for(Person person : group.getPersons()) {
						if(person.isOnline()) {
						    currentList.addPerson(person);
						}
				    }
				}
            }
        } catch(Exception e) {
            AppLogger.finer(e, "AnnouncementView.importOnlineContact", new Object[0]); //$NON-NLS-1$
        }
        
        if(currentList.getPersonCount() <= 0) {
        	showToast(R.string.MSG_NO_AVAILABLE_CONTACT, Toast.LENGTH_SHORT);
        }
        

        postMessage(MSG_INIT_LISTS);
    }

	@Override
	public boolean handleMessage(Message msg) {
        switch(msg.what) {
            case MSG_INIT_LISTS:
            case MSG_REFRESH:
                refreshAdapter();
                return true;
            case REMOVE_CONTACT_DIALOG:
                showRemoveDialog();
                return true;
        }
        return false;
	}

    public void showToast(int messageId, int duration) {
        Toast.makeText(getApplicationContext(), messageId, duration).show();
    }

}
