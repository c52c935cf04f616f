package stub;

import com.melridex.snailphone.SnailPhoneEngine;
import com.melridex.snailphone.SnailPhoneEngine.Listener;
import com.melridex.snailphone.SnailPhoneEngineImpl;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Stand-in for the native VoIP/messaging engine (libsnailphone) behind SnailPhoneEngineImpl, and
 * for the servers it talks to. The real SnailPhoneFactory, SnailPhoneFactoryImpl and
 * SnailPhoneEngineImpl run; only their native methods get these bodies.
 *
 * How it works:
 * - create() loads one config store per ConfigType (Main, Server, User) from the three paths the
 *   app hands over; configSave() writes a store back. The files use SkvDoc's text form.
 * - The "servers" answer from what the app sends, from the config stores and from the data file
 *   stubs/engine_data.skv (organisation, divisions, ranks, accounts with passwords and profiles).
 *   The data file is read once per test (world()); what the servers are told changes that copy
 *   and lives on across the app's restarts in the test, as servers outlive the app.
 * - A request queues its answer with post(); iterateProc() hands the queued callbacks to the
 *   listener given to init(), on the thread that calls iterateProc (the manager's 100 ms timer),
 *   as the engine does. Raw codes sit where EngineListenerDispatcher converts them.
 * - A native with no body here answers 0: RetVal OK, false or null.
 *
 * To add a path: add an @Implementation method with the native's signature (the "native private"
 * list at the end of SnailPhoneEngineImpl), read what the app sends, answer from data and the
 * config stores, and post() the callback the real engine would send.
 */
@Implements(SnailPhoneEngineImpl.class)
public class ShadowSnailPhoneEngineImpl {
    static final int OK = SnailPhoneEngine.RetVal.OK.value();
    static final int FAIL_NO_AUTH_INFO = SnailPhoneEngine.RetVal.FailNoAuthInfo.value();
    static final int FAIL = SnailPhoneEngine.RetVal.Fail.value();

    /** The data file of the stand-in's servers; the system property "engine.data" may name another. */
    static final String DATA_FILE = System.getProperty("engine.data", "stubs/engine_data.skv");

    @RealObject
    SnailPhoneEngineImpl engine;

    private volatile Listener listener;
    private final Queue<Consumer<Listener>> pending = new ConcurrentLinkedQueue<>();
    private final String[] confPaths = new String[3];
    private final SkvDoc[] config = new SkvDoc[3];
    private SkvDoc data;
    private boolean netAddrsSetUp;
    /** The account logged in during this run, or null. */
    private String loggedInUser;

    /** Queues a callback for the next iterateProc. */
    void post(Consumer<Listener> callback) {
        pending.add(callback);
    }

    SkvDoc config(SnailPhoneEngine.ConfigType type) {
        return config[type.id()];
    }

    /** The folder of the config files, where the engine keeps the logged-in account's documents. */
    File configFolder() {
        return new File(confPaths[SnailPhoneEngine.ConfigType.User.id()]).getParentFile();
    }

