/*
 * Signals from server to client that training starts; it has no fields, so the serializer writes
 * nothing and deserialize ignores its input and returns a new instance.
 */
package tardis.cfl.app.messages;

import java.io.DataInput;
import java.io.DataOutput;

import pt.unl.fct.di.novasys.babel.core.ISerializer;
import pt.unl.fct.di.novasys.babel.core.ProtoMessage;

/**
 * Server to client: every client is ready, load the training share.
 */
public class StartTrainingMessage extends ProtoMessage {

	public static final short MSG_ID = 6665;

	public StartTrainingMessage() {
		super(MSG_ID);
	}

	public static final ISerializer<StartTrainingMessage> serializer = new ISerializer<>() {

		@Override
		public void serialize(StartTrainingMessage msg, DataOutput out) {
		}

		@Override
		public StartTrainingMessage deserialize(DataInput in) {
			return new StartTrainingMessage();
		}
	};
}
