/*
 * Shows the public groups found by an earlier search and adds the one the user taps to the buddy
 * list. onCreate reads the search result from the intent extra, has the current session's buddy
 * list manager parse it into groups, sorts them and hands them to the list adapter.
 * onListItemClick reads the tapped group back from that same adapter, so the adapter must be set
 * before any tap can arrive.
 */
package com.ibm.android.sametime.ui;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.ibm.android.sametime.R;

import app.device.AppUtils;
import app.listeners.BuddyListManager;
import app.listeners.Group;
import app.log.AppLogger;
import app.prefs.PublicGroupAdapter;
import app.session.SametimeSession;

import java.util.Arrays;

public class PublicGroupSearchResultView extends AbstractListActivity 
{	
	public PublicGroupAdapter groupAdapter;
	
	@Override
	public void onCreate(Bundle state)
	{
		super.onCreate(state);
		
        AppUtils.setLayoutWithTitle(this, R.layout.contact_options_searchresultview, 
        	getString(R.string.TITLE_SELECT_PUBLIC_GROUP));

        SametimeSession session = SametimeSession.getCurrent();
        ContentValues criteria = getIntent().getParcelableExtra("com.ibm.android.sametime.SEARCH_RESULT");

        // Without a session, or with a missing or empty result, there is nothing to list, so the
        // screen closes at once.
        if( session != null && criteria != null && criteria.size() != 0)
        {
        	BuddyListManager list = session.getConversations();
        	Group[] groups = list.parseGroups(criteria);
            // The sort uses the natural ordering of Group, so Group has to be Comparable.
            Arrays.sort(groups);
            groupAdapter = new PublicGroupAdapter(this, groups);
            setListAdapter(groupAdapter);
            AppLogger.fine("found %d public groups", groups.length);
        }
        else {
        	AppLogger.fine("no public groups found (or session is null)");
        	finish();
        }
	}
	
	@Override
	public void onListItemClick(ListView list, View view, int position, long id) 
	{
		super.onListItemClick(list, view, position, id);
		
		AppLogger.fine("group selected");

		SametimeSession session = SametimeSession.getCurrent();
		
		if( session != null ) {
			Group group = (Group)groupAdapter.getItem(position);
			if( group != null )
			{
				String groupId = group.getId();
				BuddyListManager buddyMgr = session.getConversations();
				// The lookup by group id prevents a duplicate: a group already in the list only
				// gets the toast below.
				if( buddyMgr.findGroups(groupId).isEmpty() )
				{
					AppLogger.fine("addGroup %s", group);
					try {
						buddyMgr.requestPublicGroupAdd(group);					
					}
					catch(Exception ex ) {
						AppLogger.error(ex, "unhandled exception during addPublicGroup()");
					}
					// The action string tells the main activity which view to show.
					startActivity(new Intent(this, SametimeMain.getMainClass()).setAction("sametimeMain.change_contacts"));
				}
				else {
					AppLogger.fine("group existed");
					String message = getString(R.string.MSG_GROUP_ALREADY_EXIST);
					Toast.makeText(session.getContext(), message, Toast.LENGTH_LONG).show();
				}				
			}
		}
	}
}
