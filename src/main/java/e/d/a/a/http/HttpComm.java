/*
 * Queues HTTP commands, held as HttpRequest2 objects, on a RequestDispatcher, runs each one
 * through an Apache HttpClient in a RequestTask and passes the resulting HttpReturn to the
 * listener. initClient must run before requests are sent, because the main client and the stored
 * credentials are used when requests are queued and executed. Command 36 uses a lazily built data
 * client. RTC long polls use a client that is rebuilt when their timeout changes, and
 * updateCookies pushes one shared cookie store into every client that exists. When a command gets
 * a 401, it is retried once after the auth interceptors are added. An untrusted certificate can be
 * accepted by blocking the calling thread on a dialog shown on the UI thread.
 */
package e.d.a.a.http;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.ConditionVariable;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.ibm.android.sametime.av.R;

import app.common.Base64Encoder;
import app.log.AppLogger;
import app.net.AliasAuthorizer;
import app.net.AuthRequest;
import app.net.AuthenticationPrefs;
import app.net.SettingsHttpClient;
import app.net.interceptors.request.AuthCookieInterceptor;
import http.auth.interceptors.EmptyPasswordInterceptor;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.UnknownHostException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.util.EntityUtils;

/**
 * Sends the client's HTTP requests through a request dispatcher and reports
 * the results to a response listener.
 */
public class HttpComm implements AliasAuthorizer
{
    // Timeout in milliseconds of the RTC client; changed when an RTC poll
    // asks for another one.
    public int mConnectionTimeout;

    /**
     * Receives every result from RequestTask.run; while it is null, results are not delivered.
     */
    public HttpResponseListener listener;

    /**
     * The HTTP client used for most commands; RTC long-polling commands use
     * {@link #mRtcClient}.
     */
    public SettingsHttpClient client;

    /**
     * Second HTTP client, created lazily for command 36.
     */
    public SettingsHttpClient dataClient;

    /**
     * Holds the priority, pool and RTC poll queues; the constructor builds it with an empty
     * RequestTask.
     */
    public RequestDispatcher requestQueue;

    /**
     * Set once initClient has built the main client. Later initClient calls keep the existing
     * client, credentials and certificate flag.
     */
    public boolean connClientReady;

    /**
     * Registers https on port 443 with the hostname-verifying socket factory; cleanup unregisters
     * it and sets the field to null.
     */
    public SchemeRegistry schemeRegistry;

    /**
     * Used to create clients, read the default shared preferences and, in checkTrustedCertificate,
     * as the fallback source of strings.
     */
    public Context mAppContext;

    /**
     * Set by initClient. execute reads it for the Basic Authorization header and for the
     * per-request credentials provider, so authenticated requests need initClient first.
     */
    public UsernamePasswordCredentials credentials;

    /**
     * Starts as the main client's own store. updateCookies adds to it and installs it into each
     * live client, and command 36 builds its Cookie header from it.
     */
    public CookieStore cookies;
    /**
     * Stays null until setNonce is called; while it is null, no nonce header is sent.
     */
    public String nonce;

    /**
     * Dedicated HTTP client for the RTC long-polling requests, recreated when
     * their timeout changes.
     */
    public SettingsHttpClient mRtcClient;

    /**
     * startRtc and RequestTask.run change mRTCInProgress only while holding this lock.
     */
    public Object mRTCLock;
    /**
     * True from the moment startRtc accepts a poll until a command 12 task finishes in run; while
     * it is true, startRtc returns without queuing anything.
     */
    public boolean mRTCInProgress;

    // Guards adding the auth interceptors
    public Object authLock;

    // Guards the lazy creation of the data client
    public Object mClientLock;

    // Set to true when we are preparing for shutdown
    public boolean mShutDown;

    // When true, untrusted server certificates are rejected without asking
    // the user
    public boolean mRequireTrustedCert;
    /**
     * Constructor flag that selects the user agent, the UTF-8 Authorization encoding and the
     * reason-phrase fallback in execute.
     */
    public boolean connBuild781;
    /**
     * Sent as the User-Agent header on every executed request; chosen once in the constructor.
     */
    public String userAgent;

    /**
     * 
     * @param aListener Callback for HTTP responses
     */
    public HttpComm(HttpResponseListener aListener, Context aContext, boolean aIsOnpremAndroid9Server)
    {
        listener = aListener;

        connClientReady = false;

        mAppContext = aContext;
        // The dispatcher is given a RequestTask with an empty command, built before any client
        // exists.
        requestQueue = new RequestDispatcher(new RequestTask());

        mClientLock = new Object();

        // the rtc object lock - this lock is used to ensure that only one
        // RTC poll runs at a time
        mRTCLock = new Object();

        authLock = new Object();

        // Starts at 40000 ms, the timeout of the main and data clients. The first startRtc(cmd,
        // 40) still builds the RTC client because mRtcClient is null, and a later call with 40
        // reuses it.
        mConnectionTimeout = 40000;
        connBuild781 = aIsOnpremAndroid9Server;
        userAgent = connBuild781 ? "Sametime Android IM/9.0" : "Sametime Android IM/8.5.2";

        // Host names are checked against the server certificate
        X509HostnameVerifier hostVerifier = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;

        schemeRegistry = new SchemeRegistry();
        SSLSocketFactory factory = SSLSocketFactory.getSocketFactory();

        factory.setHostnameVerifier(hostVerifier);
        schemeRegistry.register(new Scheme("https", factory, 443));

        // Also sets this verifier as the process-wide default for new HttpsURLConnection
        // instances, not just for these clients.
        HttpsURLConnection.setDefaultHostnameVerifier(hostVerifier);
    }

