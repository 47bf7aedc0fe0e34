/*
 * Shows an invitation to a group chat and lets the user join or decline it. The inviter id and
 * name, conference id and topic are read from the hosting activity's intent extras when the
 * activity is created. Join records the topic and asks the chat list to turn the chat into a
 * conference. It acts for the signed-in user when one is known, otherwise for the inviter, and
 * then starts the main screen aimed at that conference. Decline tells the service the chat was
 * closed and finishes the activity.
 */
package app.audiochat.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import app.log.AppLogger;
import text.bidi.BidiTextHelper;
import app.chat.ChatListManager;
import app.listeners.Person;
import app.session.ChatService;
import app.session.SametimeSession;

import com.ibm.android.sametime.R;
import com.ibm.android.sametime.STNotificationManager;
import com.ibm.android.sametime.SametimeApplication;
import com.ibm.android.sametime.ui.SametimeMain;

public class NwayInvitationFragment extends BaseFragment
{
    /**
     * Set in onCreateView and read in onActivityCreated, which depends on Android calling
     * onCreateView first.
     */
    public View rootView;

    public NwayInvitationFragment()
    {
    }

    /**
     * Stores the id under the key "nwayid" in the fragment arguments, which Android keeps when it
     * re-creates the fragment.
     */
    public static NwayInvitationFragment newInstance( int nwayid )
    {
        final Bundle args = new Bundle();
        args.putInt( "nwayid", nwayid );
        final NwayInvitationFragment fragment = new NwayInvitationFragment();
        fragment.setArguments( args );
        return fragment;
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        rootView = inflater.inflate( R.layout.nway_invitation, container, false );
        // Clears notification 2 once the invitation view is built.
        STNotificationManager.getInstance().clearNotification( 2 );
        return rootView;
    }

    @Override
    public void onActivityCreated( Bundle savedInstanceState )
    {
        super.onActivityCreated( savedInstanceState );
        final Activity activity = getActivity();
        // With no activity, neither the message text nor the button listeners are set up.
        if ( activity != null ) {
            final Intent intent = activity.getIntent();
            final String inviterId = intent.getStringExtra( "com.ibm.android.sametime.INVITER_ID" );
            final String inviterName = intent.getStringExtra( "com.ibm.android.sametime.INVITER_NAME" );
            final String conferenceId = intent.getStringExtra( "com.ibm.android.sametime.CONFERENCE_ID" );
            final String topic = intent.getStringExtra( "com.ibm.android.sametime.TOPIC" );

            final TextView textView = (TextView) rootView.findViewById( R.id.nway_text );
            BidiTextHelper helper = SametimeApplication.getBidiTextHelper();

            // Inviter name and topic go through formatCurrent before they are placed in the
            // localized invitation message.
            String msg = getResources().getString( R.string.MSG_NWAY_INVITED, helper.formatCurrent( inviterName ), helper.formatCurrent( topic ) );
            textView.setText( msg );

            final Button joinButton = (Button) rootView.findViewById( R.id.nway_join );
            joinButton.setOnClickListener( new View.OnClickListener()
            {
                @Override
                public void onClick( View v )
                {
                    final SametimeSession sametimeSession = BaseFragment.getSession();
                    // If no session exists when Join is pressed, the click does nothing and the
                    // screen stays open.
                    if ( sametimeSession != null ) {
                        sametimeSession.getServiceManager().setChatTopic( conferenceId, topic );
                        final Person self = sametimeSession.getState();
                        final ChatListManager chatList = sametimeSession.getChatListManager();
                        if ( self != null ) {
                            self.createStatusEvent();
                            final ChatService chatService = BaseFragment.getChatService();
                            // With messaging enabled, the newer call is used, which also takes a
                            // numeric code (2 here, 1 in the inviter branch) and the current time
                            // in milliseconds. Otherwise the four-argument call is used.
                            if ( chatService != null && chatService.isMessagingEnabled() ) {
                                chatList.onUpgradedToConfNew( self.getId(), self.getName2(), conferenceId, topic, 2, System.currentTimeMillis() );
                            } else {
                                chatList.onUpgradedToConf( self.getId(), self.getName2(), conferenceId, topic );
                            }
                        } else {
                            // When the signed-in user's state is unknown, the inviter's id and
                            // name stand in for the user when the conference is opened.
                            AppLogger.fine( "NwayInvitationFragment self is null, use inviter wrapper to open group chat" );
                            final ChatService chatService = BaseFragment.getChatService();
                            if ( chatService != null && chatService.isMessagingEnabled() ) {
                                chatList.onUpgradedToConfNew( inviterId, inviterName, conferenceId, topic, 1, System.currentTimeMillis() );
                            } else {
                                chatList.onUpgradedToConf( inviterId, inviterName, conferenceId, topic );
                            }
                        }
                        // The conference id is sent twice, as CONFERENCE_ID and as PERSON_ID,
                        // along with TARGET 54, so the main screen can open that conference.
                        final Intent intent = new Intent( getActivity(), SametimeMain.getMainClass() ).putExtra( "com.ibm.android.sametime.INVITER_ID", inviterId )
                                .putExtra( "com.ibm.android.sametime.CONFERENCE_ID", conferenceId )
                                .putExtra( "com.ibm.android.sametime.TOPIC", topic )
                                .putExtra( "com.ibm.android.sametime.TARGET", 54 )
                                .putExtra( "com.ibm.android.sametime.PERSON_ID", conferenceId );
                        NwayInvitationFragment.this.startActivity( intent );
                    }
                }
            } );

            // Unlike Join, Decline does not return early when there is no session.
            final Button declineButton = (Button) rootView.findViewById( R.id.nway_decline );
            declineButton.setOnClickListener( new View.OnClickListener()
            {
                @Override
                public void onClick( View v )
                {
                    // Decline always finishes the activity captured in onActivityCreated(); the service is told
                    // only when a session exists.
                    final SametimeSession sametimeSession = BaseFragment.getSession();
                    if ( sametimeSession != null ) {
                        // notify service of decline
                        sametimeSession.getServiceManager().notifyChatClosed( conferenceId );
                    }
                    // stop this activity
                    activity.finish();
                }
            } );
        }
    }
}
