/*
 * Stand-in for the messaging framework's exception (the framework is served by no registry):
 * a handler registered twice for the same id.
 */
package pt.unl.fct.di.novasys.babel.exceptions;

public class HandlerRegistrationException extends Exception {

	public HandlerRegistrationException(String message) {
		super(message);
	}
}
