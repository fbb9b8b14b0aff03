package tardis.cfl.app.notifications;

import pt.unl.fct.di.novasys.babel.core.ProtoNotification;

/**
 * The last round is done: end Python and the program.
 */
public class CleanUpNotification extends ProtoNotification {

	public static final short NOTIFICATION_ID = 6663;

	public CleanUpNotification() {
		super(NOTIFICATION_ID);
	}
}
