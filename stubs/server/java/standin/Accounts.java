/*
 * Stand-in for the app's web service (its server can't be had): the calls about members, devices
 * and the app itself: app version, ad rates, log-in (mem-ck, the web session appLogin/logOut),
 * sign-up, push settings, basic info, author info, fans, bookmarks, feedback.
 */
package standin;

import static standin.StandInServer.data;
import static standin.StandInServer.el;
import static standin.StandInServer.json;
import static standin.StandInServer.map;
import static standin.StandInServer.xml;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import standin.StandInServer.Request;
import standin.StandInServer.Res;

final class Accounts {
    /** push types of a device that never set them (the app's first-launch value) */
    static final int DEFAULT_PUSH_TYPE = 46683;
    static final String SESSION_COOKIE = "NISESSID";

    private Accounts() {
    }

    /**
     * Fills the shared path-to-handler map; the push-open counters and both push-type routes are
     * bound inline, so they reuse count and setPushType instead of having handlers of their own.
     */
    static void routes(Map<String, Function<Request, Res>> routes) {
        routes.put("/api/app-version.json", Accounts::appVersion);
        routes.put("/api/app-ad-rate.json", Accounts::adRate);
        routes.put("/api/login-usage.json", Accounts::loginUsage);
        routes.put("/api/mem-ck.xml", Accounts::memberCheck);
        routes.put("/api/appLogin", Accounts::webLogin);
        routes.put("/api/logOut", Accounts::webLogout);
        routes.put("/api/signup-mail.xml", Accounts::signUpMail);
        routes.put("/api/signup.xml", Accounts::signUp);
        routes.put("/api/update-push-notification.json", Accounts::updatePush);
        routes.put("/api/count-up-open-push.json", r -> count("open-push:" + r.str("id")));
        routes.put("/api/count-up-open-admin-push.json", r -> count("open-admin-push:" + r.str("adminPushId")));
        routes.put("/api/push-notification-type.json", Accounts::pushType);
        routes.put("/api/update-push-notification-type.json", r -> setPushType(r, false));
        routes.put("/V2/add-push-notification-type", r -> setPushType(r, true));
        routes.put("/api/basic-info.json", Accounts::basicInfo);
        routes.put("/api/author-info.json", Accounts::authorInfo);
        routes.put("/api/favorite-author.json", Accounts::favoriteAuthor);
        routes.put("/V2/bookmark/save/n", Accounts::saveBookmark);
        routes.put("/api/feedback.json", Accounts::feedback);
    }

    private static Res appVersion(Request r) {
        Data.AppVersion v = data.appVersion;
        return json(map("status", 200, "data", map("requiredVersion", v.requiredVersion,
                "latestVersion", v.latestVersion, "latestVersionMsg", v.latestVersionMsg,
                "requiredVersionMsg", v.requiredVersionMsg, "updateUrl", v.updateUrl)));
    }

    /**
     * Lists one entry for each configured ad rate, in stored order, and adds the single page-rect
     * time from the stored data.
     */
    private static Res adRate(Request r) {
        List<Object> rates = new ArrayList<>();
        for (Data.AdRate a : data.adRates) {
            rates.add(map("ad_company_id", a.company, "position_number", a.position, "ad_rate", a.rate));
        }
        return json(map("status", 200, "data", map("app_ad_rates", rates,
                "book_page_rect_time", data.bookPageRectTime)));
    }

    /**
     * Adds one to the named counter and creates it at 1 on first use. For example, two opens of
     * push 7 leave "open-push:7" at 2. The answer is always status 200, whatever the counter name.
     */
    static Res count(String counter) {
        data.counters.merge(counter, 1, Integer::sum);
        return json(map("status", 200));
    }

    /**
     * Status 40101 means the mem/up pair matched no member. A logged-in call counts once for each
     * member id.
     */
    private static Res loginUsage(Request r) {
        Data.Member m = r.member("mem", "up");
        if (m == null) return json(map("status", 40101));
        return count("login-usage:" + m.id);
    }

