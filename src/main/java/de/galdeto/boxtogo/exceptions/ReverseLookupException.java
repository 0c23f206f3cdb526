/*
 * BoxToGoException built from an error id and a message, with no box id.
 */
package de.galdeto.boxtogo.exceptions;

public class ReverseLookupException extends BoxToGoException {
	public ReverseLookupException(String errorId, String message) {
		super(errorId, message);
	}
}
