package stub;

import android.os.SystemClock;

import com.melridex.snailphone.SnailPhoneEngine;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for two servers behind the native engine, used by stub.ShadowSnailPhoneEngineImpl:
 * - the SIP registrar (the server config's "sipserver"): spalRegister / spalUnregister /
 *   spalGetRegisterState / spalResetTransport. A registration holds for the expiry the app wrote
 *   to the main config (spal/register_expires.i32) and lapses when nobody renews it in time; time
 *   is the device's elapsed-realtime clock. The registrar's record of who is registered lives
 *   for the test (across the app's restarts) and feeds presence().
 * - the UAM server's person look-up, uamGetUserAccountInfo: by e-mail address, by object name
 *   ("!" + name), by phone number ("." + number from the call screen; the bare caller id of a
 *   cellular call for the caller card, whose answer marks the matched number with the caller id's
 *   4-digit position in the request), or null for the account logged in. Persons are the "user.*"
 *   sections of the data file; their numbers are the "cnumbers.*" sections (item name = number
 *   type, value = number).
 * Answers come from what the app sends, the config stores and the data file, through the
 * shadow's queue (delivered by iterateProc).
 */
final class RegistrarServer {
    /** Requested parts (the flags argument of uamGetUserAccountInfo). */
    static final int PART_PROFILE = 0x02;
    static final int PART_SMALL_PHOTO = 0x04;
    static final int PART_LARGE_PHOTO = 0x08 | 0x10;
    static final int PART_OBJECTS = 0x20;
    static final int PART_CNUMBERS = 0x40;

    /** What a registrar grants when the request names no expiry. */
    static final int DEFAULT_EXPIRES = 3600;

    private final ShadowSnailPhoneEngineImpl shadow;

    private SnailPhoneEngine.RegisterState state = SnailPhoneEngine.RegisterState.Unregistered;
    private long expiresAt;

    RegistrarServer(ShadowSnailPhoneEngineImpl shadow) {
        this.shadow = shadow;
    }

    /** The registrar's record for the test (across the app's restarts): e-mail -> end of its registration (elapsed realtime). */
    private static Map<String, Long> registrations() {
        return ShadowSnailPhoneEngineImpl.kept("registrations", HashMap::new);
    }

    private String myEmail() {
        return shadow.config(SnailPhoneEngine.ConfigType.User).getString("authinfo", "email_addr", null);
    }

    /**
     * Presence of email, the same in the registrar's and the org's answers: the account logged in
     * on this engine is "on" while its object is; another account while it holds a registration,
     * or while its phone (the SIP stand-in's far end, "phone.&lt;email&gt;") is not logged off
     * ("off"), with the status that phone shows (item "status", default "on").
     */
    static String presence(ShadowSnailPhoneEngineImpl shadow, SkvDoc data, String loggedInUser, String email) {
        if (email.equals(loggedInUser)) {
            return "on".equals(shadow.config(SnailPhoneEngine.ConfigType.User).getString("authinfo", "obj_status", null)) ? "on" : "off";
        }
        Map<String, Long> registrations = registrations();
        synchronized (registrations) {
            Long until = registrations.get(email);
            if (until != null && SystemClock.elapsedRealtime() < until) return "on";
        }
        return "off".equals(data.getString("phone." + email, "answer", "answer")) ? "off"
                : data.getString("phone." + email, "status", "on");
    }

    // ---- SIP registrar

    /** SIP credentials exist once this device's object account is logged in. */
    private boolean isObjectLoggedIn() {
        return "on".equals(shadow.config(SnailPhoneEngine.ConfigType.User).getString("authinfo", "obj_status", null));
    }

    synchronized int register() {
        if (!isObjectLoggedIn()) {
            return ShadowSnailPhoneEngineImpl.FAIL_NO_AUTH_INFO;
        }
        SkvDoc server = shadow.config(SnailPhoneEngine.ConfigType.Server);
        if (server.getString("sipserver", "domain", null) == null && server.getString("sipserver", "realm", null) == null) {
            state = SnailPhoneEngine.RegisterState.Failure;
            shadow.post(l -> l.registerFailure(shadow.engine, SnailPhoneEngine.ErrorType.NoResponse.value(),
                    SnailPhoneEngine.ReasonType.NetworkFailure.value(), 0, "no SIP server"));
            return ShadowSnailPhoneEngineImpl.OK;
        }
        int asked = shadow.config(SnailPhoneEngine.ConfigType.Main).getInt("spal", "register_expires.i32", "i32", 0);
        final int expires = asked > 0 ? asked : DEFAULT_EXPIRES;
        state = state == SnailPhoneEngine.RegisterState.Registered
                ? SnailPhoneEngine.RegisterState.Refreshing : SnailPhoneEngine.RegisterState.Registering;
        final String email = myEmail();
        shadow.post(l -> {
            synchronized (this) {
                state = SnailPhoneEngine.RegisterState.Registered;
                expiresAt = SystemClock.elapsedRealtime() + expires * 1000L;
                Map<String, Long> registrations = registrations();
                synchronized (registrations) {
                    registrations.put(email, expiresAt);
                }
            }
            l.registerSuccess(shadow.engine, expires);
        });
        return ShadowSnailPhoneEngineImpl.OK;
    }

    synchronized int unregister() {
        if (registerState() != SnailPhoneEngine.RegisterState.Registered) {
            return SnailPhoneEngine.RetVal.FailInappropriateState.value();
        }
        state = SnailPhoneEngine.RegisterState.Unregistering;
        final String email = myEmail();
        shadow.post(l -> {
            synchronized (this) {
                state = SnailPhoneEngine.RegisterState.Unregistered;
                Map<String, Long> registrations = registrations();
                synchronized (registrations) {
                    registrations.remove(email);
                }
            }
            l.unregisterSuccess(shadow.engine, 0);
        });
        return ShadowSnailPhoneEngineImpl.OK;
    }

    /** A registration past its expiry has lapsed on the server. */
    synchronized SnailPhoneEngine.RegisterState registerState() {
        if (state == SnailPhoneEngine.RegisterState.Registered && SystemClock.elapsedRealtime() >= expiresAt) {
            state = SnailPhoneEngine.RegisterState.Unregistered;
        }
        return state;
    }

    /** The registration lives on the transport: a new transport needs a new registration. */
    synchronized int resetTransport() {
        if (state == SnailPhoneEngine.RegisterState.Registered) {
            state = SnailPhoneEngine.RegisterState.Unregistered;
        }
        return ShadowSnailPhoneEngineImpl.OK;
    }

    // ---- UAM person look-up

    /** The position of the caller id in a caller-info look-up: the request carries one. */
    static final int CALLER_ID_POSITION = 0;

    /** A caller-info look-up names the caller id alone (dial characters), no e-mail, "!" object or "." prefix. */
    private static boolean isCallerInfoLookUp(String id) {
        return id != null && id.matches("[0-9*#+]+");
    }

    /** The "user.*" section of the person id names, or null. */
    private static String findAccount(SkvDoc data, String loggedInUser, String id) {
        if (id == null || id.isEmpty()) {
            return loggedInUser != null ? "user." + loggedInUser : null;
        }
        if (id.contains("@")) {
            return data.getString("user." + id, "passwd", null) != null ? "user." + id : null;
        }
        String digits = id.startsWith("!") ? null : id.replaceAll("[^0-9]", "");
        for (String section : data.sectionNames()) {
            if (!section.startsWith("user.")) continue;
            if (digits == null) {
                if (id.substring(1).equals(data.getString(section, "obj_name", null))) return section;
                continue;
            }
            String numbers = "cnumbers." + section.substring(5);
            for (String type : data.itemNames(numbers)) {
                String number = data.getString(numbers, type, "").replaceAll("[^0-9]", "");
                if (!digits.isEmpty() && number.equals(digits)) return section;
            }
        }
        return null;
    }

    /**
     * Answers the parts the flags ask for whose version differs from the one the app holds:
     * target, then profile, numbers, objects and photo. An unknown person is NotFound.
     */
    int getUserAccountInfo(SkvDoc data, String loggedInUser, int qid, long rid, String id,
                           int profileVersion, int photoVersion, int objectsVersion, int cnumbersVersion, int flags) {
        final String account = findAccount(data, loggedInUser, id);
        if (account == null) {
            shadow.post(l -> l.getUserAccountInfoFailure(shadow.engine, qid, rid, SnailPhoneEngine.ErrorType.Protocol.value(),
                    SnailPhoneEngine.ReasonType.NotFound.value(), "Not found"));
            return ShadowSnailPhoneEngineImpl.OK;
        }
        final String email = account.substring(5);
        final String realm = data.getString("org", "sip_realm", null);
        final int port = data.getInt("org", "sip_port", "u16", 5060);
        final int version = data.getInt(account, "version", "u32", 1);
        final String objName = data.getString(account, "obj_name", null);
        shadow.post(l -> l.getUserAccountInfoTargetDetermined(shadow.engine, qid, rid, email, realm, objName != null ? 1 : 0));

        if ((flags & PART_PROFILE) != 0 && profileVersion != version) {
            SkvDoc profile = new SkvDoc();
            profile.set("up", "e", "s", email);
            for (String item : data.itemNames(account)) {
                if (item.equals("passwd") || item.equals("obj_name") || item.equals("version") || item.equals("photo")) continue;
                data.copy(account, item, profile, "up");
            }
            byte[] doc = profile.toBytes();
            shadow.post(l -> l.getUserAccountInfoProfileSuccess(shadow.engine, qid, rid, version, doc));
        }
        if ((flags & PART_CNUMBERS) != 0 && cnumbersVersion != version) {
            String numbers = "cnumbers." + email;
            // The caller-info look-up (a bare caller id) is told apart from the call screen's
            // look-up by number ("." + number): its answer marks the number the caller id matched
            // with the caller id's 4-digit position in the request before it, and as no version
            // of the person's numbers (0), the next look-up by e-mail gets them plain again.
            final boolean callerInfo = isCallerInfoLookUp(id);
            SkvDoc cnumbers = new SkvDoc();
            int index = 0;
            for (String type : data.itemNames(numbers)) {
                String section = Integer.toString(index++);
                String number = data.getString(numbers, type, "");
                if (callerInfo && number.replaceAll("[^0-9]", "").equals(id.replaceAll("[^0-9]", ""))) {
                    number = String.format(java.util.Locale.ROOT, "%04d", CALLER_ID_POSITION) + number;
                }
                cnumbers.set(section, "type", "s", type);
                cnumbers.set(section, "title", "s", "");
                cnumbers.set(section, "cnumber", "s", number);
            }
            byte[] doc = index > 0 ? cnumbers.toBytes() : null;
            final int answered = callerInfo ? 0 : version;
            shadow.post(l -> l.getUserAccountInfoCNumbersSuccess(shadow.engine, qid, rid, answered, doc));
        }
        if ((flags & PART_OBJECTS) != 0 && objectsVersion != version && objName != null) {
            SkvDoc objects = new SkvDoc();
            objects.set(objName, "status", "s", presence(shadow, data, loggedInUser, email));
            byte[] doc = objects.toBytes();
            shadow.post(l -> l.getUserAccountInfoObjectsSuccess(shadow.engine, qid, rid, version, doc));
        }
        byte[] photo = data.getBlob(account, "photo");
        if ((flags & (PART_SMALL_PHOTO | PART_LARGE_PHOTO)) != 0 && photoVersion != version && photo != null) {
            byte[] small = (flags & PART_SMALL_PHOTO) != 0 ? photo : null;
            byte[] large = (flags & PART_LARGE_PHOTO) != 0 ? photo : null;
            shadow.post(l -> l.getUserAccountInfoPhotoSuccess(shadow.engine, qid, rid, version, small, large));
        }
        return ShadowSnailPhoneEngineImpl.OK;
    }
}
