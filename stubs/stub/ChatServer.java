package stub;

import com.melridex.snailphone.SnailPhoneEngine;
import com.melridex.snailphone.SnailPhoneEngine.Listener;

import org.robolectric.shadow.api.Shadow;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Stand-in for the chat (IM) server and the file (FM) server that the native engine talks to,
 * used by ShadowSnailPhoneEngineImpl.
 *
 * Rooms, their members and their messages are kept from what the clients send through imSendMsg:
 * "u" creates a room or invites, "m" is a message, "r" a read receipt ("start~end"), "x" leaves.
 * Each room numbers its events from 0 (the creation). Every event is queued for the other members
 * in the form the client stores ("u" rows read "inviter/invitee"), and the logged-in member is
 * told of it at once by an "otherTextReceived" notif; imGetMsgs hands over and empties his queue.
 * Uploaded files are stored under their URI, so a download returns the same bytes.
 * Rooms that exist before the run come from the data file: sections "room.&lt;rid&gt;" with
 * "members" (addresses, the creator first). Rooms, queues and files live for the test, across
 * the app's restarts.
 *
 * Requests are answered on the engine's iteration, in order; imCancelAll and fmCancelAll*Streams
 * drop the answers not yet given, as if the request never reached the server. The members other
 * than the logged-in one act through the public methods (sendText, read, leave).
 */
public final class ChatServer {
    static final int CHUNK = 4096;
    static final int IM = 0, FM_UP = 1, FM_DOWN = 2;
    static final int DUPLICATE_INVITE = 24;

    static final class Event {
        int idx;
        int ts;
        String mt;
        String from;
        List<String> invitees = new ArrayList<>();
        String txt, at, apr, auri;
        int unread;
    }

    static final class Room {
        final String rid;
        final List<String> members = new ArrayList<>();
        final List<Event> events = new ArrayList<>();
        final Map<String, Integer> lastRead = new HashMap<>();
        int nextIdx;

        Room(String rid) {
            this.rid = rid;
        }
    }

    private final ShadowSnailPhoneEngineImpl engine;
    private final SkvDoc data;
    private final Supplier<String> user;
    private final String domain;
    // Kept for the test, across the app's restarts (ShadowSnailPhoneEngineImpl.kept).
    private final Map<String, Room> rooms = ShadowSnailPhoneEngineImpl.kept("chat.rooms", LinkedHashMap::new);
    private final Map<String, List<String[]>> queues = ShadowSnailPhoneEngineImpl.kept("chat.queues", HashMap::new);
    private final Map<String, byte[]> files = ShadowSnailPhoneEngineImpl.kept("chat.files", HashMap::new);
    private final Answers answers;

    /** user: the account logged in on the engine, or null. */
    ChatServer(ShadowSnailPhoneEngineImpl engine, SkvDoc data, Supplier<String> user) {
        this.engine = engine;
        this.data = data;
        this.user = user;
        this.answers = new Answers(engine, 3);
        this.domain = data.getString("org", "sip_realm", null);
        // The data file's rooms, once per test.
        boolean[] seeded = ShadowSnailPhoneEngineImpl.kept("chat.seeded", () -> new boolean[1]);
        for (String section : data.sectionNames()) {
            if (section.startsWith("room.") && !seeded[0]) {
                String[] members = data.getString(section, "members", "").split(",");
                Room room = new Room(section.substring(5));
                rooms.put(room.rid, room);
                // History from before the run: nothing is queued for it.
                addEvent(room, "u", members[0], Arrays.asList(members), null);
            }
        }
        seeded[0] = true;
    }

    /** The chat server of the engine the app runs on. */
    public static ChatServer of(SnailPhoneEngine engine) {
        return ((ShadowSnailPhoneEngineImpl) Shadow.extract(engine)).chatServer();
    }

    private static int now() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    /** Queues an answer for the engine's iteration; it is dropped if its kind is cancelled first. */
    private void answer(int kind, Consumer<Listener> callback) {
        answers.post(kind, null, Collections.singletonList(callback));
    }

