/*
 * Concrete factory that loads its native libraries once, in the static block run when the class is
 * first initialized, and then builds engines on demand. Because getInstance creates it by
 * reflection, the libraries are loaded before any engine exists.
 */
package com.melridex.snailphone;

import android.util.Log;

import java.io.IOException;

/**
 * Implementation of the factory that creates SnailPhone engines.
 *
 */
public class SnailPhoneFactoryImpl extends SnailPhoneFactory {
	/** Application logging tag */
	public static final String LOGTAG = "SnailPhoneFactory";

	static {
		// Optional libraries go through the wrapper, so a failed load is logged and the next one
		// is still tried.
		loadNativeLibrary("nscrypto");
		loadNativeLibrary("nsssl");
		loadNativeLibrary("neutron");
        loadNativeLibrary("soundlayer");
        loadNativeLibrary("videolayer");
        loadNativeLibrary("spiral");
        loadNativeLibrary("scl-rtp");
        loadNativeLibrary("scl-wav");
        // This library is loaded without the wrapper, so a failure here aborts class
        // initialization.
        System.loadLibrary("snailphone");
    }

	private static boolean isArmv7() {
		return System.getProperty("os.arch").contains("armv7");
	}

	/**
	 * Catches Throwable because a missing library raises UnsatisfiedLinkError, which is an Error
	 * rather than an Exception.
	 */
	private static boolean loadNativeLibrary(String name) {
		try {
			System.loadLibrary(name);
			return true;
		}
		catch (Throwable t) {
			Log.w(LOGTAG, "Unable to load optional library: " + name);
			return false;
		}
	}

    /**
     * Returns null when the engine constructor throws IOException, so callers must check the
     * result.
     */
    @Override
    public SnailPhoneEngine createEngine(final String sipRealm, final String sipUser, final String sipPwd) {
		SnailPhoneEngine engine = null;

		try {
			engine = new SnailPhoneEngineImpl(sipRealm, sipUser, sipPwd);
		}
		catch (IOException ioe) {
			Log.e(LOGTAG, "Unable to create engine", ioe);
		}

		return engine;
    }
}
