package app.chat;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Pair;

import com.ibm.android.sametime.R;

import app.device.HtmlUtils;
import app.device.TranscriptManager;
import app.listeners.BuddyListManager;
import app.listeners.Person;
import app.log.AppLogger;
import app.session.ChatService;
import app.session.SametimeSession;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * A thin wrapper around the uniform collection of data required
 * to populate a chat activity - either one-to-one or nway.
 * 
 */
public class ChatContentWrapper implements Comparable {
	/**
	 * Gap in milliseconds after which consecutive messages are no longer
	 * merged into one entry.
	 */
	private static final int ALIGNMENT_WINDOW = 2 * 60 * 1000;
	public static final int ONE_TO_ONE = 1;
	public static final int N_WAY = 2;

	public boolean participantClosed = true;
        public boolean inAVChat;
        public boolean notifyEnabled = true;
        public boolean pending;
        public boolean savingEnabled = true;
	public boolean started;
        
        public final List chats;
        
	public final List chatsSnapshot;
	public final Object chatsLock = new Object();
        public String chatId;
	public int chatType;
	public Time timestamp;
	public List newChats = new ArrayList();
	public final Object newChatsLock = new Object();
	public int syncedCount;
	public int sentCount;

	public String subject;

	public int unreadCount;

	// Chat history state
	public List pendingChats = new ArrayList(10);
	public List sequenceIds = new ArrayList();
	public boolean historyLoaded;
	

	// N-way name
	public String nwayName;

	// App resources
	public Resources resources;

	// Data model for 1-1
	public Person person;
	public String name;

	// Data model for nway
	public List participants = new ArrayList();
	public final Object participantsLock = new Object();


	final public Pair selfEntry;

	// The last content of the chat
	public String lastContent = "";
	
	public final List typingPersons;
	public final Object typingLock = new Object();

    public long lastTimestamp = 1;

    // The session this wrapper is associated to
    public SametimeSession session;
    
    public ChatContentWrapper(Context context, Person me) {
        if (me == null) {
            throw new IllegalArgumentException("me is null");
        }
        resources = context.getResources();
        chats = new ArrayList();
        chatsSnapshot = new ArrayList();
        selfEntry = new Pair(me, Boolean.TRUE);
        typingPersons = new ArrayList();
        this.session = SametimeSession.getCurrent();
        
    }

	public void saveHistoryTimestamp() {
		// record the timestamp of the second to last non-recent chat
		HistoryItem previousEntry = findLastUnsentChat();

		if (previousEntry != null && previousEntry.getTime() != null) {
			setSubject(String.valueOf(previousEntry.getTime().toMillis(false)));
		} else {
			AppLogger.fine(
					"historyRetrieveTimestamp previousEntry was null",
					new Object[0]);
		}
	}

	public void incrementUnreadCount() {
		unreadCount++;
	}

	public boolean isStarted() {
		return started;
	}
        
    public boolean isIdle() {
        return !isStarted() && !isInAVChat();
    }

	public boolean isNWay() {
		return chatType == N_WAY;
	}

	public boolean isHistoryLoaded() {
		return historyLoaded;
	}

    public boolean isInAVChat() {
        return inAVChat;
    }
    
    public boolean isNotifyEnabled(){
        return notifyEnabled;
    }
    
    public boolean isParticipantClosed(){
        return participantClosed;
    }

	public boolean isOneToOne() {
		return chatType == ONE_TO_ONE;
	}

    public final boolean isAVSupported() {
        SametimeSession session = SametimeSession.getCurrent();
        return session != null && session.getSettings() != null && session.getSettings().isEnableSaveChats();
    }
    
	public boolean isPending() {
		return pending;
	}

	/**
	 * Should the latest chat be shown on top for generating unread chat
	 * session.
	 * 
	 * @return true when there is no earlier non-recent chat or that chat is
	 *         stale
	 */
	public boolean shouldShowLastChat() {
		HistoryItem lastUnsentChat = findLastUnsentChat();
		if (lastUnsentChat != null)
			return HistoryManager.getInstance().isStale(lastUnsentChat);
		else
			return true;
	}

	public final void notifyChatChanged() {
		SametimeSession.getCurrent().getChatListManager()
		.notifyMessageAdded(this, chatId);
	}

    /**
     * Regenerate the pendingChats collection based on the underlying
     * chat history.
     */
    public final void rebuildPendingChats() {
        pendingChats.clear();
        for (HistoryItem item : (List<HistoryItem>)chats) {
            if (item.size == 0) {
                pendingChats.add(item);
            }
        }
    }

