package app.chat;

import android.text.TextUtils;

import com.ibm.android.sametime.R;

import app.device.BitmapUtils;
import app.device.FileUtils;
import app.device.HtmlUtils;
import e.d.a.a.http.ServiceConstants;
import app.listeners.Person;
import app.log.AppLogger;
import app.session.ChatService;
import app.session.SametimeSession;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringBufferInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Routes server commands to the chat list and the UI. The UI is reached only through
 * getUiListener, which returns null once close has run, so every notify method does nothing after
 * that.
 */
public class ChatCommandHandler implements ServiceConstants
{
  /**
   * lastText, lastUserId and lastMsgTime describe the last accepted direct message and are used
   * for repeat detection. The strings start as "" so the equals calls never see null.
   */
  public String lastText;
  public String lastUserId;
  public SametimeSession session;

  public final ChatListManager chatList;
  public final String externalContactPrompt;

  public long lastMsgTime;
  public int openCount;

  public ConvomapLoader convomapLoader;

  public ChatCommandHandler(SametimeSession session)
  {
    this.session = session;

    this.chatList =  new ChatListManager(session);

    // Used as a regular expression in handleAnnouncement. String.matches needs the whole
    // announcement text to match it.
    externalContactPrompt = session.getContext().getResources().getString(R.string.MSG_ERR_EXTERNAL_CONTACT_PROMPT);
    lastText = "";
    lastUserId = "";

    convomapLoader = new ConvomapLoader(chatList, this, this.session);
    convomapLoader.start();

    openCount = 0;
  }

  /**
   * Releases the chat list, stops the convomap loader and drops the session.
   */
  public void close()
  {
    // The session is dropped last. From then on getUiListener returns null and the UI is no longer
    // called.
    chatList.cleanup();
    convomapLoader.shutdown();
    session = null;
  }

  /**
   * Forwards a change of the typing status in a one to many chat to the UI.
   * @param chatId The group chat id.
   * @param isTyping Whether the user is typing.
   */
  public void sendNwayTyping(String chatId, boolean isTyping)
  {
    ChatService ui = getUiListener();
    if (ui != null)
    {
      ui.sendTyping(chatId, isTyping);
    }
  }

  /**
   * Asks the UI to open a 1:1 chat.
   * @param chatId The ID of the user whose chat should be opened.
   * @param offline Whether the offline chat is opened (ChatService.openChat).
   */
  public void openChat(String chatId, boolean offline)
  {
    ChatService ui = getUiListener();
    if (ui != null)
    {
      ui.openChat(chatId, offline);
    }
  }
  
  /**
   * Asks the UI to send an image, either to a single chat or to a group.
   * @param chatId The ID of the chat to which the image should be sent.
   * @param updateGroup Whether the image goes to a group.
   */
  public void sendImage(String chatId, boolean updateGroup)
  {
    ChatService ui = getUiListener();
    if (ui != null)
    {
      if (!updateGroup)
      {
        ui.sendImage(chatId);
      }
      else
      {
        ui.uploadGroupImage(chatId);
      }
    }
  }

  /**
   * Retrieves the chat list manager.
   * @return The chat list manager.
   */
  public ChatListManager getChatList()
  {
    return chatList;
  }

  /**
   * Retrieves the ChatService instance.
   * @return The ChatService instance, or null when there is no session.
   */
  public final ChatService getUiListener()
  {
    SametimeSession ts = this.getSession();
    return (ts != null) ? ts.getChatService() : null;
  }

  /**
   * Retrieves the session.
   * @return The session.
   */
  public final SametimeSession getSession()
  {
    return session;
  }

  /**
   * Determines if a listener is ready to receive a message.
   * @return If the UI listener is ready to receive a message.
   */
  public boolean isListenerReady()
  {
    boolean result = false;
    ChatService ui = getUiListener();
    if (ui != null)
    {
      result = ui.supportsOfflineMessaging();
    }
    return result;
  }

  /**
   * Clears the participant selection of every n-way chat and announces its topic again.
   */
  public void resendPending()
  {
    for (ChatContentWrapper chatContent : chatList.getChats())
    {
      if (chatContent.isNWay())
      {
        chatContent.clearParticipantSelection();
        setChatTopic(chatContent.getChatId(), chatContent.getNWayName());
      }
    }
  }

