/*
 * Reuses the ServerUpdateCommand behavior but reports MAAS_UPGRADE as its event type.
 */
package app.maas.binding;

import com.zalrenex.maas360.android.ipc.model.Event;

public class UpgradeAction extends ServerUpdateCommand {

	@Override
	public Event getEventType() {
		return Event.MAAS_UPGRADE;
	}
}
