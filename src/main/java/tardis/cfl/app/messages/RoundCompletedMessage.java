/*
 * Carries a client's UUID, the round it trained and its local weights as text to the server. The
 * id uses writeUTF, while the weights go through LongString as a four-byte length followed by
 * UTF-8 bytes, so they are not bound by writeUTF's 64 KB limit.
 */
package tardis.cfl.app.messages;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.UUID;

import pt.unl.fct.di.novasys.babel.core.ISerializer;
import pt.unl.fct.di.novasys.babel.core.ProtoMessage;

/**
 * Client to server: the client's weights after it trained the round.
 */
public class RoundCompletedMessage extends ProtoMessage {

	public static final short MSG_ID = 6668;

	private final UUID clientID;
	private final int round;
	private final String localWeights;

	public RoundCompletedMessage(UUID clientID, int round, String localWeights) {
		super(MSG_ID);
		this.clientID = clientID;
		this.round = round;
		this.localWeights = localWeights;
	}

	// The server keys its clients by the id's string
	public String getClientID() {
		return clientID.toString();
	}

	public String getLocalWeights() {
		return localWeights;
	}

	public static final ISerializer<RoundCompletedMessage> serializer = new ISerializer<>() {

		@Override
		public void serialize(RoundCompletedMessage msg, DataOutput out) throws IOException {
			out.writeUTF(msg.clientID.toString());
			out.writeInt(msg.round);
			LongString.write(msg.localWeights, out);
		}

		@Override
		public RoundCompletedMessage deserialize(DataInput in) throws IOException {
			// The arguments are read left to right, matching the write order of id, round and
			// weights.
			return new RoundCompletedMessage(UUID.fromString(in.readUTF()), in.readInt(), LongString.read(in));
		}
	};
}
