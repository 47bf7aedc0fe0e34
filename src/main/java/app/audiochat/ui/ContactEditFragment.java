/*
 * Adds a contact to a group: the contact id, display name and preselected group come from the host
 * activity's intent, and the spinner lists the ids of the contact list's groups. Done runs doAdd,
 * which skips contacts already in the chosen group, otherwise sends the add with an optional new
 * name and favourite flag and opens the main activity on the contacts view. The fragment listens
 * to the contact list between onStart and onStop and finishes its activity once the added person
 * appears. onCreateView must run before onStart, which uses the views it stores.
 */
package app.audiochat.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.ibm.android.sametime.R;
import com.ibm.android.sametime.SametimeApplication;
import com.ibm.android.sametime.ui.SametimeMain;

import java.util.List;

import app.listeners.BuddyListManager;
import app.listeners.Group;
import app.listeners.GroupListener;
import app.listeners.Person;
import app.log.AppLogger;

public class ContactEditFragment extends BaseFragment implements View.OnClickListener, GroupListener.GroupNodeListener {

    /**
     * Taken from the intent's contact id extra in onStart; null if the extra is absent.
     */
    public String contactId;
    /**
     * The name shown when onStart ran; hasNameChanged compares the edit against it.
     */
    public String originalName;
    /**
     * Group to preselect; replaced only when the intent carries a group id.
     */
    public String groupId;
    public Button doneButton;
    public EditText nameEdit;
    public CheckBox favoriteCheckBox;
    public Button cancelButton;
    public Spinner groupSpinner;
    /**
     * Holds group ids from Group.getId, which both the spinner and doAdd use as group names.
     */
    public String[] groupNames;

    public final void doAdd() {
        Object item = this.groupSpinner.getSelectedItem();
        AppLogger.fine( "doAdd: %s", item);
        if (item != null) {
            // The spinner shows groupNames, so this is the id of the chosen group.
            String groupName = item.toString( );
            // check first if contact is already member of group and ignore
            if (this.isContactInGroup(contactId, groupName )) {
                showToast( R.string.MSG_CONTACT_OPTIONS_CONTACT_ALREADY_IN_GROUP, Toast.LENGTH_SHORT );
            } else
            {
                // add the contact
                AppLogger.fine( "addContactToPrivate(%s, %s)", contactId, groupName );
                BuddyListManager ucl = BaseFragment.getContactList( );
                if ( ucl != null )
                {
                	// Null keeps the current name. An empty edit is reset to the original with a
                	// toast and also yields null, so the add still goes ahead.
                	String changedName = this.hasNameChanged() ? this.nameEdit.getText().toString() : null;
                    ucl.sendAddBuddy( this.contactId, groupName, changedName, this.favoriteCheckBox.isChecked() );
                }
                // jump to main activity with contact list
                AppLogger.fine("switch to SametimeMain or PanedSametimeMain...");
                // Opens the main activity on its contacts view with the chosen group, even when no
                // contact list was available to send the add.
                startActivity( new Intent( getActivity(), SametimeMain.getMainClass() ).setAction( "sametimeMain.change_contacts" ).putExtra( "com.ibm.android.sametime.GROUP_ID", groupName ) );
            }
           
        }

    }

    public final void loadGroupNames() {
    	BuddyListManager ucl = BaseFragment.getContactList();
        if ( ucl != null )
        {
	    	List<Group> groups = ucl.getGroups();
	        // Replaced only when a contact list exists. Otherwise the previous array, possibly
	        // null, stays, and the try in onStart covers a failure to build the adapter.
	        this.groupNames = new String[groups.size()];
	        // Example: three groups give a three-slot array filled in list order, and an empty
	        // list gives an empty array.
	        for (int i = 0; i < this.groupNames.length; i++) {
	            this.groupNames[i] = groups.get( i ).getId( );
	        }
        }
        
    }

    public final boolean hasNameChanged() {

    	// Example: with originalName "Ann", an edit of "Ann B" returns true, an unchanged "Ann"
    	// returns false, and an empty edit shows a toast, restores "Ann" and returns false.
    	Editable nameE = this.nameEdit.getText();
        if (nameE.length( ) <= 0) {
            showToast( R.string.MSG_INVALID_DISPLAY_NAME, Toast.LENGTH_SHORT );
            this.nameEdit.setText( this.originalName );
        } else if ( ! this.originalName.equals( nameE.toString( ) ) ) {
        	return true;
        }
        
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate( R.layout.contact_options_editview, container, false );
        
        this.nameEdit = (EditText) result.findViewById( R.id.contact_option_edit_contact_name );

		// New-group options stay hidden. The spinner and the favourite box are hidden until onStart
		// fills them.
		result.findViewById(R.id.contact_options_edit_newgroup_name).setVisibility(View.GONE);
		result.findViewById(R.id.RadioGroupType).setVisibility( View.GONE );
		result.findViewById( R.id.contact_options_edit_assubgroup_checkBox ).setVisibility( View.GONE );
        this.doneButton = (Button) result.findViewById( R.id.done_button );
        this.doneButton.setOnClickListener(this);
        
        this.cancelButton = (Button) result.findViewById( R.id.cancel_button );
        this.cancelButton.setOnClickListener(this);
        this.groupSpinner = (Spinner) result.findViewById( R.id.contact_option_edit_group_spinner );
		this.groupSpinner.setVisibility( View.GONE );
		this.favoriteCheckBox = (CheckBox) result.findViewById(R.id.contact_options_edit_favorite_checkbox);
		this.favoriteCheckBox.setVisibility(View.GONE);
		return result;
    }

