/*
 * Runs a background thread that pairs each queued image JSON message with the logged-in id queued
 * beside it, and asks the chat service to fetch every image the message names. For each non-empty
 * image name, run rewrites the next "}"-terminated piece of the message text into a template
 * holding {0}, stores it in the JSON as relatedText together with senderId, and passes the image
 * path and JSON to the chat service. addImage takes a downloaded path and such a JSON, finds or
 * creates the sender's chat, puts the path into the template and adds it as a new chat. The loop
 * pauses one second after each message.
 */
package app.chat;

import android.os.SystemClock;
import android.text.TextUtils;

import app.device.HtmlUtils;
import app.device.TranscriptManager;
import app.listeners.BuddyListManager;
import app.listeners.Person;
import app.log.AppLogger;
import app.session.ChatService;
import app.session.SametimePreferences;
import app.session.SametimeSession;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Background thread that takes queued image JSON messages and requests the
 * referenced images from the chat service. Downloaded images are added to the
 * associated chat content wrapper.
 */
public class ImageLoader extends Thread {

    public ImageLoader(ChatListManager chatMgr, SametimeSession app) {
    	super("ImageLoader");
    	chatList = chatMgr;
        session = app;
        contacts = session.getConversations();
    }
    /**
     * Synchronized so one caller's two puts stay next to each other: run takes one item from each
     * queue per message, so both queues must stay in step. It also clears stopped. The queues are
     * unbounded LinkedBlockingQueues, so put does not wait for space.
     */
    synchronized public void enqueue(final JSONObject json, String currLoggedInId) {
        stopped = false;
        try {
            jsonQueue.put(json); 
            senderQueue.put(currLoggedInId);
        } catch (InterruptedException ie) {
            AppLogger.fine("Cannot queue json " + ie);
        }
    }
    
    @Override
    public void run() {
        // stopped is read only between messages, and take blocks until a message is queued.
        while (! stopped) {
            JSONObject json = null;
            JSONArray images;
            try {              
                json = (JSONObject) jsonQueue.take();
                final String currLoggedInId = (String) senderQueue.take();
                images = json.getJSONArray("image");
                String relatedText = json.getString("text");
                // size is the last index, so the loop covers every element, and an empty array
                // gives -1 and no pass.
                int size = images.length() - 1;
                for (int i = 0; i <= size; i++) {
                    final String image = images.getString(i);
                    if (image.length() > 0) {                        
                    	json.put("senderId",currLoggedInId);
                        // len is the index just past the first "}", or 0 when there is none; then
                        // htmlEle is empty and the text is left unchanged. Example: text "<img
                        // $a}<img $b}" with two images gives relatedText "<img {0}<img $b}" for
                        // the first and "<img {0}" for the second.
                        final int len = relatedText.indexOf("}")+1;
                        String htmlEle =  relatedText.substring(0,len);
                        if(!TextUtils.isEmpty(htmlEle) && htmlEle.contains("$"))
                        {
                            // Example: "<img $x}" becomes "<img {0}"; addImage later fills {0}
                            // with the downloaded path.
                            htmlEle = htmlEle.substring(0, htmlEle.indexOf("$"));
                            htmlEle = htmlEle + "{0}"; 
                        }
                        relatedText = relatedText.substring(len);
                        json.put("relatedText", htmlEle + relatedText);
                    	ChatService chatService = session.getChatService();
                    	if (chatService != null){
							// A blank path sends nothing for this image, and the next image is
							// still tried.
							String filePath = chatService.getPath("image/" + image);
							if (filePath.trim().length() > 0) {
								chatService.sendJson(filePath, json);
							}
                    	}
                    }
                }
            } catch (InterruptedException e) {
                AppLogger.logError(e ,"InterruptedException in " + getName(), new Object[0]); 
            } catch (JSONException e) {
            	AppLogger.logError(e ,"ImageLoader", new Object[0]);
            }
            // pause between queued messages
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ie) {
                AppLogger.logThrowable(ie);
            }
        }   
    }
    
    /**
     * Adds a downloaded image to the chat of the sender named in the JSON.
     * @param relativePath path of the downloaded image
     * @param json image message data
     */
    public void addImage(final String relativePath,
    		final JSONObject json) {
    	 final long then = System.currentTimeMillis();
        // senderId is the logged-in id that run stored, and it serves as both the contact id and
        // the partner id.
        final String flipperId = json.optString("senderId");
        final long time = json.optLong("timestamp");
        final String partnerId  = flipperId; 
        Person buddy = contacts.getOrCreateContact(partnerId, partnerId, true);
        String conversantId = buddy.getId();
        ChatContentWrapper chat = chatList.findChat(conversantId);
        if (chat == null) {
            chat = chatList.createChatWrapper(buddy, 1, time);
        }
        chat.setParticipantClosed(false);
        String uniqueID = json.optString("partneruniqueid");
        final long imageUniqueId = json.optLong("PersitentSequenceNumber");
        final String relatedText = json.optString("relatedText");
        final String currentLoginID = chat.getSelfPerson().getId();
        boolean added = false;
        // Stays -1 when partneruniqueid is empty or equals the chat's own id, and becomes 0
        // otherwise; the value is passed to addNewChat.
        int isPicfromMe = -1;
        if (!TextUtils.isEmpty(uniqueID)) {
        	if (uniqueID.equals(currentLoginID)) {
        		isPicfromMe = -1;
        	}
            else {
            	isPicfromMe = 0;
            }
         }
        if (HtmlUtils.hasNonWhitespace(relativePath)) {
            // Each {0} in relatedText is replaced by the path; all other text is copied as is.
            String newText = relatedText.replace("{0}", relativePath);      
            added = chat.addNewChat(newText, isPicfromMe , time, imageUniqueId, false);    
            AppLogger.fine("ImageLoader: new image downloaded for the sequenceNumber :" + imageUniqueId + " and the content " +  newText, new Object[0]);
        }
        // only refresh view if a chat was actually added
        if (added) {
            final SametimePreferences settings = this.session != null ? this.session.getSettings() : null;
            // When the chat is not visible and transcripts are on, the calling thread polls every
            // second until history is loaded, then saves the transcript.
            if (!chatList.isChatVisible(chat) && settings != null && settings.isEnableTranscripts()) {
	            while (!chat.isHistoryLoaded()) {
                    SystemClock.sleep(1000);
                }
                TranscriptManager.saveNewChatData(this.session, chat);
            }
	        chatList.notifyMessageAdded(chat, flipperId);
        }
        AppLogger.fine("addImage took %d ms", System.currentTimeMillis() - then);
    }

    public final BuddyListManager contacts;
    /**
     * Read in step with senderQueue: the n-th JSON goes with the n-th id.
     */
    public final BlockingQueue jsonQueue = new LinkedBlockingQueue();
    public final BlockingQueue senderQueue = new LinkedBlockingQueue();
    public SametimeSession session;
    public ChatListManager chatList;
	public boolean stopped;
}
