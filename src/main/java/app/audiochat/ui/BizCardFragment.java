/*
 * Shows one contact's business card: a header with photo, name, title, favorite flag, presence
 * icon and status message, plus an action list and an information list. Each list row is tied to a
 * fixed integer id through a SparseArray that is rebuilt together with its ArrayAdapter under
 * adapterLock. onCreateView binds the views, onActivityCreated creates the adapters, and onStart
 * loads the person from the argument bundle, refreshes and registers for contact-list and AV-call
 * events until onStop. Contact events post messages that handleMessage turns into refreshes. Row
 * clicks and the voice/video menu items look up an id and run that action, going through a
 * permission activity whose request codes onActivityResult matches.
 */
package app.audiochat.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import app.chat.AvCallManager;
import app.chat.MediaEventListener;
import app.common.PermissionPrompts;
import app.device.AppUtils;
import app.device.AvCallUtils;
import app.device.BitmapUtils;
import app.device.CallUtils;
import app.device.CircleDrawable;
import app.device.HtmlUtils;
import app.listeners.BuddyListManager;
import app.listeners.GroupListener;
import app.listeners.Person;
import app.log.AppLogger;
import app.session.SametimePreferences;
import app.session.SametimeSession;

import com.ibm.android.sametime.R;
import com.ibm.android.sametime.SametimeApplication;
import com.ibm.android.sametime.ui.AbstractActivity;
import com.ibm.android.sametime.ui.AddContactView;
import com.ibm.android.sametime.ui.AnnouncementView;
import com.ibm.android.sametime.ui.ChatDrawerMain;
import com.ibm.android.sametime.ui.ContactManager;
import com.ibm.android.sametime.ui.SametimeMain;
import com.ibm.android.sametime.util.SametimePermissionManagementActivity;

import java.util.Set;

/**
 * One instance serves as the item-click listener for both lists, the contact-list person listener
 * and the media event listener; each callback compares against its own state (the list, or person)
 * before acting.
 */