    /** log-in: login id and password give the member id (us) and the token (uu) */
    private static Res memberCheck(Request r) {
        // Scans the members in order and answers with the first whose login id and password both
        // match. A missing parameter never equals a stored value, so it falls through to the
        // failure answer.
        for (Data.Member m : data.members) {
            if (m.loginId.equals(r.get("mem")) && m.password.equals(r.get("up"))) {
                return xml("<root>" + el("msg_cd", "0") + "<mem><res>" + el("data", "1") + el("us", m.id)
                        + el("uu", m.token) + "</res></mem></root>");
            }
        }
        // On failure the answer keeps the same shape, with msg_cd 1, data 0 and empty us/uu
        // elements, so the app can read the same structure either way.
        return xml("<root>" + el("msg_cd", "1") + "<mem><res>" + el("data", "0") + "<us/><uu/></res></mem></root>");
    }

    /** the web session for WebView pages: status as a string (the app reads it with org.json) */
    private static Res webLogin(Request r) {
        // This route takes user_id/uuid, not mem/up, and answers its errors with string statuses
        // as well.
        Data.Member m = r.member("user_id", "uuid");
        if (m == null) return json(map("status", "40101"));
        // The session id is a random UUID with its dashes removed, which gives 32 hex characters.
        // It is mapped to the member id so that later cookie-bearing requests can be tied back to
        // the member.
        String session = UUID.randomUUID().toString().replace("-", "");
        data.sessions.put(session, m.id);
        Res res = json(map("status", "200"));
        res.headers.put("Set-Cookie", SESSION_COOKIE + "=" + session + "; Path=/");
        return res;
    }

