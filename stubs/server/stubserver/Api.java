/*
 * Part of the server stand-in (see Server.java): the endpoints. Each answer is worked out from the
 * state in Store (the shows' data and what devices have sent), in the format its caller in the app
 * parses.
 */
package stubserver;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

import stubserver.Server.Req;
import stubserver.Store.Device;
import stubserver.Store.Show;

import static stubserver.Store.list;
import static stubserver.Store.str;

@SuppressWarnings("unchecked")
final class Api {
    static final String SLOT_FORMAT = "yyyy/MM/dd HH:mm:ss Z";
    final Store st;
    final String base;

    Api(Store st, String base) {
        this.st = st;
        this.base = base;
    }

    void route(Req r) throws Exception {
        String s0 = r.seg(0), s1 = r.seg(1);
        synchronized (st) {
            if (r.host.matches("(static|files)\\..*")) {
                files(r);
            } else if (r.seg.length == 1 && s0.equals("testconnection.json")) {
                r.json(map("iscoreapps", true));
            } else if (s0.equals("oauth") || s0.equals("1.1")) {
                twitter(r, 0);
            } else if (s0.equals("twitter") && (s1.equals("oauth") || s1.equals("1.1"))) {
                twitter(r, 1);
            } else if (s0.equals("groups") && st.shows.containsKey(s1)) {
                group(r, st.shows.get(s1));
            } else if (s0.equals("pdf") && s1.equals("split")) {
                pdfSplit(r);
            } else if (s0.equals("pdf") && s1.equals("page")) {
                r.send(200, "image/png", Server.png(r.p("url") + "#" + r.p("n"), 300));
            } else if (s0.equals("uploads") && st.uploads.containsKey(s1)) {
                Map<String, Object> u = (Map<String, Object>) st.uploads.get(s1);
                r.send(200, str(u.get("type")), (byte[]) u.get("data"));
            } else if (r.seg(1).equals("delete") && r.seg.length == 3) {
                deleteUserPage(r);
            } else if (st.shows.containsKey(s0)) {
                show(r, st.shows.get(s0));
            } else if (s0.endsWith("linkBadge") && st.shows.containsKey(s0.substring(0, s0.length() - 9))) {
                linkBadge(r, st.shows.get(s0.substring(0, s0.length() - 9)));
            } else {
                files(r);
            }
        }
    }

    // ---------------------------------------------------------------- static files (CDN hosts)

    private void files(Req r) throws Exception {
        String last = r.seg.length == 0 ? "" : r.seg[r.seg.length - 1].toLowerCase();
        if (r.seg(1).equals("premiumdocs")) {
            // premium documents are sold through billing; this host serves only paid ones, and none are
            r.text(403, "Not purchased");
        } else if (last.matches(".*\\.(png|jpg|jpeg|gif)$")) {
            r.send(200, "image/png", Server.png(r.path, r.seg(0).equals("screens") ? 96 : 128));
        } else if (last.endsWith(".pdf")) {
            r.send(200, "application/pdf", Server.pdf(pdfPages(r.path)));
        } else if (last.matches(".*\\.(mp4|m4v|mov|3gp)$")) {
            r.send(200, "video/mp4", new byte[]{0, 0, 0, 16, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0});
        } else {
            r.text(404, "Not found: " + r.path);
        }
    }

    /** The pages of a served PDF: one per page of the handout or document that names it, else one. */
    private List<String> pdfPages(String path) {
        for (Show s : st.shows.values()) {
            for (String t : new String[]{"handouts", "documents"}) {
                for (Map<String, Object> row : s.tables.getOrDefault(t, Collections.emptyList())) {
                    String url = str(row.get("url"));
                    if (url != null && url.endsWith(path)) {
                        String title = str(row.getOrDefault("title", row.get("name")));
                        List<String> pages = new ArrayList<>();
                        int n = row.get("pages") instanceof Number ? ((Number) row.get("pages")).intValue() : 2;
                        for (int i = 1; i <= n; i++) {
                            pages.add(title + " - page " + i);
                        }
                        return pages;
                    }
                }
            }
        }
        return Collections.singletonList(path);
    }

    private void pdfSplit(Req r) throws Exception {
        String url = r.p("url");
        if (url == null || !url.toLowerCase().contains(".pdf")) {
            r.json(map("status", "error", "message", "not a PDF"));
            return;
        }
        List<Object> pages = new ArrayList<>();
        int n = pdfPages(java.net.URI.create(url).getRawPath()).size();
        for (int i = 1; i <= n; i++) {
            pages.add(base + "/pdf/page?url=" + Server.enc(url) + "&n=" + i + "&ext=.png");
        }
        r.json(map("status", "done", "pages", pages));
    }

    // ---------------------------------------------------------------- group / shell

    private void group(Req r, Show g) throws Exception {
        String op = r.seg(2);
        if (op.isEmpty()) {
            Map<String, Object> out = new LinkedHashMap<>(g.record);
            List<Object> shows = new ArrayList<>();
            for (Object a : list(g.data.get("shows"))) {
                Show s = st.shows.get(str(a));
                if (s != null) {
                    shows.add(shellEntry(s));
                }
            }
            out.put("shows", shows);
            String sid = r.p("secureId");
            out.put("secure_id", sid == null || sid.isEmpty() || "null".equals(sid) ? Store.hex(Store.sha1("shell" + System.nanoTime())).substring(0, 32) : sid);
            r.json(out);
        } else if (op.equals("unlockHiddenShow")) {
            Object abbr = ((Map<String, Object>) g.data.getOrDefault("hidden_codes", map())).get(r.p("code"));
            if (abbr != null && st.shows.containsKey(str(abbr))) {
                r.json(map("status", "OK", "shows", Collections.singletonList(abbr)));
            } else {
                r.json(map("status", "INVALID", "message", "Code not recognized."));
            }
        } else if (op.equals("update")) {
            shellUpdate(r, g);
        } else {
            r.text(404, "Not found");
        }
    }

    private Map<String, Object> shellEntry(Show s) throws Exception {
        Map<String, Object> e = new LinkedHashMap<>();
        for (String k : new String[]{"abbreviation", "name", "location", "description", "icon", "start_date", "end_date",
                "featured", "locked", "in_preview", "app_store_short_name", "required_android_version"}) {
            if (s.record.containsKey(k)) {
                e.put(k, s.record.get(k));
            }
        }
        e.put("abbreviation", s.abbr);
        e.put("size", st.database(s).length);
        return e;
    }

    /** Shell statistics and the shared profile: the newest profile wins and is handed back with its version. */
    private void shellUpdate(Req r, Show g) throws Exception {
        Map<String, Object> body = r.body.length == 0 ? map() : Json.obj(r.text());
        String msaid = r.p("msaid");
        if (msaid == null || msaid.isEmpty() || "null".equals(msaid)) {
            msaid = "msa" + st.seq.incrementAndGet();
        }
        Map<String, Object> acct = st.shellProfiles.computeIfAbsent(msaid, k -> map("pversion", 0, "profile", map(), "stats", new ArrayList<>(), "install_id", body.get("install_id")));
        ((List<Object>) acct.get("stats")).addAll(list(body.get("s")));
        Map<String, Object> p = (Map<String, Object>) body.get("p");
        if (p != null) {
            int v = p.get("profile_version") instanceof Number ? ((Number) p.get("profile_version")).intValue() : 0;
            if (v >= ((Number) acct.get("pversion")).intValue()) {
                acct.put("profile", p);
                acct.put("pversion", v);
            }
        }
        Map<String, Object> out = map("msaid", msaid, "pversion", acct.get("pversion"), "profile", acct.get("profile"));
        String sid = r.p("secure_id");
        if (sid != null && !sid.isEmpty()) {
            out.put("secure_id", sid);
        }
        r.json(out);
    }

    /** The account-deletion page of the compliance host: confirming records the request and hands back its id. */
    private void deleteUserPage(Req r) throws Exception {
        String redirect = r.p("redirectUrl");
        if ("1".equals(r.p("confirm"))) {
            String id = "del" + st.seq.incrementAndGet();
            // the path's id: an MSA app's account (its shared profile, and the show devices of the install that opened it), else the device's fmid
            Map<String, Object> acct = st.shellProfiles.get(r.seg(2));
            if (acct != null) {
                acct.put("profile", map());
            }
            for (Device d : st.devices.values()) {
                if (r.seg(2).equals(d.fmid) || acct != null && d.installId != null && d.installId.equals(acct.get("install_id"))) {
                    d.profile.clear();
                }
            }
            r.redirect(redirect + (redirect.contains("?") ? "&" : "?") + "deleteRequestId=" + id);
        } else {
            r.html("Delete my data", "<p>This removes your profile and data from this app.</p><p><a href=\"" + Server.esc(r.path + "?confirm=1&redirectUrl="
                    + Server.enc(redirect == null ? "" : redirect)) + "\">Delete my data</a></p>");
        }
    }

    // ---------------------------------------------------------------- per show

