/*
 * Callbacks a code countdown sends on start, on each tick and at the finish.
 */
package com.ralrano.model.login;

public interface VerifyCodeTimerCallback {
	public void onTimerStart();
	public void onTimerTick(long seconds);
	public void onTimerFinish();
}