  /**
   * Forwards a change of the typing status on a one to one chat to the UI.
   * @param chatId The ID of the user the chat is with.
   * @param isTyping Whether someone has started or stopped typing.
   */
  public void sendTypingToUser(String chatId, boolean isTyping)
  {
    ChatService ui = getUiListener();
    if (ui != null)
    {
      ui.sendTypingToUser(chatId, isTyping);
    }
  }

  /**
   * Sends an nway message through the UI listener.
   * @param placeId The place identifier.
   * @param message The message body.
   */
  public void sendNwayMessage(String placeId, String message)
  {
    ChatService ui = getUiListener();
    if (ui != null)
    {
      AppLogger.fine("Send NWAY IM MSG - place id is %s", placeId);
      ui.sendGroupMessage(placeId, message);
    }
  }

  /**
   * Asks the UI to clear the topic of a chat.
   * @param chatId The chat id.
   */
  public void notifyChatClosed(String chatId)
  {
    ChatService ui = getUiListener();
    if (ui != null)
    {
      ui.clearTopic(chatId);
    }
  }

  /**
   * Asks the UI to close the one-to-one or the offline chat with a user.
   * @param chatId The chat id.
   * @param offline Closes the offline chat instead of the one-to-one chat.
   */
  public void closeChat(String chatId, boolean offline)
  {
    ChatService ui = getUiListener();
    if (ui != null)
    {
      ui.closeChat(chatId, offline);
    }
  }

  /**
   * Handle NWAY subcommand - one to many chat events.
   * @param subcommand Subcommand parameter for this command.
   * @param time Time of the received result.
   * @param json The JSON object as the parameter of the command.
   * @throws JSONException
   */
  public final void handleNwayCommand(String subcommand, long time, JSONObject json) throws JSONException
  {
    // Read before the switch, so every nway command, even an unknown one, throws JSONException
    // when placeid is missing.
    String placeId = json.getString("placeid");
    ChatService ui = this.getUiListener();

    switch (parseChatSubcommand(subcommand))
    {
      case invitation:
        String userId = json.getString("userId");
        String invitation = json.getString("topic");
        String displayName = json.getString("displayName");
        // A plain invitation is offered to the user. An auto-join joins at once, through
        // onUpgradedToConfNew only while the UI has messaging enabled.
        final boolean autoJoin = json.getBoolean("autoJoin");
        if (!autoJoin)
        {
          chatList.onNwayInvited(userId, displayName, placeId, invitation);
        }
        else if (ui != null && ui.isMessagingEnabled())
        {
          chatList.onUpgradedToConfNew(userId, displayName, placeId, invitation, 1, time);
        }
        else
        {
          chatList.onUpgradedToConf(userId, displayName, placeId, invitation);
        }
        break;

      case declined:
        userId = json.getString("userId");
        chatList.onUserDeclined(placeId, userId);
        break;

      case isTyping:
        String isTypingUserId = json.getString("userId");

        boolean isTyping  = json.getBoolean("isTyping");
        chatList.onUserStateChanged(placeId, isTypingUserId, isTyping);
        break;

      case msgReceived:
        // Incoming text is handled here only when a UI exists and its messaging is not enabled;
        // otherwise it is ignored.
        if (ui != null && !ui.isMessagingEnabled())
        {
          String text = json.optString("text", null);
          JSONArray imgs = json.optJSONArray("image");
          // Falls back to the time of the command when msgReceivedTime is absent.
          long messageTime = json.optLong("msgReceivedTime", time);

          String sender = json.getString("userId");
          String senderName = json.getString("displayName");
          // Without text, the results of saving each image are joined in order. With neither text
          // nor images, the text becomes "" and nothing is delivered.
          if (text == null)
          {
            AppLogger.fine("command \"msgReceived\" has no text.");
            if (imgs != null)
            {
              StringBuilder sb = new StringBuilder(100);
              for (int i = 0; i < imgs.length(); i++)
              {
                sb.append(BitmapUtils.saveEncodedImage(imgs.getString(i)));
              }
              text = sb.toString();
              AppLogger.fine("handleChatCommand - receive images");
            }
            else
            {
              AppLogger.fine("command \"msgReceived\" has no content");
              text = "";
            }
          }
          else if (HtmlUtils.hasNonWhitespace(text))
          {
            text = HtmlUtils.replaceImages(text, imgs);
            AppLogger.fine("handleChatCommand - receive text");
          }

          // Only non-empty text reaches the chat list.
          if (!text.isEmpty())
          {
            text = HtmlUtils.replaceImages(text, imgs);
            chatList.onConfTextReceived(placeId, sender, senderName, text, messageTime);
            AppLogger.fine("handleNWayChatCommand - receive text ");
          }
        }
        break;

      case userEntered:
        final String localContactId = json.optString("localContactId", null);
        if (localContactId != null)
        {
          SametimeSession session = getSession();
          if (session != null)
          {
            final Person selfState = session.getState();
            // The contact is added only when it differs from the own user, and only while a
            // session exists.
            if (!localContactId.equals(selfState.getId()))
            {
              session.getConversations().updateContact(selfState, localContactId, selfState.getName(), selfState.getPresence(), selfState.getStatusMessage());
            }
          }
        }
        // userId is optional here; without it no user-entered event is raised.
        final String usr = json.optString("userId", null);
        if (usr != null)
        {
          final String userTopic = json.getString("topic");
          final String name = json.getString("displayName");
          chatList.onUserEntered(placeId, usr, name, userTopic);
        }
        break;

      case userLeft:
        final String who = json.getString("userId");
        final String whoName = json.getString("displayName");
        chatList.onUserLeft(placeId, who, whoName);
        break;

      default:
        AppLogger.fine("Unhandled subcommand: %s", subcommand);
        break;
    }
  }

