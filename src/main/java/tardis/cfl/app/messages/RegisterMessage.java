/*
 * Carries the client's host id to the server as a single writeUTF string, which is read back with
 * readUTF.
 */
package tardis.cfl.app.messages;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import pt.unl.fct.di.novasys.babel.core.ISerializer;
import pt.unl.fct.di.novasys.babel.core.ProtoMessage;

/**
 * Client to server: registers the client's id.
 */
public class RegisterMessage extends ProtoMessage {

	public static final short MSG_ID = 6661;

	private final String hostID;

	public RegisterMessage(String hostID) {
		super(MSG_ID);
		this.hostID = hostID;
	}

	public String getHostID() {
		return hostID;
	}

	public static final ISerializer<RegisterMessage> serializer = new ISerializer<>() {

		@Override
		public void serialize(RegisterMessage msg, DataOutput out) throws IOException {
			// writeUTF takes at most 65,535 encoded bytes and throws UTFDataFormatException beyond
			// that.
			out.writeUTF(msg.hostID);
		}

		@Override
		public RegisterMessage deserialize(DataInput in) throws IOException {
			return new RegisterMessage(in.readUTF());
		}
	};
}
