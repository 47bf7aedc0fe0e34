package app.gateway;

import com.zalrenex.maas360.android.utilities.MaaS360AppUtils;
import com.zalrenex.maas360sdk.exception.MaaS360SDKNotActivatedException;

import gateway.config.GatewayProxyApi;
import gateway.config.impl.GatewayProxyApiImpl;
import app.logging.AppLogger;
import sdk.core.SdkManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.regex.Pattern;

/**
 * Utility class to find out the current "type" of application running
 *
 * Also compiles the regex list from gateway configurations.
 */
public class AppTypeResolver {

    public static final String TAG = "a";

    /** <p>Helper instance to perform common operations. (lazy initialized)</p> */
    public GatewayProxyApi helper;

    public enum AppType {
        WORKPLACE_APP,
        SECURE_BROWSER,
        DOCS;
    }

    public AppType cachedType = null;

    public Timer timer;

    public int proxyPort;

    /**
     * Compares the running package with the secure browser and docs package names derived from the
     * SDK's package id. Any other package, or an SDK that is not activated, resolves to
     * WORKPLACE_APP.
     */
    public AppType resolveAppType() {
        try {
            SdkManager sdkManager = SdkManager.getInstance(true);
            String currentPackage = sdkManager.getApplicationContext().getPackageName();
            String workplaceAppPackage = sdkManager.getMaasPackageId();
            if (MaaS360AppUtils.getSecureBrowserPackageName(workplaceAppPackage).equals(currentPackage)) {
                return AppType.SECURE_BROWSER;
            }
            if (MaaS360AppUtils.getMaaS360DocsPackageName(workplaceAppPackage).equals(currentPackage)) {
                return AppType.DOCS;
            }
        }
        catch (MaaS360SDKNotActivatedException e) {
            AppLogger.logError(TAG, e);
        }
        return AppType.WORKPLACE_APP;
    }

    /**
     * Binds lazily to the shared instance. A value already set on the public field is kept. Not
     * synchronized.
     */
    public GatewayProxyApi getHelper() {
        if (helper == null) {
            helper = GatewayProxyApiImpl.INSTANCE;
        }
        return helper;
    }

    /**
     * Utility method to turn a generic list of regex patterns into a list of java objects that
     * can be quickly used for matching. Case insensitive matching is already configured.
     *
     * This method also converts the following wildcards to regex
     *
     * a.b.c -> a\.b\.c
     * *xyz* -> .*xyz.*
     * ?xyz -> .xyz
     *
     * @param unparsedPatterns a list of generic regex
     * @return list of java objects that can be directly matched.
     */
    public List<Pattern> compilePatterns(List<String> unparsedPatterns) {
        List<Pattern> list = new ArrayList<Pattern>();
        // A null list yields an empty list rather than null.
        if (unparsedPatterns == null) {
            return list;
        }
        // Convert wildcards to regex
        for (String pattern : unparsedPatterns) {
            // trim and convert wildcards to regex
            pattern = pattern.trim();
            // Dots are escaped first, so the dots that "*" and "?" produce are not escaped again.
            // Example: " *.corp.com " becomes ".*\.corp\.com". Other regex metacharacters pass
            // through with their regex meaning.
            pattern = pattern.replace(".", "\\.").replace("*", ".*").replace("?", ".");
            // A malformed pattern makes Pattern.compile throw, which aborts the whole list. A null
            // element throws at trim.
            list.add(Pattern.compile(pattern, Pattern.CASE_INSENSITIVE));
        }
        return list;
    }

}
