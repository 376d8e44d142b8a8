/*
 * Part of the server stand-in (see Server.java): the state it works on. It reads the shows and
 * groups from stubs/server/data (<name>.json), builds each one's SQLite database from
 * data/schema.sql and those rows (SQLite JDBC driver, org.xerial:sqlite-jdbc), and keeps what
 * devices send (registrations, profiles, friends, unlocks, meetings, posts, answers, the user's schedule,
 * bookmarks and notes) in memory.
 */
package stubserver;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

final class Store {

    /** A show or a shell group: its record, its table rows and the rest of its data file. */
    static final class Show {
        String abbr;
        boolean group;
        Map<String, Object> data;
        Map<String, Object> record;
        Map<String, List<Map<String, Object>>> tables = new LinkedHashMap<>();
        TimeZone zone;
        byte[] db;
        int dbVersion = -1;
        final List<Map<String, Object>> activities = new ArrayList<>();
        final Map<String, List<Map<String, Object>>> conversations = new LinkedHashMap<>();
        final Map<String, Set<String>> likes = new LinkedHashMap<>();
        final Map<String, Map<String, Object>> meetings = new LinkedHashMap<>();
        final Map<String, Set<String>> arsAnswers = new LinkedHashMap<>();
        final Map<String, Map<String, Integer>> arsCounts = new LinkedHashMap<>();
        final List<Map<String, Object>> arsQuestions = new ArrayList<>();
        final List<Map<String, Object>> pictures = new ArrayList<>();
        final Map<String, List<Object>> availability = new LinkedHashMap<>();
        final Set<String> flaggedPhotos = new LinkedHashSet<>();
        final Map<String, String> leadDevices = new LinkedHashMap<>(); // install id -> exhibitor id (device/activateLeads)
        final Map<String, Map<String, Object>> leads = new LinkedHashMap<>(); // "exhibitor/badge" -> uploaded lead
        final Map<String, Map<String, Object>> meetingResponses = new LinkedHashMap<>(); // "meeting/fmid" -> latest answer
        final List<Map<String, Object>> meetingComments = new ArrayList<>(); // uploaded meeting comments, with the sender's fmid
        final Map<String, Map<String, Object>> exhibitorMeetings = new LinkedHashMap<>(); // server id -> meeting requested of an exhibitor's staff member
        final Map<String, Map<String, Object>> surveyResponses = new LinkedHashMap<>(); // "survey/other/subOther/fmid" -> latest uploaded response
        final Map<String, Map<String, Map<String, Object>>> userItems = new LinkedHashMap<>(); // "account:<username>" or "device:<fmid>" -> "kind/key" -> the user's schedule item, bookmark or note (with its change seq)
    }

    /** One app install (or a sample attendee from the data), keyed by fmid. */
    static final class Device {
        String fmid, secureId, deviceId, installId, abbr, friendCode, pictureUrl, staffId, staffExhibitorId, account;
        Map<String, Object> profile = new LinkedHashMap<>();
        int profileVersion;
        final Set<String> friends = new LinkedHashSet<>();
        final Set<String> pendingFrom = new LinkedHashSet<>();
        final List<String> schedule = new ArrayList<>();
        final Set<String> unlocked = new LinkedHashSet<>();
        final Set<String> checkins = new LinkedHashSet<>();
        Map<String, Object> location;
        final List<Map<String, Object>> personal = new ArrayList<>();
        final List<Map<String, Object>> messages = new ArrayList<>();
    }

    final File dir;
    final String schema;
    final Map<String, Show> shows = new LinkedHashMap<>();
    final Map<String, Device> devices = new LinkedHashMap<>();
    final Map<String, Object> uploads = new LinkedHashMap<>();
    final Map<String, Map<String, Object>> shellProfiles = new LinkedHashMap<>();
    final List<Map<String, Object>> postedTweets = new ArrayList<>();
    final Map<String, String> twitterTokens = new LinkedHashMap<>();
    final Set<String> twitterNonces = new LinkedHashSet<>();
    final AtomicInteger seq = new AtomicInteger(1000);

