/*
 * Wraps two SharedPreferences so that every read, contains check and edit goes to primaryPrefs,
 * while change listeners are attached to both stores. Each listener is registered straight on
 * secondaryPrefs. For primaryPrefs, the proxy registers itself once, keeps the listeners in its
 * own list, and forwards each primary change to them with the proxy as the source. The listeners
 * list is null whenever the proxy is not registered on primaryPrefs, and register, unregister,
 * release and detachIfIdle keep that pairing.
 */
package app.util.secure;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

/**
 * The Class PreferencesProxy.
 */
public class PreferencesProxy implements SharedPreferences, SharedPreferences.OnSharedPreferenceChangeListener
{

    /** The primary prefs. */
    public SharedPreferences primaryPrefs;

    /** The secondary prefs. */
    public SharedPreferences secondaryPrefs;

    /** The listeners. */
    public ArrayList listeners;

    /**
     * Release.
     */
    public void release()
    {
        // Only the proxy's own registration on primaryPrefs is dropped; listeners that were
        // registered on secondaryPrefs through this proxy stay there, and once the list is null no
        // primary change is forwarded.
        this.primaryPrefs.unregisterOnSharedPreferenceChangeListener(this);
        this.listeners = null;
    }

    /**
     * Detaches from the primary prefs when no listeners are registered.
     */
    public void detachIfIdle()
    {
        // A null list and an empty list both count as idle; while any listener is present this
        // method does nothing.
        if (this.listeners == null || this.listeners.isEmpty())
        {
            // The list is cleared here, so a later register call registers this proxy on
            // primaryPrefs again.
            this.primaryPrefs.unregisterOnSharedPreferenceChangeListener(this);
            this.listeners = null;
        }
    }

    /**
     * Instantiates a new preferences proxy.
     *
     * @param primaryPrefs the primary prefs
     * @param secondaryPrefs the secondary prefs
     */
    public PreferencesProxy(final SharedPreferences primaryPrefs, final SharedPreferences secondaryPrefs)
    {
        // Neither store is checked for null here; a null primaryPrefs fails on the first read, and
        // a null secondaryPrefs fails on the first register or unregister call.
        this.primaryPrefs = primaryPrefs;
        this.secondaryPrefs = secondaryPrefs;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.content.SharedPreferences#contains(java.lang.String)
     */
    @Override
    public boolean contains(final String key)
    {
        // Keys held only in secondaryPrefs report false; the getters below likewise read
        // primaryPrefs alone and fall back to the given default.
        return this.primaryPrefs.contains(key);
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.content.SharedPreferences#edit()
     */
    @Override
    public Editor edit()
    {
        // The editor writes only to primaryPrefs, so its commits reach registered listeners
        // through onSharedPreferenceChanged and never touch secondaryPrefs.
        return this.primaryPrefs.edit();
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.content.SharedPreferences#getAll()
     */
    @Override
    public Map getAll()
    {
        return this.primaryPrefs.getAll();
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.content.SharedPreferences#getBoolean(java.lang.String, boolean)
     */
    @Override
    public boolean getBoolean(final String key, final boolean defValue)
    {
        return this.primaryPrefs.getBoolean(key, defValue);
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.content.SharedPreferences#getFloat(java.lang.String, float)
     */
    @Override
    public float getFloat(final String key, final float defValue)
    {
        return this.primaryPrefs.getFloat(key, defValue);
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.content.SharedPreferences#getInt(java.lang.String, int)
     */
    @Override
    public int getInt(final String key, final int defValue)
    {
        return this.primaryPrefs.getInt(key, defValue);
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.content.SharedPreferences#getLong(java.lang.String, long)
     */
    @Override
    public long getLong(final String key, final long defValue)
    {
        return this.primaryPrefs.getLong(key, defValue);
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.content.SharedPreferences#getString(java.lang.String, java.lang.String)
     */
    @Override
    public String getString(final String key, final String defValue)
    {
        return this.primaryPrefs.getString(key, defValue);
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.content.SharedPreferences#getStringSet(java.lang.String, java.util.Set)
     */
    @Override
    public Set getStringSet(final String key, final Set defValues)
    {
        return this.primaryPrefs.getStringSet(key, defValues);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * android.content.SharedPreferences.OnSharedPreferenceChangeListener#onSharedPreferenceChanged(android.content.
     * SharedPreferences, java.lang.String)
     */
    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key)
    {

        // Null means no listener is registered through this proxy, so there is nothing to forward.
        if (this.listeners == null)
        {
            return;
        }

        // Listeners are called from a copy, so one that unregisters itself or registers another
        // during its callback does not change the list being iterated, which would otherwise throw
        // ConcurrentModificationException.
        final ArrayList copy = new ArrayList();
        copy.addAll(this.listeners);

        for (final Object candidate : copy)
        {
            if (candidate != null)
            {
                final OnSharedPreferenceChangeListener listener = (OnSharedPreferenceChangeListener) candidate;
                // The proxy, not primaryPrefs, is passed as the source, so a listener that reads
                // back the changed key goes through the proxy's primary-only getters.
                listener.onSharedPreferenceChanged(this, key);
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * android.content.SharedPreferences#registerOnSharedPreferenceChangeListener(android.content.SharedPreferences.
     * OnSharedPreferenceChangeListener)
     */
    @Override
    public void registerOnSharedPreferenceChangeListener(final OnSharedPreferenceChangeListener listener)
    {
        // The listener gets secondary changes directly from secondaryPrefs, with secondaryPrefs as
        // the source, unlike primary changes, which arrive through the proxy.
        this.secondaryPrefs.registerOnSharedPreferenceChangeListener(listener);
        // The first listener makes the proxy register itself on primaryPrefs; later ones only join
        // the list, so the proxy is registered there once however many listeners exist.
        if (this.listeners == null)
        {
            this.listeners = new ArrayList();
            this.primaryPrefs.registerOnSharedPreferenceChangeListener(this);
        }
        // Duplicates are kept: registering the same listener twice adds it twice, and it is then
        // called twice for each primary change.
        this.listeners.add(listener);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * android.content.SharedPreferences#unregisterOnSharedPreferenceChangeListener(android.content.SharedPreferences
     * .OnSharedPreferenceChangeListener)
     */
    @Override
    public void unregisterOnSharedPreferenceChangeListener(final OnSharedPreferenceChangeListener listener)
    {
        this.secondaryPrefs.unregisterOnSharedPreferenceChangeListener(listener);
        if (this.listeners != null)
        {
            // ArrayList.remove drops only the first equal entry, so a listener added twice needs
            // two unregister calls to leave the list.
            this.listeners.remove(listener);
            if (this.listeners.isEmpty())
            {
                // Removing the last listener detaches the proxy from primaryPrefs and resets the
                // list to null, matching the state before the first register.
                this.primaryPrefs.unregisterOnSharedPreferenceChangeListener(this);
                this.listeners = null;
            }
        }
    }

}
