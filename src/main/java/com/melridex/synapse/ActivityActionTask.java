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
		// Only selector 0 runs SynapseApp.e; any other value, including negatives, runs
		// SynapseApp.d.
		switch (this.selector) {
			case 0:
				SynapseApp.e(this.activity);
				break;
			default:
				SynapseApp.d(this.activity);
		}
	}
}
