package stub;

import com.melridex.snailphone.SnailPhoneEngine;
import com.melridex.snailphone.SnailPhoneEngine.CallState;
import com.melridex.snailphone.SnailPhoneEngine.CallUpdateType;
import com.melridex.snailphone.SnailPhoneEngine.ConfigType;
import com.melridex.snailphone.SnailPhoneEngine.ErrorType;
import com.melridex.snailphone.SnailPhoneEngine.MediaEngineControlType;
import com.melridex.snailphone.SnailPhoneEngine.MediaEngineState;
import com.melridex.snailphone.SnailPhoneEngine.ReasonType;
import com.melridex.snailphone.SnailPhoneEngine.RegisterState;
import com.melridex.snailphone.SnailPhoneEngine.RetVal;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the call side of the native engine and the servers and phones behind it, used by
 * stub.ShadowSnailPhoneEngineImpl:
 * - the SIP proxy (the server config's "sipserver", a B2BUA when the data says so): prepares and
 *   sends invites, routes them to the org's users by object name or number, to the PSTN gateway
 *   by prefix (a B2BUA first takes off the prefix of the external server it stands for), answers hold/unhold updates, blind transfers (REFER) and hang-ups, and delivers
 *   the calls other users place to this device while it is registered; for the account called it
 *   applies the call forward, do-not-disturb and allowed times set through stub.SettingsServer;
 *   an extension no account has is answered NoTargetUserAccount; a B2BUA also acts on the digits
 *   "*8<number>#" (attended transfer, added call; "0" joins, "#" drops) and its far ends can move
 *   a call to another number with a REFER to this device (refer); "*80000<extension>#" (mobile
 *   transfer) and an account's forward "smt..." (answer on the mobile) keep the far end waiting
 *   for the account once this device's leg closes, until the account's mobile calls the safe
 *   number (callFromMobile, the phone dialer's call the host hands on);
 * - the far ends: each user's phone rings, then answers, is busy, declines, rings out or is
 *   logged off, as its "phone.<email>" section says; it hears DTMF, mute, music on hold and the
 *   decline message;
 * - the media engine's call session (meControl): runs and stops the call stream (stopped while the
 *   call is held), and records the call into a WAV file at the path the app gives; an invite the
 *   engine prepared and drops (removeInvitePrepared) fails and ends as a failed call does;
 * - the UAM server's missed calls (calls to this account while it was not registered, and the
 *   "missed.*" sections of the data file), kept until confirmed; the engine hands a device each one
 *   once (getMissedCalls); and the object's decline-message index.
 * Callbacks go through the shadow's queue in the order the engine gives them; the far ends act
 * after the "sip" section's delays, counted in iterateProc passes (100 ms each, the manager's
 * iteration period).
 */
public final class SipServer {
    static final int TICK_MS = 100;
    private static final int RX_PACKETS_PER_SECOND = 50;
    private static final int SAMPLE_RATE = 8000;

    /** One call as the engine and the far end see it. */
    public static final class Call {
        final int sid;
        final boolean incoming;
        /** The far end: "user.<email>" section, or null for a PSTN number. */
        final String account;
        final String peerId;
        final String peerDomain;
        final int peerPort;
        final long msg;
        CallState state;
        /** Its end is queued. */
        boolean ending;
        boolean released;
        boolean held;
        boolean streamPrepared;
        final StringBuilder digits = new StringBuilder();
        /** The B2BUA's digit action being typed ("*8..."). */
        final StringBuilder command = new StringBuilder();
        int declineMessage = -1;
        String transferredTo;
        String musicOnHold;
        /** A B2BUA's attended transfer or added call (DTMF *8<number>#): the target, and its state. */
        String consulting;
        boolean consultAnswered;
        boolean conference;
        /** Why the server did not hand this call to the callee (do-not-disturb, allowed times), or null. */
        String refusal;
        /** The number the callee's call forward sent the call to, or null. */
        String forwardedTo;
        /** The account ("user.<email>") a B2BUA keeps the far end waiting for, to be picked up from its mobile (callFromMobile), or null. */
        String waitingFor;

        Call(int sid, boolean incoming, String account, String peerId, String peerDomain, int peerPort, long msg) {
            this.sid = sid;
            this.incoming = incoming;
            this.account = account;
            this.peerId = peerId;
            this.peerDomain = peerDomain;
            this.peerPort = peerPort;
            this.msg = msg;
        }

        public int sid() { return sid; }
        /** The far end's id as dialed or as it calls from. */
        public String peer() { return peerId; }
        /** The DTMF digits the far end heard. */
        public synchronized String digits() { return digits.toString(); }
        /** Whether the far end is put on hold. */
        public boolean isHeld() { return held; }
        /** The decline message the far end heard (0-6), or -1. */
        public int declineMessage() { return declineMessage; }
        /** Where the far end went on a blind transfer, or null. */
        public String transferredTo() { return transferredTo; }
        /** The clip the far end hears instead of this side (music on hold, record notice), or null. */
        public String musicOnHold() { return musicOnHold; }
        /** The third party this side calls through the B2BUA (attended transfer, added call), once it answered, or null. */
        public synchronized String consultingWith() { return consultAnswered ? consulting : null; }
        /** Whether the far end, this side and the added call talk together. */
        public synchronized boolean isConference() { return conference; }
        /** Why the server refused to hand the call on ("Do Not Disturb", "...(tafic)"), or null. */
        public String refusal() { return refusal; }
        /** Where the callee's call forward sent the call, or null. */
        public String forwardedTo() { return forwardedTo; }
    }

