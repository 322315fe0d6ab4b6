package com.velrelin.capture.columbus.ws.lsm.util;

/**
 * The result of a check: whether it holds and why.
 */
public class ValidatorPropertiesResult
{
	private final boolean valid;

	private final String reason;

	public ValidatorPropertiesResult(final boolean valid, final String reason)
	{
		this.valid = valid;
		this.reason = reason;
	}

	public boolean isValid() {
		return valid;
	}

	public String getReason() {
		return reason;
	}

	/**
	 * Gives the reason alone, so concatenating a result yields its reason, or "null" without one.
	 */
	@Override
	public String toString() {
		return reason;
	}
}
