/*
 * Stand-in for the messaging framework's serializer type (the framework is served by no
 * registry): writes a message's body and reads it back.
 */
package pt.unl.fct.di.novasys.babel.core;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public interface ISerializer<T> {

	void serialize(T msg, DataOutput out) throws IOException;

	T deserialize(DataInput in) throws IOException;
}
