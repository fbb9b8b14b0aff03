/*
 * Sends a round number and the global weights to start it from. The round is an int, and the
 * weights go through LongString as a four-byte length and then UTF-8 bytes, so they may exceed
 * writeUTF's 64 KB limit.
 */
package tardis.cfl.app.messages;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import pt.unl.fct.di.novasys.babel.core.ISerializer;
import pt.unl.fct.di.novasys.babel.core.ProtoMessage;

/**
 * Server to client: the round to train and the global weights to start it from.
 */
public class StartNextRoundMessage extends ProtoMessage {

	public static final short MSG_ID = 6667;

	private final int round;
	private final String globalWeights;

	public StartNextRoundMessage(int round, String globalWeights) {
		super(MSG_ID);
		this.round = round;
		this.globalWeights = globalWeights;
	}

	public int getRound() {
		return round;
	}

	public String getGlobalWeights() {
		return globalWeights;
	}

	public static final ISerializer<StartNextRoundMessage> serializer = new ISerializer<>() {

		@Override
		public void serialize(StartNextRoundMessage msg, DataOutput out) throws IOException {
			out.writeInt(msg.round);
			LongString.write(msg.globalWeights, out);
		}

		@Override
		public StartNextRoundMessage deserialize(DataInput in) throws IOException {
			// The round is read before the weights because Java evaluates these arguments left to
			// right, in the order they were written.
			return new StartNextRoundMessage(in.readInt(), LongString.read(in));
		}
	};
}
