package stub;

import com.melridex.snailphone.SnailPhoneEngine;
import com.melridex.snailphone.SnailPhoneEngine.ConfigType;
import com.melridex.snailphone.SnailPhoneEngine.ErrorType;
import com.melridex.snailphone.SnailPhoneEngine.Listener;
import com.melridex.snailphone.SnailPhoneEngine.ReasonType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Stand-in for the organisation side of the UAM server behind the native engine, used by
 * ShadowSnailPhoneEngineImpl:
 * - the org chart: child-node lists of a division (uamGetOrgChildNodeList; did 0 is the root,
 *   which lists the divisions with no parent), the division and rank tables, the search by name,
 *   initial consonants, e-mail, object name, number, division or duty (uamSearch);
 * - presence (uamGetUserAccountStatus): RegistrarServer.presence, as the person look-up gives it;
 * - the shared groups ("jgroups") and their contacts: group table and lists, contact info,
 *   create / update / delete (uamCreateJContactInfo, uamUpdateJContactInfo,
 *   uamDeleteJContactInfo);
 * - the logged-in account's own update (uamUpdateUserAccountInfo): profile items, photo, password.
 * Data: the "div.*", "rank.*", "user.*", "cnumbers.*" sections of the data file, and its
 * "jgroup.*" (name, parent) and "jcontact.&lt;e-mail&gt;" (group, profile items, "cnumber.&lt;type&gt;",
 * photo) sections. Changes live in the engine's data for the run, so the person
 * look-up (RegistrarServer) sees them. Lists and tables carry one version each for the org and
 * the jgroups, raised by every change; the engine keeps the table versions it handed over in the
 * user config's metadata, as the app reads them back.
 * Answers go through the shadow's queue. uamCancelAll(kind) turns the answers of that kind not
 * yet given into Aborted failures (kinds as the app sends them: 0 own account, 1 org and search,
 * 2 and 3 person and contact info, 4 presence).
 */
final class OrgServer {
    static final int OK = ShadowSnailPhoneEngineImpl.OK;
    static final int KIND_ACCOUNT = 0, KIND_ORG = 1, KIND_STATUS = 4;
    /** Parts of a person or contact info request (its flags). */
    static final int PART_PROFILE = 0x02, PART_PHOTO = 0x04 | 0x08 | 0x10, PART_CNUMBERS = 0x40;
    static final String JCONTACT_DOMAIN = "domain.jcontact";
    private static final char[] CHOSEONG = "ㄱㄲㄴㄷㄸㄹㅁㅂㅃㅅㅆㅇㅈㅉㅊㅋㅌㅍㅎ".toCharArray();

    private final ShadowSnailPhoneEngineImpl shadow;
    private final SkvDoc data;
    private final Supplier<String> user;
    private final Answers answers;
    /** The org chart's and the jgroups' versions, kept for the test (across the app's restarts). */
    private final AtomicInteger orgVersion;
    private final AtomicInteger jgroupVersion;

    /** user: the account logged in on the engine, or null. */
    OrgServer(ShadowSnailPhoneEngineImpl shadow, SkvDoc data, Supplier<String> user) {
        this.shadow = shadow;
        this.data = data;
        this.user = user;
        this.answers = new Answers(shadow, 8);
        orgVersion = ShadowSnailPhoneEngineImpl.kept("org.version", () -> new AtomicInteger(data.getInt("orgchart", "version", "u32", 1)));
        jgroupVersion = ShadowSnailPhoneEngineImpl.kept("jgroup.version", () -> new AtomicInteger(orgVersion.get()));
    }

    // ---- answers and cancelling

    /** Queues the parts of one answer; if its kind is cancelled first, the abort is given instead. */
    private void answer(int kind, Consumer<Listener> aborted, List<Consumer<Listener>> parts) {
        answers.post(kind, aborted, parts);
    }

    private void answer(int kind, Consumer<Listener> aborted, Consumer<Listener> part) {
        answer(kind, aborted, Collections.singletonList(part));
    }

    int cancelAll(int kind) {
        answers.cancel(kind);
        return OK;
    }

    private static int err() {
        return ErrorType.Protocol.value();
    }

    // ---- data helpers

    private static String lower(String s) {
        return s == null ? "" : s.toLowerCase(Locale.ROOT);
    }

