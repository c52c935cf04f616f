/*
 * Runnable that defers opening one of two SynapseApp screens for a FragmentActivity; the selector
 * fixed at construction picks the start method run() calls, so the same task can be posted and run
 * later.
 */
package com.melridex.synapse;

import androidx.fragment.app.FragmentActivity;

public final class ActivityActionTask implements Runnable {
	public final int selector;
	public final FragmentActivity activity;

	public ActivityActionTask(FragmentActivity activity, int selector) {
		this.selector = selector;
		this.activity = activity;
	}
	public final void run() {
		// Only selector 0 starts MyInfoActivity; any other value, including negatives, starts
		// SignUpActivity.
		switch (this.selector) {
			case 0:
				SynapseApp.startMyInfoActivityNow(this.activity);
				break;
			default:
				SynapseApp.startSignUpActivityNow(this.activity);
		}
	}
}