    private void show(Req r, Show s) throws Exception {
        String a = r.seg(1), b = r.seg(2);
        Device me = st.device(r.p("fmid"), s.abbr);
        switch (a) {
            case "android": android(r, s, me); return;
            case "v1": clientSync(r, s, me); return;
            case "graphql": graphql(r, s); return;
            case "ads": r.json(map("rows", wrapRows(list(s.data.get("ads"))))); return;
            case "tweets": tweets(r, s); return;
            case "pictures":
                if (b.equals("upload")) {
                    pictureUpload(r, s, me);
                } else {
                    List<Object> images = new ArrayList<>();
                    for (Map<String, Object> p : s.pictures) {
                        if (!s.flaggedPhotos.contains(str(p.get("id")))) {
                            images.add(p);
                        }
                    }
                    r.json(map("images", images));
                }
                return;
            case "facebook": r.json(map("posts", list(social(s).get("facebook")))); return;
            case "data": twitterFeed(r, s); return;
            case "videos": videosPage(r, s); return;
            case "abstract_body_on_demand": abstractBody(r, s); return;
            case "ars_poll": arsPoll(r, s, me); return;
            case "ars_ask_question": arsAsk(r, s, me); return;
            case "ars_submit": arsSubmit(r, s, me); return;
            case "friends": friendRequest(r, s); return;
            case "attendee": deviceLoginPage(r, s); return;
            case "linkedin": r.html("LinkedIn sign-in", "<p>LinkedIn sign-in is not available on this server.</p>"); return;
            case "staff": staffLink(r, s); return;
            case "device": activateLeads(r, s); return;
            case "exhibitor_staff": availability(r, s); return;
            case "attendees": checkin(r, s); return;
            case "iphone":
                s.flaggedPhotos.add(r.p("id"));
                r.json(map("success", true));
                return;
            case "photos": photoPage(r, s); return;
            case "annotations": upload(r, me, "annotation"); return;
            case "deviceLocation":
                if (me != null && me.location != null) {
                    r.json(me.location);
                } else {
                    r.text(404, "No location known for this device");
                }
                return;
            case "customLink": customLink(r, s, me); return;
            case "chatbot": chatbot(r, s); return;
            case "about": r.html("About " + str(s.record.get("name")), "<p>" + Server.esc(str(s.record.get("description"))) + "</p>"); return;
            case "lockdatalogo": r.send(200, "image/png", Server.png(s.abbr + "lock", 128)); return;
            case "": r.html(str(s.record.get("name")), "<p>" + Server.esc(str(s.record.get("description"))) + "</p>"); return;
            default: r.text(404, "Not found");
        }
    }

    private void android(Req r, Show s, Device me) throws Exception {
        String op = r.seg(2);
        switch (op) {
            case "register": {
                Device d = st.register(s.abbr, r.p("device_id"), r.p("install_id"));
                r.json(map("fmid", d.fmid, "secure_id", d.secureId, "friend_code", d.friendCode));
                return;
            }
            case "show.json": r.json(showRecord(s, me)); return;
            case "database":
                if (r.seg(3).equals("info")) {
                    r.json(map("version", Store.version(s), "size", st.database(s).length));
                } else {
                    r.x.getResponseHeaders().set("X-Show-Version", String.valueOf(Store.version(s)));
                    r.send(200, "application/x-sqlite3", st.database(s));
                }
                return;
            case "entities": entities(r, s); return;
            case "unlock": unlock(r, s, me); return;
            case "userInformation": userInformation(r, s, me); return;
            case "registrants": registrants(r, s, me); return;
            case "profilePicture":
                if (me == null) {
                    r.json(400, map("success", false));
                } else if (r.method.equals("DELETE")) {
                    me.pictureUrl = null;
                    r.json(map("success", true));
                } else {
                    me.pictureUrl = store(r.body, contentType(r, "image/jpeg"));
                    r.json(map("success", true, "url", me.pictureUrl));
                }
                return;
            case "friends": friends(r, me); return;
            case "acceptFriend": acceptFriend(r, me); return;
            case "defriend": defriend(r, me); return;
            case "meetings": r.json(staffFor(s, r.seg(3))); return;
            case "exhibitorMeetings": r.json(map("meetings", exhibitorMeetings(s, me))); return;
            case "upload": upload(r, me, r.p("type")); return;
            case "resources":
                if (!r.seg(3).equals("resources.zip") && r.seg.length > 3) {
                    r.send(200, "image/png", Server.png(s.abbr + "/" + r.seg(3), 128));
                    return;
                }
            case "resources.zip": {
                Map<String, byte[]> files = new LinkedHashMap<>();
                for (String f : themeImages(s)) {
                    files.put(f, Server.png(s.abbr + "/" + f, 128));
                }
                r.send(200, "application/zip", Server.zip(files));
                return;
            }
            case "alerts": r.json(alerts(s)); return;
            case "linkAccount": linkAccount(r, s, me); return;
            case "userItems": userItems(r, s); return;
            case "linkBadge": linkBadge(r, s); return;
            case "badgeAssets": badgeAssets(r, s); return;
            case "sendMessage": sendMessage(r, s, me); return;
            case "messages": r.json(map("messages", me == null ? new ArrayList<>() : me.messages)); return;
            case "qrcode":
                // the attendee's QR code image; no QR encoder is on the classpath, so a plain PNG per fmid stands in
                if (me == null) {
                    r.text(404, "Unknown attendee");
                } else {
                    r.send(200, "image/png", Server.png("qrcode/" + me.fmid, 200));
                }
                return;
            default: r.text(404, "Not found");
        }
    }

    /** The show record; features still locked for this device are listed, the ones it unlocked are not. */
    private Map<String, Object> showRecord(Show s, Device me) throws Exception {
        Map<String, Object> rec = new LinkedHashMap<>(s.record);
        rec.put("abbreviation", s.abbr);
        rec.put("version", Store.version(s));
        rec.put("size", st.database(s).length);
        List<Object> locked = new ArrayList<>();
        for (Object f : list(s.record.get("locked_features"))) {
            if (me == null || !me.unlocked.contains(str(f))) {
                locked.add(f);
            }
        }
        rec.put("locked_features", locked);
        Map<String, Object> features = new LinkedHashMap<>((Map<String, Object>) rec.getOrDefault("features", map()));
        Map<String, Object> lockedObj = new LinkedHashMap<>();
        for (Object f : locked) {
            lockedObj.put(str(f), true);
        }
        features.put("locked", lockedObj);
        rec.put("features", features);
        if (me != null && me.staffId != null) {
            // the exhibitor staff account this device linked (staff/linkAccount)
            rec.put("linked_staff_id", me.staffId);
            rec.put("linked_staff_exhibitor_id", me.staffExhibitorId);
        }
        return rec;
    }

    private List<String> themeImages(Show s) {
        List<String> out = new ArrayList<>();
        Map<String, Object> theme = (Map<String, Object>) s.record.getOrDefault("theme", map());
        for (Object v : ((Map<String, Object>) theme.getOrDefault("variables", map())).values()) {
            Map<String, Object> var = (Map<String, Object>) v;
            if ("image".equals(var.get("type"))) {
                out.add(str(var.get("value")));
            }
        }
        return out;
    }

    private void entities(Req r, Show s) throws Exception {
        String table = r.seg(3);
        List<Map<String, Object>> rows = s.tables.get(table);
        if (rows == null && !st.schema.contains("CREATE TABLE " + table + " ")) {
            r.json(404, map("error", true, "message", "no table " + table));
            return;
        }
        int since = r.p("since") == null ? 0 : Integer.parseInt(r.p("since"));
        List<Object> records = new ArrayList<>(), deleted = new ArrayList<>();
        for (Map<String, Object> row : rows == null ? Collections.<Map<String, Object>>emptyList() : rows) {
            if (((Number) row.get("version")).intValue() > since) {
                if (((Number) row.get("deleted")).intValue() == 1) {
                    deleted.add(row.get("serverId"));
                } else {
                    records.add(row);
                }
            }
        }
        r.json(map("table", table, "version", rows == null ? 0 : Store.tableVersion(rows), "records", records, "deleted", deleted));
    }

    /** A code unlocks only the features the show's data gives it; anything else is refused. */
    private void unlock(Req r, Show s, Device me) throws Exception {
        String feature = r.p("feature"), code = r.p("code");
        for (Object o : list(s.data.get("unlock_codes"))) {
            Map<String, Object> c = (Map<String, Object>) o;
            List<Object> features = list(c.get("features"));
            if (code != null && code.trim().equalsIgnoreCase(str(c.get("code")))
                    && (feature == null || feature.isEmpty() || features.contains(feature))) {
                if (me != null) {
                    for (Object f : features) {
                        me.unlocked.add(str(f));
                    }
                }
                r.json(map("success", true, "features", features, "message", "Unlocked"));
                return;
            }
        }
        r.json(map("success", false, "features", new ArrayList<>(), "message", "Invalid code"));
    }

