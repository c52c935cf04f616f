package com.melridex.snailphone;

/**
 * Starting point of the SnailPhone API
 * Use {@link #getInstance()} to access to the factory global instance
 */
public abstract class SnailPhoneFactory {

    /**
     * Class loaded by reflection on the first getInstance call. Change it with setFactoryClassName
     * before that call, because a created instance is kept.
     */
    private static String factoryName = "com.melridex.snailphone.SnailPhoneFactoryImpl";      // factory default name
    static SnailPhoneFactory instance = null;

    /**
     * Retrieves a reference to the SnailPhone factory
     * @return a reference to the SnailPhone factory, can be null if factory cannot be created
     */
    public static final synchronized SnailPhoneFactory getInstance() {
        try {
            // Only a successful creation is cached. After a failure, instance stays null and the
            // next call retries.
            if(null == instance)
                instance = (SnailPhoneFactory) Class.forName(factoryName).newInstance();
        }
        catch (Exception e) {
            System.err.println("Cannot instanciate factory [" + factoryName + "]");
        }

        return instance;
    }

    /**
     * If you have your own implementation of the {@link SnailPhoneFactory} you need you to feed
     * the factory with its class name
     * @param factoryName
     */
    public static synchronized void setFactoryClassName(String factoryName) {
        SnailPhoneFactory.factoryName = factoryName;
    }

    /**
     * Create an instance of {@link SnailPhoneEngine}.
     * @return a new instance of {@link SnailPhoneEngine}
     */
    public abstract SnailPhoneEngine createEngine(String sipRealm, String sipUser, String sipPwd);

}
