/*
 * Checked exception that carries an optional box id and error id beside the message and logs a
 * warning each time one is built; every constructor ends in the three-argument one.
 */
package de.galdeto.boxtogo.exceptions;

import de.galdeto.boxtogo.utils.Log;

public class BoxToGoException extends Exception {
	private int boxId;
	private String errorId;

	public BoxToGoException(String message) {
		this(null, message);
	}

	public BoxToGoException(int boxId, String message) {
		this(boxId, null, message);
	}

	public BoxToGoException(String errorId, String message) {
		// When no box id is given, Integer.MAX_VALUE is stored; the one-argument form also leaves
		// errorId null.
		this(Integer.MAX_VALUE, errorId, message);
	}

	public BoxToGoException(int boxId, String errorId, String message) {
		super(message);

		this.boxId = boxId;
		this.errorId = errorId;

		Log.w("BoxToGoException: boxId = " + boxId + ", errorId = " + errorId + ", message = " + message);
	}

	public int getBoxId() {
		return boxId;
	}

	public String getErrorId() {
		return errorId;
	}

	@Override
	public String toString() {
		return "BoxToGoException{" +
						"boxId=" + boxId +
						", errorId='" + errorId + '\'' +
						"} " + super.toString();
	}
}
