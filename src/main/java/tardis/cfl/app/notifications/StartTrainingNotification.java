package tardis.cfl.app.notifications;

import pt.unl.fct.di.novasys.babel.core.ProtoNotification;

/**
 * The console's start command: begin a training.
 */
public class StartTrainingNotification extends ProtoNotification {

	public static final short NOTIFICATION_ID = 6661;

	public StartTrainingNotification() {
		super(NOTIFICATION_ID);
	}
}