    public void clearParticipantSelection() {
        if (chatType == N_WAY) {
            synchronized (participantsLock) {
                for (int i = 0; i < participants.size(); ++i) {
                    participants.set(i, new Pair(((Pair) participants.get(i))
                            .first, Boolean.FALSE));
                }
            }
        }
    }

    public void resetUnreadCount() {
        unreadCount = 0;
    }

    public void markStarted() {
        started = true;
    }

    public void beginOneToOne(Person person, long timestamp) {
        this.chatId = person.getId();
        this.person = person;
        this.timestamp = new Time();
        this.timestamp.set(timestamp);
        this.chatType = ONE_TO_ONE;
        lastContent = null;
        unreadCount = 0;
        // the participant has not closed the chat yet
        participantClosed = false;

        sequenceIds.add(Integer.valueOf(0));
        lastTimestamp = timestamp;
    }

	/**
	 * Compares the content of a history item with the given chat text.
	 */
	public final boolean matchesContent(HistoryItem item, String content) {
		return item.getName().equals(content);
	}

	public int indexOfParticipant(Person participant) {
		if (chatType == ONE_TO_ONE) {
			return 0;
		} else {
			synchronized (participantsLock) {
				for (int i = 0, size = participants.size(); i < size; ++i) {
					if (((Pair) participants.get(i)).first == participant) {
						return i;
					}
				}
				return -100;
			}
		}
	}

	@Override
	public int compareTo(Object another) {
		ChatContentWrapper that = (ChatContentWrapper) another;
		return compareByTime(that);
	}

	public boolean isParticipantSelected(Person participant) {
		if (chatType == ONE_TO_ONE) {
			return person == participant;
		} else {
			synchronized (participantsLock) {
				for (Iterator iter = participants.iterator(); iter.hasNext();) {
					Pair entry = (Pair) iter.next();
					if (entry.first == participant) {
						return ((Boolean) entry.second).booleanValue();
					}
				}
				return false;
			}
		}
	}

	/**
	 * Remove a person from the list of persons currently reported to be typing.
	 * 
	 * @param person
	 *            Person to remove from the typing list
	 */
	public void removeTypingPerson(Person person) {
		if (person != null) {
			synchronized (typingLock) {
				typingPersons.remove(person);
			}
		}
	}

    public void setSavingEnabled(boolean savingEnabled) {
        AppLogger.fine("Saving chats for person %s is now: %b", person, savingEnabled);
        this.savingEnabled = savingEnabled;
    }

    public void setPending(boolean pending) {
        this.pending = pending;
    }

    public void startChat(String chatText) {
        if (HtmlUtils.hasNonWhitespace(chatText)) {
            if (session != null) {
                ChatService chatService = session.getChatService();
                if (chatService != null && chatService.isMessagingEnabled()) {
                    addNewChat(chatText, -1, System.currentTimeMillis(), 0, false);
                } else {
                    addChatAt(chatText, -1, System.currentTimeMillis());
                }
            } else {
                AppLogger.fine("ChatContentWrapper.startChat null session", new Object[0]);
            }
        }
    }

	public String getLastContent() {
		return lastContent;
	}

	public List getNewChats() {
		synchronized (newChatsLock) {
			return new ArrayList(newChats);
		}
	}

	public int getSyncedCount() {
		synchronized (newChatsLock) {
			return syncedCount;
		}
	}

	public String getChatId() {
		return chatId;
	}

	public Integer[] getSequenceIds() {
		synchronized (chatsLock) {
			Integer[] rv = new Integer[sequenceIds.size()];
			sequenceIds.toArray(rv);
			return rv;
		}
	}

	public HistoryItem getLatestChat() {
		HistoryItem result = findLatestVisible(getChats(), false);

		// Fall back to the chats received since the last sync
		if (result == null && isAVSupported()) {
            List newChats = getNewChats();
			if (newChats.isEmpty()) {
				if (!historyLoaded) {
					TranscriptManager.reloadTranscript(this);
				}
			} else {
				result = findLatestVisible(newChats, false);
			}
		}

		return result;
	}

	public String getLatestContent() {
		HistoryItem latestChat = findLatestVisible(getChats(), true);
		return latestChat != null ? latestChat.getDisplayName() : "";
	}

