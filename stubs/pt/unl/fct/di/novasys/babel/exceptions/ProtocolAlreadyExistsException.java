/*
 * Stand-in for the messaging framework's exception (the framework is served by no registry):
 * a protocol id registered twice.
 */
package pt.unl.fct.di.novasys.babel.exceptions;

public class ProtocolAlreadyExistsException extends Exception {

	public ProtocolAlreadyExistsException(String message) {
		super(message);
	}
}