    private final ShadowSnailPhoneEngineImpl shadow;
    private final SkvDoc data;

    private final Map<Integer, Call> calls = new LinkedHashMap<>();
    private final Map<Long, Map<String, String>> headers = new HashMap<>();
    private final List<long[]> timers = new ArrayList<>();
    private final List<Runnable> timerTasks = new ArrayList<>();
    private long tick;
    private int nextSid = 1;
    private long nextMsg = 1000;
    private int preparedSid;
    private int prepareRetVal = ShadowSnailPhoneEngineImpl.OK;

    /** The call whose stream runs, 0 for none; the capturer's mute and the recording. */
    private int mediaSid;
    /** The stream of mediaSid is stopped while the call is held. */
    private boolean mediaPaused;
    private boolean muted;
    private RandomAccessFile recording;
    private long recordingStartMs;
    private int declineMsgIdx;
    /**
     * The UAM server's missed calls, from the data file once per test (kept across the app's restarts):
     * callee, caller, time and the server's sequence number (cseq) of the call.
     */
    private final List<String[]> missedCalls;
    /** The cseq of the last missed call the server kept. */
    private final long[] lastMissedCseq;

    SipServer(ShadowSnailPhoneEngineImpl shadow, SkvDoc data) {
        this.shadow = shadow;
        this.data = data;
        lastMissedCseq = ShadowSnailPhoneEngineImpl.kept("missed.cseq", () -> new long[1]);
        missedCalls = ShadowSnailPhoneEngineImpl.kept("missed", () -> {
            List<String[]> missed = new ArrayList<>();
            long now = System.currentTimeMillis() / 1000;
            for (String section : data.sectionNames()) {
                if (section.startsWith("missed.")) {
                    String from = data.getString(section, "from", null);
                    missed.add(new String[]{data.getString(section, "to", null), from,
                            Long.toString(now - data.getInt(section, "ago", "u32", 0)), Long.toString(++lastMissedCseq[0])});
                }
            }
            return missed;
        });
    }

    // ---- time: one tick per iterateProc

    /** Runs the far ends' actions that are due; called at the start of every iterateProc. */
    void tick() {
        List<Runnable> due = new ArrayList<>();
        synchronized (this) {
            tick++;
            for (int i = 0; i < timers.size(); ) {
                if (timers.get(i)[0] <= tick) {
                    timers.remove(i);
                    due.add(timerTasks.remove(i));
                } else {
                    i++;
                }
            }
            if (mediaSid != 0 && !mediaPaused && tick % (1000 / TICK_MS) == 0) {
                final int sid = mediaSid;
                shadow.post(l -> l.mediaEngineRxStatistics(shadow.engine, "Call", sid, RX_PACKETS_PER_SECOND, 0, 0));
            }
        }
        for (Runnable task : due) {
            task.run();
        }
    }

    private void after(int ms, Runnable task) {
        timers.add(new long[]{tick + Math.max(1, ms / TICK_MS)});
        timerTasks.add(task);
    }

    private int sipDelay(String item, int def) {
        return data.getInt("sip", item, "u32", def);
    }

    // ---- who is who

    private String myEmail() {
        return shadow.config(ConfigType.User).getString("authinfo", "email_addr", null);
    }

    private String myObjName() {
        return shadow.config(ConfigType.User).getString("authinfo", "obj_name", null);
    }

    /** This device's registration, as the engine's registrar client holds it. */
    private boolean isRegistered() {
        return shadow.engine.spalGetRegisterState() == RegisterState.Registered;
    }

    private boolean isOwnDomain(String domain) {
        return domain == null || domain.isEmpty() || domain.equals(data.getString("org", "sip_realm", null))
                || domain.equals(data.getString("org", "sip_domain", null));
    }

    /** The "user.*" section whose object name or one of whose numbers ("cnumbers.*") is id, or null. */
    private String findUser(String id) {
        String digits = id.replaceAll("[^0-9]", "");
        for (String section : data.sectionNames()) {
            if (!section.startsWith("user.")) continue;
            if (id.equals(data.getString(section, "obj_name", null))) return section;
            if (digits.isEmpty() || !digits.equals(id)) continue;
            String numbers = "cnumbers." + section.substring(5);
            for (String type : data.itemNames(numbers)) {
                if (digits.equals(data.getString(numbers, type, "").replaceAll("[^0-9]", ""))) return section;
            }
        }
        return null;
    }

    /** How a far end's phone takes a call: answer, busy, decline, none (rings out) or off. */
    private String answerMode(String account) {
        String section = account != null ? "phone." + account.substring(5) : "phone.pstn";
        return data.getString(section, "answer", "answer");
    }