    void cancel(int kind) {
        answers.cancel(kind);
    }

    // ---- what the app's engine sends (user = the logged-in account)

    int sendMsg(String user, long tid, byte[] doc) {
        answer(IM, l -> {
            int[] result = receive(user, SkvDoc.parse(doc));
            if (result[0] < 0) {
                l.sendMsgFailure(engine.engine, tid, SnailPhoneEngine.ErrorType.Protocol.value(), -result[0], null);
            } else {
                l.sendMsgSuccess(engine.engine, tid, result[0], result[1]);
            }
        });
        return ShadowSnailPhoneEngineImpl.OK;
    }

    /** One answer holds this server's rows for the user and the single messages ("smsg" rooms). */
    int getMsgs(String user, long tid, SettingsServer singleMessages) {
        answer(IM, l -> {
            SkvDoc out = new SkvDoc();
            int count = takeQueue(user, out) + singleMessages.collectSingleMessages(user, out);
            if (count == 0) {
                l.getMsgsFailure(engine.engine, tid, SnailPhoneEngine.ErrorType.Protocol.value(),
                        SnailPhoneEngine.ReasonType.NotFound.value(), "no messages");
            } else {
                l.getMsgsSuccess(engine.engine, tid, out.toBytes());
            }
        });
        return ShadowSnailPhoneEngineImpl.OK;
    }

    /** Each room of the user: item "d" the domain, "m1" the creator, then the other members. */
    int getMyRooms(String user, long tid) {
        answer(IM, l -> {
            SkvDoc doc = new SkvDoc();
            synchronized (this) {
                for (Room room : rooms.values()) {
                    if (room.members.contains(user)) {
                        doc.set(room.rid, "d", "s", domain);
                        String creator = room.events.get(0).from;
                        doc.set(room.rid, "m1", "s", creator);
                        int n = 2;
                        for (String member : room.members) {
                            if (!member.equals(creator)) {
                                doc.set(room.rid, "m" + n++, "s", member);
                            }
                        }
                    }
                }
            }
            l.getMyRoomsNParticipantsSuccess(engine.engine, tid, doc.toBytes());
        });
        return ShadowSnailPhoneEngineImpl.OK;
    }

    int getFileServerUri(long tid) {
        String uri = data.getString("fmserver", "uri", null);
        answer(IM, l -> {
            if (uri == null) {
                l.getAvailFileServerURIFailure(engine.engine, tid, SnailPhoneEngine.ErrorType.NoResponse.value(),
                        SnailPhoneEngine.ReasonType.TemporarilyNotAvailable.value(), null);
            } else {
                l.getAvailFileServerURISuccess(engine.engine, tid, uri);
            }
        });
        return ShadowSnailPhoneEngineImpl.OK;
    }

    /** The client fills each chunk buffer in the callback; the server keeps what it wrote. */
    int upload(long tid, String uri, long size) {
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        answer(FM_UP, l -> l.uploadStreamReady(engine.engine, tid));
        for (long offset = 0; offset < size; offset += CHUNK) {
            int length = (int) Math.min(CHUNK, size - offset);
            answer(FM_UP, l -> {
                byte[] chunk = new byte[length];
                l.uploadStreamPrepareChunk(engine.engine, tid, chunk);
                received.write(chunk, 0, length);
            });
        }
        answer(FM_UP, l -> {
            synchronized (this) {
                files.put(uri, received.toByteArray());
            }
            l.uploadStreamSuccess(engine.engine, tid);
        });
        return ShadowSnailPhoneEngineImpl.OK;
    }

