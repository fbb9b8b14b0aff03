/*
 * Checks that the two messages carrying weights survive serialization whole when the weights
 * exceed writeUTF's limit.
 */
package tardis.cfl.app;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import pt.unl.fct.di.novasys.babel.core.ISerializer;
import tardis.cfl.app.messages.RoundCompletedMessage;
import tardis.cfl.app.messages.StartNextRoundMessage;

class MessagesTest {

	/**
	 * Serializes into a memory buffer, then deserializes a new message from those bytes, with no
	 * channel involved.
	 */
	private static <T> T roundTrip(ISerializer<T> serializer, T msg) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		serializer.serialize(msg, new DataOutputStream(bytes));
		return serializer.deserialize(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
	}

	@Test
	void weightsOver64KBComeThroughWhole() throws Exception {
		// Each "aé" pair is three UTF-8 bytes, so 100,000 repeats make 300,000 bytes, well over
		// writeUTF's 65,535.
		String weights = "aé".repeat(100_000);
		UUID id = UUID.randomUUID();

		StartNextRoundMessage round = roundTrip(StartNextRoundMessage.serializer, new StartNextRoundMessage(3, weights));
		assertEquals(3, round.getRound());
		assertEquals(weights, round.getGlobalWeights());

		RoundCompletedMessage done = roundTrip(RoundCompletedMessage.serializer, new RoundCompletedMessage(id, 3, weights));
		// The getter returns the id's text, so it is compared with id.toString().
		assertEquals(id.toString(), done.getClientID());
		assertEquals(weights, done.getLocalWeights());
	}
}