    public boolean isClientReady()
    {
        return connClientReady;
    }

    public boolean isRTCInProgess()
    {
        return mRTCInProgress;
    }

    /**
     * Matches fully qualified class names exactly, so a subclass of the named interceptor does not
     * count. Unlike hasBasicAuthHeader, it takes no lock.
     */
    public boolean hasRequestInterceptor(SettingsHttpClient client, String interceptorClsName)
    {
        boolean foundClsName = false;
        for (int i = 0; i < client.getRequestInterceptorCount(); i++)
        {
            HttpRequestInterceptor httpRequestInterceptor = client.getRequestInterceptor(i);
            if (httpRequestInterceptor.getClass().getName().equals(interceptorClsName))
            {
                foundClsName = true;
                break;
            }
        }

        return foundClsName;
    }

    /**
     * A null client is ignored. An exception from shutting down the connection manager is caught
     * so that release still runs.
     */
    public static void shutdownClient(final SettingsHttpClient client)
    {
        if (client != null)
        {
            try
            {
                ((DefaultHttpClient) client).getConnectionManager().shutdown();
            }
            catch (Exception e)
            {
            }

            client.release();
        }
    }

    /**
     * Clears the main client's store in place and points cookies back at it, so any client sharing
     * that store object also sees it emptied.
     */
    public void resetCookies()
    {
        ((DefaultHttpClient) client).getCookieStore().clear();
        cookies = ((DefaultHttpClient) client).getCookieStore();
    }

    /**
     * Returns the main client's live cookie list; before initClient, client is null and the call
     * throws.
     */
    public List getCookies()
    {
        return ((DefaultHttpClient) client).getCookieStore().getCookies();
    }

    /**
     * Creates the main client once and stores the Basic Auth credentials.
     * 
     * @param requireTrustedCert
     * @param email - user name of the Basic Auth credentials
     * @param intranetPassword - password of the Basic Auth credentials
     */
    public void initClient(boolean requireTrustedCert, String email, String intranetPassword)
    {
        // Runs only once. A second call replaces neither the client nor the credentials nor
        // mRequireTrustedCert.
        if (!connClientReady)
        {
            AppLogger.fine("client init");

            mRequireTrustedCert = requireTrustedCert;

            credentials = new UsernamePasswordCredentials(email, intranetPassword);

            // 40000 ms matches the constructor default of mConnectionTimeout.
            client = createClient(40000);

            cookies = ((DefaultHttpClient) client).getCookieStore();

            // Passes this object to the client as its AliasAuthorizer, whose
            // checkTrustedCertificate is defined below.
            client.setAuthListener(this);
            AppLogger.fine("client is ready");
            connClientReady = true;
        }

        AppLogger.fine("mConnClientReady %s", connClientReady);
    }

    /**
     * Adds the auth cookie request interceptor and the empty password response
     * interceptor to the client, and sets the client's preferences to
     * authentication mode 0.
     * 
     * @see AuthCookieInterceptor
     */
    public void ensureAuthInterceptor(SettingsHttpClient client)
    {
        // The check and the additions run under authLock, which hasBasicAuthHeader re-enters. Two
        // threads therefore cannot both find no interceptor and add it twice.
        synchronized (authLock)
        {
            // An existing AuthCookieInterceptor stands for all three steps, so none of them is
            // repeated once it is present.
            if (!hasBasicAuthHeader(client))
            {
                AppLogger.fine("setting AuthCookieRequestInterceptor");

                ((DefaultHttpClient) client).addRequestInterceptor(new AuthCookieInterceptor(client));

                AuthenticationPrefs.setAuthenticationMode(client.getPrefs(), 0);

                ((DefaultHttpClient) client).addResponseInterceptor(new EmptyPasswordInterceptor(client));
            }
        }
    }

    /**
     * @param aConnectionTimeout - timeout in milliseconds
     */
    public final SettingsHttpClient createClient(int aConnectionTimeout)
    {
        long start = System.currentTimeMillis();

        // Each call builds a separate client; startRtc installs the shared cookie store on its
        // client afterwards.
        SettingsHttpClient client = SettingsHttpClient.create(mAppContext, PreferenceManager.getDefaultSharedPreferences(mAppContext), 0);
        
        client.setTimeout(aConnectionTimeout);

        // remove the empty password response interceptor
        ((DefaultHttpClient) client).removeResponseInterceptorByClass(EmptyPasswordInterceptor.class);

        // Integer division turns 1999 ms into 1 second in the log.
        AppLogger.fine("created %s in %d seconds", client, (System.currentTimeMillis() - start) / 1000);

        return client;
    }