    int download(long tid, String uri) {
        answer(FM_DOWN, l -> {
            byte[] file;
            synchronized (this) {
                file = files.get(uri);
            }
            if (file == null) {
                l.downloadStreamFailure(engine.engine, tid, SnailPhoneEngine.ErrorType.Protocol.value(),
                        SnailPhoneEngine.ReasonType.NotFound.value(), "Not found");
                return;
            }
            l.downloadStreamReady(engine.engine, tid, file.length);
            for (int offset = 0; offset < file.length; offset += CHUNK) {
                l.downloadStreamChunkPrepared(engine.engine, tid,
                        Arrays.copyOfRange(file, offset, Math.min(file.length, offset + CHUNK)));
            }
            l.downloadStreamSuccess(engine.engine, tid);
        });
        return ShadowSnailPhoneEngineImpl.OK;
    }

    // ---- the other members' clients

    /**
     * Member "from" sends text to room rid; when the room does not exist yet it is created with
     * "from" and the invitees. Returns the message's index.
     */
    public int sendText(String from, String rid, String text, String... invitees) {
        SkvDoc doc = new SkvDoc();
        doc.set("msg", "rid", "s", rid);
        doc.set("msg", "mt", "s", invitees.length > 0 ? "u" : "m");
        doc.set("msg", "txt", "s", text);
        for (int i = 0; i < invitees.length; i++) {
            doc.set(domain, String.valueOf(i), "s", invitees[i]);
        }
        return receive(from, doc)[0];
    }

    /**
     * Member "from" sends an attachment of type at ("i" photo, "v" video, "f" file) named txt to
     * room rid, as his client does: the file and its preview uploaded beside it (URI + ".prev"),
     * then the message. Returns the message's index.
     */
    public int sendAttachment(String from, String rid, String at, String txt, byte[] file, byte[] preview) {
        String uri = data.getString("fmserver", "uri", "") + from + "_" + System.nanoTime();
        synchronized (this) {
            files.put(uri, file);
            files.put(uri + ".prev", preview);
        }
        SkvDoc doc = new SkvDoc();
        doc.set("msg", "rid", "s", rid);
        doc.set("msg", "mt", "s", "m");
        doc.set("msg", "at", "s", at);
        doc.set("msg", "txt", "s", txt);
        doc.set("msg", "auri", "s", uri);
        return receive(from, doc)[0];
    }

    /**
     * Member "from" sends a contact card to room rid: at "c", the card's SKV text (as the app
     * writes it) in txt. Returns the message's index.
     */
    public int sendContactCard(String from, String rid, String card) {
        SkvDoc doc = new SkvDoc();
        doc.set("msg", "rid", "s", rid);
        doc.set("msg", "mt", "s", "m");
        doc.set("msg", "at", "s", "c");
        doc.set("msg", "txt", "s", card);
        return receive(from, doc)[0];
    }

    /** Member reads every message of room rid so far (a read receipt for all that he has not read). */
    public void read(String member, String rid) {
        int start, end;
        synchronized (this) {
            Room room = rooms.get(rid);
            start = room.lastRead.getOrDefault(member, 0) + 1;
            end = room.nextIdx - 1;
        }
        SkvDoc doc = new SkvDoc();
        doc.set("msg", "rid", "s", rid);
        doc.set("msg", "mt", "s", "r");
        doc.set("msg", "txt", "s", start + "~" + end);
        receive(member, doc);
    }

    public void leave(String member, String rid) {
        SkvDoc doc = new SkvDoc();
        doc.set("msg", "rid", "s", rid);
        doc.set("msg", "mt", "s", "x");
        receive(member, doc);
    }

    /** The members of room rid, or null when the server has no such room. */
    public synchronized List<String> members(String rid) {
        Room room = rooms.get(rid);
        return room == null ? null : new ArrayList<>(room.members);
    }

    /** The index up to which member has read room rid (0 when nothing). */
    public synchronized int lastRead(String member, String rid) {
        return rooms.get(rid).lastRead.getOrDefault(member, 0);
    }

    /** The texts of the messages ("m") of room rid, in order. */
    public synchronized List<String> texts(String rid) {
        List<String> texts = new ArrayList<>();
        for (Event e : rooms.get(rid).events) {
            if (e.mt.equals("m")) {
                texts.add(e.txt);
            }
        }
        return texts;
    }

