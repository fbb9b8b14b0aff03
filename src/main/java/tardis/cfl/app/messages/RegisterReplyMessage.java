/*
 * Answers a registration with five fields: the host id, a status, the index given to the client,
 * and the training's rounds and local epochs. The serializer writes these fields in a fixed order
 * and reads them back in the same order.
 */
package tardis.cfl.app.messages;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import pt.unl.fct.di.novasys.babel.core.ISerializer;
import pt.unl.fct.di.novasys.babel.core.ProtoMessage;

/**
 * Server to client: the index given to the client's id, and the training's rounds and local epochs.
 */
public class RegisterReplyMessage extends ProtoMessage {

	public static final short MSG_ID = 6662;

	private final String hostID;
	// 1: a new registration, 2: a repeated one
	private final short status;
	private final int index;
	private final int rounds;
	private final int localEpoch;

	public RegisterReplyMessage(String hostID, short status, int index, int rounds, int localEpoch) {
		super(MSG_ID);
		this.hostID = hostID;
		this.status = status;
		this.index = index;
		this.rounds = rounds;
		this.localEpoch = localEpoch;
	}

	public String getHostID() {
		return hostID;
	}

	public boolean isSuccessful() {
		// Both known statuses count as success, and any other value, such as 0, gives false.
		return status == 1 || status == 2;
	}

	public int getIndex() {
		return index;
	}

	public int getRounds() {
		return rounds;
	}

	public int getLocalEpoch() {
		return localEpoch;
	}

	public static final ISerializer<RegisterReplyMessage> serializer = new ISerializer<>() {

		@Override
		public void serialize(RegisterReplyMessage msg, DataOutput out) throws IOException {
			out.writeUTF(msg.hostID);
			out.writeShort(msg.status);
			out.writeInt(msg.index);
			out.writeInt(msg.rounds);
			out.writeInt(msg.localEpoch);
		}

		@Override
		public RegisterReplyMessage deserialize(DataInput in) throws IOException {
			// Java evaluates arguments left to right, so the reads follow the write order: the
			// string, the short, then index, rounds and local epochs as ints.
			return new RegisterReplyMessage(in.readUTF(), in.readShort(), in.readInt(), in.readInt(), in.readInt());
		}
	};
}