    /** Profile and the user's own data; each part is optional. */
    private void userInformation(Req r, Show s, Device me) throws Exception {
        if (me == null) {
            r.json(400, map("success", false, "message", "fmid missing"));
            return;
        }
        Map<String, Object> body = r.body.length == 0 ? map() : Json.obj(r.text());
        Object p = body.containsKey("profile") ? body.get("profile") : body;
        if (p instanceof Map) {
            for (Map.Entry<String, Object> e : ((Map<String, Object>) p).entrySet()) {
                if (!(e.getValue() instanceof List) && !(e.getValue() instanceof Map)) {
                    me.profile.put(e.getKey(), e.getValue());
                }
            }
            me.profileVersion++;
        }
        if (body.containsKey("schedule")) {
            me.schedule.clear();
            for (Object e : list(body.get("schedule"))) {
                me.schedule.add(e instanceof Map ? str(((Map<String, Object>) e).get("scheduleServerId")) : str(e));
            }
        }
        for (Object o : list(body.get("global_activity_posts"))) {
            Map<String, Object> post = (Map<String, Object>) o;
            String id = "ga" + st.seq.incrementAndGet();
            Map<String, Object> ga = map("id", id, "type", "post", "author_id", me.fmid, "author_name", Store.name(me),
                    "author_image", me.pictureUrl, "message", post.get("message"), "date", now());
            if (post.get("imageData") instanceof String && !((String) post.get("imageData")).isEmpty()) {
                ga.put("image_url", store(java.util.Base64.getMimeDecoder().decode((String) post.get("imageData")), "image/jpeg"));
            }
            s.activities.add(ga);
            s.conversations.put(id, new ArrayList<>());
            s.likes.put(id, new LinkedHashSet<>());
        }
        for (Object o : list(body.get("global_activity_comments"))) {
            Map<String, Object> c = (Map<String, Object>) o;
            List<Map<String, Object>> msgs = s.conversations.get(str(c.get("ga_id")));
            if (msgs != null) {
                msgs.add(message(me, "comment", str(c.get("message"))));
                Device author = st.devices.get(str(activity(s, str(c.get("ga_id"))).get("author_id")));
                if (author != me) {
                    st.personal(author, "comment", me, "global_activity", str(c.get("ga_id")), str(c.get("message")));
                }
            }
        }
        for (Object o : list(body.get("global_activity_likes"))) {
            Map<String, Object> l = (Map<String, Object>) o;
            Set<String> set = s.likes.get(str(l.get("ga_id")));
            if (set != null) {
                if ("unlike".equals(l.get("action"))) {
                    set.remove(me.fmid);
                } else if (set.add(me.fmid)) {
                    Device author = st.devices.get(str(activity(s, str(l.get("ga_id"))).get("author_id")));
                    if (author != me) {
                        st.personal(author, "like", me, "global_activity", str(l.get("ga_id")), null);
                    }
                }
            }
        }
        for (Object o : list(body.get("message_flags"))) {
            String cm = str(o instanceof Map ? ((Map<String, Object>) o).get("cm_id") : o);
            for (List<Map<String, Object>> msgs : s.conversations.values()) {
                for (Map<String, Object> m : msgs) {
                    if (cm != null && cm.equals(str(m.get("id")))) {
                        m.put("inModeration", true);
                        m.put("last_updated", now());
                    }
                }
            }
        }
        for (Object o : list(body.get("checkins"))) {
            me.checkins.add(str(o instanceof Map ? ((Map<String, Object>) o).get("payload") : o));
        }
        String exhibitor = s.leadDevices.get(me.installId);
        for (Object o : exhibitor == null ? new ArrayList<>() : list(body.get("leads"))) {
            s.leads.put(exhibitor + "/" + str(((Map<String, Object>) o).get("badge_id")), (Map<String, Object>) o);
        }
        for (Object o : list(body.get("meeting_responses"))) {
            ((Map<String, Object>) o).put("fmid", me.fmid);
            s.meetingResponses.put(str(((Map<String, Object>) o).get("meeting_id")) + "/" + me.fmid, (Map<String, Object>) o);
            answerMeeting(s, me, (Map<String, Object>) o);
        }
        List<Object> meetingIds = new ArrayList<>();
        for (Object o : list(body.get("meeting_requests"))) {
            meetingIds.add(requestMeeting(s, me, (Map<String, Object>) o));
        }
        for (Object o : list(body.get("survey_responses"))) {
            Map<String, Object> sr = (Map<String, Object>) o;
            sr.put("fmid", me.fmid);
            s.surveyResponses.put(sr.get("survey_id") + "/" + sr.get("other_id") + "/" + sr.get("sub_other_id") + "/" + me.fmid, sr);
        }
        // the user's schedule, bookmarks and notes: kept for the account the device signed in to (linkAccount), else for the device
        for (String kind : USER_ITEM_KINDS) {
            for (Object o : list(body.get(kind))) {
                Map<String, Object> item = (Map<String, Object>) o;
                item.put("kind", kind);
                item.put("seq", st.seq.incrementAndGet());
                s.userItems.computeIfAbsent(me.account != null ? "account:" + me.account : "device:" + me.fmid, k -> new LinkedHashMap<>())
                        .put(kind + "/" + item.get("key"), item);
            }
        }
        for (Object o : list(body.get("meeting_comments"))) {
            ((Map<String, Object>) o).put("fmid", me.fmid);
            s.meetingComments.add((Map<String, Object>) o);
        }
        if (body.get("location") instanceof Map) {
            me.location = (Map<String, Object>) body.get("location");
        }
        r.json(map("success", true, "friend_code", me.friendCode, "profile_version", me.profileVersion, "meeting_ids", meetingIds));
    }

    private Map<String, Object> activity(Show s, String id) {
        for (Map<String, Object> ga : s.activities) {
            if (str(ga.get("id")).equals(id)) {
                return ga;
            }
        }
        return map();
    }

    private Map<String, Object> message(Device from, String action, String text) {
        long now = now();
        return map("id", "cm" + st.seq.incrementAndGet(), "author_id", from.fmid, "author_name", Store.name(from), "author_type", "attendee",
                "action", action, "message", text, "approved", true, "deleted", false, "inModeration", false, "sent_on", now, "last_updated", now);
    }

    // ---------------------------------------------------------------- friends

    private Map<String, Object> person(Device d, boolean withSchedule) {
        Map<String, Object> f = map("fmid", d.fmid, "first_name", d.profile.getOrDefault("first_name", ""),
                "last_name", d.profile.getOrDefault("last_name", ""), "company", d.profile.getOrDefault("company", ""),
                "title", d.profile.getOrDefault("title", ""), "picture_url", d.pictureUrl);
        if (withSchedule) {
            f.put("schedule", new ArrayList<>(d.schedule));
            f.put("sharing_schedule", true);
        }
        return f;
    }

    private void friends(Req r, Device me) throws Exception {
        if (me == null) {
            r.json(400, map("error", true, "message", "fmid missing"));
            return;
        }
        List<Object> friends = new ArrayList<>(), pending = new ArrayList<>();
        for (String id : me.friends) {
            friends.add(person(st.devices.get(id), true));
        }
        for (String id : me.pendingFrom) {
            Device d = st.devices.get(id);
            Map<String, Object> p = person(d, false);
            p.put("friend_token", d.friendCode);
            pending.add(p);
        }
        r.json(map("friends", friends, "pending", pending, "friend_code", me.friendCode));
    }

    private void friendRequest(Req r, Show s) throws Exception {
        Device me = st.device(r.p("myid"), s.abbr);
        Device them = st.devices.get(r.p("theirid"));
        if (me == null || them == null) {
            r.text(404, "Attendee not found.");
        } else if (me == them) {
            r.text(400, "You can't add yourself as a friend.");
        } else if (me.friends.contains(them.fmid)) {
            r.text(409, "You are already friends.");
        } else if (them.pendingFrom.contains(me.fmid)) {
            r.text(409, "Friend request already sent.");
        } else if (me.pendingFrom.contains(them.fmid) || autoAccepts(s, them)) {
            befriend(me, them);
            st.personal(me, "friend_accepted", them, "attendee", them.fmid, null);
            r.text(200, "OK");
        } else {
            them.pendingFrom.add(me.fmid);
            st.personal(them, "friend_request", me, "attendee", me.fmid, null);
            r.text(200, "OK");
        }
    }

    /** Sample attendees marked so in the data accept every request, as a person on another device would. */
    private boolean autoAccepts(Show s, Device d) {
        for (Object o : list(s.data.get("attendees"))) {
            Map<String, Object> a = (Map<String, Object>) o;
            if (d.fmid.equals(str(a.get("fmid")))) {
                return Boolean.TRUE.equals(a.get("accepts_friends"));
            }
        }
        return false;
    }

    private void befriend(Device a, Device b) {
        a.friends.add(b.fmid);
        b.friends.add(a.fmid);
        a.pendingFrom.remove(b.fmid);
        b.pendingFrom.remove(a.fmid);
    }

    private void acceptFriend(Req r, Device me) throws Exception {
        Device them = r.p("token") == null ? null : st.byFriendCode(r.p("token").replace("-", ""));
        if (me == null || them == null || them == me) {
            r.text(404, "INVALID");
            return;
        }
        befriend(me, them);
        st.personal(them, "friend_accepted", me, "attendee", me.fmid, null);
        r.text(200, "OK");
    }