    /**
     * Logout needs no login. It always answers 200 and tells the client to expire the cookie, even
     * when no session matched.
     */
    private static Res webLogout(Request r) {
        if (r.cookie != null) {
            for (String c : r.cookie.split(";")) {
                // Splits each cookie at its first '=' only, so a value that contains '=' stays
                // whole. Only entries named exactly NISESSID remove a session.
                String[] kv = c.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(SESSION_COOKIE)) data.sessions.remove(kv[1]);
            }
        }
        Res res = json(map("status", "200"));
        res.headers.put("Set-Cookie", SESSION_COOKIE + "=; Max-Age=0; Path=/");
        return res;
    }

    /** provisional registration: the key that the mail would carry is kept in data.provisionals */
    private static Res signUpMail(Request r) {
        String email = r.str("email").trim();
        String code;
        // The checks run in this order: 1 for empty, 2 for no single-'@' address with a dot in its
        // domain, 3 for an address that a member already has (compared case-insensitively), and 0
        // for stored.
        if (email.isEmpty()) {
            code = "1";
        } else if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            code = "2";
        } else if (memberByEmail(email) != null) {
            code = "3";
        } else {
            Data.Provisional p = new Data.Provisional();
            // The key is the first 16 hex characters of a dashless UUID. It expires one day from
            // now in the data's zone, and asking again for the same address replaces both the key
            // and the expiry.
            p.key = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
            p.expires = LocalDateTime.now(Data.ZONE).plusDays(1).format(Data.DATE);
            data.provisionals.put(email, p);
            code = "0";
        }
        return xml("<root>" + el("statusCode", code) + "</root>");
    }

    private static Data.Member memberByEmail(String email) {
        for (Data.Member m : data.members) if (email.equalsIgnoreCase(m.email)) return m;
        return null;
    }

    /** action 1: check the e-mail and key, 2: check the form, 3: register */
    private static Res signUp(Request r) {
        // The provisional lookup uses the address exactly as given, while memberByEmail ignores
        // case.
        String email = r.str("email");
        Data.Provisional p = data.provisionals.get(email);
        String error = null;
        // Key problems are checked before the action: 21 for a registered address or a used key,
        // then 19 for a missing or wrong key, then 20 for an expired key. Any of them answers data
        // 9.
        if (memberByEmail(email) != null || p != null && p.used) {
            error = "21";
        } else if (p == null || !p.key.equals(r.get("key"))) {
            error = "19";
        } else if (LocalDateTime.parse(p.expires, Data.DATE).isBefore(LocalDateTime.now(Data.ZONE))) {
            error = "20";
        }
        if (error != null) return signUpAnswer("9", error, null);
        String action = r.str("action");
        // Action 1 stops after the key checks. Form errors answer data 8 with their codes joined
        // by commas, for example "5,13". Action 2 stops once the form is valid, and any other
        // action goes on to register.
        if (action.equals("1")) return signUpAnswer("1", null, null);
        List<String> errors = formErrors(r);
        if (!errors.isEmpty()) return signUpAnswer("8", String.join(",", errors), null);
        if (action.equals("2")) return signUpAnswer("2", null, null);

        Data.Member m = new Data.Member();
        // The new id is one more than the largest existing member id.
        for (Data.Member o : data.members) m.id = Math.max(m.id, o.id + 1);
        m.loginId = "user" + m.id;
        m.password = r.get("member.password");
        m.token = UUID.randomUUID().toString();
        m.name = r.get("member.userName");
        m.email = email;
        // formErrors has already limited gender to 1 or 2, so "1" becomes the male label and "2"
        // the female one.
        m.gender = r.str("gender").equals("1") ? "男性" : "女性";
        String b = r.str("birthday");
        // Turns the yyyyMMdd birthday into ISO form, for example 20000131 into 2000-01-31. This is
        // the form that age and authorInfo parse.
        m.birthday = b.substring(0, 4) + "-" + b.substring(4, 6) + "-" + b.substring(6, 8);
        m.profile = "";
        m.createdAt = Data.now();
        data.members.add(m);
        // Marking the provisional as used makes any later signUp with this address fail with 21.
        p.used = true;
        return signUpAnswer("3", null, m);
    }

    private static Res signUpAnswer(String result, String errors, Data.Member m) {
        return xml("<root><mem><res>" + el("data", result) + el("errors", errors)
                + el("uu", m == null ? null : m.token) + el("us", m == null ? null : m.id)
                + "</res></mem></root>");
    }

    /** the input error codes of UserRegistrationActivity (1-18, 22) */
    private static List<String> formErrors(Request r) {
        // Collects every failing code rather than stopping at the first. An unparsable birthday
        // adds no code of its own here and only skips the under-18 check.
        List<String> e = new ArrayList<>();
        String password = r.str("member.password");
        String name = r.str("member.userName");
        String zip = r.str("member.zip");
        String answer = r.str("member.reminderAnswer");
        LocalDate birthday;
        try {
            birthday = LocalDate.parse(r.str("birthday"), DateTimeFormatter.BASIC_ISO_DATE);
        } catch (RuntimeException x) {
            birthday = null;
        }
        // Code 1 means the applicant is under 18 in whole years and has dmBc set to true.
        if (birthday != null && Period.between(birthday, LocalDate.now(Data.ZONE)).getYears() < 18
                && r.str("dmBc").equals("true")) e.add("1");
        if (password.isEmpty()) {
            e.add("5");
        } else {
            // Counts how many of three kinds the password uses: digits, letters, and anything
            // else. For example, "abcdefgh" has one kind and gets 22, while "abcd1234" has two
            // kinds and 8 characters and passes.
            int kinds = (password.matches(".*[0-9].*") ? 1 : 0) + (password.matches(".*[A-Za-z].*") ? 1 : 0)
                    + (password.matches(".*[^0-9A-Za-z].*") ? 1 : 0);
            if (password.length() < 8 || password.length() > 20 || kinds < 2 || !password.matches("\\p{ASCII}+")) {
                e.add("22");
            }
        }
        if (name.isEmpty()) {
            e.add("7");
        } else if (name.trim().isEmpty()) {
            e.add("11");
        } else {
            // Length is counted in code points, so more than 10 characters gives 8. Code 9 means
            // another member already has this exact name, and 10 means the name contains a
            // character outside the Basic Multilingual Plane.
            if (name.codePointCount(0, name.length()) > 10) e.add("8");
            if (data.members.stream().anyMatch(m -> name.equals(m.name))) e.add("9");
            if (name.codePoints().anyMatch(c -> c > 0xFFFF)) e.add("10");
        }
        if (!r.str("gender").matches("[12]")) e.add("13");
        if (zip.isEmpty()) e.add("14");
        else if (!zip.matches("[0-9]{7}")) e.add("15");
        if (answer.isEmpty()) e.add("16");
        else if (!answer.matches("[\\u3041-\\u309F\\u30FC]+")) e.add("17");
        // Code 18 means either flag is something other than the literal text true or false.
        if (!r.str("dmNi").matches("true|false") || !r.str("dmBc").matches("true|false")) e.add("18");
        return e;
    }

    private static Data.Device device(Request r, String param) {
        String uuid = r.get(param);
        // Any new non-empty uuid creates a device record, even on a read such as pushType. An
        // empty or missing uuid gives null, which callers answer with 40001.
        return uuid == null || uuid.isEmpty() ? null : data.devices.computeIfAbsent(uuid, k -> new Data.Device());
    }

    private static Res updatePush(Request r) {
        Data.Device d = device(r, "uuid");
        if (d == null) return json(map("status", 40001));
        d.token = r.get("firebaseRegistrationToken");
        Data.Member m = r.member("mem", "up");
        // A device whose mem/up pair matches no member is stored with member 0.
        d.member = m == null ? 0 : m.id;
        return json(map("status", 200));
    }

    private static Res pushType(Request r) {
        Data.Device d = device(r, "uuid");
        if (d == null) return json(map("status", 40001));
        // A device that has never set its types reports DEFAULT_PUSH_TYPE.
        return json(map("status", 200, "data", map("type", d.type == null ? DEFAULT_PUSH_TYPE : d.type)));
    }

    /** update: the types are replaced; add (upgrade from old versions): the bits are added */
    private static Res setPushType(Request r, boolean add) {
        Data.Device d = device(r, "uuid");
        int type = r.num("type", -1);
        if (d == null || type < 0) return json(map("status", 40001));
        // In add mode the new bits are OR'ed onto the current or default types: stored 4 plus
        // added 3 gives 7. An update replaces them outright, so 3 stays 3.
        d.type = add ? (d.type == null ? DEFAULT_PUSH_TYPE : d.type) | type : type;
        return json(map("status", 200));
    }

    /** notes/CONTRACT.md: only the parts whose flag is in contents */
    private static Res basicInfo(Request r) {
        Data.Member m = r.member("mem", "up");
        // contents is a bit mask: 1 for bookmark counts, 2 for notices, 4 for mails, 8 for news
        // and 16 for member detail. For example, 9 asks for bookmark counts and news. Every bit
        // except 8 is ignored without a login.
        int contents = r.num("contents", 0);
        Map<String, Object> d = map("login", m != null);
        if (m != null) {
            d.put("member_id", m.id);
            d.put("user_name", m.name);
        }
        if ((contents & 1) != 0 && m != null) {
            int fav = 0;
            // fav counts the bookmarked books whose author this member is a fan of. A bookmark to
            // a book that no longer exists is skipped here but still counts in both plain totals.
            for (int bookId : m.bookmarks.keySet()) {
                Data.Book b = data.book(bookId);
                if (b != null && m.fans.contains(b.author)) fav++;
            }
            d.put("bookmark_list_count", m.bookmarks.size());
            d.put("fav_bookmark_list_count", fav);
            d.put("bookmark_count", m.bookmarks.size());
        }
        if ((contents & 2) != 0 && m != null) d.put("notice_count", m.notices);
        if ((contents & 4) != 0 && m != null) d.put("mail_count", m.mails);
        if ((contents & 8) != 0) {
            long since = 0;
            // newsCheckDate is epoch milliseconds. Only news dated strictly later counts.
            try {
                since = Long.parseLong(r.str("newsCheckDate"));
            } catch (NumberFormatException e) {
                // never checked: every news item is new
            }
            int n = 0;
            for (Data.News news : data.news) if (Data.epochMillis(news.date) > since) n++;
            d.put("news_count", n);
        }
        if ((contents & 16) != 0 && m != null) {
            int products = 0, public_ = 0, notes = 0, reviews = 0;
            long pv = 0;
            for (Data.Book b : data.books) {
                // Sums only this member's own books. Their page views are added up whether or not
                // the book is shown.
                if (b.author != m.id) continue;
                products++;
                if (b.display) public_++;
                pv += b.pv;
            }
            for (Data.Note n : data.notes) if (n.member == m.id) notes++;
            for (Data.Review v : data.reviews) if (v.member == m.id) reviews++;
            d.put("member_detail", map("age", age(m), "gender", m.gender, "note_count", notes,
                    "product_book_count", products, "public_book_count", public_, "review_count", reviews,
                    "total_pv", pv));
        }
        return json(map("status", 200, "data", d));
    }

    private static int age(Data.Member m) {
        // Gives whole years since the ISO birthday in the data's zone, so someone born 2000-01-31
        // is still 23 on 2024-01-30.
        return Period.between(LocalDate.parse(m.birthday), LocalDate.now(Data.ZONE)).getYears();
    }

    /** AuthorInfoBean takes no other keys than these */
    private static Res authorInfo(Request r) {
        Data.Member m = data.member(r.num("member_id", -1));
        if (m == null) return json(map("status", 40401));
        List<Object> logs = new ArrayList<>();
        for (Data.NameLog l : m.nameLogs) logs.add(map("text", l.text, "created_at", l.createdAt));
        List<String> fav = m.favoriteAuthors;
        LocalDate birthday = LocalDate.parse(m.birthday);
        // member_id goes out as a string. q2 is the birthday as month and day, so 1990-03-05 gives
        // 3月5日, and the favourite authors are joined with 、.
        return json(map("status", 200, "data", map("member_id", String.valueOf(m.id), "created_at", m.createdAt,
                "user_name", m.name, "logs", logs, "profile", m.profile,
                "q1", m.gender, "q2", birthday.getMonthValue() + "月" + birthday.getDayOfMonth() + "日",
                "favorite_authors", String.join("、", fav))));
    }

    /** type 0: become a fan, 1: stop; 40501 for oneself */
    private static Res favoriteAuthor(Request r) {
        // Unlike the other member calls, this one takes its second credential from uuid. The
        // checks run in order: not logged in gives 40101, an unknown author gives 40401, and
        // oneself gives 40501.
        Data.Member m = r.member("mem", "uuid");
        if (m == null) return json(map("status", 40101));
        int author = r.num("authorId", -1);
        if (data.member(author) == null) return json(map("status", 40401));
        if (author == m.id) return json(map("status", 40501));
        // Any type other than "1" makes the member a fan.
        if (r.str("type").equals("1")) m.fans.remove(author);
        else m.fans.add(author);
        return json(map("status", 200));
    }

    /** /V2/bookmark/save/n{bookId}: insert (new on the shelf) or update (moved) */
    private static Res saveBookmark(Request r) {
        Data.Member m = r.member("mem", "up");
        if (m == null) return json(map("status", 40101));
        int bookId;
        try {
            // The book id is the text after the path's last "/n", so /V2/bookmark/save/n42 gives
            // 42. Anything non-numeric gives 40001.
            bookId = Integer.parseInt(r.path.substring(r.path.lastIndexOf("/n") + 2));
        } catch (NumberFormatException e) {
            return json(map("status", 40001));
        }
        if (data.book(bookId) == null) return json(map("status", 40401));
        // Put returns the previous page, which tells a new bookmark from a moved one. The page
        // defaults to 0.
        Integer old = m.bookmarks.put(bookId, r.num("page_number", 0));
        return json(map("status", 200, "data", map("process_type", old == null ? "insert" : "update")));
    }

    private static Res feedback(Request r) {
        String body = r.str("body");
        // A blank body, or one longer than 500 code points, is refused. Anonymous feedback is
        // accepted and stored with an empty member.
        if (body.trim().isEmpty() || body.codePointCount(0, body.length()) > 500) return json(map("status", 40001));
        Data.Member m = r.member("mem", "up");
        data.feedbacks.add(Map.of("uid", r.str("uid"), "type", r.str("type"), "body", body,
                "appVersion", r.str("appVersion"), "member", m == null ? "" : String.valueOf(m.id),
                "created", Data.now()));
        return json(map("status", 200));
    }
}