  /**
   * Handle FILETRANSFER subcommand - file transfer events are received.
   * @param subcommand Subcommand parameter for this command.
   * @param json The JSON object as the parameter of the command.
   */
  public final void handleFileTransferCommand(String subcommand, JSONObject json)
  {
    // Missing fields become "" or 0. direction defaults to "incoming".
    String userId = json.optString("userId");
    String fileId = json.optString("fileId");
    String fileName = json.optString("fileName");
    int fileSize = json.optInt("fileSize");
    String direction = json.optString("direction", "incoming");
    switch (parseChatSubcommand(subcommand))
    {
      case started:
        AppLogger.fine("%s File Transfer from %s started, fileId = %s, fileName = %s, fileSize = %d",
                          direction, userId, fileId, fileName, fileSize);
        break;
      case update:
        int bytesTransferred = json.optInt("bytesTransferred");
        AppLogger.fine("%d bytes of %d transferred",bytesTransferred, fileSize);
        break;
      case complete:
        AppLogger.fine("%s File Transfer complete, fileId = %s, fileName = %s, fileSize = %d",
                          direction, fileId, fileName, fileSize);
        // Only completed incoming transfers are handed to the UI for download.
        if (direction.equals("incoming"))
        {
          ChatService ui = getUiListener();
          if (ui != null)
          {
            ui.downloadFile(userId, fileId, fileName);
          }
        }
        break;
      default:
        AppLogger.fine("Unknown subcommand: %s", subcommand);
        break;
    }
  }

  /**
   * Asks the UI to send a message to a user.
   * @param userId The ID of the user.
   * @param command The message to send.
   * @param firstChat Flag passed on to the UI.
   */
  public void sendMessageTo(String userId, String command, boolean firstChat)
  {
    ChatService ui = getUiListener();
    if (ui != null)
    {
      ui.sendMessageTo(userId, command, firstChat);
    }
  }

  /**
   * Parses the chat subcommand.
   * @param subcommand The subcommand string.
   * @return The enumeration representing the subcommand.
   */
  public final ActionType parseChatSubcommand(String subcommand)
  {
    // valueOf is case-sensitive and throws for names not in the enum and for null. Both cases map
    // to unknown and reach the default branch.
    try
    {
      return ActionType.valueOf(subcommand);
    }
    catch(Exception e)
    {
      AppLogger.warning(e + " handling subcommand: " + subcommand);
      return ActionType.unknown;
    }
  }


