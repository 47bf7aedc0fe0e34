/*
 * Runs a background thread that turns queued convomap update arrays into chat list calls.
 * ChatCommandHandler creates and starts it, feeds it arrays through enqueueUpdates from
 * handleConvomapUpdates, and calls shutdown from close. Each array taken from the queue is walked
 * entry by entry. An entry that repeats the previous entry's time, peer and text is dropped; any
 * other entry is routed by its type to the one-to-one or group callback of ChatListManager. After
 * a whole array is processed, the handler's open-chat count is raised.
 */
package app.chat;

import app.device.HtmlUtils;
import app.log.AppLogger;
import app.session.SametimeSession;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConvomapLoader extends Thread
{
  public String lastWith;
  public long lastMsgTime;
  public String lastMsgText;
  public ChatCommandHandler handler;
  public ChatListManager chatList;
  public String msgType = "";
  public SametimeSession session;
  /**
   * Checked only at the top of the run loop, so a stop takes effect after the current array;
   * enqueueUpdates sets it back to false.
   */
  public volatile boolean stopRequested;
  /**
   * Filled in step with pendingTimes by enqueueUpdates; run discards the queued times and uses
   * each entry's own "time" value instead.
   */
  public final BlockingQueue pendingArrays = new LinkedBlockingQueue();
  public final BlockingQueue pendingTimes = new LinkedBlockingQueue();

  /**
   * Ctor - keeps the chat list manager, the chat command handler and the session.
   * @param chatList ChatListMangager instance
   * @param handler ChatCommmandHandler instance
   * @param session SametimeSession instance
   */
  public ConvomapLoader(ChatListManager chatList, ChatCommandHandler handler, SametimeSession session)
  {
    super("ConvomapLoader");
    this.chatList = chatList;
    this.session = session;
    this.handler = handler;
    AppLogger.fine("Start ConvomapLoader thread");
  }

  /**
   * Put the json array of convomap data to pendingArrays, put the msgReceivedTime value to pendingTimes
   * @param array json array
   * @param msgReceivedTime time of the received updates
   */
  public synchronized void enqueueUpdates(JSONArray array, long msgReceivedTime )
  {
    try
    {
      // Queuing new work cancels an earlier stop request so the loop keeps consuming.
      stopRequested = false;
      pendingArrays.put(array);
      pendingTimes.put(msgReceivedTime);
    }
    catch (InterruptedException e)
    {
      AppLogger.fine("loadConvomap"+e);
    }
  }

  /**
   * Takes queued convomap updates and passes each entry to the chat list until stopped.
   */
  @Override
  public void run()
  {
    JSONObject child = null;
    while (!stopRequested)
    {
      try
      {
        JSONArray array = (JSONArray)pendingArrays.take();
        // Keeps pendingTimes in step with pendingArrays; the polled value is not used.
        pendingTimes.poll();
        String selfId = session.getState().getId();
        for (int i = 0; i < array.length(); i++)
        {
          child = array.getJSONObject(i);

          final String withId = child.getString("with");
          final String usrId = child.getString("uid");
          final String usrName = child.getString("name");
          final int unRead = child.getInt("unrd");
          final long convoSeq = child.getLong("seqn");
          msgType = child.getString("type");
          final long msgReceivedTime = child.getLong("time");
          String msg = child.getString("msg");

          // Whitespace-only text becomes empty so that it compares equal in the repeat check
          // below.
          if (HtmlUtils.hasNonWhitespace(msg))
          {
            msg = HtmlUtils.replaceImages(msg, null);
          }
          else
          {
            msg = "";
          }
          // Compares only against the immediately preceding entry, and that state carries over
          // between arrays; for example, two consecutive entries with time 5000, the same peer and
          // the same text produce one callback.
          if (msgReceivedTime == lastMsgTime  && withId.equals(lastWith) && msg.equals(lastMsgText))
          {
            AppLogger.fine("Detected repeat message, ignore");
            continue;
          }
          lastMsgTime = msgReceivedTime;
          lastWith = withId;
          lastMsgText = msg;

          if (msgType.equalsIgnoreCase("P2P_TEXT") || msgType.equalsIgnoreCase("P2P_IMAGE"))
          {
            int flag = 0;
            // A flag of -1 marks a message sent by the local user, and 0 marks one from the peer.
            if (usrId.equals(selfId))
               flag = -1;
            chatList.onConvoTextReceived(withId, usrName, msg, msgReceivedTime, flag, unRead, convoSeq, msgType);
          }
          else if (msgType.equalsIgnoreCase("NWAY_TEXT") || msgType.equalsIgnoreCase("NWAY_IMAGE"))
          {
            chatList.onConfConvoTextReceived(withId, usrId, usrName, msg, msgReceivedTime, unRead, convoSeq, msgType);
          }
          else
          {
            AppLogger.fine("Message not processed: type %s", msgType);

          }
        }

        // Reached only when the whole array parsed; a JSONException skips the remaining entries
        // and this call.
        handler.acquireChat();

      }
      catch (InterruptedException e)
      {
        AppLogger.fine(e, "InterruptedException in " + this.getName());
      }
      catch (JSONException e)
      {
        AppLogger.fine(e, "JSONException in " + this.getName());
      }
    }
  }

  /**
   * Stop the instance from doing anything else. Clear the pending queue.
   */
  public void shutdown()
  {
    try
    {
      pendingArrays.clear();
      pendingTimes.clear();
    }
    catch (Exception e)
    {

    }
    stopRequested = true;
  }

}
