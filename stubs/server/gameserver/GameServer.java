package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.function.ToIntFunction;

/**
 * A plain stand-in for the Gomoku game server, not a rebuild of it. It speaks the client's
 * protocol (app.net.HttpRequester writes the requests, app.net.CommandParser reads the replies;
 * see PROTOCOL.md) and answers from its own in-memory state: users registered here, sessions,
 * one server with a few rooms of 20 two-seat tables, games between two seated players, chat,
 * bugle broadcasts and rank lists. Nothing is stored on disk and no reply is fixed text.
 *
 * Run: java stubs/server/gameserver/GameServer.java [port]   (default 8888, binds 127.0.0.1)
 * In tests: GameServer s = new GameServer(0); s.start(); s.getPort(); ... s.stop();
 *
 * Requests are POSTs to .../gserver/<endpoint> (or /<endpoint>) whose body is
 * DataOutputStream.writeUTF("m=" + payload). A reply is UTF-8 text under 1024 bytes; every
 * request gets one log line on stdout: endpoint, payload, reply.
 */
public class GameServer {
    static final String GAME = "五子棋";
    /** The client never says which server it picked (wz_server carries only the sid), so there is one. */
    static final String[] SERVERS = {"一区"};
    static final int ROOMS = 6, SEATS = 40, MAX_BYTES = 1023, TOP = 10, CHAT_KEEP = 50, QUEUE_MAX = 200;
    static final int WIN_SCORE = 10, WIN_GOLD = 10, LOSS_SCORE = 5, LOSS_GOLD = 10, START_GOLD = 100;
    static final Set<String> ENDPOINTS = Set.of("register", "login", "wz_server", "wz_room", "wz_table",
            "entertalkroom", "addtalkroommessage", "updatetalkroom", "wz_bugle", "cfortunelist",
            "wz_clevellist", "bealive", "wz_ingame");

    static final class User {
        final String name, pass, nick;
        final int gender, head;
        int score, gold = START_GOLD, games, wins;
        String lastLogin;
        User(String name, String pass, String nick, int gender, int head) {
            this.name = name; this.pass = pass; this.nick = nick; this.gender = gender; this.head = head;
        }
    }

    static final class Sess {
        final String sid;
        final User u;
        int room = -1, seat = -1;
        boolean hand, start;   // start: the `2` flag is owed on the next seat list
        Game game;
        String result;         // in-game reply owed on the next in-game request
        long seen;
        final ArrayDeque<String> bugles = new ArrayDeque<>();
        final Set<Integer> chatSeen = new HashSet<>();
        Sess(String sid, User u) { this.sid = sid; this.u = u; }
    }

    static final class Game {
        final Sess even, odd;
        final long begun;
        final ArrayDeque<String> toEven = new ArrayDeque<>(), toOdd = new ArrayDeque<>();
        Game(Sess even, Sess odd, long begun) { this.even = even; this.odd = odd; this.begun = begun; }
        Sess other(Sess s) { return s == even ? odd : even; }
        ArrayDeque<String> inbox(Sess s) { return s == even ? toEven : toOdd; }
    }

    record Chat(int id, int head, String nick, String time, String text) {}

    private final int port;
    private HttpServer http;
    private long silentMillis = 60_000, sessionMillis = 300_000;
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Sess> sessions = new LinkedHashMap<>();
    private final Map<String, Sess> byUser = new HashMap<>();
    private final Set<String> replaced = new HashSet<>();
    private final List<Chat> chats = new ArrayList<>();
    private int chatId, bugleId;
    private final Random random = new Random();

    public GameServer(int port) { this.port = port; }

    /** How long an opponent may send nothing before the waiting player is told `4` (default 60 s). */
    public synchronized void setSilentTimeoutMillis(long ms) { silentMillis = ms; }

