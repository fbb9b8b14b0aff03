/*
 * Carries one int from server to client: the number of clients in the coming training. The
 * serializer writes it as four big-endian bytes and rebuilds the message from them.
 */
package tardis.cfl.app.messages;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import pt.unl.fct.di.novasys.babel.core.ISerializer;
import pt.unl.fct.di.novasys.babel.core.ProtoMessage;

/**
 * Server to client: a training is about to start with this many clients.
 */
public class PrepareTrainingMessage extends ProtoMessage {

	/**
	 * The id selects this class's serializer and handler on the channel, so no two messages
	 * sharing a channel may use it.
	 */
	public static final short MSG_ID = 6663;

	private final int totalClients;

	public PrepareTrainingMessage(int totalClients) {
		super(MSG_ID);
		this.totalClients = totalClients;
	}

	public int getTotalClients() {
		return totalClients;
	}

	public static final ISerializer<PrepareTrainingMessage> serializer = new ISerializer<>() {

		@Override
		public void serialize(PrepareTrainingMessage msg, DataOutput out) throws IOException {
			out.writeInt(msg.totalClients);
		}

		@Override
		public PrepareTrainingMessage deserialize(DataInput in) throws IOException {
			return new PrepareTrainingMessage(in.readInt());
		}
	};
}
