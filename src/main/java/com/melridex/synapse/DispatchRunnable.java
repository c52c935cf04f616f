package com.melridex.synapse;

import app.audio.LoginObjectListener;

/**
 * Selector 0 casts target to MainActivity.Launcher, and any other value casts it to
 * SynapseService. A mismatched target throws ClassCastException in run.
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
			MainActivity.Launcher.runVGuard3Initialize((MainActivity.Launcher) target);
			break;
			
		default:
			SynapseService.runDestroyCallback((SynapseService) target);
			break;
		}
	}
}