    /** An item of the account's settings as SettingsServer keeps it (a string, or a number in the data file), or -1. */
    private int setting(String account, String item) {
        String value = data.getString(account, item, null);
        if (value == null) return data.getInt(account, item, "u32", -1);
        try {
            return (int) Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Why the server does not hand a call on to the account "user.<email>": do-not-disturb (bit 7
     * of its tw), or a day or a time outside its allowed times (tw: Mon 0x40 ... Sun 0x01; tt:
     * start hour, start minute, end hour, end minute, an equal start and end being all day, a
     * start after the end spanning midnight). An account that never set its times takes calls.
     * Null when the call goes through.
     */
    private String refusal(String account) {
        int weeks = setting(account, "tw");
        if (weeks < 0) return null;
        if ((weeks & 0x80) != 0) return "Do Not Disturb";
        int times = Math.max(setting(account, "tt"), 0);
        int start = (times >>> 24) * 60 + ((times >> 16) & 0xFF);
        int end = ((times >> 8) & 0xFF) * 60 + (times & 0xFF);
        java.util.Calendar now = java.util.Calendar.getInstance();
        int day = now.get(java.util.Calendar.DAY_OF_WEEK);
        int minute = now.get(java.util.Calendar.HOUR_OF_DAY) * 60 + now.get(java.util.Calendar.MINUTE);
        if (minute < end && end < start && --day == 0) day = 7;   // the window began the day before
        int dayBit = day == java.util.Calendar.SUNDAY ? 1 : 1 << (8 - day);
        boolean inTime = start == end || (start < end ? start <= minute && minute < end : minute >= start || minute < end);
        return (weeks & dayBit) == 0 || !inTime ? "Temporarily not available (tafic)" : null;
    }

    /** The number the account "user.<email>" forwards its calls to ("objects.<email>" fwd_num), or null. */
    private String forward(String account) {
        String number = account == null ? null : data.getString("objects." + account.substring(5), "fwd_num", null);
        return number == null || number.isEmpty() || number.startsWith("smt") ? null : number;
    }

    /**
     * The target of the account's answer on the mobile (fwd_num "smt&lt;target&gt;": "0000&lt;extension&gt;"
     * for the pickup through the safe number, or a number), which a B2BUA applies to the call
     * ringing this device when the device closes it; null when none is set.
     */
    private String mobileAnswer(String account) {
        String number = data.getString("objects." + account.substring(5), "fwd_num", "");
        return number.startsWith("smt") ? number.substring(3) : null;
    }

    private boolean isB2bua() {
        return data.getBoolean("sip", "b2bua", false);
    }

    /** A new SIP message; a B2BUA marks each of its messages with X-FS-Support. */
    private long newMessage() {
        long msg = nextMsg++;
        Map<String, String> h = new HashMap<>();
        if (isB2bua()) {
            h.put("X-FS-Support", "hold,refer,dtmf-xfer");
        }
        headers.put(msg, h);
        return msg;
    }

    private synchronized Call call(int sid) {
        if (sid == SnailPhoneEngine.SID.Latest.value()) {
            sid = preparedSid;
        }
        return calls.get(sid);
    }

    /**
     * A B2BUA takes the prefix of an external SIP server it stands for ("L" or "F" and two digits,
     * SnailPhoneConfig.getExternalSipServer) off a target and routes the rest.
     */
    private String routed(String target) {
        return isB2bua() && target.matches("[LF][0-9]{2}.+") ? target.substring(3) : target;
    }

    private static boolean isOver(Call call) {
        return call.ending || call.state == CallState.Terminating || call.state == CallState.Terminated;
    }

    // ---- outgoing calls

    synchronized int prepareInvite(String target, String domain, int port, String transport) {
        if (!"on".equals(shadow.config(ConfigType.User).getString("authinfo", "obj_status", null))) {
            prepareRetVal = ShadowSnailPhoneEngineImpl.FAIL_NO_AUTH_INFO;
            return SnailPhoneEngine.SID.Invalid.value();
        }
        if (target == null || target.isEmpty()) {
            prepareRetVal = ShadowSnailPhoneEngineImpl.FAIL;
            return SnailPhoneEngine.SID.Invalid.value();
        }
        String account = isOwnDomain(domain) ? findUser(routed(target)) : null;
        Call call = new Call(nextSid++, false, account, target, domain, port, newMessage());
        call.state = CallState.InvitePrepared;
        calls.put(call.sid, call);
        preparedSid = call.sid;
        prepareRetVal = ShadowSnailPhoneEngineImpl.OK;
        return call.sid;
    }

    synchronized int retValForPrepareInvite() {
        return prepareRetVal;
    }

    /**
     * The engine drops an invite it prepared and never sent: the call fails (Request Terminated)
     * and ends with the callbacks of any failed call.
     */
    synchronized int removeInvitePrepared(int sid) {
        Call call = calls.get(sid);
        if (call == null || call.state != CallState.InvitePrepared || call.ending) {
            return RetVal.FailInappropriateState.value();
        }
        fail(call, ErrorType.Failure, ReasonType.RequestTerminated, "Request Terminated");
        return ShadowSnailPhoneEngineImpl.OK;
    }

    /** sid may be SID.Latest, the invite prepared last; the related sid is not a transfer here. */
    int invite(int sid, int relatedSid, boolean video) {
        final Call call = call(sid);
        synchronized (this) {
            if (call == null || call.state != CallState.InvitePrepared || call.ending) {
                return RetVal.FailInappropriateState.value();
            }
            if (!isRegistered()) {
                return RetVal.FailInappropriateState.value();
            }
            call.state = CallState.Inviting;
        }
        shadow.post(l -> l.callInviting(shadow.engine, call.sid, call.msg, call.peerId, 1));

        // The callee's server first applies its call forward, then its do-not-disturb and allowed times.
        String forward = forward(call.account);
        String refusal = call.account != null && forward == null ? refusal(call.account) : null;
        String mode = answerMode(forward != null ? null : call.account);
        String gateway = data.getString("sip", "gateway_prefix", null);
        boolean toMyself = call.peerId.equals(myObjName())
                || (call.account != null && call.account.equals("user." + myEmail()));
        boolean reachable = call.account != null
                || (gateway != null && !gateway.isEmpty() && routed(call.peerId).startsWith(gateway))
                || !isOwnDomain(call.peerDomain);
        synchronized (this) {
            if (toMyself) {
                fail(call, ErrorType.Failure, ReasonType.Unknown, "Call Myself");
            } else if (!reachable) {
                // No account has this extension in the org (a domain the proxy cannot reach is not tried).
                fail(call, ErrorType.Protocol, ReasonType.NoTargetUserAccount, "No Target User Account");
            } else if (refusal != null) {
                call.refusal = refusal;
                fail(call, ErrorType.Protocol, refusal.startsWith("Do Not") ? ReasonType.DoNotDisturb
                        : ReasonType.TemporarilyNotAvailable, refusal);
            } else if (mode.equals("off")) {
                fail(call, ErrorType.Protocol, ReasonType.TemporarilyNotAvailable, "Temporarily not available (logoff)");
            } else {
                call.forwardedTo = forward;
                // The far end's phone takes alert_ms to answer the invite: busy, or ringing.
                proceed(call);
                after(sipDelay("alert_ms", 300), () -> alert(call, mode));
            }
        }
        return ShadowSnailPhoneEngineImpl.OK;
    }

    private synchronized void alert(Call call, String mode) {
        if (isOver(call)) return;
        if (mode.equals("busy")) {
            fail(call, ErrorType.Protocol, ReasonType.Busy, "Busy Here");
            return;
        }
        shadow.post(l -> l.callRinging(shadow.engine, call.sid, call.msg, false));
        if (mode.equals("decline")) {
            after(sipDelay("ring_ms", 1500), () -> {
                synchronized (this) {
                    if (!isOver(call) && call.state == CallState.Inviting) fail(call, ErrorType.Protocol, ReasonType.Declined, "Decline");
                }
            });
        } else if (mode.equals("answer")) {
            after(sipDelay("ring_ms", 1500), () -> farEndAnswers(call));
        }
        after(sipDelay("no_answer_ms", 30000), () -> {
            synchronized (this) {
                if (!isOver(call) && call.state == CallState.Inviting) fail(call, ErrorType.NoResponse, ReasonType.TimedOut, "Request Timeout");
            }
        });
    }

    private void proceed(Call call) {
        int port = call.peerPort > 0 ? call.peerPort : data.getInt("org", "sip_port", "u16", 5060);
        String domain = call.peerDomain != null ? call.peerDomain : data.getString("org", "sip_realm", null);
        shadow.post(l -> l.callProceeding(shadow.engine, call.sid, call.msg, domain, port, false));
    }

    /** The invite failed at the far end or on the way: failure, then the call ends. */
    private void fail(Call call, ErrorType errorType, ReasonType reasonType, String detail) {
        shadow.post(l -> l.callFailure(shadow.engine, call.sid, errorType.value(), reasonType.value(), detail));
        end(call);
    }

    /**
     * Queues the end of a call that the far end or the network ends: terminating, terminated,
     * released. While callTerminating is delivered the call still shows the state it had, so the
     * app can tell an unanswered call from a talking one.
     */
    private void end(Call call) {
        call.ending = true;
        shadow.post(l -> {
            l.callTerminating(shadow.engine, call.sid);
            synchronized (this) {
                call.state = CallState.Terminating;
            }
        });
        finish(call);
    }

    private void finish(Call call) {
        shadow.post(l -> {
            synchronized (this) {
                call.state = CallState.Terminated;
            }
            l.callTerminated(shadow.engine, call.sid);
        });
        shadow.post(l -> {
            synchronized (this) {
                call.released = true;
                if (mediaSid == call.sid) stopMedia();
            }
            l.callReleased(shadow.engine, call.sid);
        });
    }

    private void farEndAnswers(Call call) {
        synchronized (this) {
            if (isOver(call) || call.state != CallState.Inviting) return;
        }
        connect(call);
    }

    /** 200 OK on an invite: connected, then the stream is prepared. */
    private void connect(Call call) {
        long msg;
        synchronized (this) {
            msg = newMessage();
        }
        shadow.post(l -> {
            synchronized (this) {
                if (isOver(call)) return;
                call.state = CallState.Connected;
            }
            l.callConnected(shadow.engine, call.sid, msg, 0);
        });
        shadow.post(l -> {
            synchronized (this) {
                if (isOver(call)) return;
                call.streamPrepared = true;
            }
            l.callStreamPrepared(shadow.engine, call.sid);
        });
    }

    // ---- incoming calls

    /**
     * The far end of account "user.<email>" calls this device's object. Returns the call's sid,
     * or 0 when this device is not registered: the server then keeps a missed call. A call this
     * account forwards or refuses (do-not-disturb, allowed times) never reaches the device: its
     * sid is returned released, with forwardedTo or refusal set.
     */
    public int callFrom(String email) {
        String account = "user." + email;
        String objName = data.getString(account, "obj_name", null);
        String realm = data.getString("org", "sip_realm", null);
        int port = data.getInt("org", "sip_port", "u16", 5060);
        String me = "user." + myEmail();
        String forward = forward(me);
        String refusal = forward == null ? refusal(me) : null;
        if (forward != null || refusal != null) {
            // The server forwards the call, or refuses it for the callee, without ringing this device.
            synchronized (this) {
                Call call = new Call(nextSid++, true, account, objName, realm, port, newMessage());
                call.forwardedTo = forward;
                call.refusal = refusal;
                call.state = CallState.Terminated;
                call.released = true;
                calls.put(call.sid, call);
                return call.sid;
            }
        }
        synchronized (this) {
            if (!isRegistered()) {
                missedCalls.add(new String[]{myEmail(), email, Long.toString(System.currentTimeMillis() / 1000),
                        Long.toString(++lastMissedCseq[0])});
                return 0;
            }
        }
        final Call call;
        synchronized (this) {
            call = new Call(nextSid++, true, account, objName, realm, port, newMessage());
            call.state = CallState.Invited;
            calls.put(call.sid, call);
        }
        String from = "\"" + data.getString(account, "n", objName) + "\" <sip:" + objName + "@" + realm + ":" + port + ">";
        String to = "<sip:" + myObjName() + "@" + realm + ">";
        shadow.post(l -> {
            RetVal answer = l.callInvited(shadow.engine, call.sid, call.msg, 0, from, to, 1);
            if (answer.isFail()) {
                synchronized (this) {
                    if (!isOver(call)) end(call);
                }
            }
        });
        synchronized (this) {
            after(sipDelay("no_answer_ms", 30000), () -> {
                synchronized (this) {
                    if (call.state != CallState.Invited || call.ending) return;
                    shadow.post(l -> l.callCancelled(shadow.engine, call.sid));
                    end(call);
                }
            });
        }
        return call.sid;
    }

    synchronized int acceptCall(int sid) {
        Call call = calls.get(sid);
        if (call == null || !call.incoming || call.state != CallState.Invited) {
            return RetVal.FailInappropriateState.value();
        }
        connect(call);
        return ShadowSnailPhoneEngineImpl.OK;
    }

    /** The far end of a call hangs up (BYE, or CANCEL while it still rings). */
    public synchronized void hangUp(int sid) {
        Call call = calls.get(sid);
        if (call == null || isOver(call)) return;
        if (call.state == CallState.Invited) {
            shadow.post(l -> l.callCancelled(shadow.engine, call.sid));
        }
        end(call);
    }

    /**
     * The far end moves a talking call to another number of the org: it sends this device a REFER
     * (target, the org's realm and SIP port; UDP), and this device calls the target itself.
     */
    public void refer(int sid, String target) {
        synchronized (this) {
            Call call = calls.get(sid);
            if (call == null || isOver(call) || call.state != CallState.Connected) return;
        }
        String realm = data.getString("org", "sip_realm", null);
        int port = data.getInt("org", "sip_port", "u16", 5060);
        shadow.post(l -> l.callReferRequested(shadow.engine, sid, target, realm, port, null));
    }

    /**
     * The phone's own dialer calls number over the cellular network from this account's mobile
     * (the host hands such calls here). The safe number (the server's sncc, or the account's office
     * line legf) reaches the B2BUA, which connects the mobile (legm) with the far end waiting for
     * this account (callFromMobile returns true); any other number is not this server's.
     */
    public synchronized boolean callFromMobile(String number) {
        String numbers = "cnumbers." + myEmail();
        String dialed = number.replaceAll("[^0-9]", "");
        String sncc = shadow.config(ConfigType.Server).getString("sipserver", "sncc", "").replaceAll("[^0-9]", "");
        if (dialed.isEmpty() || !(dialed.equals(sncc) || dialed.equals(data.getString(numbers, "legf", "").replaceAll("[^0-9]", "")))) {
            return false;
        }
        for (Call call : calls.values()) {
            if (!("user." + myEmail()).equals(call.waitingFor)) continue;
            call.waitingFor = null;
            if (call.incoming) call.forwardedTo = data.getString(numbers, "legm", null);
            else call.transferredTo = data.getString(numbers, "legm", null);
            return true;
        }
        return false;
    }

    // ---- this side ends a call

    /**
     * Hang-up, cancel or decline. A declined caller hears the decline message this object chose
     * on a B2BUA, unless the account answers on the mobile (mobileAnswer): the caller then goes
     * to that number, or waits for the pickup. A far end that waits for an account (this or a
     * mobile transfer) stays with the B2BUA until the pickup, or no_answer_ms. A call already
     * ending cannot be closed again.
     */
    synchronized int closeCall(int sid) {
        Call call = calls.get(sid);
        if (call == null || call.released) {
            return RetVal.FailInvalidSessionID.value();
        }
        if (call.state == CallState.Terminating || call.state == CallState.Terminated) {
            return RetVal.FailInappropriateState.value();
        }
        if (call.state == CallState.InvitePrepared) {
            call.state = CallState.Terminated;
            call.released = true;
            return ShadowSnailPhoneEngineImpl.OK;
        }
        if (call.incoming && call.state == CallState.Invited && isB2bua()) {
            String mobile = mobileAnswer("user." + myEmail());
            if (mobile == null) call.declineMessage = declineMsgIdx;
            else if (mobile.startsWith("0000")) call.waitingFor = findUser(mobile.substring(4));
            else call.forwardedTo = mobile;
        }
        synchronized (call) {
            if (call.consultAnswered) call.transferredTo = call.consulting;
        }
        if (call.waitingFor != null) {
            after(sipDelay("no_answer_ms", 30000), () -> {
                synchronized (this) {
                    call.waitingFor = null;   // nobody picked it up: the far end gives up
                }
            });
        }
        call.ending = true;
        call.state = CallState.Terminating;
        shadow.post(l -> l.callTerminating(shadow.engine, call.sid));
        finish(call);
        return ShadowSnailPhoneEngineImpl.OK;
    }

    // ---- hold / unhold

    /** Our re-INVITE: updating (the app may add headers), ready, stream updated, done. */
    synchronized int updateCall(int sid, int type) {
        Call call = calls.get(sid);
        if (call == null || call.state != CallState.Connected) {
            return RetVal.FailInappropriateState.value();
        }
        long msg = newMessage();
        boolean hold = type == CallUpdateType.CallHoldInactive.value() || type == CallUpdateType.CallHoldSendOnly.value()
                || type == CallUpdateType.CallMOH.value();
        boolean unhold = type == CallUpdateType.CallUnhold.value();
        shadow.post(l -> l.callUpdating(shadow.engine, sid, msg));
        shadow.post(l -> {
            synchronized (this) {
                if (hold) call.held = true;
                if (unhold) call.held = false;
            }
            l.callUpdateReady(shadow.engine, sid, type, false);
        });
        if (hold || unhold) {
            shadow.post(l -> l.callStreamUpdated(shadow.engine, sid, type, false));
            // The held stream goes inactive: the media engine stops it, and starts it again on unhold.
            shadow.post(l -> {
                MediaEngineState state;
                synchronized (this) {
                    if (mediaSid != sid || mediaPaused == hold) return;
                    mediaPaused = hold;
                    state = hold ? MediaEngineState.Stopped : MediaEngineState.Started;
                }
                l.mediaEngineStateChange(shadow.engine, "Call", sid, state);
            });
        }
        shadow.post(l -> l.callUpdateDone(shadow.engine, sid, type, false));
        return ShadowSnailPhoneEngineImpl.OK;
    }

    // ---- blind transfer

    /**
     * REFER: the far end accepts, calls the target and reports through NOTIFY: 100, then 200 once
     * the target answers, or the target's failure code (after which a B2BUA hangs up this leg).
     */
    synchronized int referCall(int sid, String target, String domain, int port, String transport) {
        Call call = calls.get(sid);
        if (call == null || call.state != CallState.Connected) {
            return RetVal.FailInappropriateState.value();
        }
        if (!isB2bua() && call.account == null) {
            shadow.post(l -> l.callReferFailure(shadow.engine, sid, ErrorType.Protocol.value(),
                    ReasonType.Forbidden.value(), "Forbidden"));
            return ShadowSnailPhoneEngineImpl.OK;
        }
        shadow.post(l -> l.callReferAccepted(shadow.engine, sid));
        shadow.post(l -> l.callReferNotified(shadow.engine, sid, 100));
        String account = isOwnDomain(domain) ? findUser(target) : null;
        String mode = answerMode(account);
        int code;
        if (account == null || ("user." + myEmail()).equals(account)) {
            code = 404;
        } else if (mode.equals("busy")) {
            code = 486;
        } else if (mode.equals("off")) {
            code = 480;
        } else if (mode.equals("decline")) {
            code = 603;
        } else if (mode.equals("none")) {
            code = 408;
        } else {
            code = 200;
        }
        int delay = code == 404 || code == 486 || code == 480 ? TICK_MS : sipDelay(code == 408 ? "no_answer_ms" : "ring_ms", 1500);
        after(delay, () -> {
            synchronized (this) {
                if (call.state != CallState.Connected) return;
                if (code == 200) call.transferredTo = target;
            }
            shadow.post(l -> l.callReferNotified(shadow.engine, sid, code));
            // A B2BUA took the far end over with the REFER: when the target fails, it ends this
            // device's leg (BYE, a pass after the NOTIFY) and keeps the far end to itself.
            if (code != 200 && isB2bua()) {
                synchronized (this) {
                    after(TICK_MS, () -> {
                        synchronized (this) {
                            if (!isOver(call)) end(call);
                        }
                    });
                }
            }
        });
        return ShadowSnailPhoneEngineImpl.OK;
    }

    // ---- DTMF and message headers

    synchronized int sendDtmf(int sid, int code, int duration) {
        Call call = calls.get(sid);
        if (call == null || call.state != CallState.Connected) {
            return RetVal.FailInappropriateState.value();
        }
        hear(call, code);
        return ShadowSnailPhoneEngineImpl.OK;
    }

    private void hear(Call call, int code) {
        char digit = code == 10 ? '*' : code == 11 ? '#' : (char) ('0' + code);
        synchronized (call) {
            call.digits.append(digit);
        }
        if (isB2bua()) b2buaDigit(call, digit);
    }

    /**
     * The digit actions a B2BUA advertises with "dtmf-xfer": "*8<number>#" holds the far end and
     * calls the number for this side (attended transfer, or an added call); while that call is
     * on, "0" joins the three and "#" drops the added call, back to the far end. When this side
     * hangs up after the number answered, the far end stays with it (the transfer completes).
     */
    private void b2buaDigit(Call call, char digit) {
        synchronized (call) {
            if (call.consulting != null) {
                if (digit == '0') {
                    call.conference = true;
                } else if (digit == '#') {
                    call.consulting = null;
                    call.consultAnswered = false;
                    call.conference = false;
                }
                return;
            }
        }
        StringBuilder command = call.command;
        command.append(digit);
        String typed = command.toString();
        if (typed.matches("\\*8[0-9]+#")) {
            command.setLength(0);
            consult(call, typed.substring(2, typed.length() - 1));
        } else if (!typed.matches("\\*(8[0-9]*)?")) {
            command.setLength(0);
            if (digit == '*') command.append(digit);
        }
    }

    /** The B2BUA's call to the number of "*8<number>#": answered after alert and ring, unless that phone does otherwise. */
    private void consult(Call call, String target) {
        // "0000<extension>" (the mobile transfer): the far end waits for that account, whose
        // mobile picks it up through the safe number once this side hangs up.
        String waiter = target.startsWith("0000") ? findUser(target.substring(4)) : null;
        if (waiter != null) {
            synchronized (this) {
                call.waitingFor = waiter;
            }
            return;
        }
        String account = findUser(routed(target));
        String gateway = data.getString("sip", "gateway_prefix", null);
        boolean reachable = (account != null && !account.equals("user." + myEmail()))
                || (account == null && gateway != null && !gateway.isEmpty() && routed(target).startsWith(gateway));
        String forward = forward(account);
        boolean answers = reachable && (forward != null || refusal(account) == null)
                && answerMode(forward != null ? null : account).equals("answer");
        synchronized (call) {
            call.consulting = target;
            call.consultAnswered = false;
            call.conference = false;
        }
        after(answers ? sipDelay("alert_ms", 300) + sipDelay("ring_ms", 1500) : sipDelay("alert_ms", 300), () -> {
            synchronized (call) {
                if (!target.equals(call.consulting)) return;
                if (answers) {
                    call.consultAnswered = true;
                } else {
                    call.consulting = null;   // back to the far end
                    call.conference = false;
                }
            }
        });
    }

    synchronized int addHeader(long msg, String header, String value) {
        Map<String, String> h = headers.get(msg);
        if (h == null) {
            return RetVal.FailInvalidObject.value();
        }
        h.put(header, value);
        return ShadowSnailPhoneEngineImpl.OK;
    }

    synchronized String header(long msg, String header) {
        Map<String, String> h = headers.get(msg);
        return h != null ? h.get(header) : null;
    }

    // ---- call states and counts

    synchronized int callState(int sid) {
        Call call = calls.get(sid);
        return call == null || call.released ? CallState.Terminated.value() : call.state.value();
    }

    synchronized int numOfCalls() {
        int n = 0;
        for (Call call : calls.values()) {
            if (!call.released) n++;
        }
        return n;
    }

    /**
     * Calls being set up or talking: an invited call counts, so that it rings. A call whose end is
     * queued still counts until the iteration that tells of its end.
     */
    synchronized int numOfActiveCalls() {
        int n = 0;
        for (Call call : calls.values()) {
            if (!call.released && call.state != CallState.Terminating && call.state != CallState.Terminated
                    && call.state != CallState.InvitePrepared) n++;
        }
        return n;
    }

    /** The calls of this run, oldest first. */
    public synchronized List<Call> calls() {
        return new ArrayList<>(calls.values());
    }

    // ---- media engine

    /**
     * The call session and recorder; the other controls (audio routing, tones, AEC) only set the
     * device's audio and answer OK.
     */
    synchronized int meControl(int control, int arg0, int arg1, String arg2) {
        if (control == MediaEngineControlType.RunCallStreamSession.value()) {
            return runMedia();
        } else if (control == MediaEngineControlType.StopCallStreamSession.value()
                || control == MediaEngineControlType.DestroyCallStreamSession.value()) {
            if (mediaSid != 0) stopMedia();
        } else if (control == MediaEngineControlType.AudioMuteCapturer.value()) {
            muted = arg0 != 0;
        } else if (control == MediaEngineControlType.AudioSendDTMF.value()) {
            Call call = calls.get(mediaSid);
            if (call == null) return RetVal.FailInappropriateState.value();
            if (arg0 >= 0) hear(call, arg0);
        } else if (control == MediaEngineControlType.AudioMusicOnHold.value()) {
            Call call = calls.get(mediaSid);
            if (call == null) return RetVal.FailInappropriateState.value();
            call.musicOnHold = arg0 != 0 ? arg2 : null;
        } else if (control == MediaEngineControlType.StartRecord.value()) {
            return startRecording(arg2);
        } else if (control == MediaEngineControlType.StopRecord.value()) {
            return stopRecording();
        }
        return ShadowSnailPhoneEngineImpl.OK;
    }

    /** Whether the far end hears nothing from this side (the capturer is muted). */
    public synchronized boolean isMuted() {
        return muted;
    }

    /** Starts the stream of the call whose stream was prepared last: codec info, then Started. */
    private int runMedia() {
        Call call = null;
        for (Call c : calls.values()) {
            if (c.streamPrepared && c.state == CallState.Connected) call = c;
        }
        if (call == null) {
            return RetVal.FailInappropriateState.value();
        }
        final int sid = call.sid;
        mediaSid = sid;
        mediaPaused = false;
        shadow.post(l -> l.mediaEngineStreamInfo(shadow.engine, "Call", sid, 0, SAMPLE_RATE, "PCMU"));
        shadow.post(l -> l.mediaEngineStateChange(shadow.engine, "Call", sid, MediaEngineState.Started));
        return ShadowSnailPhoneEngineImpl.OK;
    }

    private void stopMedia() {
        final int sid = mediaSid;
        mediaSid = 0;
        mediaPaused = false;
        if (recording != null) stopRecording();
        shadow.post(l -> l.mediaEngineStateChange(shadow.engine, "Call", sid, MediaEngineState.Stopped));
    }

    /** A 16-bit mono PCM WAV file of the call; the header's sizes are written on stop. */
    private int startRecording(String path) {
        if (mediaSid == 0 || recording != null || path == null) {
            return RetVal.FailInappropriateState.value();
        }
        File file = new File(path);
        if (file.getParentFile() == null || !file.getParentFile().isDirectory()) {
            return ShadowSnailPhoneEngineImpl.FAIL;
        }
        try {
            recording = new RandomAccessFile(file, "rw");
            recording.setLength(0);
            recording.write(wavHeader(0));
            recordingStartMs = System.currentTimeMillis();
            return ShadowSnailPhoneEngineImpl.OK;
        } catch (IOException e) {
            recording = null;
            return ShadowSnailPhoneEngineImpl.FAIL;
        }
    }

    /** The call's audio is silence here: one sample per 1/8000 s recorded. */
    private int stopRecording() {
        if (recording == null) {
            return RetVal.FailInappropriateState.value();
        }
        try {
            int samples = (int) ((System.currentTimeMillis() - recordingStartMs) * SAMPLE_RATE / 1000);
            recording.write(new byte[samples * 2]);
            recording.seek(0);
            recording.write(wavHeader(samples * 2));
            recording.close();
            return ShadowSnailPhoneEngineImpl.OK;
        } catch (IOException e) {
            return ShadowSnailPhoneEngineImpl.FAIL;
        } finally {
            recording = null;
        }
    }

    private static byte[] wavHeader(int dataBytes) {
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + dataBytes).put("WAVE".getBytes());
        b.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes()).putInt(dataBytes);
        return b.array();
    }

