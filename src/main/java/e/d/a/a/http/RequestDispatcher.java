/*
 * Runs queued Runnables on three paths. poolQueue is drained by one dispatch thread that hands
 * each task to a thread pool sized to the CPU count, while priorityQueue and rtcPollQueue are each
 * drained by their own worker thread, which runs tasks directly, one at a time. The poison pill
 * given to the constructor ends each loop; shutdown sets shuttingDown, offers the pill to every
 * queue and interrupts threads blocked in take. The paused flag holds back only type-36 tasks on
 * the pool path.
 */
package e.d.a.a.http;

import app.log.AppLogger;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class RequestDispatcher
  implements ThreadFactory
{
  public static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
  public static final int MAX_POOL_SIZE = CPU_COUNT;
  public static final TimeUnit KEEP_ALIVE_UNIT = TimeUnit.SECONDS;
  public Runnable poisonPill;
  public BlockingQueue poolQueue = new PriorityBlockingQueue();
  public BlockingQueue priorityQueue = new PriorityBlockingQueue();
  /**
   * Capacity 1: add throws once a poll is waiting, so enqueueRtcPoll rejects the new one. After
   * the worker takes the waiting poll, the slot frees, and a new poll can be queued even while the
   * first runs.
   */
  public BlockingQueue rtcPollQueue = new LinkedBlockingQueue(1);
  
  /**
   * Core and maximum size are both CPU_COUNT, so the pool never grows beyond that many threads;
   * this class serves as its thread factory.
   */
  public ThreadPoolExecutor executor = new ThreadPoolExecutor(CPU_COUNT, MAX_POOL_SIZE, 1L, KEEP_ALIVE_UNIT, new PriorityBlockingQueue(), this);
  
  public int threadCount;
  
  public PoolDispatchThread processorThread = new PoolDispatchThread();
  public QueueWorkerThread priorityThread;
  public QueueWorkerThread rtcPollThread;
  public volatile boolean shuttingDown;
  public volatile boolean paused;
  
  public RequestDispatcher(Runnable poisonPill)
  {
    processorThread.start();
    

    priorityThread = new QueueWorkerThread("PriorityRequestsThread", priorityQueue);
    priorityThread.start();
    

    rtcPollThread = new QueueWorkerThread("RtcPollThread", rtcPollQueue);
    rtcPollThread.start();
    this.poisonPill = poisonPill;
  }
  
  public void setPaused(boolean paused) {
    this.paused = paused;
  }
  
  public void enqueuePool(Runnable runnable)
  {
    try {
      AppLogger.fine("added %s to queue", new Object[] { runnable });
      poolQueue.add(runnable);
    } catch (Exception e) {
      AppLogger.fine("Rejecting Misc Request due to %s", new Object[] { e });
    }
  }
  

  public void enqueueRtcPoll(Runnable runnable)
  {
    try
    {
      AppLogger.fine("added RTC Poll req to queue", new Object[0]);
      rtcPollQueue.add(runnable);
    } catch (Exception e) {
      AppLogger.fine("Rejecting RTC Request....An RTC request is already in progress", new Object[0]);
    }
  }
  
  public Thread newThread(Runnable runnable)
  {
    // Names pool threads HttpCommThread-0, HttpCommThread-1 and so on, in creation order.
    return new Thread(runnable, "HttpCommThread-" + threadCount++);
  }
  
  public void enqueuePriority(Runnable runnable)
  {
    try
    {
      AppLogger.fine("added %s to priority queue", new Object[] { runnable });
      priorityQueue.add(runnable);
    } catch (Exception e) {
      AppLogger.fine("Rejecting Priority Request due to %s", new Object[] { e });
    }
  }
  
  public void shutdown()
  {
    AppLogger.fine("%s cleaning up", new Object[] { this });
    shuttingDown = true;
    // Clearing paused lets a dispatch that is waiting on a photo request leave its sleep loop.
    paused = false;
    


    poolQueue.offer(poisonPill);
    priorityQueue.offer(poisonPill);
    // offer returns false instead of throwing when the one slot is taken; the worker then exits
    // through its shuttingDown-and-empty check after running the waiting poll.
    rtcPollQueue.offer(poisonPill);
    

    // The interrupt wakes a blocked take(); the caught exception then loops to the shuttingDown
    // check. priorityThread is not interrupted; it ends on its pill.
    processorThread.interrupt();
    rtcPollThread.interrupt();
    AppLogger.fine("%s DONE with cleanup", new Object[] { this });
  }
  
  public class PoolDispatchThread extends Thread {
    public PoolDispatchThread() {
      super("ThreadPoolProcessor");
    }
    
    public void run()
    {
      AppLogger.fine("%s started", new Object[] { this });
      
      for (;;)
      {
        if (shuttingDown)
          break;
        try
        {
          Runnable runnable = (Runnable)poolQueue.take();
          if (runnable == poisonPill) {
            AppLogger.fine("%s received poison pill", new Object[] { this });
            break;
          }
          // A task taken after shutdown began is dropped, not executed.
          if (!shuttingDown) {
            // Photo requests wait until the dispatcher is no longer paused
            if (((runnable instanceof HttpComm.RequestTask)) && (((HttpComm.RequestTask)runnable).getType() == 36)) {
              while (paused)
              {
                // Polls every 100 ms; an interrupt during the sleep abandons this task, since the
                // catch skips execute.
                Thread.sleep(100L);
              }
            }
            
            executor.execute(runnable);
          }
        } catch (Exception e) {
          AppLogger.error(e, "InterruptedException", new Object[0]);
        }
      }
      


      // Stops the pool from accepting work; tasks it already holds still run.
      executor.shutdown();
      AppLogger.fine("%s terminated", new Object[] { this });
    }
  }
  
  public class QueueWorkerThread extends Thread {
    public BlockingQueue queue;
    public String threadName;
    
    public QueueWorkerThread(String name, BlockingQueue q) {
      super(name);
      queue = q;
      threadName = name;
    }
    
    public void run() {
      AppLogger.fine("%s started", new Object[] { this });
      
      for (;;) {
        // The queue is drained before exit: after shutdown, tasks still queued keep running until
        // the queue is empty or the pill is taken.
        if (shuttingDown && queue.isEmpty())
          break;
        try {
          Runnable runnable = (Runnable)queue.take();
          
          AppLogger.fine("Inside Thread: " + threadName + ". got request as: " + runnable, new Object[0]);
          
          if (runnable == poisonPill) {
            AppLogger.fine("%s received poison pill", new Object[] { this });
            break;
          }
          
          // Tasks run one at a time on this thread. An exception is logged and the loop continues,
          // so only the poison pill, or an empty queue after shutdown, ends it.
          runnable.run();
        } catch (Exception e) {
          AppLogger.error(e, "InterruptedException", new Object[0]);
        }
      }
      AppLogger.fine("%s terminated", new Object[] { this });
    }
  }
}
