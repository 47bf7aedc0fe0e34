package app.audiochat.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import app.prefs.AnnouncementListAdapter2;
import app.chat.ChatContentWrapper;
import app.listeners.BuddyListManager;
import app.listeners.Group;
import app.listeners.Person;
import app.session.SametimeSession;
import app.log.AppLogger;
import text.bidi.BidiTextHelper;

import com.ibm.android.sametime.R;
import com.ibm.android.sametime.SametimeApplication;
import com.ibm.android.sametime.ui.SametimeMain;

import java.util.List;
import java.util.Locale;

public class NwayInviteFragment extends BaseEventFragment
{
    public EditText messageEdit;
    public EditText quickFindEdit;
    public TextView statusText;
    public Button inviteButton;

    public String inviterId;
    public String conferenceId;
    public String participantIds;
    public String topic;
    public String inviteeGroupId;
    public String[] joinedParticipants;
    public Group selectedGroup;
    public Group quickFindGroup;
    public Person selectedContact;
    public AnnouncementListAdapter2 listAdapter;

    public static NwayInviteFragment newInstance(Bundle data)
    {
        NwayInviteFragment f = new NwayInviteFragment();
        f.setArguments(data);

        return f;
    }

    public Person getCurrentContact()
    {
        SametimeSession session = SametimeSession.getCurrent();

        return (session != null) ? session.getState() : Person.createPlaceholder();
    }

    public void refreshList()
    {
        AppLogger.fine("refreshList)");

        if (quickFindEdit.getText().length() == 0)
        {
            if (this.selectedGroup == null)
            {
                AppLogger.fine("selectedsGroup is null)");
                inviteButton.setEnabled(false);
            }
            else
            {
                statusText.setText(getString(R.string.LABEL_NWAY_INVITEE_LIST,
                    this.selectedGroup.getPersonCount()));

                inviteButton.setVisibility(View.VISIBLE);
                inviteButton.setEnabled(this.selectedGroup.getPersonCount() > 0 &&
                                        this.messageEdit.getText().length() > 0);
            }
        }
        else
        {
            inviteButton.setVisibility(View.GONE);
            statusText.setText(R.string.LABEL_NWAY_QUICKFIND_LIST);
        }

        if (listAdapter != null)
        {
            listAdapter.setGroup(quickFindEdit.getText().length() == 0 ?
                                 selectedGroup : quickFindGroup);
            listAdapter.notifyDataSetChanged();
        }
    }

