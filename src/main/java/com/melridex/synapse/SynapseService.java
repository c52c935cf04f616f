/*
 * Runs as a foreground service that owns the engine manager and the local databases and keeps the
 * SIP registration. onCreate copies the shipped config files into files/cfg, initialises the
 * engine manager on them, publishes it as the shared instance, builds the accessors, sets the
 * database owner from the saved account and registers as engine listener; sReady is set last, and
 * other screens check isReady() before using any of it. Registration steps run on a single worker
 * thread and are renewed by a wake-up alarm; with push on, the registration is dropped after a
 * stay in the background. Incoming invites become a CallContext and the call screen, or wait as a
 * pending invite while a call runs, and finished calls go into the recents. The service also posts
 * the call, message, missed-call and badge notifications and hosts the shared alert dialogs.
 */
package com.melridex.synapse;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import app.audio.AccountInfo;
import app.audio.CallInvitedListener;
import app.audio.HandoverPolicy;
import app.audio.LoginObjectListener;
import app.audio.RegisterCallback;
import app.audio.SnailPhoneManager;
import app.audio.SnailPhoneConfig;
import app.audio.UserLoginListener;

import com.melridex.neutron.android.SKVParser;
import com.melridex.snailphone.SnailPhoneEngine.ConfigType;
import com.melridex.snailphone.SnailPhoneEngine.ErrorType;
import com.melridex.snailphone.SnailPhoneEngine.ReasonType;
import com.melridex.snailphone.SnailPhoneEngine.RegisterState;
import com.melridex.snailphone.SnailPhoneEngine.RetVal;
import com.melridex.snailphone.SnailPhoneEngine.SID;
import com.melridex.synapse.Databases.Contact.Person;
import com.melridex.synapse.Databases.DevContactsDBHelper;
import com.melridex.synapse.Databases.IMDBAccessor;
import com.melridex.synapse.Databases.MainDBHelper;
import com.melridex.synapse.Databases.OrgDBAccessor;
import com.melridex.synapse.Databases.PersonDBAccessor;
import com.melridex.synapse.MiscCallView.CallActivity;
import com.melridex.synapse.MiscCallView.CallContext;
import com.melridex.synapse.MiscCommonView.IMPopupActivity;
import com.melridex.synapse.MiscCommonView.PasscodeContext;
import com.melridex.synapse.MiscCommonView.RegWorkerActivity;
import com.melridex.synapse.TabRecents.Recent;
import com.melridex.synapse.TabRecents.RecentsFragment;
import com.melridex.synapse.Utilities.RemoteErase.RemoteEraseHandler;
import com.melridex.synapse.Utilities.SynapseUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's long-running service. start() starts it. onCreate copies the shipped config files into
 * the config folder, builds the engine manager (SnailPhoneManager) on it, then the databases and
 * accessors, and publishes getInstance() and isReady(). It keeps the SIP registration, takes
 * incoming calls, starts outgoing ones, posts the notifications and the badge, and shows the
 * common alert dialogs.
 */