    /**
     * The engine keeps its saved profile document (my_profile.skv, section "up", written at login)
     * in step with the profile items it changed on the server for the logged-in account email:
     * each item takes the server's value (removed when the server has none). The app reads the
     * document at its next start. Without a saved document (no login yet) nothing is written.
     */
    void saveMyProfileItems(String email, Iterable<String> items) {
        File file = new File(configFolder(), "my_profile.skv");
        if (!file.exists()) return;
        SkvDoc profile = load(file.getPath());
        for (String item : items) data.copy("user." + email, item, profile, "up");
        try {
            Files.write(file.toPath(), profile.toBytes());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- creation, init and iteration

    @Implementation
    protected long create(String mainConfPath, String serverConfPath, String userConfPath) {
        confPaths[0] = mainConfPath;
        confPaths[1] = serverConfPath;
        confPaths[2] = userConfPath;
        for (int i = 0; i < 3; i++) {
            config[i] = load(confPaths[i]);
        }
        data = world();
        return 1;
    }

    // ---- the servers' state: read from the data file once per test and kept across the engines
    // the app creates in it (its restarts). Robolectric gives each test a new Application, so a
    // new one starts the servers over from the data file.

    private static Object worldOwner;
    private static SkvDoc worldData;
    private static final Map<String, Object> KEPT = new HashMap<>();

    /** The servers' data of this test: the data file as read at its first engine, with every change since. */
    static synchronized SkvDoc world() {
        Object app = RuntimeEnvironment.getApplication();
        if (worldOwner != app) {
            worldOwner = app;
            worldData = load(DATA_FILE);
            KEPT.clear();
        }
        return worldData;
    }

    /** A server's state that is not in the data (rooms, delivery state...), made by initial at first use in this test. */
    @SuppressWarnings("unchecked")
    static synchronized <T> T kept(String name, Supplier<T> initial) {
        world();
        return (T) KEPT.computeIfAbsent(name, k -> initial.get());
    }

    private static SkvDoc load(String path) {
        try {
            SkvDoc doc = SkvDoc.parse(Files.readAllBytes(new File(path).toPath()));
            return doc != null ? doc : new SkvDoc();
        } catch (IOException e) {
            return new SkvDoc();
        }
    }

    @Implementation
    protected void destroy(long nobj) {
        pending.clear();
        listener = null;
    }

    @Implementation
    protected int init(long nobj, Listener listener) {
        this.listener = listener;
        return OK;
    }

    @Implementation
    protected int iterateProc(long nobj) {
        if (sip != null) sip.tick();
        Consumer<Listener> callback;
        while (listener != null && (callback = pending.poll()) != null) {
            callback.accept(listener);
        }
        return OK;
    }

    // ---- config stores

    @Implementation
    protected String configGetString(long nobj, int type, String section, String item) {
        return config[type].getString(section, item, null);
    }

    @Implementation
    protected boolean configGetBoolean(long nobj, int type, String section, String item) {
        return config[type].getBoolean(section, item, false);
    }

    @Implementation
    protected int configGetInt32(long nobj, int type, String section, String item) {
        return config[type].getInt(section, item, "i32", 0);
    }

    @Implementation
    protected int configGetUInt16(long nobj, int type, String section, String item) {
        return config[type].getInt(section, item, "u16", 0);
    }

    @Implementation
    protected int configGetUInt32(long nobj, int type, String section, String item) {
        return config[type].getInt(section, item, "u32", 0);
    }

    @Implementation
    protected int configSetString(long nobj, int type, String section, String item, String value) {
        config[type].set(section, item, "s", value);
        return OK;
    }

    @Implementation
    protected int configSetBoolean(long nobj, int type, String section, String item, boolean value) {
        config[type].set(section, item, "b", value);
        return OK;
    }

    @Implementation
    protected int configSetInt32(long nobj, int type, String section, String item, int value) {
        config[type].set(section, item, "i32", value);
        return OK;
    }

    @Implementation
    protected int configSetUInt16(long nobj, int type, String section, String item, int value) {
        config[type].set(section, item, "u16", value);
        return OK;
    }

    @Implementation
    protected int configSetUInt32(long nobj, int type, String section, String item, int value) {
        config[type].set(section, item, "u32", value);
        return OK;
    }

    @Implementation
    protected int configSave(long nobj, int type) {
        try {
            Files.write(new File(confPaths[type]).toPath(), config[type].toBytes());
            return OK;
        } catch (IOException e) {
            return FAIL;
        }
    }

    // ---- network addresses and saved authentication

    /** The UAM server's address comes from the server config (set from the org at sign-in). */
    @Implementation
    protected int setupNetAddrs(long nobj) {
        SkvDoc server = config(SnailPhoneEngine.ConfigType.Server);
        netAddrsSetUp = server.getString("uamserver", "ip_addr", null) != null
                || server.getString("uamserver", "domain", null) != null;
        if (netAddrsSetUp) {
            post(l -> l.setupNetAddrsSuccess(engine));
        } else {
            post(l -> l.setupNetAddrsFailure(engine));
        }
        return OK;
    }

    @Implementation
    protected int checkNetAddrsSetupStatus(long nobj, int timeoutInMS) {
        boolean result = netAddrsSetUp;
        post(l -> l.setupNetAddrsChecked(engine, result));
        return OK;
    }

    /**
     * The saved user credentials are authinfo/email_addr and the stand-in's own
     * authinfo/user_passwd; the saved object is authinfo/obj_name. No object is logged in at start.
     */
    @Implementation
    protected int loadSavedAuthInfo(long nobj) {
        config(SnailPhoneEngine.ConfigType.User).set("authinfo", "obj_status", "s", "off");
        return isUserAuthInfoNeeded(nobj) ? FAIL_NO_AUTH_INFO : OK;
    }

    @Implementation
    protected boolean isUserAuthInfoNeeded(long nobj) {
        SkvDoc user = config(SnailPhoneEngine.ConfigType.User);
        return user.getString("authinfo", "email_addr", null) == null
                || user.getString("authinfo", "user_passwd", null) == null;
    }

    /** Whether password is the password of this device's account (authinfo/email_addr) on the UAM server. */
    @Implementation
    protected boolean checkUserPassword(long nobj, String password) {
        String email = config(SnailPhoneEngine.ConfigType.User).getString("authinfo", "email_addr", null);
        return email != null && password != null && password.equals(data.getString("user." + email, "passwd", null));
    }

    @Implementation
    protected boolean isObjectAuthInfoNeeded(long nobj) {
        return isUserAuthInfoNeeded(nobj)
                || config(SnailPhoneEngine.ConfigType.User).getString("authinfo", "obj_name", null) == null;
    }

    // ---- UAM: login

    /**
     * Logs in the account email/password, or the saved one when email is null. A wrong password
     * answers Unauthorized, an unknown account NotFound, and an account of another organisation
     * than the server config's uamserver/org_code UnknownOrgCode.
     */
    @Implementation
    protected int uamLoginUserAccount(long nobj, String authCode, String email, String password, boolean forceSW) {
        SkvDoc user = config(SnailPhoneEngine.ConfigType.User);
        SkvDoc server = config(SnailPhoneEngine.ConfigType.Server);
        if (email == null) {
            email = user.getString("authinfo", "email_addr", null);
            password = user.getString("authinfo", "user_passwd", null);
            if (email == null || password == null) {
                return FAIL_NO_AUTH_INFO;
            }
        }
        String account = "user." + email;
        String org = SpecServer.orgSection(data, email); // spec: the account's organisation
        String orgCode = data.getString(org, "code", null);
        String serverOrg = server.getString("uamserver", "org_code", null);
        if (data.getString(account, "passwd", null) == null) {
            postLoginFailure(404, SnailPhoneEngine.ReasonType.NotFound, "Not found");
        } else if (!data.getString(account, "passwd", null).equals(password)) {
            postLoginFailure(401, SnailPhoneEngine.ReasonType.Unauthorized, "Unauthorized");
        } else if (serverOrg != null && !serverOrg.equals(orgCode)) {
            postLoginFailure(404, SnailPhoneEngine.ReasonType.UnknownOrgCode, "Unknown org code");
        } else {
            loggedInUser = email;
            user.set("authinfo", "email_addr", "s", email);
            user.set("authinfo", "user_passwd", "s", password);
            user.set("authinfo", "org_code", "s", orgCode);
            server.set("uamserver", "org_code", "s", orgCode);
            server.set("sipserver", "realm", "s", data.getString(org, "sip_realm", null));
            server.set("sipserver", "domain", "s", data.getString(org, "sip_domain", null));
            server.set("sipserver", "port.ui16", "u16", data.getInt(org, "sip_port", "u16", 5060));
            server.set("sipserver", "sncc", "s", data.getString(org, "sncc", null));
            AccountServer.saveMyDocuments(this, data, email, false);
            settingsServer().applyServerInfo(); // more-jobs: the org's notice boards and B2BUA server into the server config
            SpecServer.deliverAppSpec(this, data, orgCode); // spec: the org's app spec (stream 0)
            configSave(nobj, SnailPhoneEngine.ConfigType.User.id());
            configSave(nobj, SnailPhoneEngine.ConfigType.Server.id());
            post(l -> l.loginUserAccountSuccess(engine));
        }
        return OK;
    }

    private void postLoginFailure(int code, SnailPhoneEngine.ReasonType reason, String details) {
        post(l -> l.loginUserAccountFailure(engine, 0, code, SnailPhoneEngine.ErrorType.Protocol.value(),
                reason.value(), details, null));
    }

    /**
     * Logs in this device's object of the logged-in account; its name is kept in authinfo/obj_name,
     * the push token it carries in the data's "objects.&lt;email&gt;" section (push_token).
     */
    @Implementation
    protected int uamLoginObjectAccount(long nobj, long requestId, boolean isServer, String objectId,
                                        String challenge, String response, String algorithm, String nonce,
                                        String cnonce, String opaque, String qop, boolean forceSW) {
        if (loggedInUser == null) {
            post(l -> l.loginObjectAccountFailure(engine, requestId, 401, SnailPhoneEngine.ErrorType.Protocol.value(),
                    SnailPhoneEngine.ReasonType.Unauthorized.value(), null, null, null, null, 0, "Unauthorized"));
            return OK;
        }
        SkvDoc user = config(SnailPhoneEngine.ConfigType.User);
        // the object (extension) of the account that logged in, whatever an earlier account left saved
        user.set("authinfo", "obj_name", "s", data.getString("user." + loggedInUser, "obj_name", null));
        user.set("authinfo", "obj_status", "s", "on");
        // The push token the object login carries (the "opaque" slot; "" for none), kept per account.
        data.set("objects." + loggedInUser, "push_token", "s", opaque == null || opaque.isEmpty() ? null : opaque);
        AccountServer.saveMyDocuments(this, data, loggedInUser, true);
        configSave(nobj, SnailPhoneEngine.ConfigType.User.id());
        post(l -> l.loginObjectAccountSuccess(engine, requestId));
        settingsServer().announceSingleMessages(loggedInUser); // more-jobs: notices waiting for the device
        return OK;
    }
    // ---- start: sign-up, the user account and then its object account (stub.AccountServer)

    @Implementation
    protected int uamCreateUserAccount(long nobj, String orgCode, String email, String password, String name) {
        return AccountServer.createUserAccount(this, data, orgCode, email, password, name);
    }

    @Implementation
    protected int uamCreateObjectAccount(long nobj, String objName) {
        return AccountServer.createObjectAccount(this, data, loggedInUser, objName);
    }

    // ---- calls-jobs: calls, the media call session and missed calls (stub.SipServer)

    private SipServer sip;

    /** The SIP server, the far ends' phones and the media engine's call session of this engine. */
    public synchronized SipServer sipServer() {
        if (sip == null) sip = new SipServer(this, data);
        return sip;
    }

    @Implementation
    protected int spalPrepareInvite(long nobj, String callerId, String calleeId, int bitWiseVideoClient, String jsonString) {
        // The app hands over the target, its domain, port and transport in these four slots.
        return sipServer().prepareInvite(callerId, calleeId, bitWiseVideoClient, jsonString);
    }

    @Implementation
    protected int spalGetRetValForPrepareInvite(long nobj) {
        return sipServer().retValForPrepareInvite();
    }

    @Implementation
    protected int spalRemoveInvitePrepared(long nobj, int sid) {
        return sipServer().removeInvitePrepared(sid);
    }

    @Implementation
    protected int spalInvite(long nobj, int sid, int referCallingSid, boolean showVideo) {
        return sipServer().invite(sid, referCallingSid, showVideo);
    }

    @Implementation
    protected int spalAcceptCall(long nobj, int sid) {
        return sipServer().acceptCall(sid);
    }

    @Implementation
    protected int spalCloseCall(long nobj, int sid) {
        return sipServer().closeCall(sid);
    }

    @Implementation
    protected int spalUpdateCall(long nobj, int sid, int type) {
        return sipServer().updateCall(sid, type);
    }

    @Implementation
    protected int spalReferCall(long nobj, int sid, String calleeId, String callerId, int bitWiseVideoClient, String jsonString) {
        // Target, domain, port and transport, as for spalPrepareInvite.
        return sipServer().referCall(sid, calleeId, callerId, bitWiseVideoClient, jsonString);
    }

    @Implementation
    protected int spalSendDTMF(long nobj, int sid, int keyCode, int duration) {
        return sipServer().sendDtmf(sid, keyCode, duration);
    }

    @Implementation
    protected int spalGetCallState(long nobj, int sid) {
        return sipServer().callState(sid);
    }

    @Implementation
    protected int spalGetNumOfCalls(long nobj) {
        return sipServer().numOfCalls();
    }

    @Implementation
    protected int spalGetNumOfActiveCalls(long nobj) {
        return sipServer().numOfActiveCalls();
    }

    @Implementation
    protected int spalAddHeaderWithValueToMsg(long nobj, long requestId, String headerName, String headerValue) {
        return sipServer().addHeader(requestId, headerName, headerValue);
    }

    @Implementation
    protected String spalGetValueWithHeaderFromMsg(long nobj, long requestId, String headerName) {
        return sipServer().header(requestId, headerName);
    }

    @Implementation
    protected int meControl(long nobj, int controlId, int arg0, int arg1, String arg2) {
        return sipServer().meControl(controlId, arg0, arg1, arg2);
    }

    @Implementation
    protected int uamGetMissedCalls(long nobj, long lastCseq) {
        return sipServer().getMissedCalls(lastCseq);
    }

    @Implementation
    protected int uamConfirmMissedCalls(long nobj, long requestId) {
        return sipServer().confirmMissedCalls(requestId);
    }

    @Implementation
    protected int uamUpdateObjectDeclineMsgIdx(long nobj, int idx) {
        return sipServer().updateDeclineMsgIdx(idx);
    }
    // ---- contacts-jobs: org chart, search, presence, shared-group contacts, own account update (stub.OrgServer)

    private OrgServer org;

    synchronized OrgServer orgServer() {
        if (org == null) org = new OrgServer(this, data, () -> loggedInUser);
        return org;
    }

    /** Answers not yet given to requests of this kind become Aborted failures (see OrgServer). */
    @Implementation
    protected int uamCancelAll(long nobj, int what, boolean force) {
        return orgServer().cancelAll(what);
    }

    @Implementation
    protected int uamGetOrgChildNodeList(long nobj, long requestId, int did, int version) {
        return orgServer().getOrgChildNodeList(false, requestId, did, version);
    }

    @Implementation
    protected int uamGetOrgJGroupChildNodeList(long nobj, long requestId, int did, int version) {
        return orgServer().getOrgChildNodeList(true, requestId, did, version);
    }

    @Implementation
    protected int uamGetOrgDivisionAndRankTable(long nobj, int divVersion, int rankVersion) {
        return orgServer().getOrgDivisionAndRankTable(divVersion, rankVersion);
    }

    @Implementation
    protected int uamGetOrgJGroupTable(long nobj, int version) {
        return orgServer().getOrgJGroupTable(version);
    }

    @Implementation
    protected int uamSearch(long nobj, int kind, long requestId, int type, String keyword, int maxCount) {
        return orgServer().search(requestId, type, keyword);
    }

    @Implementation
    protected int uamGetUserAccountStatus(long nobj, int kind, long requestId, String id, String domain) {
        return orgServer().getUserAccountStatus(requestId, id, domain);
    }

    @Implementation
    protected int uamGetJContactInfo(long nobj, int qid, long requestId, String email, int profileVersion,
                                     int photoVersion, int cnumbersVersion, int flags) {
        return orgServer().getJContactInfo(qid, requestId, email, profileVersion, photoVersion, cnumbersVersion, flags);
    }

    @Implementation
    protected int uamCreateJContactInfo(long nobj, String owner, String email, int groupDid, String name) {
        return orgServer().createJContactInfo(owner, email, groupDid, name);
    }

    @Implementation
    protected int uamUpdateJContactInfo(long nobj, String email, byte[] profile, byte[] thumb, byte[] photo,
                                        byte[] cnumbers, int flags) {
        return orgServer().updateJContactInfo(email, profile, thumb, photo, cnumbers, flags);
    }

    @Implementation
    protected int uamDeleteJContactInfo(long nobj, String email) {
        return orgServer().deleteJContactInfo(email);
    }

    @Implementation
    protected int uamUpdateUserAccountInfo(long nobj, String currentPassword, String newPassword, byte[] profile,
                                           byte[] thumb, byte[] photo, byte[] unused, int flags) {
        return orgServer().updateUserAccountInfo(currentPassword, newPassword, profile, thumb, photo, flags);
    }

    // ---- chat-jobs: chat rooms and attachments (stub.ChatServer); "smsg" rooms (stub.SettingsServer)

    private ChatServer chat;
    private SettingsServer settings;

    /** The chat (IM) and file (FM) servers of this engine. */
    public synchronized ChatServer chatServer() {
        if (chat == null) chat = new ChatServer(this, data, () -> loggedInUser);
        return chat;
    }

    /** The settings server, which also keeps the single messages (notices, remote control). */
    public synchronized SettingsServer settingsServer() {
        if (settings == null) settings = new SettingsServer(this, data);
        return settings;
    }

    @Implementation
    protected int imSendMsg(long nobj, long requestId, byte[] json) {
        SkvDoc msg = SkvDoc.parse(json);
        if (msg != null && msg.getString("msg", "rid", "").startsWith("smsg")) {
            return settingsServer().sendSingleMessage(loggedInUser, requestId, msg);
        }
        return chatServer().sendMsg(loggedInUser, requestId, json);
    }

    @Implementation
    protected int imGetMsgs(long nobj, long lastId) {
        return chatServer().getMsgs(loggedInUser, lastId, settingsServer());
    }

    @Implementation
    protected int getMyRoomsNParticipants(long nobj, long requestId) {
        return chatServer().getMyRooms(loggedInUser, requestId);
    }

    @Implementation
    protected int imGetAvailFileServerURI(long nobj, long requestId) {
        return chatServer().getFileServerUri(requestId);
    }

    @Implementation
    protected int imCancelAll(long nobj, boolean addToIMQ) {
        chatServer().cancel(ChatServer.IM);
        return OK;
    }

    @Implementation
    protected int fmUploadStream(long nobj, long requestId, String fileName, long size, int quality) {
        return chatServer().upload(requestId, fileName, size);
    }

    @Implementation
    protected int fmDownloadStream(long nobj, long requestId, String url, long size) {
        return chatServer().download(requestId, url);
    }

    @Implementation
    protected int fmCancelAllUpStreams(long nobj, boolean addToFMQ) {
        chatServer().cancel(ChatServer.FM_UP);
        return OK;
    }

    @Implementation
    protected int fmCancelAllDownStreams(long nobj, boolean addToFMQ) {
        chatServer().cancel(ChatServer.FM_DOWN);
        return OK;
    }

    // ---- more-jobs: logout and saved auth info, account settings, objects stream, privacy text (stub.SettingsServer)

    @Implementation
    protected int uamLogout(long nobj, int type, String simIMEI) {
        int result = settingsServer().logout(loggedInUser, type);
        loggedInUser = null;
        return result;
    }

    @Implementation
    protected int removeAuthInfo(long nobj, boolean deep) {
        return settingsServer().removeAuthInfo(deep);
    }

    @Implementation
    protected int uamUpdateUserAccountTAFIC(long nobj, int weeks, int times) {
        return settingsServer().updateTafic(loggedInUser, weeks, times);
    }

    @Implementation
    protected int uamUpdateObjectCallForwardNumber(long nobj, String targetNumber) {
        return settingsServer().updateCallForward(loggedInUser, targetNumber);
    }

    @Implementation
    protected int uamUpdateObjectRingTone(long nobj, String tone) {
        return settingsServer().updateRingTone(loggedInUser, tone);
    }

    /** The objects document when the key's vers/ol is older than the server's, then the end mark. */
    @Implementation
    protected int uamGetAllStreamData(long nobj, int type, long requestId, byte[] key) {
        if (loggedInUser == null) {
            return FAIL_NO_AUTH_INFO;
        }
        settingsServer().sendObjectsStream(loggedInUser, requestId, key);
        post(l -> l.getAllStreamDataSuccess(engine, requestId, false));
        return OK;
    }

    @Implementation
    protected int uamGetPrivInfoCont(long nobj, int flags, long requestId) {
        return settingsServer().getPrivacyPolicy(requestId);
    }

    // ---- background-jobs: SIP registration and the person look-up (stub.RegistrarServer)

    private RegistrarServer registrar;

    synchronized RegistrarServer registrar() {
        if (registrar == null) registrar = new RegistrarServer(this);
        return registrar;
    }

    @Implementation
    protected int spalRegister(long nobj) {
        return registrar().register();
    }

    @Implementation
    protected int spalUnregister(long nobj) {
        return registrar().unregister();
    }

    @Implementation
    protected int spalGetRegisterState(long nobj) {
        return registrar().registerState().value();
    }

    @Implementation
    protected int spalResetTransport(long nobj) {
        return registrar().resetTransport();
    }

    @Implementation
    protected int uamGetUserAccountInfo(long nobj, int qid, long requestId, String id, String domain, int profileVersion,
                                        int photoVersion, int objectsVersion, int cnumbersVersion, int flags) {
        // The app hands over the person id, its domain, the versions it holds and the parts it asks for.
        return registrar().getUserAccountInfo(data, loggedInUser, qid, requestId, id, profileVersion, photoVersion,
                objectsVersion, cnumbersVersion, flags);
    }
}