  /**
   * Passes the topic of a one to many chat to the UI.
   * @param placeId The place identifier.
   * @param topic The topic of the chat.
   */
  public void setChatTopic(String placeId, String topic)
  {
    ChatService ui = getUiListener();
    if (ui != null)
    {
      ui.setChatTopic(placeId, topic);
    }
  }

  /**
   * Handle the ANNOUNCEMENT subcommand - an announcement has been received from the server.
   * @param subcommand Subcommand parameter for this command.
   * @param json The JSON object as the parameter of the command.
   * @throws JSONException
   */
  public final void handleAnnouncement(String subcommand, JSONObject json) throws JSONException
  {
    if ("received".equals(subcommand))
    {
      final String text = json.getString("message");
      // Announcements whose whole text matches the external-contact prompt are not shown.
      if (!text.matches(externalContactPrompt))
      {
        final String senderId = json.getString("senderId");
        final String senderName = json.getString("displayName");
        // A missing isResponseAllowed counts as false. Flag 1 allows a reply and 0 does not.
        final boolean allowResponse = json.optBoolean("isResponseAllowed");
        int allowReplyFlag = allowResponse ? 1 : 0;
        chatList.onAnnouncementReceived(senderId, senderName, text, allowReplyFlag);
      }
    }
    else
    {
      AppLogger.fine("Unknown subcommand: %s", subcommand);
    }
  }

  /**
   * Passes an invitation to chat on to the UI.
   * @param isUser Whether id is a user id (true) or a place id (false).
   * @param id The user or place id the invitation is sent for.
   * @param topic The topic of the chat.
   * @param inviteList The invited user ids, separated by '|'.
   */
  public void inviteToChat(boolean isUser, String id, String topic, String inviteList)
  {
    ChatService ui = getUiListener();
    if (ui != null)
    {
      ui.inviteToChat(isUser, id, topic, inviteList);
    }
  }

  /**
   * Dispatch a command to the specific handler
   * @param command The command to execute
   * @param subcommand subcommand parameter for this command
   * @param json The JSON object as the parameter of the command
   * @param time The time of the received result
   */
  public void dispatchCommand(String command, String subcommand, JSONObject json, long time) throws JSONException
  {
    switch (parseCommand(command))
    {
      case chat:
        handleChatEvent(subcommand, time, json);
        break;
      case nway:
        handleNwayCommand(subcommand, time, json);
        break;
      case announcement:
        handleAnnouncement(subcommand, json);
        break;
      case adminMessage:
        handleAdminMessage(subcommand, json);
        break;
      case filetransfer:
        handleFileTransferCommand(subcommand, json);
        break;
      case convomap:
        handleConvomap(subcommand, time, json);
        break;
      case chatreceived:
        handleChatHistory(subcommand, time, json);
        break;
      default:
        AppLogger.fine("NOT handled: command=%s, subcommand=%s", command, subcommand);
    }
  }

  /**
   * Handle the chat history subcommands.
   * @param subcommand The subcommand.
   * @param time The time associated with the API command.
   * @param json The contained JSON object.
   * @throws JSONException
   */
  public void handleChatHistory(String subcommand, long time, JSONObject json) throws JSONException
  {
    AppLogger.fine("chatHistory subcommand %s", subcommand);
    switch (parseChatSubcommand(subcommand))
    {
      case twoWayChatHistory:
        AppLogger.fine("chatHistory twoWayChatHistory");
        String userId = json.getString("userId");
        // getString throws when the key is missing, so this check only skips empty ids.
        if (!TextUtils.isEmpty(userId))
        {
          // For a one to one chat the user id serves as both user and chat id.
          handleChatHistoryMessages(subcommand, json, time, userId, userId);
        }
        break;
      case nwayChatHistory:
        AppLogger.fine("chatHistory nwayChatHistory");
        String placeId = json.getString("plcId");
        if (!TextUtils.isEmpty(placeId))
        {
          // For an n-way chat the place id serves as both ids.
          handleChatHistoryMessages(subcommand, json, time, placeId, placeId);
        }
        break;
      default:
      {
        AppLogger.fine("unknown chatHistory subcommand %s", subcommand);
        break;
      }
    }
  }