    /** A message to attendees (by fmid or person serverId); each recipient gets it in android/messages. */
    private void sendMessage(Req r, Show s, Device me) throws Exception {
        Map<String, Object> body = Json.obj(r.text());
        List<Device> to = new ArrayList<>();
        for (Object o : list(body.get("to"))) {
            Device d = st.devices.get(str(o));
            Map<String, Object> person = st.row(s, "persons", str(o));
            to.add(d != null ? d : person == null ? null : st.devices.get(str(person.get("attendeeId"))));
        }
        if (me == null || to.isEmpty() || to.contains(null)) {
            r.json(map("success", false));
            return;
        }
        for (Device d : to) {
            d.messages.add(map("serverId", "msg" + st.seq.incrementAndGet(), "date", now(), "fromAttendeeId", me.fmid, "fromName", Store.name(me),
                    "subject", body.get("subject"), "message", body.get("message")));
            st.personal(d, "message", me, "message", null, str(body.get("subject")));
        }
        r.json(map("success", true));
    }

    private void defriend(Req r, Device me) throws Exception {
        String id = r.p("friend_id");
        if (me == null || id == null || !me.friends.contains(id)) {
            r.text(200, "NOT_FRIENDS");
            return;
        }
        me.friends.remove(id);
        st.devices.get(id).friends.remove(me.fmid);
        r.text(200, "OK");
    }

    // ---------------------------------------------------------------- accounts

    static final String[] USER_ITEM_KINDS = {"schedule_items", "exhibitor_tags", "exhibitor_visits", "abstract_tags", "person_tags",
            "product_bookmarks", "handout_bookmarks", "notes", "handout_notes"};

    /** The show's account of the username and password in the form-encoded body, else null. */
    private static Map<String, Object> account(Show s, Req r) {
        Map<String, String> f = r.form();
        for (Object o : list(s.data.get("accounts"))) {
            Map<String, Object> a = (Map<String, Object>) o;
            if (str(a.get("username")).equalsIgnoreCase(f.getOrDefault("username", "")) && str(a.get("password")).equals(f.get("password"))) {
                return a;
            }
        }
        return null;
    }

    private void linkAccount(Req r, Show s, Device me) throws Exception {
        Map<String, Object> a = account(s, r);
        if (a != null) {
            Map<String, Object> profile = (Map<String, Object>) a.get("profile");
            if (me != null) {
                me.account = str(a.get("username"));
                // what the device kept before it signed in becomes the account's
                Map<String, Map<String, Object>> own = s.userItems.remove("device:" + me.fmid);
                if (own != null) {
                    for (Map<String, Object> item : own.values()) {
                        item.put("seq", st.seq.incrementAndGet());
                    }
                    s.userItems.computeIfAbsent("account:" + me.account, k -> new LinkedHashMap<>()).putAll(own);
                }
                me.profile.putAll(profile);
                me.profileVersion++;
                for (Object f : list(a.get("unlock"))) {
                    me.unlocked.add(str(f));
                }
            }
            Map<String, Object> p = new LinkedHashMap<>(profile);
            p.put("version", me == null ? 1 : me.profileVersion);
            r.json(map("error", false, "profile", p));
            return;
        }
        r.json(map("error", true, "title", "Login Failed", "message", "The email address or password is not correct."));
    }

    /**
     * The account's schedule, bookmarks and notes changed since the app's markers (ssi: schedule items, ei: the rest), with
     * the markers moved on; stored credentials that no longer match the account are refused.
     */
    private void userItems(Req r, Show s) throws Exception {
        Map<String, Object> a = account(s, r);
        if (a == null) {
            r.json(map("error", true, "title", "Login Failed", "message", "The email address or password is not correct."));
            return;
        }
        int[] since = {Integer.parseInt(r.p("ssi")), Integer.parseInt(r.p("ei"))}, upTo = since.clone();
        Map<String, Object> out = map("error", false);
        for (Map<String, Object> item : s.userItems.getOrDefault("account:" + str(a.get("username")), new LinkedHashMap<>()).values()) {
            int m = "schedule_items".equals(item.get("kind")) ? 0 : 1, seq = ((Number) item.get("seq")).intValue();
            if (seq > since[m]) {
                ((List<Object>) out.computeIfAbsent(str(item.get("kind")), k -> new ArrayList<>())).add(item);
                upTo[m] = Math.max(upTo[m], seq);
            }
        }
        out.put("ssi", upTo[0]);
        out.put("ei", upTo[1]);
        r.json(out);
    }

    private void linkBadge(Req r, Show s) throws Exception {
        String badge = r.p("badge"), last = r.p("lastname") != null ? r.p("lastname") : r.p("lastName");
        for (Object o : list(s.data.get("badges"))) {
            Map<String, Object> b = (Map<String, Object>) o;
            if (str(b.get("badge")).equals(badge) && str(b.get("last_name")).equalsIgnoreCase(last)) {
                Map<String, Object> p = new LinkedHashMap<>((Map<String, Object>) b.get("profile"));
                Device d = st.byDeviceId(r.p("device_id"));
                if (d != null) {
                    d.profile.putAll(p);
                    d.profileVersion++;
                }
                p.put("version", d == null ? 1 : d.profileVersion);
                r.json(map("error", false, "profile", p));
                return;
            }
        }
        r.json(map("error", true, "title", "Badge not found", "message", "No badge matches that number and last name."));
    }

    /** The quick check-in image and documents of a badge (the one Link My Badge stored), for the sync. */
    private void badgeAssets(Req r, Show s) throws Exception {
        for (Object o : list(s.data.get("badges"))) {
            Map<String, Object> b = (Map<String, Object>) o;
            if (str(b.get("badge")).equals(r.p("badge"))) {
                r.json(map("checkin_image", b.get("checkin_image"), "assets", list(b.get("assets"))));
                return;
            }
        }
        r.json(404, map("error", true, "message", "No badge with that number."));
    }

    private void deviceLoginPage(Req r, Show s) throws Exception {
        // the form ends in the app's own link with email and password: MultiDeviceSyncFragment links the account from it
        r.html("Sign in", "<form method=\"get\" action=\"" + Server.esc(str(s.record.get("urlscheme"))) + "://multiDeviceSync\">"
                + "<p><input name=\"email\" placeholder=\"Email\"></p><p><input name=\"password\" type=\"password\" placeholder=\"Password\"></p>"
                + "<p><button type=\"submit\">Sign in</button></p></form>");
    }

    private void staffLink(Req r, Show s) throws Exception {
        Map<String, String> f = r.form();
        Device me = st.device(r.p("fmid"), s.abbr);
        for (Object o : list(s.data.get("staff"))) {
            Map<String, Object> a = (Map<String, Object>) o;
            if (str(a.get("email")).equalsIgnoreCase(f.getOrDefault("email", "")) && str(a.get("password")).equals(f.get("password"))) {
                if (me != null) {
                    me.staffId = str(a.get("staff_id"));
                    me.staffExhibitorId = str(a.get("exhibitor_id"));
                    a.put("attendee_id", me.fmid);
                }
                r.json(map("error", false, "staff_id", a.get("staff_id"), "exhibitor_id", a.get("exhibitor_id"), "name", a.get("name")));
                return;
            }
        }
        r.json(map("error", true, "message", "The email address or password is not correct."));
    }

    private void activateLeads(Req r, Show s) throws Exception {
        Map<String, String> f = r.form();
        for (Object o : list(s.data.get("leads_tokens"))) {
            Map<String, Object> t = (Map<String, Object>) o;
            if (str(t.get("token")).equals(f.get("token")) && str(t.get("exhibitor_id")).equals(f.get("exhibitor_id"))) {
                // ExhibitorActivation reads an answer holding "false" (no error) as activated
                s.leadDevices.put(f.get("install_id"), str(t.get("exhibitor_id")));
                r.json(map("error", false, "exhibitor_id", t.get("exhibitor_id")));
                return;
            }
        }
        r.json(403, map("success", false, "message", "Invalid activation token"));
    }

    /**
     * The badges an activated lead-capture device looks up: names in plain, the rest of the profile as
     * Registrant.decryptData reads it (AES/ECB, zero-padded, key SHA-256(show + badge), Base64), keyed md5(show + badge).
     */
    private void registrants(Req r, Show s, Device me) throws Exception {
        if (me == null || me.secureId == null || !me.secureId.equals(r.p("secure_id")) || !s.leadDevices.containsKey(me.installId)) {
            r.json(403, map("success", false, "message", "Device not activated for lead capture"));
            return;
        }
        List<Object> out = new ArrayList<>();
        for (Object o : list(s.data.get("badges"))) {
            Map<String, Object> b = (Map<String, Object>) o, data = new LinkedHashMap<>((Map<String, Object>) b.get("profile"));
            String secret = s.abbr + str(b.get("badge")), first = str(data.remove("first_name"));
            data.remove("last_name");
            byte[] plain = Json.write(data).getBytes(StandardCharsets.UTF_8);
            javax.crypto.Cipher aes = javax.crypto.Cipher.getInstance("AES/ECB/NoPadding");
            aes.init(javax.crypto.Cipher.ENCRYPT_MODE, new javax.crypto.spec.SecretKeySpec(
                    java.security.MessageDigest.getInstance("SHA-256").digest(secret.getBytes(StandardCharsets.UTF_8)), "AES"));
            byte[] md5 = java.security.MessageDigest.getInstance("MD5").digest(secret.getBytes(StandardCharsets.UTF_8));
            out.add(map("first_name", first, "last_name", b.get("last_name"), "server_id", String.format("%032x", new java.math.BigInteger(1, md5)),
                    "data", java.util.Base64.getEncoder().encodeToString(aes.doFinal(java.util.Arrays.copyOf(plain, (plain.length + 15) / 16 * 16)))));
        }
        r.json(out);
    }

