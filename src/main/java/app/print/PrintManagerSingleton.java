/*
 * Keeps one shared instance that pairs a Context and a PrintManager with a Handler bound to the
 * main looper. getInstance creates it lazily with double-checked locking on the volatile field.
 * Once the instance exists, the arguments of later calls are ignored, so the first caller's
 * context and manager stay in use.
 */
package app.print;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.print.PrintManager;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class PrintManagerSingleton {

	public volatile static PrintManagerSingleton mInstance;
	public final static String LOG_TAG = "a";
	public Context mContext;
	public PrintManager mPrintManager;
	public final Handler mHandler = new Handler(Looper.getMainLooper());

	public PrintManagerSingleton(Context printContext, PrintManager printManagerRef) {
		mContext = printContext;
		mPrintManager = printManagerRef;
	}
	
	public static PrintManagerSingleton getInstance(Context printContext, PrintManager printManagerRef) {
		//double lock
		if (mInstance == null) {
			synchronized (PrintManagerSingleton.class) {
				if (mInstance == null) {
					mInstance = new PrintManagerSingleton(printContext, printManagerRef);
				}				
			}
		}
		return mInstance;
	}
}
