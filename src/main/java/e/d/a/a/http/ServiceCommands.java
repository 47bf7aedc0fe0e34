/*
 * Turns numeric command ids into readable names for logs, assigns each command a queue priority
 * and maps numeric error codes to user-facing messages. All members are static and built on a
 * lookup table or a switch. describeCommand builds on getCommandName, and HttpRequest2 and
 * HttpReturn use these methods for their priority and toString output.
 */
package e.d.a.a.http;

public abstract class ServiceCommands
  implements ServiceConstants
{
  /**
   * Example: id 13 gives "QUICKFIND_CMD[13]", and id 1450 gives "AV_CMD[1450]".
   */
  public static String describeCommand(int cmdID)
  {
    StringBuilder buf = new StringBuilder(50);
    buf.append(getCommandName(cmdID));
    buf.append('[');
    buf.append(cmdID);
    buf.append(']');
    return buf.toString();
  }
  
  /**
   * The char literal 'k' is 107, so valid indices run from 0 to 106; ids the static block does not
   * set stay null and read as unknown.
   */
  public static final String[] COMMAND_NAMES = new String['k'];
  
  /**
   * Index 105 is set out of numeric order below; assigning an index of 107 or more here would
   * throw ArrayIndexOutOfBoundsException while the class initialises.
   */
  static
  {
    COMMAND_NAMES[0] = "POISON_PILL";
    COMMAND_NAMES[1] = "LOGIN_CMD";
    COMMAND_NAMES[2] = "RTCLOGIN_CMD";
    COMMAND_NAMES[3] = "RTCPOLL_TERMINATE_CMD";
    COMMAND_NAMES[4] = "RTCPOLL_CLEAN_CMD";
    COMMAND_NAMES[5] = "CONNECTION_CLEAN_CMD";
    
    COMMAND_NAMES[11] = "GETBUDDYLIST_CMD";
    COMMAND_NAMES[12] = "RTCPOLL_CMD";
    COMMAND_NAMES[13] = "QUICKFIND_CMD";
    COMMAND_NAMES[14] = "CONTACT_OPTIONS_CMD";
    COMMAND_NAMES[15] = "CONTACT_MOVE_CMD";
    COMMAND_NAMES[16] = "CONTACT_REMOVE_ALL_CMD";
    COMMAND_NAMES[17] = "GET_PUBLIC_GROUP_CMD";
    COMMAND_NAMES[18] = "GET_PUBLIC_GROUP_COUNT_CMD";
    
    COMMAND_NAMES[21] = "CHAT_STARTIM_CMD";
    COMMAND_NAMES[22] = "CHAT_SENDIM_CMD";
    COMMAND_NAMES[23] = "CHAT_TYPING_CMD";
    COMMAND_NAMES[24] = "CHAT_CLOSEIM_CMD";
    COMMAND_NAMES[25] = "CHAT_NWAY_INVITE_CMD";
    COMMAND_NAMES[26] = "CHAT_NWAY_ACCEPT_CMD";
    COMMAND_NAMES[27] = "CHAT_NWAY_REJECT_CMD";
    COMMAND_NAMES[28] = "CHAT_NWAY_SENDIM_CMD";
    COMMAND_NAMES[29] = "CHAT_NWAY_CLOSE_CMD";
    COMMAND_NAMES[31] = "STATUS_CMD";
    COMMAND_NAMES[32] = "LOGOFF_CMD";
    COMMAND_NAMES[33] = "RELOGIN_CMD";
    COMMAND_NAMES[34] = "WATCHLIST_CMD";
    COMMAND_NAMES[35] = "CHAT_USERINFO_CMD";
    COMMAND_NAMES[36] = "CHAT_PHOTO_CMD";
    COMMAND_NAMES[37] = "QUICKFIND_CMD";
    
    COMMAND_NAMES[41] = "IMAGESEND_BEGIN_CMD";
    COMMAND_NAMES[42] = "IMAGESEND_DATA_CMD";
    COMMAND_NAMES[43] = "IMAGESEND_END_CMD";
    COMMAND_NAMES[44] = "IMAGESEND_PRE_CMD";
    COMMAND_NAMES[45] = "NWAY_IMAGESEND_DATA_CMD";
    COMMAND_NAMES[46] = "NWAY_IMAGESEND_BEGIN_CMD";
    
    COMMAND_NAMES[51] = "ANNOUNCEMENT_CMD";
    COMMAND_NAMES[52] = "PAUSESTATUS_CMD";
    COMMAND_NAMES[53] = "RESUMESTATUS_CMD";
    COMMAND_NAMES[54] = "REFRESHSTATUS_CMD";
    COMMAND_NAMES[55] = "GETBUDDLISTAFTERLOGIN_CMD";
    COMMAND_NAMES[56] = "WATCHLIST_AFTER_CACHE_CMD";
    
    COMMAND_NAMES[58] = "AV_REGISTER_IM_CMD";
    COMMAND_NAMES[59] = "SUT_CMD";
    COMMAND_NAMES[60] = "SUT_CALL";
    COMMAND_NAMES[61] = "CHAT_STARTOFFLINEMSG_CMD";
    COMMAND_NAMES[62] = "CHAT_SENDOFFLINEMSG_CMD";
    COMMAND_NAMES[63] = "CHAT_CLOSEOFFLINEMSG_CMD";
    
    COMMAND_NAMES[71] = "PUSH_NOTIFICATION_START_CMD";
    COMMAND_NAMES[72] = "PUSH_NOTIFICATION_STOP_CMD";
    COMMAND_NAMES[73] = "PUSH_NOTIFICATION_RTC_RESET_CMD";
    COMMAND_NAMES[74] = "PUSH_NOTIFICATION_REFRESH_STATUS_CMD";
    COMMAND_NAMES[75] = "RETRIEVE_PENDING_DATA_01_CMD";
    COMMAND_NAMES[76] = "RETRIEVE_PENDING_DATA_02_CMD";
    COMMAND_NAMES[77] = "RETRIEVE_PENDING_DATA_03_CMD";
    COMMAND_NAMES[78] = "RETRIEVE_PENDING_DATA_04_CMD";
    COMMAND_NAMES[79] = "RETRIEVE_PENDING_DATA_05_CMD";
    
    COMMAND_NAMES[81] = "SET_CAPABILITY_FILE_TRANSFER_CMD";
    COMMAND_NAMES[82] = "ENABLE_SELF_CAPABILITY_NOTIFY";
    COMMAND_NAMES[83] = "RETRIEVE_DATACENTER_URL";
    COMMAND_NAMES[84] = "RETRIEVE_AUTHENDPOINT_URL";
    COMMAND_NAMES[85] = "RETRIEVE_AUTH_TOKEN";
    COMMAND_NAMES[86] = "VERIFY_AUTH_TOKEN";
    COMMAND_NAMES[87] = "RETRIEVE_FEDERATED_COOKIES";
    COMMAND_NAMES[88] = "LOGIN_BY_TOKEN";
    COMMAND_NAMES[89] = "FILE_TRANSFER_CMD";
    COMMAND_NAMES[90] = "FILE_TRANSFER_RETRIEVE_CMD";
    COMMAND_NAMES[91] = "FILE_TRANSFER_UPLOAD_CMD";
    COMMAND_NAMES[92] = "FILE_TRANSFER_SEND_CMD";
    
    COMMAND_NAMES[93] = "CONVOMAP_INIT";
    COMMAND_NAMES[94] = "CONVOMAP_UPDATES";
    COMMAND_NAMES[95] = "CONVOMAP_DELETE";
    COMMAND_NAMES[96] = "CONVOMAP_READ_STATUS";
    COMMAND_NAMES[97] = "CONVOMAP_REMOVE";
    
    COMMAND_NAMES[98] = "RETRIEVE_CHAT_HISTORY_CMD";
    COMMAND_NAMES[99] = "RETRIEVE_CHAT_HISTORY_IMAGE";
    COMMAND_NAMES[105] = "RETRIEVE_CHAT_HISTORY_IMAGE_CLOUD";
    
    COMMAND_NAMES[100] = "RETRIEVE_AUTHIDP_URL";
    COMMAND_NAMES[101] = "WATCHLIST_DELETE_CMD";
    COMMAND_NAMES[102] = "END_UPDATE_CMD";
    COMMAND_NAMES[103] = "DELETE_BROADCAST_CMD";
    COMMAND_NAMES[104] = "DELETE_CONNECT_CMD";
    COMMAND_NAMES[106] = "GET_PREFERENCES";
  }
  
  /**
   * Checks the table first, then the 1400 to 1499 range, then gives UNKNOWN_CMD. Example: 7 is in
   * range but unset and below 1400, so it yields UNKNOWN_CMD; -1 skips the table and also yields
   * UNKNOWN_CMD.
   */
  public static String getCommandName(int cmdID)
  {
    String s;
    // The bounds test runs before indexing, so negative or oversized ids never reach the array.
    if ((cmdID >= 0) && (cmdID < COMMAND_NAMES.length) && ((s = COMMAND_NAMES[cmdID]) != null)) {
      return s;
    }
    
    // Ids 1400 to 1499 all share one name, since the table holds only 107 entries.
    if ((cmdID >= 1400) && (cmdID < 1500)) {
      return "AV_CMD";
    }
    
    return "UNKNOWN_CMD";
  }
  
  /**
   * When requests are ordered by HttpRequest2.compareTo in a priority queue, smaller numbers come
   * out first. Ids not listed get 6, so 22 gets 6, while 12 gets 1, 36 gets 9 and the POISON_PILL
   * id 0 gets 5.
   */
  public static int getPriority(int commnadID)
  {
    switch (commnadID) {
    // 81 and 31 both give 2 through separate returns, while cases 3, 4, 5 and 32 fall through to
    // share 3.
    case 12: 
      return 1;
    case 81: 
      return 2;
    case 31: 
      return 2;
    case 3: 
    case 4: 
    case 5: 
    case 32: 
      return 3;
    
    case 36: 
      return 9;
    case 35: 
      return 7;
    case 0: 
      return 5;
    }
    return 6;
  }
  

  /**
   * Each known code from 0 to 17 returns its message prefixed by the code. Anything else,
   * including negatives, returns the code followed by " - Unknown error", so 42 gives "42 -
   * Unknown error".
   */
  public static String getErrorMessage(int errorCode)
  {
    switch (errorCode) {
    case 0: 
      return "0 - Operation succesful";
    case 1: 
      return "1 - Sametime is temporarily unavailable. (The community server is offline)";
    case 2: 
      return "2 - Please enter a valid username and password.";
    case 3: 
      return "3 - Service is currently unavailable.";
    case 4: 
      return "4 - Operation could not be performed.";
    case 5: 
      return "5 - Operation could not be performed. (The group was not found)";
    case 6: 
      return "6 - Adding subgroups to a public group is not allowed.";
    case 7: 
      return "7 - Operation could not be performed. (The person was not found)";
    case 8: 
      return "8 - Search is currently unavailable.";
    case 9: 
      return "9 - Chat service is currently unavailable.";
    case 10: 
      return "10 - This group already exists in your contact list.";
    case 11: 
      return "11 - The user is not authenticated";
    case 12: 
      return "12 - Please enter a valid username and password. (Incorrect credentials)";
    case 13: 
      return "13 - Sametime policy services are currently unavailable, Please try again.";
    case 14: 
      return "14 - Operation could not be performed. (Invalid parameters to an API call)";
    case 15: 
      return "15 - Guest log in is not allowed, please use a valid username and password.";
    case 16: 
      return "16 - The user has been logged out because she has logged into another instance.";
    case 17: 
      return "17 - The user has logged in as a new user without logging out the old user.";
    }
    
    return errorCode + " - Unknown error";
  }
}
