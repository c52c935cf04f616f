package com.melridex.synapse;

import androidx.fragment.app.FragmentActivity;

import com.melridex.synapse.Databases.Contact.Person;

public final class PersonActionTask implements Runnable {
	public final int selector;
	public final FragmentActivity activity;
	public final Person person;

	public PersonActionTask(FragmentActivity activity, Person person, int selector) {
		this.selector = selector;
		this.activity = activity;
		this.person = person;
	}
	public final void run() {
		// Selector 0 runs SynapseApp.f; every other value, including negatives, falls through to
		// SynapseApp.b.
		switch (this.selector) {
			case 0:
				SynapseApp.f(this.activity, this.person);
				break;
			default:
				SynapseApp.b(this.activity, this.person);
		}
	}
}