  /**
   * Handle the convomap command
   * @param subcommand subcommand parameter for this command
   * @param time the time of the received result
   * @param json the json object as the parameter of the command
   * @throws JSONException
   */
  public final void handleConvomap(String subcommand, long time, JSONObject json) throws JSONException
  {
    AppLogger.fine("convomap subcommand %s", subcommand);
    switch (parseChatSubcommand(subcommand))
    {
      case init:
        AppLogger.fine("convomap init");
        break;

      case updates:
        AppLogger.fine("convomap updates");
        handleConvomapUpdates(time, json);
        break;

      case removed:
        AppLogger.fine("convomap subcommand %s", subcommand);
        handleConvomapRemoved(json);
        break;

      default:
        AppLogger.fine("unknown convomap subcommand %s", subcommand);
        break;
    }
  }

  /*
   *Parses the command and returns a value from the Command enum representing it
   */
  public final EventType parseCommand(String command)
  {
    try
    {
      return EventType.valueOf(command);
    }
    catch(Exception e)
    {
      AppLogger.warning(e + " handling command: " + command);
      return EventType.unknown;
    }
  }

  /**
   * Handle the ADMINMESSAGE subcommand - an admin message has been received from the server.
   * @param subcommand Subcommand parameter for this command.
   * @param json The JSON object as the parameter of the command.
   * @throws JSONException
   */
  public final void handleAdminMessage(String subcommand, JSONObject json) throws JSONException
  {
    if ("received".equals(subcommand))
    {
      final String text = json.getString("msg");
      // Admin messages always come from this fixed sender and never allow a reply (flag 0).
      final String senderId = "uid=Administrator";
      final String senderName = "Sametime Administrator";
      final boolean allowResponse = false;
      chatList.onAnnouncementReceived(senderId, senderName, text, allowResponse ? 1 : 0);
    }
    else
    {
      AppLogger.fine("Unknown subcommand: %s", subcommand);
    }
  }

  /**
   * Indicates whether a chat window has been opened.
   * @return Whether a chat window has been opened.
   */
  public boolean isChatOpen()
  {
    return openCount > 0;
  }

  /*
   * Saves an incoming file transfer
   * @param data The input file.
   * @param userObj The userdata.
   */
  public void saveIncomingFile(String data, Object userObj)
  {
    File baseDir, file;
    InputStream inputStream = null;
    FileOutputStream outputStream = null;
    int count;

    AppLogger.fine("File recieved, length= %d,  userObj = %s", data.length(), userObj);
    try
    {
      baseDir = FileUtils.findExternalCacheDir();
      file = new File(baseDir, "SametimeFileTransfer");
      if (FileUtils.ensureDir(file))
      {
        // userObj must be a String[] holding the file name at index 2. Any other shape throws out
        // of this method, since only IOException is caught.
        String[] fileNames = (String[]) userObj;
        String fileName = fileNames[2];
        File transferDir = file;
        file = new File(transferDir, fileName);
        // A name like "../x" resolves to the cache directory and is rejected here. So is ".",
        // because its canonical path equals the directory without the trailing separator.
        if (!isInsideDir(transferDir, file))
        {
          AppLogger.fine("File name %s is outside of %s", fileName, transferDir);
          return;
        }
        // An existing file of the same name is replaced. Failures to delete or create it are only
        // logged, and the FileOutputStream below still creates or truncates the file.
        if (file.exists() && !file.delete())
        {
          AppLogger.fine("Failed to delete %s", file);
        }
        if (!file.createNewFile())
        {
          AppLogger.fine("Failed to create %s", file);
        }

        outputStream = new FileOutputStream(file);
        // StringBufferInputStream keeps only the low eight bits of each char, so data has to carry
        // one byte per char.
        inputStream = new StringBufferInputStream(data);

        final byte[] buffer = new byte[2*1024];
        // read returns -1 at end of stream, which ends the copy. An empty data string leaves an
        // empty file.
        while ((count = inputStream.read(buffer)) > -1)
        {
          outputStream.write(buffer, 0, count);
        }
      }
    }
    catch (IOException e)
    {
      AppLogger.fine(e, "PersonPhoto.storeBitmap");
    }
    finally
    {
      // Both streams are closed even when opening or copying throws, and either may still be null
      // here.
      FileUtils.closeQuietly(outputStream);
      FileUtils.closeQuietly(inputStream);
    }
  }

