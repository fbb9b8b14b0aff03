/*
 * Reports a client's UUID and the size of its training share to the server. The id travels as UUID
 * text through writeUTF and the size as a four-byte int, and they are read back in that order.
 */
package tardis.cfl.app.messages;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.UUID;

import pt.unl.fct.di.novasys.babel.core.ISerializer;
import pt.unl.fct.di.novasys.babel.core.ProtoMessage;

/**
 * Client to server: the size of the client's training share.
 */
public class StartTrainingReplyMessage extends ProtoMessage {

	public static final short MSG_ID = 6666;

	private final UUID clientID;
	private final int trainsetLen;

	public StartTrainingReplyMessage(UUID clientID, int trainsetLen) {
		super(MSG_ID);
		this.clientID = clientID;
		this.trainsetLen = trainsetLen;
	}

	// The server keys its clients by the id's string
	public String getClientID() {
		return clientID.toString();
	}

	public int getTrainsetLen() {
		return trainsetLen;
	}

	public static final ISerializer<StartTrainingReplyMessage> serializer = new ISerializer<>() {

		@Override
		public void serialize(StartTrainingReplyMessage msg, DataOutput out) throws IOException {
			out.writeUTF(msg.clientID.toString());
			out.writeInt(msg.trainsetLen);
		}

		@Override
		public StartTrainingReplyMessage deserialize(DataInput in) throws IOException {
			// UUID.fromString rejects malformed text with IllegalArgumentException, which is not
			// an IOException, so a corrupt id leaves this method as an unchecked exception.
			return new StartTrainingReplyMessage(UUID.fromString(in.readUTF()), in.readInt());
		}
	};
}
