/*
 * Tells a client the training has ended; it has no fields, so its serializer writes no bytes and
 * its deserializer reads none.
 */
package tardis.cfl.app.messages;

import java.io.DataInput;
import java.io.DataOutput;

import pt.unl.fct.di.novasys.babel.core.ISerializer;
import pt.unl.fct.di.novasys.babel.core.ProtoMessage;

/**
 * Server to client: the training has ended.
 */
public class TerminateMessage extends ProtoMessage {

	public static final short MSG_ID = 6669;

	public TerminateMessage() {
		super(MSG_ID);
	}

	public static final ISerializer<TerminateMessage> serializer = new ISerializer<>() {

		@Override
		public void serialize(TerminateMessage msg, DataOutput out) {
		}

		@Override
		public TerminateMessage deserialize(DataInput in) {
			return new TerminateMessage();
		}
	};
}
