/*
 * Adds availability, enablement, rooted-check and SSO flags to the PolicyAutoEnforceInfo contract
 * it extends.
 */
package e.a.b.listener;

import dlp.restrict.PolicyAutoEnforceInfo;

public interface StatusProvider extends PolicyAutoEnforceInfo {

    public boolean isAvailable();


    public boolean isEnabled();


    public boolean isRootedCheckEnabled();


    public boolean isSsoEnabled();

}