    // ---------------------------------------------------------------- exhibitor meetings

    /** An exhibitor's staff: their free slots (data, or what they posted) and the times their meetings take. */
    private List<Object> staffFor(Show s, String exhibitorId) {
        List<Object> out = new ArrayList<>();
        for (Object o : list(s.data.get("staff"))) {
            Map<String, Object> a = (Map<String, Object>) o;
            if (!str(a.get("exhibitor_id")).equals(exhibitorId)) {
                continue;
            }
            String attendee = str(a.getOrDefault("attendee_id", "staff-" + a.get("staff_id")));
            List<Object> slots = s.availability.containsKey(exhibitorId + "/" + attendee) ? s.availability.get(exhibitorId + "/" + attendee)
                    : slotsFromData(s, list(a.get("meeting_slots")), "yyyy-MM-dd HH:mm", s.zone);
            List<Object> busy = new ArrayList<>();
            List<Map<String, Object>> taken = new ArrayList<>();
            for (Map<String, Object> m : s.meetings.values()) {
                if (hasParticipant(m, attendee) && !isDeclined(m)) {
                    taken.add(m);
                }
            }
            for (Map<String, Object> m : s.exhibitorMeetings.values()) {
                if (attendee.equals(m.get("attendee_id")) && !"declined".equals(m.get("status"))) {
                    taken.add(m);
                }
            }
            for (Map<String, Object> m : taken) {
                long start = ((Number) m.get("start")).longValue();
                long end = start + (long) (((Number) m.get("duration")).doubleValue() * 60);
                busy.add(map("start_time", Server.date(start, SLOT_FORMAT, s.zone), "end_time", Server.date(end, SLOT_FORMAT, s.zone)));
            }
            out.add(map("attendee_id", attendee, "name", a.get("name"), "staff_id", a.get("staff_id"), "meeting_slots", slots, "busy_slots", busy));
        }
        return out;
    }

    /** A meeting requested of an exhibitor's staff member (the app's meetings row); its time is busy until declined. */
    private String requestMeeting(Show s, Device me, Map<String, Object> req) throws Exception {
        java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyMMddHHmm");
        f.setTimeZone(java.util.TimeZone.getTimeZone("GMT"));
        String id = String.valueOf(st.seq.incrementAndGet());
        Map<String, Object> staff = staff(s, "attendee_id", str(req.get("attendee_id")));
        req.putAll(map("id", id, "fmid", me.fmid, "requester", Store.name(me), "staff", staff.get("name"), "status", "pending",
                "start", f.parse(str(req.get("date"))).getTime() / 1000));
        s.exhibitorMeetings.put(id, req);
        notifyMeeting(s, me, req, "Meeting request: " + req.get("topic"));
        return id;
    }

    /**
     * A party's answer (2 accept, 3 decline) to an exhibitor meeting; the other party gets a message of it. The parties are the
     * requester and the staff member's attendee (which a linked staff account's device is: staffLink).
     */
    private void answerMeeting(Show s, Device me, Map<String, Object> answer) {
        Map<String, Object> m = s.exhibitorMeetings.get(str(answer.get("meeting_id")));
        long response = num(answer.get("response"));
        if (m != null && (response == 2 || response == 3) && (me.fmid.equals(m.get("attendee_id")) || me.fmid.equals(m.get("fmid")))) {
            m.put("status", response == 2 ? "accepted" : "declined");
            notifyMeeting(s, me, m, "Meeting " + m.get("status") + ": " + m.get("topic"));
        }
    }

    /** A message about the meeting, from one party to the other. */
    private void notifyMeeting(Show s, Device from, Map<String, Object> m, String subject) {
        for (Device d : st.devices.values()) {
            if (d != from && (d.fmid.equals(m.get("attendee_id")) || d.fmid.equals(m.get("fmid")))) {
                d.messages.add(map("serverId", "msg" + st.seq.incrementAndGet(), "date", now(), "fromAttendeeId", from.fmid, "fromName", Store.name(from),
                        "subject", subject, "message", m.get("topic") + " (" + m.get("location") + ")", "meetingId", m.get("id")));
            }
        }
    }