    @Override
    public boolean checkTrustedCertificate(AuthRequest request, final Context context)
    {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final boolean hasPrefSetting = prefs.contains("ACCEPT_UNTRUSTED_SSL");
        if (hasPrefSetting)
        {
            // A stored preference overrides the initClient flag: a stored true (accept) sets
            // mRequireTrustedCert to false. With no stored preference, the initClient value
            // stands.
            mRequireTrustedCert = !prefs.getBoolean("ACCEPT_UNTRUSTED_SSL", true);
        }

        AppLogger.fine("requires trusted cert: %b", mRequireTrustedCert);
        // Returning false refuses the certificate without showing any dialog.
        if (mRequireTrustedCert)
        {
            return false;
        }

        // runOnUiThread belongs to Activity, so any other context means the certificate is refused
        // without asking.
        if (!(context instanceof Activity))
        {
            AppLogger.fine("skip UI code because the passed-in context is NOT Activity !");
            return false;
        }

        final DateFormat df = android.text.format.DateFormat.getDateFormat(context);

        final X509Certificate certificate = request.getCertificate();

        // The message is the text for the specific certificate failure, followed by subject,
        // issuer and validity dates in the device's date format.
        final String errorMessage = context.getString(certificateErrorResId(request)) + String.format(
                context.getString(R.string.cert_info),
                certificate.getSubjectX500Principal().getName(),
                certificate.getIssuerX500Principal().getName(),
                df.format(certificate.getNotBefore()),
                df.format(certificate.getNotAfter()));

        // Blocks this thread until the user answers the alert dialog
        final ConditionVariable alertMonitor = new ConditionVariable();

        // To return the result from error alert dialog box
        final boolean[] useCert = new boolean[1];

        // A click records whether it was the positive button. The answer is saved only when a
        // preference already exists, so a yes without one accepts the certificate for this call
        // only.
        final DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                useCert[0] = (which == DialogInterface.BUTTON_POSITIVE);
                if (hasPrefSetting)
                {
                    prefs.edit().putBoolean("ACCEPT_UNTRUSTED_SSL", useCert[0]).commit();
                }

                // Releases the thread waiting in alertMonitor.block below.
                alertMonitor.open();
            }
        };

        final Activity activity = ((Activity) context);
        // The Thread subclass is only run as a Runnable on the UI thread; start is never called on
        // it, so no new thread is created.
        activity.runOnUiThread(new CertificateAlertThread(
                "HttpComm.BadCertificateNotifier",
                context,
                errorMessage,
                hasPrefSetting,
                prefs,
                alertMonitor,
                dialogListener,
                activity));

        try
        {
            // Waits with no timeout until a click, a cancel or a failed show opens the monitor.
            // Callers must be off the UI thread: on it, the dialog is shown synchronously and
            // block then stops its clicks from ever being handled.
            alertMonitor.block();
        }
        catch (Exception e)
        {
            AppLogger.logException(e);
        }

        // Stays false when the dialog could not be shown or was cancelled.
        return useCert[0];
    }

    /**
     * Holds everything the dialog and its cancel listener need, and builds and shows the dialog
     * when run on the UI thread.
     */
    private class CertificateAlertThread extends Thread
    {
        private final Context context;
        private final String errorMessage;
        private final boolean hasPrefSetting;
        private final SharedPreferences prefs;
        private final ConditionVariable alertMonitor;
        private final DialogInterface.OnClickListener dialogListener;
        private final Activity activity;

		public CertificateAlertThread(String aThreadName,
				                      Context aContext, 
				                      String aErrorMessage, 
				                      boolean aHasPreferenceSetting,
				                      SharedPreferences aPrefs, 
				                      ConditionVariable aAlertMonitor, 
				                      DialogInterface.OnClickListener aDialogListener,
				                      Activity aActivity)
		{
			super(aThreadName);
			context = aContext;
			errorMessage = aErrorMessage;
			hasPrefSetting = aHasPreferenceSetting;
			prefs = aPrefs;
			alertMonitor = aAlertMonitor;
			dialogListener = aDialogListener;
			activity = aActivity;
		}

		
		@Override
		public void run()
		{
			AppLogger.fine("preparing certificate alert dialog");
			// setCancelable(false) stops the back key and outside touches from cancelling. The
			// cancel listener still covers a cancel made in code.
			AlertDialog alertDialog = new AlertDialog.Builder(context)
			.setTitle(context.getString(R.string.title_security_certificate))
			.setMessage(errorMessage)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setCancelable(false)
			.setOnCancelListener(new CancelListener(this))
			.setPositiveButton(R.string.yes, dialogListener)
			.setNegativeButton(R.string.no, dialogListener)
			.create();

			alertDialog.setOwnerActivity(activity);

			AppLogger.fine("showing certificate alert dialog");
			try
			{
				alertDialog.show();
			}
			catch (Exception e)
			{
				AppLogger.logException(e);
				// Opening the monitor here lets the waiting caller continue with useCert still
				// false.
				alertMonitor.open();
			}
		}
		
		/**
		 * Treats a cancel as a refusal: a stored preference is set to false, and the waiting
		 * thread is released with useCert still false.
		 */
		public class CancelListener implements DialogInterface.OnCancelListener
		{
			private final CertificateAlertThread alertThread;
			public CancelListener(CertificateAlertThread aAlertThread)
			{
				alertThread = aAlertThread;
			}

			@Override
			public void onCancel(DialogInterface aDialog)
			{
				if (alertThread.hasPrefSetting)
				{
					alertThread.prefs.edit().putBoolean("ACCEPT_UNTRUSTED_SSL", false).commit();
				}

				alertThread.alertMonitor.open();
			}
		}
    	
    }

    /**
     * Expired, not-yet-valid and unparsable certificates each get their own text. Any other error,
     * including a null one, is reported as not from a trusted authority.
     */
    public static int certificateErrorResId(AuthRequest request)
    {
        final int errorResId;
        Throwable error = request.getError();
        if (error instanceof CertificateExpiredException)
        {
            errorResId = R.string.cert_expired;
        } else if (error instanceof CertificateNotYetValidException)
        {
            errorResId = R.string.cert_not_yet_valid;
        } else if (error instanceof CertificateParsingException)
        {
            errorResId = R.string.cert_parsing_error;
        } else
        {
            errorResId = R.string.cert_not_from_trusted_ca;
        }

        return errorResId;
    }

    // Nonce sent in the Rtc4web-Nonce header of every request except command 36
    public void setNonce(String n)
    {
        this.nonce = n;
    }

    /**
     * Same as sendRequestWithTag with a null tag.
     */
    public void sendRequest(HttpRequest2.HttpMethod aMethod, String aPath, int aReqType, List aReqFieldValues)
    {
        sendRequestWithTag(aMethod, aPath, aReqType, aReqFieldValues, null);
    }

    /**
     * @param aMethod
     * @param aPath
     * @param aReqType
     * @param aReqFieldValues
     */
    public void sendRequestWithTag(HttpRequest2.HttpMethod aMethod, String aPath, int aReqType, List aReqFieldValues, Object aTag)
    {
        // Wraps the arguments in an HttpRequest2 and hands it to enqueueRequest, so it is dropped
        // after cleanup.
        enqueueRequest(new HttpRequest2(aMethod, aPath, aReqType, aReqFieldValues, aTag));
    }

    public void enqueueRequest(HttpRequest2 aRequest)
    {
        // After cleanup, new requests are dropped without any result reaching the listener.
        if (mShutDown) 
        {
            return;
        }

        // Every command except 36 runs on the main client, so initClient must have run before it
        // is queued.
        SettingsHttpClient clientForExec = (aRequest.getCommand() != 36) ? client : getDataClient();

        // Command 36 runs on the data client, which needs the auth cookie
        // interceptor
        if (aRequest.getCommand() == 36 && 
            (hasRequestInterceptor( clientForExec, AuthCookieInterceptor.class.getName()) == false) )
        {
            ((DefaultHttpClient) clientForExec).addRequestInterceptor(new AuthCookieInterceptor( clientForExec ));
        }

        // Priorities 1 to 3 inclusive go to the priority queue, and every other value goes to the
        // pool. For example, priority 2 is prioritised and priorities 0 or 5 are pooled.
        int priority = aRequest.getPriority();
        if (1 <= priority && priority <= 3)
        {
            requestQueue.enqueuePriority(new RequestTask(aRequest, clientForExec));
        } else
        {
            requestQueue.enqueuePool(new RequestTask(aRequest, clientForExec));
        }
    }

    /**
     * Lazily creates the data client used for command 36.
     */
    public final SettingsHttpClient getDataClient()
    {
        // Synchronized so that concurrent first calls create only one data client.
        synchronized (mClientLock)
        {
            if (dataClient == null)
            {
                dataClient = createClient(40000);
            }

            return dataClient;
        }
    }

    /**
     * addHeader appends, so the request carries two separate Cache-Control headers rather than one
     * combined value.
     */
    public final void addNoCacheHeaders(HttpUriRequest req)
    {
        req.addHeader("Cache-Control", "no-cache");// HTTP 1.1
        req.addHeader("Cache-Control", "no-store");// HTTP 1.1
        req.addHeader("Pragma", "no-cache");// HTTP 1.0
        req.addHeader("Expires", "0"); // HTTP 1.0
    }

    /**
     * Queues one RTC long poll on the dedicated RTC client; timeout is given in seconds.
     */
    public void startRtc(HttpRequest2 cmd, int timeout)
    {
        if (this.mShutDown)
        {
            return;
        }

        // The check and the set are done under one lock, so two concurrent callers cannot both
        // start a poll.
        synchronized (mRTCLock)
        {
            AppLogger.fine("HttpComm: isRTCInProgess== %s", mRTCInProgress);

            // Only one RTC long poll runs at a time
            if (mRTCInProgress)
            {
                AppLogger.fine("no action performed because already in progress, do not want to start another one");

                return;
            } else
            {
                // Next, set mRTCInProgress to avoid re-entrance
                mRTCInProgress = true;
            }
        }

        // Converts seconds to milliseconds. A timeout of 30 gives 30000, which differs from the
        // initial 40000 and so rebuilds the client.
        int newTimeout = timeout * 1000;

        // Recreate the RTC client if it does not exist yet or the timeout has
        // changed
        if (mRtcClient == null || newTimeout != mConnectionTimeout)
        {
            AppLogger.fine("New RTC timeout = %d, current timeout = %d", newTimeout, mConnectionTimeout);

            // From here on, mConnectionTimeout holds the RTC client's timeout, and the next call
            // compares against it.
            mConnectionTimeout = newTimeout;

            if (mRtcClient != null)
            {
                // The old RTC client's connections are shut down and the client released before it
                // is replaced.
                shutdownClient(mRtcClient);
            }

            mRtcClient = createClient(mConnectionTimeout);

            // A new client has no cookies, so it shares the main client's store
            cookies = ((DefaultHttpClient) this.client).getCookieStore();

            ((DefaultHttpClient) mRtcClient).setCookieStore(cookies);
        }

        // The flag stays set until a command 12 task finishes in RequestTask.run, which clears it.
        RequestTask t = new RequestTask(cmd, mRtcClient);
        // Goes to the dispatcher's RTC poll queue rather than to the priority or pool queue.
        requestQueue.enqueueRtcPoll(t);
    }

    public void cleanup()
    {
        // Set first so that enqueueRequest and startRtc stop accepting work while the clients are
        // torn down.
        mShutDown = true;

        AppLogger.fine("%s cleaning up", this);

        requestQueue.shutdown();

        if (schemeRegistry != null)
        {
            schemeRegistry.unregister("https");
            schemeRegistry = null;
        }

        shutdownClient(client);
        shutdownClient(mRtcClient);
        shutdownClient(dataClient);

        client = null;
        dataClient = null;
        mRtcClient = null;

        AppLogger.fine("%s done with cleanup", this);
    }

    /** Drops the requests still waiting in the queues. */
    public void clearQueues()
    {
        // Operates directly on the dispatcher's three queue fields; no lock is taken here.
        requestQueue.poolQueue.clear();
        requestQueue.priorityQueue.clear();
        requestQueue.rtcPollQueue.clear();
    }

    public void setQueuePaused(boolean isPause)
    {
        requestQueue.setPaused(isPause);
    }

    public void updateCookies(List<Cookie> aCookies)
    {
        // Before initClient there is no shared store, so the given cookies are ignored.
        if (cookies == null)
        {
            return;
        }

        for (Cookie c : aCookies)
        {
            cookies.addCookie(c);
        }

        // Each live client gets the same store object, so all of them read and write one set of
        // cookies.
        if (client != null)
        {
            client.setCookieStore(cookies);
        }

        if (dataClient != null)
        {
            dataClient.setCookieStore(cookies);
        }

        if (mRtcClient != null)
        {
            mRtcClient.setCookieStore(cookies);
        }
    }

    /**
     * One queued unit of work: a single HttpRequest2 and the client it must run on, ordered by the
     * request's own priority comparison.
     */
    public class RequestTask implements Comparable, Runnable
    {
        public HttpRequest2 command;
        /**
         * Shadows HttpComm.client inside the task, so run and execute use the client chosen in
         * enqueueRequest or startRtc. getCookies is the exception, because it reads the main
         * client.
         */
        public SettingsHttpClient client;


        /**
         * Creates a task with an empty command.
         */
        public RequestTask()
        {
            // The empty command has a null method and path; execute checks the path first and
            // would return the cancelled result for it.
            command = new HttpRequest2(null, null, 0, null, null);
        }

        /**
         * @param aCmd
         * @param aClient
         */
        public RequestTask(HttpRequest2 aCmd, SettingsHttpClient aClient)
        {
            command = aCmd;
            client = aClient;
        }

        @Override
        public int compareTo(Object o)
        {
            // Anything that is not a RequestTask yields -1, which places this task before it.
            return (o instanceof RequestTask) ? compareCommands((RequestTask) o) : -1;
        }

        /**
         * Runs the command. On a 401 the auth interceptors are added and the
         * command is retried once.
         */
        @Override
        public void run()
        {
            AppLogger.fine("executing %s", this);

            // Read before the first attempt, so an interceptor added during this run does not
            // count as already present.
            boolean hasBasicAuth = hasBasicAuthHeader(client);

            HttpReturn result;
            int command = this.command.getCommand();

            // These commands send the Basic Auth header on the first attempt
            boolean enableAuthInt = command == 85
                    || command == 86
                    || command == 1
                    || command == 33
                    || command == 88;
            // Commands 85, 86, 1, 33 and 88 send Basic Auth on the first attempt; every other
            // command first tries without it.
            result = execute(enableAuthInt);

            if (result.getStatus() == 401)
            {
                // No retry when the client already had the interceptor or the command is 85.
                // Otherwise, for example for command 20 on a client without it, the interceptors
                // are added and the request is sent once more.
                if (hasBasicAuth || command == 85)
                {
                    AppLogger.fine("Got 401 even though we have AuthCookieRequestInterceptor added, giving up");
                } else
                {
                    ensureAuthInterceptor(client);

                    AppLogger.fine("Got 401, retrying with BasicAuth headers");
                    // The retry's result replaces the first result, whatever its outcome.
                    result = execute(false);
                }
            }

            // Only command 12 clears the RTC flag, after any retry has finished, so startRtc
            // cannot queue a second poll while this one is still running.
            if (command == 12)
            {
                synchronized (mRTCLock)
                {
                    mRTCInProgress = false;
                }
            }

            if (listener != null)
            {
                // The listener is called on the thread that ran this task.
                listener.onResponse(result);
            }
        }

        /**
         * Performs the HTTP request on the calling thread and returns its
         * result. A null path means that the command was cancelled.
         * 
         * @return the result of the http operation
         */
        public HttpReturn execute(boolean aSetAuthHeader)
        {
            AppLogger.fine("%s", command);

            String path = command.getPath();
            if (path == null)
            {
                AppLogger.fine("%s cancelled", command);

                // Status -1 with return value 0 marks a cancelled command; no network call is
                // made.
                HttpReturn cancelled = new HttpReturn(command.getCommand(), -1, 0, null, command.getUserObject());
                AppLogger.fine("%s returns %s", command, cancelled);
                return cancelled;
            }

            int retValue = 0;
            Object resultData = null;
            HttpResponse response = null;
            HttpEntity entity = null;
            StatusLine status = null;
            int statusCode = 0;

            try
            {
                final HttpUriRequest msg = buildRequest(command.getMethod(), path, command.getHeaders());

                BasicHttpContext context = new BasicHttpContext();

                if (command.getCommand() != 36)
                {
                    if (nonce != null)
                    {
                        msg.addHeader("Rtc4web-Nonce", nonce);
                    }
                }

                // Command 36 always sends credentials, whatever the value of aSetAuthHeader.
                if (aSetAuthHeader || command.getCommand() == 36)
                {
                    String credsStr = credentials.getUserName() + ":" + credentials.getPassword();

                    // The default locale string, such as en_US, goes in Accept-Language.
                    msg.addHeader("Accept-Language", Locale.getDefault().toString());
                    addAuthHeader(msg, credsStr);
                }

                // no-cache headers for commands 83 and 84
                if (command.getCommand() == 84 || command.getCommand() == 83)
                {
                    addNoCacheHeaders(msg);
                }

                // Sends the previous session id so that the server clears that
                // session
                if (command.getCommand() == 5)
                {
                    NameValuePair sidNVPair = null;
                    List<NameValuePair> reqHeaders = command.getHeaders();
                    // Each sid entry with a non-empty value adds its own Cookie header, so two
                    // such entries give two headers.
                    for (NameValuePair nvp : reqHeaders)
                    {
                        if (nvp.getName().equals("sid") && !nvp.getValue().isEmpty())
                        {
                            sidNVPair = nvp;
                            msg.addHeader("Cookie", "sid=" + sidNVPair.getValue());
                            AppLogger.fine("Re-login sequence:Add cookie in log off request header to clear previous session");
                        }
                    }
                }

                // The credentials are also offered for any scope through this request's context,
                // so the client can answer an authentication challenge itself.
                CredentialsProvider credsProvider = new BasicCredentialsProvider();
                credsProvider.setCredentials(AuthScope.ANY, credentials);
                context.setAttribute(ClientContext.CREDS_PROVIDER, credsProvider);

                msg.addHeader("Client-Type", "Sametime Mobile");
                msg.addHeader("User-Agent", userAgent);

                msg.addHeader("Accept-Encoding", "gzip");

                // Command 36 sends the shared cookies in its own Cookie header,
                // leaving out JSESSIONID when the client already holds one
                if (command.getCommand() == 36)
                {
                    String cookieStr = "";
                    for (Cookie c : cookies.getCookies())
                    {
                        String cName = c.getName();
                        if (cName.equals("JSESSIONID") && hasCookie( client, "JSESSIONID" ))
                        {
                            continue;
                        }
                        // Each cookie adds name=value;, and the last semicolon is then trimmed.
                        // For example, cookies a=1 and b=2 give a=1;b=2.
                        cookieStr += cName + "=" + c.getValue() + ";";
                    }

                    // An empty string means no cookie qualified, and then no Cookie header is
                    // added at all.
                    if (cookieStr.length() > 0)
                    {
                        msg.addHeader("Cookie", cookieStr.substring(0, cookieStr.length() - 1));
                    }
                }

                AppLogger.fine("Debug - Print request headers for command %s", command);
                Header[] headers = msg.getAllHeaders();

                for (Header h : headers)
                {
                    // credentials and session cookies are logged by name only
                    String headerName = h.getName();
                    AppLogger.fine("Authorization".equals(headerName) || "Cookie".equals(headerName) ? headerName : h.toString());
                }

                // Only cookie names are logged, never their values.
                StringBuilder cookieNames = new StringBuilder();
                for (Cookie c : cookies.getCookies())
                {
                    cookieNames.append(c.getName()).append(' ');
                }
                AppLogger.fine("Print cookies before send http request:" + cookieNames);

                try
                {
                    ((DefaultHttpClient) client).getConnectionManager().closeExpiredConnections();
                }
                catch (Exception e)
                {
                    // proceed with execute
                }

                // The path trimming is skipped unless fine logging is enabled.
                if (AppLogger.isLoggable(AppLogger.fineLevel))
                {
                    int i = 0;
                    String logPath = path;

                    // log the state path only up to its prefix
                    if ((i = path.indexOf("user/connect/state/")) != -1)
                    {
                        // 19 is the length of user/connect/state/, so /x/user/connect/state/abc is
                        // logged as /x/user/connect/state/.
                        i += 19;
                        logPath = path.substring(0, i);
                    }

                    AppLogger.fine("%s executing: %s", command, logPath);
                }

                // Runs on the task's client, with the per-request context that holds the
                // credentials provider.
                response = ((DefaultHttpClient) client).execute(msg, context);

                status = response.getStatusLine();
                statusCode = status.getStatusCode();

                AppLogger.fine("%s received: %d", command, statusCode);

                entity = response.getEntity();

                if (entity != null)
                {
                    Header contentType = entity.getContentType();
                    // A Content-Type header whose text contains image gives a byte array; anything
                    // else, including no Content-Type, is read as a String.
                    resultData = (contentType != null && contentType.toString().contains("image")) ? EntityUtils.toByteArray(entity) : EntityUtils.toString(entity);
                }
            }
            catch (OutOfMemoryError e)
            {
                // release the entity if it was already obtained
                if (entity != null)
                {
                    try
                    {
                        entity.consumeContent();
                    }
                    catch (IOException ie)
                    {
                    }
                }

                // Status -1 with return value -2, the same pair that a general error gives.
                statusCode = -1;
                retValue = -2;
            }
            catch (InterruptedIOException e)
            {
                AppLogger.fine(e, "%s connection canceled", command);
                // InterruptedIOException also covers socket timeouts, and these give -1/-1, the
                // same as an aborted connection.
                statusCode = -1;
                retValue = -1;
            }
            catch (javax.net.ssl.SSLHandshakeException e)
            {
                AppLogger.fine(e, "%s connection rejected", command);
                // Return value -3 is used only for a handshake failure.
                statusCode = 495;// for server certificate error
                AppLogger.warning("Client certificate is untrusted or invalid.");
                retValue = -3;
            }
            catch (IllegalStateException e)
            {
                // Ends without an error; after an authenticated request the
                // reason phrase is passed on once both session cookies exist
                String reasonPhrase = null;
                // A reason phrase is passed on only for an authenticated attempt with connBuild781
                // that got a response, and only when the main client's cookies hold both PD
                // cookies. statusCode keeps the response's code, or 0 if no response arrived.
                if (aSetAuthHeader && connBuild781 && response != null)
                {
                    boolean hasPdId = false;
                    boolean hasPdSessionId = false;
                    List cookieList = getCookies();
                    for (Object item : cookieList)
                    {
                        Cookie cookie = (Cookie) item;
                        if (cookie.getName().equals("PD-ID"))
                        {
                            hasPdId = true;
                        } else if (cookie.getName().equals("PD-H-SESSION-ID"))
                        {
                            hasPdSessionId = true;
                        }
                    }

                    if (hasPdId && hasPdSessionId)
                    {
                        reasonPhrase = status.getReasonPhrase();
                    }
                }

                retValue = 0;
                // When no phrase was set, any body already read is replaced by null, and the
                // connBuild781 fallback below may then supply the reason phrase.
                resultData = reasonPhrase;
            }
            catch (Exception e)
            {
                // An authentication failure wrapped in a ClientProtocolException is reported with
                // status 401 and -4, the same status as a server 401.
                if (e instanceof ClientProtocolException && e.getCause() instanceof AuthenticationException)
                {
                    AppLogger.fine(e, "%s authentication error", command);
                    
                    e.printStackTrace();
                    
                    System.out.println("e.getMessage() ==" + e.getMessage() );
                    
                    statusCode = 401;
                    retValue = -4;
                }
                else
                {
                    // close the HTTP entity to release the connection
                    if (response != null && response.getEntity() != null)
                    {
                        try
                        {
                            // Consuming the entity releases the connection back to the client's
                            // manager.
                            response.getEntity().consumeContent();
                        }
                        catch (IOException ie)
                        {
                            AppLogger.fine(ie, "%s exception in consumeContent", command);
                        }
                    }

                    String errMsg = e.getMessage();
                    // A message containing aborted is treated like a cancel (-1/-1). All other
                    // failures, including an unknown host, give -1/-2.
                    if (errMsg != null && errMsg.contains("aborted"))
                    {
                        AppLogger.fine(e, "%s connection aborted", command);
                        statusCode = -1;
                        retValue = -1;
                    } else
                    {
                        if ( e instanceof UnknownHostException )
                        {
                            AppLogger.fine("Unknown Host: %s",command.getPath());
                        }
                        AppLogger.fine(e, "%s general error", command);
                        statusCode = -1;
                        retValue = -2;
                    }
                }
            }

            if (connBuild781)
            {
                // Without a response body, pass on the reason phrase
                if (retValue == 0 && resultData == null)
                {
                    // status is null when no response arrived, and then resultData stays null.
                    if (status != null)
                    {
                        resultData = status.getReasonPhrase();
                    }
                }
            }

            // A normal response gives the HTTP code with 0. Failures give -1 with -1 or -2, 495
            // with -3, or 401 with -4.
            HttpReturn result = new HttpReturn(command.getCommand(), statusCode, retValue, resultData, command.getUserObject());

            AppLogger.fine("%s returns %s", command, result);

            return result;
        }

        @Override
        public String toString()
        {
            return String.valueOf(command);
        }

        /**
         * Creates the request for the given method; POST requests carry the
         * given fields as a form entity.
         */
        public final HttpUriRequest buildRequest(HttpRequest2.HttpMethod aMethod, String aPath, List aHeaders)
        {
            // Only POST uses aHeaders. The fields of a DELETE, GET or PUT command are not sent as
            // a body, though command 5 still reads them for its sid.
            switch (aMethod)
            {
                case DELETE:
                    return new HttpDelete(aPath);
                case GET:
                    return new HttpGet(aPath);
                case PUT:
                    return new HttpPut(aPath);
                default:
                    HttpPost post = new HttpPost(aPath);
                    if (aHeaders != null)
                    {
                        try
                        {
                            // Form-encoded in UTF-8, so a field a with the value b c is sent as
                            // a=b+c.
                            post.setEntity(new UrlEncodedFormEntity(aHeaders, "UTF-8"));
                        }
                        catch (UnsupportedEncodingException e)
                        {
                        }
                    }

                    return post;
            }
        }

        public int getType()
        {
            return command.getCommand();
        }

        /**
         * Delegates to HttpRequest2.comparePriority, so compareTo follows the commands' own
         * priority order.
         */
        public int compareCommands(RequestTask aCmds)
        {
            return command.comparePriority(aCmds.command);
        }
    }

    /**
     * Looks for an AuthCookieInterceptor using instanceof, so subclasses count. Any exception,
     * such as one from a null client, leaves the result false.
     */
    public boolean hasBasicAuthHeader(final SettingsHttpClient client)
    {
        boolean result = false;

        synchronized (authLock)
        {
            try
            {
                // The count is read once, before the loop starts.
                for (int i = 0, n = client.getRequestInterceptorCount(); i < n; i++)
                {
                    if (client.getRequestInterceptor(i) instanceof AuthCookieInterceptor)
                    {
                        result = true;
                        break;
                    }
                }
            }
            catch (Exception e)
            {
                AppLogger.fine("%s exception in isBasicAuthHeaderSet", e);
            }
        }

        return result;
    }


    /**
     * Checks only the given client's own cookie store, not the shared cookies field. Names are
     * matched exactly and case-sensitively.
     */
    public boolean hasCookie(SettingsHttpClient client,String cookieName)
    {
        boolean result = false;

        List<Cookie> clientCookieList = (List<Cookie>) client.getCookieStore().getCookies();

        for (Cookie cookie : clientCookieList)
        {
            if (cookie.getName().equals(cookieName))
            {
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * Adds the Basic Auth header to the request. With build781 the credentials
     * are UTF-8 encoded and marked with a "BaseEncoding" header.
     * 
     * @param aMsg
     * @param aAuthInfo - user name:password
     * @throws UnsupportedEncodingException
     */
    public final void addAuthHeader(HttpUriRequest aMsg, String aAuthInfo) throws UnsupportedEncodingException
    {
        // With connBuild781, user:password is Base64-encoded from its UTF-8 bytes without line
        // breaks, so user a with password b sends Basic YTpi.
        if (connBuild781)
        {
            aMsg.addHeader("Authorization", "Basic " + Base64.encodeToString(aAuthInfo.getBytes("UTF-8"), Base64.NO_WRAP));
            aMsg.addHeader("BaseEncoding", "UTF-8");
        }
        else
        {
            aMsg.addHeader("Authorization", "Basic " + Base64Encoder.encode(aAuthInfo));
        }
    }
}