    public void start() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::exchange);
        http.start();
    }

    public void stop() { if (http != null) http.stop(0); }

    public int getPort() { return http != null ? http.getAddress().getPort() : port; }

    public static void main(String[] args) throws IOException {
        GameServer s = new GameServer(args.length > 0 ? Integer.parseInt(args[0]) : 8888);
        s.start();
        System.out.println("game server stand-in on http://127.0.0.1:" + s.getPort() + "/gserver/");
    }

    // ---- HTTP ----

    private void exchange(HttpExchange x) throws IOException {
        try (x) {
            String path = x.getRequestURI().getPath();
            String ep = path.substring(path.lastIndexOf('/') + 1);
            byte[] in = x.getRequestBody().readAllBytes();
            if (!ENDPOINTS.contains(ep) || !(path.equals("/" + ep) || path.endsWith("/gserver/" + ep))) {
                log(path, "", "404");
                x.sendResponseHeaders(404, -1);
                return;
            }
            String body = null, reply;
            try {
                body = new DataInputStream(new ByteArrayInputStream(in)).readUTF();
            } catch (IOException e) { /* malformed body */ }
            String m = body != null && body.startsWith("m=") ? body.substring(2) : null;
            synchronized (this) {
                try {
                    reply = m == null ? "099" : handle(ep, m, System.currentTimeMillis());
                } catch (RuntimeException e) {   // a payload that does not follow the layout
                    reply = "099";
                }
            }
            log(ep, body == null ? "(unreadable body)" : body, reply);
            byte[] out = reply.getBytes(StandardCharsets.UTF_8);
            x.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
            x.sendResponseHeaders(200, out.length);
            try (OutputStream os = x.getResponseBody()) { os.write(out); }
        }
    }

    private static void log(String ep, String payload, String reply) {
        String line = LocalDateTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss"))
                + " " + ep + " [" + payload + "] -> " + reply;
        System.out.println(line.replaceAll("[\\x00-\\x1f\\x7f]", "?"));   // one line, even for odd payloads
    }

    // ---- dispatch ----

    private String handle(String ep, String m, long now) {
        expire(now);
        P p = new P(m);
        if (ep.equals("register")) return register(p);
        if (ep.equals("login")) return login(p, now);
        String bugle = ep.equals("wz_bugle") ? clean(p.str()) : null;   // text comes before the sid
        String sid = p.str();
        Sess s = sessions.get(sid);
        if (s == null) return replaced.contains(sid) ? "007" : "002";
        s.seen = now;
        String rest = p.rest();
        switch (ep) {
            case "wz_server":
                if (!rest.equals("02") && !rest.equals("03")) return "099";
                vacate(s, true);
                s.room = -1;
                return rest.equals("02") ? player(s) : one(s) + roomCounts();
            case "wz_room": {
                int r = new P(rest).num(2);
                if (r >= ROOMS) return "099";
                if (r != s.room) { vacate(s, true); s.room = r; }
                return seats(s);
            }
            case "wz_table": return table(s, rest, now);
            case "entertalkroom":   // CommandParser reads one record here; updatetalkroom brings the rest
                addChat(s.u, "进入聊天室");
                return chats(s, 1);
            case "addtalkroommessage": {
                String text = clean(new P(rest).str());
                if (text.isEmpty()) return "099";
                addChat(s.u, text);
                return chats(s, CHAT_KEEP);
            }
            case "updatetalkroom": return chats(s, CHAT_KEEP);
            case "wz_bugle": {
                if (bugle.isEmpty()) return "099";
                String tid = "tid" + str(String.valueOf(++bugleId)) + str(s.u.nick) + str(bugle);
                for (Sess o : sessions.values()) o.bugles.add(tid);
                return "1";   // CommandParser ignores this reply, so it carries no tid
            }
            case "cfortunelist": return rank(s, u -> u.gold);     // client: 财富排行
            case "wz_clevellist": return rank(s, u -> u.score);   // client: 积分排行
            case "bealive": return one(s);
            case "wz_ingame": return ingame(s, rest, now);
            default: return "099";
        }
    }

    // ---- accounts ----

    private String register(P p) {
        String name = p.str(), nick = clean(p.str()), pass = p.str();
        int gender = p.num(2);
        String rest = p.rest();   // head digits, then "00"
        if (name.isEmpty() || pass.isEmpty() || nick.isEmpty() || rest.length() < 3
                || !rest.endsWith("00") || !rest.chars().allMatch(Character::isDigit)) return "099";
        int head = (int) Math.min(99, Long.parseLong(rest.substring(0, Math.min(rest.length() - 2, 12))));
        if (users.containsKey(name)) return "003";
        for (User u : users.values()) if (u.nick.equals(nick)) return "006";
        users.put(name, new User(name, pass, nick, Math.min(gender, 9), head));
        return "1";
    }

    private String login(P p, long now) {
        String name = p.str(), pass = p.str();
        p.num(2);                         // game mode
        p.take(p.num(1));                 // client version
        User u = users.get(name);
        if (u == null || !u.pass.equals(pass)) return "001";
        Sess old = byUser.remove(name);
        if (old != null) {                // the older sid now answers 007
            vacate(old, false);
            sessions.remove(old.sid);
            replaced.add(old.sid);
        }
        String sid;
        do sid = String.valueOf(10_000_000 + random.nextInt(90_000_000));
        while (sessions.containsKey(sid) || replaced.contains(sid));
        Sess s = new Sess(sid, u);
        s.seen = now;
        sessions.put(sid, s);
        byUser.put(name, s);
        String previous = u.lastLogin;
        u.lastLogin = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));
        int online = Math.min(999, sessions.size());   // every logged-in player is on the one server
        StringBuilder b = new StringBuilder("1").append(str(sid)).append(pad(online, 4));
        b.append("s.").append(GAME).append(pad(online, 3));
        for (String server : SERVERS) b.append("s.").append(server).append(pad(online, 3));
        if (previous != null) b.append("bo.上次登录 ").append(previous);
        return b.toString();
    }

    /** Drops sessions that sent nothing for sessionMillis; their sid then answers 002. */
    private void expire(long now) {
        for (Iterator<Sess> it = sessions.values().iterator(); it.hasNext(); ) {
            Sess s = it.next();
            if (now - s.seen > sessionMillis) {
                vacate(s, false);
                it.remove();
                byUser.remove(s.u.name, s);
            }
        }
    }

    // ---- hall, rooms, tables ----

    private String player(Sess s) {
        User u = s.u;
        StringBuilder b = new StringBuilder(one(s));
        for (int v : new int[] {u.score, level(u.score), u.wins, u.games, u.gold, u.head}) b.append(str(String.valueOf(v)));
        b.append(u.gender).append('0').append(str(u.nick));
        return b.append(roomCounts()).toString();
    }

    private String roomCounts() {
        StringBuilder b = new StringBuilder();
        for (int r = 0; r < ROOMS; r++) {
            final int room = r;
            b.append(pad((int) Math.min(99, sessions.values().stream().filter(o -> o.room == room).count()), 2));
        }
        return b.toString();
    }

    private String table(Sess s, String rest, long now) {
        if (s.room < 0 || rest.length() < 2) return "099";
        switch (rest.substring(rest.length() - 2)) {
            case "05": {
                if (rest.length() != 4) return "099";
                int seat = new P(rest).num(2);
                if (seat >= SEATS) return "099";
                Sess o = occupant(s.room, seat);
                if (o != null && o != s) return "005";
                if (o == null) { vacate(s, true); s.seat = seat; }
                break;
            }
            case "06": vacate(s, true); break;
            case "07":
                if (s.seat >= 0 && s.game == null) {
                    s.hand = true;
                    Sess o = occupant(s.room, s.seat ^ 1);
                    if (o != null && o.hand && o.game == null) {   // both hands up: the game starts
                        Game g = s.seat % 2 == 0 ? new Game(s, o, now) : new Game(o, s, now);
                        for (Sess x : new Sess[] {s, o}) { x.game = g; x.hand = false; x.start = true; x.result = null; }
                    }
                }
                break;
            case "08": s.hand = false; break;
            default: return "099";
        }
        return seats(s);
    }

    private Sess occupant(int room, int seat) {
        for (Sess o : sessions.values()) if (o.room == room && o.seat == seat) return o;
        return null;
    }

    /** Seat list of the player's room; its own table first, so trimming to 1023 bytes keeps it. */
    private String seats(Sess s) {
        StringBuilder b = new StringBuilder(s.start ? "2" : "1").append(tid(s));
        s.start = false;
        List<Sess> list = new ArrayList<>();
        for (Sess o : sessions.values()) if (o.room == s.room && o.seat >= 0) list.add(o);
        list.sort(Comparator.comparingInt((Sess o) -> s.seat >= 0 && o.seat / 2 == s.seat / 2 ? 0 : 1)
                .thenComparingInt(o -> o.seat));
        for (Sess o : list)
            fit(b, pad(o.seat, 2) + str(o.u.nick) + o.u.gender + pad(o.u.head, 2) + pad(level(o.u.score), 2)
                    + "0" + (o.hand ? "1" : "0"));
        return b.toString();
    }

    /**
     * Takes a player off its seat. A game it is in ends: if it fled (left the seat or room) it
     * loses and the other gets `5`; if it dropped (session replaced or expired) the other gets `4`.
     */
    private void vacate(Sess s, boolean fled) {
        if (s.game != null) {
            Sess o = s.game.other(s);
            if (fled) { settle(o.u, true); settle(s.u, false); o.result = "5"; }
            else o.result = "4";
            o.game = null;
            s.game = null;
        }
        s.seat = -1;
        s.hand = s.start = false;
        s.result = null;
    }

    // ---- in game ----

    private String ingame(Sess s, String rest, long now) {
        if (rest.length() < 10) return "099";   // 4 digits (a multiple of 53), code digit, 5 digits, blocks
        char code = rest.charAt(4);
        if (s.result != null) { String r = s.result; s.result = null; return r; }
        Game g = s.game;
        if (g == null) return s.seat >= 0 ? one(s) : "6";
        Sess o = g.other(s);
        switch (code) {
            case '2':                 // this player reports its loss
            case '9': {               // this player quits
                String won = settle(o.u, true);   // a quitter loses too; the other then gets 5
                o.result = code == '2' ? won : "5";
                String mine = settle(s.u, false);
                s.game = o.game = null;
                return mine;
            }
            case '7': {               // move or heartbeat, with the 6-char blocks queued since the last one
                String blocks = rest.substring(10);
                ArrayDeque<String> q = g.inbox(o);
                for (int i = 0; i + 6 <= blocks.length(); i += 6) {
                    String blk = blocks.substring(i, i + 6);
                    if (!blk.equals("BCCCCC") && q.size() < QUEUE_MAX) q.add(blk);   // empty heartbeats are not passed on
                }
                break;
            }
            case '5': break;          // request type 26: a poll without blocks
            default: return "099";
        }
        if (now - Math.max(o.seen, g.begun) > silentMillis) {   // the opponent has gone quiet: it is dropped
            s.game = o.game = null;
            o.seat = -1;
            o.hand = o.start = false;
            return "4";
        }
        StringBuilder b = new StringBuilder(one(s));
        ArrayDeque<String> mine = g.inbox(s);
        while (!mine.isEmpty() && fit(b, "006" + mine.peek())) mine.poll();
        return b.toString();
    }

    /**
     * Applies a game's result to a user's record and returns the in-game reply telling it:
     * `2` score(3) gold(3) level(2) text flag, or `3` score(3) level(2) text flag; the flag is 1
     * when the level changed.
     */
    private static String settle(User u, boolean won) {
        int score = u.score, gold = u.gold, lv = level(score);
        u.games++;
        if (won) { u.wins++; u.score += WIN_SCORE; u.gold += WIN_GOLD; }
        else { u.score = Math.max(0, u.score - LOSS_SCORE); u.gold = Math.max(0, u.gold - LOSS_GOLD); }
        int nl = level(u.score);
        String text = "积分" + signed(u.score - score) + " 金币" + signed(u.gold - gold)
                + (nl == lv ? "" : (nl > lv ? " 升至" : " 降至") + nl + "级");
        String flag = nl == lv ? "0" : "1";
        return won ? "2" + pad(Math.min(999, u.score), 3) + pad(Math.min(999, u.gold), 3) + pad(nl, 2) + str(text) + flag
                : "3" + pad(Math.min(999, u.score), 3) + pad(nl, 2) + str(text) + flag;
    }

    static int level(int score) { return Math.min(99, 1 + score / 50); }

    // ---- chat and ranks ----

    private Chat addChat(User u, String text) {
        Chat c = new Chat(++chatId, u.head, u.nick,
                LocalDateTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss")), text);
        chats.add(c);
        if (chats.size() > CHAT_KEEP) chats.remove(0);
        return c;
    }

    private static String chatRecord(Chat c) {
        return str(String.valueOf(c.id)) + pad(c.head, 2) + str(c.nick) + c.time + str(c.text);
    }

    /** Chat records not yet handed to this player, oldest first, up to max as fit; the rest come next time. */
    private String chats(Sess s, int max) {
        StringBuilder b = new StringBuilder(one(s));
        for (Chat c : chats) {
            if (s.chatSeen.contains(c.id)) continue;
            if (max-- == 0 || !fit(b, chatRecord(c))) break;
            s.chatSeen.add(c.id);
        }
        return b.toString();
    }

    private String rank(Sess s, ToIntFunction<User> key) {
        List<User> list = new ArrayList<>(users.values());
        list.sort(Comparator.comparingInt(key).reversed());
        StringBuilder b = new StringBuilder(one(s)).append(pad(Math.min(9999, list.indexOf(s.u) + 1), 4));
        for (User u : list.subList(0, Math.min(TOP, list.size()))) {
            String v = String.valueOf(Math.min(999_999_999, key.applyAsInt(u)));
            fit(b, pad(u.head, 2) + str(u.nick) + v.length() + v);
        }
        return b.toString();
    }

    // ---- reply helpers ----

    /** `1` plus this player's next bugle as a tid header, if one is owed. */
    private static String one(Sess s) { return "1" + tid(s); }

    private static String tid(Sess s) { String t = s.bugles.poll(); return t == null ? "" : t; }

    /** Appends rec if the reply stays within 1023 UTF-8 bytes. */
    private static boolean fit(StringBuilder b, String rec) {
        if ((b + rec).getBytes(StandardCharsets.UTF_8).length > MAX_BYTES) return false;
        b.append(rec);
        return true;
    }

    static String pad(int n, int width) {
        String t = String.valueOf(Math.max(0, n));
        return "0".repeat(Math.max(0, width - t.length())) + t;
    }

    /** GraphicsUtils.padNumber(text.length(), 2) + text. */
    static String str(String text) { return pad(text.length(), 2) + text; }

    static String signed(int n) { return n >= 0 ? "+" + n : String.valueOf(n); }

    /**
     * Player text as it will be echoed: no control characters (a zero byte would cut the reply),
     * no leading or trailing blanks (the client trims the reply), at most 99 chars.
     */
    static String clean(String t) {
        t = t.replaceAll("[\\x00-\\x1f\\x7f]", " ").trim();
        if (t.length() > 99) t = t.substring(0, Character.isHighSurrogate(t.charAt(98)) ? 98 : 99).trim();
        return t;
    }

    /** Reads a payload field by field; any misfit throws and the request gets 099. */
    static final class P {
        final String s;
        int i;
        P(String s) { this.s = s; }
        String take(int n) { String r = s.substring(i, i + n); i += n; return r; }
        int num(int n) {
            String t = take(n);
            if (!t.chars().allMatch(c -> c >= '0' && c <= '9')) throw new IllegalArgumentException(t);
            return Integer.parseInt(t);
        }
        String str() { return take(num(2)); }
        String rest() { String r = s.substring(i); i = s.length(); return r; }
    }
}