    /** The initial consonants of the Hangul syllables of a name, other characters kept. */
    static String choseong(String name) {
        StringBuilder sb = new StringBuilder();
        for (char c : (name == null ? "" : name).toCharArray()) {
            sb.append(c >= 0xAC00 && c <= 0xD7A3 ? CHOSEONG[(c - 0xAC00) / 588] : c);
        }
        return sb.toString();
    }

    private List<String> sections(String prefix) {
        List<String> names = new ArrayList<>();
        for (String s : data.sectionNames()) {
            if (s.startsWith(prefix)) names.add(s);
        }
        return names;
    }

    private static int number(String s) {
        try {
            return s == null || s.isEmpty() ? 0 : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Divisions ("div") or jgroups ("jgroup") whose parent is did; 0 lists the top ones. */
    private List<Integer> childGroups(String kind, int did) {
        List<Integer> ids = new ArrayList<>();
        // spec: the top divisions are those of the logged-in account's organisation
        String org = did == 0 && kind.equals("div") && user.get() != null ? SpecServer.orgSection(data, user.get()) : null;
        for (String s : sections(kind + ".")) {
            if (org != null && !org.equals(SpecServer.orgOfDivision(data, s.substring(4)))) continue;
            if (number(data.getString(s, "parent", "")) == did) ids.add(number(s.substring(kind.length() + 1)));
        }
        return ids;
    }

    /** The "user.*" or "jcontact.*" sections of the members of a division or jgroup, by name. */
    private List<String> members(String kind, int did) {
        List<String> found = new ArrayList<>();
        String prefix = kind.equals("div") ? "user." : "jcontact.";
        String item = kind.equals("div") ? "di" : "group";
        for (String s : sections(prefix)) {
            if (did != 0 && number(data.getString(s, item, "")) == did) found.add(s);
        }
        found.sort((a, b) -> data.getString(a, "n", "").compareTo(data.getString(b, "n", "")));
        return found;
    }

    private boolean exists(String kind, int did) {
        return did == 0 || data.sectionNames().contains(kind + "." + did);
    }

    private String realm() {
        return data.getString("org", "sip_realm", null);
    }

    /** One person of a list or of search results, keyed by e-mail address. */
    private void putPerson(SkvDoc doc, String section, boolean withDid) {
        boolean jcontact = section.startsWith("jcontact.");
        String email = section.substring(section.indexOf('.') + 1);
        doc.set(email, "type.ui32", "u32", 1);
        if (!jcontact) doc.set(email, "domain", "s", realm());
        doc.set(email, "name", "s", data.getString(section, "n", ""));
        if (withDid) doc.set(email, "did.ui32", "u32", number(data.getString(section, "di", "")));
        doc.set(email, "dn", "s", data.getString(section, "dn", ""));
        doc.set(email, "rid.ui32", "u32", number(data.getString(section, "ri", "")));
        doc.set(email, "rn", "s", data.getString(section, "rn", ""));
    }

    /** The child-node list document: sub-divisions (type 0) first, then members (type 1). */
    private byte[] childNodeList(String kind, int did) {
        SkvDoc doc = new SkvDoc();
        for (int child : childGroups(kind, did)) {
            String key = Integer.toString(child);
            doc.set(key, "type.ui32", "u32", 0);
            doc.set(key, "name", "s", data.getString(kind + "." + child, "name", ""));
            doc.set(key, "pid.ui32", "u32", did);
            doc.set(key, "num_cn.ui32", "u32", childGroups(kind, child).size() + members(kind, child).size());
        }
        for (String member : members(kind, did)) putPerson(doc, member, false);
        return doc.toBytes();
    }

    /** The division or jgroup table: every one with its parent and its number of child nodes. */
    private byte[] groupTable(String kind) {
        SkvDoc doc = new SkvDoc();
        for (String s : sections(kind + ".")) {
            int did = number(s.substring(kind.length() + 1));
            String key = Integer.toString(did);
            doc.set(key, "name", "s", data.getString(s, "name", ""));
            doc.set(key, "pid.ui32", "u32", number(data.getString(s, "parent", "")));
            doc.set(key, "num_cn.ui32", "u32", childGroups(kind, did).size() + members(kind, did).size());
        }
        return doc.toBytes();
    }

    /** Keeps a table version in the user config's metadata, as the engine does. */
    private void keepVersion(String item, int version) {
        shadow.config(ConfigType.User).set("metadata", item, "u32", version);
        shadow.configSave(0, ConfigType.User.id());
    }

    // ---- org chart

    int getOrgChildNodeList(boolean jgroup, long tid, int did, int version) {
        String kind = jgroup ? "jgroup" : "div";
        boolean known = exists(kind, did);
        String me = user.get();
        int current = jgroup ? jgroupVersion.get() : orgVersion.get();
        byte[] list = known && me != null && version != current ? childNodeList(kind, did) : null;
        Consumer<Listener> abort = l -> failList(l, jgroup, tid, did, ReasonType.Aborted, "Aborted");
        if (me == null) {
            answer(KIND_ORG, abort, l -> failList(l, jgroup, tid, did, ReasonType.Unauthorized, "Unauthorized"));
        } else if (!known) {
            answer(KIND_ORG, abort, l -> failList(l, jgroup, tid, did, ReasonType.NotFound, "Not found"));
        } else if (jgroup) {
            answer(KIND_ORG, abort, l -> l.getOrgJGroupChildNodeListSuccess(shadow.engine, tid, did, 0, version, current, list));
        } else {
            answer(KIND_ORG, abort, l -> l.getOrgChildNodeListSuccess(shadow.engine, tid, did, 0, version, current, list));
        }
        return OK;
    }

    private void failList(Listener l, boolean jgroup, long tid, int did, ReasonType reason, String text) {
        if (jgroup) {
            l.getOrgJGroupChildNodeListFailure(shadow.engine, tid, did, 0, err(), reason.value(), text);
        } else {
            l.getOrgChildNodeListFailure(shadow.engine, tid, did, 0, err(), reason.value(), text);
        }
    }

    /** Sends each table only when the app's version differs. */
    int getOrgDivisionAndRankTable(int divVersion, int rankVersion) {
        Consumer<Listener> abort = l -> l.getOrgDivisionAndRankTableFailure(shadow.engine, err(), ReasonType.Aborted.value(), "Aborted");
        if (user.get() == null) {
            answer(KIND_ORG, abort, l -> l.getOrgDivisionAndRankTableFailure(shadow.engine, err(), ReasonType.Unauthorized.value(), "Unauthorized"));
            return OK;
        }
        int version = orgVersion.get();
        byte[] divisions = divVersion != version ? groupTable("div") : null;
        SkvDoc ranks = new SkvDoc();
        for (String s : sections("rank.")) ranks.set(s.substring(5), "name", "s", data.getString(s, "name", ""));
        byte[] rankTable = rankVersion != version ? ranks.toBytes() : null;
        answer(KIND_ORG, abort, l -> {
            keepVersion("div_tbl_version.ui32", version);
            keepVersion("rank_tbl_version.ui32", version);
            l.getOrgDivisionAndRankTableSuccess(shadow.engine, version, divisions, version, rankTable);
        });
        return OK;
    }

    int getOrgJGroupTable(int tableVersion) {
        Consumer<Listener> abort = l -> l.getOrgJGroupTableFailure(shadow.engine, err(), ReasonType.Aborted.value(), "Aborted");
        if (user.get() == null) {
            answer(KIND_ORG, abort, l -> l.getOrgJGroupTableFailure(shadow.engine, err(), ReasonType.Unauthorized.value(), "Unauthorized"));
            return OK;
        }
        int version = jgroupVersion.get();
        byte[] table = tableVersion != version ? groupTable("jgroup") : null;
        answer(KIND_ORG, abort, l -> {
            keepVersion("jgroup_tbl_version.ui32", version);
            l.getOrgJGroupTableSuccess(shadow.engine, version, table);
        });
        return OK;
    }

    // ---- search

    /** type: SnailPhoneEngine.SearchType id. The result code is the number of hits. */
    int search(long rid, int type, String keyword) {
        String kw = lower(keyword).trim();
        Consumer<Listener> abort = l -> l.searchFailure(shadow.engine, rid, 0, err(), ReasonType.Aborted.value(), "Aborted");
        if (user.get() == null) {
            answer(KIND_ORG, abort, l -> l.searchFailure(shadow.engine, rid, 0, err(), ReasonType.Unauthorized.value(), "Unauthorized"));
            return OK;
        }
        if (kw.isEmpty()) {
            answer(KIND_ORG, abort, l -> l.searchFailure(shadow.engine, rid, 0, err(), ReasonType.BadRequest.value(), "No keyword"));
            return OK;
        }
        SkvDoc doc = new SkvDoc();
        int hits = 0;
        if (type == SnailPhoneEngine.SearchType.Division.id()) {
            for (String s : sections("div.")) {
                String name = data.getString(s, "name", "");
                if (lower(name).contains(kw) || choseong(name).contains(kw)) {
                    doc.set(s.substring(4), "name", "s", name);
                    hits++;
                }
            }
        } else {
            for (String s : sections("user.")) {
                if (matches(s, type, kw)) {
                    putPerson(doc, s, true);
                    hits++;
                }
            }
        }
        int count = hits;
        byte[] results = doc.toBytes();
        answer(KIND_ORG, abort, l -> l.searchSuccess(shadow.engine, rid, count, results));
        return OK;
    }

    private boolean matches(String section, int type, String kw) {
        String email = section.substring(5);
        if (type == SnailPhoneEngine.SearchType.EmailAddr.id()) return lower(email).contains(kw);
        if (type == SnailPhoneEngine.SearchType.ObjName.id()) return lower(data.getString(section, "obj_name", "")).contains(kw);
        if (type == SnailPhoneEngine.SearchType.Duty.id()) return lower(data.getString(section, "dt", "")).contains(kw);
        if (type == SnailPhoneEngine.SearchType.Number.id()) {
            String digits = kw.replaceAll("[^0-9]", "");
            for (String t : data.itemNames("cnumbers." + email)) {
                String n = data.getString("cnumbers." + email, t, "").replaceAll("[^0-9]", "");
                if (!digits.isEmpty() && n.contains(digits)) return true;
            }
            return false;
        }
        String name = data.getString(section, "n", "");
        return lower(name).contains(kw) || choseong(name).contains(kw);
    }

    // ---- presence

    /** id: an e-mail address, or "!" + an object name. */
    int getUserAccountStatus(long tid, String id, String domain) {
        String section = null;
        if (id != null && id.startsWith("!")) {
            for (String s : sections("user.")) {
                if (id.substring(1).equals(data.getString(s, "obj_name", null))) section = s;
            }
        } else if (id != null && data.sectionNames().contains("user." + id)) {
            section = "user." + id;
        }
        Consumer<Listener> abort = l -> l.getUserAccountStatusFailure(shadow.engine, tid, id, domain, err(), ReasonType.Aborted.value(), "Aborted");
        if (section == null) {
            answer(KIND_STATUS, abort, l -> l.getUserAccountStatusFailure(shadow.engine, tid, id, domain, err(), ReasonType.NotFound.value(), "Not found"));
            return OK;
        }
        String email = section.substring(5);
        String status = RegistrarServer.presence(shadow, data, user.get(), email);
        answer(KIND_STATUS, abort, l -> l.getUserAccountStatusSuccess(shadow.engine, tid, id, domain, status));
        return OK;
    }

    // ---- shared-group contacts

    /** Target, then the parts the flags ask for whose version differs from the app's. */
    int getJContactInfo(int qid, long tid, String email, int profileVersion, int photoVersion, int cnumbersVersion, int flags) {
        String section = "jcontact." + email;
        int kind = qid & 7;
        Consumer<Listener> abort = l -> l.getJContactInfoFailure(shadow.engine, qid, tid, err(), ReasonType.Aborted.value(), "Aborted");
        if (user.get() == null || !data.sectionNames().contains(section)) {
            ReasonType reason = user.get() == null ? ReasonType.Unauthorized : ReasonType.NotFound;
            answer(kind, abort, l -> l.getJContactInfoFailure(shadow.engine, qid, tid, err(), reason.value(), reason.toString()));
            return OK;
        }
        int version = data.getInt(section, "version", "u32", 1);
        List<Consumer<Listener>> parts = new ArrayList<>();
        parts.add(l -> l.getJContactInfoTargetDetermined(shadow.engine, qid, tid, email));
        if ((flags & PART_PROFILE) != 0 && profileVersion != version) {
            SkvDoc profile = new SkvDoc();
            profile.set("up", "e", "s", email);
            for (String item : data.itemNames(section)) {
                if (isProfileItem(item)) profile.set("up", item, "s", data.getString(section, item, null));
            }
            byte[] doc = profile.toBytes();
            parts.add(l -> l.getJContactInfoProfileSuccess(shadow.engine, qid, tid, version, doc));
        }
        if ((flags & PART_CNUMBERS) != 0 && cnumbersVersion != version) {
            SkvDoc cnumbers = new SkvDoc();
            int index = 0;
            for (String item : data.itemNames(section)) {
                if (!item.startsWith("cnumber.")) continue;
                String key = Integer.toString(index++);
                cnumbers.set(key, "type", "s", item.substring(8));
                cnumbers.set(key, "title", "s", "");
                cnumbers.set(key, "cnumber", "s", data.getString(section, item, ""));
            }
            byte[] doc = index > 0 ? cnumbers.toBytes() : null;
            parts.add(l -> l.getJContactInfoCNumbersSuccess(shadow.engine, qid, tid, version, doc));
        }
        byte[] small = data.getBlob(section, "thumb");
        byte[] large = data.getBlob(section, "photo");
        if ((flags & PART_PHOTO) != 0 && photoVersion != version && (small != null || large != null)) {
            parts.add(l -> l.getJContactInfoPhotoSuccess(shadow.engine, qid, tid, version, small, (flags & 0x18) != 0 ? large : null));
        }
        answer(kind, abort, parts);
        return OK;
    }

    private static boolean isProfileItem(String item) {
        return !item.equals("group") && !item.equals("owner") && !item.equals("version")
                && !item.equals("thumb") && !item.equals("photo") && !item.startsWith("cnumber.");
    }

    /** A new contact of a jgroup, with its name; the address must be new to the server. */
    int createJContactInfo(String owner, String email, int groupDid, String name) {
        String section = "jcontact." + email;
        ReasonType reason = null;
        if (user.get() == null || !user.get().equals(owner)) reason = ReasonType.Unauthorized;
        else if (email == null || !email.contains("@")) reason = ReasonType.BadRequest;
        else if (data.sectionNames().contains(section) || data.sectionNames().contains("user." + email)) reason = ReasonType.DuplicateAccount;
        else if (groupDid == 0 || !exists("jgroup", groupDid)) reason = ReasonType.NotFound;
        if (reason != null) {
            ReasonType r = reason;
            answer(KIND_ACCOUNT, null, l -> l.createJContactInfoFailure(shadow.engine, err(), r.value(), r.toString()));
            return OK;
        }
        data.set(section, "group", "s", Integer.toString(groupDid));
        data.set(section, "owner", "s", owner);
        data.set(section, "n", "s", name);
        data.set(section, "version", "u32", 1);
        jgroupVersion.incrementAndGet();
        answer(KIND_ACCOUNT, null, l -> l.createJContactInfoSuccess(shadow.engine));
        return OK;
    }

    /**
     * flags: 2 the profile document replaces the profile, 4 | 8 the photo (null removes it),
     * 64 the numbers document replaces the numbers.
     */
    int updateJContactInfo(String email, byte[] profile, byte[] thumb, byte[] photo, byte[] cnumbers, int flags) {
        String section = "jcontact." + email;
        SkvDoc up = SkvDoc.parse(profile);
        SkvDoc numbers = SkvDoc.parse(cnumbers);
        ReasonType reason = null;
        if (user.get() == null) reason = ReasonType.Unauthorized;
        else if (!data.sectionNames().contains(section)) reason = ReasonType.NotFound;
        else if (((flags & PART_PROFILE) != 0 && (up == null || up.getString("up", "n", "").isEmpty()))
                || ((flags & PART_CNUMBERS) != 0 && numbers == null)) reason = ReasonType.BadRequest;
        if (reason != null) {
            ReasonType r = reason;
            answer(KIND_ACCOUNT, null, l -> l.updateJContactInfoFailure(shadow.engine, err(), r.value(), r.toString()));
            return OK;
        }
        for (String item : data.itemNames(section)) {
            boolean replaced = (flags & PART_PROFILE) != 0 && isProfileItem(item)
                    || (flags & PART_CNUMBERS) != 0 && item.startsWith("cnumber.");
            if (replaced) data.set(section, item, "s", null);
        }
        if ((flags & PART_PROFILE) != 0) {
            for (String item : up.itemNames("up")) {
                if (isProfileItem(item) && !item.equals("e")) data.set(section, item, "s", up.getString("up", item, null));
            }
        }
        if ((flags & PART_CNUMBERS) != 0) {
            for (String s : numbers.sectionNames()) {
                String type = numbers.getString(s, "type", null);
                if (type != null) data.set(section, "cnumber." + type, "s", numbers.getString(s, "cnumber", ""));
            }
        }
        if ((flags & 0x0c) != 0) {
            data.set(section, "thumb", "x", thumb);
            data.set(section, "photo", "x", photo);
        }
        data.set(section, "version", "u32", data.getInt(section, "version", "u32", 1) + 1);
        jgroupVersion.incrementAndGet();
        answer(KIND_ACCOUNT, null, l -> l.updateJContactInfoSuccess(shadow.engine));
        return OK;
    }

    int deleteJContactInfo(String email) {
        String section = "jcontact." + email;
        boolean found;
        synchronized (data) {
            found = user.get() != null && data.sections.remove(section) != null;
        }
        if (!found) {
            ReasonType r = user.get() == null ? ReasonType.Unauthorized : ReasonType.NotFound;
            answer(KIND_ACCOUNT, null, l -> l.deleteJContactInfoFailure(shadow.engine, err(), r.value(), r.toString()));
            return OK;
        }
        jgroupVersion.incrementAndGet();
        answer(KIND_ACCOUNT, null, l -> l.deleteJContactInfoSuccess(shadow.engine));
        return OK;
    }

    // ---- the logged-in account's own update

    /**
     * currentPassword and newPassword are both set for a password change; the engine checks the
     * current one against the saved credentials first ("Unauthorized locally"). flags: 1 | 2 the
     * profile items in the document (kept with their SKV types; an empty string removes one),
     * 4 the thumbnail, 8 the photo.
     */
    int updateUserAccountInfo(String currentPassword, String newPassword, byte[] profile, byte[] thumb, byte[] photo, int flags) {
        String me = user.get();
        Consumer<Listener> abort = l -> l.updateUserAccountInfoFailure(shadow.engine, err(), ReasonType.Aborted.value(), "Aborted");
        if (me == null) {
            answer(KIND_ACCOUNT, abort, l -> l.updateUserAccountInfoFailure(shadow.engine, err(), ReasonType.Unauthorized.value(), "Unauthorized"));
            return OK;
        }
        String account = "user." + me;
        if (newPassword != null) {
            String saved = shadow.config(ConfigType.User).getString("authinfo", "user_passwd", null);
            ReasonType reason = currentPassword == null || !currentPassword.equals(saved) ? ReasonType.Unauthorized
                    : newPassword.isEmpty() ? ReasonType.BadRequest
                    : newPassword.equals(saved) ? ReasonType.DuplicatePassphrase : null;
            if (reason != null) {
                String text = reason == ReasonType.Unauthorized ? "Unauthorized locally" : reason.toString();
                answer(KIND_ACCOUNT, abort, l -> l.updateUserAccountInfoFailure(shadow.engine, err(), reason.value(), text));
                return OK;
            }
            data.set(account, "passwd", "s", newPassword);
            shadow.config(ConfigType.User).set("authinfo", "user_passwd", "s", newPassword);
            shadow.configSave(0, ConfigType.User.id());
        }
        SkvDoc up = SkvDoc.parse(profile);
        if ((flags & 0x03) != 0 && up != null) {
            for (String item : up.itemNames("up")) {
                if (item.equals("e")) continue;
                if ("".equals(up.getString("up", item, null))) data.set(account, item, "s", null);
                else up.copy("up", item, data, account);
            }
            up.set("up", "e", "s", null);
            shadow.saveMyProfileItems(me, up.itemNames("up")); // the engine's saved profile follows
        }
        if ((flags & 0x0c) != 0) {
            // The person look-up hands out one picture as both sizes.
            data.set(account, "photo", "x", photo != null ? photo : thumb);
        }
        data.set(account, "version", "u32", data.getInt(account, "version", "u32", 1) + 1);
        orgVersion.incrementAndGet();
        answer(KIND_ACCOUNT, abort, l -> l.updateUserAccountInfoSuccess(shadow.engine));
        return OK;
    }
}