	public final HistoryItem findLastUnsentChat() {
		HistoryItem previousEntry = null;
		if (chats.size() > 1) {
			// seeks the index to start the LAST NON-RECENT CHAT ITEM
			for (int idx = chats.size() - 1; idx >= 0; idx--) {
				HistoryItem item = (HistoryItem) chats.get(idx);
				if (!item.isRecent()) {
					// found it, so now seek the second to last chat
					// item.
					for (int idx2 = idx - 1; idx2 >= 0; idx2--) {
						item = (HistoryItem) chats.get(idx2);
						if (!item.isRecent()) {
							previousEntry = item;
							break;
						}
					}
					break;
				}
			}
		}
		return previousEntry;
	}

	public List getTypingPersons() {
		synchronized (typingLock) {
			return new ArrayList(typingPersons);
		}
	}

	public int countOtherParticipants() {
		if (chatType == ONE_TO_ONE) {
			return 1;
		} else {
			int rv = 0;
			synchronized (participantsLock) {
				for (Iterator iter = participants.iterator(); iter.hasNext();) {
					Pair entry = (Pair) iter.next();
					if (((Boolean) entry.second).booleanValue()
							&& !((Person) entry.first).getId().equals(
									getSelfPerson().getId())) {
						rv++;
					}
				}
			}
			return rv;
		}
	}

	public Person getSelfPerson() {
		return (Person) selfEntry.first;
	}

    public boolean isSavingEnabled() {
        return savingEnabled;
    }

	public Time getTimestamp() {
		return timestamp;
	}

	public String getName() {
		return name;
	}

	public String getSubject() {
		return subject;
	}

    public String getDisplayTitle() {
        return chatType == N_WAY ? getNWayName() : getParticipantLabel(0);
    }

	public int getUnreadCount() {
		return unreadCount;
	}

