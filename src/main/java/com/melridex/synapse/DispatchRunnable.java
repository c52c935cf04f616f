package com.melridex.synapse;

import app.audio.LoginObjectListener;

/**
 * Selector 0 runs the licence initialisation of the current MainActivity, and any other value
 * the service's deferred destroy step, casting target to SynapseService. A mismatched target
 * throws ClassCastException in run.
 */
public final class DispatchRunnable implements Runnable
{
	public final int selector;
	public final LoginObjectListener target;
	
	public DispatchRunnable(LoginObjectListener target, int selector)
	{
		this.selector = selector;
		this.target = target;
	}

	@Override
	public final void run()
	{
		switch(selector)
		{
		case 0x0000:
			MainActivity.getInstance().VGuard3Initialize();
			break;
			
		default:
			SynapseService.runDestroyCallback((SynapseService) target);
			break;
		}
	}
}
