/*
 * Runs a tablet screen made of a tab strip and a row of sliding cards called panes. Each pane is a
 * fragment container, and its id comes from a chain that starts at content_container, then
 * details_container, then the ids after it. Each tab keeps a list of fragments in
 * mCachedFragments, one per pane from content_container onward. Switching tabs first saves the
 * leaving tab's panes with cacheFragments, then loadCachedFragments swaps the new list into
 * existing containers and inflates extra cards. swapFragments opens a fragment in the pane to the
 * right of its source, and the TabletLayout callback onVisibilityChanged tears panes down and
 * moves mCurrentFragmentId back to the parent. mCurrentFragmentId, mCurrentTabIndex and
 * mVideoFragmentId are shared by many methods, so mCurrentTabIndex changes only after the old tab
 * has been cached.
 */
package com.ibm.android.sametime.ui;

import android.app.ActionBar;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ibm.android.sametime.R;
import com.ibm.android.sametime.STNotificationManager;
import com.pelrara.android.common.ui.view.TabletLayout;
import com.pelrara.android.common.view.BreadCrumbView;

import app.audiochat.ui.AudioChatDialPadFragment;
import app.audiochat.ui.AudioChatListFragment;
import app.audiochat.ui.BaseFragment;
import app.audiochat.ui.ChatListFragment2;
import app.audiochat.ui.ChatViewFragment;
import app.audiochat.ui.ContactSearchFragment;
import app.audiochat.ui.ContactViewFragment;
import app.audiochat.ui.FavoriteViewFragment;
import app.audiochat.ui.PagerFragment;
import app.audiochat.ui.SametimeTabFragment;
import app.audiochat.ui.StatusViewFragment;
import app.audiochat.ui.VideoChatFragment;
import app.audiochat.ui.VideoChatListFragment;
import app.device.AppUtils;
import app.device.AvCallUtils;
import app.listeners.Group;
import app.listeners.GroupListener;
import app.listeners.Person;
import app.session.ChatService;
import app.session.SametimeSession;
import app.log.AppLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as its own TabletLayout size calculator, visibility listener and slide listener, and as
 * the bread-crumb listener and pre-draw listener. The layout listeners are registered in onCreate,
 * the crumb listener in setupTabs, and the pre-draw listener in attachPreDrawListener.
 */
