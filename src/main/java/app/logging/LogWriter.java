/*
 * Writes queued LogMessage records to a RollingLogFile from a background thread. Producers call
 * enqueue, which blocks while 100 messages are waiting. run takes messages until deactivate clears
 * mIsActive; CLOSE_MARKER (time -1) deletes the log files and FLUSH_MARKER (time -2) does nothing.
 * After the loop, run drains the rest of the queue the same way and then closes the file, holding
 * mLock throughout.
 */
package app.logging;

import android.util.Log;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.ReentrantLock;

public class LogWriter implements Runnable {

  public static final String ANDROID_LOG_TAG = LogWriter.class.getSimpleName();
  public static final String LOG_CLOSE_MARKER = "LOG_CLOSE_MARKER";
  public static final String LOG_FLUSH_MARKER = "LOG_FLUSH_MARKER";

  /**
   * Markers are recognised by log time alone, so run treats any message stamped -1 or -2 as a
   * marker.
   */
  public static final LogMessage CLOSE_MARKER = new LogMessage(-1L, LOG_CLOSE_MARKER);
  public static final LogMessage FLUSH_MARKER = new LogMessage(-2L, LOG_FLUSH_MARKER);
  public final LinkedBlockingQueue mMessageQueue;
  public final RollingLogFile mRollingLogFile;
  public final ReentrantLock mLock = new ReentrantLock();
  public volatile boolean mIsActive;

  public LogWriter(final String logFilePath) {
    // With a capacity of 100, put blocks producers until the writer thread takes a message.
    mMessageQueue = new LinkedBlockingQueue(100);

    mRollingLogFile = new RollingLogFile(logFilePath);
  }

  public void enqueue(LogMessage message) {
    Thread currentThread = Thread.currentThread();
    // Disable interruption for a brief moment
    boolean interrupted = currentThread.isInterrupted();
    if (interrupted) {
      Thread.interrupted();
    }
    if (AppLogger.getLogLevel() == 1000) { // logging is turned off
      if (interrupted) {
        currentThread.interrupt();
      }
      return;
    }
    try {
      mMessageQueue.put(message);
    } catch (InterruptedException e) {
      Log.e(ANDROID_LOG_TAG, "Unexpected interruption", e);
    }
    if (interrupted) { // Re-enable interruption on this thread
      currentThread.interrupt();
    }
  }

  public void enqueueCloseMarker() {
    try {
      mMessageQueue.put(CLOSE_MARKER);
    } catch (InterruptedException e) {
      Log.e(ANDROID_LOG_TAG, "Unexpected interruption", e);
    }
  }

  public void deactivate() {
    mIsActive = false;
  }

  @Override
  public void run() {
    mLock.lock();
    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
    mIsActive = true;
    LogMessage logMsg = null;
    // A blocked take returns only when something is queued, so after deactivate the loop ends once
    // one more message arrives.
    while (mIsActive) {
      try {
        logMsg = (LogMessage) mMessageQueue.take();
        if (logMsg.getLogTime() == CLOSE_MARKER.getLogTime()) {
          deleteLogFiles();
          continue; // Loop around right away
        } else if (logMsg.getLogTime() == FLUSH_MARKER.getLogTime()) {
          continue; // Do nothing
        }
      } catch (InterruptedException e) {
        Log.e(ANDROID_LOG_TAG, "Unexpected interruption", e);
        logMsg = null;
      }
      if (logMsg != null) {
        mRollingLogFile.writeRecord(logMsg);
      }
    }

    // Drain the messages still queued after deactivation
    LogMessage msg;
    // poll does not block, so the drain stops as soon as the queue is empty.
    while ((msg = (LogMessage) mMessageQueue.poll()) != null) {
      if (msg.getLogTime() == CLOSE_MARKER.getLogTime()) {
        deleteLogFiles();
      } else if (msg.getLogTime() == FLUSH_MARKER.getLogTime()) {
        // Do nothing
      } else {
        mRollingLogFile.writeRecord(msg);
      }
    }
    // The file is closed only after the drain, so records queued before deactivation still reach
    // it.
    mRollingLogFile.closeFile();
    mLock.unlock();
  }

  public void deleteLogFiles(){
      mRollingLogFile.deleteLogFiles();
  }
}
