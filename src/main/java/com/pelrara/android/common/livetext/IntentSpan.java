package com.pelrara.android.common.livetext;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.text.style.URLSpan;
import android.view.View;

import com.pelrara.android.common.ui.R;

import app.common.AppUtils;
import app.common.DialogUtils;
import app.common.PermissionPrompts;

import java.util.ArrayList;
import java.util.List;

/**
 * A URLSpan that can dispatch one or more Intents for external viewing, and that
 * can be parcelled for sending across processes.
 */
public class IntentSpan extends URLSpan {

	public List<Object[]> intentEntries = new ArrayList<Object[]>(1);

	public IntentSpan() {
		super((String) null);
	}
	
    /**
     * Add an intent to this span to be parsed by {@link #onClick(View)}
     * @param intent
	 * @param binder a service connection for notifying whether a link is ok to use
     * @return
     */
    public boolean addIntent(Intent intent, IBinder binder) {
        for (Object[]entry : intentEntries) {
            if (((Intent) entry[0]).filterEquals(intent)) {
                return false; // Intent already present
            }
        }
        intentEntries.add(new Object[]{intent, binder});
        return true;
    }

    /**
     * Add an intent to this span to be parsed by {@link #onClick(View)}
     * @param intent
     * @return
     */
    public boolean addIntentNoBinder(Intent intent) {
    	return addIntent(intent, null);
    }

	/**
	 * Add an intent with the given action and URL; does nothing for a null URL.
	 * @param action
	 * @param url
	 */
    public boolean addLink(String action, String url) {
    	if (url == null) {
            return false;
        }
    	return addIntentNoBinder(new Intent(action, Uri.parse(url)));
    }

	/**
	 * Create a span for the given action and URL.
	 * @param action
	 * @param url
	 */
    public IntentSpan(String action, String url) {
		super(url);
		addLink(action, url);
	}

	/**
	 * Create a span that views the given URL.
	 * @param url
	 */
    public IntentSpan(String url) {
		this(Intent.ACTION_VIEW, url);
	}
    
    /**
     * Create a new span out of a URLSpan
     * @param span
     */
	public IntentSpan(URLSpan span) {
		this(span.getURL());
	}

    public IntentSpan(Parcel parcel) {
        super((String) null);
        int count = parcel.readInt();
        while (count-- > 0) {
        	Object[] entry = new Object[2];
        	entry[0] = parcel.readParcelable(null);
            if (parcel.readInt() == 1) {
            	entry[1] = parcel.readStrongBinder();
            }
            intentEntries.add(entry);
        }
    }

	@Override
	public String getURL() {
	    return intentEntries.size() > 0 ? ((Intent)intentEntries.get(0)[0]).getDataString() : null;
	}

    @Override
    public void onClick(View widget) {
        // If there's only one Intent to dispatch, go ahead and do it.
        // If there's more than one Intent showing a viewer would be useful.

        Intent[] intents = new Intent[intentEntries.size()];
        int intentIndex = 0;
        for (Object[] entry : intentEntries) {
        	Intent intent = (Intent)entry[0];

            // If we have a binder check with the service to see if link should be used
            if (entry[1] != null) {
                Parcel request = Parcel.obtain();
                request.writeParcelable(intent, 0);
                try {
                    if (!((IBinder)entry[1]).transact(1, request, null, 0)) {
                        continue;   // Do not add this intent to the list
                    }
                }
                catch (RemoteException e) {
                    e.printStackTrace();
                    continue;   // Do not add this intent to the list
                }
                finally {
                    request.recycle();
                }
            }

            intents[intentIndex++] = intent;
        }

        if (intentIndex > 0) {
            Intent intent;
            if (intentIndex == 1) {
                intent = intents[0];
            }
            else {
                intent = new Intent(Intent.ACTION_CHOOSER);
                intent.putExtra(Intent.EXTRA_INTENT, intents[0]);

                // The first intent is the chooser's target; the rest are initial intents
                Parcelable[] remaining = new Parcelable[intentIndex - 1];
                for (int i = 1; i < intentIndex; i++) {
                    remaining[i - 1] = intents[i];
                }

                intent.putExtra(Intent.EXTRA_INITIAL_INTENTS, remaining);
            }
            
            try {
            	
            	if (Intent.ACTION_CALL.equals(intent.getAction())
            			&& PermissionPrompts.shouldPrompt(widget.getContext(), Manifest.permission.CALL_PHONE))
    			{
    				PermissionPrompts.launchPermissionRequest(widget.getContext(), Manifest.permission.CALL_PHONE);
    			}
    			else
    			{
    				AppUtils.startActivitySafely(widget.getContext(), intent);
    			}
            } catch (ActivityNotFoundException e) {
                Context context = widget.getContext();
                DialogUtils.showErrorDialog(context,
                        context.getString(R.string.unsupported_link_title),
                        context.getString(R.string.no_viewer_msg),
                        null);
            }
        }
    }

	@Override
	public void writeToParcel(Parcel p, int flags) {
        p.writeInt(intentEntries.size());
        for (Object[] entry : intentEntries) {
            p.writeParcelable((Intent)entry[0], flags);
            p.writeInt(entry[1] == null ? 0 : 1);
            if (entry[1] != null) {
                p.writeStrongBinder((IBinder)entry[1]);
            }
        }
	}
}