  /**
   * The separator is appended before the prefix test so that a sibling such as
   * SametimeFileTransferX is not taken as lying inside SametimeFileTransfer. Canonical paths
   * resolve ".." and symbolic links first.
   */
  private static boolean isInsideDir(File dir, File file) throws IOException
  {
    String base = dir.getCanonicalPath() + File.separator;
    return file.getCanonicalPath().startsWith(base);
  }

  /**
   * Resets the number of open chats.
   */
  public void resetOpenCount()
  {
    openCount = 0;
  }

  /**
   * Handles a chat history message.
   * @param subcommand The subcommand for the chat history.
   * @param json The JSON object containing the message.
   * @param msgReceivedTime The time that the message was received.
   * @param userId The ID of the user who is sending the message.
   * @param chatId The ID of the chat to which the message is being sent.
   * @throws JSONException
   */
  public final void handleChatHistoryMessages(String subcommand, JSONObject json, long msgReceivedTime, String userId, String chatId) throws JSONException
  {
    // timeStamp_backward and messages are both required, and a null json is ignored.
    if (json != null)
    {
      String earliestTime = json.getString("timeStamp_backward");
      JSONArray messages = json.getJSONArray("messages");
      chatList.onChatHistoryReceived(subcommand, userId, chatId, messages, msgReceivedTime, earliestTime);
    }
  }

  /**
   * Handle for prefix command - chat, which have the sub-commands of open/data/isTyping and etc..
   * @param subcommand
   * @param msgReceivedTime
   * @param json
   * @throws JSONException
   */
  public final void handleChatEvent(String subcommand, long msgReceivedTime, JSONObject json) throws JSONException
  {
    // userId is required for every chat subcommand. displayName may be null.
    String userId = json.getString("userId");
    String displayName = json.optString("displayName", null);

    String error;
    JSONArray imgs;
    boolean offline;
    String msg = null;

    ChatService ui = getUiListener();
    switch (parseChatSubcommand(subcommand))
    {
      // open and received are handled alike. Image transfer counts as supported unless the command
      // says otherwise.
      case open:
      case received:
                    {
                      error = json.optString("error");
                      if (error != null && error.length() > 0)
                      {
                        AppLogger.fine("chat.open error: %s", error);
                      }
                      final SametimeSession ts = getSession();
                      if (ts != null)
                      {
                        final Person p = ts.getConversations().getOrCreateContact(userId, displayName, true);
                        p.setImageTransferSupported(json.optBoolean("imageTransfer", true));
                      }
                      break;
                    }

      case isTyping:
        if (userId != null)
        {
          boolean isTyping = json.optBoolean("isTyping");
          // In a one to one chat the user id is also the chat id.
          chatList.onUserStateChanged(userId, userId, isTyping);
        }
        break;

      case msgReceived:
        if (ui != null && !ui.isMessagingEnabled())
        {
          final long receivedTime = json.optLong("msgReceivedTime", msgReceivedTime);

          imgs = json.optJSONArray("image");
          offline = json.optBoolean("isofflinemessage");

          msg = json.optString("text", null);

          if (msg == null)
          {
            AppLogger.fine("command \"msgReceived\" has no text.");
            if (imgs == null)
            {
              AppLogger.fine("command \"msgReceived\" has no content");
              msg ="";
            }
            else
            {
              StringBuilder sb = new StringBuilder(100);
              for (int i = 0; i < imgs.length(); i++)
              {
                sb.append(BitmapUtils.saveEncodedImage(imgs.getString(i)));
              }
              msg = sb.toString();
              AppLogger.fine("handleChatCommand - receive images");
            }
          }
          else if (!HtmlUtils.hasNonWhitespace(msg))
          {
            msg ="";
          }
          else
          {
            msg = HtmlUtils.replaceImages(msg, imgs);
        
            AppLogger.fine("handleChatCommand - receive text");
          }

          // A message with the same time, sender and text as the last accepted one is dropped.
          // Only non-empty messages update these fields, so an empty message never becomes the
          // reference.
          if (receivedTime == lastMsgTime  && userId.equals(lastUserId) && msg.equals(lastText))
          {
            AppLogger.fine("Detected repeat message, ignore");
          }
          else
          {
            if (!msg.isEmpty())
            {
              lastMsgTime = receivedTime;
              lastUserId = userId;
              lastText = msg;
              AppLogger.fine("Go to ChatListMgr.chatReceived()");
              // The last argument is -5 for an offline message and 0 otherwise.
              chatList.onTextReceived(userId, displayName, msg, receivedTime, offline ? -5 : 0);
            }
          }
        }
        break;

      case data:
        if (ui != null && !ui.isMessagingEnabled())
        {
          // A missing image field is passed on as "".
          String datas = BitmapUtils.saveEncodedImage(json.optString("image", ""));

          // History prevention changes only when the key is present. Its time is the local clock.
          if (json.has("noSave"))
          {
            boolean noSave = json.optBoolean("noSave");
            final long now = System.currentTimeMillis();
            chatList.onChatHistoryPrevented(userId, displayName, noSave, now);
          }
          // This repeat check compares only the time and the saved image text, not the sender.
          // lastUserId is left as it is.
          if (msgReceivedTime == lastMsgTime && datas.equals(lastText))
          {
            AppLogger.fine("ParseRtcResponse: Detected repeat message, ignore");
          }
          else
          {
            lastMsgTime = msgReceivedTime;
            lastText = datas;
            if (HtmlUtils.hasNonWhitespace(datas))
            {
              // Delivered with the current clock, not with msgReceivedTime.
              chatList.onTextReceived(userId, displayName, datas, System.currentTimeMillis());
            }
          }
        }
        break;

      case close:
        chatList.onParticipantClosed(userId);
        break;

      default:
        AppLogger.fine("Unhandled subcommand: %s", subcommand);
        break;
    }
  }

