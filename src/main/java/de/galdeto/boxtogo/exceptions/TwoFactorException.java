/*
 * Checked exception that carries the related TwoFactor object, which a handler can read through
 * getTwoFactor.
 */
package de.galdeto.boxtogo.exceptions;

import de.galdeto.boxtogo.twofactor.TwoFactor;

public class TwoFactorException extends Exception {
	TwoFactor twoFactor;

	public TwoFactorException(TwoFactor twoFactor, String message) {
		super(message);

		this.twoFactor = twoFactor;
	}

	public TwoFactor getTwoFactor() {
		return twoFactor;
	}
}
