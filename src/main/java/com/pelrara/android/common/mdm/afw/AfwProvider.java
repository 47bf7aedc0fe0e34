package com.pelrara.android.common.mdm.afw;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.RestrictionsManager;
import android.os.Bundle;

import com.pelrara.android.common.mdm.MDM;

import java.util.List;

import app.mdm2.BaseMdmProvider;

/**
 * Managed configuration through Android (MDM.MDM_AFW_PROVIDER, loaded by class name): the app
 * restrictions a device administrator sets (RestrictionsManager) make the app managed and are
 * handed to MDM.handleConfig. Everything else falls through to the next provider.
 */
public class AfwProvider extends BaseMdmProvider {

	public Context context = null;

	@Override
	public void onRelease() {
	}

	/**
	 * Managed when the device holds restrictions for this app; the managing package is the
	 * device administrator's, else the system's.
	 */
	@Override
	public boolean initialize(Application application) {
		context = application.getApplicationContext();
		if (getRestrictions(context).isEmpty()) {
			return true;
		}
		DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
		List<ComponentName> admins = dpm == null ? null : dpm.getActiveAdmins();
		setPackage(admins == null || admins.isEmpty() ? "android" : admins.get(0).getPackageName());
		MDM.instance().setManagingPackage(getPackage());
		return true;
	}

	/**
	 * MDM.requestConfig: hands the current restrictions to MDM; false when there are none.
	 */
	@Override
	public boolean requestConfig(Context context) {
		Bundle restrictions = getRestrictions(context);
		if (restrictions.isEmpty()) {
			return false;
		}
		MDM.instance().handleConfig(context, restrictions);
		return true;
	}

	public Bundle getRestrictions(Context context) {
		RestrictionsManager rm = (RestrictionsManager) context.getSystemService(Context.RESTRICTIONS_SERVICE);
		Bundle restrictions = rm == null ? null : rm.getApplicationRestrictions();
		return restrictions == null ? new Bundle() : restrictions;
	}
}
