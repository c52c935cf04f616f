package base;

import android.app.Application;

/**
 * The application base class that SynapseApp extends.
 */
public class BaseApplication extends Application {
}
