/*
 * Android service that runs a logcat child process writing a fixed set of tags to a rotating file.
 * The static startLogging picks the log directory, deletes leftover log files once per install,
 * then starts the service. stopLogging stops the service, and loggingStarted records whether
 * either call succeeded. Each onStartCommand makes sure the directory exists, rebuilds the tag
 * filter from logLevel, and kills any logcat processes found through ps. It then spawns a thread
 * whose run launches a new logcat. logcatProcess and destroyed are read and written under the
 * service's monitor, so onDestroy and run cannot interleave.
 */
package com.ibm.android.sametime.av.layer;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import app.log.AppLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

@SuppressWarnings({ "unused", "deprecation" })
public class STPLogService extends Service
        implements Runnable
{
    // Shared zero-length result, returned instead of null so callers can test length without a
    // null check.
    public static final String[] EMPTY_PIDS = new String[0];

    public static String logDirName = "Sametime";
    // Computed at class load from the public external-storage folder; startLogging may later
    // replace it with the app's external cache directory.
    public static String logDirPath = Environment.getExternalStoragePublicDirectory(logDirName).getPath();
    // Set only from a successful startLogging or stopLogging; setLogDirName refuses changes while
    // it is true.
    public static boolean loggingStarted = false;
    public String logcatFilter;
    // When true, startLogging prefers the external cache directory and falls back to public
    // storage only if that directory is null.
    public static boolean useExternalCacheDir = true;
    // Single-letter logcat priority appended to each app tag in buildLogcatFilter; it takes effect
    // on the next onStartCommand.
    public static String logLevel = "D";
    
    public final IBinder binder = new LocalBinder();

    // An empty name, or a call after logging has started, leaves both logDirName and logDirPath
    // unchanged.
    public static void setLogDirName(String newLogDirName)
    {
    	if(loggingStarted == true || TextUtils.isEmpty(newLogDirName)){
    		AppLogger.fine("LOG_EVENT: Could not set logging dir name "+newLogDirName);
    		if(loggingStarted == true)
    			AppLogger.fine("LOG_EVENT: Could not set because service has already started");
    		return;
    	}
    	
    	logDirName = newLogDirName;
    	logDirPath = Environment.getExternalStoragePublicDirectory(logDirName).getPath();
    }
    public static void setLogLevel(String level)
    {
    	logLevel = level;
    }
    
    public static String getLogDirPath(){
    	return logDirPath+"/"+logDirName;
    }
    
    // logcat writes here and adds numbered copies beside it when it rotates, which is why
    // clearOldLogs matches on the prefix.
    public static String getLogFilePath()
    {
    	return logDirPath+"/STMFW0.txt";
    }
    
    // At most one logcat child per service instance; it is cleared on restart or destroy so run
    // can start a fresh one.
    public Process logcatProcess = null;
    public final Runtime runtime = Runtime.getRuntime();
    // Set once in onDestroy so that a run thread still waiting for the monitor does not start
    // logcat afterwards.
    private boolean destroyed = false;

    // Runs ps filtered on the name logcat, skips the header line, and turns the remaining rows
    // into PID strings; an exec failure or no rows gives EMPTY_PIDS.
    public final String[] getLogcatPids()
    {
        Process process = null;
        try
        {
            process = runtime.exec("ps logcat");
        } catch (IOException e)
        {
            AppLogger.warning("LOG_EVENT: Error trying to query logcat " + Log.getStackTraceString(e));
        }

        if (process == null)
        {
            return EMPTY_PIDS;
        }

        BufferedReader psReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        List<String> processes = new ArrayList<String>();

        try
        {
            //Skip the header of the command output
            psReader.readLine();

            String next = null;
            while ((next = psReader.readLine()) != null)
            {
                processes.add(next);
            }
        } catch (IOException e)
        {
            AppLogger.warning("LOG_EVENT: Error trying to parse logcat " + Log.getStackTraceString(e));
        } finally
        {
            // release the ps process
            process.destroy();
            // The ps process is destroyed whether or not parsing succeeded; a failure to close the
            // reader is ignored.
            try
            {
                psReader.close();
            } catch (IOException e)
            {

            }
        }

        if (processes.size() == 0)
        {
            return EMPTY_PIDS;
        }

        return parsePids(processes);
    }

    public final void startLogThread()
    {
        // run is synchronized, so the new thread waits if another thread is holding the service's
        // monitor.
        new Thread(this, "stpLogServiceThread").start();
    }

    @Override
    public IBinder onBind(Intent arg0)
    {
        return binder;
    }

    @Override
    public void onCreate()
    {
       	AppLogger.fine("LOG_EVENT: onCreate()");
        super.onCreate();
        
    }

    @Override
    public void onDestroy()
    {
    	AppLogger.fine("LOG_EVENT: onDestroy()");
        super.onDestroy();
        // Marking destroyed and killing the child under the same lock as run ensures no logcat is
        // left running after the service ends.
        synchronized (this)
        {
            destroyed = true;
            if (logcatProcess != null)
            {
                logcatProcess.destroy();
                logcatProcess = null;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
    	AppLogger.fine("LOG_EVENT: onStartCommand(), Received start id " + startId + ": " + intent);

        // The directory must exist and the filter must be built before run composes the logcat
        // command.
        ensureLogDir();
        buildLogcatFilter();

        // kill anything else that may be running
        synchronized (this)
        {
            // Kills logcat processes that may remain from an earlier run or instance, then drops
            // this instance's own handle so run starts a new one.
            killProcesses(getLogcatPids());
            if (logcatProcess != null)
            {
                logcatProcess.destroy();
                logcatProcess = null;
            }
        }

        // start the log thread
        startLogThread();

        // START_STICKY asks the system to recreate the service after it is killed, which calls
        // onStartCommand again and restarts logcat.
        return Service.START_STICKY;
    }

    @Override
    @TargetApi(14)
    public void onTaskRemoved(Intent rootIntent)
    {
      	AppLogger.fine("LOG_EVENT: onTaskRemoved()");
        super.onTaskRemoved(rootIntent);
        // Removing the app's task from recents ends logging as well.
        stopSelf();
    }

    @Override
    public synchronized void run()
    {
        try
        {
            String command;
            
            // Only one logcat per service instance; run launches nothing while logcatProcess is
            // set or after the service is destroyed.
            if (logcatProcess == null && !destroyed)
            {
                // -r1024 rotates the file at 1024 KB, -n 10 keeps ten rotated files, and -s
                // silences every tag not named in logcatFilter.
                command =
                        buildCommand("logcat", "-v", "threadtime", "-f", getLogFilePath(), "-r1024", "-n", "10", "-s",
                                logcatFilter);
                AppLogger.fine("LOG_EVENT: Starting logging with command " + command);
                // The command string is split on whitespace, so the space-separated filter becomes
                // one argument per tag.
                logcatProcess = runtime.exec(command);               
            }
        } catch (IOException e)
        {
            Log.e("LogService", "start logcat error: ", e);
        }
    }

    public final void ensureLogDir()
    {
        // mkdirs also creates any missing parent folders.
        File dir = new File(logDirPath);
        if (!dir.exists())
        {
            dir.mkdirs();
        }
    }

    // stopService returns true only if a running service was stopped; otherwise loggingStarted
    // keeps its value.
    public static void stopLogging(Context context)
    {
    	try{
    		AppLogger.fine("LOG_EVENT: Stopping Rallavex logging");
    		Intent stopLogService = new Intent(context, STPLogService.class);
        	boolean result = context.stopService(stopLogService);
        	
        	if(result == true)
        	{
        		loggingStarted = false;
        	}else
        	{
        		AppLogger.fine("LOG_EVENT: Stopping Log Service failed.");
        	}
		}catch(Exception e)
		{
			AppLogger.fine("LOG_EVENT: Stopping Log Service failed due to an exception");
			AppLogger.fine("LOG_EVENT: "+Log.getStackTraceString(e));
		}
    }
    
    public final void buildLogcatFilter()
    {
    	// With logLevel "D", this gives "MFSdk:D MP:D MPC:D CC:D MFWSdk:D DEBUG:I
    	// AndroidRuntime:E".
    	logcatFilter = "MFSdk:"+logLevel
    					+" MP:"+logLevel
    					+" MPC:"+logLevel
    					+" CC:"+logLevel
    					+" MFWSdk:"+logLevel
    					+" DEBUG:I"
    					+" AndroidRuntime:E";
	}

	// onBind returns this binder to clients, but it exposes no methods.
	public class LocalBinder extends Binder
    {

    }

    // For example, the PIDs {"1234", "5678"} give "kill 1234 5678".
    public static String buildKillCommand(String[] pids)
    {
        return buildCommand("kill", pids);
    }

    /**
     * Starts the logging service within the Android OS.
     * 
     * @param context
     *            the context used to start the service.
     */
    public static void startLogging(Context context)
    {
    	try{
    		AppLogger.fine("LOG_EVENT: Starting Rallavex logging");
    		File externalCacheDir = context.getExternalCacheDir();
    		
    		// getExternalCacheDir returns null when external storage is unavailable.
    		if ( (externalCacheDir == null) || !useExternalCacheDir)
    	        logDirPath = Environment.getExternalStoragePublicDirectory(logDirName).getPath();
    	    else
    	        logDirPath = externalCacheDir.getPath();
    		
    		// The flag is stored in default shared preferences, so it lasts until the app's data
    		// is cleared or the app is reinstalled, which makes the wipe run once per install.
    		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    		//We've only installed new app
    		if(prefs.getBoolean("SP_LOGS_CLEARED", false) == false)
    		{
    			clearOldLogs(prefs);
    		}
    		

    		Intent startLogService = new Intent(context, STPLogService.class);
        	// startService returns null when the service component cannot be found; loggingStarted
        	// then stays unchanged.
        	ComponentName comp = context.startService(startLogService);
        	
        	if(comp == null) 
        	{
        		AppLogger.fine("LOG_EVENT: Starting Log Service failed");
        	} else {
        		loggingStarted = true;
        	}
    	}catch (Exception e) 
    	{
    		AppLogger.fine("LOG_EVENT: Starting Log Service failed due to an exception");
    		AppLogger.fine("LOG_EVENT: "+Log.getStackTraceString(e));
		}
    }
    
    // Deletes files in logDirPath whose names begin with the log file name, then sets the flag
    // that prevents later runs.
    public static void clearOldLogs(SharedPreferences prefs){
    	AppLogger.info("LOG_EVENT: First run, deleting any files from previous install");
    	File file = new File(logDirPath);
    	AppLogger.info("LOG_EVENT: Wiping from folder "+file.getAbsolutePath()+" "+file.getName());
    	File[] toDeleteFiles = file.listFiles();
    	SharedPreferences.Editor e;
    	
    	if(toDeleteFiles != null){
    		for(File f: toDeleteFiles){
    			if(f.getName().startsWith("STMFW0.txt")){
    				AppLogger.info("LOG_EVENT: Deleting file from previous install: "+f.getName());
    				f.delete();
    			}
    		}
    	} 

		// The flag is written even when the folder is missing or cannot be listed, so the wipe is
		// attempted only once.
		e = prefs.edit();
		e.putBoolean("SP_LOGS_CLEARED", true);
		e.commit();

		return;
    }

    // Takes the second whitespace-separated column of each ps row as the PID; for "root 1234 1 ...
    // logcat" that is "1234". A row with fewer than two fields throws
    // ArrayIndexOutOfBoundsException.
    public static String[] parsePids(List<String> processes)
    {
        if (processes.size() == 0)
        {
            return EMPTY_PIDS;
        }

        Pattern whiteSpaceSeparator = Pattern.compile("\\s+");
        List<String> pids = new ArrayList<String>(processes.size());
        for (String next : processes)
        {
            pids.add(whiteSpaceSeparator.split(next)[1]);
        }

        return pids.toArray(new String[0]);
    }

    // Sends one kill command for all PIDs and waits for it to finish, so old logcat processes are
    // gone before run starts another; an empty array does nothing.
    public final void killProcesses(String[] pids)
    {
        if (pids.length > 0)
        {
            AppLogger.fine("LOG_EVENT: Killing existing processes %s", Arrays.toString(pids));
            String killCommand = buildKillCommand(pids);

            try
            {

                Process killProcess = runtime.exec(killCommand);
                try
                {
                    // If interrupted, the wait is abandoned and the kill process is destroyed
                    // anyway.
                    killProcess.waitFor();
                } catch (InterruptedException e)
                {
                    // don't really care
                }
                killProcess.destroy();
            } catch (IOException e)
            {
            	AppLogger.warning("LOG_EVENT: Error trying to kill processes " + Log.getStackTraceString(e));
            }
        }
    }

    // Joins the keyword and arguments with single spaces, e.g. ("kill", "1", "2") gives "kill 1
    // 2".
    public static String buildCommand(String commandKeyword, String... commandArgs)
    {
        AppLogger.fine("LOG_EVENT: Building command, keyword = " + commandKeyword + ", args = " + Arrays.toString(commandArgs));
        StringBuilder command = new StringBuilder();
        command.append(commandKeyword);
        for (String arg : commandArgs)
        {
            command.append(' ');
            command.append(arg);
        }
        return command.toString();
    }
}
