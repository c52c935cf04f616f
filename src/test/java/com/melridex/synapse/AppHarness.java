package com.melridex.synapse;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.melridex.snailphone.SnailPhoneEngine;
import com.melridex.synapse.SignView.SignInActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import app.audio.SnailPhoneManager;

/**
 * The host Android would be, for the app under Robolectric: it creates
 * the services and activities the app starts, hands results back, destroys what finishes, answers
 * permission requests as a user who allows them, and drives the main looper while the engine's
 * own iterate timer runs. On top of that it brings the app to the state just after the licence
 * check (service started, signed in through SignInActivity, MainActivity's tabs built by its own
 * initialize()) without running MainActivity.Launcher.onReady, where the check is.
 * Robolectric gives every test a fresh data folder.
 */
public class AppHarness {
    /** Org and accounts of stubs/engine_data.skv. */
    public static final String ORG = "emc1";
    public static final String USER = "hong@emc1.example";
    public static final String PASSWORD = "hong1234";
    /** The second org of stubs/engine_data.skv, whose app spec turns on what emc1's leaves off, and its account. */
    public static final String ORG2 = "emc2";
    public static final String USER2 = "yoon@emc2.example";
    public static final String PASSWORD2 = "yoon1234";

    public final SynapseApp app = (SynapseApp) RuntimeEnvironment.getApplication();
    public SynapseService service;
    public MainActivity main;
    /** Every intent the app started (activities, services and system screens), in order. */
    public final List<Intent> startedIntents = new ArrayList<>();
    /** The user's answers: grant permission requests, switch on the overlay permission. */
    public boolean userAllowsPermissions = true;

    private ServiceController<SynapseService> serviceController;
    /** The app's other started services (e.g. LegacyCallerInfoService) by class name. */
    private final Map<String, ServiceController<? extends Service>> otherServices = new HashMap<>();
    private final List<Running> activities = new ArrayList<>();