  /**
   * Adds to the number of open chat windows and notifies the chat list on the first one.
   */
  public void acquireChat()
  {
    // Only the step from zero to one open chat notifies the chat list.
    ++openCount;
    if (openCount == 1)
    {
      chatList.notifyStarted();
    }
  }

  /**
   * Handle directly displaying image and text received message
   * @param msg The image or text
   * @param json the json object which conatins the message
   */
  public void handleImageTextReceived(String msg, JSONObject json)
  {
    try
    {
      final String userId = json.getString("userId");
      final String displayName = json.optString("displayName", null);
      String isP2PMsg = json.getString("type");
      boolean isOffline = false;
      // A type of "chat", in any letter case, is a direct message; anything else needs a placeid.
      // receivedTime is required, and parse errors are only logged.
      if (isP2PMsg.equalsIgnoreCase("chat"))
      {
        isOffline = json.optBoolean("isofflinemessage");
        chatList.onTextReceived(userId, displayName, msg, json.getLong("receivedTime"), isOffline ? -5 : 0);
      }
      else
      {
        String placeId = json.getString("placeid");

        chatList.onConfTextReceived(placeId, userId, displayName, msg, json.getLong("receivedTime"));
      }
    }
    catch (JSONException e)
    {
      AppLogger.fine("Failed to parse imageTextReceivedCloud %s", e);
    }
  }
  
  /**
   * Handle the convomap removed response - closes the chat named first in the removed list.
   * @param json The json object of the convomap
   * @throws JSONException
   */
  public final void handleConvomapRemoved(JSONObject json) throws JSONException
  {
    JSONArray removedArray = null;
    
    if (json != null)
    {
      removedArray = json.optJSONArray("removed");
    }
    // Only the first id in the removed list is used. An empty array makes getString(0) throw
    // JSONException.
    if (removedArray != null)
    {
      String withId = removedArray.getString(0);
      ChatContentWrapper chatContent = chatList.findChat(withId);
      if (chatContent != null)
      {
        chatList.onChatClosed(chatContent);
      }
    }
  }

  /**
   * Handle the convomap updates - queues the updates for the convomap loader thread.
   * @param time The time of the convomap updates response
   * @param json The json object of the convomap response
   * @throws JSONException
   */
  public final synchronized void handleConvomapUpdates(long time, JSONObject json) throws JSONException
  {
    // updates is required. The time falls back to the command time, and the array and time are
    // queued together for the loader thread.
    JSONArray array = json.getJSONArray("updates");
    long msgReceivedTime = json.optLong("msgReceivedTime", time);
    convomapLoader.enqueueUpdates(array, msgReceivedTime);
  }
}
