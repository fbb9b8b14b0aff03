/*
 * Carries a client's UUID to the server. The id travels as its 36-character text through writeUTF
 * and is parsed back with UUID.fromString, which throws IllegalArgumentException on malformed
 * text.
 */
package tardis.cfl.app.messages;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.UUID;

import pt.unl.fct.di.novasys.babel.core.ISerializer;
import pt.unl.fct.di.novasys.babel.core.ProtoMessage;

/**
 * Client to server: the client is ready to train.
 */
public class ReadyMessage extends ProtoMessage {

	public static final short MSG_ID = 6664;

	private final UUID clientID;

	public ReadyMessage(UUID clientID) {
		super(MSG_ID);
		this.clientID = clientID;
	}

	// The server keys its clients by the id's string
	public String getClientID() {
		return clientID.toString();
	}

	public static final ISerializer<ReadyMessage> serializer = new ISerializer<>() {

		@Override
		public void serialize(ReadyMessage msg, DataOutput out) throws IOException {
			// writeUTF prefixes a two-byte length, and a UUID's text stays far below its
			// 65,535-byte limit.
			out.writeUTF(msg.clientID.toString());
		}

		@Override
		public ReadyMessage deserialize(DataInput in) throws IOException {
			return new ReadyMessage(UUID.fromString(in.readUTF()));
		}
	};
}
