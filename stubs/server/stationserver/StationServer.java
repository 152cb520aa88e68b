// Stand-in for the radio station's web service and feeds (the station's own server can't be had here).
// JDK only. Standalone: java stubs/server/stationserver/StationServer.java [port]  (default 18080, 127.0.0.1);
// in-process (tests, source root stubs/server): StationServer.start(18080) ... StationServer.stop().
// Everything it answers is computed from the seed below and from what earlier requests changed:
//   /ws/<service>?accessToken=...   the web service (the app's ser_* strings); a wrong token gets HTTP 401
//   /feed/news, /feed/promotions?page=N, /feed/topstories?page=N   the feeds
//   /img/<name>.png (generated picture or a stored profile picture), /post/<id>, /video, /app   pages
//   any path ending /generate_204 (also through the HTTP proxy): 204, the connectivity check
// The playlist cycles from 1970-01-01T00:00Z by the song lengths; the week's schedule runs on local time
// (day 0 = Sunday). Tests may replace StationServer.clock.
package stationserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class StationServer {

    public static final String ACCESS_TOKEN = "a1b2c3d4e5";
    /** The wall clock behind the current song, the on-air program and the posts' dates. */
    public static volatile Clock clock = Clock.systemDefaultZone();

    private static final String SEED = """
        channel|1|Radio|Radio|+94112555015|7015|The station plays music, news and talk around the clock: breakfast shows, afternoon hits, evening request lines and late-night melodies, with the island's favourite voices.
        program|1|Morning Drive|Kasun & Nimali
        program|2|Mid-Morning Mix|Dilani
        program|3|Lunch Box|Ruwan
        program|4|Afternoon Groove|Tharindu & Sachini
        program|5|Evening Rush|Amila
        program|6|Night Lounge|Sanduni
        program|7|Midnight Melodies|
        program|8|Weekend Breakfast|Chathura
        program|9|Top 40 Countdown|Ishara & Dinesh
        program|10|Sunday Classics|Upali
        day|Sunday|0-6:7 6-10:8 10-14:10 14-18:9 18-24:6
        day|Monday Tuesday Wednesday Thursday Friday|0-5:7 5-9:1 9-12:2 12-14:3 14-17:4 17-20:5 20-24:6
        day|Saturday|0-6:7 6-10:8 10-13:9 13-17:4 17-21:5 21-24:6
        song|1|Sanda Eliya|Moonlit Roads||214|Harsha Dias;Nadee Silva
        song|2|Mal Pipila|Spring Songs|Mal Pipila|251|Dilki Fernando;Roshan Jay
        song|3|Ocean Drive|Coastline||198|The Lagoon Band;Ama Wijesekara
        song|4|Hitha Hadana|Moonlit Roads||237|Harsha Dias;Chamath Rodrigo
        song|5|Wassa Wahinna|Monsoon|Monsoon Hearts|265|Nadee Silva;Roshan Jay;Kalpa Weerasinghe
        song|6|City Lights|Coastline||189|Ama Wijesekara;DJ Tharu
        song|7|Pem Kathawa|Spring Songs|Pem Kathawa|243|Dilki Fernando;Harsha Dias
        song|8|Dawn Chorus|Morning Ragas||226|Kalpa Weerasinghe;Sitar Collective
        user|1|listener@example.com|Listener
        user|2|nimal@example.com|Nimal
        follow|1|1 6
        follow|2|1 2 6
        rate|program|1|1|4
        rate|program|1|2|5
        rate|program|6|2|3
        rate|song|1|1|5
        rate|song|3|2|4
        post|news|101|35|Island-wide concert tour announced for the new year
        post|news|102|180|Listeners raise funds for flood relief
        post|news|103|420|Music awards &amp; the nominees you picked
        post|news|104|1500|Interview: the band behind &#8220;Ocean Drive&#8221;
        post|news|105|3000|Traffic advisory for the Colombo marathon
        post|news|106|8000|Studio open day: meet your favourite DJs
        post|promo|201|60|Win tickets to the Sunset Beach Festival
        post|promo|202|240|Breakfast with Kasun & Nimali: send your song wishes
        post|promo|203|600|Top 40 Countdown live from the city mall
        post|promo|204|900|Call in and win a weekend getaway|noimage
        post|promo|205|1440|Sunday Classics: the golden songs you asked for
        post|promo|206|2000|Night Lounge dedications every night
        post|promo|207|2900|School quiz championship: register your team
        post|promo|208|4300|Radio roadshow comes to Kandy
        post|promo|209|5800|Summer hits playlist: vote for your favourite
        post|promo|210|7200|Win concert passes with the Evening Rush
        post|promo|211|9000|Lunch Box recipe contest
        post|promo|212|12000|Download the app and listen anywhere
        post|top|301|25|New year concert tour: all the dates
        post|top|302|130|Monsoon rains expected across the south
        post|top|303|400|Local band tops the charts for a third week
        post|top|304|800|Cricket: a thrilling finish in the final over
        post|top|305|1300|Festival season begins in the hill country
        post|top|306|2600|Young singers shine in the national contest
        post|top|307|4000|Fuel prices unchanged this month
        post|top|308|6000|Library week brings free reading events
        note|1|1|15|Request line open|Call or SMS your song requests to the Evening Rush now.|
        note|2|2|90|Festival tickets|Win tickets to the Sunset Beach Festival.|201
        note|3|2|300|Top story|New year concert tour: all the dates.|301
        note|4|1|1440|New show|Sunday Classics with Upali, every Sunday from 10:00.|
        note|5|2|2880|Flood relief|See how listeners helped the flood relief.|102
        note|6|1|5000|Thank you|Thanks for listening with the Radio app.|
        """;
    private static final String[] DAYS = {"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};
    private static final String[] STATUS = {"On Air", "Up Next", "Later"};
    private static final int PAGE_SIZE = 5;
    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[A-Za-z]{2,}$");
    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    private static final DateTimeFormatter PLAIN = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    record Program(int id, String title, String djs) {}
    record Slot(int day, int start, int end, Program program) {}
    record Artist(int id, String name) {}
    record Song(int id, String title, String album, String film, int seconds, List<Artist> artists) {}
    record Post(String kind, int id, int minutesAgo, String title, boolean image) {}
    record Note(int id, int type, int minutesAgo, String title, String text, int postId) {}

    /** A registered listener; profile holds what SetUserProfileInfo stored, under the app's parameter names. */
    public static class User {
        public final int id;
        public final String email, regType;
        public volatile String nickName, password;
        public final Map<String, String> profile = new ConcurrentHashMap<>();
        public volatile byte[] image;
        volatile int imageVersion;

        User(int id, String email, String nickName, String regType) {
            this.id = id; this.email = email; this.nickName = nickName; this.regType = regType;
        }
    }

    // What requests change (tests read these). Keys: e-mail in lower case; userId -> followed program ids;
    // "program:<id>" / "song:<id>" -> userId -> rating; DeviceId -> the FcmRegistration parameters.
    public final Map<String, User> usersByEmail = new ConcurrentHashMap<>();
    public final Map<Integer, Set<Integer>> follows = new ConcurrentHashMap<>();
    public final Map<String, Map<Integer, Double>> ratings = new ConcurrentHashMap<>();
    public final List<Map<String, String>> songRequests = new CopyOnWriteArrayList<>();
    public final Map<String, Map<String, String>> fcmDevices = new ConcurrentHashMap<>();
    private final Set<String> notesSeen = ConcurrentHashMap.newKeySet();

    private String[] channel;
    private final Map<Integer, Program> programs = new LinkedHashMap<>();
    private final List<Slot> week = new ArrayList<>();
    private final List<Song> songs = new ArrayList<>();
    private final List<Post> posts = new ArrayList<>();
    private final List<Note> notes = new ArrayList<>();
    private final Map<String, byte[]> pictures = new ConcurrentHashMap<>();
    private int nextUserId = 1;
    private HttpServer http;
    private Handler owner;
    private volatile boolean stopped;
    private static StationServer running;
    private static final Logger SHARED = Logger.getLogger("stationserver.StationServer");

    // ---------------------------------------------------------------- start / stop

    /** Starts the server on 127.0.0.1:port, or returns the one already running in this JVM. */
    public static synchronized StationServer start(int port) {
        if (running != null && !running.stopped) return running;
        // A copy of this class in another class loader (another Robolectric sandbox) may hold the port:
        // the JDK's logger, shared by all loaders, carries a handler that stops that copy when told to.
        for (Handler h : SHARED.getHandlers()) {
            SHARED.removeHandler(h);
            h.publish(new LogRecord(Level.OFF, "stop"));
        }
        System.setProperty("java.awt.headless", "true");
        StationServer s = new StationServer();
        try {
            s.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        s.http.createContext("/", s::handle);
        s.http.start();
        SHARED.addHandler(s.owner = new Handler() {
            public void publish(LogRecord r) {
                if ("stop".equals(r.getMessage()) && !s.stopped) {
                    s.stopped = true;
                    s.http.stop(0);
                }
            }
            public void flush() {}
            public void close() {}
        });
        return running = s;
    }

    /** Stops the running server; the next start begins again from the seed. */
    public static synchronized void stop() {
        if (running != null) {
            SHARED.removeHandler(running.owner);
            running.owner.publish(new LogRecord(Level.OFF, "stop"));
        }
        running = null;
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        start(port);
        System.out.println("StationServer listening on http://127.0.0.1:" + port + "/ (web service /ws/, feeds /feed/)");
    }

    StationServer() {
        Map<String, Artist> artists = new LinkedHashMap<>();
        for (String line : SEED.strip().split("\n")) {
            String[] f = line.strip().split("\\|", -1);
            switch (f[0]) {
                case "channel" -> channel = f;
                case "program" -> programs.put(num(f[1], 0), new Program(num(f[1], 0), f[2], f[3]));
                case "day" -> {
                    for (String name : f[1].split(" "))
                        for (String slot : f[2].split(" ")) {
                            String[] p = slot.split("[-:]");
                            week.add(new Slot(List.of(DAYS).indexOf(name), num(p[0], 0), num(p[1], 0), programs.get(num(p[2], 0))));
                        }
                }
                case "song" -> {
                    List<Artist> list = new ArrayList<>();
                    for (String a : f[6].split(";")) list.add(artists.computeIfAbsent(a, k -> new Artist(artists.size() + 1, k)));
                    songs.add(new Song(num(f[1], 0), f[2], f[3], f[4], num(f[5], 0), list));
                }
                case "user" -> {
                    usersByEmail.put(f[2], new User(num(f[1], 0), f[2], f[3], "1"));
                    nextUserId = Math.max(nextUserId, num(f[1], 0) + 1);
                }
                case "follow" -> {
                    for (String p : f[2].split(" ")) followSet(num(f[1], 0)).add(num(p, 0));
                }
                case "rate" -> ratingsOf(f[1] + ":" + f[2]).put(num(f[3], 0), (double) num(f[4], 0));
                case "post" -> posts.add(new Post(f[1], num(f[2], 0), num(f[3], 0), f[4], f.length < 6));
                case "note" -> notes.add(new Note(num(f[1], 0), num(f[2], 0), num(f[3], 0), f[4], f[5], num(f[6], 0)));
                default -> throw new IllegalStateException("seed: " + line);
            }
        }
        week.sort((a, b) -> a.day != b.day ? a.day - b.day : a.start - b.start);
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.endsWith("/generate_204")) {
                send(ex, 204, null, new byte[0]);
                return;
            }
            Map<String, String> q = params(ex);
            String host = ex.getRequestHeaders().getFirst("Host");
            String base = "http://" + (host != null ? host : "127.0.0.1:" + http.getAddress().getPort());
            if (path.startsWith("/ws/")) {
                if (!ACCESS_TOKEN.equals(q.get("accessToken"))) {
                    send(ex, 401, "text/plain; charset=utf-8", utf8("invalid accessToken"));
                    return;
                }
                Object out = ws(path.substring(4), q, base);
                if (out == null) send(ex, 404, "text/plain; charset=utf-8", utf8("no such service"));
                else if (out instanceof String s) send(ex, 200, "text/plain; charset=utf-8", utf8(s));
                else send(ex, 200, "application/json; charset=utf-8", utf8(json(out)));
            } else if (path.equals("/feed/news")) {
                send(ex, 200, "application/json; charset=utf-8", utf8(json(news(base))));
            } else if (path.equals("/feed/promotions") || path.equals("/feed/topstories")) {
                String kind = path.endsWith("promotions") ? "promo" : "top";
                send(ex, 200, "application/json; charset=utf-8", utf8(json(feedPage(kind, num(q.get("page"), 1), base))));
            } else if (path.startsWith("/img/") && path.endsWith(".png")) {
                byte[] img = picture(path.substring(5, path.length() - 4));
                send(ex, 200, img[0] == (byte) 0x89 ? "image/png" : "image/jpeg", img);
            } else if (path.startsWith("/post/") && postPage(num(path.substring(6), 0), base) != null) {
                send(ex, 200, "text/html; charset=utf-8", utf8(postPage(num(path.substring(6), 0), base)));
            } else if (path.equals("/video")) {
                send(ex, 200, "text/html; charset=utf-8", utf8(videoPage(base)));
            } else if (path.equals("/app")) {
                send(ex, 200, "text/html; charset=utf-8", utf8(html(channel[3] + " app", "<h1>" + channel[3]
                        + "</h1><p>Listen live anywhere with the " + channel[3] + " app.</p><p>" + channel[6] + "</p>")));
            } else {
                send(ex, 404, "text/plain; charset=utf-8", utf8("not found"));
            }
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain; charset=utf-8", utf8(String.valueOf(e)));
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        if (type != null) ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Cache-Control", "no-cache");
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) ex.getResponseBody().write(body);
        ex.close();
    }

    /** Query string and form body, URL-decoded; names are matched without regard to case. A password counts only in the body. */
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> m = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        parseInto(m, ex.getRequestURI().getRawQuery());
        m.remove("password");
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.contains("x-www-form-urlencoded")) parseInto(m, new String(body, StandardCharsets.UTF_8));
        return m;
    }

    private static void parseInto(Map<String, String> m, String s) {
        if (s == null) return;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            if (!kv.isEmpty()) m.put(decode(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : decode(kv.substring(i + 1)));
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    // ---------------------------------------------------------------- web service

    private synchronized Object ws(String service, Map<String, String> q, String base) {
        int userId = num(q.get("userId"), 0);
        return switch (service) {
            case "GetChannel" -> channel[2].equalsIgnoreCase(q.getOrDefault("channelName", "").trim())
                    ? List.of(channelJson(base)) : List.of();
            case "GetCurrentSong" -> songJson(0, base);
            case "GetNextSong" -> songJson(1, base);
            case "GetPreviousSong" -> songJson(-1, base);
            case "GetHomeInfo" -> homeInfo(userId, base);
            case "GetChannelProgramList" -> lineup(userId, base);
            case "GetCurrentDayProgramList" -> today();
            case "SetFollowingProgram" -> follow(userId, num(q.get("programId"), 0), num(q.get("followingStatus"), -1));
            case "SetProgramRating" -> rate("program", num(q.get("programId"), 0), userId, dbl(q.get("ratingValue")));
            case "SetSongRating" -> rate("song", num(q.get("songId"), 0), userId, dbl(q.get("ratingValue")));
            case "UserRegistration" -> register(q);
            case "SetUserProfileInfo" -> saveProfile(userId, q, base);
            case "GetUserProfileImage" -> userById(userId) == null || userById(userId).image == null ? "" : imageUrl(userById(userId), base);
            case "FcmRegistration" -> fcm(q);
            case "SetSongRequest" -> songRequest(userId, q);
            case "GetNotificationList" -> notifications(userId, q, base);
            default -> null;
        };
    }

    private Map<String, Object> channelJson(String base) {
        List<Double> averages = new ArrayList<>();
        for (int id : programs.keySet()) if (ratings.containsKey("program:" + id)) averages.add(average("program:" + id));
        return obj("ChannelId", num(channel[1], 0), "ChannelName", channel[3], "Telephone", channel[4], "SmsShortCode", channel[5],
                "ChannelDescription", channel[6], "ChannelRating", round(averages.stream().mapToDouble(d -> d).average().orElse(0)),
                "TopStoriesUrl", base + "/feed/topstories?page=", "NewsUrl", base + "/feed/news",
                "PromotionUrl", base + "/feed/promotions?page=", "StreamingUrlMedium", base + "/stream/live.mp3");
    }

    /** Plays are numbered from the epoch: play p is song p mod n of cycle p div n. */
    private Map<String, Object> songJson(int offset, String base) {
        int n = songs.size();
        long total = 0;
        long[] startOf = new long[n];
        for (int i = 0; i < n; i++) {
            startOf[i] = total;
            total += songs.get(i).seconds;
        }
        long now = Math.floorDiv(clock.millis(), 1000);
        long into = Math.floorMod(now, total);
        int i = 0;
        while (i + 1 < n && startOf[i + 1] <= into) i++;
        long play = Math.floorDiv(now, total) * n + i + offset;
        Song s = songs.get(Math.floorMod(play, n));
        long start = Math.floorDiv(play, n) * total + startOf[Math.floorMod(play, n)];
        List<Object> artists = new ArrayList<>();
        for (Artist a : s.artists)
            artists.add(obj("ArtistId", a.id, "ArtistName", a.name, "ArtistImageUrl", base + "/img/artist-" + a.id + ".png"));
        return obj("ConsolePlayListItems", List.of(obj("ConsolePlayListId", (int) play + 1, "SongId", s.id, "Title", s.title,
                "Album", s.album, "Film", s.film, "CutID", 1000 + s.id, "Duration", s.seconds,
                "StartTime", PLAIN.format(LocalDateTime.ofInstant(Instant.ofEpochSecond(start), clock.getZone())),
                "rating", average("song:" + s.id), "ArtistInfo", artists,
                "AlbumInfo", obj("AlbumName", s.album, "AlbumCoverImage", base + "/img/album-" + slug(s.album) + ".png"))));
    }

    private int onAirIndex() {
        LocalDateTime now = LocalDateTime.now(clock);
        int day = now.getDayOfWeek().getValue() % 7, hour = now.getHour();
        for (int k = 0; k < week.size(); k++)
            if (week.get(k).day == day && week.get(k).start <= hour && hour < week.get(k).end) return k;
        throw new IllegalStateException("no program at " + now);
    }

    private Map<String, Object> homeInfo(int userId, String base) {
        List<Object> list = new ArrayList<>();
        int k = onAirIndex();
        for (int j = 0; j < 3; j++) {
            Slot s = week.get((k + j) % week.size());
            Program p = s.program;
            int followers = followers(p.id);
            list.add(obj("ProgramId", p.id, "ProgramTitle", p.title, "Period", period(s), "Djs", p.djs,
                    "ProgramImageUrlList", List.of(programImage(p, "s", base), programImage(p, "m", base), programImage(p, "l", base)),
                    "NoOfFollowers", followers, "NoOfFollowersDescription", followersText(followers),
                    "FollowingStatus", isFollowing(userId, p.id), "StatusDescription", STATUS[j],
                    "ProgramRating", average("program:" + p.id)));
        }
        return obj("Programs", list);
    }

    private List<Object> lineup(int userId, String base) {
        List<Object> days = new ArrayList<>();
        for (int d = 0; d < 7; d++) {
            List<Object> list = new ArrayList<>();
            for (Slot s : week) {
                if (s.day != d) continue;
                int followers = followers(s.program.id);
                list.add(obj("channelProgramID", s.program.id, "channelProgramName", s.program.title,
                        "channelProgramStartHour", hh(s.start), "channelProgramEndHour", hh(s.end),
                        "CoverImage", programImage(s.program, "l", base), "DjName", s.program.djs,
                        "AverageRating", average("program:" + s.program.id),
                        "FollowingStatus", isFollowing(userId, s.program.id) ? 1 : 0,
                        "NoOfFollowers", followers, "NoOfFollowersDescription", followersText(followers)));
            }
            days.add(obj("day", DAYS[d], "programlist", list));
        }
        return days;
    }

    private List<Object> today() {
        List<Object> list = new ArrayList<>();
        int day = week.get(onAirIndex()).day;
        for (Slot s : week)
            if (s.day == day) list.add(obj("ProgramId", s.program.id, "ProgramName", s.program.title, "Period", period(s), "EndTime", hh(s.end)));
        return list;
    }

    private Map<String, Object> follow(int userId, int programId, int status) {
        String error = userId == 0 ? "Please sign in to follow programs."
                : userById(userId) == null ? "Unknown user."
                : !programs.containsKey(programId) ? "Unknown program."
                : status != 0 && status != 1 ? "followingStatus must be 1 or 0." : null;
        if (error == null && status == 1) followSet(userId).add(programId);
        if (error == null && status == 0) followSet(userId).remove(programId);
        int followers = followers(programId);
        return result(error, "MPFollowingResult", obj("ProgramId", programId, "FollowingStatus", isFollowing(userId, programId),
                "NoOfFollowers", followers, "NoOfFollowersF", followersText(followers)));
    }

    private Map<String, Object> rate(String kind, int id, int userId, double value) {
        boolean known = kind.equals("program") ? programs.containsKey(id) : songs.stream().anyMatch(s -> s.id == id);
        String error = userId == 0 ? "Please sign in to rate." : userById(userId) == null ? "Unknown user."
                : !known ? "Unknown " + kind + "." : value <= 0 || value > 5 ? "Please choose a rating." : null;
        String key = kind + ":" + id;
        if (error == null) ratingsOf(key).put(userId, value);
        int count = ratings.getOrDefault(key, Map.of()).size();
        return result(error, "MPRatingResult", kind.equals("program")
                ? obj("ProgramId", id, "ProgramRating", average(key), "NoOfRatings", count)
                : obj("SongId", id, "SongRating", average(key), "NoOfRatings", count));
    }

    private Map<String, Object> register(Map<String, String> q) {
        String email = q.getOrDefault("email", "").trim(), nick = q.getOrDefault("nickName", "").trim();
        if (!EMAIL.matcher(email).matches())
            return result("Please enter a valid e-mail address.", "RegisteredUserInfo", obj("UserId", 0, "NickName", ""));
        User u = usersByEmail.get(email.toLowerCase());
        if (u != null)
            return result("This e-mail address is already registered.", "RegisteredUserInfo", obj("UserId", u.id, "NickName", u.nickName));
        u = new User(nextUserId++, email, nick.isEmpty() ? email.substring(0, email.indexOf('@')) : nick, q.getOrDefault("regType", ""));
        u.password = q.get("password");
        usersByEmail.put(email.toLowerCase(), u);
        return result(null, "RegisteredUserInfo", obj("UserId", u.id, "NickName", u.nickName));
    }

    private Map<String, Object> saveProfile(int userId, Map<String, String> q, String base) {
        User u = userById(userId);
        if (u == null) return result("Unknown user.", "UserProfileInfo", obj("UserId", userId));
        for (String k : List.of("fullName", "countryId", "phoneNo", "dateOfBirth", "GenderId", "userFileName"))
            if (q.containsKey(k)) u.profile.put(k, q.get(k));
        if (!q.getOrDefault("nickName", "").isBlank()) u.nickName = q.get("nickName").trim();
        String b64 = q.getOrDefault("userImage64Base", "").trim();
        if (!b64.isEmpty()) {
            try { // a '+' sent unencoded arrives as a space
                byte[] img = Base64.getMimeDecoder().decode(b64.replace(' ', '+'));
                if (img.length > 0) {
                    u.image = img;
                    u.imageVersion++;
                }
            } catch (IllegalArgumentException e) {
                return result("The picture could not be read.", "UserProfileInfo", obj("UserId", userId));
            }
        }
        return result(null, "UserProfileInfo", obj("UserId", u.id, "NickName", u.nickName,
                "FullName", u.profile.getOrDefault("fullName", ""), "ProfileImageUrl", u.image == null ? "" : imageUrl(u, base)));
    }

    private Map<String, Object> fcm(Map<String, String> q) {
        String device = q.getOrDefault("DeviceId", "").trim();
        if (device.isEmpty() || device.equals("0")) return result("DeviceId is required.", "FcmResult", obj("DeviceId", device));
        Map<String, String> d = new LinkedHashMap<>();
        for (String k : List.of("DeviceId", "osBuiltNo", "OsType", "channelId")) d.put(k, q.getOrDefault(k, ""));
        fcmDevices.put(device, d);
        return result(null, "FcmResult", obj("DeviceId", device, "RegisteredDevices", fcmDevices.size()));
    }

    private Map<String, Object> songRequest(int userId, Map<String, String> q) {
        int programId = num(q.get("programId"), 0);
        String error = userById(userId) == null ? "Please sign in to request a song."
                : q.getOrDefault("songName", "").isBlank() ? "Please enter the song."
                : programId != 0 && !programs.containsKey(programId) ? "Unknown program." : null;
        if (error == null) {
            Map<String, String> r = new LinkedHashMap<>();
            r.put("userId", "" + userId);
            for (String k : List.of("programId", "songName", "artistName", "requestto", "requestMessage")) r.put(k, q.getOrDefault(k, ""));
            songRequests.add(r);
        }
        return result(error, "SongRequestResult", obj("SongRequestId", error == null ? songRequests.size() : 0));
    }

    /** The channel's notifications, newest first; another channelId has none. MarkAsRead: listed before for this user. */
    private List<Object> notifications(int userId, Map<String, String> q, String base) {
        List<Object> list = new ArrayList<>();
        if (num(q.get("channelId"), 0) != num(channel[1], 0)) return list;
        int size = Math.max(1, num(q.get("NoOfRecords"), 20)), page = Math.max(1, num(q.get("pageNo"), 1));
        List<Note> sorted = new ArrayList<>(notes);
        sorted.sort((a, b) -> a.minutesAgo - b.minutesAgo);
        for (int i = (page - 1) * size; i < Math.min(sorted.size(), page * size); i++) {
            Note n = sorted.get(i);
            list.add(obj("NotificationId", n.id, "NotificationType", n.type, "NotificationTitle", n.title, "Notification", n.text,
                    "WebLink", n.postId == 0 ? "" : base + "/post/" + n.postId, "MarkAsRead", notesSeen.add(userId + ":" + n.id) ? 0 : 1,
                    "NotificationDate", PLAIN.format(LocalDateTime.now(clock).minusMinutes(n.minutesAgo))));
        }
        return list;
    }

    // ---------------------------------------------------------------- feeds and pages

    private List<Object> news(String base) {
        List<Object> list = new ArrayList<>();
        for (Post p : posts("news"))
            list.add(obj("id", p.id, "date", ISO.format(posted(p)), "link", base + "/post/" + p.id,
                    "title", obj("rendered", p.title), "images", obj("mini_tile_image", base + "/img/post-" + p.id + ".png")));
        return list;
    }

    /** WordPress-JSON-API style page of promotions or top stories; a page past the end has no posts. */
    private Map<String, Object> feedPage(String kind, int page, String base) {
        List<Post> all = posts(kind);
        List<Object> list = new ArrayList<>();
        for (int i = (Math.max(page, 1) - 1) * PAGE_SIZE; i < Math.min(all.size(), Math.max(page, 1) * PAGE_SIZE); i++) {
            Post p = all.get(i);
            Map<String, Object> o = obj("id", p.id, "title", p.title, "date", PLAIN.format(posted(p)), "url", base + "/post/" + p.id);
            if (p.image) o.put("thumbnail_images", obj("full", obj("url", base + "/img/post-" + p.id + ".png", "width", 96, "height", 96)));
            list.add(o);
        }
        return obj("status", "ok", "count", list.size(), "count_total", all.size(),
                "pages", (all.size() + PAGE_SIZE - 1) / PAGE_SIZE, "posts", list);
    }

    private List<Post> posts(String kind) {
        List<Post> list = new ArrayList<>();
        for (Post p : posts) if (p.kind.equals(kind)) list.add(p);
        list.sort((a, b) -> a.minutesAgo - b.minutesAgo);
        return list;
    }

    private String postPage(int id, String base) {
        for (Post p : posts)
            if (p.id == id)
                return html(p.title, "<h1>" + p.title + "</h1><p><i>" + PLAIN.format(posted(p)) + " · " + channel[3] + "</i></p>"
                        + (p.image ? "<img src=\"" + base + "/img/post-" + p.id + ".png\" width=\"96\" height=\"96\">" : "")
                        + "<p>" + p.title + ". More on " + channel[3] + " throughout the day.</p>");
        return null;
    }

    private synchronized String videoPage(String base) {
        Slot s = week.get(onAirIndex());
        Map<?, ?> song = (Map<?, ?>) ((List<?>) songJson(0, base).get("ConsolePlayListItems")).get(0);
        return html(channel[3] + " video", "<h1>" + channel[3] + " live video</h1><img src=\"" + programImage(s.program, "l", base)
                + "\" width=\"96\" height=\"96\"><p>On air: " + s.program.title + (s.program.djs.isEmpty() ? "" : " with " + s.program.djs)
                + " (" + period(s) + ")</p><p>Now playing: " + song.get("Title") + " – " + song.get("Album") + "</p>");
    }

    private static String html(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body>" + body + "</body></html>";
    }

    /** A stored profile picture (user-<id>), else a small picture drawn from the name. */
    private byte[] picture(String name) {
        for (User u : usersByEmail.values())
            if (name.equals("user-" + u.id) && u.image != null) return u.image;
        return pictures.computeIfAbsent(name, n -> {
            int rgb = n.hashCode() & 0x7f7f7f;
            BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setColor(new Color(rgb));
            g.fillRect(0, 0, 96, 96);
            g.setColor(new Color(rgb + 0x808080));
            g.fillOval(24, 24, 48, 48);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(img, "png", out);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return out.toByteArray();
        });
    }

    // ---------------------------------------------------------------- read access for tests and helpers

    public User userById(int id) {
        for (User u : usersByEmail.values()) if (u.id == id) return u;
        return null;
    }

    public int followers(int programId) {
        int n = 0;
        for (Set<Integer> s : follows.values()) if (s.contains(programId)) n++;
        return n;
    }

    /** Average of the stored ratings under "program:<id>" or "song:<id>", one decimal; 0.0 when none. */
    public double average(String key) {
        return round(ratings.getOrDefault(key, Map.of()).values().stream().mapToDouble(d -> d).average().orElse(0));
    }

    public boolean isFollowing(int userId, int programId) {
        return follows.getOrDefault(userId, Set.of()).contains(programId);
    }

    private Set<Integer> followSet(int userId) {
        return follows.computeIfAbsent(userId, k -> ConcurrentHashMap.newKeySet());
    }

    private Map<Integer, Double> ratingsOf(String key) {
        return ratings.computeIfAbsent(key, k -> new ConcurrentHashMap<>());
    }

    private LocalDateTime posted(Post p) {
        return LocalDateTime.now(clock).minusMinutes(p.minutesAgo).withNano(0);
    }

    private static String imageUrl(User u, String base) {
        return base + "/img/user-" + u.id + ".png?v=" + u.imageVersion;
    }

    private static String programImage(Program p, String size, String base) {
        return base + "/img/program-" + p.id + "-" + size + ".png";
    }

    private static String period(Slot s) {
        return hh(s.start) + " - " + hh(s.end);
    }

    private static String hh(int hour) {
        return String.format("%02d:00", hour % 24);
    }

    private static String followersText(int n) {
        return n + (n == 1 ? " Follower" : " Followers");
    }

    private static String slug(String s) {
        return s.toLowerCase().replaceAll("[^a-z0-9]+", "-");
    }

    private static Map<String, Object> result(String error, String key, Object value) {
        return obj("ResultStatus", error == null ? 1 : 0, key, value, "Error", obj("ErrorDescription", error == null ? "" : error));
    }

    private static int num(String s, int fallback) {
        try {
            return s == null ? fallback : (int) Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static double dbl(String s) {
        try {
            return s == null ? 0 : Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static double round(double d) {
        return Math.round(d * 10) / 10.0;
    }

    private static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static String json(Object o) {
        StringBuilder sb = new StringBuilder();
        write(sb, o);
        return sb.toString();
    }

    private static void write(StringBuilder sb, Object o) {
        if (o == null) {
            sb.append("null");
        } else if (o instanceof Map<?, ?> m) {
            String sep = "{";
            for (Map.Entry<?, ?> e : m.entrySet()) {
                sb.append(sep);
                sep = ",";
                write(sb, String.valueOf(e.getKey()));
                sb.append(':');
                write(sb, e.getValue());
            }
            sb.append(m.isEmpty() ? "{}" : "}");
        } else if (o instanceof Collection<?> c) {
            String sep = "[";
            for (Object e : c) {
                sb.append(sep);
                sep = ",";
                write(sb, e);
            }
            sb.append(c.isEmpty() ? "[]" : "]");
        } else if (o instanceof Number || o instanceof Boolean) {
            sb.append(o);
        } else {
            sb.append('"');
            for (char ch : o.toString().toCharArray()) {
                if (ch == '"' || ch == '\\') sb.append('\\').append(ch);
                else if (ch < 0x20) sb.append(String.format("\\u%04x", (int) ch));
                else sb.append(ch);
            }
            sb.append('"');
        }
    }
}
