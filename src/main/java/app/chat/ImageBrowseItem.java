package app.chat;

import android.content.Context;
import android.text.format.Time;

import com.ibm.android.sametime.SametimeApplication;
import app.device.PriorityFile;
import app.listeners.Person;
import app.log.AppLogger;

import com.ibm.android.sametime.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Chat content wrapper for paging through the history files of a parent directory.
 */
public class ImageBrowseItem extends ChatContentWrapper {

    public ImageBrowseItem(Context ctx, Person person, int browseMode) {
        super(ctx, person);
        mode = browseMode;
    }
    
    @Override
    public boolean isNWay() {
        // isNWay and isOneToOne both test mode 18, so exactly one of them is true.
        return mode == 18;
    }
    @Override
    public boolean isOneToOne() {
        return mode != 18;
    }    

    /**
     * Return file whose parent's position is greater than the one provided.
     */
    public File getEarlierFile() {
        File earlierFile = null;
        File[] files;
        // Needs more than position + 1 entries. Example: position 2 returns sortedFiles[3], so at
        // least 4 files are needed.
        if (maxPosition > 0 && position < maxPosition &&
            (files = file.listFiles()) != null && files.length > position + 1) {
            // listFiles gives no fixed order, so positions only mean something after sorting.
            File[] sortedFiles = sortFiles(files);
            earlierFile = sortedFiles[position + 1];
        }
        AppLogger.fine("position = %d, maxPosition = %d, earlier = %s", position, maxPosition, earlierFile);
        return earlierFile;
    }
    public File getLaterFile() {
        File laterFile = null;
        File[] files;
        // position > 0 keeps the index position - 1 at 0 or above.
        if (maxPosition > 0 && position > 0 &&
            (files = file.listFiles()) != null && files.length > 0) {
            File[] sortedFiles = sortFiles(files);
            laterFile = sortedFiles[position - 1];
        }
        AppLogger.fine("position = %d, maxPosition = %d, later = %s", position, maxPosition, laterFile);
        return laterFile;
    }
    public File getFile() {
        return file;
    }
    public int getPosition() {
        return position;
    }
    public int getMode() {
        return mode;
    }
    
    @Override
    public void beginNWayChat(String flipperId, String title, boolean viewOnlyChat) {
        // Set before delegating, so isNWay() reports true from here on.
        this.mode = 18;
        super.beginNWayChat(flipperId, title, viewOnlyChat);
    }
    
    @Override
    public boolean parseChatBlock(String chatBlock) {
        super.parseChatBlock(chatBlock);
        // Labels and renumbering happen only on non-tablets with at least two entries in the
        // parent directory.
        if (maxPosition > 0 && !SametimeApplication.isTablet()) {
            synchronized(newChatsLock) {
               if (position < maxPosition) {
                    // insert at top.
                    newChats.add(0, createLabel(R.string.LABEL_VIEW_EARLIER));
                }
                if (position > 0) {
                    // insert at bottom
                    newChats.add(newChats.size(), createLabel(R.string.LABEL_VIEW_LATER));
                }
            }
            // shift the sequence ids by one when an "earlier" label was inserted at the top
            updateHistory(position < maxPosition);
        }
        // Returns true whatever the parent's parse returned.
        return true;
    }

    /**
     * Renumber the sequence ids by one if requested and drop the last one.
     */
    public final void updateHistory(boolean hasEarlier) {
        synchronized(chatsLock) {
            if (hasEarlier) {
                final List newIds = new ArrayList();
                for (Integer i : (List<Integer>) sequenceIds) {
                    newIds.add(i+1);
                }
                sequenceIds = newIds;
            }
            // Expects at least one id. Example: [5,6,7] with hasEarlier becomes [6,7,8], then
            // [6,7].
            sequenceIds.remove(sequenceIds.size() - 1);
        }
    }
    
    /**
     * Set the parent directory and the position in it; the max position is only counted on non-tablets.
     */
    public void setFileAndPosition(File newFile, int newPosition) {
        file = newFile;
        position = newPosition;
        // -1 disables earlier/later navigation, both on tablets and when the directory cannot be
        // listed.
        maxPosition = -1;
        // only one item can be displayed at a time for tablets
        if (SametimeApplication.isTablet()) {
            return;
        }
        final String[] files = file.list();
        if (files != null) {
            // Example: 5 entries give maxPosition 4.
            maxPosition = files.length - 1;
        }
        AppLogger.fine("parent: %s, position: %d, maxPosition: %d", file.getName(), newPosition, maxPosition);
    }
     
    /**
     * Sort files by their PriorityFile ordering.
     */
    public final File[] sortFiles(File[] files) {
        final PriorityFile[] pfiles = new PriorityFile[files.length];
        for (int i = 0; i < files.length; ++i) {
            pfiles[i] = new PriorityFile(files[i], "", "");
        }
        Arrays.sort(pfiles);
        // Returned as File[], so callers get the sorted PriorityFile instances.
        return pfiles;
    }
    public final HistoryItem createLabel(int messageId) {
        final String historyText = resources.getString(messageId);
        return new HistoryItem(historyText, -4, new Time(), true, 0L);
    }

    @Override
    public boolean isPlaceholder() {
        return true;
    }
    
    //----------------------
    // Data
    //----------------------   
    public File file;    // current parent directory
    public int  position; // number of this item in parent directory containing history
    public int  maxPosition;    // highest position in the parent directory
    public int  mode;
}
