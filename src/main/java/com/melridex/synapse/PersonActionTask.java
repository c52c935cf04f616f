/*
 * Runnable holding an activity and a Person that, when run, opens one of two SynapseApp screens
 * for that person, chosen by the selector fixed at construction.
 */
package com.melridex.synapse;

import androidx.fragment.app.FragmentActivity;

import com.melridex.synapse.Databases.Contact.Person;

public final class PersonActionTask implements Runnable {
	public final int selector;
	public final FragmentActivity activity;
	public final Person person;

	/**
	 * The person is passed unchecked to whichever start method runs.
	 */
	public PersonActionTask(FragmentActivity activity, Person person, int selector) {
		this.selector = selector;
		this.activity = activity;
		this.person = person;
	}
	public final void run() {
		// Selector 0 starts NewContactActivity; every other value, including negatives, falls
		// through to PhotoViewActivity.
		switch (this.selector) {
			case 0:
				SynapseApp.startNewContactActivityNow(this.activity, this.person);
				break;
			default:
				SynapseApp.startPhotoViewActivityNow(this.activity, this.person);
		}
	}
}