    @Override
    public void onStart() {
        super.onStart();
        if ( BaseFragment.getContactList() != null )
        {
            // Paired with the removal in onStop, so group and person changes reach this fragment
            // only while it is started.
            BaseFragment.getContactList().addListener( this );
        }
        
        this.doneButton.setVisibility(View.VISIBLE);
        this.cancelButton.setVisibility(View.VISIBLE);
        if (this.getActivity() != null) {
            Intent data = this.getActivity().getIntent( );
            this.doneButton.setText( R.string.CONTACT_OPTIONS_ADD );
            
            final String passedGroupId = data.getStringExtra( "com.ibm.android.sametime.GROUP_ID" );
            AppLogger.fine( "get group id from intent = %s", passedGroupId );
            if ( passedGroupId != null )
            {
            	this.groupId = passedGroupId;
            } 
            this.contactId = data.getStringExtra( "com.ibm.android.sametime.CONTACT_ID" );
            BuddyListManager favList = BaseFragment.getContactList();
            // The favourite box stays hidden for contacts already in favourites, and when there is
            // no contact list.
            if ( favList != null && !favList.isFavoriteId( this.contactId ) ) {
                this.favoriteCheckBox.setVisibility(View.VISIBLE);
            }

            String name = data.getStringExtra( "com.ibm.android.sametime.CONTACT_NAME" );
            // Falls back to the contact id, so the edit is not left empty when an id exists.
            if ( name == null || name.isEmpty() )
            {
                name = this.contactId;
            }
             
            this.nameEdit.setText( name );
            if (this.nameEdit.length( ) > 0) {
                this.nameEdit.setSelection( 1 );
                this.nameEdit.extendSelection( 0 );
                // Leaves the cursor at the start of the name with nothing selected.
                this.nameEdit.setSelection( 0 );
            }
            // Recorded as shown, after the fallback, so an untouched edit counts as unchanged.
            this.originalName = name;
        }
        
        SametimeApplication.getBidiTextHelper().applyCurrentDirection( this.nameEdit, true );
        this.loadGroupNames( );
        try {
            ArrayAdapter<String> adapter = new ArrayAdapter<String>( getActivity(), android.R.layout.simple_spinner_item,
                    this.groupNames );
            adapter.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );
            
            this.groupSpinner.setVisibility( View.VISIBLE );
            this.groupSpinner.setAdapter( adapter );
            // getPosition gives -1 when groupId is not among the names, including when it is null.
            this.groupSpinner.setSelection( adapter.getPosition( this.groupId ) );
            
        } catch (Exception e) {
            AppLogger.error( e, "got exception during onStart()" );
        }

    }

    @Override
    public void onStop() {
        super.onStop();
        BuddyListManager clm = BaseFragment.getContactList();
        if ( clm != null )
        {
        	// Removes the listener added in onStart.
        	clm.removeListener( this );
        }
        
    }

    @Override
    public void onClick(View v) {
        // Compared by identity against the two buttons stored in onCreateView.
        if ( v == this.doneButton ) {
            this.doAdd();
        } else if (v == this.cancelButton) {
        	FragmentActivity myActivity = this.getActivity();
        	// Cancel sends nothing and leaves through the host's back handling.
        	if ( myActivity != null )
        	{
	            // dismiss this view
	            myActivity.onBackPressed();
        	}
        }

    }

	/**
	 * False when there is no contact list, no group with that id, or the group lacks the person.
	 */
	public final boolean isContactInGroup(String contactId, String groupId) {
        boolean res = false;
        BuddyListManager ucl = BaseFragment.getContactList();
        if ( ucl != null )
        {
        	AppLogger.fine("try to find person: %s in group: %s", contactId, groupId);
	        Group g = ucl.getGroup( groupId );
	        if ( g != null && g.containsPersonId( contactId ) ) {
	            res = true;
	        }
        }
        
        return res;
    }

    @Override
    public void onPersonAdded(Group group, Person person) {
        AppLogger.fine("switch to ContactView...");
        FragmentActivity activity = this.getActivity();
        // Only the contact this screen is adding ends the activity; a person with another id, or a
        // null contactId, leaves it open.
        if ( activity != null && person != null && person.getId().equals( this.contactId ) )
        {
        	activity.finish();
        }
    }

    
    /**
     * The other group events need no reaction here.
     */
    @Override
    public void onGroupAdded(Group group) {
    }

    @Override
    public void onGroupChanged(Group group) {
    	
    }

    @Override
    public void onGroupExpanded(Group group) {
    	
    }

    @Override
    public void onGroupRemoved(Group group) {
    }

    @Override
    public void onGroupReset(Group group) {
    }

    @Override
    public void onPersonRemoved(Group group, Person person) {
    	
    }

}