    /** The messages ("m") of room rid in order, each {from, txt, at, auri}. */
    public synchronized List<String[]> messages(String rid) {
        List<String[]> out = new ArrayList<>();
        for (Event e : rooms.get(rid).events) {
            if (e.mt.equals("m")) {
                out.add(new String[] {e.from, e.txt, e.at, e.auri});
            }
        }
        return out;
    }

    /** The last message ("m") of room rid with its attachment type and URI. */
    public synchronized String[] lastMessage(String rid) {
        List<String[]> all = messages(rid);
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    public synchronized byte[] file(String uri) {
        return files.get(uri);
    }

    // ---- the server's rules

    /** Returns {index, timestamp}, or {-reason} when refused. */
    private synchronized int[] receive(String from, SkvDoc doc) {
        String rid = doc == null ? null : doc.getString("msg", "rid", null);
        String mt = doc == null ? null : doc.getString("msg", "mt", null);
        if (rid == null || mt == null) {
            return new int[] {-SnailPhoneEngine.ReasonType.BadRequest.value()};
        }
        Room room = rooms.get(rid);
        if (room == null && !mt.equals("u")) {
            return new int[] {-SnailPhoneEngine.ReasonType.NotFound.value()};
        }
        if (room != null && !room.members.contains(from)) {
            return new int[] {-SnailPhoneEngine.ReasonType.NotFound.value()};
        }
        Event event;
        switch (mt) {
            case "u": {
                List<String> invitees = new ArrayList<>();
                for (String section : doc.sectionNames()) {
                    if (!section.equals("msg")) {
                        for (String item : doc.itemNames(section)) {
                            invitees.add(doc.getString(section, item, null));
                        }
                    }
                }
                if (room == null) {
                    room = new Room(rid);
                    rooms.put(rid, room);
                    invitees.add(0, from);
                } else {
                    for (String invitee : invitees) {
                        if (room.members.contains(invitee)) {
                            return new int[] {-DUPLICATE_INVITE};
                        }
                    }
                }
                event = addEvent(room, "u", from, invitees, null);
                deliver(room, event);
                String txt = doc.getString("msg", "txt", null);
                String at = doc.getString("msg", "at", null);
                if (txt != null || at != null) {
                    event = addEvent(room, "m", from, null, doc);
                    deliver(room, event);
                }
                break;
            }
            case "m":
                event = addEvent(room, "m", from, null, doc);
                deliver(room, event);
                break;
            case "r": {
                String[] range = doc.getString("msg", "txt", "0~0").split("~");
                int end = Integer.parseInt(range[1]);
                room.lastRead.put(from, Math.max(end, room.lastRead.getOrDefault(from, 0)));
                event = new Event();
                event.idx = end;
                event.ts = now();
                event.mt = "r";
                event.from = from;
                event.txt = range[0] + "~" + range[1];
                deliver(room, event);
                break;
            }
            case "x":
                event = addEvent(room, "x", from, null, null);
                deliver(room, event);
                room.members.remove(from);
                if (room.members.isEmpty()) {
                    rooms.remove(rid);
                }
                break;
            default:
                return new int[] {-SnailPhoneEngine.ReasonType.BadRequest.value()};
        }
        return new int[] {event.idx, event.ts};
    }

    private Event addEvent(Room room, String mt, String from, List<String> invitees, SkvDoc doc) {
        Event e = new Event();
        e.idx = room.nextIdx++;
        e.ts = now();
        e.mt = mt;
        e.from = from;
        if (invitees != null) {
            e.invitees.addAll(invitees);
            for (String invitee : invitees) {
                if (!room.members.contains(invitee)) {
                    room.members.add(invitee);
                }
            }
        }
        if (doc != null) {
            e.txt = doc.getString("msg", "txt", null);
            e.at = doc.getString("msg", "at", null);
            e.apr = doc.getString("msg", "apr", null);
            e.auri = doc.getString("msg", "auri", null);
        }
        // Unread by every member but the sender.
        e.unread = room.members.size() - 1;
        room.events.add(e);
        return e;
    }

    /**
     * Queues the event for every member but its sender. A member who is invited by it gets the
     * room as it stands instead: one "u" row at index 0 for each other member.
     */
    private void deliver(Room room, Event e) {
        for (String member : room.members) {
            if (member.equals(e.from)) {
                continue;
            }
            List<String[]> queue = queues.computeIfAbsent(member, k -> new ArrayList<>());
            if (e.mt.equals("u")) {
                if (e.invitees.contains(member)) {
                    for (String other : room.members) {
                        if (!other.equals(member)) {
                            queue.add(row(room, e, 0, e.from + "/" + other, domain + "/" + domain));
                        }
                    }
                } else {
                    for (String invitee : e.invitees) {
                        queue.add(row(room, e, e.idx, e.from + "/" + invitee, domain + "/" + domain));
                    }
                }
            } else {
                queue.add(row(room, e, e.idx, e.from, domain));
            }
            if (member.equals(user.get())) {
                notifyMember(member, room, e);
            }
        }
    }

    /** A stored row: rid, fr, frd, idx, ts, mt, txt, at, apr, auri, unread. */
    private static String[] row(Room room, Event e, int idx, String fr, String frd) {
        return new String[] {room.rid, fr, frd, String.valueOf(idx), String.valueOf(e.ts), e.mt,
                e.txt, e.at, e.apr, e.auri, String.valueOf(e.unread)};
    }

    private void notifyMember(String member, Room room, Event e) {
        SkvDoc doc = new SkvDoc();
        doc.set("notif", "t", "s", "im");
        doc.set("notif", "fr", "s", e.from);
        doc.set("notif", "frd", "s", domain);
        doc.set("notif", "frn", "s", data.getString("user." + e.from, "n", e.from));
        doc.set("notif", "ts.ui32", "u32", e.ts);
        doc.set("notif", "bn.i32", "i32", unreadCount(member));
        doc.set("notif", "rid", "s", room.rid);
        doc.set("notif", "mt", "s", e.mt);
        doc.set("notif", "txt", "s", e.txt);
        doc.set("notif", "at", "s", e.at);
        doc.set("notif", "un.i32", "i32", room.members.size());
        byte[] bytes = doc.toBytes();
        answer(IM, l -> l.otherTextReceived(engine.engine, e.from, domain, e.idx, bytes));
    }

    /** Messages of others in the member's rooms past what he has read. */
    private int unreadCount(String member) {
        int count = 0;
        for (Room room : rooms.values()) {
            if (room.members.contains(member)) {
                int lastRead = room.lastRead.getOrDefault(member, 0);
                for (Event e : room.events) {
                    if (e.mt.equals("m") && e.idx > lastRead && !e.from.equals(member)) {
                        count++;
                    }
                }
            }
        }
        return count;
    }

    /** Adds the member's queued rows to doc (one section a row) and returns their number. */
    private synchronized int takeQueue(String member, SkvDoc doc) {
        List<String[]> queue = queues.remove(member);
        if (queue == null) {
            return 0;
        }
        int n = 0;
        for (String[] r : queue) {
            String section = "msg" + n++;
            doc.set(section, "rid", "s", r[0]);
            doc.set(section, "fr", "s", r[1]);
            doc.set(section, "frd", "s", r[2]);
            doc.set(section, "idx.i32", "i32", Integer.parseInt(r[3]));
            doc.set(section, "ts.ui32", "u32", Integer.parseInt(r[4]));
            doc.set(section, "mt", "s", r[5]);
            doc.set(section, "txt", "s", r[6]);
            doc.set(section, "at", "s", r[7]);
            doc.set(section, "apr", "s", r[8]);
            doc.set(section, "auri", "s", r[9]);
            if (r[5].equals("m")) {
                doc.set(section, "scnt.i32", "i32", Integer.parseInt(r[10]));
            }
        }
        return n;
    }
}
