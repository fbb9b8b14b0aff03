/*
 * Stand-in for the messaging framework's message base (the framework is served by no registry):
 * a message carries the id its serializer and handler are registered under.
 */
package pt.unl.fct.di.novasys.babel.core;

public abstract class ProtoMessage {

	private final short id;

	protected ProtoMessage(short id) {
		this.id = id;
	}

	public short getId() {
		return id;
	}
}
