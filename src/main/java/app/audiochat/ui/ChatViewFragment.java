package app.audiochat.ui;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.exifinterface.media.ExifInterface;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.prefs.ChatContentAdapter;
import app.prefs.ParticipantAdapter;
import app.prefs.PersonCardAdapter;
import app.chat.ChatCommandHandler;
import app.chat.AvCallManager;
import app.chat.ChatContentWrapper;
import app.chat.ChatListManager;
import app.chat.HistoryListener;
import app.chat.MediaEventListener;
import app.common.PermissionPrompts;
import app.log.AppLogger;
import text.bidi.BidiTextHelper;
import app.device.AppUtils;
import app.device.AvCallUtils;
import app.device.BitmapUtils;
import app.device.CallUtils;
import app.device.CircleDrawable;
import app.device.FileUtils;
import app.device.HtmlUtils;
import app.device.TranscriptManager;
import app.listeners.BuddyListManager;
import app.listeners.Group;
import app.listeners.GroupListener;
import app.listeners.Person;
import app.session.ChatService;
import app.session.SametimeSession;

import com.ibm.android.sametime.Login;
import com.ibm.android.sametime.R;
import com.ibm.android.sametime.STNotificationManager;
import com.ibm.android.sametime.SametimeApplication;
import com.ibm.android.sametime.ui.AbstractActivity;
import com.ibm.android.sametime.ui.AddContactView;
import com.ibm.android.sametime.ui.ChatDrawerMain;
import com.ibm.android.sametime.ui.ContactManager;
import com.ibm.android.sametime.ui.NwayInviteOthers;
import com.ibm.android.sametime.ui.NwayParticipants;
import com.ibm.android.sametime.ui.SametimeMain;
import com.ibm.android.sametime.util.SametimePermissionManagementActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Set;