    @SuppressWarnings("unchecked")
    Store(File dir, String base) throws Exception {
        this.dir = dir;
        this.schema = new String(Files.readAllBytes(new File(dir, "schema.sql").toPath()), StandardCharsets.UTF_8);
        File[] files = dir.listFiles((d, n) -> n.endsWith(".json"));
        if (files == null) {
            throw new IllegalStateException("no data in " + dir);
        }
        for (File f : files) {
            String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).replace("{S}", base);
            load(f.getName().replace(".json", ""), Json.obj(text));
        }
        // A show theme without templates uses the group's templates.
        for (Show g : shows.values()) {
            Object templates = ((Map<String, Object>) g.record.getOrDefault("theme", new LinkedHashMap<>())).get("templates");
            for (Show s : shows.values()) {
                if (g.group && templates != null && s.record.get("theme") instanceof Map) {
                    ((Map<String, Object>) s.record.get("theme")).putIfAbsent("templates", templates);
                }
            }
        }
    }

    /**
     * An encrypted row (beacons, beaconAlerts) as the app's Crypt.decryptServerJson reads it: AES/ECB
     * of the zero-padded JSON, keyed by the first 32 hex digits of SHA-1(serverId + show + decryptKey), Base64.
     */
    private static String encryptRow(String show, Map<String, Object> row, String json) throws Exception {
        byte[] sha = MessageDigest.getInstance("SHA-1").digest((str(row.get("serverId")) + show.replace("-", "_")
                + str(row.get("decryptKey"))).getBytes(StandardCharsets.UTF_8));
        byte[] key = String.format("%040x", new java.math.BigInteger(1, sha)).substring(0, 32).getBytes(StandardCharsets.UTF_8);
        byte[] plain = json.getBytes(StandardCharsets.UTF_8);
        javax.crypto.Cipher aes = javax.crypto.Cipher.getInstance("AES/ECB/NoPadding");
        aes.init(javax.crypto.Cipher.ENCRYPT_MODE, new javax.crypto.spec.SecretKeySpec(key, "AES"));
        return java.util.Base64.getEncoder().encodeToString(aes.doFinal(java.util.Arrays.copyOf(plain, (plain.length + 15) / 16 * 16)));
    }

    @SuppressWarnings("unchecked")
    private void load(String name, Map<String, Object> data) throws Exception {
        Show s = new Show();
        s.abbr = name;
        s.data = data;
        s.group = "group".equals(data.get("kind"));
        s.record = (Map<String, Object>) data.getOrDefault("record", new LinkedHashMap<>());
        s.zone = TimeZone.getTimeZone(str(s.record.getOrDefault("timezone", "UTC")));
        Map<String, Object> tables = (Map<String, Object>) data.getOrDefault("tables", new LinkedHashMap<>());
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        f.setTimeZone(s.zone);
        for (Map.Entry<String, Object> t : tables.entrySet()) {
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Object o : (List<Object>) t.getValue()) {
                Map<String, Object> row = (Map<String, Object>) o;
                row.putIfAbsent("version", 1L);
                row.putIfAbsent("deleted", 0L);
                for (Map.Entry<String, Object> c : row.entrySet()) {
                    // Times in the data are written "yyyy-MM-dd HH:mm" (show time); rows hold seconds.
                    if (c.getValue() instanceof String && ((String) c.getValue()).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d")) {
                        c.setValue(f.parse((String) c.getValue()).getTime() / 1000);
                    } else if ("encryptedAsJson".equals(c.getKey()) && c.getValue() instanceof Map) {
                        c.setValue(encryptRow(name, row, Json.write(c.getValue())));
                    } else if (c.getValue() instanceof Map || c.getValue() instanceof List) {
                        c.setValue(Json.write(c.getValue()));
                    }
                }
                rows.add(row);
            }
            s.tables.put(t.getKey(), rows);
        }
        for (Object o : list(data.get("attendees"))) {
            Map<String, Object> a = (Map<String, Object>) o;
            Device d = new Device();
            d.fmid = str(a.get("fmid"));
            d.abbr = name;
            d.friendCode = str(a.get("friend_code"));
            d.profile.putAll((Map<String, Object>) a.get("profile"));
            d.profileVersion = 1;
            for (Object e : list(a.get("schedule"))) {
                d.schedule.add(str(e));
            }
            devices.put(d.fmid, d);
        }
        for (Object o : list(data.get("global_activities"))) {
            Map<String, Object> ga = new LinkedHashMap<>((Map<String, Object>) o);
            List<Map<String, Object>> msgs = new ArrayList<>();
            for (Object m : list(ga.remove("comments"))) {
                msgs.add((Map<String, Object>) m);
            }
            s.conversations.put(str(ga.get("id")), msgs);
            s.likes.put(str(ga.get("id")), new LinkedHashSet<>());
            s.activities.add(ga);
        }
        for (Object o : list(data.get("pictures"))) {
            s.pictures.add((Map<String, Object>) o);
        }
        shows.put(name, s);
    }

    static List<Object> list(Object o) {
        return o instanceof List ? (List<Object>) o : Collections.emptyList();
    }

    static String str(Object o) {
        return o == null ? null : o instanceof Double && ((Double) o) == Math.floor((Double) o) ? String.valueOf(((Double) o).longValue()) : o.toString();
    }

    /** The show data version: the highest row version of any table. */
    static int version(Show s) {
        int v = 1;
        for (List<Map<String, Object>> rows : s.tables.values()) {
            v = Math.max(v, tableVersion(rows));
        }
        return v;
    }

    static int tableVersion(List<Map<String, Object>> rows) {
        int v = 0;
        for (Map<String, Object> r : rows) {
            v = Math.max(v, ((Number) r.get("version")).intValue());
        }
        return v;
    }

    Map<String, Object> row(Show s, String table, String serverId) {
        for (Map<String, Object> r : s.tables.getOrDefault(table, Collections.emptyList())) {
            if (serverId != null && serverId.equals(str(r.get("serverId")))) {
                return r;
            }
        }
        return null;
    }

    /** The show's SQLite file: schema.sql plus the rows and a manifests row per table, rebuilt when the version moves. */
    synchronized byte[] database(Show s) throws Exception {
        int v = version(s);
        if (s.db != null && s.dbVersion == v) {
            return s.db;
        }
        Class.forName("org.sqlite.JDBC");
        File tmp = File.createTempFile("stubserver-" + s.abbr, ".sqlite3");
        tmp.delete();
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + tmp.getPath())) {
            c.setAutoCommit(false);
            try (Statement st = c.createStatement()) {
                for (String sql : schema.split(";\\s*\n")) {
                    if (!sql.trim().isEmpty()) {
                        st.execute(sql);
                    }
                }
            }
            List<Map<String, Object>> manifests = new ArrayList<>();
            for (Map.Entry<String, List<Map<String, Object>>> t : s.tables.entrySet()) {
                insert(c, t.getKey(), t.getValue());
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("serverId", t.getKey());
                m.put("tableName", t.getKey());
                m.put("currentVersion", tableVersion(t.getValue()));
                m.put("version", tableVersion(t.getValue()));
                m.put("deleted", 0);
                manifests.add(m);
            }
            insert(c, "manifests", manifests);
            c.commit();
        }
        s.db = Files.readAllBytes(tmp.toPath());
        s.dbVersion = v;
        tmp.delete();
        return s.db;
    }

    private static void insert(Connection c, String table, List<Map<String, Object>> rows) throws Exception {
        Set<String> cols = new LinkedHashSet<>();
        try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery("PRAGMA table_info(" + table + ")")) {
            while (rs.next()) {
                cols.add(rs.getString("name"));
            }
        }
        if (cols.isEmpty()) {
            throw new IllegalStateException("schema.sql has no table " + table);
        }
        for (Map<String, Object> r : rows) {
            List<String> names = new ArrayList<>();
            List<Object> values = new ArrayList<>();
            for (Map.Entry<String, Object> e : r.entrySet()) {
                if (cols.contains(e.getKey())) {
                    names.add(e.getKey());
                    Object v = e.getValue();
                    values.add(v instanceof Boolean ? ((Boolean) v ? 1 : 0) : v);
                }
            }
            StringBuilder q = new StringBuilder("INSERT INTO " + table + " (" + String.join(",", names) + ") VALUES (");
            for (int i = 0; i < names.size(); i++) {
                q.append(i == 0 ? "?" : ",?");
            }
            try (PreparedStatement ps = c.prepareStatement(q.append(")").toString())) {
                for (int i = 0; i < values.size(); i++) {
                    ps.setObject(i + 1, values.get(i));
                }
                ps.executeUpdate();
            }
        }
    }

    /** Finds or makes the device for an fmid; an unknown fmid is a device the server hasn't seen yet. */
    synchronized Device device(String fmid, String abbr) {
        if (fmid == null || fmid.isEmpty() || "null".equals(fmid)) {
            return null;
        }
        Device d = devices.get(fmid);
        if (d == null) {
            d = new Device();
            d.fmid = fmid;
            d.abbr = abbr;
            d.friendCode = code(fmid);
            devices.put(fmid, d);
        }
        return d;
    }

    synchronized Device register(String abbr, String deviceId, String installId) {
        for (Device d : devices.values()) {
            if (abbr.equals(d.abbr) && deviceId != null && deviceId.equals(d.deviceId) && installId != null && installId.equals(d.installId)) {
                return d;
            }
        }
        Device d = device("fm" + seq.incrementAndGet(), abbr);
        d.deviceId = deviceId;
        d.installId = installId;
        d.secureId = hex(sha1(d.fmid + deviceId + installId + System.nanoTime())).substring(0, 32);
        return d;
    }

    private String code(String fmid) {
        String c = hex(sha1("friend" + fmid)).substring(0, 6).toUpperCase();
        for (Device d : devices.values()) {
            if (c.equals(d.friendCode)) {
                return code(fmid + "x");
            }
        }
        return c;
    }

    synchronized Device byFriendCode(String code) {
        for (Device d : devices.values()) {
            if (d.friendCode != null && d.friendCode.equalsIgnoreCase(code)) {
                return d;
            }
        }
        return null;
    }

    synchronized Device byDeviceId(String deviceId) {
        for (Device d : devices.values()) {
            if (deviceId != null && deviceId.equals(d.deviceId)) {
                return d;
            }
        }
        return null;
    }

    /** Adds an entry to a device's personal activity feed (PersonalActivitySync). */
    synchronized void personal(Device to, String action, Device from, String objectType, String objectId, String message) {
        if (to == null) {
            return;
        }
        Map<String, Object> a = new LinkedHashMap<>();
        int n = seq.incrementAndGet();
        long now = System.currentTimeMillis() / 1000;
        a.put("id", "pa" + n);
        a.put("seq", n);
        a.put("action", action);
        a.put("date", now);
        a.put("last_updated", now);
        if (from != null) {
            a.put("from_id", from.fmid);
            a.put("from_name", name(from));
        }
        a.put("object_type", objectType);
        a.put("object_id", objectId);
        a.put("message", message);
        to.personal.add(a);
    }

    static String name(Device d) {
        return (str(d.profile.getOrDefault("first_name", "")) + " " + str(d.profile.getOrDefault("last_name", ""))).trim();
    }

    static byte[] sha1(String s) {
        try {
            return MessageDigest.getInstance("SHA1").digest(s.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }
}
