package app.listeners;

import android.text.TextUtils;

import app.log.AppLogger;
import app.session.SametimeSession;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/** 
 * Background thread that loads person photos from the persistent store and requests a photo
 * from the server when the stored one is missing or older than a day. Photos are requested by
 * person key with {@link #requestPhoto(String)}; {@link #shutdown()} stops the thread with an
 * empty key as poison pill. It performs blocking operations and must not run on the UI thread.
 * 
 * @see PersonPhoto
 * @see Person */
public class PhotoLoader extends Thread {
  public boolean stopped;
  public final BlockingQueue queue;

  public PhotoLoader() {
    super("PhotoLoader");
    // This class's recipient queues are LBQ instances and should be thread-safe and be of
    // unlimited capacity
    queue = new LinkedBlockingQueue();
  }

  public synchronized void requestPhoto(String key) {
    try {
      queue.put(key);
    } catch (InterruptedException ex) {
      AppLogger.fine("HTTPComm Queued bad request " + this.getName());
    }
  }

  /**
   * Process queue requests for photos of persons associated with incoming buddy list entries.
   */
  @Override
  @SuppressWarnings("rawtypes")
  public void run() {
    while (! this.stopped) {
      try {
        String key = (String) this.queue.take();
        if ("".equals(key)) {
          // the empty key is the poison pill sent by shutdown
          AppLogger.fine("PhotoLoader terminating (poisong pill received)");
          break;
        }
        final SametimeSession session = SametimeSession.getCurrent();
        if (session != null) {
          BuddyListManager buddyList = session.getConversations();
          Person person = buddyList.getContact(key);
          if (person != null) {
            PersonPhoto personPhoto = person.getPhotoHolder();
            if (personPhoto.getBitmap() == null) {
              personPhoto.loadBitmap();
              if (personPhoto.getBitmap() != null)
                buddyList.notifyContactRemoved(person);
            }
            String url = person.getPhotoLink();
            boolean isUpdating = person.isPhotoDownloading();
            if (!isUpdating && !TextUtils.isEmpty(url)) {
              long mtime = person.getPhotoLastModified();
              if (mtime == 0 || mtime < System.currentTimeMillis() - 24 * 3600 * 1000) {
                person.setPhotoDownloadInProgress(true);
                AppLogger.fine("updatePhoto requesting: %s", url);
                buddyList.requestPhoto(person, url);
              }
            }
          }
        } else {
          // terminate
          AppLogger.fine("PhotoLoader terminating (null session)");
          break;

        }
      } catch (InterruptedException ex) {
        AppLogger.fine(ex, "InterruptedException in " + getName());
      }
    }
  }

  // Call from a different thread (stops after abandoning queue)
  public void shutdown() {
    try {
      queue.clear();
      queue.put("");
    } catch (InterruptedException safelyIgnored) {
    }
    stopped = true;
  }
}