public class PanedSametimeMain extends SametimeMain implements SametimeTabFragment.TabSelectionListener,
        TabletLayout.OffScreenSizeCalculator, BreadCrumbView.BreadCrumbListener,
        TabletLayout.OffScreenVisibilityListener, GroupListener.GroupNodeListener,
        ViewTreeObserver.OnPreDrawListener, TabletLayout.OnSlideAnimationListener {
    public TabletLayout mTabletLayout;

    public BreadCrumbView mBreadCrumbs;

    public SametimeTabFragment mTabFragment;

    /**
     * Maps a tab index to its tab type as setupTabs fills it: 0 search, 1 chat, 2 contacts, 3
     * favorites, 4 audio list, 5 video list, 6 status, and -1 for an unused slot. The array is
     * static, so every instance of the activity shares and rewrites the same one.
     */
    public static final int[] mTabTypes = new int[7];

    /**
     * Index of the selected tab. loadCachedFragments reads it to save the leaving tab, so callers
     * move it only after loading.
     */
    public int mCurrentTabIndex;

    /**
     * Tab selected before the current one. onResume reselects the current tab when the two differ.
     */
    public int mPreviousTab;

    /**
     * Set only by setupTabs and showAudioTab to a tab's first pane. handleMessage checks its type
     * before refreshing the chat or favorites list.
     */
    public Fragment mCurrentFragment;

    /**
     * Container id of the rightmost open pane, or content_container when only the list pane is
     * open. Pane loops walk from content_container up to this id.
     */
    public int mCurrentFragmentId;

    // cache the active fragments in each tab
    public SparseArray<List<Fragment>> mCachedFragments;

    /**
     * Observer that now holds this activity's pre-draw listener, or null after removeTreeObserver.
     */
    public ViewTreeObserver mTreeObserver;

    /**
     * Last known keyboard state, passed back into AppUtils.isKeyboardShowing on each check.
     */
    public boolean mHasKeyboard;

    /**
     * Set in onStart and cleared in onDestroy. It gates the message-driven refreshes of the tab
     * adapter and the chat list.
     */
    public boolean mStarted = false;

    /**
     * Pane id that holds the VideoChatFragment, or 0 when there is none. It is reset at the start
     * of every tab load and when the video pane closes.
     */
    public int mVideoFragmentId;

    /**
     * Set when the "avenablestatus" preference changes. onResume then rebuilds the tabs and clears
     * the flag.
     */
    public boolean mPrefsChanged;

    /**
     * Header that shows the user's own info. onPreDraw hides it when the keyboard leaves no room
     * for it.
     */
    public LinearLayout mMyInfoLayout;

    /**
     * Returns 0 for every pane, whatever height is available.
     */
    @Override
    public int calculateHeight(Context context, int fragmentContainerId, int availableHeight) {
        return 0;
    }

    /**
     * Gives the off-screen width of a pane. The video pane gets the fixed video card width; any
     * other pane gets what is left after the list column, a narrow primary card and the shadow
     * offset. Example: with availableWidth 1280 and those three sizes at 300, 400 and 20 pixels, a
     * non-video pane gets 560.
     */
    @Override
    public int calculateWidth(Context context, int fragmentContainerId, int availableWidth) {
        Resources res = getResources();
        if (fragmentContainerId == mVideoFragmentId) {
            return res.getDimensionPixelSize(R.dimen.videoCard_width);
        } else {
            return availableWidth
                    - res.getDimensionPixelSize(R.dimen.listsWidth_narrow)
                    - res.getDimensionPixelSize(R.dimen.primary_width_narrow)
                    - res.getDimensionPixelSize(R.dimen.leftShadow_marginOffset);
        }
    }

    /**
     * Called for each fragment placed by loadCachedFragments. Only a VideoChatFragment records its
     * container in mVideoFragmentId and locks the screen to landscape; finishCall releases the
     * lock.
     */
    public final void updateVideoPane(Fragment fragment, int containerId) {
        if (!(fragment instanceof VideoChatFragment)) {
            return;
        }
        mVideoFragmentId = containerId;
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    /**
     * Saves the fragments now attached to the panes from content_container up to
     * mCurrentFragmentId as the list for tabIndex, replacing any earlier list. Empty containers
     * are skipped, so the list can be shorter than the pane count. Example: with
     * mCurrentFragmentId at details_container, the walk visits content_container, then
     * details_container, and stops.
     */
    public final void cacheFragments(int tabIndex) {
        List<Fragment> keep = new ArrayList<Fragment>();
        FragmentManager paneManager = getSupportFragmentManager();
        int containerId = R.id.content_container;
        while (mCurrentFragmentId >= containerId) {
            Fragment fragment = paneManager.findFragmentById(containerId);
            if (fragment != null) {
                keep.add(fragment);
            }
            containerId = getChildPaneId(containerId);
        }
        mCachedFragments.put(tabIndex, keep);
        AppLogger.debug("tabindex = %d, mCachcedFragments = %s", tabIndex, mCachedFragments.get(tabIndex));
    }

    /**
     * Returns the current pane when it is a chat. Otherwise, while a video fragment exists,
     * returns the pane left of the current one, which loadVideoTab fills with the chat placed
     * beside the video. Returns null when neither case holds.
     */
    @Override
    public ChatViewFragment getCurrentDetailFragment() {
        ChatViewFragment chatFragment = null;
        Fragment current = getCurrentFragment();
        if (current instanceof ChatViewFragment) {
            chatFragment = (ChatViewFragment) current;
        } else if (getVideoChatFragment() != null) {
            int parentId = getParentPaneId(mCurrentFragmentId);
            Fragment fragment = getSupportFragmentManager().findFragmentById(parentId);
            chatFragment = (ChatViewFragment) fragment;

        }
        return chatFragment;
    }

    /**
     * Fragment in the rightmost open pane, or null when that container is empty.
     */
    @Override
    public Fragment getCurrentFragment() {
        return getSupportFragmentManager().findFragmentById(mCurrentFragmentId);
    }

    @Override
    public ViewGroup getMainLayout() {
        return mTabletLayout;
    }

    /**
     * An open dial pad is closed by hiding the current pane. The audio tab's cache (index 4) is
     * then cut back to its first entry, so later entries such as a dial pad are not restored on
     * the next visit.
     */
    @Override
    public void onResumeHook() {
        AppLogger.entering();
        super.onResumeHook();

        if (getDialPadFragment() != null) {
            goBackPane();
        }

        // keep only the first fragment of the audio tab
        List<Fragment> fragments = mCachedFragments.get(4);
        while (1 < fragments.size()) {
            fragments.remove(1);
        }
    }

    /**
     * Only asks TabletLayout to slide out the current pane; mCurrentFragmentId is not changed
     * here.
     */
    public void hideCurrentPane() {
        mTabletLayout.hideAnimated(mCurrentFragmentId);
    }

    /**
     * Example: mCurrentFragmentId 2131230935 gives three ids, from details_container onward. Any
     * id below details_container gives an empty array.
     */
    public final int[] getVisiblePaneIds() {
        // caculate the number of pane
        int numPane = mCurrentFragmentId - R.id.details_container + 1;
        numPane = Math.max(0, numPane);
        int[] paneIDs = new int[numPane];
        int topPane = R.id.details_container;
        for (int index = 0; paneIDs.length > index; index++) {
            paneIDs[index] = topPane;
            topPane = getChildPaneId(topPane);
        }
        return paneIDs;
    }

    /**
     * Tab strip fragment in tab_container; selectTab uses it to move the highlighted tab.
     */
    public final SametimeTabFragment getTabContainer() {
        FragmentManager fm = getSupportFragmentManager();
        return (SametimeTabFragment) fm.findFragmentById(R.id.tab_container);
    }

    /**
     * Type of the selected tab. Branches test the type rather than the index because the video and
     * status tabs shift when optional tabs are missing.
     */
    public final int getTabType() {
        return mTabTypes[mCurrentTabIndex];
    }

    /**
     * Rebuilds every tab from scratch: it clears the pane stack, installs a fresh tab strip,
     * refills mCachedFragments and mTabTypes, and loads the start tab into content_container. It
     * is called from onCreate and from onResume after AV preferences change, and mBreadCrumbs must
     * already be set.
     */
    public final void setupTabs() {
        // go back to the main pane
        while (mCurrentFragmentId > R.id.content_container) {
            goBackPane();
            mCurrentFragmentId--;
        }
        // Create new fragment and transaction
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        mTabFragment = new SametimeTabFragment();
        // Add tab fragment
        fragmentTransaction.replace(R.id.tab_container, mTabFragment);

        // A new cache drops every pane list saved for the old tabs.
        mCachedFragments = new SparseArray<List<Fragment>>();

        // Every slot starts unused, so a type left from an earlier setup does not survive when
        // fewer optional tabs are shown.
        for (int index = 0; index < 7; index++) {
            mTabTypes[index] = -1;
        }

        // Search tab fragment
        Fragment fragment = ContactSearchFragment.newInstance(null, true);
        List<Fragment> thisTabsFragments = new ArrayList<Fragment>();
        thisTabsFragments.add(fragment);
        mCachedFragments.put(0, thisTabsFragments);
        mTabTypes[0] = 0;

        // Chat tab fragment
        fragment = ChatListFragment2.newInstance();
        thisTabsFragments = new ArrayList<Fragment>();
        thisTabsFragments.add(fragment);
        mCachedFragments.put(1, thisTabsFragments);
        mTabTypes[1] = 1;

        // Contact tab fragment
        Bundle args = new Bundle();
        args.putBoolean("com.ibm.android.sametime.HIGHLIGHT_SELECTION", true);
        fragment = ContactViewFragment.newInstance(args);

        thisTabsFragments = new ArrayList<Fragment>();
        thisTabsFragments.add(fragment);
        mCachedFragments.put(2, thisTabsFragments);
        mTabTypes[2] = 2;

        // set paned OnBreadCrumbListener
        mBreadCrumbs.setOnBreadCrumbListener(this);

        fragment = FavoriteViewFragment.newInstance();
        // Favorite tab fragment
        thisTabsFragments = new ArrayList<Fragment>();
        thisTabsFragments.add(fragment);
        mCachedFragments.put(3, thisTabsFragments);
        mTabTypes[3] = 3;

        // the optional tabs take the next free slots
        int tabIndex = 4;

        // AV call tab
        if (AvCallUtils.canPlaceAvCall()) {
            // tabIndex tracks the next free slot. With both call options the tabs are audio 4,
            // video 5 and status 6; with only video they are video 4 and status 5; with neither,
            // status is 4. If creating the audio list throws, its slot stays free for the next
            // tab.
            try {
                fragment = AudioChatListFragment.newInstance(null);

                thisTabsFragments = new ArrayList<Fragment>();
                thisTabsFragments.add(fragment);
                mCachedFragments.put(4, thisTabsFragments);
                mTabTypes[4] = 4;
                tabIndex = 5;
            } catch (Exception e) {
                AppLogger.error(e, "Audio chat menu exception");
            }
        }

        // VideoChat tab
        if (AvCallUtils.canPlaceVideoCall()) {
            try {
                fragment = VideoChatListFragment.newInstance(null);

                thisTabsFragments = new ArrayList<Fragment>();
                thisTabsFragments.add(fragment);
                mCachedFragments.put(tabIndex, thisTabsFragments);
                mTabTypes[tabIndex] = 5;
                tabIndex++;
            } catch (Exception e) {
                AppLogger.error(e, "Video chat menu exception");
            }
        }

        // Status tab fragment
        fragment = StatusViewFragment.newInstance();
        thisTabsFragments = new ArrayList<Fragment>();
        thisTabsFragments.add(fragment);
        mCachedFragments.put(tabIndex, thisTabsFragments);
        mTabTypes[tabIndex] = 6;

        // Check if the user is in a group chat and show the chat tab if so
        ChatService cs = SametimeSession.getCurrent().getChatService();
        // A running group chat opens the chat tab and anything else opens contacts.
        // SametimeSession.getCurrent() is dereferenced without a check, so a session is required
        // here.
        if (cs != null && cs.isInGroupChat()) {
            mCurrentTabIndex = 1;
        } else {
            mCurrentTabIndex = 2;
        }

        // set mPreviousTab for keep the record of previous tab of chat screen
        mPreviousTab = mCurrentTabIndex;

        // Load the first fragment of the current tab into panels
        mCurrentFragment = mCachedFragments.get(mCurrentTabIndex).get(0);
        // Only the start tab's first fragment is attached. Other tabs' fragments wait unattached
        // in the cache until loadCachedFragments places them.
        fragmentTransaction.replace(R.id.content_container, mCurrentFragment);

        // Commit the transaction
        fragmentTransaction.commitAllowingStateLoss();
        // commitAllowingStateLoss lets this run even after state was saved, at the cost of the
        // change not being kept in that saved state.
        mCurrentFragmentId = R.id.content_container;
        setActionBarVisible(false);
    }

    public boolean isDetailPaneOpen() {
        // True for any pane beyond content_container.
        return R.id.content_container < mCurrentFragmentId;
    }

    /**
     * Used by back handling, by message 47 and by setupTabs; it only hides the current pane.
     */
    public void goBackPane() {
        hideCurrentPane();
    }

    @Override
    public void onGroupExpanded(Group group) {
        refreshGroupSelection();
    }

    /**
     * When the current pane shows a contact group and the pane to its left is a contact view whose
     * group contains it, the left pane selects that group by id. This keeps the highlighted row in
     * step with the opened subgroup; any other pane layout is left alone.
     */
    public final void refreshGroupSelection() {
        Fragment current = getCurrentFragment();
        if (current instanceof ContactViewFragment) {
            Group group = ((ContactViewFragment) current).getCurrentGroup();
            if (group != null) {
                int parentId = getParentPaneId(mCurrentFragmentId);
                Fragment parent = getSupportFragmentManager().findFragmentById(parentId);
                if (parent instanceof ContactViewFragment) {
                    ContactViewFragment parentView = (ContactViewFragment) parent;
                    if (parentView.getCurrentGroup().containsGroup(group)) {
                        parentView.m_SelectedGroup = group;
                        parentView.selectContactById(group.getId());
                    }
                }
            }
        }
    }

    @Override
    public void updateViews() {
        super.updateViews();
        refreshStatusIcon();
    }

    @Override
    public BaseFragment createDetailFragment(Bundle bundle) {
        return ChatViewFragment.newInstance(bundle);
    }

    /**
     * Marks each pane from content_container up to, but not including, mCurrentFragmentId as not
     * visible with its menu hidden, then marks the current pane visible. The loop depends on
     * mCurrentFragmentId lying on the chain that starts at content_container.
     */
    public final void updatePaneVisibility() {
        int visibleId = R.id.content_container;
        while (visibleId != mCurrentFragmentId) {
            setFragmentVisibility(visibleId, false);
            visibleId = getChildPaneId(visibleId);
        }
        setFragmentVisibility(mCurrentFragmentId, true);
    }

    /**
     * Each non-empty title becomes a crumb keyed by the current pane id, which onVisibilityChanged
     * removes when that pane hides.
     */
    @Override
    public void onTitleSet(String title) {
        if (!TextUtils.isEmpty(title)) {
            mBreadCrumbs.addCrumb(mCurrentFragmentId, title);
        }
    }

    /**
     * Unlike detachPreDrawListener, this also forgets the observer, so the next
     * attachPreDrawListener registers again even on the same observer. It is called from onPause
     * and onDestroy.
     */
    public final void removeTreeObserver() {
        if (mTreeObserver != null) {
            detachPreDrawListener();
            mTreeObserver = null;
        }
    }

    /**
     * Switches to tabIndex in this order: a live video call ends unless the same tab was picked,
     * and the audio tab is handed to showAudioTab. Then a reselect returns early, a chat closes
     * when leaving the chat tab, the crumbs reset, and the video tab's cache is rebuilt. The tab
     * then loads, and only after that do mPreviousTab and mCurrentTabIndex move.
     */
    @Override
    public void onTabSelected(int tabIndex) {
        AppLogger.entering("tabIndex(%d)", tabIndex);

        VideoChatFragment vcf = getVideoChatFragment();
        AppUtils.hideKeyboard(this);

        if (vcf != null) {
            // During a video call, reselecting the current tab does nothing
            if (tabIndex == mCurrentTabIndex) {
                return;
            }

            // if tab different than mCurrentTab user cancel the call
            vcf.terminateChat();
        }

        int tabType = mTabTypes[tabIndex];
        // The audio tab is rebuilt by showAudioTab on every selection, even a reselect, and
        // showAudioTab sets the tab indexes itself.
        if (tabType == 4) {
            showAudioTab(tabIndex, "");
            return;
        }

        Bundle avArgs = AvCallUtils.getAvVideoArgs();
        // A reselected tab is reloaded only when it is the video tab, no video fragment is live and
        // video arguments are pending.
        if ((tabIndex == mCurrentTabIndex) && (tabType != 5 || vcf != null
                || avArgs == null)) {
            return;
        }
        // getTabType still reports the leaving tab here, because mCurrentTabIndex has not changed
        // yet.
        if (getTabType() == 1) {
            ChatViewFragment chat = getCurrentDetailFragment();
            if (chat != null) {
                chat.finishChatSession();
            }
        }

        // The AV environment is prepared before loadVideoTab reads the video arguments.
        if (tabType == 5 && !AvCallUtils.isAvServiceRegistered()) {
            setupAvEnvironment();
        }

        // Reset full-sized bread crumb to app name
        mBreadCrumbs.clearCrumbs();
        mBreadCrumbs.addCrumbFromResource(R.id.content_container, R.string.app_name);

        if (tabType == 5) {
            // The video tab's cache is rebuilt from the latest arguments before it is
            // loaded.
            loadVideoTab(AvCallUtils.getAvVideoArgs());
        }
        // loadTab saves the panes of mCurrentTabIndex, so that index must still name the old tab
        // during this call.
        loadTab(tabIndex);

        // The menu is rebuilt because the contacts menu items depend on which pane is current.
        invalidateOptionsMenu();

        mPreviousTab = mCurrentTabIndex;
        mCurrentTabIndex = tabIndex;
    }

    /**
     * Loads the saved list for tabIndex. Nothing happens when that list is missing or empty.
     */
    public final void loadTab(int tabIndex) {
        List<Fragment> fragments = mCachedFragments.get(tabIndex);
        loadCachedFragments(tabIndex, fragments);
    }

    /**
     * Removal is attempted only on a live observer; the stored reference is kept.
     */
    public final void detachPreDrawListener() {
        if (mTreeObserver != null && mTreeObserver.isAlive()) {
            mTreeObserver.removeOnPreDrawListener(this);
        }
    }

    /**
     * Crumb ids are pane ids, so picking a crumb hides the pane whose id is one above it and
     * leaves the crumb's own pane on top.
     */
    @Override
    public void onCrumbSelected(int crumbId) {
        mTabletLayout.hideAnimated(crumbId + 1);
    }

    /**
     * Resets the minimum width of each card. The list card fills its parent with
     * primary_width_narrow as its minimum, and each TabletLayout child from index 2 onward gets
     * that same minimum. While a video pane is open, the chat card beside it gets the display
     * width less the list, video card and shadow widths, and the video card gets videoCard_width.
     */
    public final void updateLayoutWidths() {
        Resources res = getResources();
        int primaryWidth = res.getDimensionPixelSize(R.dimen.primary_width_narrow);

        View view = findViewById(R.id.content_linearLayout);
        TabletLayout.LayoutParams lp = (TabletLayout.LayoutParams) view.getLayoutParams();
        // -1 is MATCH_PARENT in ViewGroup.LayoutParams.
        lp.width = -1;
        lp.minSize = primaryWidth;

        int visibleChildCount = mTabletLayout.getChildCount();
        AppLogger.debug("tabletLayout childCount = %d", visibleChildCount);

        // The loop starts at child 2, leaving the minimums of the first two children untouched.
        for (int i = 2; i < mTabletLayout.getChildCount(); i++) {
            View content = mTabletLayout.getChildAt(i);
            if (content != null) {
                TabletLayout.LayoutParams clp = (TabletLayout.LayoutParams) content.getLayoutParams();
                clp.minSize = primaryWidth;
            }
        }
        // Fix video pane layout
        if (mVideoFragmentId != 0) {
            // get chat window container
            AppLogger.debug("update VideoChatFragment layout");
            View parentView = findPaneView(getParentPaneId(mVideoFragmentId));
            // The parent card's minimum comes from the full display width, not the layout's width.
            // Example: a 1280-pixel display with list 300, video card 400 and shadow 20 leaves
            // 560.
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int createdWidth = metrics.widthPixels;
            if (parentView != null) {
                TabletLayout.LayoutParams plp = (TabletLayout.LayoutParams) parentView.getLayoutParams();
                plp.minSize = computeAvailableWidth(createdWidth);
            }

            View videoView = findPaneView(mVideoFragmentId);
            if (videoView != null) {
                TabletLayout.LayoutParams vlp = (TabletLayout.LayoutParams) videoView.getLayoutParams();
                vlp.minSize = res.getDimensionPixelSize(R.dimen.videoCard_width);
            }
        }
    }

    /**
     * Pane ids above details_container form a chain of consecutive ids. Their parent is the previous id,
     * and every lower id maps to content_container. For example, 2131230935 gives 2131230934, and
     * 2131230933 gives content_container.
     */
    public final int getParentPaneId(int paneId) {
        return paneId > R.id.details_container ? paneId - 1 : R.id.content_container;
    }

    /**
     * The mirror of getParentPaneId: ids from details_container up get the next id, and any lower id gets
     * details_container. Loops over panes depend on a child id being larger than its parent.
     */
    public final int getChildPaneId(int paneId) {
        return paneId >= R.id.details_container ? paneId + 1 : R.id.details_container;
    }

    /**
     * Width left for the chat card beside the video card. Example: 1300 minus 300, 400 and 20
     * gives 580.
     */
    public final int computeAvailableWidth(int containerWidth) {
        Resources res = getResources();
        return containerWidth
                - res.getDimensionPixelSize(R.dimen.listsWidth_narrow)
                - res.getDimensionPixelSize(R.dimen.videoCard_width)
                - res.getDimensionPixelSize(R.dimen.leftShadow_marginOffset);
    }

    /**
     * Inflates a sliding card without attaching it to mTabletLayout and gives it the pane id. The
     * fragment manager can use it as a container once the caller adds it to the layout.
     */
    public final View createPaneView(int paneId) {
        View paneView = getLayoutInflater().inflate(R.layout.paned_sliding_card, mTabletLayout, false);
        paneView.setId(paneId);
        return paneView;
    }

    /**
     * While a slide animation runs, the tab fragment's notifyListener flag is off; onSlideEnd
     * turns it back on.
     */
    @Override
    public void onSlideStart() {
        mTabFragment.notifyListener = false;
    }

    @Override
    public void onSlideEnd() {
        mTabFragment.notifyListener = true;
    }

    /**
     * Highlights id in the pane whose id is one below the current pane, using the selection call
     * that fits that list type. Any other fragment type only logs.
     */
    @Override
    public void selectListItem(String id) {
        Fragment f = getSupportFragmentManager().findFragmentById(mCurrentFragmentId - 1);
        if (f != null) {
            if (f instanceof ContactViewFragment) {
                ((ContactViewFragment) f).selectContactById(id);
            } else if (f instanceof ChatListFragment2) {
                ((ChatListFragment2) f).setSelectedChatId(id);
            } else if (f instanceof FavoriteViewFragment) {
                ((FavoriteViewFragment) f).selectPerson(id);
            } else {
                AppLogger.debug("any possbile ContentFragment ??");
            }
        }

    }

    /**
     * Routes an invite. An open chat pane takes the new arguments in place; otherwise the chat tab
     * is rebuilt with a new chat pane. Then the chat notification is cleared, the keyboard shown
     * and the person highlighted in the list. bundle is read without a null check.
     */
    @Override
    public void handleInvite(Bundle bundle) {
        AppLogger.debug("Bundle = %s", bundle);
        ChatViewFragment current = getCurrentDetailFragment();
        if (current == null) {
            AppLogger.debug("current ChatViewFragment is null");
            showChatTab(bundle);
        } else {
            AppLogger.debug("current ChatViewFragment is %s", current);
            current.onNewArguments(bundle);
            invalidateOptionsMenu();
        }

        STNotificationManager.clearChatNotification();

        showKeyboard();

        String personId = bundle.getString("com.ibm.android.sametime.PERSON_ID");
        selectListItem(personId);
    }

    /**
     * Rebuilds the audio tab cache (index 4) as its current first fragment followed by a dial pad
     * built from b. When another tab is showing, selectTab switches to the audio tab. When the
     * audio tab is already showing, a fresh list replaces the first entry, both panes load in
     * place, and a voice-chat crumb goes on the current pane.
     */
    @Override
    public void setAudioArgs(Bundle b) {
        super.setAudioArgs(b);

        Fragment dummy = mCachedFragments.get(4).get(0);
        List<Fragment> thisTabsFragments = new ArrayList<Fragment>();
        thisTabsFragments.add(dummy);
        thisTabsFragments.add(AudioChatDialPadFragment.newInstance(b));
        mCachedFragments.put(4, thisTabsFragments);
        if (getTabType() != 4) {
            AppLogger.debug("prepare to change to audio tab");
            selectTab(4);
        } else {
            AppLogger.debug("already in audio tab");
            dummy = AudioChatListFragment.newInstance(null);
            thisTabsFragments.set(0, dummy);
            loadCachedFragments(4, thisTabsFragments);
            mBreadCrumbs.addCrumbFromResource(mCurrentFragmentId, R.string.VOICE_CHAT);
        }
    }

    /**
     * Rebuilds the video tab's cache. It is a new video list alone, or, when a session exists and
     * args are given, the list, a chat with the other person and the video, in that order. That
     * order makes getCurrentDetailFragment find the chat as the video pane's parent, and the chat
     * is also opened in the chat service.
     */
    public final void loadVideoTab(Bundle args) {
        // load one VideoChatFragment pane
        List<Fragment> thisTabsFragments = new ArrayList<Fragment>();
        Fragment listFragment = VideoChatListFragment.newInstance(null);
        thisTabsFragments.add(listFragment);

        SametimeSession session = SametimeSession.getCurrent();
        if (session != null && args != null) {
            AppLogger.debug("load video fragment with args: %s", args);

            // The other person comes from VIDEO_DEST, falling back to PERSON_ID.
            String personId = args.getString("VIDEO_DEST");
            if (personId == null) {
                personId = args.getString("com.ibm.android.sametime.PERSON_ID");
            }

            // chat window shown next to the video
            Bundle bundle = new Bundle();
            bundle.putString("com.ibm.android.sametime.PERSON_ID", personId);
            bundle.putInt("TABINDEX", 12289);
            Fragment chatFragment = ChatViewFragment.newInstance(bundle);
            thisTabsFragments.add(chatFragment);
            Fragment videoChatFragment = VideoChatFragment.newInstance(args);
            thisTabsFragments.add(videoChatFragment);

            session.getChatService().openChat(personId, false);
        }

        mCachedFragments.put(getVideoTabIndex(), thisTabsFragments);
    }

    /**
     * First index whose type is 5, the video list; 5 is returned when no video tab was set up.
     */
    private int getVideoTabIndex() {
        for (int index = 0; index < mTabTypes.length; index++) {
            if (mTabTypes[index] == 5) {
                return index;
            }
        }
        return 5;
    }

    /**
     * Closes out the video layout after a call. Orientation is released once no video fragment
     * remains, and the video pane is hidden when it is current and the tab holds more than its
     * list. The video tab's cache is then cut back to its first entry; for example, a cache of
     * list, chat and video shrinks to the list alone.
     */
    @Override
    public void finishCall() {
        AppLogger.entering();

        if (getVideoChatFragment() == null) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }

        List<Fragment> fragments = mCachedFragments.get(getVideoTabIndex());
        // remove VideoChatFragment and ChatViewFragment together
        if (mCurrentFragmentId == mVideoFragmentId && fragments.size() > 1) {
            goBackPane();
        }
        while (1 < fragments.size()) {
            AppLogger.debug("remove 1 videoFragment in cachedFragments");
            fragments.remove(1);
        }

    }

    /**
     * Handles back in priority order: the base class's own handler, then leaving a chat in the tab
     * at index 4 by reselecting that tab, then ending any video call. Finally the current pane is
     * hidden, or the app goes home when only the list pane is open.
     */
    @Override
    public void onBackPressed() {
        // let the base activity consume the back event first
        if (consumeBackEvent()) {
            return;
        }

        if (mCurrentTabIndex == 4 && getCurrentFragment() instanceof ChatViewFragment) {
            onTabSelected(4);
            return;
        }

        VideoChatFragment f = getVideoChatFragment();
        if (f != null) {
            // terminate any call in progress
            f.terminateChat();
        }

        // Below details_container only the content pane is open.
        if (R.id.details_container > mCurrentFragmentId) {
            // there are no panes behind the current one
            goToHomeScreen();
        } else {
            // pop our own back stack
            goBackPane();
        }
    }

    /**
     * A null configuration skips the base class but still resizes the cards. The pane holding
     * tab_layout goes back to the normal list width before updateLayoutWidths recomputes the
     * cards. The pre-draw listener is re-attached in case the avatar view's observer changed.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (newConfig != null) {
            super.onConfigurationChanged(newConfig);
        }
        View listsView = findPaneView(R.id.tab_layout);
        if (listsView != null) {
            ViewGroup.LayoutParams lp = listsView.getLayoutParams();
            lp.width = getResources().getDimensionPixelSize(R.dimen.listsWidth_normal);
        }

        // we need to do width update after tab get the new layout params
        updateLayoutWidths();

        // re-register the OnPreDrawListener for avatar view
        attachPreDrawListener();
    }

    /**
     * Builds the paned layout only when a session exists; without one it returns right after the
     * base call, leaving views and fields unset.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SametimeSession session = SametimeSession.getCurrent();
        if (session == null) {
            return;
        }
        Window window = getWindow();
        // requestFeature has to come before setContentView, or the Android window throws.
        window.requestFeature(Window.FEATURE_ACTION_BAR);
        window.setFormat(PixelFormat.TRANSLUCENT);
        setContentView(R.layout.paned_sametimemain);

        actionBar = getActionBar();
        disableHomeButton(actionBar);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(R.layout.navigation_pane);
        // mBreadCrumbs has to be found before setupTabs, which registers this activity as its
        // crumb listener.
        mBreadCrumbs = (BreadCrumbView) actionBar.getCustomView().findViewById(R.id.breadcrumbs);
        mBreadCrumbs.addCrumb(R.id.content_container, getString(R.string.app_name));

        mTabletLayout = (TabletLayout) findViewById(R.id.sametime_tabletLayout);
        mTabletLayout.setOffScreenViewSizeCalculator(this);
        mTabletLayout.setOffScreenViewVisibilityListener(this);
        mTabletLayout.setOnSlideAnimationListener(this);

        // updateLayoutWidths needs mTabletLayout and content_linearLayout from the content view
        // set above, and it runs before the first tab loads.
        updateLayoutWidths();
        setupTabs();

        // get views that will be updated
        avatarView = (ImageView) findViewById(R.id.my_photo);
        statusIconView = (ImageView) findViewById(R.id.my_status);
        nameView = (TextView) findViewById(R.id.my_name);

        applyDarkTheme();

        // Runs only on a fresh start; a restored activity gets its tab back in
        // onRestoreInstanceState.
        if (savedInstanceState == null) {
            setupDefaultPane();
        }

        //icon layout on left upper side
        mMyInfoLayout = (LinearLayout) findViewById(R.id.my_info_layout);
    }

    public static void disableHomeButton(ActionBar bar) {
        bar.setHomeButtonEnabled(false);
    }

    /**
     * Empty here; onCreate calls it only on a fresh start.
     */
    public void setupDefaultPane() {
    }

    /**
     * Inflates the base and contacts menus only when their items are missing, so repeated calls do
     * not duplicate items. The contacts-only items are dropped unless the current pane is a
     * contact view, and returning true shows the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        if (menu.findItem(R.id.menu_about_item) == null) {
            getMenuInflater().inflate(R.menu.basic_menu, menu);
        }

        if (menu.findItem(R.id.menu_add_item) == null) {
            getMenuInflater().inflate(R.menu.contacts_menu, menu);

            if (!(getCurrentFragment() instanceof ContactViewFragment)) {
                menu.removeItem(R.id.menu_add_item);
                menu.removeItem(R.id.menu_announcement_item);
                menu.removeItem(R.id.menu_start_group_chat);
            }
        }
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mStarted = false;
        removeTreeObserver();
    }

    /**
     * Handles settings, logoff and about. Returning false passes any other item on to other
     * handlers.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        AppLogger.debug("item = %s", item);
        int itemId = item.getItemId();
        if (itemId == R.id.menu_settings_item) {
            AppUtils.openPreferences(this);
            return true;
        } else if (itemId == R.id.menu_logoff_item) {
            logoff();
            return true;
        } else if (itemId == R.id.menu_about_item) {
            AppUtils.showAbout(this);
            return true;
        } else {
            return false;
        }
    }

    /**
     * The pre-draw listener is removed while paused and re-attached in onResume.
     */
    @Override
    public void onPause() {
        super.onPause();
        AppUtils.onActivityPaused(this);
        removeTreeObserver();
    }

    /**
     * Runs before each frame, and the check is posted to run later on the UI thread rather than
     * inside the draw pass. When the keyboard shows and the action bar, tab bar and avatar heights
     * together exceed the visible window height, the info header is made invisible; otherwise it
     * is shown. Example: 56 + 48 + 64 = 168 pixels against a 150-pixel visible frame hides it.
     * Returning true lets the frame draw.
     */
    @Override
    public boolean onPreDraw() {
        avatarView.post(new Runnable() {
            @Override
            public void run() {

                if (mMyInfoLayout == null) {
                    return;
                }
                boolean hasKeyboard = checkKeyboardShowing();
                if (hasKeyboard && getActionBar() != null) {

                    Rect rect = new Rect();
                    avatarView.getWindowVisibleDisplayFrame(rect);

                    if (getActionBar().getHeight() + mTabFragment.getTabBarHeight() + avatarView.getHeight() > rect.height()) {
                        //avatarView is out of visible window
                        mMyInfoLayout.setVisibility(View.INVISIBLE);
                        return;
                    }
                }
                mMyInfoLayout.setVisibility(View.VISIBLE);
            }
        });
        return true;
    }

    /**
     * The add item is shown only while a session exists and is logged in; an empty menu is left
     * alone.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        if (!AppUtils.isMenuEmpty(menu)) {
            MenuItem item = menu.findItem(R.id.menu_add_item);
            if (item != null) {

                SametimeSession session = SametimeSession.getCurrent();
                item.setVisible(session != null && session.isLoggedIn());
            }
        }
        return true;
    }

    /**
     * Reselects the tab saved under "currentTab", or the contacts tab (2) when the key is missing.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            mPreviousTab = savedInstanceState.getInt("currentTab", 2);
            selectTab(mPreviousTab);
        }
    }

    /**
     * When the previous and current tabs differ, the current tab is selected again. After an AV
     * preference change, a call tab whose option was just switched off falls back to contacts,
     * then all tabs are rebuilt and the flag cleared. The pre-draw listener removed in onPause is
     * re-attached last.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (mPreviousTab != mCurrentTabIndex) {
            AppLogger.debug("previous tab: %d, current selected tab: %s", mPreviousTab, mCurrentTabIndex);
            selectTab(mCurrentTabIndex);
        }

        if (mPrefsChanged) {
            // Indexes 4 and 5 are checked directly; setupTabs places audio at 4 and video at 5
            // when both call tabs exist.
            if (mCurrentTabIndex == 4) {
                if (!AvCallUtils.canPlaceAvCall()) {
                    // change to contact tab
                    onTabSelected(2);
                }
            } else if (mCurrentTabIndex == 5) {
                if (!AvCallUtils.canPlaceVideoCall()) {
                    // change to contact tab
                    onTabSelected(2);
                }
            }
            setupTabs();
            mPrefsChanged = false;
        }
        attachPreDrawListener();
    }

    /**
     * Stores the selected tab index, which onRestoreInstanceState reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("currentTab", mCurrentTabIndex);
    }

    /**
     * A photo setting change updates card widths at once and redraws when a detail pane is open.
     * An AV setting change is only flagged, and the tabs are rebuilt in onResume.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals("displayContactsPhoto")) {
            updateLayoutWidths();
            if (isDetailPaneOpen()) {
                mTabletLayout.postInvalidate();
            }
        } else if (key.equals("avenablestatus")) {
            mPrefsChanged = true;
        }
    }

    /**
     * mStarted enables the message-driven list refreshes. The session check only logs and does not
     * stop the start.
     */
    @Override
    public void onStart() {
        super.onStart();

        mStarted = true;

        SametimeSession sess = SametimeSession.getCurrent();
        if (sess == null || sess.getSessionState() <= 0) {
            AppLogger.debug("no action performed because of COMMUNITY_CONNECTION_OFF");
        }

        attachPreDrawListener();
    }

    /**
     * The avatar view's observer can change over the view's life, so the listener is detached from
     * the old observer and added to the new one. An unchanged observer is left alone, which avoids
     * adding the listener twice.
     */
    public final void attachPreDrawListener() {
        ViewTreeObserver observer = avatarView.getViewTreeObserver();
        if (mTreeObserver != observer) {
            detachPreDrawListener();
            mTreeObserver = observer;
            if (mTreeObserver.isAlive()) {
                mTreeObserver.addOnPreDrawListener(this);
            }
        }
    }

    /**
     * Stores the result so the next check starts from it.
     */
    public final boolean checkKeyboardShowing() {
        mHasKeyboard = AppUtils.isKeyboardShowing(mTabletLayout, mHasKeyboard);
        return mHasKeyboard;
    }

    /**
     * Returns the direct child of mTabletLayout that is, or contains, a view with the id,
     * searching from the last child so the rightmost match wins. Returns null when no child
     * matches.
     */
    public final View findPaneView(int layoutId) {
        int childCount = mTabletLayout.getChildCount();
        for (int i = childCount - 1; i >= 0; i--) {
            View child = mTabletLayout.getChildAt(i);
            if (child.findViewById(layoutId) != null) {
                return child;
            }
        }
        return null;
    }

    /**
     * Outside the chat tab, a call push opens the chat tab with a new chat. In the chat tab it
     * goes through handleInvite, which reuses the open chat pane.
     */
    @Override
    public void handleCallPush(Bundle data) {
        if (getTabType() != 1) { // handle invite
            showChatTab(data);
        } else {
            handleInvite(data);
        }
    }

    /**
     * Handles the codes below and returns true; any other code goes to the base handler. m.obj is
     * used only when it is a Bundle.
     */
    @Override
    public boolean handleMessage(Message m) {
        Bundle data = m.obj instanceof Bundle ? (Bundle) m.obj : null;
        String chatId;
        switch (m.what) {
        // Drops the chat for PERSON_ID from the other tabs' caches.
        case 27:
            if (data != null) {
                chatId = data.getString("com.ibm.android.sametime.PERSON_ID");
                if (chatId != null) {
                    removeChatFromCache(chatId);
                }
            }
            break;

        // Rebuilds the search tab with the message data as its arguments. It loads now if the tab
        // is showing, or switches to it otherwise.
        case 58:
            List<Fragment> thisTabsFragments = new ArrayList<Fragment>();
            Fragment searchViewFragment = ContactSearchFragment.newInstance(data, true);
            thisTabsFragments.add(searchViewFragment);
            setTabFragments(0, thisTabsFragments);
            break;

        // Refreshes the tab strip adapter, only once the activity has started.
        case 51:
            if (mStarted) {
                AppLogger.entering();
                BaseAdapter adapter = (BaseAdapter) mTabFragment.getAdapter();
                adapter.notifyDataSetChanged();
            }
            break;

        // Refreshes the chat list when it is the showing chat tab's first pane; a removed
        // selection also closes the chat beside it.
        case 52:
            if (mStarted && getTabType() == 1
                    && mCurrentFragment instanceof ChatListFragment2) {
                ChatListFragment2 chatListFragment = (ChatListFragment2) mCurrentFragment;
                if (chatListFragment.isSelectionRemoved()) {
                    // close the chat window beside the list
                    ChatViewFragment chat = getCurrentDetailFragment();
                    if (chat != null) {
                        chat.finishChatSession();
                    }
                    chatListFragment.clearSelection();
                }
                chatListFragment.refreshChatList();
            }
            break;

        // Selects item arg1 in the favorites list when it is showing.
        case 53:
            if (getTabType() == 3
                    && mCurrentFragment instanceof FavoriteViewFragment) {
                FavoriteViewFragment favoriteViewFragment = (FavoriteViewFragment) mCurrentFragment;
                favoriteViewFragment.selectItem(m.arg1);
            }
            break;
        // Closes the current pane; onGroupRemoved sends this code.
        case 47:
            goBackPane();
            break;
        default:
            return super.handleMessage(m);
        }

        return true;
    }

    /**
     * Only the chat, contacts and favorites tabs (1 to 3) are checked. The current tab is skipped,
     * since its panes are attached rather than only cached.
     */
    public final void removeChatFromCache(String chatId) {
        AppLogger.debug("PanedSametimeMain.removeChatFragmentFromCache() chatId = %s", chatId);
        int[] tabs = new int[] { 1, 2, 3 };
        for (int tabIndex : tabs) {
            if (tabIndex == mCurrentTabIndex) {
                continue;
            }
            removeFragmentForPerson(tabIndex, chatId);
        }
    }

    /**
     * Only the last cached fragment of the tab is checked. It is dropped when it is a
     * ChatViewFragment whose arguments have a PERSON_ID equal to personId. personId must not be
     * null.
     */
    public final void removeFragmentForPerson(int tabIndex, String personId) {
        List<Fragment> fragments = mCachedFragments.get(tabIndex);
        if (fragments == null || fragments.isEmpty()) {
            return;
        }
        Fragment fragment = fragments.get(fragments.size() - 1);
        if (!(fragment instanceof ChatViewFragment) || fragment.getArguments() == null) {
            return;
        }
        AppLogger.debug("tabIndex = %s, fragment size = %s", tabIndex, fragments.size());
        String frPersonId = fragment.getArguments().getString("com.ibm.android.sametime.PERSON_ID");
        if (personId.equals(frPersonId)) {
            fragments.remove(fragments.size() - 1);
            mCachedFragments.setValueAt(tabIndex, fragments);
        }
    }

    /**
     * Each call event here is handled by the base class first, then the own status icon is
     * refreshed.
     */
    @Override
    public void onCallHold() {
        super.onCallHold();
        refreshStatusIcon();
    }

    @Override
    public void onCallEnded(Bundle data) {
        super.onCallEnded(data);
        refreshStatusIcon();
    }

    @Override
    public void onParticipantConnected(Bundle data) {
        super.onParticipantConnected(data);
        refreshStatusIcon();
    }

    @Override
    public void onCallResume() {
        super.onCallResume();
        refreshStatusIcon();
    }

    @Override
    public void onIncomingCallReceived(Bundle data) {
        super.onIncomingCallReceived(data);
        refreshStatusIcon();

    }

    // add chat fragment and make the chat tab(tab index = 1) as the last fragment in tab index 1
    public final void showChatTab(Bundle data) {
        // The chat tab's first cached entry must be a ChatListFragment2, as setupTabs puts there.
        // The new list is that fragment followed by one new chat.
        ChatViewFragment chatfragment = ChatViewFragment.newInstance(data);
        ChatListFragment2 chatListFragment = (ChatListFragment2) mCachedFragments.get(1)
                .get(0);

        List<Fragment> thisTabsFragments = new ArrayList<Fragment>();
        thisTabsFragments.add(chatListFragment);
        thisTabsFragments.add(chatfragment);
        setTabFragments(1, thisTabsFragments);
    }

    /**
     * For the current tab, the fragments are loaded now and the crumbs reset, except in the
     * contact tab, which keeps the group crumbs added while loading. For any other tab,
     * selectTab switches to it, which loads the list.
     */
    public final void setTabFragments(int tabIndex, List<Fragment> fragments) {
        mCachedFragments.put(tabIndex, fragments);
        if (mCurrentTabIndex == tabIndex) {
            loadTab(tabIndex);

            if (tabIndex != 2) {
                // Reset full-sized bread crumb to app name
                mBreadCrumbs.clearCrumbs();
                mBreadCrumbs.addCrumbFromResource(R.id.content_container, R.string.app_name);
            }

            invalidateOptionsMenu();
        } else {
            selectTab(tabIndex);
        }
    }

    /**
     * Rebuilds the list held at index 4 in place: it is emptied, then gets a new audio list when
     * AV calls are allowed. It then gets a dial pad built from audioArgs when they are set, or
     * else a keypad filled with number when a call option exists. The list is stored under
     * tabIndex and loaded, and the tab indexes move after loading, as in onTabSelected.
     */
    public final void showAudioTab(int tabIndex, String number) {
        List<Fragment> thisTabsFragments = mCachedFragments.get(4);
        AppUtils.hideKeyboard(this);
        while (!thisTabsFragments.isEmpty()) {
            thisTabsFragments.remove(0);
        }
        // If creating the audio list throws, only the dial pad, if any, remains.
        if (AvCallUtils.canPlaceAvCall()) {
            try {
                mCurrentFragment = AudioChatListFragment.newInstance(null);
                thisTabsFragments.add(mCurrentFragment);
            } catch (Exception e) {
                AppLogger.debug("Audio chat menu exception " + e);
            }
        }
        if (audioArgs != null) {
            thisTabsFragments.add(AudioChatDialPadFragment.newInstance(audioArgs));
        } else {
            if (AvCallUtils.isCallOptionAvailable()) {
                Bundle b = new Bundle();
                b.putBoolean("keypad", true);
                AudioChatDialPadFragment f = AudioChatDialPadFragment.newInstance(b);
                thisTabsFragments.add(f);
                f.setPhoneNumber(number);
            }
        }

        mCachedFragments.put(tabIndex, thisTabsFragments);
        loadTab(tabIndex);

        invalidateOptionsMenu();

        mPreviousTab = mCurrentTabIndex;
        mCurrentTabIndex = tabIndex;
    }

    @Override
    public void onClickToCallComplete(Bundle data) {
        super.onClickToCallComplete(data);
        refreshStatusIcon();
    }

    @Override
    public void showDialPad(String telNumber) {
        showAudioTab(4, telNumber);
    }


    @Override
    public void onGroupAdded(Group group) {
        refreshGroupSelection();
    }

    @Override
    public void onGroupChanged(Group group) {
    }

    @Override
    public void onGroupReset(Group group) {
    }

    /**
     * If the removed group is the one selected in the pane left of the current one, the selection
     * is refreshed. Otherwise, when the current contact card, unwrapped from a pager, shows that
     * very group, message 47 is queued to close the pane. Any other contact card just refreshes
     * its selection.
     */
    @Override
    public void onGroupRemoved(Group group) {
        // selected = the group is the one highlighted in the pane left of the current one
        Fragment parentPane = getSupportFragmentManager().findFragmentById(getParentPaneId(mCurrentFragmentId));
        boolean selectedGroup = parentPane instanceof ContactViewFragment && ((ContactViewFragment) parentPane).m_SelectedGroup == group;
        if (selectedGroup) {
            refreshGroupSelection();
        } else {
            Fragment f = getCurrentFragment();
            // if the contact card is inside a PagerFragment, get rid of it
            if (f instanceof PagerFragment) {
                f = (Fragment) ((PagerFragment) f).getCurrentPage();
            }
            if (f instanceof ContactViewFragment) {
                // close the card when it shows this group
                Group viewedGroup = ((ContactViewFragment) f).getCurrentGroup();
                if (viewedGroup == group) {
                    eventHandler.sendUnique(47);
                } else {
                    refreshGroupSelection();
                }
            }
        }
    }

    @Override
    public void onPersonAdded(Group group, Person person) {
    }

    @Override
    public void onPersonRemoved(Group group, Person person) {
    }

    @Override
    public void onResult(int resultType, String description) {
    }

    @Override
    public void onMuteChanged(boolean muted, boolean isVideo) {
        refreshStatusIcon();
    }

    /**
     * Does nothing for a null person, or for one whose chat is already the detail pane. When the
     * current pane is a contact view and the request comes from another pane, the current pane's
     * crumb is dropped before the base class opens the person.
     */
    @Override
    public void showUserFragment(Person person, Fragment source) {
        if (person != null) {
            ChatViewFragment chat = getCurrentDetailFragment();
            if (chat != null && chat.isCurrentChat(person.getId())) {
                return;
            }
            if (getCurrentFragment() instanceof ContactViewFragment) {
                int sourceId = source.getId();
                int currentId = mCurrentFragmentId;
                if (sourceId != currentId) {
                    mBreadCrumbs.removeCrumb(currentId);
                }
            }
            super.showUserFragment(person, source);
        }
    }

    /**
     * Places fragment in the pane right of its source: prevFragment's container, or the current
     * pane when prevFragment is null; a video source is ignored. tab_container leads to
     * content_container, content_container to details_container, and any other pane to the next
     * id. A card is created when the target lies past the current pane; otherwise the pane after
     * the target is hidden.
     */
    @Override
    public void swapFragments(Fragment fragment, Fragment prevFragment) {
        AppLogger.debug("targetFragment = %s, sourceFragment = %s", fragment, prevFragment);
        int sourceFragmentId = mCurrentFragmentId;
        boolean showOffScreenFragment = false;
        int targetFragmentContainer;
        boolean createFragmentContainer = false;
        if (prevFragment != null) {
            if (prevFragment instanceof VideoChatFragment) {
                AppLogger.debug("no action because source is VideoChatFragment");
                return;
            }
            sourceFragmentId = prevFragment.getId();
        }

        // Example: with details_container current and the source in details_container, the target
        // is details_container + 1, and a new card is created and slid in. With the same source
        // while details_container + 2 is open, the target already exists, so details_container + 2
        // is hidden and the target is refilled in place.
        switch (sourceFragmentId) {
        case R.id.tab_container:
            // from contact list
            targetFragmentContainer = R.id.content_container;
            AppLogger.debug("sourceFragmentId = %d (tab_container), targetFragmentContainer = %d", sourceFragmentId,
                    R.id.content_container);
            break;
        case R.id.content_container:
            targetFragmentContainer = R.id.details_container;
            // The details pane slides in only when it was not open already.
            showOffScreenFragment = R.id.details_container > mCurrentFragmentId;
            AppLogger.debug(
                    "sourceFragmentId = %d (content_container), targetFragmentContainer = %d, showOffScreenFragment = %b",
                    sourceFragmentId, R.id.details_container, showOffScreenFragment);
            break;
        default:
            targetFragmentContainer = sourceFragmentId + 1;
            createFragmentContainer = targetFragmentContainer > mCurrentFragmentId;
            AppLogger.debug("sourceFragmentId = %d (default), targetFragmentContainer = %d, "
                    + "createFragmentContainer/showOffScreenFragment = %b", sourceFragmentId, targetFragmentContainer,
                    createFragmentContainer);
            showOffScreenFragment = showOffScreenFragment || createFragmentContainer;
            break;
        }

        mCurrentFragmentId = targetFragmentContainer;
        // A video fragment records its pane and locks landscape, as updateVideoPane does for
        // loaded tabs.
        if (fragment instanceof VideoChatFragment) {
            // update video pane id for VideoChatFragment
            mVideoFragmentId = mCurrentFragmentId;
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        if (createFragmentContainer) {
            View fragmentContainer = createPaneView(mCurrentFragmentId);
            mTabletLayout.addView(fragmentContainer);
            AppLogger.debug("created fragment container %s for currentFragmentId = %d", fragmentContainer,
                    mCurrentFragmentId);
        } else {
            AppLogger.debug("hide targetFragmentContainer+1 = %d", targetFragmentContainer + 1);
            mTabletLayout.hideAnimated(targetFragmentContainer + 1);
        }
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction fts = manager.beginTransaction();
        fts.replace(mCurrentFragmentId, fragment);
        fts.commitAllowingStateLoss();

        AppLogger.debug("replaced currentFragmentId = %d with %s", mCurrentFragmentId, fragment);

        if (showOffScreenFragment) {
            mTabletLayout.showAnimated(mCurrentFragmentId);
            AppLogger.debug("showed offScreenview currentFragmentId = %d", mCurrentFragmentId);
        }
        AppLogger.exiting();
    }

    @Override
    public void onSipCallIncoming(Bundle data) {
        super.onSipCallIncoming(data);
        refreshStatusIcon();
    }

    /**
     * Sets only the card's minimum width in its TabletLayout params; a missing pane is ignored.
     */
    public final void setPaneWidth(int paneId, int width) {
        View paneContainer = findPaneView(paneId);
        if (paneContainer == null) {
            return;
        }
        TabletLayout.LayoutParams lp = (TabletLayout.LayoutParams) paneContainer.getLayoutParams();
        lp.minSize = width;
    }

    /**
     * Moves the tab strip's selection first, then runs onTabSelected for the same index.
     */
    @Override
    public void selectTab(int tabIndex) {
        getTabContainer().restoreSelection(tabIndex);
        onTabSelected(tabIndex);
    }


    public final void applyDarkTheme() {
        setTheme(android.R.style.Theme_Holo_Light_DarkActionBar);
    }

    /**
     * TabletLayout reports a pane's visibility change here. Each state code gets its own handling,
     * and codes other than 1, 2, 4 and 8 only log.
     */
    @Override
    public void onVisibilityChanged(int paneId, int visibilityState) {
        switch (visibilityState) {
        // Makes the parent pane visible again, gives a video pane's parent back its narrow width,
        // and drops the pane's crumb.
        case 2:
            setFragmentVisibility(getParentPaneId(paneId), true);
            if (paneId == mVideoFragmentId) {
                // restore old setting for left size cards
                setPaneWidth(getParentPaneId(paneId), getResources().getDimensionPixelSize(R.dimen.primary_width_narrow));
            }
            mBreadCrumbs.removeCrumb(paneId);
            break;
        case 4:
            // highlight card and dim other cards
            setFragmentVisibility(getParentPaneId(paneId), false);

            if (paneId == mVideoFragmentId) {
                // update the left card layout params
                View parentView = findPaneView(getParentPaneId(paneId));
                if (parentView != null) {
                    // The parent card's right edge sets the width it is sized from. Example: a
                    // card at x 400 that is 900 wide gives 1300, and with list 300, video card 400
                    // and shadow 20 its minimum becomes 580.
                    int width = (int) (parentView.getX() + parentView.getWidth());
                    setPaneWidth(getParentPaneId(paneId), computeAvailableWidth(width));
                }
            }
            View paneView = findPaneView(paneId);
            setPaneHighlight(paneView, true);
            break;
        // Tears a pane down. It clears the video pane id and queues message 62 when the pane held
        // the video, then removes its fragment. The card is removed for a pane above
        // details_container, or only loses its highlight otherwise. The parent then becomes
        // current, its contact selection is cleared and the keyboard hidden.
        case 1:
            if (paneId == mVideoFragmentId) {
                // video pane was closed
                mVideoFragmentId = 0;
                eventHandler.sendUnique(62);
            }

            FragmentManager fragmentManager = getSupportFragmentManager();
            Fragment paneFragment = fragmentManager.findFragmentById(paneId);
            if (paneFragment != null) {
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.remove(paneFragment);
                fragmentTransaction.commitAllowingStateLoss();
            }
            View fragmentContainer = findPaneView(paneId);
            // Panes above details_container were created dynamically and are removed from the layout;
            // lower panes stay and only lose their highlight.
            if (paneId > R.id.details_container) {
                mTabletLayout.removeView(fragmentContainer);
            } else {
                setPaneHighlight(fragmentContainer, false);
            }

            int parentContainerId = getParentPaneId(paneId);
            mCurrentFragmentId = parentContainerId;
            Fragment fragment = fragmentManager.findFragmentById(mCurrentFragmentId);
            if (fragment instanceof ContactViewFragment) {
                ((ContactViewFragment) fragment).clearSelection();
            }
            AppUtils.hideKeyboard(this);

            // to ensure go back to right pane
            updatePaneVisibility();
            break;
        // Refreshes the tab strip adapter and recomputes which pane is shown as visible.
        case 8:
            ((BaseAdapter) mTabFragment.getAdapter()).notifyDataSetChanged();
            updatePaneVisibility();
            break;
        default:
            AppLogger.debug("Unknown visibility state: " + visibilityState);
            break;
        }
    }

    /**
     * The menu visibility and the user-visible hint both follow the same flag.
     */
    public final void setFragmentVisible(Fragment fragment, boolean visible) {
        fragment.setMenuVisibility(visible);
        fragment.setUserVisibleHint(visible);
    }

    /**
     * An empty container is ignored.
     */
    public final void setFragmentVisibility(int fragmentId, boolean visible) {
        Fragment fragment = getSupportFragmentManager().findFragmentById(fragmentId);
        if (fragment != null) {
            setFragmentVisible(fragment, visible);
        }
    }

    /**
     * A highlighted card gets the content background and a left margin equal to the shadow offset,
     * which calculateWidth and computeAvailableWidth also subtract. An unhighlighted card is
     * transparent with no margin, and a null view is ignored.
     */
    public final void setPaneHighlight(View view, boolean enable) {
        if (view == null) {
            return;
        }
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
        if (enable) {
            view.setBackgroundResource(R.drawable.main_content_background);
            // reserve some space between cards
            layoutParams.leftMargin = getResources().getDimensionPixelSize(R.dimen.leftShadow_marginOffset);
        } else {
            view.setBackgroundDrawable(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
            layoutParams.leftMargin = 0;
        }
    }

    /**
     * Puts fragmentsToLoad into panes from content_container rightward in one transaction. It
     * first saves the current tab's panes, then fills existing containers up to the current pane.
     * If the list ends first, the surplus panes are hidden; otherwise the rest go into new cards
     * and the last one becomes current. A null or empty list changes nothing, not even the saved
     * cache.
     */
    public final void loadCachedFragments(int tabIndex, List<Fragment> fragmentsToLoad) {
        if (fragmentsToLoad == null || fragmentsToLoad.isEmpty()) {
            return;
        }

        AppLogger.debug("tabIndex = %d fragmentsToLoad.size=%d", tabIndex, fragmentsToLoad.size());

        // cache left fragments in current tab
        cacheFragments(mCurrentTabIndex);

        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = manager.beginTransaction();
        int fragmentId = R.id.content_container;
        Fragment currentFragment = null;

        // The video pane id is recomputed by updateVideoPane as fragments are placed.
        mVideoFragmentId = 0;

        // update tab fragments
        int useIndex = 0;
        for (; fragmentsToLoad.size() > useIndex; useIndex++) {
            AppLogger.debug("use old card for tabIndex = %d", tabIndex);

            currentFragment = fragmentsToLoad.get(useIndex);
            fragmentTransaction.replace(fragmentId, currentFragment);
            // Each placed fragment starts hidden from the user; only the last new card is made
            // visible below.
            setFragmentVisible(currentFragment, false);

            // set a special color for nearby card
            View fragmentContainer = findPaneView(fragmentId);
            setPaneHighlight(fragmentContainer, true);

            updateVideoPane(currentFragment, fragmentId);
            updateBreadCrumb(fragmentId, currentFragment, tabIndex);

            // Reuse stops after the current pane. useIndex is advanced by hand because break skips
            // the loop's own increment.
            if (fragmentId == mCurrentFragmentId) {
                fragmentId = getChildPaneId(fragmentId);
                useIndex++;
                break;
            }
            fragmentId = getChildPaneId(fragmentId);
        }

        // This list, just saved by cacheFragments, counts the filled panes up to the current one.
        // When it is longer than useIndex, the new tab ran out before the current pane. Example:
        // an old tab with three panes and a new tab with one gives useIndex 1, so hiding starts at
        // details_container.
        List<Fragment> oldTabFragments = mCachedFragments.get(mCurrentTabIndex);
        // Load old fragments for tab, if possible
        if (oldTabFragments != null && oldTabFragments.size() > useIndex) {
            fragmentTransaction.commitAllowingStateLoss();
            if (mVideoFragmentId != 0) {
                mTabletLayout.hideAnimated(fragmentId);
            } else {
                mTabletLayout.hideAnimated(fragmentId);
            }
            // executePendingTransactions applies the commit at once, so the panes hold the new
            // fragments before layout.
            manager.executePendingTransactions();
        } else {
            // create new card for new tab fragment
            for (; fragmentsToLoad.size() > useIndex; useIndex++) {
                AppLogger.debug("create new card for tabIndex = %d", tabIndex);
                // A container view is inflated only for pane ids above details_container; lower ids
                // already have their container in the layout.
                if (R.id.details_container < fragmentId) {
                    View fragmentContainer = createPaneView(fragmentId);
                    mTabletLayout.addView(fragmentContainer);
                }

                currentFragment = fragmentsToLoad.get(useIndex);
                fragmentTransaction.replace(fragmentId, currentFragment);
                setFragmentVisible(currentFragment, false);

                View fragmentContainer = findPaneView(fragmentId);
                setPaneHighlight(fragmentContainer, true);

                updateVideoPane(currentFragment, fragmentId);
                updateBreadCrumb(fragmentId, currentFragment, tabIndex);

                // mCurrentFragmentId follows each new card, so crumbs and the final state point at
                // the last one.
                mCurrentFragmentId = fragmentId; // for bread crumb
                // Go to next fragment card layout
                fragmentId = getChildPaneId(fragmentId);
            }

            if (currentFragment != null) {
                setFragmentVisible(currentFragment, true);
            }
            fragmentTransaction.commitAllowingStateLoss();

            // commit the changes unless a video pane is shown in a horizontal layout
            if (mVideoFragmentId == 0 || mTabletLayout.getOrientation() != LinearLayout.HORIZONTAL) {
                manager.executePendingTransactions();
            }

            // load fragment layout index
            mTabletLayout.setVisibleIds(getVisiblePaneIds());
        }

        updateLayoutWidths();// update two cards' width (left card will take a new width)
        mTabletLayout.requestLayout();
    }

    /**
     * Adds a crumb named after the shown group for a contact view in the contacts tab. Nothing is
     * added while a group chat runs or when there is no chat service, and a session must exist. It
     * is called for each pane as it loads, so a nested contact path builds one crumb per level.
     */
    public final void updateBreadCrumb(int fragmentId, Fragment currentFragment, int tabIndex) {
        ChatService chatService = SametimeSession.getCurrent().getChatService();
        if (chatService != null && !chatService.isInGroupChat()) {

            if (mTabTypes[tabIndex] == 2
                    && currentFragment instanceof ContactViewFragment) {
                Group group = ((ContactViewFragment) currentFragment).getCurrentGroup();
                String groupName = group.getName();
                if (!TextUtils.isEmpty(groupName)) {
                    mBreadCrumbs.addCrumb(fragmentId, groupName);
                }
            }
        }
    }
}