public class ChatViewFragment extends BaseFragment implements MediaEventListener,
    AdapterView.OnItemSelectedListener, ViewTreeObserver.OnGlobalLayoutListener,
    EmoticonChooserDialog.EmoticonListener, HistoryListener, HistoryListener.ItemCallback,
    GroupListener.PersonListener, View.OnClickListener, TextView.OnEditorActionListener, TextWatcher {

  private static final int ONE_SECOND = 1000;
  private static final int REFRESH_DELAY = ONE_SECOND / 2;
  private static final int BYTES_PER_KB = 1024;
  private static final int IMAGE_SIZE = 9;

  // Request codes used by this fragment:
  // 4355 photo captured, 4356 picture selected, 4357 file selected,
  // 12289 camera permission for taking a picture, 20481 storage permission for taking a picture,
  // 16385 contacts permission for export, 24577 / 36865 audio permission for video / voice call,
  // 28673 camera permission for video call, 32769 storage permission for picking a picture,
  // 40961 storage permission for sending a file.

  // Dialog ids: 4611 send photo, 4613 chat notice, 4614 message cannot be sent, 4615 leave chat.

  // Tab indexes: 12289 chat, 12290 information, 12291 participants.

  public static ChatDialogFragment chatDialog;

  public ImageView addPhotoAlternateIcon;
  public ImageView personAddIcon;
  public ImageView groupAddIcon;
  public ImageView sendButton;
  public ImageView emoticonIcon;
  public ImageView minifiedStatusIcon;
  public ImageView minifiedPhotoView;
  public ImageView informationFlag;
  public ImageView photoView;
  public EditText chatInput;
  public Menu optionsMenu;
  public ViewTreeObserver viewTreeObserver;
  public LinearLayout inputLayout;
  public View itemDivider;
  public Button chatTabButton;
  public Button informationTabButton;
  public Button participantsTabButton;
  public LinearLayout tabbedButtonsLayout;
  public LinearLayout chatFrame;
  public View tabbedButtonsMarginTop;
  public View tabbedButtonsMarginBottom;
  public LinearLayout informationFrame;
  public ListView informationList;
  public LinearLayout participantsFrame;
  public ListView participantList;
  public PersonCardAdapter informationAdapter;
  public LinearLayout bottomBarLayout;
  public ValueAnimator bottomBarAnimator;
  public ChatContentWrapper chatWrapper;
  public boolean typingSent;
  public boolean sendOnEnter;
  public boolean inviteFinished;
  public int chatStartedBy;
  public boolean isNwayChat;
  public ChatContentAdapter chatAdapter;
  public int cameraCapability;
  public ListView historyList;
  public int orientation;
  public SwipeRefreshLayout refreshLayout;
  public boolean keyboardVisible;
  public View rootView;
  public boolean typingAllowed;
  public View bottomLayout;
  public String lastWrapperId;
  public boolean chatActive;
  public LinearLayout infoHeaderLayout;
  public LinearLayout chatHeaderLayout;
  public TextView chatTitle;
  public TextView personTitle;
  public TextView statusMessage;
  public TextView participantCount;
  public TextView infoHeaderName;
  public ImageView typingImage;
  public ImageView chatStatusIcon;
  public ImageView favoriteFlag;
  public ImageView emoticonButton;
  public ImageView addIcon;
  public ImageView addPhotoIcon;

  public static ValueAnimator animateBottomBar(
      final ChatViewFragment fragment, final int from, final int to) {
    return fragment.createHeightAnimator(from, to);
  }

  public static void finishChatFor(final ChatViewFragment fragment) {
    fragment.finishChatSession();
  }

  public static ChatDialogFragment getChatDialog() {
    return chatDialog;
  }

  public static void refreshMainActivity() {
    final SametimeMain sm = SametimeMain.getInstance();
    if (sm != null) {
      sm.updateViews();
    }
  }

  public static synchronized ChatViewFragment newInstance(final Bundle intentExtras) {
    final ChatViewFragment f = new ChatViewFragment();
    if (intentExtras != null) {
      f.setArguments(intentExtras);
    }
    return f;
  }

  public static ChatContentWrapper getChatWrapper(final ChatViewFragment handler) {
    return handler.chatWrapper;
  }

  public void toggleBottomBar() {
    if (this.bottomBarLayout.getVisibility() == View.GONE) {
      this.showBottomBar();
      this.addIcon.setImageResource(R.drawable.close_black);
    } else {
      this.hideBottomBar();
      this.addIcon.setImageResource(R.drawable.ic_plus);
    }
  }

  public final void finishChatSession() {
    final ChatContentWrapper wrapper = this.chatWrapper;
    if (wrapper != null) {
      final boolean isNWay = wrapper.isNWay();
      final Person participant = this.chatWrapper.getPerson(0);

      this.saveTranscript();

      final ChatListManager listMgr = BaseFragment.getChatListManager();
      if (listMgr != null) {
        listMgr.onChatClosed(this.chatWrapper);
      }

      this.notifyMainActivity(32);

      final SametimeSession session = SametimeSession.getCurrent();

      if (session != null && participant != null) {
        final ChatCommandHandler cmdHandler = session.getServiceManager();

        if (!isNWay) {
          if (participant.isOnline()) {
            cmdHandler.closeChat(this.chatWrapper.getChatId(), false);
          } else if (participant.isOffline()
              && cmdHandler.isListenerReady()
              && session.isConnected()) {
            cmdHandler.closeChat(participant.getId(), true);
          }
        } else {
          cmdHandler.notifyChatClosed(this.chatWrapper.getChatId());
        }
      }
      this.clearWrapper();
    }

    this.notifyMainActivity(27);
    final FragmentActivity activity = this.getActivity();
    if (activity != null) {
      activity.onBackPressed();
    }
  }

  public final void closeEmptyChat() {
    if (this.chatWrapper != null) {
      this.saveDraftText();
      final ChatListManager listMgr = BaseFragment.getChatListManager();
      if (listMgr != null && this.chatWrapper.isIdle()) {
        AppLogger.fine("closing empty chat: %s", this.chatWrapper.getChatId());
        listMgr.onChatClosed(this.chatWrapper);
      }
    }
  }

  public final void hideBottomBar() {
    final ValueAnimator animator = this.createHeightAnimator(this.bottomBarLayout.getHeight(), 0);
    animator.addListener(new Animator.AnimatorListener() {
      @Override
      public void onAnimationEnd(final Animator animation) {
        ChatViewFragment.this.bottomBarLayout.setVisibility(View.GONE);
      }

      @Override
      public void onAnimationCancel(final Animator animation) {
      }

      @Override
      public void onAnimationRepeat(final Animator animation) {
      }

      @Override
      public void onAnimationStart(final Animator animation) {
      }
    });
    animator.start();
  }

  public final void showBottomBar() {
    this.bottomBarLayout.setVisibility(View.VISIBLE);
    this.bottomBarAnimator.start();
  }

  public final void pickImageFromGallery() {
    if (PermissionPrompts.shouldPrompt(getContext(), "android.permission.WRITE_EXTERNAL_STORAGE")) {
      final Intent permissionIntent = new Intent(getActivity(), SametimePermissionManagementActivity.class);
      permissionIntent.putExtra(PermissionPrompts.permissionExtra, "android.permission.WRITE_EXTERNAL_STORAGE");
      startActivityForResult(permissionIntent, 32769);
    } else {
      this.startActivityForResult(Intent.createChooser(
          new Intent("android.intent.action.GET_CONTENT").setType("image/*"),
          this.getString(R.string.LABEL_SELECT_PICTURE)), 4356);
    }
  }

  public final String getCurrentChatId() {
    return this.getConversationId(this.getArguments());
  }

  public final void loadLatestHistory() {
    final ChatListManager listMgr = BaseFragment.getChatListManager();
    if (listMgr != null) {
      listMgr.loadLatestHistory(this.chatWrapper);
    }
  }

  public final synchronized boolean isChatActive() {
    return this.chatActive;
  }

  public ChatContentWrapper getWrapper() {
    return this.chatWrapper;
  }

  public String getConferenceId() {
    final ChatContentWrapper wrapper = this.chatWrapper;
    return wrapper != null ? wrapper.getChatId() : null;
  }

  public final void inviteOthers() {
    final ChatContentWrapper wrapper = this.chatWrapper;

    if (wrapper != null) {
      final boolean isNWay = wrapper.isNWay();
      final Person participant = this.chatWrapper.getPerson(0);
      final SametimeSession session = SametimeSession.getCurrent();

      if (session != null && participant != null) {
        final int otherCount = this.chatWrapper.countOtherParticipants();
        final String[] participantIds = new String[otherCount + 1];
        final Person self = session.getState();
        participantIds[0] = self.getId();

        if (!isNWay) {
          participantIds[1] = participant.getId();
        } else {
          final List<Person> participants = this.chatWrapper.getParticipants(false);
          for (int index = 0; index < otherCount; index++) {
            participantIds[index + 1] = participants.get(index).getId();
          }
        }

        final Intent intent = new Intent(this.getActivity(), NwayInviteOthers.class)
            .putExtra("com.ibm.android.sametime.INVITER_ID", self.getId())
            .putExtra("com.ibm.android.sametime.CONFERENCE_ID", this.chatWrapper.getChatId())
            .putExtra("com.ibm.android.sametime.JOINED_PARTICIPANTS", participantIds);

        if (isNWay) {
          intent.putExtra("com.ibm.android.sametime.TOPIC", this.chatWrapper.getSubject());
        }

        final StringBuilder builder = new StringBuilder(200);
        builder.append("Going to start NwayInviteOthers View");
        builder.append("\n\tinviter: ");
        builder.append(self.getId());
        builder.append("\n\tconference id: ");
        builder.append(this.chatWrapper.getChatId());
        builder.append("\n\tdefault topic: ");
        builder.append(isNWay ? this.chatWrapper.getSubject() : "N/A");
        builder.append("\n\tparticipants:");
        for (int i = 0; i < participantIds.length; i++) {
          builder.append(", ");
          builder.append(participantIds[i]);
        }

        AppLogger.fine(builder.toString());

        this.startActivity(intent);
      }
    }
  }

  public final void inflateBottomBar() {
    final ViewStub bottomBarStub = (ViewStub) this.rootView.findViewById(R.id.bottom_stub_layout);
    final ChatService mgr = BaseFragment.getChatService();

    if (mgr != null && mgr.isMessagingEnabled()) {
      bottomBarStub.setLayoutResource(R.layout.chatview_bottombar);
      bottomBarStub.inflate();

      this.bottomBarLayout = (LinearLayout) this.rootView.findViewById(R.id.add_bottom_layout);
      this.emoticonIcon = (ImageView) this.rootView.findViewById(R.id.add_emoticon);
      this.addIcon = (ImageView) this.rootView.findViewById(R.id.add_icon);
      this.addPhotoIcon = (ImageView) this.rootView.findViewById(R.id.add_a_photo);
      this.addPhotoAlternateIcon = (ImageView) this.rootView.findViewById(R.id.add_photo_alternate);
      this.personAddIcon = (ImageView) this.rootView.findViewById(R.id.person_add);
      this.groupAddIcon = (ImageView) this.rootView.findViewById(R.id.group_add);

      this.emoticonIcon.setOnClickListener(this);
      this.addIcon.setOnClickListener(this);
      this.addPhotoIcon.setOnClickListener(this);
      this.addPhotoAlternateIcon.setOnClickListener(this);
      this.personAddIcon.setOnClickListener(this);
      this.groupAddIcon.setOnClickListener(this);

      // Measure the hidden bottom bar once so that it can be expanded with an animation.
      this.bottomBarLayout.getViewTreeObserver().addOnPreDrawListener(
          new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
              ChatViewFragment.this.bottomBarLayout.getViewTreeObserver().removeOnPreDrawListener(this);
              ChatViewFragment.this.bottomBarLayout.setVisibility(View.GONE);

              final int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
              final int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
              ChatViewFragment.this.bottomBarLayout.measure(w, h);
              final ChatViewFragment fragment = ChatViewFragment.this;
              fragment.bottomBarAnimator = ChatViewFragment.animateBottomBar(fragment, 0,
                  fragment.bottomBarLayout.getMeasuredHeight());
              return true;
            }
          });
    } else {
      bottomBarStub.setLayoutResource(R.layout.chatview_bottombar_s9);
      bottomBarStub.inflate();
    }
  }

  public final void openParticipants() {
    final ChatContentWrapper wrapper = this.chatWrapper;
    if (wrapper != null && !wrapper.isOneToOne() && !this.isNwayChat) {
      this.startActivity(new Intent(this.getActivity(), NwayParticipants.class)
          .putExtra("WRAPPER", this.chatWrapper.getChatId()));
    }
  }

  public final void invalidateMenu() {
    final Activity activity = this.getActivity();
    if (activity != null) {
      activity.invalidateOptionsMenu();
    }
  }

  public final void updateMenu() {
    final ChatContentWrapper wrapper = this.chatWrapper;
    if (wrapper != null) {
      final Menu menu = this.optionsMenu;
      if (menu != null) {
        this.updateChatMenuItems(menu, wrapper.getPerson(0), this.chatWrapper.isNWay());
        return;
      }
    }
    AppLogger.fine("called to early, wrapper or menu field is null");
  }

  public void clearWrapper() {
    AppLogger.fine("set wrapper = null");
    this.chatWrapper = null;
  }

  public final void saveDraftText() {
    final ChatContentWrapper wrapper = this.chatWrapper;
    if (wrapper != null) {
      final boolean wasIdle = wrapper.isIdle();
      final String text = this.chatInput.getText().toString();
      if (!text.equals(this.chatWrapper.getLastContent())) {
        this.chatWrapper.setLastContent(text);
        if (wasIdle != this.chatWrapper.isIdle()) {
          this.notifyMainActivity(32);
        }
      }
    }
  }

  public void saveTranscript() {
    TranscriptManager.saveNewChatData(SametimeSession.getCurrent(), this.chatWrapper);
  }

  public final void showChatTab() {
    if (BaseFragment.isTablet) {
      final ChatContentWrapper wrapper = this.chatWrapper;
      if (wrapper != null) {
        wrapper.markStarted();

        if (!this.isNwayChat && this.chatWrapper.isOneToOne()) {
          final Person participant = this.chatWrapper.getPerson(0);
          if (participant != null && participant.getStatusStringRes() != -1 && !this.isChatAllowed()) {
            this.showDialog(4613, this.getString(participant.getStatusStringRes(),
                SametimeApplication.getBidiTextHelper().formatCurrent(participant.getName())));
          }
        }
      }

      this.chatHeaderLayout.setVisibility(View.VISIBLE);
      this.chatFrame.setVisibility(View.VISIBLE);
      this.informationFrame.setVisibility(View.GONE);
      this.participantsFrame.setVisibility(View.GONE);
      this.infoHeaderLayout.setVisibility(View.GONE);

      this.updateMenu();
      this.selectTab(this.chatTabButton);
      this.updateKeyboardVisibility();
      this.updateChatHeader();
      this.registerLayoutListener();
    }
  }

  public boolean isCurrentChat(final String chatId) {
    return chatId != null && chatId.equals(this.getCurrentChatId());
  }

  public final void showInformationTab() {
    if (BaseFragment.isTablet) {
      this.chatHeaderLayout.setVisibility(View.GONE);
      this.chatFrame.setVisibility(View.GONE);
      this.informationFrame.setVisibility(View.VISIBLE);
      this.participantsFrame.setVisibility(View.GONE);
      this.chatTitle.setVisibility(View.GONE);
      this.infoHeaderLayout.setVisibility(View.VISIBLE);

      this.updateMenu();
      this.selectTab(this.informationTabButton);
      this.unregisterLayoutListener();

      final FragmentActivity activity = this.getActivity();
      if (activity != null) {
        AppUtils.hideKeyboard(activity);
      }

      this.updateChatHeader();
    }
  }

  public final void sendRichText(final String message) {
    this.sendText(message, true);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    final ChatContentWrapper wrapper = this.chatWrapper;
    AppLogger.fine("wrapper: %s", wrapper == null ? null : wrapper.getChatId());

    this.closeEmptyChat();
    this.chatWrapper = null;

    final AvCallManager avCallManager = BaseFragment.getAvCallManager();
    if (avCallManager != null) {
      avCallManager.removeListener(this);
    }
  }

  public final void showParticipantsTab() {
    if (BaseFragment.isTablet) {
      this.chatFrame.setVisibility(View.GONE);
      this.informationFrame.setVisibility(View.GONE);
      this.participantsFrame.setVisibility(View.VISIBLE);

      this.updateMenu();
      this.selectTab(this.participantsTabButton);
      this.unregisterLayoutListener();

      final FragmentActivity activity = this.getActivity();
      if (activity != null) {
        AppUtils.hideKeyboard(activity);
      }

      this.updateChatHeader();
    }
  }

  public final void sendPlainText(final String message) {
    this.sendText(message, false);
  }

  public final void pickFileFromDevice() {
    if (PermissionPrompts.shouldPrompt(getContext(), "android.permission.WRITE_EXTERNAL_STORAGE")) {
      final Intent permissionIntent = new Intent(getActivity(), SametimePermissionManagementActivity.class);
      permissionIntent.putExtra(PermissionPrompts.permissionExtra, "android.permission.WRITE_EXTERNAL_STORAGE");
      startActivityForResult(permissionIntent, 40961);
    } else {
      this.startActivityForResult(Intent.createChooser(
          new Intent("android.intent.action.GET_CONTENT").setType("*/*"),
          this.getString(R.string.LABEL_SELECT_FILE)), 4357);
    }
  }

  public final void openSametimeTarget(final String target) {
    final FragmentActivity activity = this.getActivity();
    if (activity instanceof SametimeMain && target != null) {
      ((SametimeMain) activity).selectListItem(target);
    }
  }

  public void sendPhoto() {
    final String path = BitmapUtils.copyPhotoToCache();
    if (path != null) {
      this.sendRichText("<img src=\"" + path + "\"/>");
    }
  }

  public final void updatePhoto(final Person person) {
    if (this.getSametimePreferences().isDisplayContactsPhoto()) {
      if (BaseFragment.isTablet) {
        this.minifiedPhotoView.setImageDrawable(
            BitmapUtils.createContactDrawable(this.getActivity(), person, IMAGE_SIZE));
      }
      this.photoView.setImageDrawable(BitmapUtils.createContactDrawable(this.getActivity(), person, IMAGE_SIZE));
    } else {
      final Activity activity = this.getActivity();
      if (activity != null) {
        final Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(),
            R.drawable.nophoto_contactlist);
        if (BaseFragment.isTablet) {
          this.minifiedPhotoView.setImageDrawable(new CircleDrawable(activity,
              BitmapUtils.scaleToScreen(bitmap, IMAGE_SIZE)));
        }
        this.photoView.setImageDrawable(new CircleDrawable(activity,
            BitmapUtils.scaleToScreen(bitmap, IMAGE_SIZE)));
      }
    }
  }

  public final void sendMessageFromInput() {
    final SametimeSession session = SametimeSession.getCurrent();

    if (session == null || !session.isConnected()) {
      this.showDialog(4614, this.getString(R.string.CONNECTIVITY_ERROR_STATUS));
      return;
    }

    if (!this.sendOnEnter) {
      final Person person = this.chatWrapper.getPerson(0);
      if (person != null) {
        final int resourceId = person.getStatusStringRes();
        if (resourceId != -1) {
          this.showDialog(4613, this.getString(resourceId,
              SametimeApplication.getBidiTextHelper().formatCurrent(person.getName())));
        }
      }
    } else {
      SametimeApplication.getBidiTextHelper();
      this.sendPlainText(BidiTextHelper.wrapEditText(this.chatInput));
      STNotificationManager.getInstance().stopSpeaking();
    }
  }

  @Override
  public void onActivityCreated(final Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    final Activity activity = this.getActivity();
    if (activity != null) {
      this.chatAdapter = new ChatContentAdapter(this, activity);
      this.historyList = (ListView) this.rootView.findViewById(R.id.chat_history);
      this.historyList.setAdapter(this.chatAdapter);
      this.historyList.setFastScrollEnabled(false);

      // 8194: a camera app is available, 8195: none
      this.cameraCapability = 8195;
      final List<ResolveInfo> lst = activity.getPackageManager().queryIntentActivities(
          new Intent(MediaStore.ACTION_IMAGE_CAPTURE), PackageManager.MATCH_DEFAULT_ONLY);
      if (lst != null && !lst.isEmpty()) {
        this.cameraCapability = 8194;
      }

      activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    } else {
      AppLogger.fine("ChatViewFragment.onActivityResult, null activity, cannot determine camera status");
    }

    final Bundle rawExtras = this.getArguments();
    if (savedInstanceState != null && rawExtras != null) {
      rawExtras.putAll(savedInstanceState);
    }

    this.orientation = this.getResources().getConfiguration().orientation;
    this.setHasOptionsMenu(true);
  }

  @Override
  public void onPause() {
    super.onPause();
    AppUtils.resetActivityWindow(this.getActivity());
    this.unregisterLayoutListener();
    this.saveTranscript();
    this.saveDraftText();
  }

  /**
   * Re-evaluates whether the soft keyboard is showing.
   *
   * @return true if the keyboard visibility changed
   */
  public final boolean updateKeyboardVisibility() {
    final boolean oldVal = this.keyboardVisible;
    this.keyboardVisible = AppUtils.isKeyboardShowing(this.rootView, oldVal);
    return oldVal != this.keyboardVisible;
  }

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    AppLogger.fine("savedInstanceState: %s", savedInstanceState);

    if (savedInstanceState != null) {
      this.lastWrapperId = savedInstanceState.getString("LASTWRAPPERID");
      this.inviteFinished = savedInstanceState.getBoolean("NWAY_INVITE_FINISHED", false);
    }

    this.sendOnEnter = true;
    this.chatStartedBy = -1;
    this.orientation = 0;

    final AvCallManager avCallManager = BaseFragment.getAvCallManager();
    if (avCallManager != null) {
      avCallManager.addListener(this);
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    STNotificationManager.clearChatNotification();
    final Activity activity = this.getActivity();

    if (activity != null) {
      activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);
    }

    this.sendMessage(35);
    this.chatInput.requestFocus();
    this.updateMenu();
    this.refreshOptionsMenu();
    this.setChatActive(false);
  }

  public final void updateTypingAllowed() {
    final boolean allowed = this.isChatAllowed();
    if (this.typingAllowed != allowed) {
      this.typingAllowed = allowed;
      this.updateContent();
    }
  }

  public final void showTab(final int tabIndex) {
    if (tabIndex == 12290) {
      this.showInformationTab();
    } else if (tabIndex == 12291) {
      this.showParticipantsTab();
    } else {
      this.showChatTab();
    }
  }

  @Override
  public void onStart() {
    super.onStart();

    final SametimeSession session = BaseFragment.getSession();
    final Activity activity = this.getActivity();

    if (session == null && activity != null) {
      AppLogger.fine("session null, go to login screen");
      STNotificationManager.clearChatNotification();

      this.startActivity(new Intent().setClass(activity, Login.class)
          .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
      activity.finish();
      return;
    }

    final Bundle newArgs = this.getArguments();
    if (newArgs != null) {
      if (!this.isChatActive()) {
        this.startChatFromArgs(newArgs);
      } else if (BaseFragment.isTablet) {
        this.showTab(newArgs.getInt("TABINDEX", 12289));
      }
    }

    final BuddyListManager convMgr = BaseFragment.getContactList();
    if (convMgr != null) {
      convMgr.addListener(this);
    }

    final ChatListManager listMgr = BaseFragment.getChatListManager();
    if (listMgr != null) {
      listMgr.addListener(this);
    }

    if (this.chatStartedBy == 0) {
      final ChatContentWrapper wrapper = this.chatWrapper;
      if (wrapper != null && !wrapper.isNWay() && session != null) {
        final Person participant = this.chatWrapper.getPerson(0);
        if (participant != null) {
          if (participant.isOnline() && this.chatWrapper.isParticipantClosed()) {
            session.getServiceManager().openChat(participant.getId(), false);
            this.chatWrapper.setParticipantClosed(false);
          } else if (this.isChatAllowed() && this.chatWrapper.isNotifyEnabled()) {
            session.getServiceManager().openChat(participant.getId(), true);
            this.chatWrapper.setNotifyEnabled(false);
          }
        }
      }
    }
    this.updateTypingAllowed();
  }

  public final void setupNwayView() {
    final LinearLayout layout = this.inputLayout;
    if (layout != null) {
      layout.setVisibility(View.GONE);
    }

    if (BaseFragment.isTablet) {
      final boolean isNWay = this.chatWrapper.isNWay();
      this.tabbedButtonsLayout.setVisibility(isNWay ? View.VISIBLE : View.GONE);
      this.tabbedButtonsMarginTop.setVisibility(isNWay ? View.VISIBLE : View.GONE);
      this.tabbedButtonsMarginBottom.setVisibility(isNWay ? View.VISIBLE : View.GONE);
      this.itemDivider.setVisibility(isNWay ? View.GONE : View.VISIBLE);
      this.informationFrame.setVisibility(View.GONE);
      this.participantsFrame.setVisibility(View.GONE);
      this.infoHeaderLayout.setVisibility(View.GONE);
      this.chatFrame.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public void setUserVisibleHint(final boolean flag) {
    super.setUserVisibleHint(flag);
  }

  @Override
  public void onStop() {
    final BuddyListManager convMgr = BaseFragment.getContactList();
    if (convMgr != null) {
      convMgr.removeListener(this);
    }
    final ChatListManager listMgr = BaseFragment.getChatListManager();
    if (listMgr != null) {
      listMgr.removeListener(this);
    }
    super.onStop();
  }

  public final void setupRefreshLayout() {
    this.refreshLayout = (SwipeRefreshLayout) this.rootView.findViewById(R.id.pullToRefresh);
    final ChatService mgr = BaseFragment.getChatService();

    if (mgr != null && mgr.isMessagingEnabled()) {
      this.refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
          ChatViewFragment.this.refreshLayout.setRefreshing(true);

          new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
              final SametimeSession session = SametimeSession.getCurrent();

              if (ChatViewFragment.this.chatWrapper != null && session != null) {
                session.getChatListManager().loadBackwardHistory(ChatViewFragment.this.chatWrapper);
              }
              ChatViewFragment.this.refreshLayout.setRefreshing(false);
            }
          }, REFRESH_DELAY);
        }
      });
    } else {
      this.refreshLayout.setEnabled(false);
    }
  }

  public boolean isTypingAllowed() {
    return this.typingAllowed;
  }

  public final void setHeaderVisibility(final boolean show) {
    final int visibility = show ? View.VISIBLE : View.GONE;
    final ChatService mgr = BaseFragment.getChatService();

    if (mgr != null && !mgr.isMessagingEnabled()) {
      this.photoView.setVisibility(visibility);
    }

    this.chatStatusIcon.setVisibility(visibility);
    this.statusMessage.setVisibility(visibility);

    if (BaseFragment.isTablet) {
      final TextView title = this.personTitle;
      if (title != null) {
        title.setVisibility(visibility);
      }
    }

    if (show) {
      this.participantCount.setVisibility(View.GONE);
    } else {
      this.favoriteFlag.setVisibility(View.GONE);
    }
  }

  /**
   * Whether an offline message may be sent to the one-to-one participant.
   */
  public final boolean isChatAllowed() {
    final SametimeSession session = BaseFragment.getSession();
    final ChatContentWrapper wrapper = this.chatWrapper;
    boolean allowed = false;

    if (wrapper != null && session != null) {
      final Person participant = wrapper.getPerson(0);
      if (participant != null
          && session.getServiceManager().isListenerReady()
          && !this.chatWrapper.isNWay()
          && session.isConnected()
          && participant.isOffline()) {
        allowed = true;
      }
    }

    return allowed;
  }

  public final void setInputVisibility(final boolean inputDisabled) {
    if (!this.isNwayChat) {
      this.bottomLayout.setVisibility(View.VISIBLE);
      this.sendOnEnter = !inputDisabled;
    } else {
      this.bottomLayout.setVisibility(View.GONE);
    }
  }

  public final void registerLayoutListener() {
    if (BaseFragment.isTablet
        && this.orientation == Configuration.ORIENTATION_LANDSCAPE) {
      final ViewTreeObserver treeObserver = this.rootView.getViewTreeObserver();
      final ViewTreeObserver current = this.viewTreeObserver;
      if (current != treeObserver) {
        this.removeLayoutListener(current);
        this.viewTreeObserver = treeObserver;
        if (treeObserver.isAlive()) {
          treeObserver.addOnGlobalLayoutListener(this);
        }
      }
    }
  }

  public final void sendTypingState(final boolean typing) {
    AppLogger.fine("ChatViewFragment about to send typing");
    final SametimeSession session = SametimeSession.getCurrent();
    if (session != null && this.chatWrapper != null && typing != this.typingSent) {
      this.typingSent = typing;
      final ChatCommandHandler cmdHandler = session.getServiceManager();
      final String chatId = this.chatWrapper.getChatId();
      if (this.chatWrapper.isOneToOne()) {
        final Person person = this.chatWrapper.getPerson(0);
        if (person != null && person.isOnline()) {
          cmdHandler.sendTypingToUser(chatId, this.typingSent);
        }
      } else {
        cmdHandler.sendNwayTyping(chatId, this.typingSent);
      }
    }
  }

  public final void unregisterLayoutListener() {
    final ViewTreeObserver observer = this.viewTreeObserver;
    if (observer != null) {
      this.removeLayoutListener(observer);
      this.viewTreeObserver = null;
    }
  }

  @Override
  public void onClick(final View view) {
    final ChatContentWrapper wrapper = this.chatWrapper;
    if (wrapper != null) {
      final Person person = wrapper.getPerson(0);

      if (view == this.sendButton) {
        this.sendMessageFromInput();
      } else if (view == this.chatTitle || view == this.photoView || view == this.minifiedPhotoView) {
        this.openParticipants();
      } else if (view == this.chatTabButton) {
        this.showChatTab();
      } else if (view == this.informationTabButton) {
        this.showInformationTab();
      } else if (view == this.participantsTabButton) {
        this.showParticipantsTab();
      } else if (view == this.emoticonIcon) {
        final FragmentManager fm = this.getFragmentManager();
        if (fm != null) {
          EmoticonChooserDialog.newInstance(this).show(fm, "dialog");
        }
      } else if (view == this.emoticonButton) {
        final FragmentManager fm = this.getFragmentManager();
        if (fm != null) {
          EmoticonChooserDialog.newInstance(this).show(fm, "dialog");
        }
      } else if (view == this.addIcon) {
        this.toggleBottomBar();
      } else if (view == this.addPhotoIcon) {
        if (PermissionPrompts.shouldPrompt(getContext(), "android.permission.CAMERA")) {
          final Intent permissionIntent = new Intent(getActivity(), SametimePermissionManagementActivity.class);
          permissionIntent.putExtra(PermissionPrompts.permissionExtra, "android.permission.CAMERA");
          startActivityForResult(permissionIntent, 12289);
        } else {
          this.takePicture();
        }
      } else if (view == this.addPhotoAlternateIcon) {
        this.pickImageFromGallery();
      } else if (view == this.personAddIcon) {
        if (person != null) {
          try {
            this.startActivity(new Intent(this.getActivity(), AddContactView.class)
                .putExtra("com.ibm.android.sametime.CONTACT_ID", person.getId())
                .putExtra("com.ibm.android.sametime.CONTACT_NAME", person.getName()));
          } catch (final Exception e) {
            AppLogger.error(e, "exception during start add contact");
          }
        }
      } else if (view == this.groupAddIcon) {
        this.inviteOthers();
      }
    }
  }

  @Override
  public void onConfigurationChanged(final Configuration config) {
    super.onConfigurationChanged(config);
    final int newOrientation = config.orientation;
    if (this.orientation != newOrientation) {
      this.orientation = newOrientation;
      this.updateKeyboardVisibility();
      this.updateChatHeader();
      this.registerLayoutListener();
      this.chatInput.setMaxHeight(this.getResources().getDimensionPixelSize(R.dimen.chatInputMaxHeight));
    }
  }

  @Override
  public boolean onEditorAction(final TextView view, final int actionId, final KeyEvent keyEvent) {
    if (view == this.chatInput && (actionId == EditorInfo.IME_ACTION_SEND
        || keyEvent != null
            && keyEvent.getAction() == KeyEvent.ACTION_DOWN
            && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER
            && !keyEvent.isShiftPressed())) {
      this.sendMessageFromInput();
      return true;
    }
    return false;
  }

  @Override
  public void onGlobalLayout() {
    if (this.updateKeyboardVisibility()) {
      this.updateChatHeader();
      this.historyList.setSelection(this.historyList.getCount() - 1);
    }
  }

  @Override
  public void onItemSelected(final AdapterView parent, final View v, final int position, final long id) {
    AppLogger.fine("position: %d", position);
    final ChatListManager mgr = BaseFragment.getChatListManager();

    if (BaseFragment.isTablet && !this.isNwayChat && mgr != null) {
      final ChatContentWrapper selectedWrapper = mgr.getChatAt(position);

      if (selectedWrapper != null) {
        final String selectedWrapperKey = this.getCurrentChatId();

        if (!selectedWrapper.getChatId().equals(selectedWrapperKey)) {
          this.closeEmptyChat();

          final FragmentActivity activity = this.getActivity();
          if (activity instanceof SametimeMain) {
            final Bundle newArgs = new Bundle();
            newArgs.putInt("com.ibm.android.sametime.TARGET", selectedWrapper.isStarted() ? 54 : 55);
            newArgs.putString("com.ibm.android.sametime.PERSON_ID", selectedWrapper.getChatId());
            ((SametimeMain) activity).handleViewSwitch(newArgs);
          }
        } else {
          this.openSametimeTarget(selectedWrapperKey);
        }
      }
    }
  }

  @Override
  public void onTextChanged(final CharSequence text, final int start, final int before, final int count) {
    this.sendTypingState(text.length() > 0);
  }

  public final void setPending(final boolean flag) {
    final ChatContentWrapper wrapper = this.chatWrapper;
    if (wrapper != null) {
      wrapper.setPending(flag);
    }
    this.updateTypingImage(flag);
  }

  public final void setupGroupChatTabs() {
    if (BaseFragment.isTablet) {
      final Group group = new Group("\u0001groupChat");
      group.addPersons(this.chatWrapper.getParticipants(this.isNwayChat));

      final ParticipantAdapter participantAdapter = new ParticipantAdapter(
          this.getActivity(), group, this.chatWrapper);
      this.participantList.setAdapter(participantAdapter);
      this.participantList.setOnItemClickListener(participantAdapter);
      this.participantList.setVisibility(View.VISIBLE);
      participantAdapter.notifyDataSetChanged();

      this.chatTabButton.setText(R.string.CHAT_TAB_GROUP_CHAT);
      this.informationTabButton.setVisibility(View.GONE);
      this.participantsTabButton.setVisibility(View.VISIBLE);

      if (this.informationFrame.getVisibility() == View.VISIBLE) {
        this.chatHeaderLayout.setVisibility(View.VISIBLE);
        this.chatFrame.setVisibility(View.VISIBLE);
        this.informationFrame.setVisibility(View.GONE);
        this.infoHeaderLayout.setVisibility(View.GONE);
        this.participantsFrame.setVisibility(View.GONE);
        this.selectTab(this.chatTabButton);
      }
    }
  }

  public final synchronized void setChatActive(final boolean flag) {
    this.chatActive = flag;
  }

  public final void setupSingleChatTabs() {
    if (BaseFragment.isTablet) {
      this.tabbedButtonsLayout.setVisibility(View.VISIBLE);
      this.itemDivider.setVisibility(View.GONE);
      this.chatTabButton.setText(R.string.CHAT_TAB_CHAT);
      this.informationTabButton.setVisibility(View.VISIBLE);
      this.participantsTabButton.setVisibility(View.GONE);

      if (this.participantsFrame.getVisibility() == View.VISIBLE) {
        this.chatFrame.setVisibility(View.VISIBLE);
        this.informationFrame.setVisibility(View.GONE);
        this.participantsFrame.setVisibility(View.GONE);
        this.selectTab(this.chatTabButton);
      }
    }
  }

  public final void updateTypingImage(final boolean isPending) {
    if (this.typingImage != null) {
      // hidden while the keyboard covers the landscape layout of the tabbed view
      final boolean visible = isPending
          && (!this.keyboardVisible
              || this.orientation != Configuration.ORIENTATION_LANDSCAPE
              || !BaseFragment.isTablet);
      this.typingImage.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
  }

  public final void takePicture() {
    AppLogger.traceEntry();

    if (PermissionPrompts.shouldPrompt(getContext(), "android.permission.WRITE_EXTERNAL_STORAGE")) {
      final Intent permissionIntent = new Intent(getActivity(), SametimePermissionManagementActivity.class);
      permissionIntent.putExtra(PermissionPrompts.permissionExtra, "android.permission.WRITE_EXTERNAL_STORAGE");
      startActivityForResult(permissionIntent, 20481);
    } else {
      final File takenPic = BitmapUtils.cacheJpegFile("snapped");

      final Uri modifiedUri = app.common.AppUtils.getFileUri(getContext(),
          "com.ibm.android.sametime.integration.cp.fileprovider", takenPic);

      final Intent dataIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
          .putExtra(MediaStore.EXTRA_OUTPUT, modifiedUri);

      try {
        this.startActivityForResult(dataIntent, 4355);
      } catch (final Exception e) {
        AppLogger.error(e, "ChatViewFragment.takePicture");
      }
    }
  }

  public final void updateChatHeader() {
    if (this.chatWrapper != null && this.isAdded()) {
      this.updateTypingImage(this.chatWrapper.isPending());

      if (BaseFragment.isTablet) {
        if (this.chatFrame.getVisibility() == View.VISIBLE) {
          this.updateMinifiedHeader();
          return;
        }
        if (this.chatWrapper.isOneToOne()) {
          final Person person = this.chatWrapper.getPerson(0);
          if (person != null) {
            this.informationFlag.setVisibility(person.isWatched() ? View.VISIBLE : View.GONE);
          }
        }
        this.tabbedButtonsMarginTop.setVisibility(View.VISIBLE);
        this.tabbedButtonsMarginBottom.setVisibility(View.VISIBLE);
      }

      if (this.chatWrapper.isOneToOne()) {
        this.setHeaderVisibility(true);

        final Person person = this.chatWrapper.getPerson(0);

        if (person != null) {
          this.chatTitle.setText(person.getName2());
          this.favoriteFlag.setVisibility(person.isWatched() ? View.VISIBLE : View.GONE);

          if (BaseFragment.isTablet) {
            this.infoHeaderName.setText(person.getName2());
            this.minifiedStatusIcon.setVisibility(View.GONE);
            this.minifiedPhotoView.setVisibility(View.GONE);

            final String title = person.getTitle();
            this.personTitle.setText(title == null ? "" : title);
          }
          final int presence = person.getPresence();

          if (!this.isNwayChat) {
            final Drawable statusIcon = AppUtils.getStatusDrawable(presence, false, false,
                this.getActivity());
            this.chatStatusIcon.setImageDrawable(statusIcon);
            this.chatStatusIcon.setVisibility(View.VISIBLE);

            final String statusText = person.getStatusMessage();
            if (HtmlUtils.hasNonWhitespace(statusText)) {
              this.statusMessage.setText(statusText);
              this.statusMessage.setVisibility(View.VISIBLE);
            } else {
              this.statusMessage.setVisibility(View.GONE);
            }
          } else {
            this.chatStatusIcon.setVisibility(View.GONE);
            this.statusMessage.setVisibility(View.GONE);
            if (BaseFragment.isTablet) {
              this.personTitle.setVisibility(View.GONE);
              this.minifiedStatusIcon.setVisibility(View.GONE);
              this.infoHeaderLayout.setVisibility(View.GONE);
            }
          }

          final SametimeSession session = BaseFragment.getSession();

          if (session != null) {
            this.setInputVisibility(this.isNwayChat
                || person.isOffline() && !session.getServiceManager().isListenerReady()
                || person.isBusy()
                || !session.isConnected());
          } else {
            this.setInputVisibility(true);
          }
        } else {
          AppLogger.fine("ChatViewFragment.updateChatHeaderStatus null participant");
        }
      } else {
        this.setupGroupChatTabs();
        this.setHeaderVisibility(false);
        final ChatService mgr = BaseFragment.getChatService();
        if (mgr != null && !mgr.isMessagingEnabled()) {
          final ImageView minified = this.minifiedPhotoView;
          if (minified != null) {
            minified.setVisibility(View.GONE);
          }
        }

        final ImageView statusIcon = this.minifiedStatusIcon;
        if (statusIcon != null) {
          statusIcon.setVisibility(View.GONE);
        }

        this.chatTitle.setText(this.chatWrapper.getSubject());

        if (this.isNwayChat) {
          this.participantCount.setVisibility(View.GONE);
          this.setInputVisibility(true);
        } else {
          this.participantCount.setVisibility(View.VISIBLE);

          final int count = this.chatWrapper.countOtherParticipants() + 1;
          this.participantCount.setText(this.getString(R.string.CHAT_HEADER_PARTICIPANTS_COUNT, count));

          this.setInputVisibility(false);
        }
      }
    }
  }

  public final void handleInvite(final Bundle args) {
    final SametimeSession session = SametimeSession.getCurrent();
    if (session == null) {
      return;
    }
    final String inviteeId = args.getString("com.ibm.android.sametime.INVITEE_ID");

    if (!this.inviteFinished && !TextUtils.isEmpty(inviteeId)) {
      this.inviteFinished = true;
      args.putString("com.ibm.android.sametime.INVITEE_ID", null);

      final String participantId = args.getString("com.ibm.android.sametime.PERSON_ID");
      final String topic = args.getString("com.ibm.android.sametime.TOPIC");

      AppLogger.fine("participantId = %s, inviteeId = %s , nwayTopic = %s", participantId, inviteeId, topic);

      final ChatCommandHandler cmdHandler = session.getServiceManager();
      final BuddyListManager convMgr = session.getConversations();

      if (this.chatWrapper.isOneToOne()) {
        final ChatListManager listMgr = session.getChatListManager();

        AppLogger.fine("single chat: isParticipantClosed: %b", this.chatWrapper.isParticipantClosed());

        if (this.chatWrapper.isParticipantClosed()) {
          cmdHandler.inviteToChat(true, session.getState().getId(), topic,
              inviteeId + "|" + participantId);

          final Person contact = convMgr.getContact(inviteeId);
          this.chatWrapper.selectParticipant(contact);
          this.chatWrapper.beginNWayChat(topic, topic, false);
          this.setupGroupChatTabs();
        } else {
          cmdHandler.inviteToChat(true, this.chatWrapper.getChatId(), topic, inviteeId);

          final Person contact = convMgr.getContact(inviteeId);
          this.chatWrapper.selectParticipant(contact);

          final Person firstParticipant = this.chatWrapper.getPerson(0);
          if (firstParticipant != null) {
            listMgr.onUpgradedToConf(firstParticipant.getId(), firstParticipant.getName(), topic, topic);
          }
          this.setupGroupChatTabs();
        }
        listMgr.setPendingChat(this.chatWrapper);
      } else {
        AppLogger.fine("group chat: inviteOthers");

        cmdHandler.inviteToChat(false, this.chatWrapper.getChatId(), topic, inviteeId);

        final Person contact = convMgr.getContact(inviteeId);
        this.chatWrapper.selectParticipant(contact);
      }
    }
  }

  @SuppressLint("SimpleDateFormat")
  public final void updateContent() {
    if (!this.isAdded()) {
      return;
    }

    AppLogger.fine("updating content");

    if (this.chatWrapper.isOneToOne()) {
      this.updatePhoto(this.chatWrapper.getPerson(0));
    } else {
      this.setGroupPhoto();
    }

    this.updateChatHeader();
    this.sendMessage(35);

    if (this.getSametimePreferences().isEnableTranscripts() && !this.isNwayChat
        && this.chatWrapper.getNewChats().isEmpty()
        && !this.chatWrapper.isHistoryLoaded()) {
      AppLogger.fine("reload history by listMgr.reloadTranscript");
      TranscriptManager.reloadTranscript(this.chatWrapper);
    }

    final ChatService mgr = BaseFragment.getChatService();

    if (mgr != null && mgr.isMessagingEnabled() && this.chatWrapper.getChatCount() < 10) {
      this.loadLatestHistory();
    }

    final Bundle args = this.getArguments();
    if (args != null) {
      final String initialMessage = args.getString("INITIALMESSAGE");
      AppLogger.fine("initial message: %s", initialMessage);

      if (!TextUtils.isEmpty(initialMessage)) {
        if (args.getBoolean("AUTOSENDINITIALMESSAGE", false)) {
          final String text = HtmlUtils.replaceAll(initialMessage, "\n", "<br>");
          this.chatWrapper.startChat(text);
          BaseFragment.getSession().getServiceManager().sendMessageTo(this.chatWrapper.getChatId(), text, false);
          this.sendMessage(14);
        } else {
          this.chatInput.setText(initialMessage);
        }
      }
    }
  }

  public final String getConversationId(final Bundle bundle) {
    if (bundle != null) {
      final String conferenceId = bundle.getString("com.ibm.android.sametime.CONFERENCE_ID");
      return conferenceId == null ? bundle.getString("com.ibm.android.sametime.PERSON_ID") : conferenceId;
    }
    return null;
  }

  public final void setGroupPhoto() {
    final Activity activity = this.getActivity();

    if (activity != null) {
      final Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.no_photo_group);

      if (BaseFragment.isTablet) {
        this.minifiedPhotoView.setImageDrawable(new CircleDrawable(activity,
            BitmapUtils.scaleToScreen(bitmap, IMAGE_SIZE)));
      }

      this.photoView.setImageDrawable(new CircleDrawable(activity,
          BitmapUtils.scaleToScreen(bitmap, IMAGE_SIZE)));
    }
  }

  public boolean isCurrentWrapper(final Bundle args) {
    return this.isCurrentChat(this.getConversationId(args));
  }

  public final void updateMinifiedHeader() {
    final ImageView flag = this.favoriteFlag;
    if (flag != null) {
      flag.setVisibility(View.GONE);
    }
    this.personTitle.setVisibility(View.GONE);
    this.chatStatusIcon.setVisibility(View.GONE);
    this.statusMessage.setVisibility(View.GONE);

    if (this.orientation == Configuration.ORIENTATION_LANDSCAPE) {
      this.tabbedButtonsMarginTop.setVisibility(View.GONE);
      this.tabbedButtonsMarginBottom.setVisibility(View.GONE);
    }

    if (this.chatWrapper.isOneToOne()) {
      final Person person = this.chatWrapper.getPerson(0);

      if (person != null) {
        final int presence = person.getPresence();

        this.minifiedPhotoView.setVisibility(View.VISIBLE);
        this.chatTitle.setVisibility(View.VISIBLE);
        this.chatTitle.setText(person.getName2());

        final Drawable icon = AppUtils.getStatusDrawable(presence, false, false, this.getActivity());

        this.minifiedStatusIcon.setVisibility(View.VISIBLE);
        this.minifiedStatusIcon.setImageDrawable(icon);
        this.participantCount.setVisibility(View.GONE);

        this.favoriteFlag.setVisibility(person.isWatched() ? View.VISIBLE : View.GONE);

        final SametimeSession session = BaseFragment.getSession();

        if (session != null) {
          this.setInputVisibility(this.isNwayChat
              || person.isOffline() && !session.getServiceManager().isListenerReady()
              || person.isBusy()
              || !session.isConnected());
        } else {
          this.setInputVisibility(true);
        }

        final String statusText = person.getStatusMessage();
        if (HtmlUtils.hasNonWhitespace(statusText)) {
          this.statusMessage.setText(statusText);
          this.statusMessage.setVisibility(View.VISIBLE);
        } else {
          this.statusMessage.setVisibility(View.GONE);
        }
      } else {
        AppLogger.fine("ChatViewFragment.updateMinifiedChatHeaderStatus participant is null");
      }
    } else {
      this.setupGroupChatTabs();
      this.minifiedPhotoView.setVisibility(View.VISIBLE);
      this.minifiedStatusIcon.setVisibility(View.GONE);
      this.chatTitle.setVisibility(View.VISIBLE);
      this.chatTitle.setText(this.chatWrapper.getSubject());

      if (this.isNwayChat) {
        this.participantCount.setVisibility(View.GONE);
      } else {
        this.participantCount.setVisibility(View.VISIBLE);

        final int count = this.chatWrapper.countOtherParticipants() + 1;
        this.participantCount.setText(this.getString(R.string.CHAT_HEADER_PARTICIPANTS_COUNT, count));
      }

      this.setInputVisibility(this.isNwayChat);
    }
  }

  public final void setupChatView(final Bundle args) {
    final LinearLayout layout = this.inputLayout;
    if (layout != null) {
      layout.setVisibility(View.VISIBLE);

      final ChatService mgr = BaseFragment.getChatService();
      if (mgr != null && mgr.isMessagingEnabled()) {
        this.inputLayout.setVisibility(View.GONE);
      }
    }

    final EditText input = this.chatInput;
    if (input != null) {
      input.setText(this.chatWrapper.getLastContent());
    }

    if (BaseFragment.isTablet) {
      this.tabbedButtonsLayout.setVisibility(View.VISIBLE);
      this.itemDivider.setVisibility(View.GONE);

      if (this.chatWrapper.isOneToOne()) {
        this.setupSingleChatTabs();
      } else {
        this.setupGroupChatTabs();
      }

      this.showTab(args.getInt("TABINDEX", 12289));

      final Person person = this.chatWrapper.getPerson(0);
      final Person cardPerson = person == null ? BaseFragment.getLocalPerson() : person;
      this.informationAdapter = new PersonCardAdapter(this, cardPerson);
      this.informationList.setAdapter(this.informationAdapter);
      AppUtils.fitListViewHeight(this.informationList);
      this.informationList.setOnItemClickListener(this.informationAdapter);
      this.sendMessage(8);
    }
  }

  public void onNewArguments(final Bundle newArgs) {
    AppLogger.fine("newArgs = %s", newArgs);

    if (newArgs != null) {
      final Bundle args = this.getArguments();
      if (args != null) {
        args.clear();
        args.putAll(newArgs);
      } else {
        this.setArguments(newArgs);
      }

      this.inviteFinished = false;

      if (!this.isChatActive()) {
        this.startChatFromArgs(newArgs);
      }
    }
  }

  public final void startChatFromArgs(final Bundle args) {
    this.setChatActive(true);
    final ChatListManager listMgr = BaseFragment.getChatListManager();
    if (listMgr == null) {
      return;
    }

    this.chatStartedBy = args.getInt("WRAPPER", 0);
    this.isNwayChat = this.chatStartedBy >= 17;

    AppLogger.fine("chatStartedBy: %d", this.chatStartedBy);

    if (this.isNwayChat) {
      this.chatWrapper = listMgr.getConferenceChat();
    } else {
      this.chatWrapper = this.findWrapper(listMgr, args);
    }

    if (this.chatWrapper != null && this.chatAdapter != null) {
      if (this.isNwayChat) {
        this.setupNwayView();
      } else {
        this.handleInvite(args);
        this.setupChatView(args);
      }

      this.chatAdapter.setConversation(this.chatWrapper);
      this.updateContent();
      this.typingSent = false;
      this.updateTypingImage(this.chatWrapper.isPending());

      if (this.chatWrapper.countOtherParticipants() > 0) {
        final Person person = this.chatWrapper.getPerson(0);
        if (person != null && person.isPlaceholder()) {
          person.requestUpdate();
        }
      }
    } else {
      AppLogger.fine("possible crash issue here: wrapper: %s, chatAdapter: %s",
          this.chatWrapper, this.chatAdapter);
      this.chatTitle.setText(R.string.LABEL_APP_CHAT);
    }
  }

  public void sendFile(final Uri uri) {
    if (uri != null) {
      final String scheme = uri.getScheme();
      final Activity activity = this.getActivity();
      String fileName = null;
      String type;
      File file;
      boolean tempFile = false;
      if (scheme != null && scheme.equals("content") && activity != null) {
        type = activity.getContentResolver().getType(uri);
        final String path = FileUtils.getFilePathFromUri(uri, this.getActivity());
        if (path != null) {
          file = new File(path);
        } else {
          fileName = FileUtils.getFileName(uri, this.getActivity());
          final String path2 = FileUtils.getFilePathFromUri(uri, this.getActivity());
          if (path2 != null) {
            file = new File(path2);
          } else {
            file = this.copyToTempFile(uri);
            tempFile = true;
          }
        }
      } else {
        file = new File(uri.getPath());
        type = null;
      }

      if (file != null) {
        if (fileName == null) {
          fileName = file.getName();
        }
        if (type == null) {
          type = FileUtils.getMimeType(fileName);
        }
        final long length = file.length();
        AppLogger.fine("selected file: %s, size: %d", file, length);
        final int maxSizeKb = this.getSametimePreferences().getMaxFileTransferSize();
        if (length != 0L && length <= maxSizeKb * BYTES_PER_KB) {
          final ChatService mgr = BaseFragment.getChatService();
          if (mgr != null) {
            mgr.sendFile(this.chatWrapper.getChatId(), fileName, uri.toString(), type);
          }
        } else {
          final String message = this.getString(
              length == 0L ? R.string.MSG_FILE_IS_EMPTY : R.string.MSG_FILE_IS_TOO_LARGE, maxSizeKb);
          this.showToast(message, 1);
          AppLogger.fine("%s: %s", file, message);
          if (tempFile) {
            FileUtils.deleteFile(file);
          }
        }
      }
    }
  }

  public final ValueAnimator createHeightAnimator(final int from, final int to) {
    final ValueAnimator ret = ValueAnimator.ofInt(from, to);
    ret.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(final ValueAnimator animation) {
        final int val = (Integer) animation.getAnimatedValue();
        final ViewGroup.LayoutParams layoutParams = ChatViewFragment.this.bottomBarLayout.getLayoutParams();
        layoutParams.height = val;
        ChatViewFragment.this.bottomBarLayout.setLayoutParams(layoutParams);
      }
    });
    return ret;
  }

  public final void addToFavorites(final Person person) {
    AppLogger.fine("favorite: %s", person);

    final BuddyListManager mgr = BaseFragment.getContactList();

    if (mgr != null && person != null) {
      this.showToast(!mgr.addFavorite(person)
          ? this.getString(R.string.MSG_FAVORITE_ALREADY_HAS_THE_SAME_CONTACT)
          : this.getString(R.string.MSG_ADD_TO_FAVORITE,
              SametimeApplication.getBidiTextHelper().formatCurrent(person.getName())), 0);
    }
  }

  public final void removeFromFavorites(final Person person) {
    AppLogger.fine("favorite: %s", person);

    final BuddyListManager mgr = BaseFragment.getContactList();

    if (mgr != null && person != null) {
      this.showToast(mgr.removeFavorite(person)
          ? this.getString(R.string.MSG_REMOVE_FROM_FAVORITE,
              SametimeApplication.getBidiTextHelper().formatCurrent(person.getName()))
          : "Error during delete from Favorites!", 0);
    }
  }

  @Override
  public void onSaveInstanceState(final Bundle savedInstanceState) {
    Bundle newArgs = this.getArguments();
    final ChatContentWrapper wrapper = this.chatWrapper;
    if (wrapper != null && wrapper.isNWay()) {
      if (newArgs == null) {
        newArgs = new Bundle();
      }
      newArgs.putString("com.ibm.android.sametime.CONFERENCE_ID", this.chatWrapper.getChatId());
    }
    if (newArgs != null) {
      savedInstanceState.putAll(newArgs);
    } else {
      AppLogger.fine("ChatViewFragment.onSavedInstanceState: null getArguments");
    }

    final ChatContentWrapper current = this.chatWrapper;
    if (current != null) {
      savedInstanceState.putString("LASTWRAPPERID", current.getChatId());
    }

    savedInstanceState.putBoolean("NWAY_INVITE_FINISHED", this.inviteFinished);

    if (BaseFragment.isTablet && this.chatFrame != null) {
      int tabIndex = 12289;
      if (this.informationFrame != null && this.informationFrame.getVisibility() == View.VISIBLE) {
        tabIndex = 12290;
      } else if (this.participantsFrame != null && this.participantsFrame.getVisibility() == View.VISIBLE) {
        tabIndex = 12291;
      }
      savedInstanceState.putInt("TABINDEX", tabIndex);
    }

    super.onSaveInstanceState(savedInstanceState);
  }

  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
      final Bundle savedInstanceState) {
    this.rootView = inflater.inflate(R.layout.chatview, container, false);
    this.rootView.setBackgroundResource(com.pelrara.android.R.color.WHITE);
    this.itemDivider = this.rootView.findViewById(R.id.item_divider);

    final ViewStub semanticLayoutStub = (ViewStub) this.rootView.findViewById(R.id.layout_stub);

    if (!BaseFragment.isTablet) {
      final ChatService mgr = BaseFragment.getChatService();

      if (mgr != null && mgr.isMessagingEnabled()) {
        semanticLayoutStub.setLayoutResource(R.layout.chatview_header);
        semanticLayoutStub.inflate();
        this.itemDivider.setVisibility(View.GONE);
      } else {
        semanticLayoutStub.setLayoutResource(R.layout.chatview_header_s9);
        semanticLayoutStub.inflate();
        this.itemDivider.setVisibility(View.VISIBLE);
      }
    } else {
      final ChatService mgr = BaseFragment.getChatService();

      if (mgr != null && mgr.isMessagingEnabled()) {
        semanticLayoutStub.setLayoutResource(R.layout.chatview_header);
        semanticLayoutStub.inflate();
      } else {
        semanticLayoutStub.setLayoutResource(R.layout.chatview_header_s9);
        semanticLayoutStub.inflate();
      }
      this.informationFlag = (ImageView) this.rootView.findViewById(R.id.info_favorite_flag);
    }

    this.inflateBottomBar();
    this.bottomLayout = this.rootView.findViewById(R.id.bottom_layout);
    this.favoriteFlag = (ImageView) this.rootView.findViewById(R.id.favorite_flag);
    this.chatTitle = (TextView) this.rootView.findViewById(R.id.chat_title);
    this.chatTitle.setOnClickListener(this);
    this.chatHeaderLayout = (LinearLayout) this.rootView.findViewById(R.id.chat_header_layout);
    this.infoHeaderName = (TextView) this.rootView.findViewById(R.id.info_header_name);
    this.infoHeaderLayout = (LinearLayout) this.rootView.findViewById(R.id.info_header_layout);
    this.personTitle = (TextView) this.rootView.findViewById(R.id.person_title);
    this.statusMessage = (TextView) this.rootView.findViewById(R.id.status_msg);
    SametimeApplication.getBidiTextHelper().applyCurrentDirection(this.statusMessage, true);
    this.participantCount = (TextView) this.rootView.findViewById(R.id.participant_count);
    this.chatStatusIcon = (ImageView) this.rootView.findViewById(R.id.chat_status);
    this.minifiedStatusIcon = (ImageView) this.rootView.findViewById(R.id.chat_status_minified);
    this.typingImage = (ImageView) this.rootView.findViewById(R.id.chat_typing_image);
    this.typingImage.setVisibility(View.GONE);
    this.photoView = (ImageView) this.rootView.findViewById(R.id.photo);
    this.photoView.setAdjustViewBounds(true);
    this.photoView.setOnClickListener(this);
    this.minifiedPhotoView = (ImageView) this.rootView.findViewById(R.id.photo_minified);
    if (BaseFragment.isTablet) {
      this.minifiedPhotoView.setAdjustViewBounds(true);
      this.minifiedPhotoView.setOnClickListener(this);
    }
    this.tabbedButtonsLayout = (LinearLayout) this.rootView.findViewById(R.id.chat_tabbedButtons);
    this.tabbedButtonsMarginTop = this.rootView.findViewById(R.id.chat_tabbedButtons_margin_top);
    this.tabbedButtonsMarginBottom = this.rootView.findViewById(R.id.chat_tabbedButtons_margin_bottom);
    this.chatFrame = (LinearLayout) this.rootView.findViewById(R.id.chat_frame);
    this.informationFrame = (LinearLayout) this.rootView.findViewById(R.id.information_frame);
    this.participantsFrame = (LinearLayout) this.rootView.findViewById(R.id.participants_frame);
    this.chatTabButton = (Button) this.rootView.findViewById(R.id.chat_tab_chat);
    this.informationTabButton = (Button) this.rootView.findViewById(R.id.chat_tab_information);
    this.participantsTabButton = (Button) this.rootView.findViewById(R.id.chat_tab_participants);
    this.historyList = (ListView) this.rootView.findViewById(R.id.chat_history);

    if (BaseFragment.isTablet) {
      this.informationFrame.setVisibility(View.GONE);
      this.participantsFrame.setVisibility(View.GONE);
      this.chatTabButton.setOnClickListener(this);
      this.informationTabButton.setOnClickListener(this);
      this.participantsTabButton.setOnClickListener(this);
    }
    this.chatInput = (EditText) this.rootView.findViewById(R.id.chat_input);
    this.chatInput.addTextChangedListener(this);
    this.chatInput.setOnEditorActionListener(this);
    SametimeApplication.getBidiTextHelper().applyCurrentDirection(this.chatInput, true);

    final ChatService mgr = BaseFragment.getChatService();

    if (mgr != null && !mgr.isMessagingEnabled()) {
      this.emoticonButton = (ImageView) this.rootView.findViewById(R.id.chat_buttonEmoticon);

      if (this.emoticonButton != null) {
        this.emoticonButton.setOnClickListener(this);
      }
    }
    this.sendButton = (ImageView) this.rootView.findViewById(R.id.chat_buttonSend);
    this.sendButton.setOnClickListener(this);

    if (BaseFragment.isTablet) {
      this.informationList = (ListView) this.rootView.findViewById(R.id.information_frame_information_list);
      this.participantList = (ListView) this.rootView.findViewById(R.id.participants_frame_participant_list);
    }

    if (mgr != null && mgr.isMessagingEnabled()) {
      this.setupRefreshLayout();
    }

    return this.rootView;
  }

  @Override
  public void onPersonAdded(final Person contact) {
    if (this.isAdded()) {
      this.sendMessage(8);
      this.openSametimeTarget(this.getCurrentChatId());
    }
  }

  public final void startVideoCall(final Person person) {
    if (PermissionPrompts.shouldPrompt(getContext(), "android.permission.CAMERA")) {
      final Intent permissionIntent = new Intent(getActivity(), SametimePermissionManagementActivity.class);
      permissionIntent.putExtra(PermissionPrompts.permissionExtra, "android.permission.CAMERA");
      startActivityForResult(permissionIntent, 28673);
    } else {
      final Bundle avArgs = AvCallUtils.getAvVideoArgs();

      if (avArgs == null && person != null) {
        CallUtils.startVideoCall(person.getId(), getActivity());
      } else {
        AvCallUtils.startFullScreenVideo(this.getActivity(), avArgs);
      }
    }
  }

  @Override
  public void onChatChanged(final ChatContentWrapper wrapper) {
    if (this.chatWrapper == wrapper) {
      this.sendMessage(33);
    }
  }

  @Override
  public void onCallEnded(final Bundle bundle) {
    final ChatContentWrapper wrapper = this.chatWrapper;
    if (wrapper != null) {
      wrapper.setInAVChat(false);
    }
  }

  @Override
  public void onMessageAdded(final ChatContentWrapper wrapper, final String title) {
    if (this.chatWrapper == wrapper) {
      this.sendMessage(36);
    }
  }

  public final void notifyMainActivity(final int event) {
    if (BaseFragment.isTablet) {
      final AbstractActivity activity = SametimeMain.getInstance();
      if (activity != null) {
        activity.dispatchEvent(event);
      }
    }
  }

  @Override
  public void onAvStateChanged() {
    if (this.getActivity() != null) {
      this.getActivity().invalidateOptionsMenu();
    }
  }

  public void setTranscriptMode(final int mode) {
    this.historyList.setTranscriptMode(mode);
  }

  @Override
  public void onPrepareOptionsMenu(final Menu menu) {
    if (this.chatWrapper != null && !AppUtils.isMenuEmpty(menu)) {
      final FragmentActivity activity = this.getActivity();
      if (activity instanceof ChatDrawerMain && ((ChatDrawerMain) activity).isDrawerOpen()) {
        menu.clear();
      } else {
        final SametimeSession session = SametimeSession.getCurrent();
        final boolean connected = session != null && session.isConnected();
        final boolean isNWay = this.chatWrapper.isNWay();
        final Person participant = this.chatWrapper.getPerson(0);
        final boolean chatAllowed;
        if (!isNWay) {
          chatAllowed = participant != null && participant.isOnline()
              && !this.chatWrapper.isParticipantClosed();
        } else {
          chatAllowed = isNWay;
        }
        AppLogger.fine("isConnected = %b, isChatAllowed = %b", connected, chatAllowed);

        final BuddyListManager contacts = BaseFragment.getContactList();
        final boolean canAddContacts = contacts != null && contacts.hasGroups();

        this.updateChatMenuItems(menu, participant, isNWay);
        if (BaseFragment.isTablet) {
          this.updateInfoMenuItems(menu, connected, participant, canAddContacts);
        }

        final boolean chatShown;
        if (BaseFragment.isTablet) {
          final LinearLayout layout = this.chatFrame;
          chatShown = layout != null && layout.getVisibility() == View.VISIBLE;
        } else {
          chatShown = true;
        }
        final boolean chatToolsShown = chatShown && !this.isNwayChat;

        final ChatService mgr = BaseFragment.getChatService();

        final MenuItem emoticonItem = menu.findItem(R.id.menu_emoticon_item);
        if (emoticonItem != null) {
          emoticonItem.setEnabled(chatAllowed || this.isChatAllowed());
          emoticonItem.setVisible(connected && chatToolsShown);
        }
        final MenuItem cameraItem = menu.findItem(R.id.menu_camera_item);
        if (cameraItem != null) {
          cameraItem.setEnabled(chatAllowed);
          cameraItem.setVisible(connected && chatToolsShown && this.canSendImage(participant, isNWay));
        }
        final MenuItem takeNewItem = menu.findItem(R.id.menu_take_new);
        if (takeNewItem != null) {
          takeNewItem.setVisible(this.cameraCapability == 8194);
        }
        final MenuItem sendFileItem = menu.findItem(R.id.menu_send_file);
        if (sendFileItem != null) {
          sendFileItem.setVisible(false);
        }
        final MenuItem inviteItem = menu.findItem(R.id.menu_invite_item);
        if (inviteItem != null) {
          inviteItem.setEnabled(chatAllowed);
          inviteItem.setVisible(connected && chatToolsShown
              && (isNWay || participant != BaseFragment.getLocalPerson()));
          inviteItem.setTitle(R.string.MENU_CHAT_INVITEOTHERS);
        }
        final MenuItem addContactItem = menu.findItem(R.id.menu_ch_add_contact_item);
        if (addContactItem != null) {
          final LinearLayout layout = this.participantsFrame;
          final boolean participantsShown = BaseFragment.isTablet && layout != null
              && layout.getVisibility() == View.VISIBLE;
          addContactItem.setVisible(connected && (chatShown || participantsShown) && !isNWay
              && canAddContacts);
        }
        final MenuItem closeItem = menu.findItem(R.id.menu_close_item);
        if (closeItem != null) {
          closeItem.setVisible(mgr != null && !mgr.isMessagingEnabled());
        }
        final MenuItem leaveItem = menu.findItem(R.id.menu_leave_item);
        if (leaveItem != null) {
          leaveItem.setVisible(this.chatWrapper.isNWay() && mgr != null && mgr.isMessagingEnabled());
        }
      }
    }
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    AppLogger.fine("item: %s", item);
    final ChatContentWrapper wrapper = this.chatWrapper;
    if (wrapper == null) {
      AppLogger.fine("Wrapper is null!");
      return false;
    }
    final boolean isNWay = wrapper.isNWay();
    final Person participant = this.chatWrapper.getPerson(0);
    final Activity activity = this.getActivity();
    final ChatService mgr = BaseFragment.getChatService();

    switch (item.getItemId()) {
      case R.id.menu_ch_add_contact_item:
        if (participant != null && activity != null) {
          try {
            this.startActivity(new Intent(activity, AddContactView.class)
                .putExtra("com.ibm.android.sametime.CONTACT_ID", participant.getId())
                .putExtra("com.ibm.android.sametime.CONTACT_NAME", participant.getName()));
          } catch (final Exception e) {
            AppLogger.error(e, "exception during start add contact");
          }
        }
        return true;
      case R.id.menu_close_item:
      case R.id.menu_leave_item:
        break;
      case R.id.menu_emoticon_item: {
        final FragmentManager fm = this.getFragmentManager();
        if (fm != null) {
          EmoticonChooserDialog.newInstance(this).show(fm, "dialog");
        }
        return true;
      }
      case R.id.menu_take_new:
        if (PermissionPrompts.shouldPrompt(getContext(), "android.permission.CAMERA")) {
          final Intent permissionIntent = new Intent(getActivity(), SametimePermissionManagementActivity.class);
          permissionIntent.putExtra(PermissionPrompts.permissionExtra, "android.permission.CAMERA");
          startActivityForResult(permissionIntent, 12289);
        } else {
          this.takePicture();
        }
        return true;
      case R.id.video_chat:
        if (PermissionPrompts.shouldPrompt(getContext(), "android.permission.RECORD_AUDIO")) {
          final Intent permissionIntent = new Intent(getActivity(), SametimePermissionManagementActivity.class);
          permissionIntent.putExtra(PermissionPrompts.permissionExtra, "android.permission.RECORD_AUDIO");
          startActivityForResult(permissionIntent, 24577);
        } else {
          this.startVideoCall(participant);
        }
        return true;
      case R.id.voice_chat:
        if (PermissionPrompts.shouldPrompt(getContext(), "android.permission.RECORD_AUDIO")) {
          final Intent permissionIntent = new Intent(getActivity(), SametimePermissionManagementActivity.class);
          permissionIntent.putExtra(PermissionPrompts.permissionExtra, "android.permission.RECORD_AUDIO");
          startActivityForResult(permissionIntent, 36865);
        } else {
          CallUtils.startCallTo(participant, this);
        }
        return true;
      case R.id.menu_info_options_add_contact:
        if (participant != null && activity != null) {
          AddContactView.start(this.getActivity(), participant.getId(), participant.getName(),
              activity.getIntent().getStringExtra("com.ibm.android.sametime.GROUP_ID"));
        }
        return true;
      case R.id.menu_info_options_add_favorite:
        if (participant != null) {
          this.addToFavorites(participant);
          if (activity instanceof AbstractActivity) {
            ((AbstractActivity) activity).dispatchEvent(53, 2, 0, null);
          }
        }
        return true;
      case R.id.menu_info_options_export_contact:
        if (PermissionPrompts.shouldPrompt(getContext(), "android.permission.WRITE_CONTACTS")) {
          final Intent permissionIntent = new Intent(getActivity(), SametimePermissionManagementActivity.class);
          permissionIntent.putExtra(PermissionPrompts.permissionExtra, "android.permission.WRITE_CONTACTS");
          startActivityForResult(permissionIntent, 16385);
        } else if (participant != null && activity != null) {
          ContactManager.exportContact(activity, participant);
        }
        return true;
      case R.id.menu_info_options_remove_favorite:
        if (participant != null) {
          this.removeFromFavorites(participant);
          if (activity instanceof AbstractActivity) {
            ((AbstractActivity) activity).dispatchEvent(53, 7, 0, null);
          }
        }
        return true;
      case R.id.menu_info_options_rename_contact:
        if (participant != null) {
          PersonDialogFragment.showForPerson(5, this, participant);
        }
        return true;
      case R.id.menu_invite_item: {
        final SametimeSession session = SametimeSession.getCurrent();
        if (session == null) {
          return true;
        }
        final int otherCount = this.chatWrapper.countOtherParticipants();
        final String[] participantIds = new String[otherCount + 1];
        final Person self = session.getState();
        participantIds[0] = self.getId();
        if (!isNWay && participant != null) {
          participantIds[1] = participant.getId();
        } else {
          final List<Person> participants = this.chatWrapper.getParticipants(false);
          for (int index = 0; index < otherCount; index++) {
            participantIds[index + 1] = participants.get(index).getId();
          }
        }
        final Intent intent = new Intent(this.getActivity(), NwayInviteOthers.class)
            .putExtra("com.ibm.android.sametime.INVITER_ID", self.getId())
            .putExtra("com.ibm.android.sametime.CONFERENCE_ID", this.chatWrapper.getChatId())
            .putExtra("com.ibm.android.sametime.JOINED_PARTICIPANTS", participantIds);
        if (isNWay) {
          intent.putExtra("com.ibm.android.sametime.TOPIC", this.chatWrapper.getSubject());
        }
        final StringBuilder builder = new StringBuilder(200);
        builder.append("Going to start NwayInviteOthers View");
        builder.append("\n\tinviter: ");
        builder.append(self.getId());
        builder.append("\n\tconference id: ");
        builder.append(this.chatWrapper.getChatId());
        builder.append("\n\tdefault topic: ");
        builder.append(isNWay ? this.chatWrapper.getSubject() : "N/A");
        builder.append("\n\tparticipants:");
        for (int i = 0; i < participantIds.length; i++) {
          builder.append(", ");
          builder.append(participantIds[i]);
        }
        AppLogger.fine(builder.toString());
        this.startActivity(intent);
        return true;
      }
      case R.id.menu_send_file:
        this.pickFileFromDevice();
        return true;
      case R.id.menu_send_from_gallery:
        this.pickImageFromGallery();
        return true;
      case R.id.menu_settings_item:
        AppUtils.openPreferences(this.getActivity());
        return true;
      default:
        return false;
    }

    // close or leave the chat; a messaging group chat asks for confirmation first
    if (this.chatWrapper.isNWay() && mgr != null && mgr.isMessagingEnabled()) {
      this.sendMessage(68);
    } else {
      this.finishChatSession();
    }
    return true;
  }

  @Override
  public boolean isConnected() {
    final ChatContentWrapper wrapper = this.chatWrapper;
    boolean open = false;
    if (wrapper != null) {
      final ChatListManager listMgr = BaseFragment.getChatListManager();
      if (listMgr != null && listMgr.findChat(this.chatWrapper.getChatId()) != null) {
        open = true;
      }
    }
    return open;
  }

  @Override
  public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    AppLogger.fine("onActivityResult(%d, %d, %s)", requestCode, resultCode, data);
    this.clearActivityResult();
    if (requestCode == 12289) {
      if (resultCode != 0) {
        return;
      }
      if (PermissionPrompts.isPermissionGranted(getActivity(), "android.permission.CAMERA")) {
        this.takePicture();
      }
    } else if (requestCode == 20481) {
      if (resultCode != 0) {
        return;
      }
      if (PermissionPrompts.isPermissionGranted(getActivity(), "android.permission.WRITE_EXTERNAL_STORAGE")) {
        this.takePicture();
      }
    } else if (requestCode == 16385) {
      if (resultCode == 0 && PermissionPrompts.isPermissionGranted(getActivity(), "android.permission.WRITE_CONTACTS")) {
        final Person participant = this.chatWrapper.getPerson(0);
        ContactManager.exportContact(getActivity(), participant);
      }
    } else if (requestCode == 24577) {
      if (resultCode == 0 && PermissionPrompts.isPermissionGranted(getActivity(), "android.permission.RECORD_AUDIO")) {
        this.startVideoCall(this.chatWrapper.getPerson(0));
      }
    } else if (requestCode == 36865) {
      if (resultCode == 0 && PermissionPrompts.isPermissionGranted(getActivity(), "android.permission.RECORD_AUDIO")) {
        CallUtils.startCallTo(this.chatWrapper.getPerson(0), this);
      }
    } else if (requestCode == 28673) {
      if (resultCode == 0 && PermissionPrompts.isPermissionGranted(getActivity(), "android.permission.CAMERA")) {
        final Person participant = this.chatWrapper.getPerson(0);
        final Bundle avArgs = AvCallUtils.getAvVideoArgs();
        if (avArgs == null && participant != null) {
          CallUtils.startVideoCall(participant.getId(), getActivity());
        } else {
          AvCallUtils.startFullScreenVideo(getActivity(), avArgs);
        }
      }
    } else if (requestCode == 32769) {
      if (resultCode == 0 && PermissionPrompts.isPermissionGranted(getActivity(), "android.permission.WRITE_EXTERNAL_STORAGE")) {
        this.startActivityForResult(Intent.createChooser(
            new Intent("android.intent.action.GET_CONTENT").setType("image/*"),
            this.getString(R.string.LABEL_SELECT_PICTURE)), 4356);
      }
    } else if (requestCode == 40961 && resultCode == 0) {
      this.startActivityForResult(Intent.createChooser(
          new Intent("android.intent.action.GET_CONTENT").setType("*/*"),
          this.getString(R.string.LABEL_SELECT_FILE)), 4357);
    }

    if (resultCode == 0) {
      AppLogger.fine("No action performed because of Activity.RESULT_CANCELED");
      return;
    }

    Bitmap bitmap = null;
    try {
      if (requestCode == 4357) {
        if (data != null) {
          this.sendFile(data.getData());
        }
        return;
      }

      final File file = BitmapUtils.cacheJpegFile("snapped");
      final String absolutePath = file.getAbsolutePath();

      if (requestCode == 4356) {
        final Uri selected = data.getData();
        final Activity activity = this.getActivity();
        if (selected != null && activity != null) {
          AppLogger.fine("selected photo path: %s", selected.getEncodedPath());
          bitmap = BitmapUtils.decodeUri(activity.getContentResolver(), selected);
          final String selectedPath = FileUtils.getFilePathFromUri(selected, activity);
          final int rotation = BitmapUtils.getExifRotation(selectedPath != null ? new File(selectedPath) : null);
          if (rotation > 0 && bitmap != null) {
            final Matrix matrix = new Matrix();
            matrix.postRotate(rotation);
            final Bitmap scaled = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight(), true);
            bitmap = Bitmap.createBitmap(scaled, 0, 0, scaled.getWidth(), scaled.getHeight(), matrix, true);
          }
        }
      } else if (requestCode == 4355) {
        if (data != null && data.hasExtra("data")) {
          AppLogger.fine("Photo data is passed via Intent");
          BitmapUtils.saveThumbnails((Bitmap) data.getParcelableExtra("data"));
          this.sendMessage(40);
          return;
        }

        final String title = Long.toString(System.currentTimeMillis());
        AppLogger.fine("Photo data is passed via file");
        try {
          final Activity activity = this.getActivity();
          if (activity != null) {
            final ExifInterface exif = new ExifInterface(absolutePath);
            exif.setAttribute("Orientation", exif.getAttribute("Orientation"));
            MediaStore.Images.Media.insertImage(activity.getContentResolver(), absolutePath, title, title);
          }
        } catch (final IOException e) {
          AppLogger.fine("Failed to create file");
        }
        bitmap = BitmapUtils.decodeScaledFile(file);
      }

      if (bitmap == null) {
        AppLogger.fine("Bitmap is null");
        this.showToast(R.string.MSG_INVALID_PHOTO_FORMAT, 1);
      } else {
        BitmapUtils.savePhoto(bitmap);
        bitmap.recycle();
        this.sendMessage(40);
      }
    } catch (final OutOfMemoryError e) {
      if (bitmap != null) {
        bitmap.recycle();
      }
      System.gc();
      AppLogger.fine("loadBitmap OutOfMemoryError");
      this.showToast(R.string.MSG_IMAGE_TOO_LARGE, 1);
    } catch (final Exception e) {
      AppLogger.error(e, "ChatViewFragment.onActivityResult Exception");
    }
  }

  @Override
  public void onPersonChanged(final Person person) {
    final ChatContentWrapper wrapper = this.chatWrapper;
    if (wrapper != null && wrapper.isOneToOne() && this.isAdded()
        && (person == this.chatWrapper.getPerson(0) || person.isSelf())) {
      AppLogger.fine("person: %s", person);
      this.sendMessage(4);
      this.sendMessage(14);
    }
  }

  public final void showDialog(final int dialogId, final String message) {
    chatDialog = new ChatDialogFragment();
    chatDialog.setTargetFragment(this, dialogId);
    final Bundle bundle = new Bundle();
    if (message != null) {
      bundle.putString("message", message);
    }
    chatDialog.setArguments(bundle);
    try {
      final FragmentManager fm = this.getFragmentManager();
      if (fm != null) {
        chatDialog.show(fm, "dialog");
      }
    } catch (final Exception e) {
      AppLogger.error(e, "showDialog");
    }
  }

  /**
   * Copies the content behind the given uri into a temporary file.
   *
   * @return the temporary file, or null if copying failed
   */
  public final File copyToTempFile(final Uri uri) {
    final File file = FileUtils.getCacheFile("TEMP_" + System.currentTimeMillis());
    InputStream input = null;
    FileOutputStream output = null;
    try {
      final Activity activity = this.getActivity();
      if (activity == null || file == null) {
        AppLogger.fine("ChatViewFragment.getTempFileToSend null activity");
        return file;
      }
      input = activity.getContentResolver().openInputStream(uri);
      output = new FileOutputStream(file);
      final byte[] buffer = new byte[2048];
      if (input != null) {
        while (true) {
          final int read = input.read(buffer);
          if (read <= -1) {
            break;
          }
          output.write(buffer, 0, read);
        }
      }
      return file;
    } catch (final Exception e) {
      AppLogger.error(e, "Error obtaining or saving data from a file input stream");
      FileUtils.deleteFile(file);
      return null;
    } finally {
      FileUtils.closeQuietly(input);
      FileUtils.closeQuietly(output);
    }
  }

  @Override
  public void onCallInitiated(final Bundle bundle) {
    final ChatContentWrapper wrapper = this.chatWrapper;
    if (wrapper != null) {
      wrapper.setInAVChat(true);
    }
  }

  @Override
  public void onTextReceived(final ChatContentWrapper wrapper, final String text, final String alt,
      final String tail, final long time) {
    final ChatListManager mgr = BaseFragment.getChatListManager();
    if (mgr != null) {
      mgr.notifyChatUpdated(wrapper);
    }
    if (this.chatWrapper == wrapper) {
      this.sendMessage(36);
    }
    if (BaseFragment.isTablet) {
      this.sendMessage(18);
    }
  }

  @Override
  public void onTranscriptSaved(final ChatContentWrapper wrapper, final String id) {
    if (this.chatWrapper == wrapper) {
      this.sendMessage(14);
    }
  }

  @Override
  public void onUserEntered(final ChatContentWrapper wrapper, final String first,
      final String second, final String third) {
    if (this.chatWrapper == wrapper) {
      this.sendMessage(36);
    }
  }

  public final ChatContentWrapper findWrapper(final ChatListManager listMgr, final Bundle args) {
    ChatContentWrapper wrapper = listMgr.getChatFromBundle(args);
    if (wrapper == null) {
      wrapper = listMgr.findChat(this.lastWrapperId);
      if (wrapper == null) {
        AppLogger.fine("Still got null wrapper in 2nd searching by using ID: ", this.lastWrapperId);
      }
    }
    listMgr.refreshContacts(wrapper);
    return wrapper;
  }

  @Override
  public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
    AppLogger.traceEntry();
    super.onCreateOptionsMenu(menu, inflater);
    this.optionsMenu = menu;
    if (menu.findItem(R.id.menu_emoticon_item) == null && this.isVisible()) {
      inflater.inflate(R.menu.chat_menu, menu);
      final ChatService mgr = BaseFragment.getChatService();
      if (mgr != null && mgr.isMessagingEnabled()) {
        menu.removeItem(R.id.menu_emoticon_item);
        menu.removeItem(R.id.menu_camera_item);
        menu.removeItem(R.id.menu_invite_item);
        menu.removeItem(R.id.menu_ch_add_contact_item);
      }
      if (menu.findItem(R.id.menu_send_file) != null) {
        menu.removeItem(R.id.menu_send_file);
      }
      if (!BaseFragment.isTablet) {
        inflater.inflate(R.menu.basic_menu, menu);
        menu.removeItem(R.id.menu_about_item);
        menu.removeItem(R.id.menu_logoff_item);
        menu.removeItem(R.id.menu_settings_item);
      }
      this.inflateMenu(menu, inflater);
      if (BaseFragment.isTablet) {
        inflater.inflate(R.menu.info_menu, menu);
        if (menu.findItem(R.id.menu_add_item) != null) {
          menu.removeItem(R.id.menu_add_item);
        }
        if (menu.findItem(R.id.menu_start_group_chat) != null) {
          menu.removeItem(R.id.menu_start_group_chat);
        }
        if (menu.findItem(R.id.menu_announcement_item) != null) {
          menu.removeItem(R.id.menu_announcement_item);
        }
      }
    }
  }

  public final void updateInfoMenuItems(final Menu menu, final boolean connected, final Person person,
      final boolean canAddContacts) {
    final LinearLayout layout = this.informationFrame;
    final boolean infoShown = layout != null && layout.getVisibility() == View.VISIBLE;
    final boolean watched = person != null && person.isWatched();
    final boolean hasGroups = person != null && !person.getGroups().isEmpty();

    final MenuItem addFavorite = menu.findItem(R.id.menu_info_options_add_favorite);
    if (addFavorite != null) {
      addFavorite.setEnabled(connected);
      addFavorite.setVisible(infoShown && !watched && hasGroups);
    }
    final MenuItem removeFavorite = menu.findItem(R.id.menu_info_options_remove_favorite);
    if (removeFavorite != null) {
      removeFavorite.setEnabled(connected);
      removeFavorite.setVisible(infoShown && watched);
    }
    final MenuItem addContact = menu.findItem(R.id.menu_info_options_add_contact);
    if (addContact != null) {
      addContact.setEnabled(connected);
      addContact.setVisible(infoShown && canAddContacts);
    }
    final MenuItem renameContact = menu.findItem(R.id.menu_info_options_rename_contact);
    if (renameContact != null) {
      renameContact.setEnabled(connected);
      renameContact.setVisible(infoShown && hasGroups);
    }
    final MenuItem exportContact = menu.findItem(R.id.menu_info_options_export_contact);
    if (exportContact != null) {
      exportContact.setVisible(infoShown);
    }
  }

  public final boolean canSendImage(final Person person, final boolean isNWay) {
    if (FileUtils.findExternalCacheDir() == null) {
      AppLogger.fine("no external storage");
      return false;
    }
    if (!this.getSametimePreferences().isAllowMobilePhoto()) {
      AppLogger.fine("policy does not allow mobile photos");
      return false;
    }
    if (isNWay) {
      final boolean supported = BaseFragment.getChatService() != null
          && BaseFragment.getChatService().supportsGroupImage();
      if (!supported) {
        AppLogger.fine("nway send image not supported");
      }
      return supported;
    }
    final boolean allowed = person != null && person.canReceiveImages();
    if (!allowed) {
      AppLogger.fine("participant does not allow send image");
    }
    return allowed;
  }

  @Override
  public boolean handleMessage(final Message message) {
    if (this.chatWrapper == null || !this.isAdded()) {
      return false;
    }
    switch (message.what) {
      case 4:
        this.updatePhoto(this.chatWrapper.getPerson(0));
        this.chatAdapter.notifyDataSetChanged();
        return true;
      case 8: {
        this.updateChatHeader();
        final ChatListManager listMgr = BaseFragment.getChatListManager();
        if (listMgr != null) {
          listMgr.reopenClosedChats();
        }
        this.invalidateMenu();
        this.updateTypingAllowed();
        return true;
      }
      case 14:
      case 33:
      case 34: {
        final ChatContentAdapter adapter = this.chatAdapter;
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        if (BaseFragment.isTablet) {
          final BaseAdapter infoAdapter = this.informationAdapter;
          if (infoAdapter != null) {
            infoAdapter.notifyDataSetChanged();
            AppUtils.fitListViewHeight(this.informationList);
          }
        }
        refreshMainActivity();
        return true;
      }
      case 67: {
        // keep the previously visible message in place after older history was prepended
        final int countBefore = this.chatAdapter.getCount();
        this.chatAdapter.notifyDataSetChanged();
        final int countAfter = this.chatAdapter.getCount();
        this.historyList.post(new Runnable() {
          @Override
          public void run() {
            if (countAfter - countBefore == 1) {
              ChatViewFragment.this.historyList.setSelection(countAfter);
            } else {
              ChatViewFragment.this.historyList.setSelection(countAfter - countBefore);
            }
          }
        });
        this.chatWrapper.resetUnreadCount();
        refreshMainActivity();
      }
        // falls through
      case 18:
        if (BaseFragment.isTablet) {
          final ChatListManager listMgr = BaseFragment.getChatListManager();
          if (listMgr != null) {
            listMgr.refreshMainView();
          }
        }
        this.updateChatHeader();
        return true;
      case 29:
        this.updateChatHeader();
        return true;
      case 31: {
        final Person participant = this.chatWrapper.getPerson(0);
        if (participant != null && !participant.isOnline() && this.chatWrapper.isParticipantClosed()) {
          this.setInputVisibility(true);
        }
        final ChatContentAdapter adapter = this.chatAdapter;
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        refreshMainActivity();
        return true;
      }
      case 35:
        this.chatAdapter.notifyDataSetChanged();
        this.chatWrapper.resetUnreadCount();
        refreshMainActivity();
        return true;
      case 36:
        this.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        this.setInputVisibility(false);
        if (this.chatWrapper.isNWay()) {
          if (BaseFragment.isTablet) {
            this.updateMinifiedHeader();
          } else {
            this.updateChatHeader();
          }
        }
        this.chatAdapter.notifyDataSetChanged();
        this.chatWrapper.resetUnreadCount();
        refreshMainActivity();
        return true;
      case 38:
        this.setPending(true);
        return true;
      case 39:
        this.setPending(false);
        return true;
      case 40:
        this.showDialog(4611, null);
        return true;
      case 68:
        this.showDialog(4615, null);
        return true;
      default:
        return false;
    }
  }

  public final void sendText(final String text, final boolean isRich) {
    final SametimeSession session = SametimeSession.getCurrent();
    if (session != null && this.chatWrapper != null && text.length() > 0) {
      final ChatCommandHandler cmdHandler = session.getServiceManager();
      final String chatId = this.chatWrapper.getChatId();
      final ChatService mgr = BaseFragment.getChatService();
      if (mgr != null && mgr.isMessagingEnabled()) {
        this.chatWrapper.addChatWithFlag(text, isRich);
      } else {
        this.chatWrapper.startChat(text);
      }
      this.sendMessage(18);
      this.notifyMainActivity(16);
      this.sendMessage(14);
      if (this.isVisible() && !this.isRemoving()) {
        if (!isRich) {
          this.chatInput.setText("");
          if (this.chatWrapper.isOneToOne()) {
            final Person person = this.chatWrapper.getPerson(0);
            if (person != null && person.isOnline()) {
              cmdHandler.sendMessageTo(chatId, text, false);
            } else if (person != null && person.isOffline() && cmdHandler.isListenerReady()
                && session.isConnected()) {
              cmdHandler.sendMessageTo(chatId, text, true);
            }
          } else {
            cmdHandler.sendNwayMessage(chatId, text);
          }
        } else {
          cmdHandler.sendImage(chatId, this.chatWrapper.isNWay());
        }
      }
      STNotificationManager.clearChatNotification();
    }
  }

  @Override
  public void onPersonsAdded(final Set persons) {
    if (this.isAdded()) {
      this.sendMessage(8);
      if (!persons.isEmpty()) {
        this.openSametimeTarget(this.getCurrentChatId());
      }
    }
  }

  public void selectTab(final Button selectedTab) {
    final Resources res = this.getResources();
    final Drawable unselected = res.getDrawable(R.drawable.chat_tab_unselected);
    this.chatTabButton.setBackgroundDrawable(unselected);
    this.informationTabButton.setBackgroundDrawable(unselected);
    this.participantsTabButton.setBackgroundDrawable(unselected);
    selectedTab.setBackgroundDrawable(res.getDrawable(R.drawable.chat_tab_selected));
  }

  @SuppressLint("NewApi")
  public final void removeLayoutListener(final ViewTreeObserver treeObserver) {
    if (treeObserver != null && treeObserver.isAlive()) {
      treeObserver.removeGlobalOnLayoutListener(this);
    }
  }

  @Override
  public void onEmoticonSelected(final String emoticon) {
    this.chatInput.append(" " + emoticon + " ");
  }

  @Override
  public void onUserDeclined(final ChatContentWrapper wrapper, final String id) {
    if (this.chatWrapper == wrapper) {
      this.sendMessage(67);
    }
  }

  @Override
  public void onParticipantClosed(final ChatContentWrapper wrapper) {
    if (this.chatWrapper == wrapper) {
      this.sendMessage(31);
    }
  }

  @Override
  public void onUpgradedToConf(final ChatContentWrapper wrapper, final String text, final String contentType,
      final String post) {
    this.sendMessage(29);
    if (this.chatWrapper == wrapper && !wrapper.getChatId().equals(post)) {
      this.sendMessage(36);
    }
  }

  @Override
  public void onConfTextReceived(final ChatContentWrapper wrapper, final String text, final String alt,
      final String tail, final long delay) {
    final ChatListManager mgr = BaseFragment.getChatListManager();
    if (mgr != null) {
      mgr.notifyChatUpdated(wrapper);
    }
    if (this.chatWrapper == wrapper) {
      this.sendMessage(36);
    }
    if (BaseFragment.isTablet) {
      this.sendMessage(18);
    }
  }

  @Override
  public void onUserLeft(final ChatContentWrapper wrapper, final String first, final String second) {
    if (this.chatWrapper == wrapper) {
      this.sendMessage(36);
    }
  }

  @Override
  public void onTypingChanged(final ChatContentWrapper wrapper, final String participantId, final boolean typing) {
    final ChatContentWrapper current = this.chatWrapper;
    if (current == wrapper && !participantId.equals(current.getSelfPerson().getId())) {
      this.sendMessage(typing ? 38 : 39);
    }
  }

  @Override
  public void onHistoryPrevented(final ChatContentWrapper wrapper, final boolean selected) {
    if (this.chatWrapper == wrapper) {
      this.sendMessage(34);
    }
  }

  @Override
  public void onLocalAspectRatioChanged(final float level) {
  }

  @Override
  public void onIncomingCallReceived(final Bundle bundle) {
  }

  @Override
  public void onPersonRemoved(final Person person) {
  }

  @Override
  public void afterTextChanged(final Editable text) {
  }

  @Override
  public void onRemoteAspectRatioChanged(final float level) {
  }

  @Override
  public void onChatUpdated(final ChatContentWrapper wrapper) {
  }

  @Override
  public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
  }

  @Override
  public void onSipCallIncoming(final Bundle bundle) {
  }

  @Override
  public void onParticipantConnected(final Bundle bundle) {
  }

  @Override
  public void onRefresh() {
  }

  @Override
  public void onClickToCallComplete(final Bundle bundle) {
  }

  @Override
  public void onSutStatusReady() {
  }

  @Override
  public void onTranscriptsChanged() {
  }

  @Override
  public void onMediaServiceUnavailable() {
  }

  @Override
  public void onNothingSelected(final AdapterView parent) {
  }

  public static class ChatDialogFragment extends DialogFragment {

    public ChatViewFragment chatFragment;

    @Override
    public void onDetach() {
      ChatViewFragment.chatDialog = null;
      super.onDetach();
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
      final FragmentActivity activity = this.getActivity();
      final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
      final Bundle extras = this.getArguments();

      this.chatFragment = (ChatViewFragment) this.getTargetFragment();
      final int dialogIdentifier = this.getTargetRequestCode();
      switch (dialogIdentifier) {
        case 4611:
          if (activity != null && extras != null) {
            final View view = LayoutInflater.from(activity).inflate(R.layout.send_photo, null);
            ((ImageView) view.findViewById(R.id.sent_image)).setImageBitmap(BitmapUtils.loadPhoto());

            final DialogInterface.OnClickListener sendPhotoListener = new DialogInterface.OnClickListener() {
              @Override
              public void onClick(final DialogInterface dialog, final int which) {
                ChatDialogFragment.this.chatFragment.sendPhoto();
              }
            };

            return builder
                .setView(view)
                .setMessage(extras.getString("message"))
                .setPositiveButton(com.pelrara.android.R.string.ok_button, sendPhotoListener)
                .setNegativeButton(com.pelrara.android.R.string.cancel_button, null).create();
          }
          // falls through
        case 4613:
          if (extras != null) {
            final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
              @Override
              public void onClick(final DialogInterface dialog, final int which) {
                final int count = ChatDialogFragment.this.chatFragment.chatAdapter.getCount();
                if (count > 0) {
                  ChatDialogFragment.this.chatFragment.historyList.setSelection(count - 1);
                }
              }
            };

            return builder
                .setMessage(extras.getString("message"))
                .setPositiveButton(com.pelrara.android.R.string.ok_button, clickListener).create();
          }
          // falls through
        case 4614:
          if (extras != null) {
            return builder
                .setTitle(R.string.MSG_MESSAGE_CANNOT_BE_SENT)
                .setMessage(extras.getString("message")).create();
          }
          break;
        case 4615:
          break;
        default:
          AppLogger.fine("Unknown dialog id: " + dialogIdentifier + "  Calling super.setShowsDialog(false)");
          super.setShowsDialog(false);
          return null;
      }

      final DialogInterface.OnClickListener leaveListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(final DialogInterface dialog, final int which) {
          final ChatService mgr = BaseFragment.getChatService();

          if (mgr != null && mgr.isMessagingEnabled()
              && ChatViewFragment.getChatWrapper(ChatDialogFragment.this.chatFragment) != null) {
            mgr.removeConversation(
                ChatViewFragment.getChatWrapper(ChatDialogFragment.this.chatFragment).getChatId());
          }

          ChatViewFragment.finishChatFor(ChatDialogFragment.this.chatFragment);
        }
      };

      return builder
          .setMessage(R.string.GROUP_CHAT_LEAVE_WARNING)
          .setPositiveButton(com.pelrara.android.R.string.leave_button, leaveListener)
          .setNegativeButton(com.pelrara.android.R.string.cancel_button, null).create();
    }
  }
}