    /** -Dharness.log=FILE appends the app's log (android.util.Log) to FILE. */
    public AppHarness() {
        // FileProvider keeps the folders of the first test's data folder; each test has its own.
        ((Map<?, ?>) org.robolectric.util.ReflectionHelpers.getStaticField(androidx.core.content.FileProvider.class, "sCache")).clear();
        startPhone();
        // The phone's own content providers that the app reads (contacts, media store); they are
        // the phone's, so a later start of the app in the same test finds what they hold.
        if (!(org.robolectric.shadows.ShadowContentResolver.getProvider(android.provider.ContactsContract.Contacts.CONTENT_URI) instanceof stub.ContactsProvider)) {
            Robolectric.setupContentProvider(stub.ContactsProvider.class, android.provider.ContactsContract.AUTHORITY);
        }
        if (!(org.robolectric.shadows.ShadowContentResolver.getProvider(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI) instanceof stub.MediaStoreProvider)) {
            Robolectric.setupContentProvider(stub.MediaStoreProvider.class, android.provider.MediaStore.AUTHORITY);
        }
        // The phone's media player plays any sound the app hands it (a second each).
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(1000, 0));
        // The app's log as logcat -v time shows it (time, level/tag: message).
        ShadowLog.setTimeSupplier(() -> new java.text.SimpleDateFormat("MM-dd HH:mm:ss.SSS").format(new java.util.Date()));
    }

    // ---- the phone: shared storage and log buffer

    /**
     * The phone's shared storage, one path for the whole run as a phone's /storage/emulated/0 is
     * (the app keeps paths under it in statics, e.g. the camera folder), emptied for each test.
     */
    private static java.nio.file.Path storage;
    /** The phone's log buffer, which the stand-in stubs/logcat dumps: $LOGCAT_BUFFER (pom.xml's surefire settings). */
    private static LogBuffer logBuffer;

    /**
     * A new phone for the first AppHarness of a test (Robolectric resets the storage state to
     * "removed" after each test): shared storage mounted, emulated, with the public folders in it
     * (DCIM with the camera's DCIM/Camera, Download, ...); the apps' folders under Android/data/<package>/ (ShadowPhoneStorage,
     * ShadowPhoneContext); the log buffer started empty.
     */
    private static void startPhone() {
        if (android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState())) return;
        try {
            if (storage == null) {
                storage = java.nio.file.Files.createTempDirectory("phone").resolve("storage/emulated/0");
            } else {
                try (java.util.stream.Stream<java.nio.file.Path> files = java.nio.file.Files.walk(storage)) {
                    for (java.nio.file.Path f : (Iterable<java.nio.file.Path>) files.sorted(java.util.Comparator.reverseOrder())::iterator) {
                        java.nio.file.Files.delete(f);
                    }
                }
            }
            for (String dir : new String[] {android.os.Environment.DIRECTORY_DCIM, android.os.Environment.DIRECTORY_DOWNLOADS,
                    android.os.Environment.DIRECTORY_PICTURES, android.os.Environment.DIRECTORY_MOVIES, android.os.Environment.DIRECTORY_MUSIC,
                    android.os.Environment.DIRECTORY_DOCUMENTS, android.os.Environment.DIRECTORY_ALARMS,
                    android.os.Environment.DIRECTORY_NOTIFICATIONS, android.os.Environment.DIRECTORY_RINGTONES,
                    android.os.Environment.DIRECTORY_PODCASTS, android.os.Environment.DIRECTORY_DCIM + "/Camera", "Android/data"}) {
                java.nio.file.Files.createDirectories(storage.resolve(dir));
            }
            if (logBuffer == null) {
                logBuffer = new LogBuffer();
                ShadowLog.stream = new java.io.PrintStream(logBuffer, true, "UTF-8");
            }
            logBuffer.restart();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageDirectory(storage);
        org.robolectric.shadows.ShadowEnvironment.setExternalStoragePublicDirectory(storage);
        org.robolectric.shadows.ShadowEnvironment.setIsExternalStorageEmulated(true);
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
    }

    /**
     * What Robolectric's Log receives goes to the phone's log buffer ($LOGCAT_BUFFER, emptied
     * for each test) and, with -Dharness.log=FILE, is appended to FILE too.
     */
    private static final class LogBuffer extends java.io.OutputStream {
        private final java.io.OutputStream copy;
        private java.io.OutputStream buffer;

        LogBuffer() throws IOException {
            String log = System.getProperty("harness.log");
            copy = log == null ? null : new FileOutputStream(log, true);
        }

        synchronized void restart() throws IOException {
            if (buffer != null) buffer.close();
            String path = System.getenv("LOGCAT_BUFFER");
            buffer = path == null ? null : new FileOutputStream(path);
        }

        @Override
        public synchronized void write(int b) throws IOException {
            write(new byte[] {(byte) b}, 0, 1);
        }

        @Override
        public synchronized void write(byte[] b, int off, int len) throws IOException {
            if (buffer != null) buffer.write(b, off, len);
            if (copy != null) copy.write(b, off, len);
        }
    }

    private static final class Running {
        final ActivityController<? extends Activity> controller;
        final Activity parent;
        final Intent intent;
        final int requestCode;

        Running(ActivityController<? extends Activity> controller, Activity parent, Intent intent, int requestCode) {
            this.controller = controller;
            this.parent = parent;
            this.intent = intent;
            this.requestCode = requestCode;
        }
    }

    // ---- the host

    /** The manifest's launcher activity, created and resumed as Android does at a tap on the icon. */
    public Activity launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return startActivity(intent, null, -1);
    }

    /** Creates the activity an intent names on top of the current one (its parent); the one below pauses and stops. */
    @SuppressWarnings("unchecked")
    private Activity startActivity(Intent intent, Activity parent, int requestCode) {
        Class<? extends Activity> cls;
        try {
            cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        Running below = top();
        if (below != null && otherApp == null) below.controller.pause();
        otherApp = null;
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
        activities.add(new Running(controller, parent, intent, requestCode));
        controller.create();
        if (controller.get().isFinishing()) {
            // As Android does: finished in onCreate, it is destroyed without starting; the one below comes back.
            activities.remove(activities.size() - 1);
            if (parent != null && requestCode >= 0) {
                shadowOf(parent).receiveResult(intent, shadowOf(controller.get()).getResultCode(), shadowOf(controller.get()).getResultIntent());
            }
            controller.destroy();
            if (below != null) below.controller.resume();
            return controller.get();
        }
        controller.start().postCreate(null).resume().visible();
        if (below != null && !below.controller.get().isFinishing()) below.controller.stop();
        if (controller.get() instanceof MainActivity) main = (MainActivity) controller.get();
        return controller.get();
    }

    private Running top() {
        return activities.isEmpty() ? null : activities.get(activities.size() - 1);
    }

    /** One host turn: runs the main looper for 10 ms of its clock and serves what the app asked for. */
    public void step() {
        // The looper's clock goes no faster than real time, so the app's own threads (engine
        // timer, licence check) keep their pace against its delayed tasks, as on a phone.
        long begin = System.nanoTime();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        long rest = 10 - (System.nanoTime() - begin) / 1000000;
        try {
            if (rest > 0) Thread.sleep(rest);
        } catch (InterruptedException ignored) {
        }
        if (runsViewAnimations) runViewAnimations();
        serveServices();
        serveActivities();
        reapFinished();
    }

    /**
     * Off unless a test sets it: each host turn then also runs the view animations of the top
     * window and its shown dialogs to the looper's clock, as the display's frames do on a phone.
     * Robolectric draws no frames, so a started view animation never ends and its listeners
     * (which e.g. enable buttons again or dismiss a progress dialog) never run.
     */
    public boolean runsViewAnimations = false;

    private void runViewAnimations() {
        Activity a = topActivity();
        if (a != null) runViewAnimations(a.getWindow().getDecorView());
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.getWindow() != null) runViewAnimations(d.getWindow().getDecorView());
        }
    }

    private static void runViewAnimations(View v) {
        android.view.animation.Animation animation = v.getAnimation();
        if (animation != null) {
            View parent = v.getParent() instanceof View ? (View) v.getParent() : v;
            if (!animation.isInitialized()) animation.initialize(v.getWidth(), v.getHeight(), parent.getWidth(), parent.getHeight());
            boolean more = animation.getTransformation(android.view.animation.AnimationUtils.currentAnimationTimeMillis(),
                    new android.view.animation.Transformation());
            if (!more && !animation.getFillAfter()) v.clearAnimation();
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) runViewAnimations(g.getChildAt(i));
        }
    }

    private void serveServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            startedIntents.add(intent);
            if (!SynapseService.class.getName().equals(intent.getComponent().getClassName())) {
                startOtherService(intent);
                continue;
            }
            if (serviceController == null) {
                serviceController = Robolectric.buildService(SynapseService.class, intent).create();
                service = serviceController.get();
            } else {
                serviceController.withIntent(intent);
            }
            serviceController.startCommand(0, startedIntents.size());
        }
        boolean stopService = serviceController != null && shadowOf(service).isStoppedBySelf();
        Intent stoppedIntent;
        while ((stoppedIntent = shadowOf(app).getNextStoppedService()) != null) {
            String name = stoppedIntent.getComponent().getClassName();
            ServiceController<? extends Service> other = otherServices.remove(name);
            if (other != null) other.destroy();
            if (SynapseService.class.getName().equals(name)) stopService = serviceController != null;
        }
        if (stopService) {
            ServiceController<SynapseService> stopped = serviceController;
            serviceController = null;
            service = null;
            stopped.destroy();
        }
    }

    /** Another service of the app: created at its first start, then given each start command. */
    @SuppressWarnings("unchecked")
    private void startOtherService(Intent intent) {
        if (!app.getPackageName().equals(intent.getComponent().getPackageName())) return;
        ServiceController<? extends Service> c = otherServices.get(intent.getComponent().getClassName());
        try {
            if (c == null) {
                c = Robolectric.buildService((Class<? extends Service>) Class.forName(intent.getComponent().getClassName()), intent).create();
                otherServices.put(intent.getComponent().getClassName(), c);
            } else {
                c.withIntent(intent);
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        c.startCommand(0, startedIntents.size());
    }

    /** The running service of the app of that class (SynapseService or another), or null. */
    public <T extends Service> T runningService(Class<T> cls) {
        if (cls == SynapseService.class) return cls.cast(service);
        ServiceController<? extends Service> c = otherServices.get(cls.getName());
        return c == null ? null : cls.cast(c.get());
    }

    private void serveActivities() {
        List<ShadowActivity.IntentForResult> started = new ArrayList<>();
        ShadowActivity.IntentForResult next;
        while ((next = shadowOf(app).getNextStartedActivityForResult()) != null) {
            started.add(0, next);
        }
        shadowOf(app).clearNextStartedActivities();
        for (ShadowActivity.IntentForResult s : started) {
            startedIntents.add(s.intent);
            if (Intent.ACTION_CALL.equals(s.intent.getAction()) && "tel".equals(s.intent.getScheme())) dialerCalls(s.intent.getData().getSchemeSpecificPart());
            Running parent = s.requestCode >= 0 ? caller() : top();
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(s.intent.getAction()) && parent != null) {
                // The system's permission dialog: the user allows (or denies) all it asks for.
                String[] names = s.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
                int[] results = new int[names.length];
                java.util.Arrays.fill(results, userAllowsPermissions ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
                if (userAllowsPermissions) shadowOf(app).grantPermissions(names);
                Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
                shadowOf(parent.controller.get()).receiveResult(s.intent, Activity.RESULT_OK, answer);
            } else if (android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION.equals(s.intent.getAction())) {
                // The system's overlay settings screen: the user switches the permission on and comes back.
                ShadowSettings.setCanDrawOverlays(userAllowsPermissions);
                if (parent != null) shadowOf(parent.controller.get()).receiveResult(s.intent, Activity.RESULT_CANCELED, null);
            } else if (s.intent.getComponent() != null
                    && app.getPackageName().equals(s.intent.getComponent().getPackageName())) {
                Running running = runningFor(s.intent);
                if (running != null) {
                    deliverNewIntent(running, s.intent);
                } else {
                    startActivity(s.intent, parent == null ? null : parent.controller.get(), s.requestCode);
                }
            } else if (top() != null && otherApp == null) {
                // Another app (browser, store, mail chooser, camera...) comes over the app: the
                // activity on top pauses until the user comes back (returnFromOtherApp).
                otherApp = new Running(null, parent == null ? null : parent.controller.get(), s.intent, s.requestCode);
                top().controller.pause();
            }
        }
        for (Running r : activities) set(r.controller.get(), "mStartedActivity", false);
    }

    /**
     * The phone's dialer places the call the app asked for (ACTION_CALL) over the cellular network,
     * from the account's mobile: a call to the org's safe number reaches its B2BUA (stub.SipServer).
     */
    private void dialerCalls(String number) {
        SnailPhoneManager manager = SnailPhoneManager.getInstance();
        if (manager != null && manager.engine != null) {
            ((stub.ShadowSnailPhoneEngineImpl) org.robolectric.shadow.api.Shadow.extract(manager.engine)).sipServer().callFromMobile(number);
        }
    }

    /** The other app the user is in (started by the app, see serveActivities), or null. */
    private Running otherApp;

    /** The intent of the other app the user is in now, or null when the user is in the app. */
    public Intent otherAppIntent() {
        return otherApp == null ? null : otherApp.intent;
    }

    /** The user comes back from the other app (Back): the activity on top resumes. */
    public void returnFromOtherApp() {
        returnFromOtherApp(Activity.RESULT_CANCELED, null);
    }

    /**
     * The user comes back from the other app, which answers with resultCode and data when it was
     * started for a result (e.g. the camera with RESULT_OK): the caller gets the result, then the
     * activity on top resumes.
     */
    public void returnFromOtherApp(int resultCode, Intent data) {
        Running away = otherApp;
        otherApp = null;
        if (away.parent != null && away.requestCode >= 0 && !away.parent.isDestroyed()) {
            shadowOf(away.parent).receiveResult(away.intent, resultCode, data);
        }
        if (top() != null) top().controller.resume();
        step();
    }

    /**
     * The running activity an intent of the app goes to instead of a new one, as Android's task
     * does: one of launch mode singleTask/singleInstance, or named with FLAG_ACTIVITY_CLEAR_TOP
     * or REORDER_TO_FRONT; the one on top when it is singleTop or the intent has
     * FLAG_ACTIVITY_SINGLE_TOP. FLAG_ACTIVITY_CLEAR_TOP finishes those above it (and a standard
     * one itself, without FLAG_ACTIVITY_SINGLE_TOP: it is created anew). Null: a new one is created.
     */
    private Running runningFor(Intent intent) {
        int launchMode;
        try {
            launchMode = app.getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
        int flags = intent.getFlags();
        Running found = null;
        for (int i = activities.size() - 1; i >= 0 && found == null; i--) {
            Running r = activities.get(i);
            if (r.controller.get().getClass().getName().equals(intent.getComponent().getClassName())
                    && !r.controller.get().isFinishing()) found = r;
        }
        if (found == null) return null;
        boolean singleTop = launchMode == android.content.pm.ActivityInfo.LAUNCH_SINGLE_TOP
                || (flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
        boolean task = launchMode == android.content.pm.ActivityInfo.LAUNCH_SINGLE_TASK
                || launchMode == android.content.pm.ActivityInfo.LAUNCH_SINGLE_INSTANCE;
        if (task || (flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (int i = activities.size() - 1; activities.get(i) != found; i--) activities.get(i).controller.get().finish();
            if (!task && !singleTop) {
                found.controller.get().finish();
                return null;
            }
            return found;
        }
        if ((flags & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0) return found;
        return singleTop && found == top() ? found : null;
    }

    /**
     * The intent goes to the running activity's onNewIntent: the activity on top pauses, those
     * finished above it are destroyed, the activity comes to
     * the front (restarted if it was stopped), gets the intent and resumes. Their callers get the
     * result they set (RESULT_CANCELED when none), as at any finish.
     */
    private void deliverNewIntent(Running r, Intent intent) {
        Running oldTop = top();
        if (otherApp == null) oldTop.controller.pause();
        otherApp = null;
        for (int i = activities.size() - 1; activities.get(i) != r; i--) {
            Running above = activities.get(i);
            if (!above.controller.get().isFinishing()) continue;
            activities.remove(i);
            if (above.parent != null && above.requestCode >= 0 && !above.parent.isDestroyed()) {
                shadowOf(above.parent).receiveResult(above.intent, shadowOf(above.controller.get()).getResultCode(),
                        shadowOf(above.controller.get()).getResultIntent());
            }
            if (above == oldTop) above.controller.stop();
            above.controller.destroy();
        }
        if (top() != r) {
            // FLAG_ACTIVITY_REORDER_TO_FRONT: it moves to the front; the one it covers stops
            activities.remove(r);
            top().controller.stop();
            activities.add(r);
        }
        if (r != oldTop) r.controller.restart();
        r.controller.newIntent(intent).resume();
    }

    /**
     * As Android does, the result goes to the activity that asked for it (the one whose
     * startActivityForResult set Activity.mStartedActivity since the last turn), which need not be
     * the top one (e.g. under a popup the service started); else the top one.
     */
    private Running caller() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            if (Boolean.TRUE.equals(get(activities.get(i).controller.get(), "mStartedActivity"))) return activities.get(i);
        }
        return top();
    }

    /** A finished activity hands its result to its parent and is destroyed; the one below comes back. */
    private void reapFinished() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            Running r = activities.get(i);
            Activity a = r.controller.get();
            if (!a.isFinishing() || a.isDestroyed()) continue;
            boolean wasTop = i == activities.size() - 1;
            activities.remove(i);
            // The result is the one set when finish() was called (Android hands it over then).
            int resultCode = shadowOf(a).getResultCode();
            Intent resultData = shadowOf(a).getResultIntent();
            r.controller.pause();
            Running below = top();
            if (r.parent != null && r.requestCode >= 0 && !r.parent.isDestroyed()) {
                shadowOf(r.parent).receiveResult(r.intent, resultCode, resultData);
            }
            if (wasTop && below != null && !below.controller.get().isFinishing()) {
                below.controller.restart().resume();
            }
            r.controller.stop().destroy();
            if (a == main) main = null;
        }
    }

    /** The user leaves the app (Home) and comes back to it: the top activity stops, then restarts. */
    public void leaveAndReturn() {
        ActivityController<? extends Activity> c = top().controller;
        c.pause().stop();
        step();
        c.restart().resume();
        step();
    }

    /** Steps until the condition holds; false after timeoutMs of the main looper's clock. */
    public boolean waitFor(BooleanSupplier condition, long timeoutMs) {
        for (long t = 0; t <= timeoutMs; t += 10) {
            if (condition.getAsBoolean()) return true;
            step();
        }
        return condition.getAsBoolean();
    }

    /** Steps for ms of the main looper's clock. */
    public void idle(long ms) {
        waitFor(() -> false, ms);
    }

    /** The activity on top (the one the user sees), or null. */
    public Activity topActivity() {
        Running r = top();
        return r == null ? null : r.controller.get();
    }

    /** The user leaves the app (Home): the activity on top pauses and stops. */
    public void pressHome() {
        top().controller.pause().stop();
    }

    /** The user comes back to the app (recent apps): the activity on top restarts and resumes. */
    public void returnToApp() {
        top().controller.restart().resume();
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T waitForActivity(Class<T> cls, long timeoutMs) {
        waitFor(() -> cls.isInstance(topActivity()), timeoutMs);
        return cls.isInstance(topActivity()) ? (T) topActivity() : null;
    }

    // ---- the state behind the licence check

    /**
     * Starts the service as the launcher does (SynapseService.start) and creates it as Android
     * does; the permissions the launcher's chain asks for are granted.
     */
    public SynapseService startService() {
        grantAllPermissions();
        SynapseService.start(app, true, false);
        waitFor(SynapseService::isReady, 5000);
        return service;
    }

    /** The user has allowed every permission of the manifest and the overlay permission. */
    public void grantAllPermissions() {
        try {
            PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
            shadowOf(app).grantPermissions(info.requestedPermissions);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        ShadowSettings.setCanDrawOverlays(true);
    }

    /**
     * Google's push service hands the app its push token, as Play services do on a phone (no Google
     * service here): the app's FCMFirebaseMessagingService.onNewToken. Sign-up needs one (spec net/gcm).
     * The phone's Play services keep it for FirebaseMessaging.getToken() (stub.ShadowFirebaseMessaging).
     */
    public void deliverPushToken(String token) {
        stub.ShadowFirebaseMessaging.token(token);
        Robolectric.buildService(com.melridex.synapse.Utilities.fcm.FCMFirebaseMessagingService.class).create().get().onNewToken(token);
    }

    /**
     * MainActivity as the launcher leaves it when its permission chain is through, but without
     * its Launcher (onReady, with the licence check, never runs): the fields onServiceStarted
     * sets are set here, by reflection.
     */
    public MainActivity launchMainBehindCheck() {
        if (service == null) startService();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Running below = top();
        if (below != null) below.controller.pause();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).create();
        activities.add(new Running(controller, null, intent, -1));
        main = controller.get();
        set(main, "mIsLauncherStarted", true);
        set(main, "mMainService", SynapseService.getInstance());
        set(main, "mSPManager", SnailPhoneManager.getInstance());
        set(main, "mCfgHandler", SnailPhoneManager.getInstance().config);
        controller.start().postCreate(null).resume().visible();
        step();
        return main;
    }

    /** Opens the sign-in screen the way onReady does on a first start (result 100 to MainActivity). */
    public SignInActivity openSignIn() {
        if (main == null) launchMainBehindCheck();
        SynapseApp.startSignInActivity(main);
        SignInActivity signIn = waitForActivity(SignInActivity.class, 2000);
        call(get(main, "mLauncher"), "dismiss", true);
        return signIn;
    }

    /** Types the org code, ID and password into the sign-in screen and presses its sign-in button. */
    public void typeSignIn(SignInActivity signIn, String org, String id, String password) {
        setText(signIn, R.id.signin_etOrgCode, org);
        setText(signIn, R.id.signin_etID, id);
        setText(signIn, R.id.signin_etPassword, password);
        signIn.findViewById(R.id.signin_btnSignIn).performClick();
    }

    /** First start behind the check: sign-in screen, sign-in with the account, tabs. */
    public MainActivity signInToTabs(String id, String password) {
        return signInToTabs(ORG, id, password);
    }

    /** The same with an account of another org. */
    public MainActivity signInToTabs(String org, String id, String password) {
        typeSignIn(openSignIn(), org, id, password);
        waitFor(() -> main != null && main.isInitialized(), 10000);
        closeSignInPopup();
        return main;
    }

    public MainActivity signInToTabs() {
        return signInToTabs(USER, PASSWORD);
    }

    private boolean signInPopupClosed;

    /**
     * The popup (IMPopupActivity) that a notice or chat announced during sign-in raises (the
     * sign-in screen leaves the app inactive), once it is on top (up to 3 s): the user closes it.
     * signInToTabs does this; later calls do nothing.
     */
    public void closeSignInPopup() {
        if (signInPopupClosed) return;
        signInPopupClosed = true;
        // the notices' announcement may still be on its way: the popup is waited for
        waitFor(() -> topActivity() instanceof com.melridex.synapse.MiscCommonView.IMPopupActivity, 3000);
        Activity top = topActivity();
        if (!(top instanceof com.melridex.synapse.MiscCommonView.IMPopupActivity)) return;
        ((View) get(top, "mPopupView")).findViewById(R.id.notification_im_popup_btnClose).performClick();
        waitFor(() -> topActivity() != top, 1000);
    }

    /**
     * Later start behind the check (account saved): what onReady does then, without its check:
     * with the object logged out ("off") the launcher's loginAutomatically chain, else initialize().
     */
    public MainActivity loginSavedToTabs() {
        if (main == null) launchMainBehindCheck();
        String status = SnailPhoneManager.getInstance().config.getConfigString(
                SnailPhoneEngine.ConfigType.User, "authinfo", "obj_status");
        if ("off".equals(status)) {
            call(get(main, "mLauncher"), "loginAutomatically");
        } else {
            main.initialize();
        }
        waitFor(() -> main != null && main.isInitialized(), 10000);
        return main;
    }

    /**
     * Ends the app: its activities are finished and destroyed, what they left running is let
     * finish, then the service stops (its onDestroy shuts the engine down on its own thread) and
     * SynapseApp starts over as in a new process. The data folder stays, so a new AppHarness in
     * the same test is a later start.
     */
    public void close() {
        idle(2500); // what the screens posted (delayed loads) runs before the user closes the app
        for (int i = activities.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = activities.get(i).controller;
            if (!c.get().isDestroyed()) {
                c.get().finish();
                c.pause().stop().destroy();
            }
        }
        activities.clear();
        main = null;
        otherApp = null;
        idle(2500);
        SnailPhoneManager manager = SnailPhoneManager.getInstance();
        if (SynapseService.stop()) serveServices();
        long until = System.currentTimeMillis() + 10000;
        while (manager != null && manager.iterationTimer != null && System.currentTimeMillis() < until) {
            step();
        }
        idle(2000); // the service's finishAllCreatedActivitiesSafely runs 1.5 s after its end
        activities.clear();
        // The ended process's content observers end with it; the phone's providers stay.
        ((List<?>) org.robolectric.util.ReflectionHelpers.getStaticField(org.robolectric.shadows.ShadowContentResolver.class, "contentObservers")).clear();
        app.onCreate();
    }

    // ---- what is on screen

    /** The shown texts (and hints of empty fields) of the top activity, its shown dialogs and the last toast. */
    public List<String> visibleTexts() {
        List<String> texts = new ArrayList<>();
        Activity a = topActivity();
        if (a != null) collectTexts(a.getWindow().getDecorView(), texts);
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.getWindow() != null) collectTexts(d.getWindow().getDecorView(), texts);
        }
        return texts;
    }

    public static void collectTexts(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        // Off-screen views (e.g. the pager's other pages) are left out; views not laid out yet count.
        if (v instanceof TextView && (v.getWidth() == 0 || v.getGlobalVisibleRect(new android.graphics.Rect()))) {
            TextView tv = (TextView) v;
            CharSequence t = tv.getText();
            if (t != null && t.length() > 0) {
                out.add(tv instanceof EditText && (tv.getInputType() & 0xff0) == android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
                        ? "•".repeat(t.length()) : t.toString());
            } else if (tv.getHint() != null) {
                out.add("[" + tv.getHint() + "]");
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collectTexts(g.getChildAt(i), out);
        }
    }

    /** The text of the last toast, or null. */
    public static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The shown dialog that was shown last, or null. */
    public static Dialog shownDialog() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing()) return dialogs.get(i);
        }
        return null;
    }

    /** The first shown view under root whose text equals text, or null. */
    public static View findViewWithText(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = findViewWithText(g.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    public static void setText(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Selects a tab by the pager position, as a tap on its indicator does. */
    public void selectTab(int tabId) {
        ((androidx.viewpager.widget.ViewPager) main.findViewById(R.id.pager)).setCurrentItem(tabId, false);
        step();
    }

    /** Draws the top activity's window with its shown dialogs over it into a PNG. */
    public File screenshot(String path) throws IOException {
        Activity a = topActivity();
        View decor = a.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (!d.isShowing() || d.getWindow() == null) continue;
            View dv = d.getWindow().getDecorView();
            canvas.save();
            canvas.translate((bitmap.getWidth() - dv.getWidth()) / 2f, (bitmap.getHeight() - dv.getHeight()) / 2f);
            dv.draw(canvas);
            canvas.restore();
        }
        File file = new File(path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    // ---- reflection (test side only)

    /** Sets a field of target (a static one when target is a Class). */
    static void set(Object target, String name, Object value) {
        try {
            Field f = field(target instanceof Class ? (Class<?>) target : target.getClass(), name);
            f.set(target instanceof Class ? null : target, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static Object get(Object target, String name) {
        try {
            return field(target.getClass(), name).get(target);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field field(Class<?> c, String name) throws NoSuchFieldException {
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException ignored) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    static Object call(Object target, String name, Object... args) {
        try {
            for (Method m : target.getClass().getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target, args);
                }
            }
            throw new NoSuchMethodException(name);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