public class SynapseService extends Service
        implements LoginObjectListener, UserLoginListener, CallInvitedListener, RegisterCallback, CallContext.Listener {
    public static final String LOGTAG = "SynapseService";

    /**
     * Extras that start() puts on the intent; onStartCommand reads only the UI one.
     */
    private static final String EXTRA_STARTED_BY_UI = "com.melridex.synapse.Service.StartedByUI";
    private static final String EXTRA_STARTED_BY_PUSH = "com.melridex.synapse.Service.StartedByPush";

    /**
     * Notification IDs. Each one is also used as the request code of its PendingIntent, so with
     * FLAG_UPDATE_CURRENT the intents of different notifications do not overwrite each other's
     * extras.
     */
    private static final int NOTIF_ID_SERVICE = 1;
    private static final int NOTIF_ID_CALL = 2;
    private static final int NOTIF_ID_IM = 3;
    private static final int NOTIF_ID_NOTICE = 4;
    private static final int NOTIF_ID_MISSED_CALL = 5;
    private static final int NOTIF_ID_BADGE = 6;

    /**
     * IDs of the channels createNotificationChannels creates. The notice notification is posted on
     * the IM channel as well.
     */
    private static final String CHANNEL_IM = "nofich-melridex-im";
    private static final String CHANNEL_CALL = "nofich-melridex-call";
    private static final String CHANNEL_MISSED_CALL = "nofich-melridex-missed_call";
    private static final String CHANNEL_BADGE = "nofich-melridex-badge";

    /**
     * The files SnailPhoneManager.initEngine and its config helpers read from the config folder.
     * They ship as assets and are copied once; later runs keep what the engine saved there.
     */
    private static final String[] CONFIG_ASSETS = {
            "main.conf", "server.conf", "user.conf", "cacert.pem", "app_settings.skv", "app_spec.skv",
            "ringback_tone.wav", "tone_1khz_6s.wav", "moh_8k.wav", "alert_on_record.wav", "music_on_hold.wav"
    };

    /**
     * SIP registration expiry in seconds, written to the engine before each registration.
     */
    public static int REFRESH_REGISTERTERING_EXPRIRES = SynapseValues.SIP_REGISTER_EXPIRE_TIME;
    /**
     * With push in use, the SIP registration is dropped after the app has been in the background
     * this long. SIP_UNREGISTERING_TIME_STAMP holds the same delay in milliseconds.
     */
    public static int SIP_UNREGISTERING_MINUTES_IN_INACTIVE = 30;
    /**
     * 30 × 60 × 1000 = 1,800,000 ms, the delay onInactivated posts mUnregisterTask with.
     */
    public static long SIP_UNREGISTERING_TIME_STAMP = 30 * 60 * 1000L;

    /**
     * sInstance is written and read under the class lock. sReady is volatile so that other threads
     * see it cleared by stop and onDestroy before the teardown ends.
     */
    private static SynapseService sInstance = null;
    private static volatile boolean sReady = false;

    /**
     * Package-private: the dialog listeners in this package reach it through
     * CommonAlertDialogManager.synapseService.
     */
    SnailPhoneConfig mCfgHandler;
    private SnailPhoneManager mSPManager;
    /**
     * Main-thread handler for the delayed unregister, the reg-worker start after a login and the
     * privacy-policy check; onDestroy removes every callback on it.
     */
    private Handler mHandler;
    private String mConfigPathName;

    private MainDBHelper mMainDBHelper;
    private PersonDBAccessor mPersonDBAccessor;
    private IMDBAccessor mIMDBAccessor;
    private OrgDBAccessor mOrgDBAccessor;
    private DevContactsDBHelper mDevContactsDBHelper;
    private PasscodeContext mPasscodeContext;
    private CommonAlertDialogManager mCADManager;
    private RemoteEraseHandler mRemoteEraseHandler;

    /**
     * A single thread runs all registration steps in the order they were submitted, so a register
     * queued after an unregister runs after it. runDestroyCallback shuts it down.
     */
    private final ExecutorService mRegWorkerExecutor = Executors.newSingleThreadExecutor();
    /**
     * Set by enableRegWorker and cleared by disableRegWorker. It decides whether
     * onSetupNetAddrsSuccess registers again and whether onRegisterSuccess arms the renewal alarm.
     */
    private boolean mIsRegWorkerEnabled = false;
    /**
     * True from loginAutomatically until the service's own user or object login ends. The login
     * callbacks are delivered for every screen's login, so this flag tells the service's attempt
     * apart from the sign-in screen's.
     */
    private boolean mIsAutoLoginInProgress = false;

    private PowerManager.WakeLock mWakeLockFull;
    private WifiManager.WifiLock mWifiLockFullHighPerf;

    private TelephonyManager mTelephonyManager;
    private PhoneStateListener mPhoneStateListener;
    /**
     * The last cellular state reported, IDLE until the first report. isCallingState treats any
     * other value as busy.
     */
    private int mPhoneState = TelephonyManager.CALL_STATE_IDLE;
    private boolean mIsPhoneStateListened = false;
    /**
     * The number seen while ringing, kept through OFFHOOK and cleared on IDLE.
     */
    private String mRingingNumber = null;

    /**
     * The current call. It is set before ready() is tried, and cleared when preparation fails or
     * when onCallContextTerminated reports this same context.
     */
    private CallContext mCallContext = null;
    /**
     * An invite that arrived while a call was running; the call screen asks whether to take it,
     * and setExtraCallResponse carries the answer.
     */
    private IncomingInvite mPendingInvite = null;
    /**
     * onCallInvited resets it to ADDED_CALL_ALERT_INITIAL for each waiting invite;
     * onCallContextTerminated takes the invite only when the value is ADDED_CALL_ALERT_ACCEPTED.
     */
    private int mExtraCallResponse = CallActivity.ADDED_CALL_ALERT_NONE;

    /**
     * Kept so updateCallNotif can change the text or the icon without building the intent again; a
     * null builder means there is no call notification.
     */
    private Notification.Builder mCallNotifBuilder = null;
    private Notification.Builder mIMNotifBuilder = null;
    private Notification.Builder mNoticeNotifBuilder = null;

    /**
     * Posted by onInactivated. It checks the state again when it runs, so a return to the
     * foreground or a running VoIP or cellular call keeps the registration. It only unregisters
     * and queues no register.
     */
    private final Runnable mUnregisterTask = new Runnable() {
        @Override
        public void run() {
            SynapseApp app = (SynapseApp) getApplicationContext();
            if (app.isInactive() && !isCallingState()) {
                Log.i(LOGTAG, "[mUnregisterTask] inactive for " + SIP_UNREGISTERING_MINUTES_IN_INACTIVE + " min -> unregister");
                runRegWorker(false, false, true);
            }
        }
    };

    /**
     * Filled by parseInvite from the From URI; onCallInvited sets b2bua afterwards from the
     * X-FS-Support header.
     */
    private static final class IncomingInvite {
        SID sid;
        Person person;
        String objID;
        CallContext.CallType callType;
        String prefix;
        boolean b2bua;
    }

    // ---------------------------------------------------------------------------------------------
    // start, stop and state

    public static synchronized SynapseService getInstance() {
        return sInstance;
    }

    /**
     * Both checks are needed: stop clears sReady but leaves sInstance, and only onDestroy clears
     * sInstance.
     */
    public static boolean isReady() {
        return sReady && getInstance() != null;
    }

    /**
     * The runnable runs at once on the caller's thread or not at all; nothing is queued for later.
     */
    public static void runIfServiceIsReady(Runnable runnable) {
        if (isReady()) {
            runnable.run();
        }
    }

    /**
     * True when the service is not running (for example after the process was recreated with a
     * screen on top); the calling screen then closes itself.
     */
    public static boolean doCheckDead(Activity activity) {
        if (isReady()) {
            return false;
        }
        Log.w(LOGTAG, "[doCheckDead] service is not running: " + activity);
        return true;
    }

    /**
     * Starts the service; 0 means it is running or starting. The engine manager and the databases
     * are built in onCreate, after which isReady() turns true. byUI: the launcher started it and
     * logs in itself. byPush: a push message woke the app.
     */
    public static int start(Context context, boolean byUI, boolean byPush) {
        Log.i(LOGTAG, "[start] byUI=" + byUI + " byPush=" + byPush);
        Intent intent = new Intent(context, SynapseService.class)
                .putExtra(EXTRA_STARTED_BY_UI, byUI)
                .putExtra(EXTRA_STARTED_BY_PUSH, byPush);
        try {
            // startForegroundService obliges the service to call startForeground shortly after
            // starting; onCreate does so before any other setup.
            if (SynapseValues.USE_START_FOREGROUND_FOR_SERVICE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        } catch (RuntimeException e) {
            // A RuntimeException, for example the platform refusing to start a service from the
            // background, is logged and returned as -1.
            Log.e(LOGTAG, "[start] cannot start the service", e);
            return -1;
        }
        return 0;
    }

    /**
     * Stops the service; the activities are finished once it is gone. False when it was not
     * running.
     */
    public static boolean stop() {
        SynapseService service = getInstance();
        if (service == null) {
            return false;
        }
        // isReady() turns false at once, before the system calls onDestroy.
        sReady = false;
        service.stopForeground(true);
        service.stopSelf();
        return true;
    }

    /**
     * The deferred part of onDestroy, run on its own thread because unregistering blocks for up
     * to 4 s: closes the accessors and shuts the engine down.
     */
    static void runDestroyCallback(SynapseService service) {
        Log.i(LOGTAG, "[runDestroyCallback] shutting down the engine");
        // shutdownNow drops queued registration steps and tries to interrupt a running one before
        // the engine is shut down.
        service.mRegWorkerExecutor.shutdownNow();
        if (service.mRemoteEraseHandler != null) service.mRemoteEraseHandler.destory();
        if (service.mIMDBAccessor != null) service.mIMDBAccessor.close();
        if (service.mOrgDBAccessor != null) service.mOrgDBAccessor.close();
        if (service.mPersonDBAccessor != null) service.mPersonDBAccessor.close();
        // The service leaves the listener list before the engine manager shuts down.
        if (service.mSPManager != null) {
            service.mSPManager.engineListener.removeListener(service);
            service.mSPManager.shutdown();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null: the service is only started, never bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(LOGTAG, "[onCreate]");
        // From here on getInstance() returns this service, but isReady() stays false until every
        // part below exists.
        synchronized (SynapseService.class) {
            sInstance = this;
        }
        mHandler = new Handler(getMainLooper());
        createNotificationChannels();
        // startForeground comes right after the channels exist and before the slower config copy
        // and engine initialisation.
        startForeground(NOTIF_ID_SERVICE, buildServiceNotification());

        // The config folder lies under the app's private files directory; the cacert.pem path
        // given to initEngine points into it too.
        mConfigPathName = getFilesDir().getAbsolutePath() + "/cfg";
        copyConfigAssets(mConfigPathName);

        // The engine manager first: the accessors below register with its listener in their
        // constructors.
        SnailPhoneManager manager = new SnailPhoneManager();
        manager.context = this;
        manager.handler = new Handler(getMainLooper());
        // If initEngine throws, the service stops itself and sReady never turns true, so
        // doCheckDead reports the service as dead to the screens.
        try {
            manager.initEngine(mConfigPathName, false, false, mConfigPathName + "/cacert.pem");
        } catch (IOException e) {
            Log.e(LOGTAG, "[onCreate] initEngine failed", e);
            stopSelf();
            return;
        }
        // The shared instance is set under the manager class's lock, and only after initEngine has
        // succeeded.
        synchronized (SnailPhoneManager.lock) {
            SnailPhoneManager.instance = manager;
        }
        mSPManager = manager;
        mCfgHandler = manager.config;

        mMainDBHelper = new MainDBHelper(this);
        mPersonDBAccessor = new PersonDBAccessor(this, mMainDBHelper);
        mIMDBAccessor = new IMDBAccessor(this, mPersonDBAccessor, getAttCachePathName());
        mOrgDBAccessor = new OrgDBAccessor(this, mPersonDBAccessor, getCacheDir().getAbsolutePath());
        mDevContactsDBHelper = new DevContactsDBHelper(this);
        mPasscodeContext = new PasscodeContext(this);
        mCADManager = new CommonAlertDialogManager(this);
        mRemoteEraseHandler = new RemoteEraseHandler(this, manager, mIMDBAccessor);

        // A saved e-mail address scopes the databases to that account right away; without one, the
        // owner is set later, for example by the sign-in screen.
        String email = mCfgHandler.getEmailAddr();
        if (email != null && email.length() > 0) {
            setDBOwner(mCfgHandler.getOrgCode(), email);
        }

        // The service listens to the engine only after every accessor exists, and the ready flag
        // comes last.
        manager.engineListener.addListener(this);
        listenPhoneState();

        sReady = true;
        Log.i(LOGTAG, "[onCreate] ready");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as when the system restarts a sticky service, counts as not started by
        // the UI.
        boolean byUI = intent != null && intent.getBooleanExtra(EXTRA_STARTED_BY_UI, false);
        Log.i(LOGTAG, "[onStartCommand] byUI=" + byUI);
        // Started by boot or push, the service logs in by itself when a shutdown logged it out;
        // otherwise it only registers. From the launcher, the launcher does the login.
        if (isReady() && !byUI && !mSPManager.hasAuthInfoNeeded()) {
            // Nothing happens here before onCreate has finished, or while hasAuthInfoNeeded() is
            // true. When the boot flag is set, the service logs in by itself; otherwise it only
            // registers.
            if (isAutoLoginNeededAtBootup()) {
                loginAutomatically();
            } else {
                enableRegWorker();
            }
        }
        // START_STICKY asks the system to restart the service after the process is killed, with a
        // null intent.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.i(LOGTAG, "[onDestroy]");
        // The ready flag and the instance are cleared first, so callers stop reaching the
        // accessors before they are closed.
        sReady = false;
        synchronized (SynapseService.class) {
            sInstance = null;
        }
        // Removes the pending unregister task, the posted reg-worker start and the privacy-policy
        // check.
        mHandler.removeCallbacksAndMessages(null);
        if (mTelephonyManager != null && mIsPhoneStateListened) {
            mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
        releaseWakeLockFull();
        releaseWifiLockFullHighPerf();
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancelAll();

        // The rest of the teardown runs on a new thread, so onDestroy returns without waiting for
        // the engine.
        new Thread(new DispatchRunnable(this, 1)).start();

        SynapseApp.notifyServiceDestroyed();
        // The activities are finished after the service has announced its end, as stop()
        // describes.
        SynapseApp.finishAllCreatedActivitiesSafely();
        super.onDestroy();
    }

    /**
     * Copies each missing asset with an 8 KB buffer. A file already present is left alone, so what
     * the engine saved survives restarts. A failed copy deletes the partial file, so the next
     * start tries again.
     */
    private void copyConfigAssets(String configPathName) {
        File dir = new File(configPathName);
        dir.mkdirs();
        for (String name : CONFIG_ASSETS) {
            File target = new File(dir, name);
            if (target.exists()) continue;
            try (InputStream in = getAssets().open(name); FileOutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            } catch (IOException e) {
                Log.w(LOGTAG, "[copyConfigAssets] " + name + ": " + e);
                target.delete();
            }
        }
    }

    /**
     * The flag is set before the request so that the callbacks which follow are recognised as the
     * service's own; an immediate failure clears it again.
     */
    private void loginAutomatically() {
        Log.i(LOGTAG, "[loginAutomatically]");
        mIsAutoLoginInProgress = true;
        if (mSPManager.uamHelper.loginUserAccount(null, null).isFail()) {
            mIsAutoLoginInProgress = false;
        }
    }

    // ---------------------------------------------------------------------------------------------
    // accessors

    public IMDBAccessor getIMDBAccessor() { return mIMDBAccessor; }

    public MainDBHelper getMainDBHelper() { return mMainDBHelper; }

    public PersonDBAccessor getPersonDBAccessor() { return mPersonDBAccessor; }

    public OrgDBAccessor getOrgDBAccessor() { return mOrgDBAccessor; }

    public DevContactsDBHelper getDevContactsDBHelper() { return mDevContactsDBHelper; }

    public PasscodeContext getPasscodeContext() { return mPasscodeContext; }

    public CommonAlertDialogManager getCADManager() { return mCADManager; }

    /**
     * The running call, or null when there is none.
     */
    public CallContext getCallContext() { return mCallContext; }

    // ---------------------------------------------------------------------------------------------
    // storage paths; each getter creates its folder

    private String makePath(String path) {
        // An existing folder is fine: mkdirs then returns false, and the path is returned either
        // way.
        new File(path).mkdirs();
        return path;
    }

    /**
     * Falls back to the internal files directory when getExternalFilesDir returns null, i.e. when
     * external storage is not available.
     */
    public String getExtStoragePathName() {
        File ext = getExternalFilesDir(null);
        return makePath((ext != null ? ext : getFilesDir()).getAbsolutePath());
    }

    public String getRecordsPathName() { return makePath(getExtStoragePathName() + "/records"); }

    public String getAttCachePathName() { return makePath(getExtStoragePathName() + "/att_cache"); }

    public String getExportedPhotoPathName() { return makePath(getExtStoragePathName() + "/exported/photo"); }

    public String getExportedVideoPathName() { return makePath(getExtStoragePathName() + "/exported/video"); }

    public String getExportedFilePathName() { return makePath(getExtStoragePathName() + "/exported/file"); }

    public String getDumpPathName() { return makePath(getExtStoragePathName() + "/dump"); }

    // ---------------------------------------------------------------------------------------------
    // account and app state

    private SharedPreferences getGenericPrefs() {
        return getSharedPreferences(SynapseValues.SHARED_PREF_GENERIC, MODE_PRIVATE);
    }

    /**
     * Defaults to false when the key was never written.
     */
    private boolean isAutoLoginNeededAtBootup() {
        return getGenericPrefs().getBoolean(SynapseValues.SHARED_PREF_GENERIC_KEY_IS_AUTO_LOGIN_NEEDED_AT_BOOTUP, false);
    }

    /**
     * commit writes synchronously, so the flag is on disk before the caller goes on.
     */
    public void enableAutoLoginNeededAtBootup(boolean enable) {
        getGenericPrefs().edit().putBoolean(SynapseValues.SHARED_PREF_GENERIC_KEY_IS_AUTO_LOGIN_NEEDED_AT_BOOTUP, enable).commit();
    }

    /**
     * Scopes every local database to this account.
     */
    public void setDBOwner(String orgCode, String emailAddr) {
        // The owner key is orgCode + ":" + emailAddr, e.g. "ORG1:user1@d1", and the same key goes
        // to all four database objects.
        String owner = orgCode + ":" + emailAddr;
        Log.i(LOGTAG, "[setDBOwner] " + owner);
        mMainDBHelper.setOwner(owner);
        mPersonDBAccessor.setOwner(owner);
        mIMDBAccessor.setOwner(owner);
        mOrgDBAccessor.setOwner(owner);
    }

    /**
     * Wipes the account from the device: saved credentials, profile files, databases, the
     * storage folders and the app's preferences. The callers end the app right after.
     */
    public void removeAllMyPersonalData() {
        Log.i(LOGTAG, "[removeAllMyPersonalData]");
        // The engine-held credentials and files are cleared first, then the in-memory pools and
        // caches, then the database files themselves.
        mSPManager.removeAuthInfo(true);
        mCfgHandler.resetProfileData();
        mCfgHandler.deleteMyImages();
        mCfgHandler.deleteCNumbersFile();
        mCfgHandler.resetVersions();
        mPersonDBAccessor.clearPersonPool();
        mPersonDBAccessor.clearStatusPool();
        mOrgDBAccessor.clearOrgInfoCache(true);
        mOrgDBAccessor.clearCNLCache();
        // databaseList returns every database of the app, not only those of the current owner.
        for (String db : databaseList()) {
            deleteDatabase(db);
        }
        // Removes the whole storage root, with the records, attachment cache, exports and dumps
        // below it.
        deleteRecursively(new File(getExtStoragePathName()));
        getGenericPrefs().edit().clear().commit();
        getSharedPreferences(SynapseValues.SHARED_PREF_PASSCODE, MODE_PRIVATE).edit().clear().commit();
    }

    /**
     * Deletes the children first, because File.delete removes only empty folders. listFiles
     * returns null for a plain file, which is then simply deleted.
     */
    private static void deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) deleteRecursively(child);
        }
        file.delete();
    }

    /**
     * A remote-erase request arrived by push: fetching the latest messages brings the request to
     * RemoteEraseHandler, which answers and erases.
     */
    public void doProcessRemoteErase() {
        mIMDBAccessor.requestReceivingLatestMsgs(0L);
    }

    /**
     * makeRestartActivityTask starts the launcher activity in a fresh task; System.exit then ends
     * this process and the service with it.
     */
    public void restartApppProgrammatically() {
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // Without a launch intent for this package, nothing happens.
        if (intent == null) return;
        intent = Intent.makeRestartActivityTask(intent.getComponent());
        startActivity(intent);
        System.exit(0);
    }

    /**
     * The More tab shows a badge when the spec names a newer app version than this one.
     */
    public void checkNewVersion() {
        MainActivity mainActivity = MainActivity.getInstance();
        if (mainActivity == null) return;
        SKVParser spec = mCfgHandler.parserHolder.getSpec();
        // Only the part before the first '/' is compared, e.g. "2.3.1/x" compares as "2.3.1". A
        // missing spec or an empty version leaves the badge at 0.
        String serverVersion = spec != null ? spec.getString("generic", "app_version") : null;
        int badgeNum = 0;
        if (serverVersion != null && serverVersion.length() > 0) {
            String appVersion = SynapseUtils.getAppVersionString(this);
            // A result of -1 from the comparison gives badge 1; any other result gives 0, and the
            // badge is set in both cases.
            if (SynapseUtils.compareAppVersionToSSM(appVersion, serverVersion.split("/")[0]) == -1) {
                badgeNum = 1;
            }
        }
        mainActivity.updateNewVersionBadgeNum(badgeNum);
    }

    /**
     * After the first login with the passcode lock in the spec, offers once to set a passcode.
     * PasscodeActivity marks the offer done (2) when a passcode is set.
     */
    public void requestToSetPasscode() {
        // Only app lock type "1" leads to the offer. An already saved passcode, or a stored
        // request state other than 0, stops it, so the offer appears once.
        if (!"1".equals(mCfgHandler.parserHolder.getAppLockType())) return;
        String passcode = mCfgHandler.getAppSettingsParser().getString("security", "passcode");
        if (passcode != null && passcode.length() > 0) return;
        SharedPreferences prefs = getSharedPreferences(SynapseValues.SHARED_PREF_PASSCODE, MODE_PRIVATE);
        if (prefs.getInt(SynapseValues.SHARED_PREF_PASSCODE_KEY_FIRST_LOGIN_REQUEST_TO_SET, 0) != 0) return;
        // The state is set to 1 before the dialog shows, so cancelling the dialog does not bring
        // the offer back.
        prefs.edit().putInt(SynapseValues.SHARED_PREF_PASSCODE_KEY_FIRST_LOGIN_REQUEST_TO_SET, 1).commit();
        mCADManager.showPasscodeRequest(MainActivity.getInstance());
    }

    public void showCallDirectoryGuide() {
        // Nothing is shown when the feature is off or the guide-shown flag is already set; the
        // dialog's buttons set that flag.
        if (!SynapseValues.CALL_DIRECTORY_ENABLED) return;
        if (getGenericPrefs().getBoolean(SynapseValues.SHARED_PREF_GENERIC_KEY_CALL_DIRECTORY_GUIDE_SHOWN, false)) return;
        mCADManager.showCallDirectoryGuide(MainActivity.getInstance());
    }

    public boolean getSharedPreferencesCallNetModeAlertNeverRead() {
        return getGenericPrefs().getBoolean(SynapseValues.SHARED_PREF_GENERIC_KEY_CALL_NET_MODE_ALERT_NEVER_READ, false);
    }

    public void setSharedPreferencesCallNetModeAlertNeverRead(boolean neverRead) {
        getGenericPrefs().edit().putBoolean(SynapseValues.SHARED_PREF_GENERIC_KEY_CALL_NET_MODE_ALERT_NEVER_READ, neverRead).commit();
    }

    /**
     * The app came to the foreground: keep the registration up, and fetch the messages announced
     * while it was inactive (MainActivity.onNotifReceived leaves them to push then).
     */
    public void onActivated() {
        Log.i(LOGTAG, "[onActivated]");
        // Cancels a pending unregister first, tries the phone-state listener again in case the
        // permission was granted meanwhile, and registers when not registered.
        mHandler.removeCallbacks(mUnregisterTask);
        listenPhoneState();
        enableRegWorker();
        mIMDBAccessor.requestReceivingLatestMsgs(0L);
    }

    /**
     * The app went to the background: the passcode is asked again, and with push in use the
     * registration is dropped after SIP_UNREGISTERING_TIME_STAMP.
     */
    public void onInactivated() {
        Log.i(LOGTAG, "[onInactivated]");
        // Every move to the background makes the passcode necessary again.
        mPasscodeContext.setPasscodeNeeded(true);
        // An earlier unregister task is removed first, so at most one is pending.
        mHandler.removeCallbacks(mUnregisterTask);
        // The delayed unregister is scheduled only when push is enabled; otherwise the
        // registration is kept in the background.
        if (mCfgHandler.parserHolder.isGcmEnabled()) {
            mHandler.postDelayed(mUnregisterTask, SIP_UNREGISTERING_TIME_STAMP);
        }
    }

    /**
     * The profile may carry a privacy policy the user has to accept; it is shown after login.
     */
    private void checkPrivacyPolicyAlert() {
        // Reads up/picont from the profile. Non-empty content is stored in the generic preferences
        // before the alert screen opens.
        SKVParser profile = mCfgHandler.getProfileParser();
        String content = profile != null ? profile.getString("up", "picont") : null;
        if (content != null && content.length() > 0) {
            getGenericPrefs().edit().putString(SynapseValues.SHARED_PREF_GENERIC_KEY_ALERT_PRIVACY_POLICY_CONTENT, content).commit();
            SynapseApp.startAlertActivity(null, content, 0);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // registration and locks

    public void enableRegWorker() {
        mIsRegWorkerEnabled = true;
        mHandler.removeCallbacks(mUnregisterTask);
        // Registers only when the state is not Registered; an existing registration is left to the
        // renewal alarm.
        if (mSPManager.audioHelper.getRegisterState() != RegisterState.Registered) {
            runRegWorker(false, true, false);
        }
    }

    public void disableRegWorker() {
        mIsRegWorkerEnabled = false;
        mHandler.removeCallbacks(mUnregisterTask);
        // Cancels the renewal alarm but sends no unregister.
        scheduleRegRenewal(false);
    }

    /**
     * While the worker is on, the registration (REFRESH_REGISTERTERING_EXPRIRES seconds) is renewed
     * at half its time by RegWorkerActivity, from an alarm that wakes the device: the engine's
     * iterate timer does not run while it sleeps.
     */
    private void scheduleRegRenewal(boolean schedule) {
        // The intent and request code 0 are the same on every call, so scheduling replaces the
        // earlier alarm and cancel matches it. The delay is expires × 500 ms, half the expiry: an
        // expiry of 600 s gives 300,000 ms.
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        PendingIntent renewal = PendingIntent.getActivity(this, 0,
                new Intent(this, RegWorkerActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        if (schedule) {
            // setAndAllowWhileIdle lets the alarm fire even while the device is in Doze.
            alarmManager.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + REFRESH_REGISTERTERING_EXPRIRES * 500L, renewal);
        } else {
            alarmManager.cancel(renewal);
        }
    }

    /**
     * Runs one registration step on the worker thread: optionally resets the SIP transport (after
     * a network change), unregisters and/or registers. Nothing happens without a login.
     */
    public void runRegWorker(final boolean resetTransport, final boolean register, final boolean unregister) {
        // The steps run in the order transport reset, unregister (blocking for up to 4000 ms),
        // register, so asking for both unregister and register registers again from scratch.
        try {
            mRegWorkerExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    // Checked on the worker thread when the step runs, so a step queued before a
                    // logout does nothing.
                    if (mSPManager.hasAuthInfoNeeded()) return;
                    if (resetTransport) mSPManager.audioHelper.resetTransport();
                    if (unregister) mSPManager.audioHelper.unregisterBlocking(4000);
                    if (register) {
                        // The expiry is written to the main config right before each register, so
                        // a changed REFRESH_REGISTERTERING_EXPRIRES applies from the next
                        // registration.
                        mCfgHandler.setConfigInt32(ConfigType.Main, "spal", "register_expires.i32", REFRESH_REGISTERTERING_EXPRIRES);
                        mSPManager.audioHelper.register();
                    }
                }
            });
        } catch (RuntimeException e) {
            // After shutdownNow, execute throws RejectedExecutionException; the step is then only
            // logged.
            Log.w(LOGTAG, "[runRegWorker] " + e);
        }
    }

    /**
     * The lock is created once and is not reference counted, so a single release undoes any number
     * of acquires. FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP also turns the screen on.
     */
    public synchronized void acquireWakeLockFull() {
        if (mWakeLockFull == null) {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            mWakeLockFull = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, getPackageName() + ":full");
            mWakeLockFull.setReferenceCounted(false);
        }
        // Each acquire starts the timeout again: 10 × 60 × 1000 = 600,000 ms, after which the lock
        // releases itself.
        mWakeLockFull.acquire(10 * 60 * 1000L);
    }

    public synchronized void releaseWakeLockFull() {
        if (mWakeLockFull != null && mWakeLockFull.isHeld()) {
            mWakeLockFull.release();
        }
    }

    /**
     * Created once and not reference counted, like the wake lock, but acquired without a timeout:
     * it holds until releaseWifiLockFullHighPerf or onDestroy.
     */
    public synchronized void acquireWifiLockFullHighPerf() {
        if (mWifiLockFullHighPerf == null) {
            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
            mWifiLockFullHighPerf = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, getPackageName() + ":wifi");
            mWifiLockFullHighPerf.setReferenceCounted(false);
        }
        mWifiLockFullHighPerf.acquire();
    }

    public synchronized void releaseWifiLockFullHighPerf() {
        if (mWifiLockFullHighPerf != null && mWifiLockFullHighPerf.isHeld()) {
            mWifiLockFullHighPerf.release();
        }
    }

    // ---------------------------------------------------------------------------------------------
    // network and phone state

    public SynapseUtils.Connectivity.Type getConnectivityType() {
        return SynapseUtils.Connectivity.getType(SynapseUtils.Connectivity.getNetworkInfo(this));
    }

    public boolean isWiFiUsed() {
        return getConnectivityType() == SynapseUtils.Connectivity.Type.WIFI;
    }

    /**
     * The cellular call state (TelephonyManager.CALL_STATE_*).
     */
    public int getPhoneState() {
        return mPhoneState;
    }

    /**
     * True during a VoIP call or a cellular call.
     */
    public boolean isCallingState() {
        // The field is read once into a local, so the null check and isTerminated see the same
        // context even if the field changes in between.
        CallContext callContext = mCallContext;
        return (callContext != null && !callContext.isTerminated())
                || mPhoneState != TelephonyManager.CALL_STATE_IDLE;
    }

    /**
     * Watches cellular calls: a VoIP call is held while one is answered, and the caller card
     * (LegacyCallerInfoService) is looked up when the settings ask for it. Needs READ_PHONE_STATE,
     * so it is tried again whenever the app comes to the foreground.
     */
    private void listenPhoneState() {
        // Registers the listener at most once. Without READ_PHONE_STATE it returns quietly, and
        // onActivated tries again later.
        if (mIsPhoneStateListened) return;
        if (checkSelfPermission(android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) return;
        mTelephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        mPhoneStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String phoneNumber) {
                onPhoneStateChanged(state, phoneNumber);
            }
        };
        try {
            mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
            // The flag is set only after listen has succeeded, so a SecurityException leaves it
            // open for another try.
            mIsPhoneStateListened = true;
        } catch (SecurityException e) {
            Log.w(LOGTAG, "[listenPhoneState] " + e);
        }
    }

    private void onPhoneStateChanged(int state, String phoneNumber) {
        int prevState = mPhoneState;
        mPhoneState = state;
        Log.i(LOGTAG, "[onPhoneStateChanged] " + prevState + " -> " + state);

        // A running call screen holds the VoIP call when a cellular call goes off-hook, and
        // resumes it only when the state falls from OFFHOOK to IDLE; ringing alone holds nothing.
        CallActivity callActivity = CallActivity.getInstance();
        if (callActivity != null) {
            if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                callActivity.holdCall(true);
            } else if (state == TelephonyManager.CALL_STATE_IDLE && prevState == TelephonyManager.CALL_STATE_OFFHOOK) {
                callActivity.unholdCall();
            }
        }

        // Only the ringing state reliably carries the number: it is kept until the call ends, for
        // the card after a missed or ended incoming call.
        if (state == TelephonyManager.CALL_STATE_RINGING) mRingingNumber = phoneNumber;
        // From here phoneNumber is the number seen while ringing, so an OFFHOOK or IDLE event that
        // carries no number still has it.
        phoneNumber = mRingingNumber;
        // The number is cleared on IDLE after it was copied, so the IDLE event itself still has
        // it.
        if (state == TelephonyManager.CALL_STATE_IDLE) mRingingNumber = null;
        if (phoneNumber == null || phoneNumber.length() == 0) return;
        // Both the caller-card feature and its default switch in the spec must be on.
        if (!mCfgHandler.parserHolder.isLiCallInfoPopupEnabled() || !mCfgHandler.parserHolder.isLiCallInfoPopupDefault()) return;
        // Unset, the mode is the one the settings screen starts from: upon the call and missed.
        int mode = mCfgHandler.getAppSettingsParser().getInt32("contacts", "li_call_info_popup_mode.i32",
                SynapseValues.LEGACY_INCOMING_CALL_INFO_MODE_UPON_INCOMIG_CALL | SynapseValues.LEGACY_INCOMING_CALL_INFO_MODE_MISSED_CALL);
        // With the default mode (upon the call and missed): RINGING shows the card and
        // RINGING→IDLE (missed) shows it; OFFHOOK→IDLE shows it only with the end-of-call bit;
        // IDLE→OFFHOOK shows nothing.
        boolean show;
        if (state == TelephonyManager.CALL_STATE_RINGING) {
            show = (mode & SynapseValues.LEGACY_INCOMING_CALL_INFO_MODE_UPON_INCOMIG_CALL) != 0;
        } else if (state == TelephonyManager.CALL_STATE_IDLE && prevState == TelephonyManager.CALL_STATE_RINGING) {
            show = (mode & SynapseValues.LEGACY_INCOMING_CALL_INFO_MODE_MISSED_CALL) != 0;
        } else if (state == TelephonyManager.CALL_STATE_IDLE && prevState == TelephonyManager.CALL_STATE_OFFHOOK) {
            show = (mode & SynapseValues.LEGACY_INCOMING_CALL_INFO_MODE_END_OF_INCOMDING_CALL) != 0;
        } else {
            show = false;
        }
        if (show) {
            // The answer reaches PersonDBAccessor, which opens the caller card.
            mPersonDBAccessor.requestPersonByCID(SynapseValues.PERSON_REQUEST_OWNER_ID_FOR_LEGACYCALLERINFO, 0, 0,
                    SynapseUtils.removeSpecialCharactersInPhoneNumber(phoneNumber), mCfgHandler.getMyPerson().getDomain(), false);
        } else if (state == TelephonyManager.CALL_STATE_IDLE) {
            // The call ended with no card asked for after it: the one shown while it rang closes.
            stopService(new Intent(this, LegacyCallerInfoService.class));
        }
    }

    // ---------------------------------------------------------------------------------------------
    // calls

    private HandoverPolicy getCallNetMode() {
        // The user's own network mode is used only when the spec allows it and the user has turned
        // it on; otherwise the spec's mode applies.
        if (mCfgHandler.parserHolder.isUserNmEnabled() && mCfgHandler.isUsrNetModeEnabled()) {
            return mCfgHandler.getUsrNetMode();
        }
        return mCfgHandler.parserHolder.getNetworkMode();
    }

    private CallContext newCallContext() {
        HandoverPolicy netMode = getCallNetMode();
        // Handover is on for AUTO_HANDOVER and cellular-only is on for CELLULAR_ONLY; each test
        // flag forces its option on.
        CallContext callContext = new CallContext(this,
                netMode == HandoverPolicy.AUTO_HANDOVER || SynapseValues.TMP_CALL_HANDOVER_TEST,
                netMode == HandoverPolicy.CELLULAR_ONLY || SynapseValues.TMP_FORCE_TO_USE_CELLULAR);
        callContext.setListener(this);
        return callContext;
    }

    private boolean checkCallAvailable(Activity activity) {
        // A running VoIP call or a non-idle cellular state blocks a new outgoing call with a
        // toast.
        if (isCallingState()) {
            Toast.makeText(activity, getString(R.string.toast_already_in_call), Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Prepares the call and opens the call screen; a failed preparation is reported to the user.
     */
    private void startOutgoingCall(Activity activity, Person person, String cid, String prefix, CallContext.CallType callType,
                                   int port, String transport) {
        CallContext callContext = newCallContext();
        callContext.setCallType(callType);
        callContext.setPerson(person);
        callContext.setSelectedCID(cid);
        callContext.setPrefix(prefix);
        callContext.setToPort(port);
        callContext.setToTransport(transport);
        callContext.setIncomingCall(false);
        // mCallContext is set before ready() is tried. On failure it is cleared and the context's
        // engine listener entry is removed, and the user gets a toast.
        mCallContext = callContext;
        if (!callContext.ready()) {
            mCallContext = null;
            mSPManager.engineListener.removeListener(callContext);
            Toast.makeText(activity, getString(R.string.toast_call_failed), Toast.LENGTH_SHORT).show();
            return;
        }
        SynapseApp.startCallActivity(false);
    }

    /**
     * A VoIP call to a user: the person's object name at objIdx.
     */
    public void startOutgoingCallViewForSynapse(Activity activity, Person person, int objIdx) {
        // A null or empty object name at objIdx ends with a failure toast before the busy check.
        String objName = person.getObjectName(objIdx);
        if (objName == null || objName.length() == 0) {
            Toast.makeText(activity, getString(R.string.toast_call_failed), Toast.LENGTH_SHORT).show();
            return;
        }
        startOutgoingCallViewForSynapse(activity, person, objName);
    }

    /**
     * A VoIP call to a user, to the given object name.
     */
    public void startOutgoingCallViewForSynapse(Activity activity, Person person, String digits) {
        if (!checkCallAvailable(activity)) return;
        Person target = new Person(person);
        String domain = target.getDomain();
        if (domain == null || domain.length() == 0) {
            // An empty domain falls back to the SIP realm, or to the SIP domain when no realm is
            // set; a port of 0 or less takes the SIP server port.
            target.setDomain(mCfgHandler.getSipRealm() != null ? mCfgHandler.getSipRealm() : mCfgHandler.getSipDomain());
        }
        int port = target.getPort() > 0 ? target.getPort() : mCfgHandler.getSipServerPort();
        startOutgoingCall(activity, target, digits, "", CallContext.CallType.Synapse, port, mCfgHandler.getSipTransportType());
    }

    public void startOutgoingCallViewForExtSIPServer(Activity activity, String number, String type, String domain, String accountId) {
        Person person = null;
        // With device contacts in use, the first contact with that number supplies the person. A
        // negative ID means none was found, and the target is then built from the number alone.
        if (mCfgHandler.isDevContactsUsed()) {
            long contactID = mDevContactsDBHelper.searchFirstContactIDByPhoneNumber(number, true);
            if (contactID >= 0) {
                person = mDevContactsDBHelper.getSimplePerson(contactID);
            }
        }
        startOutgoingCallViewForExtSIPServer(activity, person, number, type, domain, accountId);
    }

    /**
     * A call through an external SIP server: "fext" dials the server's fixed-extension prefix,
     * "legf"/"gene" its legacy prefix. The server is the one named by accountId, else the one for
     * domain, else the first outbound one; without any, the call goes through the own SIP server.
     */
    public void startOutgoingCallViewForExtSIPServer(Activity activity, Person person, String number, String type,
                                                      String domain, String accountId) {
        if (!checkCallAvailable(activity)) return;
        AccountInfo account = null;
        if (accountId != null) account = mCfgHandler.findExternalServerByTitle(accountId);
        if (account == null && domain != null) account = mCfgHandler.findExternalServerByDomain(domain);
        if (account == null) account = mCfgHandler.findOutboundEnabledServer();

        // Any type other than "fext", e.g. "legf" or "gene", is treated as a legacy call.
        boolean isFext = "fext".equals(type);
        String prefix;
        String toDomain;
        int port;
        String transport;
        // The account fields are read in these roles: photoUrl as the fext prefix, note as the
        // legacy prefix, label as the domain, count as the port and domain as the transport.
        if (account != null) {
            prefix = isFext ? account.photoUrl : account.note;
            toDomain = account.label;
            port = account.count;
            transport = account.domain;
        } else {
            // Without any external server, the call goes to the own SIP server with no prefix.
            prefix = "";
            toDomain = mCfgHandler.getSipRealm() != null ? mCfgHandler.getSipRealm() : mCfgHandler.getSipDomain();
            port = mCfgHandler.getSipServerPort();
            transport = mCfgHandler.getSipTransportType();
        }
        // Domain and port are set on the target even when a person was given, so the call goes to
        // the chosen server.
        Person target = person != null ? new Person(person) : new Person("", number, toDomain, port);
        target.setDomain(toDomain);
        target.setPort(port);
        startOutgoingCall(activity, target, number, prefix,
                isFext ? CallContext.CallType.ExtSIPFExt : CallContext.CallType.ExtSIPLeg, port, transport);
    }

    /**
     * Calls a person the best way it can be reached: VoIP to its first object name, else its
     * first phone number through the external SIP server.
     */
    public void startOutgoingCallViewWithPerson(Activity activity, Person person) {
        // VoIP needs at least one object and VoIP enabled in the spec; otherwise the number with
        // the highest priority is tried.
        if (person.getObjectArray() != null && person.getObjectArray().size() > 0 && mCfgHandler.parserHolder.isVoipEnabled()) {
            startOutgoingCallViewForSynapse(activity, person, 0);
            return;
        }
        Person.CNumber cNumber = person.getCNumberByPriority();
        if (cNumber != null && cNumber.cnumber != null) {
            String number = SynapseUtils.removeSpecialCharactersInPhoneNumber(cNumber.cnumber);
            // Numbers of any type other than "fext" are dialled as "gene". cNumber.extra is passed
            // as the domain only when checkDomain accepts it.
            String type = "fext".equals(cNumber.type) ? "fext" : "gene";
            String domain = SynapseUtils.checkDomain(cNumber.extra) ? cNumber.extra : null;
            startOutgoingCallViewForExtSIPServer(activity, person, number, type, domain, null);
            return;
        }
        // A person with neither objects (or with VoIP off) nor a usable number ends with a failure
        // toast.
        Toast.makeText(activity, getString(R.string.toast_call_failed), Toast.LENGTH_SHORT).show();
    }

    /**
     * Ends the running call and waits up to timeoutMs for it to terminate.
     */
    public void closeAllCalls(long timeoutMs) {
        CallContext callContext = mCallContext;
        // Returns at once when there is no call or it has already ended.
        if (callContext == null || callContext.isTerminated()) return;
        callContext.closeCall();
        // Polls every 10 ms; at the timeout it returns even if the call has not ended, and an
        // interrupt ends the wait early.
        long end = System.currentTimeMillis() + timeoutMs;
        while (!callContext.isTerminated() && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                break;
            }
        }
    }

    /**
     * The answer to the "another call is coming in" question on the call screen: 1 ends the
     * running call and takes the new one, 2 declines the new one, -1 drops the question.
     */
    public synchronized void setExtraCallResponse(int response) {
        mExtraCallResponse = response;
        IncomingInvite invite = mPendingInvite;
        if (invite == null) return;
        // Accept with a live call only closes that call; the invite is kept, and
        // onCallContextTerminated takes it once the call has ended. Accept with no live call takes
        // the invite at once.
        if (response == CallActivity.ADDED_CALL_ALERT_ACCEPTED) {
            CallContext callContext = mCallContext;
            if (callContext != null && !callContext.isTerminated()) {
                callContext.closeCall();
            } else {
                mPendingInvite = null;
                takeIncomingCall(invite);
            }
        } else {
            // Any other answer drops the invite; only DECLINED also closes its session, so -1
            // drops it without closing.
            mPendingInvite = null;
            if (response == CallActivity.EXTRA_CALL_ALERT_DECLINED) {
                mSPManager.audioHelper.closeCall(invite.sid);
            }
        }
    }

    /**
     * A push announced a call: make sure the registration is up so the invite arrives.
     */
    public void onFCMIncomingCallReceived(String name, String objName) {
        Log.i(LOGTAG, "[onFCMIncomingCallReceived] " + name + " (" + objName + ")");
        // The full wake lock turns the screen on and keeps the device awake, for up to 10 minutes,
        // while the registration comes up.
        acquireWakeLockFull();
        runRegWorker(false, true, false);
    }

    public void onFCMMissedCallReceived(String name, String objName, String domain, int ts, int badgeNum) {
        Log.i(LOGTAG, "[onFCMMissedCallReceived] " + name + " (" + objName + "@" + domain + ") bn=" + badgeNum);
        // The name falls back to objName when empty, and ts is in seconds, so it is multiplied
        // into milliseconds, e.g. 12 → 12,000.
        notifyMissedCallNotif(name != null && name.length() > 0 ? name : objName, ts * 1000L);
        final MainActivity mainActivity = MainActivity.getInstance();
        if (mainActivity != null) {
            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    RecentsFragment recentsFragment = mainActivity.getRecentsFragment();
                    if (recentsFragment != null) recentsFragment.requestReceivingMissedCalls();
                }
            });
        }
    }

    private IncomingInvite parseInvite(SID sid, String fromUri) {
        // "Name" <sip:user@host:port;params> -> user, host, port
        String uri = fromUri != null ? fromUri : "";
        // For example "Name" <sip:1001@h1:5070;transport=udp> gives user 1001, host h1, port 5070.
        // Without '>' after '<', the rest of the string is taken.
        int lt = uri.indexOf('<');
        if (lt >= 0) {
            int gt = uri.indexOf('>', lt);
            uri = uri.substring(lt + 1, gt > lt ? gt : uri.length());
        }
        // Only a lowercase "sips:" or "sip:" scheme is stripped.
        if (uri.startsWith("sips:")) uri = uri.substring(5);
        else if (uri.startsWith("sip:")) uri = uri.substring(4);
        // Parameters after the first ';' are dropped.
        int semi = uri.indexOf(';');
        if (semi >= 0) uri = uri.substring(0, semi);
        String user = uri;
        String host = null;
        int port = 0;
        // Without '@' the whole URI is the user and the host stays null.
        int at = uri.indexOf('@');
        if (at >= 0) {
            user = uri.substring(0, at);
            host = uri.substring(at + 1);
            // A port that is not a number becomes 0; a URI without a port also leaves 0.
            int colon = host.indexOf(':');
            if (colon >= 0) {
                try {
                    port = Integer.parseInt(host.substring(colon + 1));
                } catch (NumberFormatException e) {
                    port = 0;
                }
                host = host.substring(0, colon);
            }
        }

        IncomingInvite invite = new IncomingInvite();
        invite.sid = sid;
        // Incoming invites never carry a dial prefix.
        invite.prefix = "";
        Person person = null;
        // For an external SIP domain, the legacy prefix (note) is stripped first and the fext
        // prefix (photoUrl) only when that did not match, as shown by a null from removePrefix.
        // Device contacts may supply the person, and the type is ExtSIPLeg in both cases.
        AccountInfo account = mCfgHandler.isExternalSipDomain(host) ? mCfgHandler.findExternalServerByDomain(host) : null;
        if (account != null) {
            String stripped = SynapseUtils.removePrefix(user, account.note);
            if (stripped == null) stripped = SynapseUtils.removePrefix(user, account.photoUrl);
            if (stripped != null) user = stripped;
            if (mCfgHandler.isDevContactsUsed()) {
                long contactID = mDevContactsDBHelper.searchFirstContactIDByPhoneNumber(user, true);
                if (contactID >= 0) person = mDevContactsDBHelper.getSimplePerson(contactID);
            }
            invite.callType = CallContext.CallType.ExtSIPLeg;
        } else {
            // A caller on the own server is looked up by object ID, then by object name among the
            // contacts.
            person = mPersonDBAccessor.getPersonByObjID(user, host);
            if (person == null) person = mPersonDBAccessor.getPersonByObjNameFromContacts(user, host);
            invite.callType = CallContext.CallType.Synapse;
        }
        // An unknown caller gets a person with an empty name built from the parsed user, host and
        // port.
        if (person == null) {
            person = new Person("", user, host, port);
        }
        invite.person = person;
        invite.objID = user;
        return invite;
    }

    /**
     * The same preparation as for an outgoing call. When ready() fails, it returns false without
     * opening a screen, and onCallInvited then answers Fail.
     */
    private boolean takeIncomingCall(IncomingInvite invite) {
        CallContext callContext = newCallContext();
        callContext.setCallType(invite.callType);
        callContext.setPerson(invite.person);
        callContext.setSelectedCID(invite.objID);
        callContext.setPrefix(invite.prefix);
        callContext.setToPort(invite.person.getPort());
        callContext.setSID(invite.sid);
        callContext.setIncomingCall(true);
        callContext.setB2buaCallSupported(invite.b2bua);
        mCallContext = callContext;
        if (!callContext.ready()) {
            mCallContext = null;
            mSPManager.engineListener.removeListener(callContext);
            return false;
        }
        SynapseApp.startCallActivity(false);
        return true;
    }

    @Override
    public synchronized RetVal onCallInvited(SID sid, long rid, long prid, String fromUri, String toUri, int numStreamInfos) {
        Log.i(LOGTAG, "[onCallInvited] from " + fromUri);
        // Every invite fails while hasAuthInfoNeeded() is true.
        if (mSPManager.hasAuthInfoNeeded()) return RetVal.Fail;
        final IncomingInvite invite = parseInvite(sid, fromUri);
        // a B2BUA marks its invite as it marks its answer to ours (CallActivity.onCallConnected)
        invite.b2bua = mSPManager.engine.spalGetValueWithHeaderFromMsg(rid, "X-FS-Support") != null;

        // With a live call, a missing call screen or an invite already waiting gets a busy answer.
        // Otherwise the invite waits, the screen asks the user, and the engine gets OK.
        CallContext callContext = mCallContext;
        if (callContext != null && !callContext.isTerminated()) {
            final CallActivity callActivity = CallActivity.getInstance();
            if (callActivity == null || mPendingInvite != null) return RetVal.FailForBusy;
            mPendingInvite = invite;
            mExtraCallResponse = CallActivity.ADDED_CALL_ALERT_INITIAL;
            // An empty or null name shows the object ID instead.
            final String dispName = invite.person.getName() != null && invite.person.getName().length() > 0
                    ? invite.person.getDispName() : invite.objID;
            callActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callActivity.showExtraCallAlert(dispName, invite.objID, invite.person.getDivName());
                }
            });
            return RetVal.OK;
        }
        return takeIncomingCall(invite) ? RetVal.OK : RetVal.Fail;
    }

    @Override
    public synchronized void onCallInvitedDeclined(SID sid, ReasonType reasonType) {
        IncomingInvite invite = mPendingInvite;
        // Only the waiting invite with the same session value is cleared and its question closed;
        // declines for other sessions change nothing.
        if (invite != null && invite.sid.value() == sid.value()) {
            mPendingInvite = null;
            final CallActivity callActivity = CallActivity.getInstance();
            if (callActivity != null) {
                callActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callActivity.closeExtraCallAlert();
                    }
                });
            }
        }
    }

    /**
     * Every finished call goes into the recents; a missed incoming one also gets a notification.
     */
    @Override
    public void onCallContextTerminating(CallContext callContext, int totalRunningTime) {
        // Any call type other than the two external ones is recorded as a VoIP call to a user.
        Person person = callContext.getPerson();
        int sessionType;
        if (callContext.getCallType() == CallContext.CallType.ExtSIPLeg) {
            sessionType = Recent.SESSION_TYPE_VOICE_EXTSIPLEG;
        } else if (callContext.getCallType() == CallContext.CallType.ExtSIPFExt) {
            sessionType = Recent.SESSION_TYPE_VOICE_EXTSIPFEXT;
        } else {
            sessionType = Recent.SESSION_TYPE_VOICE_SYNAPSE;
        }
        // A call counts as missed only when it is incoming and its description type is
        // DESC_TYPE_MISSED.
        boolean missed = callContext.isIncomingCall() && callContext.getRecentDescType() == Recent.DESC_TYPE_MISSED;
        // The name falls back to the selected CID when empty.
        String dispName = person.getName() != null && person.getName().length() > 0 ? person.getDispName() : callContext.getSelectedCID();
        // The start time is stored in whole seconds: milliseconds divided by 1000.
        final Recent recent = new Recent(-1, callContext.getSelectedCID(), dispName, person.getDomain(), person.getPort(),
                person.getEmailAddr(), sessionType, person.getDevContactID(), callContext.isIncomingCall(),
                callContext.getRecentDescType(), !missed, (int) (callContext.getStartTsInMillis() / 1000), totalRunningTime);

        final MainActivity mainActivity = MainActivity.getInstance();
        final RecentsFragment recentsFragment = mainActivity != null ? mainActivity.getRecentsFragment() : null;
        // With the recents tab present, the fragment inserts the entry on the UI thread and
        // refreshes its badge after a missed call; without it, the entry goes straight into the
        // database.
        if (recentsFragment != null) {
            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    recentsFragment.insertRecent(recent);
                    if (missed) recentsFragment.updateBadgeNumberWithDBValue();
                }
            });
        } else {
            mMainDBHelper.addNewRecent(recent);
        }

        if (missed) {
            notifyMissedCallNotif(dispName, callContext.getStartTsInMillis());
        }
    }

    @Override
    public synchronized void onCallContextTerminated(CallContext callContext) {
        // Only the current context is cleared, so a late callback for an older call does not drop
        // a newer one.
        if (mCallContext == callContext) {
            mCallContext = null;
        }
        // The call notification is removed for every ended call, including one that was not the
        // current call.
        removeCallNotif();
        IncomingInvite invite = mPendingInvite;
        // A waiting invite accepted on the call screen is taken now that the old call has ended.
        if (invite != null && mExtraCallResponse == CallActivity.ADDED_CALL_ALERT_ACCEPTED) {
            mPendingInvite = null;
            // the ended call's screen, still on top, gives way: the singleTop screen would take the new call's intent
            CallActivity callActivity = CallActivity.getInstance();
            if (callActivity != null) callActivity.finish();
            takeIncomingCall(invite);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // engine callbacks

    /**
     * The engine resolved the server addresses: with a login, register again.
     */
    public void onSetupNetAddrsSuccess() {
        // Posted to the main thread and checked again there, since the service may have stopped or
        // the worker may have been turned off in the meantime.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (isReady() && mIsRegWorkerEnabled) {
                    runRegWorker(false, true, false);
                }
            }
        });
    }

    @Override
    public void onLoginUserAccountSuccess() {
        // User logins the service did not start, such as the sign-in screen's, are ignored here.
        if (!mIsAutoLoginInProgress) return;
        // An object login that fails at once clears the flag, since the attempt has ended.
        if (mSPManager.uamHelper.loginObjectAccount(SynapseValues.TID_LOGIN_OBJECT_ACCOUNT_FOR_SERVICE, false,
                null, null, null, null, SynapseUtils.getDevKey(this)).isFail()) {
            mIsAutoLoginInProgress = false;
        }
    }

    @Override
    public void onLoginUserAccountFailure(int msgid, int respcode, ErrorType errortype, ReasonType reasonType,
                                          String extinfo, String specificerror) {
        // Failures of logins the service did not start are ignored.
        if (!mIsAutoLoginInProgress) return;
        Log.w(LOGTAG, "[onLoginUserAccountFailure] " + reasonType);
        mIsAutoLoginInProgress = false;
    }

    /**
     * Broadcast for every object login (launcher 1, sign-in 2, sign-up 3, this service 0): the
     * registration starts and a pending privacy policy is shown.
     */
    @Override
    public void onLoginObjectAccountSuccess(long requestID) {
        Log.i(LOGTAG, "[onLoginObjectAccountSuccess] " + requestID);
        // Only the service's own auto-login clears the boot flag and stores the own person; every
        // request ID starts the reg worker and schedules the privacy check.
        if (requestID == SynapseValues.TID_LOGIN_OBJECT_ACCOUNT_FOR_SERVICE && mIsAutoLoginInProgress) {
            mIsAutoLoginInProgress = false;
            enableAutoLoginNeededAtBootup(false);
            mPersonDBAccessor.insertPerson(mCfgHandler.getMyPerson());
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                enableRegWorker();
            }
        });
        // The privacy-policy check runs 1000 ms after the login success.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                checkPrivacyPolicyAlert();
            }
        }, 1000);
    }

    @Override
    public void onLoginObjectAccountFailure(long requestID, int serverCode, ErrorType errorType, ReasonType reasonType,
                                            String loginId, String password, String passphrase, String fileServerURI,
                                            int numRetries, String taskDescription) {
        // Only a failure of the service's own auto-login clears the flag.
        if (requestID == SynapseValues.TID_LOGIN_OBJECT_ACCOUNT_FOR_SERVICE && mIsAutoLoginInProgress) {
            Log.w(LOGTAG, "[onLoginObjectAccountFailure] " + reasonType);
            mIsAutoLoginInProgress = false;
        }
    }

    @Override
    public void onRegisterSuccess(SID sid) {
        Log.i(LOGTAG, "[onRegisterSuccess]");
        // The renewal alarm is armed only while the worker is enabled, and every successful
        // registration replaces the earlier alarm.
        if (mIsRegWorkerEnabled) scheduleRegRenewal(true);
    }

    @Override
    public void onRegisterFailure(SID sid, ErrorType error, ReasonType reason, String info) {
        Log.w(LOGTAG, "[onRegisterFailure] " + reason + " " + info);
    }

    @Override
    public void onUnregisterSuccess(SID sid) {
        Log.i(LOGTAG, "[onUnregisterSuccess]");
        // A successful unregister cancels the renewal alarm.
        scheduleRegRenewal(false);
    }

    @Override
    public void onUnregisterFailure(SID sid, ErrorType error, ReasonType reason, String info) {
        Log.w(LOGTAG, "[onUnregisterFailure] " + reason + " " + info);
    }

    // ---------------------------------------------------------------------------------------------
    // notifications and badges

    private void createNotificationChannels() {
        // Channels exist only from API 26 (O); older versions post notifications without them.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        nm.createNotificationChannel(NotificationChannels.createServiceChannel());
        // The badge channel shows badges without sound, so posting the badge notification makes no
        // noise.
        android.app.NotificationChannel badge = NotificationChannels.createBadgeChannel();
        NotificationChannels.enableBadge(badge);
        NotificationChannels.disableSound(badge);
        nm.createNotificationChannel(badge);
        // Chat messages use high importance with a green light, and their content is hidden on the
        // lock screen.
        android.app.NotificationChannel im = NotificationChannels.createChannel(CHANNEL_IM, getString(R.string.text_notif_channel_im), NotificationManager.IMPORTANCE_HIGH);
        NotificationChannels.enableLights(im);
        NotificationChannels.applyGreenLight(im);
        NotificationChannels.setSecretLockscreenVisibility(im);
        nm.createNotificationChannel(im);
        // The ongoing-call channel has low importance and no badge.
        android.app.NotificationChannel call = NotificationChannels.createChannel(CHANNEL_CALL, getString(R.string.text_notif_channel_call), NotificationManager.IMPORTANCE_LOW);
        NotificationChannels.disableBadge(call);
        nm.createNotificationChannel(call);
        nm.createNotificationChannel(NotificationChannels.createChannel(CHANNEL_MISSED_CALL, getString(R.string.text_notif_channel_missed_call), NotificationManager.IMPORTANCE_DEFAULT));
    }

    private Notification.Builder newNotificationBuilder(String channelId) {
        // From API 26 the builder is bound to the channel; older versions use the plain builder.
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? NotificationChannels.createNotificationBuilder(this, channelId)
                : new Notification.Builder(this);
        return builder.setSmallIcon(R.drawable.app_icon);
    }

    private PendingIntent mainActivityIntent(int requestCode, Intent intent) {
        // SINGLE_TOP with CLEAR_TOP brings an existing MainActivity forward with the new intent
        // instead of stacking another one.
        intent.setClass(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_IMMUTABLE is needed because newer API levels require a mutability flag on every
        // PendingIntent.
        return PendingIntent.getActivity(this, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * The ongoing notification that startForeground needs; tapping it opens MainActivity with a
     * marker extra.
     */
    private Notification buildServiceNotification() {
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? NotificationChannels.createServiceNotificationBuilder(this)
                : new Notification.Builder(this);
        return builder.setSmallIcon(R.drawable.app_icon)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.text_notif_service_running))
                .setOngoing(true)
                .setContentIntent(mainActivityIntent(NOTIF_ID_SERVICE,
                        new Intent().putExtra(IntentExtraKeys.Main.IsServiceForegroundNotifPendingIntent, true)))
                .build();
    }

    private NotificationManager getNotificationManager() {
        return (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    public synchronized void notifyCallNotif(String text, Bitmap thumbnail, String description) {
        // REORDER_TO_FRONT brings an existing call screen forward instead of creating a new one.
        Intent intent = new Intent(this, CallActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        mCallNotifBuilder = newNotificationBuilder(CHANNEL_CALL)
                .setContentTitle(text)
                .setContentText(description)
                .setOngoing(true)
                .setContentIntent(PendingIntent.getActivity(this, NOTIF_ID_CALL, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        // A null thumbnail leaves the app icon as the only image.
        if (thumbnail != null) mCallNotifBuilder.setLargeIcon(thumbnail);
        getNotificationManager().notify(NOTIF_ID_CALL, mCallNotifBuilder.build());
    }

    public synchronized void updateCallNotif(String description) {
        // Does nothing when no call notification is up.
        if (mCallNotifBuilder == null) return;
        mCallNotifBuilder.setContentText(description);
        getNotificationManager().notify(NOTIF_ID_CALL, mCallNotifBuilder.build());
    }

    public synchronized void updateCallNotif(String text, Bitmap thumbnail) {
        if (mCallNotifBuilder == null) return;
        mCallNotifBuilder.setContentTitle(text);
        if (thumbnail != null) mCallNotifBuilder.setLargeIcon(thumbnail);
        getNotificationManager().notify(NOTIF_ID_CALL, mCallNotifBuilder.build());
    }

    public synchronized void removeCallNotif() {
        // Dropping the builder makes later updateCallNotif calls do nothing until notifyCallNotif
        // runs again.
        mCallNotifBuilder = null;
        getNotificationManager().cancel(NOTIF_ID_CALL);
    }

    private void notifyMissedCallNotif(String name, long tsMillis) {
        // Auto-cancel removes the notification once it is tapped; its time is the call's start,
        // not the moment it is posted.
        Notification notification = newNotificationBuilder(CHANNEL_MISSED_CALL)
                .setContentTitle(getString(R.string.text_notif_missed_call))
                .setContentText(name)
                .setWhen(tsMillis)
                .setShowWhen(true)
                .setAutoCancel(true)
                .setContentIntent(mainActivityIntent(NOTIF_ID_MISSED_CALL,
                        new Intent().putExtra(IntentExtraKeys.Main.IsMissedCallNotifPendingIntent, true)))
                .build();
        getNotificationManager().notify(NOTIF_ID_MISSED_CALL, notification);
    }

    private boolean isImInfoPopupOn(int modeBit) {
        if (!mCfgHandler.parserHolder.isImInfoPopupEnabled() || !mCfgHandler.parserHolder.isImInfoPopupDefault()) return false;
        // The default mode 3 sets both bits: 0x1 for chat messages, 0x2 for notices. A mode of 2
        // shows the popup for notices only.
        int mode = mCfgHandler.getAppSettingsParser().getInt32("chatting", "im_info_popup_mode.i32", 3);
        // The popup also needs the overlay permission and no call in progress.
        return (mode & modeBit) != 0 && Settings.canDrawOverlays(this) && !isCallingState();
    }

    /**
     * A chat message while the app is in the background or the screen is off: a notification
     * that opens the room, and the popup when the settings ask for it.
     */
    public synchronized void notifyIMNotif(String title, String text, Person person, String rid, int unread, int count, long tsMillis) {
        SynapseApp app = (SynapseApp) getApplicationContext();
        // Nothing is posted while the app is active and the screen is on; an active app with the
        // screen off still notifies.
        if (!app.isInactive() && SynapseUtils.isScreenOn(this)) return;

        mIMNotifBuilder = newNotificationBuilder(CHANNEL_IM)
                .setContentTitle(title)
                .setContentText(text)
                .setWhen(tsMillis)
                .setShowWhen(true)
                .setNumber(unread)
                .setAutoCancel(true)
                .setContentIntent(mainActivityIntent(NOTIF_ID_IM, new Intent()
                        .putExtra(IntentExtraKeys.IM.Notif.IsIMNotifPendingIntent, true)
                        .putExtra("com.melridex.synapse.IM.RoomID", rid)
                        .putExtra("com.melridex.synapse.IM.BadgeNum", unread)));
        getNotificationManager().notify(NOTIF_ID_IM, mIMNotifBuilder.build());

        // The popup opens in addition to the notification, not in its place.
        if (isImInfoPopupOn(0x1)) {
            byte[] smallImage = person != null ? person.getPhoto().getSmallImage() : null;
            startActivity(new Intent(this, IMPopupActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    .putExtra("com.melridex.synapse.IM.IsNotice", false)
                    .putExtra("com.melridex.synapse.IM.Title", title)
                    .putExtra("com.melridex.synapse.IM.Text", text)
                    .putExtra("com.melridex.synapse.IM.SmallImage", smallImage)
                    .putExtra("com.melridex.synapse.IM.RoomID", rid)
                    .putExtra("com.melridex.synapse.IM.BadgeNum", unread));
        }
    }

    public synchronized void notifyNoticeNotif(int idx, String text, int unread, long tsMillis) {
        SynapseApp app = (SynapseApp) getApplicationContext();
        // The same active-and-screen-on rule as for chat messages.
        if (!app.isInactive() && SynapseUtils.isScreenOn(this)) return;

        mNoticeNotifBuilder = newNotificationBuilder(CHANNEL_IM)
                .setContentTitle(getString(R.string.text_settings_notice))
                .setContentText(text)
                .setWhen(tsMillis)
                .setShowWhen(true)
                .setNumber(unread)
                .setAutoCancel(true)
                .setContentIntent(mainActivityIntent(NOTIF_ID_NOTICE, new Intent()
                        .putExtra(IntentExtraKeys.IM.Notif.IsNoticeNotifPendingIntent, true)
                        .putExtra("com.melridex.synapse.IM.MsgIdx", idx)
                        .putExtra("com.melridex.synapse.IM.BadgeNum", unread)));
        getNotificationManager().notify(NOTIF_ID_NOTICE, mNoticeNotifBuilder.build());

        // Notices use mode bit 0x2, and the popup carries the timestamp as well.
        if (isImInfoPopupOn(0x2)) {
            startActivity(new Intent(this, IMPopupActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    .putExtra("com.melridex.synapse.IM.IsNotice", true)
                    .putExtra("com.melridex.synapse.IM.Title", text)
                    .putExtra("com.melridex.synapse.IM.MsgIdx", idx)
                    .putExtra("com.melridex.synapse.IM.BadgeNum", unread)
                    .putExtra("com.melridex.synapse.IM.Timestamp", tsMillis));
        }
    }

    /**
     * Clears the message notifications once the user opened them.
     */
    public synchronized void resetNotificationBuilder() {
        // Dropping both builders and cancelling both IDs removes the chat and notice notifications
        // together.
        mIMNotifBuilder = null;
        mNoticeNotifBuilder = null;
        getNotificationManager().cancel(NOTIF_ID_IM);
        getNotificationManager().cancel(NOTIF_ID_NOTICE);
    }

    /**
     * The launcher icon's number: kept in the preferences and shown through a silent
     * notification on the badge channel.
     */
    public void updateBadgeIcon(int total) {
        // The count is saved even when it is 0 or negative; such a count cancels the badge
        // notification instead of posting it.
        getGenericPrefs().edit().putInt(SynapseValues.SHARED_PREF_GENERIC_KEY_BADGE_COUNT, total).commit();
        if (total <= 0) {
            getNotificationManager().cancel(NOTIF_ID_BADGE);
            return;
        }
        Notification notification = newNotificationBuilder(CHANNEL_BADGE)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.text_notif_unread, total))
                .setNumber(total)
                .setContentIntent(mainActivityIntent(NOTIF_ID_BADGE, new Intent()))
                .build();
        getNotificationManager().notify(NOTIF_ID_BADGE, notification);
    }

    // ---------------------------------------------------------------------------------------------
    // common alert dialogs

    /**
     * The alert dialogs several screens share. Each shows on the given activity, or on the
     * current one when none is given.
     */
    public static class CommonAlertDialogManager {
        final SynapseService synapseService;
        private AlertDialog mSimpleDialog = null;

        CommonAlertDialogManager(SynapseService service) {
            this.synapseService = service;
        }

        /**
         * Without a given activity, the current activity of the application is used, which may be
         * null.
         */
        private Activity target(Activity activity) {
            if (activity != null) return activity;
            return ((SynapseApp) synapseService.getApplicationContext()).getCurActivity();
        }

        /**
         * Looks up the platform's title and divider views by resource name. An ID of 0 or a
         * missing view skips that part, so themes without them keep their own look.
         */
        private static void tintTitle(AlertDialog dialog) {
            Context context = dialog.getContext();
            int titleId = context.getResources().getIdentifier("android:id/alertTitle", null, null);
            if (titleId != 0) {
                TextView title = (TextView) dialog.findViewById(titleId);
                if (title != null) title.setTextColor(context.getResources().getColor(R.color.mainAppColor));
            }
            int dividerId = context.getResources().getIdentifier("android:id/titleDivider", null, null);
            if (dividerId != 0) {
                View divider = dialog.findViewById(dividerId);
                if (divider != null) divider.setBackgroundColor(context.getResources().getColor(R.color.mainAppColor));
            }
        }

        /**
         * Before the tabs are up the app cannot go on after these errors, so OK ends it.
         */
        private static boolean isLaunching() {
            // True when MainActivity does not exist yet or is not initialized.
            MainActivity mainActivity = MainActivity.getInstance();
            return mainActivity == null || !mainActivity.isInitialized();
        }

        private void show(Activity activity, String title, String message, final boolean endsAppWhileLaunching) {
            final Activity act = target(activity);
            // No dialog is shown when there is no target activity or it is finishing.
            if (act == null || act.isFinishing()) return;
            AlertDialog dialog = new AlertDialog.Builder(act)
                    .setTitle(title)
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(act.getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Only dialogs passed with endsAppWhileLaunching end the app, and only
                            // while the tabs are not initialized; after that, OK just closes the
                            // dialog.
                            if (endsAppWhileLaunching && isLaunching()) {
                                ((SynapseApp) act.getApplicationContext()).terminate();
                            }
                        }
                    })
                    .show();
            tintTitle(dialog);
        }

        public void showServerConnFailure(Activity activity) {
            show(activity, synapseService.getString(R.string.alert_title_server_conn_failure),
                    synapseService.getString(R.string.alert_msg_server_conn_failure), false);
        }

        public void showIncompatibleError(Activity activity) {
            show(activity, synapseService.getString(R.string.alert_title_incompat_problem),
                    synapseService.getString(R.string.alert_msg_incompat_problem), true);
        }

        public void showCertVerifyFailed(Activity activity) {
            show(activity, synapseService.getString(R.string.alert_title_failure),
                    synapseService.getString(R.string.alert_msg_cert_verify_failed), true);
        }

        public void showUnauthorized(Activity activity) {
            show(activity, synapseService.getString(R.string.alert_title_failure),
                    synapseService.getString(R.string.alert_msg_unauthorized), true);
        }

        /**
         * The account, the organisation or its licence is blocked: OK ends the app.
         */
        public void showBlockNotice(Activity activity, ReasonType reasonType) {
            final Activity act = target(activity);
            if (act == null || act.isFinishing()) return;
            String message;
            // OrgBlocked and OrgLicenseExpired get their own messages; every other reason gets the
            // account-blocked text.
            if (reasonType == ReasonType.OrgBlocked) {
                message = act.getString(R.string.alert_msg_block_org);
            } else if (reasonType == ReasonType.OrgLicenseExpired) {
                message = act.getString(R.string.alert_msg_block_license_expired);
            } else {
                message = act.getString(R.string.alert_msg_block_auth);
            }
            AlertDialog dialog = new AlertDialog.Builder(act)
                    .setTitle(act.getString(R.string.alert_title_block_notice))
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(act.getString(R.string.button_exit), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ((SynapseApp) act.getApplicationContext()).terminate();
                        }
                    })
                    .show();
            tintTitle(dialog);
        }

        /**
         * A plain message on the current screen; a null title shows the generic one.
         */
        public void showSimple(String title, String message) {
            showSimpleDialog(title, message, true);
        }

        /**
         * A message without buttons that stays until dismissSimple().
         */
        public void showSimple2(String title, String message) {
            showSimpleDialog(title, message, false);
        }

        private void showSimpleDialog(String title, String message, boolean withButton) {
            Activity act = target(null);
            if (act == null || act.isFinishing()) return;
            // Only one simple dialog exists at a time: an earlier one is dismissed first.
            dismissSimple();
            AlertDialog.Builder builder = new AlertDialog.Builder(act)
                    .setTitle(title != null ? title : act.getString(R.string.alert_title_alert))
                    .setMessage(message)
                    .setCancelable(withButton);
            if (withButton) builder.setPositiveButton(act.getString(R.string.button_ok), null);
            mSimpleDialog = builder.show();
            tintTitle(mSimpleDialog);
        }

        public void dismissSimple() {
            if (mSimpleDialog != null) {
                if (mSimpleDialog.isShowing()) mSimpleDialog.dismiss();
                mSimpleDialog = null;
            }
        }

        /**
         * The server names a newer app version: OK opens the store page.
         */
        public void showNewUpdate(final Activity activity, String serverVersionString) {
            // The version shown is the part before the first '/', e.g. "2.3.1/x" shows "2.3.1".
            AlertDialog dialog = new AlertDialog.Builder(activity)
                    .setTitle(activity.getString(R.string.alert_title_new_update))
                    .setMessage(activity.getString(R.string.alert_msg_new_update, serverVersionString.split("/")[0]))
                    .setNegativeButton(activity.getString(R.string.button_cancel), null)
                    .setPositiveButton(activity.getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // When no app can open the market link, the ActivityNotFoundException
                            // is caught and logged.
                            try {
                                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("market://details?id=" + activity.getPackageName())));
                            } catch (android.content.ActivityNotFoundException e) {
                                Log.e(LOGTAG, "[showNewUpdate] no store app", e);
                            }
                        }
                    })
                    .show();
            tintTitle(dialog);
        }

        public void showChangePasswordSuccess(Activity activity) {
            show(activity, activity.getString(R.string.alert_title_alert),
                    activity.getString(R.string.alert_msg_change_password_success), false);
        }

        void showPasscodeRequest(final FragmentActivity activity) {
            // Nothing is shown for a null or finishing activity, e.g. when MainActivity does not
            // exist.
            if (activity == null || activity.isFinishing()) return;
            AlertDialog dialog = new AlertDialog.Builder(activity)
                    .setTitle(activity.getString(R.string.text_settings_passcode_title))
                    .setMessage(activity.getString(R.string.alert_msg_request_to_set_passcode))
                    .setNegativeButton(activity.getString(R.string.button_cancel), null)
                    .setPositiveButton(activity.getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SynapseApp.startPasscodeActivityForSetting(activity, 1);
                        }
                    })
                    .show();
            tintTitle(dialog);
        }

        /**
         * Offers the caller card for calls from numbers of the directory; either answer marks
         * the guide as shown.
         */
        void showCallDirectoryGuide(Activity activity) {
            if (activity == null || activity.isFinishing()) return;
            // One editor is shared by both buttons' listeners. The OK listener turns the popup on
            // in the app settings and commits the guide-shown flag.
            SharedPreferences.Editor editor = synapseService.getGenericPrefs().edit();
            AlertDialog dialog = new AlertDialog.Builder(activity)
                    .setTitle(activity.getString(R.string.alert_title_call_directory_guide))
                    .setMessage(activity.getString(R.string.alert_msg_call_directory_guide))
                    .setCancelable(false)
                    .setNegativeButton(activity.getString(R.string.button_cancel), new DisableCallDirectoryPopupListener(this, editor))
                    .setPositiveButton(activity.getString(R.string.button_ok), new EnableCallDirectoryPopupListener(this, editor))
                    .show();
            tintTitle(dialog);
        }
    }

    /**
     * Toasts for presence states that have no call action.
     */
    public static class CommmonToast {
        public static void showStatusID(int statusID) {
            SynapseService service = getInstance();
            // Shows nothing when the service is not running.
            if (service == null) return;
            int textID;
            // Only the UAT and OFF statuses produce a toast; any other status returns silently.
            if (statusID == Person.STATUS_ID_UAT) {
                textID = R.string.toast_status_uat;
            } else if (statusID == Person.STATUS_ID_OFF) {
                textID = R.string.toast_status_off;
            } else {
                return;
            }
            Toast.makeText(service, service.getString(textID), Toast.LENGTH_SHORT).show();
        }
    }
}
