/*
 * Declares constants shared by implementing classes such as ServiceCommands: four priority names
 * and two enums of action and event kinds. Nothing in this interface links the names or enum
 * values to the numeric priorities in getPriority.
 */
package e.d.a.a.http;

public abstract interface ServiceConstants
{
  public static final String[] PRIORITY_NAMES = { "GENERAL", "PROCESSING", "BACKGROUND_PUSH", "BACKGROUND_NO_PUSH" };
  
  public static enum ActionType
  {
    addGroup,  addUser,  attributes,  buddylist,  chatReceived,  close,  complete,  connect,  data,  declined,  GETdevices,  getGroup,  groupCount,  info,  init,  invitation,  isTyping,  location,  msgReceived,  open,  received,  removeAttribute,  removeGroup,  renameGroup,  removeUser,  renameUser,  started,  update,  updates,  upload,  userEntered,  userLeft,  userPolicies,  unknown,  twoWayChatHistory,  nwayChatHistory,  removed;
    


    private ActionType() {}
  }
  

  public static enum EventType
  {
    /**
     * Values keep declaration order, so ordinal() changes if an entry is inserted before others.
     */
    adminMessage,  attributes,  announcement,  buddylist,  call,  chat,  conference,  convomap,  error,  filetransfer,  image,  nway,  policies,  quickfind,  watchlist,  user,  unknown,  chatreceived;
    


    private EventType() {}
  }
}