	/**
	 * Test to see if the chat content is empty or a pending image reference.
	 * 
	 * @return true when the content is empty or starts with a pending image
	 *         tag
	 */
	public final boolean isEmptyMessage(String chat) {
		return chat.matches("") || chat.matches("<img src=\"p_.*");
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public List getChats() {
		synchronized (chatsLock) {
            if (session != null) {
                ChatService chatService = session.getChatService();
                if (chatService != null && chatService.isMessagingEnabled()) {
                    Collections.sort(chats);
                } 
            }

			chatsSnapshot.clear();
			chatsSnapshot.addAll(chats);

			return chatsSnapshot;
		}
	}

	public void deselectParticipant(Person person) {
		if (chatType == N_WAY && person != null) {
			synchronized (participantsLock) {
				for (int i = 0; i < participants.size(); ++i) {
					if (((Pair) participants.get(i)).first == person) {
						participants.set(i, new Pair(person, Boolean.FALSE));
						break;
					}
				}
			}
		}
	}

    public void setParticipantClosed(boolean participantClosed) {
        this.participantClosed = participantClosed;
        if (!participantClosed)
            notifyEnabled = true;
    }
        
	/**
	 * Parses a serialized chat block into history items and merges it with
	 * the chats added since the last sync.
	 * 
	 * @param chatContent
	 *            the serialized chat block
	 * @return false when the latest parsed entry is stale, true otherwise
	 */
	public boolean parseChatBlock(String chatContent) {
		// remove each line from the chat string, creating a chat line object
		// from all the meta data
        List newChats = new ArrayList();
		List newSequenceIds = new ArrayList();

        int delimiterIndex = chatContent.indexOf("_%^_%^");
        int crIndex = chatContent.indexOf("\r");

		int parsedCount = 0;

		// parse out individual chat strings from the chat block
        while (delimiterIndex > -1 || crIndex > -1) {
            if (chatContent.startsWith("PARTICIPANTLIST")) {
                chatContent = parseParticipantList(chatContent);
			} else {
                if (delimiterIndex > -1 && (delimiterIndex < crIndex || crIndex == -1)) {
                    chatContent = parseChatEntry("_%^_%^", chatContent, newChats);
                } else {
                    chatContent = parseChatEntry("\r", chatContent, newChats);
                }

                if (newChats.size() > parsedCount) {
                    parsedCount = newChats.size();
                    if (parsedCount < 2)  {
                        if (newSequenceIds.isEmpty()) {
                            newSequenceIds.add(Integer.valueOf(0));
                        }
                    } else {
                        HistoryItem previousEntry = (HistoryItem) newChats.get(parsedCount - 2);
                        HistoryItem latestEntry = (HistoryItem) newChats.get(parsedCount - 1);
                        if (previousEntry != null && isSameWindow(latestEntry.time, previousEntry.time)) {
                            newSequenceIds.add(Integer.valueOf(parsedCount - 1));
                        }
                    }
                }
            }
            delimiterIndex = chatContent.indexOf("_%^_%^");
            crIndex = chatContent.indexOf("\r");
        }

		// a stale latest entry means the block is not consumed
        if (SametimeSession.getCurrent() != null) {
            ChatService chatService = SametimeSession.getCurrent().getChatService();
            if (chatService != null && chatService.isMessagingEnabled()) {
                int size = newChats.size();
                HistoryItem historyItem = null;
                if (size > 0) {
                    historyItem = (HistoryItem) newChats.get(newChats.size() - 1);
                }

                if (historyItem != null && HistoryManager.getInstance().isStale(historyItem)) {
                    return false;
                }
            }
        }

		// Append the chats added since the last sync
        List chats = getChats();
        int currentSize = chats.size();

		synchronized (newChatsLock) {
            if (parsedCount > 0) {
    			for (Iterator iter = sequenceIds.iterator(); iter.hasNext();) {
    				Integer value = (Integer) iter.next();
    				newSequenceIds.add(Integer.valueOf(value.intValue() + parsedCount));
    			}
                this.sequenceIds = newSequenceIds;
    		}

			for (int i = syncedCount; i < currentSize; ++i) {
				newChats.add(chats.get(i));
			}

			this.newChats = newChats;
			syncedCount = currentSize;
			historyLoaded = true;
		}

		return true;
	}

	public Bitmap getPersonImage(int participantId) {
		Person summary = getPerson(participantId);
		return summary != null ? summary.getPhoto() : null;
	}

    public void setInAVChat(boolean hasClient) {
        if (inAVChat != hasClient) {
            AppLogger.fine("ChatContentWrapper for %s, isInAVChat=%s", getPerson(0), hasClient);
        }
        inAVChat = hasClient;
    }
                
    public void setNotifyEnabled(boolean shouldNotify){
        this.notifyEnabled = shouldNotify;
    }

	public int getChatCount() {
		synchronized (chatsLock) {
			return chats != null ? chats.size() : 0;
		}
	}

    public void setName(String name) {
        this.name = name;
    }

    public void beginNWay(String chatId, Person person, long timestamp) {
        this.chatId = chatId;
        this.person = person;
        this.timestamp = new Time();
        this.timestamp.set(timestamp);
        this.chatType = N_WAY;
        lastContent = null;
        unreadCount = 0;
        // the participant has not closed the chat yet
        participantClosed = false;

        sequenceIds.add(Integer.valueOf(0));
        lastTimestamp = timestamp;
    }

    public void setHistoryLoaded(boolean historyLoaded) {
        this.historyLoaded = historyLoaded;
    }

	public final String parseParticipantList(String chatContent) {
        // we must assume that the first line is a participant list
		SametimeSession session = SametimeSession.getCurrent();
		if (session == null || chatContent == null || chatContent.length() == 0
                || chatContent.equals("null")) {
			return "";
        }

        // separate the metadata from the chatContent
        String metadata = chatContent.substring(0,
                chatContent.indexOf('\n'));
        chatContent = chatContent.substring(chatContent
                .indexOf('\n') + 1);

		// the participant list is just composed of a delimited list of user
		// ids
		List newParticipants = new ArrayList();

		// replace Participants list
        String parseString = metadata.substring(("PARTICIPANTLIST".length()+"_%^_%^".length()));
        BuddyListManager conversations = session.getConversations();

        // parse out each individual userId
        int idx = parseString.indexOf("_%^_%^");
        while (idx > 0) {
			String userId = parseString.substring(0, idx);
			parseString = parseString
                    .substring(idx + "_%^_%^".length());

			idx = parseString.indexOf("_%^_%^");

			// get or create the person for this user id
			Person person = conversations.getOrCreateContact(userId,
                    null, false);
			newParticipants.add(new Pair(person, Boolean.FALSE));
		}
		setParticipants(newParticipants);
        return chatContent;
    }

    public void setParticipants(List participants) {
		synchronized (participantsLock) {
			this.participants = participants;
            if (!this.participants.contains(selfEntry)) {
                this.participants.add(selfEntry);
            }
        }
    }
	public String getParticipantLabel(int index) {
		if (index == -1) {
			return resources.getString(R.string.LABEL_CHAT_ME);
		} else {
			Person summary = getPerson(index);
			return summary != null ? summary.getName() : "";
		}
	}

	public Person getPerson(int index) {
		if (index == -1) {
			return (Person) selfEntry.first;
		} else if (chatType == ONE_TO_ONE) {
			return person;
		} else {
			synchronized (participantsLock) {
				if (index >= 0 && index < participants.size()) {
					return (Person) ((Pair) participants.get(index)).first;
				} else {
					return null;
				}
			}
		}

    }

	public void setUnreadCount(int unreadCount) {
		this.unreadCount = unreadCount;
	}

	public void setLastContent(String lastContent) {
		this.lastContent = lastContent;
		// If we set last content we know it's non-zero so mark the chat as
		// started.
		if (!TextUtils.isEmpty(this.lastContent))
			this.started = true;
		}

	public void selectParticipant(Person person) {
		if (chatType == N_WAY && person != null) {
			synchronized (participantsLock) {
				for (int i = 0; i < participants.size(); ++i) {
					if (((Pair) participants.get(i)).first == person) {
						Pair entry = new Pair(person, Boolean.TRUE);
						participants.set(i, entry);
						return;
					}
				}

				Pair entry = new Pair(person, Boolean.TRUE);
				participants.add(entry);
			}
		}
	}

	/**
	 * Set the person at a given index. For n-way chats an index outside the
	 * participants, such as -1, is ignored.
	 * 
	 * @param index
	 *            -1 or a value between 0..[participants.size-1]
	 * @param person
	 *            the new person.
	 */
	public void setPerson(int index, Person person) {
		// Request info if we haven't got it
		if (person.isPlaceholder()) {
			person.requestUpdate();
		}

		if (chatType == ONE_TO_ONE) {
			this.person = person;
		} else {
			synchronized (participantsLock) {
				if (index >= 0 && index < participants.size()) {
					// replace the selected person with this one
					Pair entry = (Pair) participants.get(index);
					Boolean selected = (Boolean) entry.second;
					participants.set(index, new Pair(person, selected));
				}
			}
		}
	}

	/**
	 * Gets the list of participants in this chat.
	 * 
	 * @param all
	 *            Whether all participants are being fetched, or only those that
	 *            are currently selected.
	 * @return The list of participants.
	 */
	public List getParticipants(boolean all) {
		List result = new ArrayList();

		synchronized (participantsLock) {
			for (Iterator iter = participants.iterator(); iter.hasNext();) {
				Pair entry = (Pair) iter.next();
				if (!all && !((Boolean) entry.second).booleanValue()) {
					continue;
				}
				result.add(entry.first);
			}
		}

		return result;
	}

	public String getNWayName() {
		return chatType == N_WAY ? nwayName : "";
	}

	public void addTypingPerson(Person typingPerson) {
		if (typingPerson != null) {
			synchronized (typingLock) {
				if (!typingPersons.contains(typingPerson)) {
					typingPersons.add(typingPerson);
				}
			}
		}
	}

	/**
	 * Append a line of text and a timestamp of the current time to the history
	 * of chats for this user / chat session. This is equivalent to calling
	 * {@link #addChatForType(String, int)} with {@code type} set to -2.
	 * 
	 * @param chat
	 *            the chat text
	 */
	public void addChat(String chat) {
		addChatForType(chat, -2);
	}

	/**
	 * Append a line of text with status -1 and the current time as a new
	 * chat when messaging is enabled. The flag is stored as the selected
	 * state of the new item.
	 * 
	 * @param chat
	 *            the chat text
	 */
	public void addChatWithFlag(String chat, boolean isImage) {
       
        if (session != null) {
            ChatService chatService = session.getChatService();
            if (chatService != null && chatService.isMessagingEnabled()) {
                 if (HtmlUtils.hasNonWhitespace(chat)) {
                    addNewChat(chat, -1, System.currentTimeMillis(), 0, isImage);
                }
            }
        } else {
            AppLogger.fine("ChatContentWrapper.startChat null session", new Object[0]);
        }
	}
        
	/**
	 * Append a line of text with the given type and a timestamp of the current
	 * time to the history of chats for this user / chat session.
	 * 
	 * @param chat
	 *            the chat text
	 * @param type
	 *            the status of the chat
	 */
        public void addChatForType(String chat, int type) {
            if (session != null) {
                ChatService chatService = session.getChatService();
                    if (HtmlUtils.hasNonWhitespace(chat)) {
                        if (chatService != null && chatService.isMessagingEnabled() && type != -2) {
                            addNewChat(chat, type, System.currentTimeMillis(), 0, false);
        			} else {
                            addChatAt(chat, type, System.currentTimeMillis());
        			}
                    }
                } else {
                    AppLogger.fine("ChatContentWrapper.addChat session is null", new Object[0]);
                }
        	}

	/**
	 * Append a line of text and a timestamp of a given time to the history of
	 * chats for this user / chat session. Status -5 is stored as 0.
	 * 
	 * @param chat
	 *            the chat text
	 * @param status
	 *            the status of the chat
	 * @param time
	 *            the time of the chat in milliseconds
	 */
	public void addChatAt(String chat, int status, long time) {
		this.started = true;

		// Saving requires both the per-chat flag and session support
		boolean localIsSaved = isSavingEnabled() && isAVSupported();
        
		// Normalize times: a message time in the future is clamped to now
		Time messageTime = new Time();
		messageTime.set(time);

		Time now = new Time();
		now.setToNow();
		boolean clampTime = messageTime.after(now);
		if (clampTime) {
			messageTime = now;
		}
		long messageMillis = messageTime.toMillis(false);

		// Compute recent flag
		boolean recent = status == -5 ? true : false;
		if (recent) {
			status = 0;
		}

		// Create our pending entry
		HistoryItem rv = new HistoryItem(chat, status, messageTime, localIsSaved);
        
		// Cache the latest of the newChats and chats collections as a bulk
		// lookup / atomic operation.
		final int recentCount, recentSize;
		final HistoryItem lastNewChat;
		synchronized (newChatsLock) {
			recentSize = newChats.size();
			recentCount = recentSize - syncedCount;

			if (recentSize > 0) {
				lastNewChat = (HistoryItem) newChats.get(recentSize - 1);
			} else {
				lastNewChat = null;
			}
		}

		// Atomic write of the new item or modification of the last existing
		// item.
		synchronized (chatsLock) {
			int size = chats.size();
			final HistoryItem lastChat;
			boolean history = false;
			if (size > 0) {
				lastChat = (HistoryItem) chats.get(size - 1);

			} else {
				lastChat = null;
				history = true;
			}

			if (lastChat != null && lastNewChat != null) {
				history = lastChat.time == lastNewChat.time;
			}

			// Check for duplicates
			if (isDuplicateChat(lastChat, chat, status)
					|| isDuplicateChat(lastNewChat, chat, status)) {
				return;
			}

			// Check to see if this chat should be appended to the previous chat
			// or not.
			if (lastChat != null && !history && status == lastChat.status
					&& localIsSaved == lastChat.isIncoming()
					&& !isWithinWindow(messageMillis, lastTimestamp)
					&& !isEmptyMessage(lastChat.getName())
					&& !isEmptyMessage(chat)) {
				
				final String concatenatedName = lastChat.getName() + "<br><br>" + chat;
                HistoryItem mergedItem = new HistoryItem(concatenatedName,
						status, messageTime, localIsSaved);
				chats.set(size - 1, mergedItem);

				AppLogger.fine("addChat_Old chat updated.", new Object[0]);
			} else {
				chats.add(rv);

				AppLogger.fine("addChat_Old chat added.", new Object[0]);
			}

			if (isWithinWindow(messageTime.toMillis(false), lastTimestamp)) {
				int sequenceId = chats.size() - 1 + recentCount;
				sequenceIds.add(Integer.valueOf(sequenceId));
			}
		}

		if (recent) {
            lastTimestamp = messageMillis; 
        } else {
            lastTimestamp = now.toMillis(false);
        }
	}
        
    public boolean addNewChat(String chat, int status, long time, long sequenceId, boolean isImage) {
        this.started = true;

        // Saving requires both the per-chat flag and session support
        boolean localIsSaved = isSavingEnabled() && isAVSupported();

        // Normalize times: a message time in the future is clamped to now
        Time messageTime = new Time();
        messageTime.set(time);

        Time now = new Time();
        now.setToNow();
        boolean clampTime = messageTime.after(now);
        if (clampTime) {
            messageTime = now;
        }
        long messageMillis = messageTime.toMillis(false);

        // Compute recent flag
        boolean recent = status == -5 ? true : false;
        if (recent) {
            status = 0;
        }

        // Create our pending entry
        HistoryItem rv = new HistoryItem(chat, status, messageTime, localIsSaved, sequenceId);
        rv.setSelected(isImage);

        // Cache the latest of the newChats and chats collections as a bulk
        // lookup / atomic operation.
        final int recentSize;
        final HistoryItem lastNewChat;
        synchronized (newChatsLock) {
            recentSize = newChats.size();

            if (recentSize > 0) {
                lastNewChat = (HistoryItem) newChats.get(recentSize - 1);
            } else {
                lastNewChat = null;
            }
        }

        // Atomic write of the new item or modification of the last existing
        // item.
        synchronized (chatsLock) {
            int size = chats.size();
            final HistoryItem lastChat;
            boolean history = false;
            if (size > 0) {
                lastChat = (HistoryItem) chats.get(size - 1);

            } else {
                lastChat = null;
                history = true;
            }

            if (lastChat != null && lastNewChat != null) {
                history = lastChat.time == lastNewChat.time;
            }

            // Check for duplicates
            if (isDuplicateChat(lastChat, chat, status)
                    || isDuplicateChat(lastNewChat, chat, status)) {
                return false;
            }

            // if this is a new message with a sequence number check to see if we need to update it's status 
            // (could be an image status change) 
            if (status != -2 && sequenceId != 0 && (resolvePendingImage(chat, sequenceId, status) 
                    || mergeDuplicateImage(sequenceId, rv)) ) {
                return false;
            }
                chats.add(rv);

                AppLogger.fine("addChat_New chat added", new Object[0]);
        }

        lastTimestamp = messageMillis;
        return true;
    }

    /**
     * Check to see if we need to update pending chat items. This is for resolving pending images
     * and converting them to a normal image object with content. 
     * 
     * @param chat incoming content
     * @param sequenceId incoming sequenceId
     * @param status message status
     * @return true if an update was performed, false if a new chat should be instantiated
     */
    public final boolean resolvePendingImage(String chat, long sequenceId, int status) {
        if (status == -1) {
            rebuildPendingChats();
            Iterator iter = pendingChats.iterator();
            while (iter.hasNext()) {
                HistoryItem item = (HistoryItem) iter.next();
                if (matchesContent(item, chat)) {
                    item.setSize(sequenceId);
                    return true;
                } else if (isPendingImage(item, chat) == true) {
                    AppLogger.fine("ChatContentWrapper: pending image observed for the content :" + item.getName() + " and the sequenceId udpate as :" + sequenceId, new Object[0]);
                    item.setSize(sequenceId);
                    item.setSelected(false);
                    return true;

                }
            }
        }
        return false;
    }
    
    /**
     * Method to determine whether the chat is a pending image or not. The pending image is
     * selected and starts with the pending image tag, while the incoming content starts with
     * a span wrapped image tag.
     * 
     * @param pendingChat possible pending item in the model
     * @param incomingContent incoming chat content from the chat event
     * @return true if the identified pending chat matches the specified content, else false
     */
    public final boolean isPendingImage(HistoryItem pendingChat, String incomingContent) {
        return pendingChat.getName().startsWith("<img src=\"p_") && pendingChat.isSelected() && incomingContent.startsWith("<span><img");

    }
    
    /**
     * Looks up the chats for an entry with the same sequence id. A selected
     * entry is updated from an unselected new chat and observers are notified.
     * 
     * @return true when a message with a matching ID exists, false otherwise
     */
        public final boolean mergeDuplicateImage(long sequenceId, HistoryItem newChat) {   
            for (HistoryItem item : (List<HistoryItem>) chats) {
                if (item.size == sequenceId) {
                    if ( item.isSelected()  && !newChat.isSelected()) {
                        AppLogger.fine("ChatContentWrapper: Duplicate image observed for the sequence ID :" + sequenceId + " and the updated content is :" + newChat.getName(), new Object[0]);
                        item.setName(newChat.getName());
                        item.setSelected(newChat.isSelected());
                        notifyChatChanged();
                    }
                    return true;
                }
            }
            return false;
        }

	/**
	 * Detects a chat with status -2 that repeats the content of a previous
	 * chat that also has status -2.
	 */
	public final boolean isDuplicateChat(HistoryItem previousChat, String chat,
			int status) {
		return previousChat != null && status == -2
				&& previousChat.status == -2
				&& previousChat.getName().equals(chat);
	}

	public final boolean isSameWindow(Time a, Time b) {
		return isWithinWindow(a.toMillis(false), b.toMillis(false));
	}

	public final boolean isWithinWindow(long a, long b) {
		return a - ALIGNMENT_WINDOW >= b;
	}

	public final String parseChatEntry(String delimiter, String chatContent, List output) {
		// parse out the fields
		int length = delimiter.length();
		int nameDelimiter = chatContent.indexOf(delimiter);
		String name = chatContent.substring(0, nameDelimiter);
		chatContent = chatContent.substring(nameDelimiter + length);
		int statusDelimiter = chatContent.indexOf(delimiter);
		String status = chatContent.substring(0, statusDelimiter);
		chatContent = chatContent.substring(statusDelimiter + length);
		int timeDelimiter = chatContent.indexOf(delimiter);
        boolean incoming = false; // A boolean to denote whether we have old or new-format message
		if (timeDelimiter == -1) {
			timeDelimiter = chatContent.indexOf('\n');
			incoming = true;

            // the time field ends at a single newline character
            length = 1;
		}
		String time = chatContent.substring(0, timeDelimiter);
		chatContent = chatContent.substring(timeDelimiter + length);
		Time messageTime = new Time();
		messageTime.set(Long.parseLong(time.trim()));
		
		// Parse out the optional sequence number
		long sequenceId = -1;
		timeDelimiter = chatContent.indexOf(delimiter);
		if (timeDelimiter > -1) {
			sequenceId = Long.parseLong(chatContent.substring(0, timeDelimiter));
			chatContent = chatContent.substring(timeDelimiter + length);
		}

        if (!incoming) {
            // Parse the incoming flag
            timeDelimiter = chatContent.indexOf('\n');
            incoming = Boolean.parseBoolean(timeDelimiter > -1 ? chatContent.substring(0, timeDelimiter) : chatContent);
            chatContent = chatContent.substring(timeDelimiter + 1);
        }
		
		// Create the item
		if (incoming) {
			if (sequenceId == -1) {
			    output.add(new HistoryItem(name, Integer.parseInt(status), messageTime, incoming));
			} else {
			    output.add(new HistoryItem(name, Integer.parseInt(status), messageTime, incoming, sequenceId));
			}
		}

        return chatContent;
    }

	public void beginNWayChat(String nwayChatId, String nwayName, boolean isOwner) {
		this.nwayName = nwayName;
		this.chatId = nwayChatId;
		this.chatType = N_WAY;
		
		// mark this chat as 'started'
		this.started = true;

		// the owner also adds the person of this chat to the participants
		AppLogger.fine("self==%s, person==%s, nwayName size==%d", ((Person) selfEntry.first)
				.getId(), person.getId(), participants.size());

		if (isOwner && selfEntry.first != person) {
			synchronized (participantsLock) {
				participants.add(new Pair(person, Boolean.TRUE));
			}

			AppLogger.fine("nwayName size==%d", participants.size());
		}
	}

	/**
	 * Serializes the chats added since the last call, one per line, followed
	 * by the participant list for n-way chats.
	 */
        public String serializeNewChats() {
		List chats = getChats();
		int size = chats.size();
                if (size == 0) {
                    return "";
                }
		StringBuilder sb = new StringBuilder(500);

		synchronized (newChatsLock) {
			for (int i = sentCount; i < size; ++i) {
				sb.append(chats.get(i));
				sb.append('\n');
			}
			
			sentCount = size;

            if (historyLoaded) {
                for (int i = syncedCount; i < size; ++i) {
					newChats.add(chats.get(i));
				}
                syncedCount = size;
            }
        }
        // the participant list is appended as a single line
        if (sb.length() > 0 && isNWay()){
            sb.append("PARTICIPANTLIST");
            sb.append("_%^_%^");
            Iterator iter = getParticipants(true).iterator();
            while (iter.hasNext()) {
                Person item = (Person) iter.next();
                                sb.append(item.getId());
                                sb.append("_%^_%^");
            }
            sb.append('\n');
        }

        return sb.toString();
    }

        
	/*
	 * Compare timestamps of the latest message to determine which should be
	 * first. The order is reverse chronological.
	 */
	public int compareByTime(ChatContentWrapper rhs) {
		HistoryItem left = getLatestChat();
		Time leftTime = left != null ? left.time : timestamp;

		HistoryItem right = rhs.getLatestChat();
		Time rightTime = right != null ? right.time : rhs.timestamp;

		return Time.compare(rightTime, leftTime);
	}

	/**
	 * Accepts a consumed timestamp; nothing is stored.
	 * 
	 * @param timestamp
	 *            the consumed timestamp
	 */
	public void consumeTimestamp(Long timestamp) {
		timestamp.longValue();
	}

	public final HistoryItem findLatestVisible(List list, boolean mustBeIncoming) {
		if (list != null) {
			for (int i = list.size() - 1; i >= 0; --i) {
				HistoryItem tmp = (HistoryItem) list.get(i);
				if (!tmp.isRecent()) {
					return !mustBeIncoming || tmp.isIncoming() ? tmp : null;
				}
			}
		}
		return null;
	}

	public boolean isPlaceholder() {
		return false;
	}
}
