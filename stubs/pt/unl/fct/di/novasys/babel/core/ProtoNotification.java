/*
 * Stand-in for the messaging framework's notification base (the framework is served by no
 * registry): a notification goes to every protocol subscribed to its id.
 */
package pt.unl.fct.di.novasys.babel.core;

public abstract class ProtoNotification {

	private final short id;

	protected ProtoNotification(short id) {
		this.id = id;
	}

	public short getId() {
		return id;
	}
}
