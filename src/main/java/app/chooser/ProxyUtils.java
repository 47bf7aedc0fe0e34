/*
 * Points the app's HTTP and HTTPS traffic at a proxy host and port, with setProxy picking a method
 * by Android API level. From API 19 up, each path sets or clears the JVM proxy system properties.
 * It then reads the Application's private mLoadedApk and mReceivers fields by reflection and calls
 * onReceive directly on the registered receivers it identifies as proxy-change listeners, passing
 * a PROXY_CHANGE intent that carries a proxy object. Below API 19, the path reaches the WebView's
 * internal bridge object and calls its updateProxy method. Each path logs any exception and
 * returns false, and otherwise returns true.
 */
package app.chooser;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Parcelable;
import android.util.ArrayMap;
import android.webkit.WebView;

import app.logging.AppLogger;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ProxyUtils {

    public static final String LOG_TAG = "e";
    /**
     * Substring looked for in receiver class names and, in the API 24 fallback, in the type name
     * of a receiver constructor's first parameter.
     */
    public static final String PROXY_CHANGE_LISTENER = "ProxyChangeListener";
    /**
     * Matched against the text of a receiver class's class loader in setProxyApi24's fallback
     * search.
     */
    public static final String CHROME_PACKAGE = "com.android.chrome";
    public static final String CHROME_BETA_DEV_PACKAGE = "com.chrome";

    /**
     * Only the http keys have constants; each path also sets and clears the https.proxyHost and
     * https.proxyPort counterparts by literal.
     */
    public static final String SYSTEM_PROPERTY_PROXY_HOST = "http.proxyHost";
    public static final String SYSTEM_PROPERTY_PROXY_PORT = "http.proxyPort";

    /**
     * Dispatches on Build.VERSION.SDK_INT: 24 and up, 21 to 23, and 19 to 20 use the reflection
     * paths below with context and ignore webView, while lower levels use webView only. The result
     * is true when the chosen path raised no exception.
     */
    public static boolean setProxy(Context context, WebView webView, String proxy,
        int port) {
        if (Build.VERSION.SDK_INT >= 24) {
            return setProxyApi24(context, proxy, port);
        } else if (Build.VERSION.SDK_INT >= 21) {
            return setProxyApi21(context, proxy, port);
        } else if (Build.VERSION.SDK_INT >= 19) {
            return setProxyApi19(context, proxy, port);
        }

        boolean ret = true;

        try {
            @SuppressWarnings("rawtypes") Class webViewClass, webViewCoreClass,
                browserFrameCls, javaBridgeCls,
                proxyPropertiesCls;
            @SuppressWarnings("rawtypes") Constructor cons;

            Object proxyProperties, webViewCore, browserFrame, javaBridge;
            Field field;
            Method updateProxyInstanceMethod;

            webViewClass = Class.forName("android.webkit.WebView");

            // From API 16 the WebView keeps its internals in an mProvider object, so mWebViewCore
            // is read from that object instead of from the WebView itself.
            if (Build.VERSION.SDK_INT >= 16) {
                field = webViewClass.getDeclaredField("mProvider");
                Object provider = getFieldValue(field, webView);

                field = provider.getClass().getDeclaredField("mWebViewCore");
                webViewCore = getFieldValue(field, provider);
            } else {
                // get the WebView's mWebViewCore field
                field = webViewClass.getDeclaredField("mWebViewCore");
                webViewCore = getFieldValue(field, webView);
            }

            // get WebViewCore.mBrowserFrame field -> BrowserFrame
            webViewCoreClass = Class.forName("android.webkit.WebViewCore");
            field = webViewCoreClass.getDeclaredField("mBrowserFrame");
            browserFrame = getFieldValue(field, webViewCore); // get the BrowserFrame

            // get BrowserFrame.sJavaBridge field -> JWebCoreJavaBridge
            browserFrameCls = Class.forName("android.webkit.BrowserFrame");
            field = browserFrameCls.getDeclaredField("sJavaBridge");
            javaBridge = getFieldValue(field, browserFrame);

            // call JWebCoreJavaBridge.updateProxy with the new ProxyProperties
            javaBridgeCls = Class.forName("android.webkit.JWebCoreJavaBridge");
            proxyPropertiesCls = Class.forName("android.net.ProxyProperties");
            // Looks up the (String, int, String) constructor. Integer.TYPE is the primitive int,
            // so port is unboxed when newInstance is called below.
            cons = proxyPropertiesCls.getConstructor(new Class[] {
                String.class, Integer.TYPE, String.class
            });

            proxyProperties = cons.newInstance(proxy, port, "");
            updateProxyInstanceMethod =
                javaBridgeCls.getDeclaredMethod("updateProxy", proxyPropertiesCls);
            updateProxyInstanceMethod.invoke(javaBridge, proxyProperties);
        } catch (Exception ex) {
            AppLogger.logError(LOG_TAG, ex, "Unable to set WebView proxy");
            ret = false;
        }

        return ret;
    }

    /**
     * Sets or clears the JVM proxy properties, then notifies, through notifyProxyChangeListener,
     * every registered receiver whose class name contains PROXY_CHANGE_LISTENER. context must be
     * the Application instance, since mLoadedApk is read from it as an android.app.Application.
     * Returns false on the first exception, after logging it.
     */
    @TargetApi(21)
    public static boolean setProxyApi21(Context context, String host, int port) {
        // Holding the class lock makes the property update and receiver notification of one call
        // complete before another of the three API 19+ methods starts its own.
        synchronized (ProxyUtils.class) {
            // A null host or a port of 0 clears all four properties instead. Otherwise port is
            // written in decimal, so 8080 becomes "8080".
            if (host != null && port != 0) {
                System.setProperty(SYSTEM_PROPERTY_PROXY_HOST, host);
                System.setProperty(SYSTEM_PROPERTY_PROXY_PORT, "" + port);
                System.setProperty("https.proxyHost", host);
                System.setProperty("https.proxyPort", "" + port);
            } else {
                System.clearProperty(SYSTEM_PROPERTY_PROXY_HOST);
                System.clearProperty("https.proxyHost");
                System.clearProperty(SYSTEM_PROPERTY_PROXY_PORT);
                System.clearProperty("https.proxyPort");
            }

            try {
                // Retrieve Application's mLoadedApk member variable.
                Class<?> applicationCls = Class.forName("android.app.Application");
                Field mLoadedApkField = applicationCls.getDeclaredField("mLoadedApk");
                mLoadedApkField.setAccessible(true);
                Object mLoadedApk = mLoadedApkField.get(context);

                // Retrieve LoadedApk instance's mReceivers member variable.
                Class<?> loadedApkCls = Class.forName("android.app.LoadedApk");
                Field receiversField = loadedApkCls.getDeclaredField("mReceivers");
                receiversField.setAccessible(true);
                // mReceivers maps to inner ArrayMaps whose keys are the receiver objects, so the
                // nested loops visit each key of each inner map.
                ArrayMap<?, ?> receivers = (ArrayMap<?, ?>) receiversField.get(mLoadedApk);

                for (Object receiverMap : receivers.values()) {
                    for (Object rec : ((ArrayMap<?, ?>) receiverMap).keySet()) {
                        Class<?> clazz = rec.getClass();

                        if (clazz.getName().contains(PROXY_CHANGE_LISTENER)) {
                            notifyProxyChangeListener(context, rec, clazz, host, port);
                        }
                    }
                }
            } catch (Exception e) {
                AppLogger.logError(LOG_TAG, e, "Exception when setting application proxy");
                return false;
            }
        }

        return true;
    }

    /**
     * Same as setProxyApi21, except that when no receiver's class name contains
     * PROXY_CHANGE_LISTENER it makes a second pass with a looser test. It also logs whether any
     * receiver was notified.
     */
    @TargetApi(24)
    public static boolean setProxyApi24(Context context, String host, int port) {
        synchronized (ProxyUtils.class) {
            if (host != null && port != 0) {
                System.setProperty(SYSTEM_PROPERTY_PROXY_HOST, host);
                System.setProperty(SYSTEM_PROPERTY_PROXY_PORT, "" + port);
                System.setProperty("https.proxyHost", host);
                System.setProperty("https.proxyPort", "" + port);
            } else {
                System.clearProperty(SYSTEM_PROPERTY_PROXY_HOST);
                System.clearProperty("https.proxyHost");
                System.clearProperty(SYSTEM_PROPERTY_PROXY_PORT);
                System.clearProperty("https.proxyPort");
            }

            try {
                boolean receiverInvoked = false;

                // Retrieve Application's mLoadedApk member variable.
                Class<?> applicationCls = Class.forName("android.app.Application");
                Field mLoadedApkField = applicationCls.getDeclaredField("mLoadedApk");
                mLoadedApkField.setAccessible(true);
                Object mLoadedApk = mLoadedApkField.get(context);

                // Retrieve LoadedApk instance's mReceivers member variable.
                Class<?> loadedApkCls = Class.forName("android.app.LoadedApk");
                Field receiversField = loadedApkCls.getDeclaredField("mReceivers");
                receiversField.setAccessible(true);
                ArrayMap<?, ?> receivers = (ArrayMap<?, ?>) receiversField.get(mLoadedApk);

                for (Object receiverMap : receivers.values()) {
                    for (Object rec : ((ArrayMap<?, ?>) receiverMap).keySet()) {
                        Class<?> clazz = rec.getClass();

                        if (clazz.getName().contains(PROXY_CHANGE_LISTENER)) {
                            notifyProxyChangeListener(context, rec, clazz, host, port);
                            receiverInvoked = true;
                        }
                    }
                }

                // The second pass only runs when the first notified nobody. It accepts a receiver
                // whose class loader's text contains CHROME_PACKAGE or CHROME_BETA_DEV_PACKAGE and
                // whose first declared constructor takes, as its first parameter, a type whose
                // name contains PROXY_CHANGE_LISTENER.
                if (!receiverInvoked) {
                    for (Object receiverMap : receivers.values()) {
                        for (Object rec : ((ArrayMap<?, ?>) receiverMap).keySet()) {
                            Class<?> clazz = rec.getClass();

                            if (clazz.getClassLoader().toString().contains(CHROME_PACKAGE)
                                || clazz.getClassLoader().toString().contains(CHROME_BETA_DEV_PACKAGE)) {
                                if (clazz.getDeclaredConstructors() != null
                                    && clazz.getDeclaredConstructors().length > 0) {
                                    if (clazz.getDeclaredConstructors()[0].getParameterTypes() != null
                                        && clazz.getDeclaredConstructors()[0].getParameterTypes().length > 0) {
                                        if (clazz.getDeclaredConstructors()[0].getParameterTypes()[0].getName().contains(PROXY_CHANGE_LISTENER)) {
                                            notifyProxyChangeListener(context, rec, clazz, host, port);
                                            receiverInvoked = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                AppLogger.logInfo(LOG_TAG, "Proxy change receiver invoked: " + receiverInvoked);
            } catch (Exception e) {
                AppLogger.logError(LOG_TAG, e, "Exception when setting application proxy");
                return false;
            }
        }

        // Also true when no receiver was found; only an exception makes the result false.
        return true;
    }

    /**
     * Reads field from target while temporarily forcing it accessible, then sets the flag back to
     * its previous value. For a static field, Field.get ignores target.
     */
    public static Object getFieldValue(Field field, Object target)
        throws IllegalArgumentException, IllegalAccessException {
        boolean oldAccessibleValue = field.isAccessible();
        field.setAccessible(true);
        Object out = field.get(target);
        field.setAccessible(oldAccessibleValue);
        return out;
    }

    /**
     * Same flow as setProxyApi21, but builds the intent inline with android.net.ProxyProperties
     * instead of android.net.ProxyInfo, passing null as the third constructor argument.
     */
    @TargetApi(19)
    public static boolean setProxyApi19(Context context, String host, int port) {
        synchronized (ProxyUtils.class) {
            if (host != null && port != 0) {
                System.setProperty(SYSTEM_PROPERTY_PROXY_HOST, host);
                System.setProperty(SYSTEM_PROPERTY_PROXY_PORT, "" + port);
                System.setProperty("https.proxyHost", host);
                System.setProperty("https.proxyPort", "" + port);
            } else {
                System.clearProperty(SYSTEM_PROPERTY_PROXY_HOST);
                System.clearProperty("https.proxyHost");
                System.clearProperty(SYSTEM_PROPERTY_PROXY_PORT);
                System.clearProperty("https.proxyPort");
            }

            try {
                // Retrieve Application's mLoadedApk member variable.
                Class<?> applicationCls = Class.forName("android.app.Application");
                Field mLoadedApkField = applicationCls.getDeclaredField("mLoadedApk");
                mLoadedApkField.setAccessible(true);
                Object mLoadedApk = mLoadedApkField.get(context);

                // Retrieve LoadedApk instance's mReceivers member variable.
                Class<?> loadedApkCls = Class.forName("android.app.LoadedApk");
                Field receiversField = loadedApkCls.getDeclaredField("mReceivers");
                receiversField.setAccessible(true);
                ArrayMap<?, ?> receivers = (ArrayMap<?, ?>) receiversField.get(mLoadedApk);

                for (Object receiverMap : receivers.values()) {
                    for (Object rec : ((ArrayMap<?, ?>) receiverMap).keySet()) {
                        Class<?> clazz = rec.getClass();

                        if (clazz.getName().contains(PROXY_CHANGE_LISTENER)) {
                            // getDeclaredMethod only finds an onReceive declared by the receiver's
                            // own class, not an inherited one. If there is none,
                            // NoSuchMethodException ends the call with false.
                            Method m = clazz.getDeclaredMethod("onReceive", Context.class,
                                Intent.class);
                            Intent i = new Intent("android.intent.action.PROXY_CHANGE");

                            final String CLASS_NAME = "android.net.ProxyProperties";
                            Class<?> cls = Class.forName(CLASS_NAME);
                            Constructor<?> constructor = cls
                                .getConstructor(String.class, int.class, String.class);
                            constructor.setAccessible(true);
                            Object proxyProps = constructor.newInstance(host, port, null);
                            // The cast throws ClassCastException if the constructed object is not
                            // Parcelable, and that exception is also caught below.
                            i.putExtra("proxy", (Parcelable) proxyProps);

                            m.invoke(rec, context, i);
                        }
                    }
                }
            } catch (Exception e) {
                AppLogger.logError(LOG_TAG, e, "Exception when setting application proxy");
                return false;
            }
        }

        return true;
    }

    /**
     * Calls the receiver's own onReceive directly on the current thread with a synthetic
     * android.intent.action.PROXY_CHANGE intent. The intent's "proxy" extra is an
     * android.net.ProxyInfo built from host and port. Reflection exceptions are not caught here;
     * each caller's catch turns them into a false result.
     */
    public static void notifyProxyChangeListener(Context context, Object rec, Class<?> clazz,
        String host, int port)
        throws NoSuchMethodException, ClassNotFoundException, InvocationTargetException, IllegalAccessException, InstantiationException {
        Method m = clazz.getDeclaredMethod("onReceive", Context.class, Intent.class);
        Intent i = new Intent("android.intent.action.PROXY_CHANGE");

        final String CLASS_NAME = "android.net.ProxyInfo";
        Class<?> cls = Class.forName(CLASS_NAME);
        Constructor<?> constructor = cls.getConstructor(String.class, int.class, String.class);
        constructor.setAccessible(true);
        // A null host, as used when clearing, is passed to the constructor as is; the third
        // argument is always null.
        Object proxyProps = constructor.newInstance(host, port, null);
        i.putExtra("proxy", (Parcelable) proxyProps);

        m.invoke(rec, context, i);
    }
}