public class BizCardFragment extends BaseFragment implements GroupListener.PersonListener,
        AdapterView.OnItemClickListener, MediaEventListener {
    /**
     * Key is the action id and value the row label. Rows are appended to actionAdapter in the same
     * step, so row position N corresponds to keyAt(N).
     */
    public final SparseArray actionIds = new SparseArray();
    /**
     * Same pairing for the information list: id 0 is the location row and id 1 the phone row.
     */
    public final SparseArray informationIds = new SparseArray();
    /**
     * Guards each adapter together with its id array, so a click handler's keyAt lookup and
     * countItems never see a list halfway through a rebuild.
     */
    public final Object adapterLock = new Object();

    public ListView actionList;
    public ListView informationList;
    public TextView nameView;
    public TextView statusMessageView;
    public TextView titleView;
    public ImageView photoView;
    public ImageView statusView;
    public ImageView favoriteFlagView;
    public TextView actionsTitleView;
    public TextView informationTitleView;
    public View actionDivider;
    public View informationDivider;

    public ArrayAdapter actionAdapter;
    public ArrayAdapter informationAdapter;

    /**
     * Cached list row height in pixels; 0 means "not measured yet". It survives recreation through
     * the DEFAULT_LISTITEM_HEIGHT key.
     */
    public int listItemHeight;
    /**
     * Set only by loadPerson and stays null until a contact list is available. Listener callbacks
     * test events against this instance.
     */
    public Person person;

    /**
     * Fails fast with IllegalArgumentException when PERSON_ID is missing, because loadPerson reads
     * the person from these arguments. PERSON_NAME and GROUP_ID are read later but are not
     * required.
     */
    public static BizCardFragment newInstance(Bundle args) {
        if (args == null || !args.containsKey("com.ibm.android.sametime.PERSON_ID")) {
            throw new IllegalArgumentException("bundle must contain PERSON_ID");
        }

        BizCardFragment fragment = new BizCardFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Saved state is merged back into the bundle from getArguments(), so keys such as the person and
        // group ids survive recreation. onSaveInstanceState() wrote these keys.
        if (savedInstanceState != null) {
            Bundle bundle = getArguments();
            if (bundle != null) {
                // Saved keys overwrite same-named argument keys, so the restored values win.
                bundle.putAll(savedInstanceState);
            }
            // Reads 0 when the key is absent, which makes measureRowHeight measure again.
            listItemHeight = savedInstanceState.getInt("DEFAULT_LISTITEM_HEIGHT");
        }

        // actionList and informationList must already be assigned by onCreateView(LayoutInflater, ...). The
        // adapters are only created while an activity is attached, and populateActions and
        // populateInformation do nothing until they exist.
        FragmentActivity activity = getActivity();
        if (activity != null) {
            actionAdapter = new ArrayAdapter(activity, R.layout.bizcard_list);
            actionList.setAdapter(actionAdapter);
            actionList.setOnItemClickListener(this);

            informationAdapter = new ArrayAdapter(activity, R.layout.bizcard_list);
            informationList.setAdapter(informationAdapter);
            informationList.setOnItemClickListener(this);
        }
        // Without this, onCreateOptionsMenu and onPrepareOptionsMenu would not be called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    /**
     * Either manager may be null, and then only that registration is skipped. Called from onStart
     * and undone by unregisterListeners in onStop.
     */
    public final void registerListeners() {
        BuddyListManager buddyListManager = getContactList();
        if (buddyListManager != null) {
            buddyListManager.addListener(this);
        }
        AvCallManager avCallManager = getAvCallManager();
        if (avCallManager != null) {
            avCallManager.addListener(this);
        }
    }

    /**
     * Dereferences person without a check, so it must only run after refresh has confirmed person
     * is non-null. The photo is skipped when no activity is attached, but the text and flag are
     * still set.
     */
    public final void bindHeader() {
        SametimePreferences prefs = getSametimePreferences();
        FragmentActivity activity = getActivity();
        if (activity != null) {
            if (prefs.isDisplayContactsPhoto()) {
                Drawable photoBitmap = BitmapUtils.createContactDrawable(activity, person, 6);
                photoView.setImageDrawable(photoBitmap);
            } else {
                // The placeholder bitmap is scaled for the screen and wrapped in a CircleDrawable
                // so it matches the round contact photos.
                Bitmap defaultBitmap = BitmapFactory.decodeResource(
                        activity.getResources(), R.drawable.nophoto_contactlist);
                CircleDrawable drawable = new CircleDrawable(activity,
                        BitmapUtils.scaleToScreen(defaultBitmap, 9f));
                photoView.setImageDrawable(drawable);
          }
        }

        nameView.setText(person.getName2());
        nameView.setTextSize(20f);

        // A person without a title hides the view instead of leaving an empty line.
        if (titleView != null) {
            if (person.getTitle() != null) {
                titleView.setVisibility(View.VISIBLE);
                titleView.setText(person.getTitle());
                titleView.setClickable(false);
            } else {
                titleView.setVisibility(View.GONE);
            }
        }
        // Uses the same isWatched flag that picks action 5 or 6 in populateActions, so the flag
        // and the action label agree.
        favoriteFlagView.setVisibility(person.isWatched() ? View.VISIBLE : View.GONE);
    }

    /**
     * The lists are rebuilt first and message 32 is posted afterwards, so layoutLists runs later
     * from handleMessage and measures the lists with their new row counts.
     */
    public final void refreshAll() {
        bindHeader();
        populateActions();
        populateInformation();
        sendMessage(32);
    }

    /**
     * Unlike bindHeader, tolerates a null person: the icon stays hidden and the status message
     * view is left unchanged.
     */
    public final void bindStatus() {
        if (statusView != null) {
            // The icon starts hidden on every call. It is shown only when both this person and the
            // person from getLocalPerson() expose their status and a drawable exists.
            statusView.setVisibility(View.GONE);
            Person localPerson = getLocalPerson();
            FragmentActivity activity = getActivity();

            // The session is only tested for presence; without one the icon stays hidden.
            SametimeSession sourceInfo = getSession();
            if (sourceInfo != null) {
                if (person != null && person.isVisible() &&
                        localPerson != null && localPerson.isVisible() &&
                        activity != null) {

                    Drawable drawable = AppUtils.getStatusDrawable(
                            person.getPresence(), false, false, activity);
                    if (drawable != null) {
                        statusView.setImageDrawable(drawable);
                        statusView.setVisibility(View.VISIBLE);
                    }
                }
            }
        }

        if (statusMessageView != null) {
            if (person != null) {
                final String statusMessage = person.getStatusMessage();
                // Null, empty or whitespace-only messages hide the view.
                if (HtmlUtils.hasNonWhitespace(statusMessage)) {
                    statusMessageView.setVisibility(View.VISIBLE);
                    statusMessageView.setText(statusMessage);
                    // A new listener is set on every bind so it captures the current message text.
                    statusMessageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                      public void onClick(View v) {
                          // text after '@' is treated as a place to show on a map
                          int index = statusMessage.indexOf('@');
                          // Requires the '@' after position 0. For example, "Meeting @ Room 12"
                          // gives the query "Room 12" (trimmed and URI-encoded), while "@home"
                          // does nothing.
                          if (index > 0) {
                              Uri geo = Uri.parse(
                                          "geo:0,0?q=" +
                                          Uri.encode(statusMessage.substring(index + 1).trim()));
                              Intent geoIntent = new Intent(
                                          Intent.ACTION_VIEW, geo);
                              startActivity(geoIntent);
                          }
                      }
                    });
                } else {
                    statusMessageView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Mirrors registerListeners; each manager is looked up again, so a manager that has become
     * null is simply skipped.
     */
    public final void unregisterListeners() {
        BuddyListManager buddyListManager = getContactList();
        if (buddyListManager != null) {
            buddyListManager.removeListener(this);
        }
        AvCallManager avCallManager = getAvCallManager();
        if (avCallManager != null) {
            avCallManager.removeListener(this);
        }
    }

    /**
     * If there are no arguments or no contact list, person keeps its previous value, possibly
     * null, and refresh then logs and returns.
     */
    public final void loadPerson() {
        Bundle args = getArguments();
        if (args != null) {
            String personId = args.getString("com.ibm.android.sametime.PERSON_ID");
            String name = args.getString("com.ibm.android.sametime.PERSON_NAME");
            BuddyListManager buddyListManager = getContactList();
            if (buddyListManager != null) {
                // Looks up the contact by id, or creates one using the passed name. A placeholder
                // contact asks for its details with requestUpdate, and the card meanwhile shows
                // what the placeholder holds.
                person = buddyListManager.getOrCreateContact(personId, name, true);
                if (person.isPlaceholder()) {
                    person.requestUpdate();
                }
            }
        }
    }

    // The keys added here are the action ids handled in onItemClick.
    public final void populateActions() {
        // Ids must be added in ascending order to keep actionIds aligned with adapter rows. Chat
        // is left out when getParentFragment() is a PagerFragment. Rename and the favorite toggle need the person
        // to be in the contact list, and only one of 5 and 6 is ever added.
        if (actionAdapter != null) {
            // Example: an online contact outside a PagerFragment, held in a group, with a mail
            // address, not a placeholder, export allowed, not watched, and a contact list with
            // groups gets ids 0,1,2,3,4,5,7 as rows 0 to 6, so tapping row 6 resolves to id 7.
            synchronized (adapterLock) {
                actionIds.clear();
                actionAdapter.clear();

                // Online state gates both chat (0) and announcement (7).
                boolean isOnline = person.isOnline();
                if (isOnline && !(getParentFragment() instanceof PagerFragment)) {
                    addAction(0, getString(R.string.LABEL_BIZCARD_ACTIONS_CHAT));
                }
                BuddyListManager buddyListManager = getContactList();
                // "Add" depends on the contact list having groups, not on this person's own
                // groups.
                if (buddyListManager != null && buddyListManager.hasGroups()) {
                    addAction(1, getString(R.string.LABEL_BIZCARD_ACTIONS_ADD));
                }
                boolean inContactList = person.hasGroups();
                if (inContactList) {
                    addAction(2, getString(R.string.MENU_CONTACT_RENAME));
                }
                if (person.getMailAddress() != null) {
                    addAction(3, getString(R.string.LABEL_BIZCARD_ACTIONS_EMAIL));
                }
                // Export needs a fully loaded contact and the preference allowing it.
                if (!person.isPlaceholder() && getSametimePreferences().isAllowContactExport()) {
                    addAction(4, getString(R.string.LABEL_BIZCARD_ACTIONS_EXPORT));
                }
                if (inContactList) {
                    if (!person.isWatched()) {
                        addAction(5, getString(R.string.LABEL_BIZCARD_ACTIONS_FAVORITE));
                    } else {
                        addAction(6, getString(R.string.MENU_REMOVE_FROM_FAVORITE));
                    }
                }
                if (isOnline) {
                    addAction(7, getString(R.string.LABEL_ANNOUNCEMENT));
                }
            }
        }
    }

    /**
     * Rebuilds the information rows under the lock, in ascending id order like populateActions. A
     * blank location gives no row; a phone row appears for any non-null number.
     */
    public final void populateInformation() {
        if (informationAdapter != null) {
            synchronized (adapterLock) {
                informationIds.clear();
                informationAdapter.clear();

                String location = person.getLocation();
                if (HtmlUtils.hasNonWhitespace(location)) {
                    addInformation(0, location);
                }

                String phone = person.getTelephone();
                if (phone != null) {
                    // Builds label, HTML line break, number, so the phone row renders as two
                    // lines, for example the label over "555 0100".
                    StringBuilder str = new StringBuilder();
                    str.append(getString(R.string.LABEL_BIZCARD_INFORMATION_PHONE));
                    str.append("<br>");
                    str.append(phone);

                    addInformation(1, HtmlUtils.fromHtml(str.toString()));
                }
            }
        }
    }

    /**
     * Sizes each visible list to rowHeight × rowCount so it shows all rows at full height inside
     * its parent LinearLayout; the cast requires that parent type. For example, 4 actions with no
     * cached height and no child views yet give 70 × 4 = 280 px. Empty lists become INVISIBLE, not
     * GONE, so they keep their place in the layout.
     */
    public final void layoutLists() {
        final int actionCount = countItems(actionAdapter);
        final int actionVis = (actionCount > 0 ? View.VISIBLE : View.INVISIBLE);
        actionsTitleView.setVisibility(actionVis);
        actionDivider.setVisibility(actionVis);
        actionList.setVisibility(actionVis);
        if (actionVis == View.VISIBLE) {
            // Both lists share one cached row height, so the first list measured sets it for the
            // other.
            int height = measureRowHeight(actionList);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, height * actionCount);
            ((LinearLayout) actionList.getParent()).updateViewLayout(actionList, params);
        }

        final int informationCount = countItems(informationAdapter);
        final int informationVis = (informationCount > 0 ? View.VISIBLE : View.INVISIBLE);
        informationTitleView.setVisibility(informationVis);
        informationDivider.setVisibility(informationVis);
        informationList.setVisibility(informationVis);
        if (informationVis == View.VISIBLE) {
            int height = measureRowHeight(informationList);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, height * informationCount);
            ((LinearLayout) informationList.getParent()).updateViewLayout(informationList, params);
        }
    }

    /**
     * Appends the row and its id together. Callers must hold adapterLock and add ids in ascending
     * order so positions line up.
     */
    public final void addInformation(int action, CharSequence message) {
        informationAdapter.add(message);
        informationIds.append(action, message);
    }

    /**
     * The fallback error text is shown when the manager or contact is missing. addFavorite
     * returning false gives the "already a favorite" message; true gives the success message with
     * the name formatted for the current text direction.
     */
    public final void addToFavorites(Person contact) {
        AppLogger.fine("addToFavoriteList: %s", contact);
        BuddyListManager buddyListManager = getContactList();
        String msg = "Error during adding to Favorites!";
        if (buddyListManager != null && contact != null) {
            if (!buddyListManager.addFavorite(contact)) {
                msg = getString(R.string.MSG_FAVORITE_ALREADY_HAS_THE_SAME_CONTACT);
            } else {
                msg = getString(R.string.MSG_ADD_TO_FAVORITE, new Object[]{
                            SametimeApplication.getBidiTextHelper().formatCurrent(contact.getName())});
            }
        }
        showToast(msg, Toast.LENGTH_SHORT);
    }

    /**
     * The contact's name is read only on the success path. Any failure, including a missing
     * manager, shows the fallback error text.
     */
    public final void removeFromFavorites(Person contact) {
        AppLogger.fine("removeFromFavoriteList: %s", contact);
        BuddyListManager buddyListManager = getContactList();
        boolean favoritesRemoval = false;
        String msg = "Error during delete from Favorites!";
        if (buddyListManager != null && buddyListManager.removeFavorite(contact)) {
            favoritesRemoval = true;
        }
        if (favoritesRemoval) {
            msg = getString(R.string.MSG_REMOVE_FROM_FAVORITE, new Object[]{
                        SametimeApplication.getBidiTextHelper().formatCurrent(contact.getName())});
        }
        showToast(msg, Toast.LENGTH_SHORT);
    }

    /**
     * Same contract as addInformation, for the action list.
     */
    public final void addAction(int action, CharSequence message) {
        actionAdapter.add(message);
        actionIds.append(action, message);
    }

    /**
     * A forced refresh always reloads the person; otherwise it reloads only while none is loaded.
     * The early return keeps bindStatus and refreshAll from running without a person, which
     * bindHeader and the populate methods need.
     */
    public final void refresh(boolean force) {
        AppLogger.fine("refresh(%b)", force);
        if (person == null || force) {
            loadPerson();
        }
        if (person == null) {
            AppLogger.fine("Could not find person for Business Card");
            return;
        }
        bindStatus();
        refreshAll();
    }

    @Override
    public void onAvStateChanged() {
        // Only the options menu is refreshed, so the call items can reflect the new AV state; the
        // card contents are left alone.
        refreshOptionsMenu();
    }

    /**
     * Assigns every view field. onActivityCreated() and layoutLists rely on these, so this must run first.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bizcardview, container, false);
        view.setBackgroundResource(com.pelrara.android.R.color.WHITE);
        nameView = (TextView) view.findViewById(R.id.name);
        titleView = (TextView) view.findViewById(R.id.title);
        statusMessageView = (TextView) view.findViewById(R.id.statusMsg);
        // Applies the current text direction to the status message view.
        SametimeApplication.getBidiTextHelper().applyCurrentDirection(statusMessageView, true);
        photoView = (ImageView) view.findViewById(R.id.photo);
        photoView.setAdjustViewBounds(true);
        statusView = (ImageView) view.findViewById(R.id.status);
        favoriteFlagView = (ImageView) view.findViewById(R.id.favorite_flag);

        actionList = (ListView) view.findViewById(R.id.action_list);
        actionsTitleView = (TextView) view.findViewById(R.id.actions);
        actionDivider = view.findViewById(R.id.action_divider);
        informationList = (ListView) view.findViewById(R.id.information_list);
        informationTitleView = (TextView) view.findViewById(R.id.information);
        informationDivider = view.findViewById(R.id.information_divider);

        return view;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // While isAdded() is false, the message is consumed without any action.
        if (!isAdded()) {
            // Returning true also keeps the message from falling through to other handlers after
            // the fragment is detached.
            return true;
        }
        boolean handled = true;
        switch (msg.what) {
            // Posted by the person listener callbacks when an event concerns the shown person; a
            // non-forced refresh re-binds the status, header and lists from the current person
            // object.
            case 3:
            case 8:
                refresh(false);
                break;

            case 32:
                layoutLists();
                break;

            // Posted after a favorite toggle. dispatchAction forwards an event to the activity and
            // then refreshes, so the favorite flag and the 5/6 action swap.
            case 44:
                dispatchAction(2);
                break;

            case 45:
                dispatchAction(7);
                break;

            default:
                // Unknown codes report false so the caller sees them as not handled.
                handled = false;
                break;
        }
        return handled;
    }

    @Override
    public void onPersonsAdded(Set people) {
        // Uses the set's contains, i.e. equals, while the single-person callbacks below compare by
        // identity.
        if (people.contains(person)) {
            sendMessage(8);
        }
    }

    @Override
    public void onPersonRemoved(Person contact) {
        // Only the exact instance held in person counts; an equal but different object is ignored.
        if (contact == person) {
            sendMessage(3);
        }
    }

    @Override
    public void onPersonChanged(Person contact) {
        if (person == contact) {
            sendMessage(8);
        }
    }

    @Override
    public void onPersonAdded(Person contact) {
        if (contact == person) {
            sendMessage(3);
        }
    }

    /**
     * Inflation is delegated to inflateMenu; which items are visible is decided later in
     * onPrepareOptionsMenu.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        AppLogger.traceEntry();
        super.onCreateOptionsMenu(menu, inflater);
        inflateMenu(menu, inflater);
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        // Converts the tapped row position to its action id under the lock. A position beyond the
        // id array becomes -1 and reaches the logging default branch.
        if (parent == actionList) {
            int index;
            synchronized (adapterLock) {
                if (position < actionIds.size()) {
                    index = actionIds.keyAt(position);
                } else {
                    index = -1;
                }
            }
            FragmentActivity activity = getActivity();
            switch (index) {
                case 0:
                    // Chat opens only inside SametimeMain; in any other activity the click does
                    // nothing.
                    if (activity instanceof SametimeMain) {
                        ((SametimeMain) activity).showUserFragmentTab(person, this);
                    }
                    break;

                case 1: {
                    Bundle args = getArguments();
                    if (args != null) {
                        String contactId = person.getId();
                        String displayName = person.getName();
                        // GROUP_ID may be absent from the arguments, in which case null is passed
                        // on.
                        String groupId = args.getString("com.ibm.android.sametime.GROUP_ID");
                        AddContactView.start(activity, contactId, displayName, groupId);
                    }
                    break;
                }
            
                case 2:
                    PersonDialogFragment.showForPerson(5, this, person);
                    break;

                case 3:
                    // SENDTO with a mailto URI opens an email composer addressed to the person.
                    startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"
                            + person.getMailAddress())));
                    break;
            
                // 16385 must match the request code checked in onActivityResult(int, int, Intent), which runs the
                // export once permission is granted.
                case 4:
                    // When a prompt is needed, the export waits for onActivityResult; otherwise it
                    // runs at once.
                    if (PermissionPrompts.shouldPrompt(getContext(), Manifest.permission.WRITE_CONTACTS)) { 
                        Intent permissionIntent = new Intent(getActivity(),
                                SametimePermissionManagementActivity.class);
                        permissionIntent.putExtra(PermissionPrompts.permissionExtra,
                                Manifest.permission.WRITE_CONTACTS);
                        startActivityForResult(permissionIntent, 16385);
                    } else {
                        ContactManager.exportContact(activity, person);
                    }
                    break;

                case 5:
                    // The toast appears right away; the posted message then refreshes the card so
                    // the action swaps to its opposite.
                    addToFavorites(person);
                    sendMessage(44);
                    break;

                case 6:
                    removeFromFavorites(person);
                    sendMessage(45);
                    break;

                case 7:
                    String contactId = person.getId();
                    // The announcement view is started with a null display name and only the
                    // contact id.
                    String display = null;
                    AnnouncementView.start(activity, contactId, display);
                    break;

                default:
                    AppLogger.fine("Invalid index: %d", index);
                    break;
          }

        } else if (parent == informationList) {
            int index;
            synchronized (adapterLock) {
                if (position < informationIds.size()) {
                    index = informationIds.keyAt(position);
                } else {
                    index = -1;
                }
            }
            switch (index) {
                case 1:
                    SametimeSession sessionInfo = getSession();
                    if (sessionInfo != null) {
                        Context context = sessionInfo.getContext();
                        // A call is attempted only when canVoiceChat allows it. A startCallTo
                        // result of -1 shows a long connection-failure toast; other results are
                        // not checked.
                        if (AvCallUtils.canVoiceChat(person, context)) {
                            int result = CallUtils.startCallTo(person, this);
                            if (result == -1) {
                                String errorMsg = context.getResources().getString(
                                            R.string.MSG_CALL_FAIL_CONNECT);
                                Toast.makeText(context, errorMsg,
                                              Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case 0:
                    String address = person.getLocation();
                    // Opens a map search for the raw location text, URI-encoded.
                    Uri geo = Uri.parse("geo:0,0?q=" + Uri.encode(address));
                    startActivity(new Intent(Intent.ACTION_VIEW, geo));
                    break;

                default:
                    AppLogger.fine("Invalid index: %d", index);
                    break;
            }
        }
    }

    /**
     * When getAvVideoArgs returns a bundle, that existing video session is shown full screen;
     * otherwise a new video call to the person's id is started.
     */
    public final void startVideoChat(Activity activity) {
        Bundle args = AvCallUtils.getAvVideoArgs();
        if (args == null) {
            CallUtils.startVideoCall(person.getId(), activity);
        } else {
            AvCallUtils.startFullScreenVideo(activity, args);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        AppLogger.fine("item: %s", item);
        // Without a person neither item can act, so the selection is reported as not handled.
        if (person == null) {
            AppLogger.fine("Person is null!");
            return false;
        }
        switch (item.getItemId()) {
            // Request codes 36865 for voice and 24577 for video must match the ones checked in
            // onActivityResult(int, int, Intent).
            case R.id.voice_chat:
                // Returns true whether the call starts now or waits for the permission activity's
                // result.
                if (PermissionPrompts.shouldPrompt(getContext(), Manifest.permission.RECORD_AUDIO)) { 
                    Intent permissionIntent = new Intent(getActivity(),
                            SametimePermissionManagementActivity.class);
                    permissionIntent.putExtra(PermissionPrompts.permissionExtra,
                            Manifest.permission.RECORD_AUDIO);
                    startActivityForResult(permissionIntent, 36865);
                } else {
                    CallUtils.startCallTo(person, this);
                }
                return true;
                
            case R.id.video_chat:
                // Video also checks only RECORD_AUDIO before starting.
                if (PermissionPrompts.shouldPrompt(getContext(), Manifest.permission.RECORD_AUDIO)) { 
                    Intent permissionIntent = new Intent(getActivity(),
                            SametimePermissionManagementActivity.class);
                    permissionIntent.putExtra(PermissionPrompts.permissionExtra,
                            Manifest.permission.RECORD_AUDIO);
                    startActivityForResult(permissionIntent, 24577);
                } else {
                    FragmentActivity fragmentActivity = getActivity();
                    if (fragmentActivity != null) {
                        startVideoChat(fragmentActivity);
                    }
                }
                return true;
        }
        return false;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (person != null) {
            // Leaves an empty menu untouched. While the drawer of a ChatDrawerMain is open, all
            // items are cleared; otherwise the chat items are updated for the person.
            if (AppUtils.isMenuEmpty(menu)) {
                return;
            }
            FragmentActivity activity = getActivity();
            boolean suppressOptionsMenus =
                activity instanceof ChatDrawerMain &&
                ((ChatDrawerMain) activity).isDrawerOpen();
            if (suppressOptionsMenus) {
                menu.clear();
            } else {
                updateChatMenuItems(menu, person, false);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves the bundle from getArguments() together with the row height; onActivityCreated() merges them back.
        outState.putAll(getArguments());
        // Restored in onActivityCreated, so the lists keep their height without measuring again.
        outState.putInt("DEFAULT_LISTITEM_HEIGHT", listItemHeight);
    }

    /**
     * Notifies the hosting AbstractActivity with the given action and then refreshes the card; in
     * other activities only the refresh happens.
     */
    public final void dispatchAction(int action) {
        FragmentActivity activity = getActivity();
        if (activity instanceof AbstractActivity) {
            ((AbstractActivity) activity).dispatchEvent(53, action, 0, null);
        }
        refresh(false);
    }

    @Override
    public void onStart() {
        super.onStart();

        // loadPerson runs first, so the following non-forced refresh reloads only if nothing was
        // found. Listeners are registered after this first refresh.
        loadPerson();
        refresh(false);
        registerListeners();
    }

    @Override
    public void onStop() {
        // Mirrors the registration done in onStart().
        unregisterListeners();
        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();

        FragmentActivity activity = getActivity();
        // Passes the activity even when getActivity() returns null.
        AppUtils.resetActivityWindow(activity);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The export or call runs only when the request code matches and both conditions hold: the
        // returned result code equals RESULT_CANCELED, and the permission is granted when checked
        // here.
        clearActivityResult();
        if (requestCode == 16385) {
            if (resultCode == Activity.RESULT_CANCELED && PermissionPrompts.isPermissionGranted(getActivity(),
                    Manifest.permission.WRITE_CONTACTS)){
                ContactManager.exportContact(getActivity(), person);
            }
        } else if (requestCode == 24577) {
            if (resultCode == Activity.RESULT_CANCELED && PermissionPrompts.isPermissionGranted(getActivity(),
                    Manifest.permission.RECORD_AUDIO)) {
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    startVideoChat(activity);
                }
            }            
        } else if (requestCode == 36865) {
            if (resultCode == Activity.RESULT_CANCELED && PermissionPrompts.isPermissionGranted(getActivity(),
                    Manifest.permission.RECORD_AUDIO)) {
                CallUtils.startCallTo(person, this);
            }            
        }
    }

    /**
     * A missing adapter counts as 0 rows, which makes layoutLists hide that list.
     */
    public final int countItems(ArrayAdapter adapter) {
        if (adapter != null) {
            synchronized (adapterLock) {
                return adapter.getCount();
            }
        }
        return 0;
    }
    
    /**
     * The first list with at least one child view stores its first row's height. With no children,
     * 70 is returned without caching, so a later call measures again. A measured height of 0 also
     * leaves the cache unset.
     */
    public final int measureRowHeight(ListView list) {
        if (listItemHeight == 0) {
            if (list.getChildCount() == 0) {
                return 70;
            }
            View item = list.getChildAt(0);
            listItemHeight = item.getHeight();
        }
        return listItemHeight;
    }

    /**
     * No action is taken for this media event.
     */
    @Override
    public void onMediaServiceUnavailable() {
    }

    /**
     * Only click-to-call completion and call end refresh the options menu; the other media callbacks
     * are empty.
     */
    @Override
    public void onClickToCallComplete(Bundle args) {
        refreshOptionsMenu();
    }

    @Override
    public void onParticipantConnected(Bundle args) {
    }

    @Override
    public void onCallInitiated(Bundle args) {
    }

    @Override
    public void onSutStatusReady() {
    }

    @Override
    public void onCallEnded(Bundle args) {
        // Both this and onClickToCallComplete refresh the menu so the call items match the state
        // after the call.
        refreshOptionsMenu();
    }

    @Override
    public void onRemoteAspectRatioChanged(float position) {
    }

    @Override
    public void onSipCallIncoming(Bundle args) {
    }

    @Override
    public void onIncomingCallReceived(Bundle args) {
    }

    @Override
    public void onLocalAspectRatioChanged(float volume) {
    }
}
