/*
 * Pairs the outcome of LearnsetSchedulerProperties.isValid with a reason, which is empty when
 * valid and appended to the 400 message when not.
 */
package com.velrelin.capture.columbus.ws.lsm.scheduling;

public class LearnsetSchedulerPropertiesResult {
	boolean isValid;
	String reason;

	public LearnsetSchedulerPropertiesResult(boolean valid, String reason) {
		this.isValid = valid;
		this.reason = reason;
	}

	public boolean getIsValid() {
		return isValid;
	}

	public String getReason() {
		return reason;
	}
}
