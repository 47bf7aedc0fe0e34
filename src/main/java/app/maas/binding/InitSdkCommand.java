/*
 * Full server refresh whose INIT_SDK type also triggers manager activation.
 */
package app.maas.binding;

import com.zalrenex.maas360.android.ipc.model.Event;

public class InitSdkCommand extends ServerUpdateCommand {

	@Override
	public Event getEventType() {
		return Event.INIT_SDK;
	}

}