    /** The exhibitor meetings the device requested and those requested of it (a linked staff account's device is the staff member's attendee). */
    private List<Object> exhibitorMeetings(Show s, Device me) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> m : s.exhibitorMeetings.values()) {
            boolean mine = me != null && me.fmid.equals(m.get("fmid"));
            if (mine || (me != null && me.fmid.equals(m.get("attendee_id")))) {
                out.add(map("id", m.get("id"), "status", m.get("status"), "name", mine ? m.get("staff") : m.get("requester"), "topic", m.get("topic"),
                        "location", m.get("location"), "date", m.get("date"), "duration", m.get("duration")));
            }
        }
        return out;
    }

    /** The show's staff member whose key has that value (an empty map when none). */
    private static Map<String, Object> staff(Show s, String key, String value) {
        for (Object o : list(s.data.get("staff"))) {
            if (value != null && value.equals(str(((Map<String, Object>) o).get(key)))) {
                return (Map<String, Object>) o;
            }
        }
        return map();
    }

    /** Slots given as {start, end} in the pattern and zone, in the shape they are served in. */
    private List<Object> slotsFromData(Show s, List<Object> slots, String pattern, java.util.TimeZone zone) {
        List<Object> out = new ArrayList<>();
        for (Object o : slots) {
            Map<String, Object> sl = (Map<String, Object>) o;
            out.add(map("start_time", toSlot(s, str(sl.get("start")), pattern, zone), "end_time", toSlot(s, str(sl.get("end")), pattern, zone)));
        }
        return out;
    }

    private String toSlot(Show s, String time, String pattern, java.util.TimeZone zone) {
        try {
            java.text.SimpleDateFormat f = new java.text.SimpleDateFormat(pattern);
            f.setTimeZone(zone);
            return Server.date(f.parse(time).getTime() / 1000, SLOT_FORMAT, s.zone);
        } catch (java.text.ParseException e) {
            throw new IllegalArgumentException(time, e);
        }
    }

    private void availability(Req r, Show s) throws Exception {
        String exhibitor = r.seg(2), attendee = r.seg(4);
        boolean known = false;
        for (Object o : list(s.data.get("staff"))) {
            Map<String, Object> a = (Map<String, Object>) o;
            if (str(a.get("exhibitor_id")).equals(exhibitor) && attendee.equals(str(a.get("attendee_id")))) {
                known = true;
            }
        }
        String slots = r.form().get("meeting_slots");
        if (!known || slots == null || !(Json.parse(slots) instanceof List)) {
            r.json(map("result", "FAIL"));
            return;
        }
        // posted as {start, end} in yyMMddHHmm UTC
        s.availability.put(exhibitor + "/" + attendee, slotsFromData(s, (List<Object>) Json.parse(slots), "yyMMddHHmm", java.util.TimeZone.getTimeZone("UTC")));
        r.json(map("result", "OK"));
    }

    // ---------------------------------------------------------------- client sync (v1)

    private void clientSync(Req r, Show s, Device me) throws Exception {
        String op = r.seg(2);
        if (op.isEmpty()) {
            Map<String, Object> req = Json.obj(r.text());
            Device d = st.device(str(req.get("fmid")), s.abbr);
            if (d == null) {
                r.json(map("error", true, "message", "fmid missing"));
                return;
            }
            if (d.secureId != null) {
                String want = Store.hex(Store.sha1(d.fmid + Store.hex(Store.sha1(s.abbr + str(req.get("timestamp")))) + d.secureId));
                if (!want.equals(req.get("token"))) {
                    r.json(map("error", true, "message", "Invalid token"));
                    return;
                }
            }
            Map<String, Object> requests = (Map<String, Object>) req.getOrDefault("requests", map());
            Map<String, Object> responses = new LinkedHashMap<>();
            if (requests.containsKey("meeting_request")) {
                for (Object u : list(((Map<String, Object>) requests.get("meeting_request")).get("updates"))) {
                    meetingUpdate(s, d, (Map<String, Object>) ((Map<String, Object>) u).get("value"));
                }
                List<Object> mine = new ArrayList<>();
                for (Map<String, Object> m : s.meetings.values()) {
                    if (hasParticipant(m, d.fmid)) {
                        mine.add(m);
                    }
                }
                responses.put("meeting_request", map("data", mine));
            }
            if (requests.containsKey("conversation")) {
                long since = num(((Map<String, Object>) requests.get("conversation")).get("seq"));
                List<Object> data = new ArrayList<>();
                for (Map<String, Object> m : s.meetings.values()) {
                    if (!hasParticipant(m, d.fmid)) {
                        continue;
                    }
                    List<Object> msgs = new ArrayList<>();
                    for (Map<String, Object> msg : s.conversations.getOrDefault(str(m.get("conversation_id")), Collections.emptyList())) {
                        if (num(msg.get("last_updated")) > since) {
                            msgs.add(msg);
                        }
                    }
                    if (!msgs.isEmpty()) {
                        data.add(map("conversation_id", m.get("conversation_id"), "messages", msgs));
                    }
                }
                responses.put("conversation", map("data", data));
            }
            if (requests.containsKey("personal_activity")) {
                long since = num(((Map<String, Object>) requests.get("personal_activity")).get("seq"));
                List<Object> data = new ArrayList<>();
                long top = since;
                for (Map<String, Object> a : d.personal) {
                    if (num(a.get("seq")) > since) {
                        data.add(a);
                        top = Math.max(top, num(a.get("seq")));
                    }
                }
                responses.put("personal_activity", map("seq", top, "data", data));
            }
            r.json(map("responses", responses));
        } else if (op.equals("global_activities")) {
            globalActivities(r, s);
        } else if (op.equals("conversation_messages")) {
            List<Map<String, Object>> msgs = s.conversations.get(r.p("ga_id"));
            if (msgs == null) {
                r.json(404, map("error", true, "message", "No such activity"));
                return;
            }
            long from = r.p("from") == null ? 0 : Long.parseLong(r.p("from"));
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> m : msgs) {
                if (num(m.get("last_updated")) >= from && !Boolean.TRUE.equals(m.get("inModeration"))) {
                    out.add(m);
                }
            }
            r.json(map("messages", page(out, r), "pages", pages(out.size(), r)));
        } else if (op.equals("global_activity_likes")) {
            Set<String> likes = s.likes.get(r.p("ga_id"));
            r.json(likes == null ? new ArrayList<>() : new ArrayList<>(likes));
        } else if (op.equals("common_meeting_times")) {
            commonTimes(r, s);
        } else {
            r.text(404, "Not found");
        }
    }

    private void meetingUpdate(Show s, Device d, Map<String, Object> v) {
        if (v == null) {
            return;
        }
        String action = str(v.getOrDefault("action", "create"));
        Map<String, Object> m = v.get("meeting_id") != null ? s.meetings.get(str(v.get("meeting_id"))) : null;
        if (m == null && v.get("client_id") != null) {
            for (Map<String, Object> x : s.meetings.values()) {
                if (str(v.get("client_id")).equals(x.get("client_id"))) {
                    m = x;
                }
            }
        }
        long now = now();
        if (m == null) {
            if (!"create".equals(action)) {
                return;
            }
            String id = "mt" + st.seq.incrementAndGet();
            m = map("meeting_id", id, "client_id", v.get("client_id"), "conversation_id", "cv" + id, "participants", new ArrayList<>());
            ((List<Object>) m.get("participants")).add(map("id", d.fmid, "type", "attendee", "status", "accepted", "initiator", true));
            s.meetings.put(id, m);
            s.conversations.put("cv" + id, new ArrayList<>());
        }
        for (String k : new String[]{"subject", "description", "location", "start", "duration"}) {
            if (v.containsKey(k) && ("create".equals(action) || "update".equals(action))) {
                m.put(k, v.get(k));
            }
        }
        List<Object> parts = (List<Object>) m.get("participants");
        for (Object o : list(v.get("participants"))) {
            Map<String, Object> p = (Map<String, Object>) o;
            if ("add".equals(p.get("action")) && !hasParticipant(m, str(p.get("id")))) {
                parts.add(map("id", p.get("id"), "type", p.getOrDefault("type", "attendee"), "status", "pending", "initiator", false));
                st.personal(st.devices.get(str(p.get("id"))), "meeting_request", d, "meeting", str(m.get("meeting_id")), str(m.get("subject")));
            }
        }
        if (action.equals("accept") || action.equals("decline") || action.equals("cancel")) {
            for (Object o : parts) {
                Map<String, Object> p = (Map<String, Object>) o;
                if (action.equals("cancel") || d.fmid.equals(p.get("id"))) {
                    p.put("status", action.equals("accept") ? "accepted" : "declined");
                }
            }
        }
        s.conversations.get(str(m.get("conversation_id"))).add(message(d, action, str(m.get("subject"))));
        m.put("last_updated", now);
    }

    private static boolean hasParticipant(Map<String, Object> m, String id) {
        for (Object o : list(m.get("participants"))) {
            if (id != null && id.equals(str(((Map<String, Object>) o).get("id")))) {
                return true;
            }
        }
        return false;
    }

    private static boolean isDeclined(Map<String, Object> m) {
        for (Object o : list(m.get("participants"))) {
            if ("declined".equals(((Map<String, Object>) o).get("status"))) {
                return true;
            }
        }
        return false;
    }

    private void globalActivities(Req r, Show s) throws Exception {
        String viewer = r.p("id"), query = r.p("query"), gaId = r.p("ga_id");
        long from = r.p("from") == null ? 0 : Long.parseLong(r.p("from"));
        List<Object> out = new ArrayList<>();
        List<Map<String, Object>> sorted = new ArrayList<>(s.activities);
        sorted.sort((a, b) -> Long.compare(num(b.get("date")), num(a.get("date"))));
        for (Map<String, Object> ga : sorted) {
            String id = str(ga.get("id"));
            if (num(ga.get("date")) < from || (gaId != null && !gaId.equals(id))
                    || (query != null && !str(ga.get("message")).toLowerCase().contains(query.toLowerCase()))) {
                continue;
            }
            Map<String, Object> a = new LinkedHashMap<>(ga);
            a.put("like_count", s.likes.get(id).size());
            a.put("liked", s.likes.get(id).contains(viewer));
            a.put("comment_count", s.conversations.get(id).size());
            out.add(a);
        }
        r.json(map("activities", page(out, r), "pages", pages(out.size(), r), "cache_fields", java.util.Arrays.asList("author_image", "image_url")));
    }

    private static List<Object> page(List<Object> all, Req r) {
        int limit = r.p("limit") == null ? 20 : Integer.parseInt(r.p("limit"));
        int page = r.p("page") == null ? 1 : Math.max(1, Integer.parseInt(r.p("page")));
        int from = Math.min(all.size(), (page - 1) * limit);
        return new ArrayList<>(all.subList(from, Math.min(all.size(), from + limit)));
    }

    private static int pages(int n, Req r) {
        int limit = r.p("limit") == null ? 20 : Integer.parseInt(r.p("limit"));
        return (n + limit - 1) / limit;
    }

    /** Half-hour slots in the show's days (09:00-17:00) that neither person's meetings or schedule take. */
    private void commonTimes(Req r, Show s) throws Exception {
        Device a = st.devices.get(r.p("a")), b = st.devices.get(r.p("b"));
        Device v = st.devices.get(r.p("vfmid"));
        if (v != null && v.secureId != null && !Store.hex(Store.sha1(v.fmid + Store.hex(Store.sha1(s.abbr + r.p("vts"))) + v.secureId)).equals(r.p("vh"))) {
            r.json(map("status", "Verification failed"));
            return;
        }
        if (a == null || b == null) {
            r.json(map("status", "Unknown attendee"));
            return;
        }
        List<long[]> busy = new ArrayList<>();
        for (Device d : new Device[]{a, b}) {
            for (Map<String, Object> m : s.meetings.values()) {
                if (hasParticipant(m, d.fmid) && !isDeclined(m)) {
                    busy.add(new long[]{num(m.get("start")), num(m.get("start")) + (long) (((Number) m.get("duration")).doubleValue() * 60)});
                }
            }
            for (String e : d.schedule) {
                Map<String, Object> ev = st.row(s, "events", e);
                if (ev != null) {
                    busy.add(new long[]{num(ev.get("date")), num(ev.get("date")) + num(ev.get("duration")) * 60});
                }
            }
        }
        List<Object> times = new ArrayList<>();
        Calendar c = Calendar.getInstance(s.zone);
        java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyy-MM-dd");
        f.setTimeZone(s.zone);
        c.setTime(f.parse(str(s.record.get("start_date"))));
        java.util.Date end = f.parse(str(s.record.get("end_date")));
        while (!c.getTime().after(end)) {
            for (int half = 18; half < 34; half++) {
                long t = c.getTimeInMillis() / 1000 + half * 1800L;
                boolean free = t > now();
                for (long[] bz : busy) {
                    free &= !(t < bz[1] && t + 1800 > bz[0]);
                }
                if (free) {
                    times.add(t);
                }
            }
            c.add(Calendar.DAY_OF_MONTH, 1);
        }
        r.json(map("status", "OK", "times", times));
    }

    // ---------------------------------------------------------------- presentations (GraphQL)

    private void graphql(Req r, Show s) throws Exception {
        String q = str(Json.obj(r.text()).get("query"));
        Map<String, Object> data = new LinkedHashMap<>();
        // Arguments are found by pattern rather than by parsing the query, so arguments in another
        // order or given as variables match nothing; every column of a row is returned, whereas a
        // GraphQL server answers only the fields the query selects.
        Matcher m = Pattern.compile("presentation\\(id: *\"([^\"]*)\", *version: *(-?\\d+)\\)").matcher(q);
        if (m.find()) {
            Map<String, Object> p = st.row(s, "presentations", m.group(1));
            if (p == null) {
                r.json(map("errors", Collections.singletonList(map("message", "No presentation " + m.group(1)))));
                return;
            }
            data.put("presentation", num(p.get("version")) > Long.parseLong(m.group(2)) ? graphRow(p) : null);
        }
        for (String t : new String[]{"presentationSlides", "presentationKeyframes"}) {
            Matcher mm = Pattern.compile(t + "\\([^)]*presentationId: *\"([^\"]*)\", *version: *(-?\\d+)\\)").matcher(q);
            if (mm.find()) {
                List<Object> records = new ArrayList<>();
                for (Map<String, Object> row : s.tables.getOrDefault(t, Collections.emptyList())) {
                    if (mm.group(1).equals(str(row.get("presentationId"))) && num(row.get("version")) > Long.parseLong(mm.group(2))) {
                        records.add(graphRow(row));
                    }
                }
                data.put(t, map("records", records));
            }
        }
        r.json(map("data", data));
    }

    private static Map<String, Object> graphRow(Map<String, Object> row) {
        Map<String, Object> out = new LinkedHashMap<>(row);
        out.put("deleted", num(row.get("deleted")) == 1 ? "DELETED" : "ACTIVE");
        return out;
    }

    // ---------------------------------------------------------------- ARS

    private Map<String, Object> arsQuestion(Show s, String scheduleId, Device me) {
        for (Object o : list(s.data.get("ars"))) {
            Map<String, Object> q = (Map<String, Object>) o;
            if (str(q.get("schedule_id")).equals(scheduleId) && !Boolean.FALSE.equals(q.get("open"))
                    && (me == null || !s.arsAnswers.getOrDefault(str(q.get("id")), Collections.emptySet()).contains(me.fmid))) {
                return q;
            }
        }
        return null;
    }

    private void arsPoll(Req r, Show s, Device me) throws Exception {
        Map<String, Object> q = arsQuestion(s, r.p("schedule_id"), me);
        if (st.row(s, "events", r.p("schedule_id")) == null) {
            r.json(map("status", "ERROR", "error", "Session not found"));
        } else if (q == null) {
            r.json(map("status", "ERROR", "error", "No open questions"));
        } else {
            r.json(map("status", "OK", "question_id", q.get("id"), "question", q.get("question"), "choices", q.get("choices"),
                    "results", s.arsCounts.getOrDefault(str(q.get("id")), new LinkedHashMap<>())));
        }
    }

    private void arsSubmit(Req r, Show s, Device me) throws Exception {
        String id = r.p("id"), resp = r.p("response");
        Map<String, Object> q = null;
        for (Object o : list(s.data.get("ars"))) {
            if (str(((Map<String, Object>) o).get("id")).equals(id)) {
                q = (Map<String, Object>) o;
            }
        }
        int choices = q == null ? 0 : list(q.get("choices")).size();
        if (me == null || q == null || Boolean.FALSE.equals(q.get("open"))) {
            r.json(map("success", false, "status", "ERROR", "error", "Question is closed"));
        } else if (resp == null || resp.length() != 1 || resp.charAt(0) < 'A' || resp.charAt(0) >= 'A' + choices) {
            r.json(map("success", false, "status", "ERROR", "error", "Invalid answer"));
        } else if (!s.arsAnswers.computeIfAbsent(id, k -> new LinkedHashSet<>()).add(me.fmid)) {
            r.json(map("success", false, "status", "ERROR", "error", "Already answered"));
        } else {
            s.arsCounts.computeIfAbsent(id, k -> new LinkedHashMap<>()).merge(resp, 1, Integer::sum);
            r.json(map("success", true, "status", "OK", "results", s.arsCounts.get(id)));
        }
    }

    private void arsAsk(Req r, Show s, Device me) throws Exception {
        Map<String, Object> ev = st.row(s, "events", r.p("schedule_id"));
        String text = r.p("question");
        if (ev == null || num(ev.get("questionsEnabled")) == 0) {
            r.json(map("success", false, "status", "ERROR", "error", "Questions are not enabled for this session"));
        } else if (text == null || text.trim().isEmpty()) {
            r.json(map("success", false, "status", "ERROR", "error", "Empty question"));
        } else {
            s.arsQuestions.add(map("schedule_id", r.p("schedule_id"), "fmid", me == null ? null : me.fmid, "question", text, "date", now()));
            r.json(map("success", true, "status", "OK", "question_id", "aq" + s.arsQuestions.size()));
        }
    }

    // ---------------------------------------------------------------- check-in, photos, uploads, pages

    private void checkin(Req r, Show s) throws Exception {
        Device who = st.device(r.seg(2), s.abbr);
        Map<String, Object> ev = st.row(s, "events", r.seg(4));
        String scheme = str(s.record.get("urlscheme"));
        if (ev == null || who == null || num(ev.get("checkInEnabled")) == 0) {
            r.html("Check-in", "<p>Check-in is not available for this session.</p><p><a href=\"" + scheme + "://checkinFailure\">OK</a></p>");
        } else if (r.p("code") == null) {
            r.html("Check-in", "<form method=\"get\"><p>Enter the code shown in the room for " + Server.esc(str(ev.get("title")))
                    + "</p><p><input name=\"code\"></p><p><button type=\"submit\">Check in</button></p></form>");
        } else if (r.p("code").trim().equalsIgnoreCase(str(ev.get("checkInCode")))) {
            who.checkins.add(str(ev.get("serverId")));
            r.html("Checked in", "<p>You are checked in.</p><p><a id=\"done\" href=\"" + scheme + "://checkinSuccess\">OK</a></p>");
        } else {
            r.html("Check-in", "<p>That code is not correct.</p><p><a id=\"done\" href=\"" + scheme + "://checkinFailure\">OK</a></p>");
        }
    }

    private void pictureUpload(Req r, Show s, Device me) throws Exception {
        Map<String, Object> parts = multipart(r);
        byte[] image = (byte[]) parts.get("image");
        if (image == null || image.length == 0) {
            r.json(400, map("success", false, "message", "no image"));
            return;
        }
        String url = store(image, "image/jpeg");
        String id = url.substring(url.lastIndexOf('/') + 1);
        s.pictures.add(0, map("id", id, "raw_id", id, "date", Server.date(now(), "yyyy/MM/dd HH:mm:ss Z", s.zone), "service", "app",
                "caption", parts.get("caption") == null ? "" : new String((byte[]) parts.get("caption"), StandardCharsets.UTF_8),
                "width", 640, "height", 480, "thumbnail", url, "full_image", url, "original_url", base + "/" + s.abbr + "/photos/" + id,
                "fmid", me == null ? null : me.fmid));
        r.json(map("success", true, "id", id, "url", url));
    }

    private void photoPage(Req r, Show s) throws Exception {
        for (Map<String, Object> p : s.pictures) {
            if (str(p.get("id")).equals(r.seg(2))) {
                r.html(str(p.get("caption")), "<img src=\"" + Server.esc(str(p.get("full_image"))) + "\">");
                return;
            }
        }
        r.text(404, "No such photo");
    }

    private void upload(Req r, Device me, String kind) throws Exception {
        Map<String, Object> parts = multipart(r);
        byte[] data = r.body;
        for (Object v : parts.values()) {
            if (v instanceof byte[] && ((byte[]) v).length > 100) {
                data = (byte[]) v;
            }
        }
        if (data.length == 0) {
            r.json(400, map("success", false, "message", "empty upload"));
            return;
        }
        r.json(map("success", true, "url", store(data, parts.isEmpty() ? contentType(r, "application/octet-stream") : "image/png"), "type", kind));
    }

    private String store(byte[] data, String type) {
        String id = "u" + st.seq.incrementAndGet();
        st.uploads.put(id, map("data", data, "type", type));
        return base + "/uploads/" + id;
    }

    private static String contentType(Req r, String dflt) {
        String ct = r.header("Content-Type");
        return ct == null || ct.startsWith("application/x-www-form") ? dflt : ct;
    }

    /** The named parts of a multipart/form-data body (bytes each); empty for other bodies. */
    private static Map<String, Object> multipart(Req r) {
        Map<String, Object> out = new LinkedHashMap<>();
        String ct = r.header("Content-Type");
        if (ct == null || !ct.contains("boundary=")) {
            return out;
        }
        String boundary = "--" + ct.substring(ct.indexOf("boundary=") + 9).replace("\"", "").trim();
        String body = new String(r.body, StandardCharsets.ISO_8859_1);
        for (String part : body.split(Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            Matcher m = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
            if (split < 0 || !m.find() || m.start() > split) {
                continue;
            }
            String content = part.substring(split + 4);
            if (content.endsWith("\r\n")) {
                content = content.substring(0, content.length() - 2);
            }
            out.put(m.group(1), content.getBytes(StandardCharsets.ISO_8859_1));
        }
        return out;
    }

    private void customLink(Req r, Show s, Device me) throws Exception {
        Map<String, Object> links = (Map<String, Object>) s.data.getOrDefault("custom_links", map());
        String key = r.p("link") != null ? r.p("link") : r.p("id");
        Object url = key == null ? null : links.get(key);
        if (url == null) {
            r.text(404, "Unknown link");
        } else {
            r.redirect(str(url).replace("{fmid}", me == null ? "" : me.fmid));
        }
    }

    /** A search over the show's sessions and exhibitors, answered as a page. */
    private void chatbot(Req r, Show s) throws Exception {
        String q = r.p("q");
        StringBuilder b = new StringBuilder("<form method=\"get\"><input type=\"hidden\" name=\"fmid\" value=\"" + Server.esc(r.p("fmid"))
                + "\"><input name=\"q\" placeholder=\"Ask about sessions or exhibitors\"><button type=\"submit\">Ask</button></form>");
        if (q != null && !q.trim().isEmpty()) {
            b.append("<ul>");
            int hits = 0;
            for (String[] t : new String[][]{{"events", "title", "event"}, {"exhibitors", "name", "exhibitor"}}) {
                for (Map<String, Object> row : s.tables.getOrDefault(t[0], Collections.emptyList())) {
                    if (str(row.get(t[1])).toLowerCase().contains(q.toLowerCase().trim())) {
                        hits++;
                        b.append("<li><a href=\"").append(s.record.get("urlscheme")).append("://").append(t[2]).append("?").append(t[2]).append("=")
                                .append(Server.enc(str(row.get("serverId")))).append("\">").append(Server.esc(str(row.get(t[1])))).append("</a></li>");
                    }
                }
            }
            b.append("</ul>").append(hits == 0 ? "<p>Nothing found.</p>" : "");
        }
        r.html("Ask " + str(s.record.get("name")), b.toString());
    }

    private void videosPage(Req r, Show s) throws Exception {
        StringBuilder b = new StringBuilder("<ul>");
        for (Map<String, Object> v : s.tables.getOrDefault("videos", Collections.emptyList())) {
            b.append("<li><a href=\"").append(Server.esc(str(v.get("sourceUrl")))).append("\">").append(Server.esc(str(v.get("title"))))
                    .append("</a> ").append(Server.esc(str(v.get("summary")))).append("</li>");
        }
        r.html("Videos", b.append("</ul>").toString());
    }

    private void abstractBody(Req r, Show s) throws Exception {
        Map<String, Object> a = st.row(s, "abstracts", r.p("id"));
        if (a == null) {
            r.json(map("status", "not found"));
            return;
        }
        String body = str(a.getOrDefault("fullAbstract", a.get("body")));
        CRC32 crc = new CRC32();
        crc.update(body.getBytes(StandardCharsets.UTF_8));
        String sum = Long.toString(crc.getValue());
        if (sum.equals(r.p("body_crc32"))) {
            r.json(map("status", "match"));
        } else {
            r.json(map("status", "no match", "new_body_crc32", sum, "body", body));
        }
    }

    private List<Object> alerts(Show s) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> a : s.tables.getOrDefault("conferenceAlerts", Collections.emptyList())) {
            if (num(a.get("date")) <= now() && num(a.get("deleted")) == 0) {
                out.add(map("id", a.get("serverId"), "title", a.get("title"), "body", a.get("description"), "date", a.get("date")));
            }
        }
        return out;
    }

    private Map<String, Object> social(Show s) {
        return (Map<String, Object>) s.data.getOrDefault("social", map());
    }

    private void tweets(Req r, Show s) throws Exception {
        List<Object> tweets = new ArrayList<>(list(social(s).get("tweets")));
        String tag = str(s.record.get("twitter_hash_tag"));
        for (Map<String, Object> t : st.postedTweets) {
            if (tag != null && str(t.get("text")).contains(tag)) {
                tweets.add(map("id", t.get("id"), "date", Server.date(num(t.get("date")), "yyyy/MM/dd HH:mm:ss Z", s.zone), "from_user", t.get("from_user"),
                        "from_user_profile_image", base + "/twitter/avatar.png", "content", t.get("text"), "keyword", tag, "deleted", false));
            }
        }
        r.json(map("searches", social(s).getOrDefault("searches", map()), "tweets", tweets));
    }

    private void twitterFeed(Req r, Show s) throws Exception {
        if (!r.seg(2).equals("twitter.json")) {
            r.text(404, "Not found");
            return;
        }
        List<Object> rows = new ArrayList<>();
        for (Object o : list(social(s).get("tweets"))) {
            Map<String, Object> t = (Map<String, Object>) o;
            rows.add(map("value", map("from_user", t.get("from_user"), "text", t.get("content"), "tweet_id", t.get("id"),
                    "from_user_profile_image", t.get("from_user_profile_image"), "date", str(t.get("date")).replace('/', '-'))));
        }
        for (Map<String, Object> t : st.postedTweets) {
            if (s.record.get("twitter_hash_tag") == null || !str(t.get("text")).contains(str(s.record.get("twitter_hash_tag")))) {
                continue;
            }
            rows.add(0, map("value", map("from_user", t.get("from_user"), "text", t.get("text"), "tweet_id", t.get("id"),
                    "from_user_profile_image", base + "/twitter/avatar.png", "date", Server.date(num(t.get("date")), "yyyy-MM-dd HH:mm:ss Z", s.zone))));
        }
        r.json(map("rows", rows));
    }

    // ---------------------------------------------------------------- Twitter API stand-in (sign-in service)

    private void twitter(Req r, int off) throws Exception {
        Map<String, String> oauth = new LinkedHashMap<>();
        String auth = r.header("Authorization");
        if (auth != null && auth.startsWith("OAuth ")) {
            Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(auth);
            while (m.find()) {
                oauth.put(m.group(1), Server.decode(m.group(2)));
            }
        }
        oauth.putAll(r.q);
        oauth.putAll(r.form());
        String op = String.join("/", java.util.Arrays.copyOfRange(r.seg, off, r.seg.length));
        // A signed call (all but the sign-in page) carries the OAuth 1.0a fields, each nonce once; the
        // HMAC itself isn't checked, as the app's consumer secret is one of its hidden strings.
        String ts = oauth.getOrDefault("oauth_timestamp", "");
        boolean signed = oauth.containsKey("oauth_consumer_key") && "HMAC-SHA1".equals(oauth.get("oauth_signature_method"))
                && !oauth.getOrDefault("oauth_signature", "").isEmpty() && !oauth.getOrDefault("oauth_nonce", "").isEmpty()
                && "1.0".equals(oauth.getOrDefault("oauth_version", "1.0")) && ts.matches("\\d{1,12}") && Math.abs(Long.parseLong(ts) - now()) <= 300
                && (!op.equals("oauth/request_token") || oauth.containsKey("oauth_callback"));
        if (!op.equals("oauth/authorize") && !(signed && st.twitterNonces.add(ts + "/" + oauth.get("oauth_nonce")))) {
            r.json(401, map("errors", Collections.singletonList(map("code", 32, "message", "Could not authenticate you."))));
            return;
        }
        if (op.equals("oauth/request_token")) {
            String token = "rt" + st.seq.incrementAndGet();
            st.twitterTokens.put(token, String.format("%06d", Math.floorMod(token.hashCode() * 7919, 1000000)));
            r.send(200, "application/x-www-form-urlencoded", ("oauth_token=" + token + "&oauth_token_secret=" + Store.hex(Store.sha1(token)).substring(0, 20)
                    + "&oauth_callback_confirmed=true").getBytes(StandardCharsets.UTF_8));
        } else if (op.equals("oauth/authorize")) {
            String pin = st.twitterTokens.get(oauth.get("oauth_token"));
            r.html("Authorize app", pin == null ? "<p>Unknown request token.</p>" : "<p>Enter this PIN in the app:</p><p id=\"pin\"><b>" + pin + "</b></p>");
        } else if (op.equals("oauth/access_token")) {
            String pin = st.twitterTokens.get(oauth.get("oauth_token"));
            if (pin == null || !pin.equals(oauth.get("oauth_verifier"))) {
                r.text(401, "Invalid PIN");
                return;
            }
            st.twitterTokens.remove(oauth.get("oauth_token"));
            String token = "at" + st.seq.incrementAndGet();
            st.twitterTokens.put(token, "access");
            r.send(200, "application/x-www-form-urlencoded", ("oauth_token=" + token + "&oauth_token_secret=" + Store.hex(Store.sha1(token)).substring(0, 20)
                    + "&user_id=" + token.substring(2) + "&screen_name=attendee" + token.substring(2)).getBytes(StandardCharsets.UTF_8));
        } else if (op.equals("1.1/statuses/update.json")) {
            String token = oauth.get("oauth_token");
            String text = oauth.get("status");
            if (token == null || !"access".equals(st.twitterTokens.get(token))) {
                r.json(401, map("errors", Collections.singletonList(map("code", 89, "message", "Invalid or expired token."))));
            } else if (text == null || text.isEmpty() || text.length() > 280) {
                r.json(403, map("errors", Collections.singletonList(map("code", 186, "message", "Status is empty or over 280 characters."))));
            } else {
                String id = String.valueOf(st.seq.incrementAndGet());
                // The answer carries from_user and a date in epoch seconds, whereas Twitter's
                // tweet object has created_at and a user object.
                Map<String, Object> t = map("id", id, "id_str", id, "text", text, "from_user", "attendee" + token.substring(2), "date", now());
                st.postedTweets.add(t);
                r.json(t);
            }
        } else {
            r.text(404, "Not found");
        }
    }

    // ---------------------------------------------------------------- helpers

    private static List<Object> wrapRows(List<Object> items) {
        List<Object> out = new ArrayList<>();
        for (Object o : items) {
            out.add(map("id", ((Map<String, Object>) o).get("id"), "value", o));
        }
        return out;
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    static long num(Object o) {
        if (o instanceof Number) {
            return ((Number) o).longValue();
        }
        if (o instanceof Boolean) {
            return (Boolean) o ? 1 : 0;
        }
        try {
            return o == null ? 0 : Long.parseLong(o.toString());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }
}
