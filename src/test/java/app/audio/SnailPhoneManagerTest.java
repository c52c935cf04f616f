/*
 * Robolectric tests that start a SnailPhoneManager from the config files in the test assets. They
 * check what initEngine sets up, which device audio profile is chosen, how a broken merged spec is
 * handled, and the user-then-object login, including what survives a restart. start is shared with
 * AudioRouteManagerTest and publishes the manager as the singleton; each test shuts it down
 * afterwards.
 */
package app.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.melridex.snailphone.SnailPhoneEngine.ConfigType;
import com.melridex.snailphone.SnailPhoneEngine.ErrorType;
import com.melridex.snailphone.SnailPhoneEngine.ReasonType;
import com.melridex.snailphone.SnailPhoneEngineImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SnailPhoneManagerTest {
    /**
     * Copied into the config directory on the first start in that directory; cacert.pem is the
     * file the Server config is expected to point at.
     */
    static final String[] CONFIG_ASSETS =
            {"main.conf", "server.conf", "user.conf", "app_settings.skv", "app_spec.skv", "cacert.pem"};

    private SnailPhoneManager manager;
    private String configDir;

    /** Starts the manager as the app's service does: config files from the assets, then initEngine. */
    static SnailPhoneManager start(String configDir) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File dir = new File(configDir);
        // mkdirs returns false when the directory already exists, so a second start in the same
        // test keeps whatever the first one saved instead of restoring the assets.
        if (dir.mkdirs()) {
            for (String name : CONFIG_ASSETS) {
                try (InputStream in = app.getAssets().open(name)) {
                    Files.copy(in, new File(dir, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        SnailPhoneManager manager = new SnailPhoneManager();
        manager.context = app;
        // Anything the manager posts to this handler runs when Robolectric's main looper is idled.
        manager.handler = new Handler(Looper.getMainLooper());
        manager.initEngine(configDir, false, false, configDir + "/sboxes");
        // Published under the class's lock, so SnailPhoneManager.getInstance, which LoginListener
        // calls, returns this manager.
        synchronized (SnailPhoneManager.lock) {
            SnailPhoneManager.instance = manager;
        }
        return manager;
    }

    @Before
    public void setUp() throws Exception {
        configDir = RuntimeEnvironment.getApplication().getFilesDir() + "/cfg";
        manager = start(configDir);
    }

    @After
    public void tearDown() {
        manager.shutdown();
    }

    @Test
    public void initEngineCreatesTheEngineThroughTheFactoryAndConfiguresIt() {
        assertTrue(manager.engine instanceof SnailPhoneEngineImpl);
        assertEquals(configDir + "/cacert.pem",
                manager.config.getConfigString(ConfigType.Server, "sipserver", "root_ca_cert_file"));
        // the spec turns SIP TLS on
        assertEquals("tls", manager.config.getSipTransportType());
        assertEquals("2", PreferenceManager.getDefaultSharedPreferences(manager.context)
                .getString("pref_sip_transport_type_key", null));
        // the Java audio interface with the device profile's capturer stream
        assertEquals(manager.deviceParams.capturerStreamType,
                manager.config.getConfigInt32(ConfigType.Main, "audio", "capturer_stream_type.i32"));
        assertTrue(manager.hasAuthInfoNeeded());
        assertTrue(manager.iterationTimer != null);
    }

    @Test
    public void aNote20VariantGetsTheNote20AudioProfile() throws Exception {
        // The running manager is stopped first so the restart chooses its device profile from the
        // faked manufacturer and model.
        manager.shutdown();
        ShadowBuild.setManufacturer("samsung");
        ShadowBuild.setModel("SM-N986U");
        manager = start(configDir);
        assertEquals("GALAXY Note 20", manager.deviceParams.family);
    }

    /**
     * Follows both login stages: a user-login success chains into an object login with request ID
     * 1, and the first final outcome, an object success or either failure, opens the latch.
     * objectRequest starts at -1 so an unset value can't pass for request 1.
     */
    static class LoginListener implements UserLoginListener, LoginObjectListener {
        final CountDownLatch done = new CountDownLatch(1);
        volatile ReasonType failure;
        volatile ErrorType errorType;
        volatile long objectRequest = -1;

        @Override
        public void onLoginUserAccountSuccess() {
            SnailPhoneManager.getInstance().uamHelper.loginObjectAccount(1, false, null, null, null, null, "devkey");
        }

        @Override
        public void onLoginUserAccountFailure(int msgid, int respcode, ErrorType errortype, ReasonType reason,
                                              String extinfo, String specificerror) {
            errorType = errortype;
            failure = reason;
            done.countDown();
        }

        @Override
        public void onLoginObjectAccountSuccess(long requestID) {
            objectRequest = requestID;
            done.countDown();
        }

        @Override
        public void onLoginObjectAccountFailure(long requestID, int serverCode, ErrorType errorType, ReasonType reasonType,
                                                String loginId, String password, String passphrase,
                                                String fileServerURI, int numRetries, String taskDescription) {
            failure = reasonType;
            done.countDown();
        }
    }

    /**
     * Registers a fresh listener and starts the user login; the test fails if no final outcome
     * arrives within five seconds.
     */
    private LoginListener login(String email, String password) throws InterruptedException {
        LoginListener listener = new LoginListener();
        manager.engineListener.addListener(listener);
        // the sign-in screen sets the organisation before logging in
        manager.config.setConfigString(ConfigType.Server, "uamserver", "org_code", "emc1");
        manager.uamHelper.loginUserAccount(email, password);
        // the answers arrive from the engine's iteration, driven by the manager's timer
        assertTrue(listener.done.await(5, TimeUnit.SECONDS));
        return listener;
    }

    @Test
    public void aStoredMergedSpecThatDoesNotParseGivesWayToTheBaseSpec() throws Exception {
        File merged = new File(configDir, "my_app_spec.skv");
        Files.write(merged.toPath(), "[launcher]\n".getBytes());
        // Rereading the spec must drop the unparsable merged file, delete it and fall back to the
        // base spec's top-menu flag.
        manager.config.parserHolder.reloadSpec(null);
        assertEquals(0x00054321, manager.config.parserHolder.getTopMenuFlag());
        assertFalse(merged.exists());
    }

    @Test
    public void loginWithUserAndObjectAccountIsSavedForTheNextStart() throws Exception {
        // A full login leaves no auth info needed, session ID 1001 and an object status of on.
        LoginListener listener = login("hong@emc1.example", "hong1234");
        assertEquals(1, listener.objectRequest);
        assertFalse(manager.hasAuthInfoNeeded());
        assertEquals("1001", manager.getSessionId());
        assertEquals("on", manager.config.getConfigString(ConfigType.User, "authinfo", "obj_status"));

        // The restart reuses the same directory, so the saved login is read back, while the object
        // status returns to off.
        manager.shutdown();
        manager = start(configDir);
        // the next start logs in automatically: saved credentials, no object session yet
        assertFalse(manager.hasAuthInfoNeeded());
        assertEquals("off", manager.config.getConfigString(ConfigType.User, "authinfo", "obj_status"));
        assertEquals("hong@emc1.example", manager.config.getEmailAddr());
    }

    @Test
    public void wrongPasswordFailsAsUnauthorized() throws Exception {
        // A wrong password ends at the user stage with a Protocol error and Unauthorized reason,
        // and auth info is still needed.
        LoginListener listener = login("hong@emc1.example", "wrong");
        assertEquals(ReasonType.Unauthorized, listener.failure);
        assertEquals(ErrorType.Protocol, listener.errorType);
        assertTrue(manager.hasAuthInfoNeeded());
    }
}