    public void sendInvitation()
    {
        Person currentContact = getCurrentContact();
        String userId = currentContact.getId();

        if (TextUtils.isEmpty(conferenceId))
        {
            ChatContentWrapper chat = currentContact.createStatusEvent();
            conferenceId = (chat != null) ? chat.getChatId() : "should not have happened";            
        }

        AppLogger.fine("Data for inviting others for N-way chat is ready.");
        AppLogger.fine("\tInviter              = %s", inviterId);
        AppLogger.fine("\tChat ID              = %s", conferenceId);
        AppLogger.fine("\tNway Topic           = %s", messageEdit.getText());
        AppLogger.fine("\tAlready participants = %s", participantIds);

        Intent intent = new Intent(getActivity(), SametimeMain.getMainClass())
                            .putExtra("com.ibm.android.sametime.TARGET", 54)
                            .putExtra("com.ibm.android.sametime.INVITER_ID", inviterId)
                            .putExtra("com.ibm.android.sametime.CONFERENCE_ID", conferenceId)
                            .putExtra("com.ibm.android.sametime.TOPIC", messageEdit.getText().toString())
                            .putExtra("com.ibm.android.sametime.PERSON_ID", participantIds);

        Person[] invitees = this.selectedGroup.getSortedPersons();

        if (invitees.length == 1)
        {
            Person person = invitees[0];
            intent.putExtra("com.ibm.android.sametime.INVITEE_ID", person.getId());
            AppLogger.fine("\tInvitee              = %s", person.getId());
        }
        else
        {
            StringBuilder sb = new StringBuilder();

            for (Person person : invitees)
            {
                // User cannot invite self!
                if (person.isOnline() && !person.isPlaceholder() && !person.getId().equals(userId))
                {
                    sb.append(person.getId());
                    sb.append('|');
                }
            }

            if (sb.length() > 0)
            {
                sb.deleteCharAt(sb.length() - 1);
            }
            intent.putExtra("com.ibm.android.sametime.INVITEE_ID", sb.toString());
            AppLogger.fine("\tInvitees             = %s", sb);
        }

        AppLogger.fine("--------------------");
        startActivity(intent);
        Activity activity = getActivity();

        if (activity != null)
        {
            activity.finish();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        AppLogger.fine("onCreateView");

        View view = inflater.inflate(R.layout.nway_invite_others, container, false);

        messageEdit = (EditText) view.findViewById(R.id.invitation_message);
        quickFindEdit = (EditText) view.findViewById(R.id.invitation_quickfind_text);

        if (topic != null)
        {
            messageEdit.setText(topic);
        }
        else
        {
            SametimeSession session = getSession();
            String name = (session != null) ? session.getState().getName() : "???";            
            messageEdit.setText(getString(R.string.LABEL_NWAY_DEFAULT_TITLE_WITH_NAME,
                SametimeApplication.getBidiTextHelper().formatCurrent(name)));
        }

        BidiTextHelper bidiHelper = SametimeApplication.getBidiTextHelper();
        bidiHelper.applyCurrentDirection(messageEdit, true);
        quickFindEdit.setTextColor(Color.BLUE);
        quickFindEdit.setTextSize(18);
        bidiHelper.applyCurrentDirection(quickFindEdit, true);

        statusText = (TextView) view.findViewById(R.id.invitation_list_type);
        inviteButton = (Button) view.findViewById(R.id.invitation_invite_button);
        inviteButton.setEnabled(false);
        quickFindEdit.requestFocus();

        if (this.inviteeGroupId != null)
        {
            AppLogger.fine("setupChat start group chat, inviteeGroupInstanceId:", this.inviteeGroupId);
            SametimeSession session = SametimeSession.getCurrent();

            if (session != null)
            {
                BuddyListManager buddyList = session.getConversations();

                if (buddyList != null)
                {
                    Group group = buddyList.getRootGroup();

                    if (!group.getId().equals(this.inviteeGroupId))
                    {
                        group = buddyList.getGroup(this.inviteeGroupId);
                    }

                    if (group == null)
                    {
                        AppLogger.fine("setupChat WARNNING start group chat with invalid group id:", this.inviteeGroupId);
                    }
                    else
                    {
                        List<Person> sortedPersons = buddyList.getContactsInGroup(group);

                        for (Person person : sortedPersons)
                        {
                            selectedGroup.addPerson(person);
                        }

                        refreshList();
                    }
                }
            }
        }

        return view;
    }

    public int getContactStatus(Person contact)
    {
        if (contact == null)
        {
            return 16;
        }

        if (selectedGroup.containsPerson(contact))
        {
            return 18;
        }

        String id = contact.getId();

        for (String userId : (this.joinedParticipants != null) ? this.joinedParticipants : new String[0])
        {
            if (id.equals(userId))
            {
                return 19;
            }
        }

        return 17;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        AppLogger.fine("onActivityCreated");
        super.onActivityCreated(savedInstanceState);

        listAdapter = new AnnouncementListAdapter2(getActivity());
        setListAdapter(listAdapter);
        quickFindEdit.addTextChangedListener(this.textWatcher);

        inviteButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                sendInvitation();
            }
        });

        refreshList();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Bundle data = getArguments();

        if (data != null)
        {
            if (inviterId == null)
            {
                this.inviterId = data.getString("com.ibm.android.sametime.INVITER_ID");
            }

            if (conferenceId == null)
            {
                this.conferenceId = data.getString("com.ibm.android.sametime.CONFERENCE_ID");
            }

            if (topic == null)
            {
                this.topic = data.getString("com.ibm.android.sametime.TOPIC");
            }

            if (joinedParticipants == null)
            {
                this.joinedParticipants = data.getStringArray("com.ibm.android.sametime.JOINED_PARTICIPANTS");

                if (this.joinedParticipants != null)
                {
                    StringBuilder sb = new StringBuilder();

                    for (int j = 0; j < this.joinedParticipants.length; j++)
                    {
                        sb.append(this.joinedParticipants[j]);
                        sb.append('|');
                    }

                    int length = sb.length();

                    if (length > 0)
                    {
                        sb.setLength(length - 1);
                    }

                    participantIds = sb.toString();
                }
            }

            if (inviteeGroupId == null)
            {
                inviteeGroupId = data.getString("com.ibm.android.sametime.GROUP_ID");
            }

            if (selectedGroup == null)
            {
                this.selectedGroup = new Group("\u0001nwayInvite");
            }

            this.quickFindGroup = new Group("\u0001quickFindList");
        }
    }

    public static class InviteRemoveDialog extends DialogFragment
    {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            int id = getTargetRequestCode();

            // Determine which dialog should be shown based on the request code
            switch (id)
            {
                case 1:
                    final NwayInviteFragment inviteFragment = (NwayInviteFragment) getTargetFragment();
                    final FragmentActivity activity = getActivity();

                    if (inviteFragment == null || activity == null)
                    {
                        break;
                    }

                    final Person person = inviteFragment.selectedContact;
                    final Group group = inviteFragment.selectedGroup;
                    String name = person.getName();

                    return new AlertDialog.Builder(activity)
                                       .setMessage(getResources()
                                       .getString(R.string.MSG_NWAY_REMOVE_INVITEE,
                                          SametimeApplication.getBidiTextHelper().formatCurrent(name)))
                                       .setPositiveButton(com.pelrara.android.R.string.ok_button,
                                          new DialogInterface.OnClickListener()
                                       {
                                           @Override
                                           public void onClick(DialogInterface dialog, int which)
                                           {
                                               group.removePerson(person);

                                               if (group.getPersonCount() == 0)
                                               {
                                                   inviteFragment.inviteButton.setEnabled(false);
                                                   inviteFragment.statusText.setText("");
                                               }

                                               inviteFragment.refreshList();
                                               return;
                                           }
                                       })
                                       .setNegativeButton(com.pelrara.android.R.string.cancel_button, null)
                                       .create();

                default:
                    break;
            }

            AppLogger.fine("Unknown ID: " + id + ".  Calling super.setShowsDialog(false)");
            setShowsDialog(false);
            return null;
        }
    }

    public static InviteRemoveDialog createRemoveDialog(NwayInviteFragment fragment, int id)
    {
        InviteRemoveDialog dlg = new InviteRemoveDialog();
        dlg.setTargetFragment(fragment, id);

        return dlg;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id)
    {
        AppLogger.fine("onListItemClick(%d, %d)", position, id);
        super.onListItemClick(l, v, position, id);

        if (listAdapter != null)
        {
            Object object = listAdapter.getItem(position);

            if (object instanceof Person)
            {
                selectedContact = (Person) object;

                if (quickFindEdit.getText().length() == 0)
                {
                    FragmentManager fragmentManager = getFragmentManager();

                    if (fragmentManager != null)
                    {
                        createRemoveDialog(this, 1).show(fragmentManager, "dialog");
                    }
                }
                else
                {
                    int status = getContactStatus(this.selectedContact);

                    if (18 == status)
                    {
                        FragmentActivity activity = getActivity();

                        if (activity != null)
                        {
                            activity.onBackPressed(); // Back to the invitation
                                                      // list view.
                        }
                    }
                    else if (17 == status)
                    {
                        this.selectedGroup.addPerson(selectedContact);
                        FragmentActivity activity = getActivity();

                        if (activity != null)
                        {
                            activity.onBackPressed(); // Back to the invitation
                                                      // list view.
                        }
                    }
                    else if (19 == status)
                    {
                        showToast(getString(R.string.MSG_NWAY_ALREADY_JOINED,
                            SametimeApplication.getBidiTextHelper().formatCurrent(selectedContact.getName())),
                            Toast.LENGTH_SHORT);
                    }
                }
            }
        }
    }

    public final TextWatcher textWatcher = new TextWatcher()
    {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
            AppLogger.fine("beforeTextChanged(%d, %d, %d)", start, count, after);
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
            SametimeSession session = SametimeSession.getCurrent();

            if (session == null)
            {
                return;
            }

            BuddyListManager buddies = session.getConversations();
            AppLogger.fine("onTextChanged(%d, %d, %d)", start, before, count);
            String target = quickFindEdit.getText().toString().toLowerCase(Locale.getDefault());
            String name;

            if (target.length() > 0)
            {
                quickFindGroup.clear();
                List<Person> allContacts = buddies.getContacts();

                for (Person contact : allContacts)
                {                    
                    if (18 != getContactStatus(contact) && contact.isOnline())
                    {
                        name = contact.getName().toLowerCase(Locale.getDefault());
    
                        if (name.contains(target))
                        {
                            quickFindGroup.addPerson(contact);
                        }
                    }
                }
            }

            refreshList();
        }

        @Override
        public void afterTextChanged(Editable s)
        {
        }
    };
}
