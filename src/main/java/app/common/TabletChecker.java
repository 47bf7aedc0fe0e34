/*
 * Pluggable tablet test that AppUtils.isTabletLayout prefers over screen-size buckets when
 * AppUtils.tabletChecker is set.
 */
package app.common;

import android.content.Context;

public interface TabletChecker {

	public boolean isTablet(Context context);
}
