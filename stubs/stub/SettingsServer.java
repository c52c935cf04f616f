package stub;

import com.melridex.snailphone.SnailPhoneEngine;
import com.melridex.snailphone.SnailPhoneEngine.ConfigType;
import com.melridex.snailphone.SnailPhoneEngine.ErrorType;
import com.melridex.snailphone.SnailPhoneEngine.LogoutType;
import com.melridex.snailphone.SnailPhoneEngine.ReasonType;

import org.robolectric.shadow.api.Shadow;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the user-account settings part of the UAM server and for the single-message box
 * ("smsg" rooms) of the IM server, as the engine stand-in (ShadowSnailPhoneEngineImpl) reaches
 * them: logout and the saved authentication, do-not-disturb and allowed times (TAFIC), call
 * forward, ring tone, the "objects" stream, the privacy-policy text, the notice boards, the
 * notices, and the remote-control requests (remote erase) with their answers. While the
 * administrator has it down (setReachable(false)), do-not-disturb/allowed-times and call-forward
 * updates fail with NoResponse, as the engine reports a server that does not answer.
 *
 * What an account has set lives in the data file: the allowed times in its "user.&lt;email&gt;"
 * section (profile items tw, tt, which the login's profile carries), the object's settings in
 * "objects.&lt;email&gt;" (fwd_num, rtone and the document's version). Notices are the
 * "notice.&lt;idx&gt;" sections, boards "noticeboard.&lt;n&gt;", the privacy text "privacy". Which notices each account has been sent and has read is kept
 * for the test, across the app's restarts, as a server keeps its delivery state.
 */
public final class SettingsServer {
    static final int OK = SnailPhoneEngine.RetVal.OK.value();
    static final int FAIL_NO_AUTH_INFO = SnailPhoneEngine.RetVal.FailNoAuthInfo.value();

    /** A remote-erase request: the content RemoteEraseHandler acts on (0x1 << 24). */
    static final String REMOTE_ERASE_REQUEST = String.valueOf(0x1 << 24);

    private final ShadowSnailPhoneEngineImpl shadow;
    private final SkvDoc data;
    /** Per account: the indexes of the single messages sent to it, and those it has read. */
    private final Map<String, Set<Integer>> delivered = ShadowSnailPhoneEngineImpl.kept("smsg.delivered", HashMap::new);
    private final Map<String, Set<Integer>> read = ShadowSnailPhoneEngineImpl.kept("smsg.read", HashMap::new);
    /** Per account: remote-control requests waiting to be fetched (idx -> content). */
    private final Map<String, Map<Integer, String>> pendingControl = ShadowSnailPhoneEngineImpl.kept("smsg.control", HashMap::new);
    /** Per account: what it answered in "smsg-rc-res". */
    private final Map<String, StringBuilder> controlAnswers = ShadowSnailPhoneEngineImpl.kept("smsg.answers", HashMap::new);
    private final AtomicInteger nextIdx = ShadowSnailPhoneEngineImpl.kept("smsg.next", () -> new AtomicInteger(100000));
    /** False while the administrator has the account server down: settings updates get no answer. */
    private volatile boolean reachable = true;

    SettingsServer(ShadowSnailPhoneEngineImpl shadow, SkvDoc data) {
        this.shadow = shadow;
        this.data = data;
    }

    /** The settings server of the engine the app runs on (the administrator's side reaches it so). */
    public static SettingsServer of(SnailPhoneEngine engine) {
        return ((ShadowSnailPhoneEngineImpl) Shadow.extract(engine)).settingsServer();
    }

    private static String account(String user) {
        return "user." + user;
    }

    private static String objects(String user) {
        return "objects." + user;
    }

    private void saveConfig(ConfigType type) {
        shadow.configSave(0, type.id());
    }

    private static int now() {
        return (int) (System.currentTimeMillis() / 1000L);
    }

    // ---- logout and saved authentication

    /**
     * uamLogout: ends the session of user. RemoveAllAuthInfo forgets every saved credential,
     * RemovePasswordOnly the password, PreserveAuthInfo nothing (so a later start logs in again).
     * Without a session the server answers Unauthorized.
     */
    int logout(String user, int type) {
        if (user == null) {
            shadow.post(l -> l.logoutFailure(shadow.engine, ErrorType.Protocol.value(),
                    ReasonType.Unauthorized.value(), "Not logged in"));
            return OK;
        }
        if (type == LogoutType.RemoveAllAuthInfo.id()) {
            removeAuthInfo(true);
        } else if (type == LogoutType.RemovePasswordOnly.id()) {
            removeAuthInfo(false);
        }
        shadow.config(ConfigType.User).set("authinfo", "obj_status", "s", "off");
        saveConfig(ConfigType.User);
        shadow.post(l -> l.logoutSuccess(shadow.engine));
        return OK;
    }

    /** removeAuthInfo: the password always goes; deep also forgets the account and the object. */
    int removeAuthInfo(boolean deep) {
        SkvDoc user = shadow.config(ConfigType.User);
        user.set("authinfo", "user_passwd", "s", null);
        user.set("authinfo", "obj_passphrase", "s", null);
        if (deep) {
            user.set("authinfo", "email_addr", "s", null);
            user.set("authinfo", "obj_name", "s", null);
        }
        saveConfig(ConfigType.User);
        return OK;
    }

    // ---- account settings

    /** The administrator takes the account server down (false) or brings it back (true). */
    public void setReachable(boolean reachable) {
        this.reachable = reachable;
    }

    /**
     * uamUpdateUserAccountTAFIC: weeks is the day mask (Mon 0x40 ... Sun 0x01) with bit 7 the
     * do-not-disturb switch; times packs start hour, start minute, end hour, end minute (0 = all
     * day). Anything else is a BadRequest. Stored as the profile's tw/tt, which the engine also
     * writes into its saved profile document (the app copies them from it at its next start).
     */
    int updateTafic(String user, int weeks, int times) {
        if (user == null) {
            return FAIL_NO_AUTH_INFO;
        }
        if (!reachable) {
            shadow.post(l -> l.updateUserAccountTAFICFailure(shadow.engine, ErrorType.NoResponse.value(),
                    ReasonType.NetworkFailure.value(), "No response"));
            return OK;
        }
        int sh = times >>> 24, sm = (times >> 16) & 0xFF, eh = (times >> 8) & 0xFF, em = times & 0xFF;
        if ((weeks & ~0xFF) != 0 || sh > 23 || eh > 23 || sm > 59 || em > 59) {
            shadow.post(l -> l.updateUserAccountTAFICFailure(shadow.engine, ErrorType.Protocol.value(),
                    ReasonType.BadRequest.value(), "Bad TAFIC value"));
            return OK;
        }
        data.set(account(user), "tw", "s", String.valueOf(weeks));
        data.set(account(user), "tt", "s", String.valueOf(times));
        shadow.saveMyProfileItems(user, java.util.Arrays.asList("tw", "tt"));
        shadow.post(l -> l.updateUserAccountTAFICSuccess(shadow.engine));
        return OK;
    }

    /**
     * uamUpdateObjectCallForwardNumber: "" clears forwarding. A number is digits (a leading "+"
     * allowed), 3 to 20 of them; forwarding to one of the account's own numbers is Forbidden.
     * "smt" and a number (dashes ignored; the own mobile too) or "0000" and an extension is the
     * answer on the mobile and the safe-number call: stub.SipServer applies it, not as a forward.
     * Success raises the version of the account's objects document.
     */
    int updateCallForward(String user, String number) {
        if (user == null) {
            shadow.post(l -> l.updateObjectCallForwardNumberFailure(shadow.engine, ErrorType.Protocol.value(),
                    ReasonType.Unauthorized.value(), "Not logged in"));
            return OK;
        }
        if (!reachable) {
            shadow.post(l -> l.updateObjectCallForwardNumberFailure(shadow.engine, ErrorType.NoResponse.value(),
                    ReasonType.NetworkFailure.value(), "No response"));
            return OK;
        }
        String acc = account(user);
        String obj = objects(user);
        boolean mobile = number != null && number.startsWith("smt");
        String digits = number == null ? "" : mobile ? number.substring(3).replace("-", "") : number.startsWith("+") ? number.substring(1) : number;
        if ((mobile || !digits.isEmpty()) && (!digits.matches("[0-9]{3,20}"))) {
            shadow.post(l -> l.updateObjectCallForwardNumberFailure(shadow.engine, ErrorType.Protocol.value(),
                    ReasonType.BadRequest.value(), "Bad number"));
            return OK;
        }
        if (!mobile && !digits.isEmpty() && isOwnNumber(user, digits)) {
            shadow.post(l -> l.updateObjectCallForwardNumberFailure(shadow.engine, ErrorType.Protocol.value(),
                    ReasonType.Forbidden.value(), "Own number"));
            return OK;
        }
        data.set(obj, "fwd_num", "s", number == null ? "" : number);
        bumpObjectsVersion(user);
        shadow.post(l -> l.updateObjectCallForwardNumberSuccess(shadow.engine));
        return OK;
    }

    /** The account's extension (object name) and its numbers ("cnumbers.&lt;email&gt;", dashes ignored). */
    private boolean isOwnNumber(String user, String digits) {
        if (digits.equals(data.getString(account(user), "obj_name", null))) {
            return true;
        }
        for (String type : data.itemNames("cnumbers." + user)) {
            if (digits.equals(data.getString("cnumbers." + user, type, "").replace("-", ""))) {
                return true;
            }
        }
        return false;
    }

    /** uamUpdateObjectRingTone: "bell0" (the phone's own ring tone) to "bell10". */
    int updateRingTone(String user, String tone) {
        if (user == null) {
            return FAIL_NO_AUTH_INFO;
        }
        if (tone == null || !tone.matches("bell([0-9]|10)")) {
            shadow.post(l -> l.updateObjectRingToneFailure(shadow.engine, ErrorType.Protocol.value(),
                    ReasonType.BadRequest.value(), "Unknown tone"));
            return OK;
        }
        data.set(objects(user), "rtone", "s", tone);
        bumpObjectsVersion(user);
        shadow.post(l -> l.updateObjectRingToneSuccess(shadow.engine));
        return OK;
    }

    /** The version of the account's objects document; it starts at the account's version. */
    private int objectsVersion(String user) {
        return data.getInt(objects(user), "version", "u32", data.getInt(account(user), "version", "u32", 1));
    }

    private void bumpObjectsVersion(String user) {
        data.set(objects(user), "version", "u32", objectsVersion(user) + 1);
    }

    // ---- streams

    /**
     * The account's objects document, one section named by the object, when the version the app
     * names (item "ol" of section "vers" in the request key) is older than the server's; the
     * user config's objects_version then follows. Returns whether a document was sent.
     */
    boolean sendObjectsStream(String user, long rid, byte[] key) {
        String acc = account(user);
        SkvDoc request = SkvDoc.parse(key);
        String have = request == null ? null : request.getString("vers", "ol", null);
        long known = have == null ? 0 : Long.parseLong(have);
        int version = objectsVersion(user);
        if (known >= (version & 0xFFFFFFFFL)) {
            return false;
        }
        String obj = shadow.config(ConfigType.User).getString("authinfo", "obj_name", null);
        if (obj == null) {
            obj = data.getString(acc, "obj_name", null);
        }
        SkvDoc objects = new SkvDoc();
        objects.set(obj, "os_type", "s", "and");
        objects.set(obj, "status", "s", shadow.config(ConfigType.User).getString("authinfo", "obj_status", "off"));
        objects.set(obj, "fwd_num", "s", data.getString(objects(user), "fwd_num", ""));
        objects.set(obj, "rtone", "s", data.getString(objects(user), "rtone", "bell2"));
        byte[] bytes = objects.toBytes();
        shadow.config(ConfigType.User).set("metadata", "objects_version.ui32", "u32", version);
        saveConfig(ConfigType.User);
        shadow.post(l -> l.getAllStreamDataObjects(shadow.engine, rid, 1, bytes));
        return true;
    }

    /**
     * The organisation's server information into the server config at login: its notice boards
     * ("noticeboard.&lt;n&gt;" sections, type and name; SnailPhoneConfig.getNotiBoards) and, when its
     * SIP server is a B2BUA (data "sip"/b2bua), that server as external SIP server 0 with the
     * B2BUA flag, outbound as the data's "sip"/outbound says (SnailPhoneConfig.findB2buaServer), which is what call forward needs.
     */
    void applyServerInfo() {
        SkvDoc server = shadow.config(ConfigType.Server);
        boolean b2bua = data.getBoolean("sip", "b2bua", false);
        if (b2bua) {
            server.set("external_sipserver_0", "title", "s", data.getString("org", "name", "b2bua"));
            server.set("external_sipserver_0", "enable_outbound.b", "b", data.getBoolean("sip", "outbound", false));
            server.set("external_sipserver_0", "enable_inbound.b", "b", true);
            server.set("external_sipserver_0", "enable_b2bua.b", "b", true);
        }
        server.set("generic", "num_of_external_sipservers.i32", "i32", b2bua ? 1 : 0);
        int n = 0;
        while (data.getString("noticeboard." + n, "type", null) != null) {
            server.set("notibd_" + n, "type", "s", data.getString("noticeboard." + n, "type", null));
            server.set("notibd_" + n, "name", "s", data.getString("noticeboard." + n, "name", null));
            n++;
        }
        server.set("generic", "num_of_noti_boards.i32", "i32", n);
        saveConfig(ConfigType.Server);
    }

    /** uamGetPrivInfoCont: the organisation's privacy-policy text. */
    int getPrivacyPolicy(long rid) {
        String content = data.getString("privacy", "content", null);
        if (content == null) {
            shadow.post(l -> l.getPrivInfoContFailure(shadow.engine, rid, ErrorType.Protocol.value(),
                    ReasonType.NotFound.value(), "No privacy policy"));
        } else {
            byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
            shadow.post(l -> l.getPrivInfoContSuccess(shadow.engine, rid, bytes));
        }
        return OK;
    }

    // ---- single messages ("smsg" rooms of the IM server)

    /**
     * The administrator's console asks the device of this account to erase itself: a request in
     * "smsg-rc" waits for the next fetch (the push that announces it carries idx -1).
     */
    public synchronized void queueRemoteErase(String user) {
        pendingControl.computeIfAbsent(user, k -> new HashMap<>()).put(nextIdx.getAndIncrement(), REMOTE_ERASE_REQUEST);
    }

    /** What the device of this account answered to remote-control requests ("" if nothing). */
    public synchronized String remoteControlAnswers(String user) {
        StringBuilder sb = controlAnswers.get(user);
        return sb == null ? "" : sb.toString();
    }

    /**
     * Adds to out (the answer of imGetMsgs) every single message not yet sent to user: the
     * notices addressed to the account's division and the pending remote-control requests.
     * Returns the number added.
     */
    synchronized int collectSingleMessages(String user, SkvDoc out) {
        int count = 0;
        Set<Integer> sent = delivered.computeIfAbsent(user, k -> new HashSet<>());
        String realm = shadow.config(ConfigType.Server).getString("sipserver", "realm", null);
        for (String section : data.sectionNames()) {
            if (!section.startsWith("notice.")) {
                continue;
            }
            int idx = Integer.parseInt(section.substring("notice.".length()));
            if (sent.contains(idx) || !isAddressedTo(section, user)) {
                continue;
            }
            int ts = now() - 60 * data.getInt(section, "age_min", "i32", 0);
            String m = "smsg" + idx;
            out.set(m, "rid", "s", "smsg");
            out.set(m, "fr", "s", data.getString(section, "writer", null));
            out.set(m, "frd", "s", realm);
            out.set(m, "idx.i32", "i32", idx);
            out.set(m, "ts.ui32", "u32", ts);
            out.set(m, "ets.ui32", "u32", ts + 86400 * data.getInt(section, "valid_days", "i32", 14));
            out.set(m, "type", "s", data.getString(section, "board", "default"));
            out.set(m, "tit", "s", data.getString(section, "tit", ""));
            out.set(m, "cont", "s", data.getString(section, "cont", ""));
            out.set(m, "da_t", "s", data.getString(section, "da_t", null));
            out.set(m, "da", "s", data.getString(section, "da", null));
            sent.add(idx);
            count++;
        }
        Map<Integer, String> control = pendingControl.remove(user);
        if (control != null) {
            for (Map.Entry<Integer, String> e : control.entrySet()) {
                String m = "smsg" + e.getKey();
                out.set(m, "rid", "s", "smsg-rc");
                out.set(m, "fr", "s", "admin");
                out.set(m, "frd", "s", realm);
                out.set(m, "idx.i32", "i32", e.getKey());
                out.set(m, "ts.ui32", "u32", now());
                out.set(m, "ets.ui32", "u32", 0);
                out.set(m, "tit", "s", "remote control");
                out.set(m, "cont", "s", e.getValue());
                sent.add(e.getKey());
                count++;
            }
        }
        return count;
    }

    /**
     * A writer posts a notice on a board, addressed as da_t/da (see isAddressedTo); the account
     * logged in on this device is told of it when it is addressed. Returns the notice's index.
     */
    public synchronized int postNotice(String writer, String board, String title, String content, String daType, String da) {
        int idx = 1;
        while (data.getString("notice." + idx, "tit", null) != null) {
            idx++;
        }
        String section = "notice." + idx;
        data.set(section, "board", "s", board);
        data.set(section, "writer", "s", writer);
        data.set(section, "tit", "s", title);
        data.set(section, "cont", "s", content);
        data.set(section, "da_t", "s", daType);
        data.set(section, "da", "s", da);
        SkvDoc user = shadow.config(ConfigType.User);
        String me = user.getString("authinfo", "email_addr", null);
        if (me != null && "on".equals(user.getString("authinfo", "obj_status", null)) && isAddressedTo(section, me)) {
            announceSingleMessages(me);
        }
        return idx;
    }

    /**
     * Tells the logged-in device that single messages wait for it (after a notice is posted, and
     * when its object logs in): one "notif" for room "smsg" naming the newest notice and the
     * number waiting.
     */
    synchronized void announceSingleMessages(String user) {
        Set<Integer> sent = delivered.computeIfAbsent(user, k -> new HashSet<>());
        int waiting = 0;
        String newest = null;
        for (String section : data.sectionNames()) {
            if (section.startsWith("notice.") && isAddressedTo(section, user)
                    && !sent.contains(Integer.parseInt(section.substring("notice.".length())))) {
                waiting++;
                newest = section;
            }
        }
        if (newest == null) {
            return;
        }
        String realm = shadow.config(ConfigType.Server).getString("sipserver", "realm", null);
        String writer = data.getString(newest, "writer", null);
        int idx = Integer.parseInt(newest.substring("notice.".length()));
        SkvDoc notif = new SkvDoc();
        notif.set("notif", "t", "s", "im");
        notif.set("notif", "fr", "s", writer);
        notif.set("notif", "frd", "s", realm);
        notif.set("notif", "frn", "s", data.getString(account(writer), "n", writer));
        notif.set("notif", "ts.ui32", "u32", now());
        notif.set("notif", "bn.i32", "i32", waiting);
        notif.set("notif", "rid", "s", "smsg");
        notif.set("notif", "idx.i32", "i32", idx);
        notif.set("notif", "txt", "s", data.getString(newest, "tit", ""));
        byte[] bytes = notif.toBytes();
        shadow.post(l -> l.otherTextReceived(shadow.engine, writer, realm, idx, bytes));
    }

    /**
     * A notice addressed with da_t "dv1" reaches the accounts of division da (0 = all); "dv2"
     * also the divisions below it.
     */
    private boolean isAddressedTo(String notice, String user) {
        String type = data.getString(notice, "da_t", "dv1");
        int target = Integer.parseInt(data.getString(notice, "da", "0"));
        if (target == 0) { // spec: everyone of the writer's organisation
            return SpecServer.orgSection(data, data.getString(notice, "writer", "")).equals(SpecServer.orgSection(data, user));
        }
        String div = data.getString(account(user), "di", null);
        if (type.equals("dv1")) {
            return String.valueOf(target).equals(div);
        }
        while (div != null && !div.isEmpty()) {
            if (String.valueOf(target).equals(div)) {
                return true;
            }
            div = data.getString("div." + div, "parent", null);
        }
        return false;
    }

    /**
     * imSendMsg for a room starting with "smsg": a read receipt ("r" in "smsg", idx.i32) for a
     * message this account was sent, or an answer ("m") in "smsg-rc-res". The success carries the
     * message index and the server time.
     */
    synchronized int sendSingleMessage(String user, long tid, SkvDoc msg) {
        String rid = msg.getString("msg", "rid", "");
        String mt = msg.getString("msg", "mt", "");
        if (user == null) {
            shadow.post(l -> l.sendMsgFailure(shadow.engine, tid, ErrorType.Protocol.value(),
                    ReasonType.Unauthorized.value(), "Not logged in"));
            return OK;
        }
        int ts = now();
        if (mt.equals("r")) {
            int idx = msg.getInt("msg", "idx.i32", "i32", -1);
            if (!delivered.computeIfAbsent(user, k -> new HashSet<>()).contains(idx)) {
                shadow.post(l -> l.sendMsgFailure(shadow.engine, tid, ErrorType.Protocol.value(),
                        ReasonType.NotFound.value(), "No such message"));
                return OK;
            }
            read.computeIfAbsent(user, k -> new HashSet<>()).add(idx);
            shadow.post(l -> l.sendMsgSuccess(shadow.engine, tid, idx, ts));
        } else if (mt.equals("m") && rid.equals("smsg-rc-res")) {
            int idx = nextIdx.getAndIncrement();
            controlAnswers.computeIfAbsent(user, k -> new StringBuilder())
                    .append(msg.getString("msg", "cont", "")).append('\n');
            shadow.post(l -> l.sendMsgSuccess(shadow.engine, tid, idx, ts));
        } else {
            shadow.post(l -> l.sendMsgFailure(shadow.engine, tid, ErrorType.Protocol.value(),
                    ReasonType.Forbidden.value(), "Not allowed"));
        }
        return OK;
    }

    /** Whether this account has read notice idx (as its read receipts told the server). */
    public synchronized boolean hasRead(String user, int idx) {
        Set<Integer> r = read.get(user);
        return r != null && r.contains(idx);
    }
}