    // ---- UAM: missed calls and the decline message

    /**
     * The unconfirmed missed calls of this account, one section each (ts, fo, fd, name, email). The
     * engine hands this device only those newer than the last one it handed it: it keeps that call's
     * cseq in the user config ("uam_missed", by account); the server keeps them all until confirmed.
     */
    synchronized int getMissedCalls(long rid) {
        String me = myEmail();
        SkvDoc user = shadow.config(ConfigType.User);
        long handed = me == null ? 0 : user.getInt("uam_missed", me, "u32", 0);
        long last = handed;
        SkvDoc doc = new SkvDoc();
        int n = 0;
        for (String[] missed : missedCalls) {
            if (me == null || !me.equals(missed[0]) || Long.parseLong(missed[3]) <= handed) continue;
            last = Math.max(last, Long.parseLong(missed[3]));
            String account = "user." + missed[1];
            String section = "mc" + n++;
            doc.set(section, "ts", "s", missed[2]);
            doc.set(section, "fo", "s", data.getString(account, "obj_name", missed[1]));
            doc.set(section, "fd", "s", data.getString("org", "sip_realm", null));
            doc.set(section, "name", "s", data.getString(account, "n", null));
            doc.set(section, "email", "s", missed[1]);
        }
        if (last != handed) {
            user.set("uam_missed", me, "u32", (int) last);
            shadow.configSave(0, ConfigType.User.id());
        }
        byte[] bytes = n > 0 ? doc.toBytes() : null;
        shadow.post(l -> l.getMissedCallsSuccess(shadow.engine, rid, bytes));
        return ShadowSnailPhoneEngineImpl.OK;
    }

    synchronized int confirmMissedCalls(long rid) {
        String me = myEmail();
        for (Iterator<String[]> it = missedCalls.iterator(); it.hasNext(); ) {
            if (me != null && me.equals(it.next()[0])) it.remove();
        }
        shadow.post(l -> l.confirmMissedCallsSuccess(shadow.engine, rid));
        return ShadowSnailPhoneEngineImpl.OK;
    }

    synchronized int updateDeclineMsgIdx(int idx) {
        declineMsgIdx = idx;
        shadow.post(l -> l.updateObjectDeclineMsgIdxSuccess(shadow.engine));
        return ShadowSnailPhoneEngineImpl.OK;
    }
}
