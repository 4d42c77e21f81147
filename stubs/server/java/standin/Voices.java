/*
 * Stand-in for the app's web service (its server can't be had): what readers say about books:
 * reviews (lists, one's own review, posting), one-word feelings (chart counts, votes, the list of
 * recent votes) and impression notes with the author's replies.
 */
package standin;

import static standin.StandInServer.data;
import static standin.StandInServer.el;
import static standin.StandInServer.json;
import static standin.StandInServer.map;
import static standin.StandInServer.xml;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;

import standin.StandInServer.Request;
import standin.StandInServer.Res;

final class Voices {
    /** FeelingEnum 1..15 */
    static final String[] FEELINGS = {"", "泣ける", "切ない", "感動した", "ドキドキ", "胸キュン", "おもしろい",
            "ワクワクする", "怖い", "ほのぼの", "スカッとする", "元気が出る", "夢がある", "不思議な気分", "ためになる", "ビックリ"};
    static final String ALREADY_VOTED = "本作品には、すでに投票済みです";
    static final int REVIEWS_PER_PAGE = 10;

    private Voices() {
    }

    static void routes(Map<String, Function<Request, Res>> routes) {
        routes.put("/api/book-ratelist.xml", Voices::recentReviews);
        routes.put("/api/book-rate-list-by-book.xml", Voices::bookReviews);
        routes.put("/V2/review", Voices::ownReview);
        routes.put("/V2/replace-review", Voices::replaceReview);
        routes.put("/api/feeling-counts.xml", Voices::feelingCounts);
        routes.put("/api/feeling-poll.xml", Voices::feelingPoll);
        routes.put("/api/feeling-poll-list.xml", Voices::feelingPollList);
        routes.put("/api/impression-notelist.xml", Voices::notes);
        routes.put("/V2/create-note", Voices::createNote);
        routes.put("/V2/delete-note", Voices::deleteNote);
        routes.put("/api/book-note-reply-create.xml", Voices::reply);
    }

    private static Data.Book publicBook(int id) {
        Data.Book b = data.book(id);
        return b == null || !b.display ? null : b;
    }

    // ---- reviews ----

    /** newest first */
    private static List<Data.Review> reviews(Integer book) {
        List<Data.Review> list = new ArrayList<>();
        for (Data.Review v : data.reviews) {
            if ((book == null || v.book == book) && publicBook(v.book) != null) list.add(v);
        }
        list.sort(Comparator.comparing((Data.Review v) -> v.created).thenComparingInt(v -> v.id).reversed());
        return list;
    }

    private static Res recentReviews(Request r) {
        StringBuilder x = new StringBuilder("<root><bookRateList>");
        for (Data.Review v : reviews(null)) {
            Data.Book b = data.book(v.book);
            x.append("<book>").append(el("book_rate_id", v.id)).append(el("book_title", b.name))
                    .append(el("book_user_name", data.memberName(b.author))).append(el("user_name", data.memberName(v.member)))
                    .append(el("book_id", b.id)).append(el("star", v.rating)).append(el("rate_title", v.title))
                    .append(el("rate_comment", v.comment)).append(el("neta", v.spoiled ? "TRUE" : "FALSE")).append("</book>");
        }
        return xml(x.append("</bookRateList></root>"));
    }

    /** a page of a book's reviews; the next page follows the review whose rate_id is id */
    private static Res bookReviews(Request r) {
        Data.Book b = publicBook(r.num("bookId", -1));
        if (b == null) return xml("<root><bookRateList/></root>");
        List<Data.Review> all = reviews(b.id);
        int from = 0;
        if (r.get("id") != null) {
            for (int i = 0; i < all.size(); i++) if (all.get(i).id == r.num("id", -1)) from = i + 1;
        }
        double sum = 0;
        for (Data.Review v : all) sum += v.rating;
        StringBuilder x = new StringBuilder("<root>").append(el("book_name", b.name))
                .append(el("book_user_name", data.memberName(b.author)))
                .append(el("star", all.isEmpty() ? "0" : String.format("%.1f", sum / all.size()))).append("<bookRateList>");
        for (Data.Review v : all.subList(from, Math.min(all.size(), from + REVIEWS_PER_PAGE))) {
            x.append("<book_rate>").append(el("rate_id", v.id)).append(el("rate_star", v.rating))
                    .append(el("rate_title", v.title)).append(el("user_name", data.memberName(v.member)))
                    .append(el("rate_comment", v.comment)).append(el("neta", v.spoiled ? "TRUE" : "FALSE"))
                    .append(el("created_at", v.created)).append(el("updated_at", v.updated)).append("</book_rate>");
        }
        return xml(x.append("</bookRateList></root>"));
    }

    private static Res reviewError(String code) {
        return json(map("status", 400, "data", map("errors", List.of(code))));
    }

    private static Data.Review reviewOf(Data.Book b, Data.Member m) {
        for (Data.Review v : data.reviews) if (v.book == b.id && v.member == m.id) return v;
        return null;
    }

    /** ReviewBean (notes/CONTRACT.md): the member's review of the book, or book_rate null */
    private static Res ownReview(Request r) {
        Data.Member m = r.member("mem", "up");
        if (m == null) return reviewError("40101");
        Data.Book b = publicBook(r.num("book_id", -1));
        if (b == null) return reviewError("40401");
        if (b.author == m.id) return reviewError("40501");
        Data.Review v = reviewOf(b, m);
        return json(map("status", 200, "data", map("errors", List.of(),
                "book_rate", v == null ? null : map("title", v.title, "comment", v.comment, "value", v.rating,
                        "type", v.spoiled ? 2 : 1),
                "book", map("name", b.name, "author_name", data.memberName(b.author)))));
    }

    /** ReviewReplaceBean (notes/CONTRACT.md): writes or rewrites the member's review */
    private static Res replaceReview(Request r) {
        Data.Member m = r.member("mem", "up");
        if (m == null) return reviewError("40101");
        Data.Book b = publicBook(r.num("book_id", -1));
        if (b == null) return reviewError("40401");
        if (b.author == m.id) return reviewError("40501");
        String title = r.str("title"), comment = r.str("comment"), spoiled = r.str("spoiled");
        int rating = r.num("rating", 0);
        List<String> errors = new ArrayList<>();
        if (title.trim().isEmpty()) errors.add("1");
        else if (title.codePointCount(0, title.length()) > 20) errors.add("2");
        else if (data.hasNgWord(title)) errors.add("3");
        if (comment.trim().isEmpty()) errors.add("4");
        else if (comment.codePointCount(0, comment.length()) > 400) errors.add("5");
        else if (data.hasNgWord(comment)) errors.add("6");
        if (rating == 0) errors.add("7");
        else if (rating < 1 || rating > 5) errors.add("8");
        if (!spoiled.equals("2") && !spoiled.isEmpty()) errors.add("9");
        if (!errors.isEmpty()) return json(map("status", 400, "data", map("errors", errors)));
        Data.Review v = reviewOf(b, m);
        if (v == null) {
            v = new Data.Review();
            for (Data.Review o : data.reviews) v.id = Math.max(v.id, o.id);
            v.id++;
            v.book = b.id;
            v.member = m.id;
            v.created = Data.now();
            data.reviews.add(v);
        }
        v.title = title;
        v.comment = comment;
        v.rating = rating;
        v.spoiled = spoiled.equals("2");
        v.updated = Data.now();
        return json(map("status", 200, "data", map("errors", List.of())));
    }

    // ---- feelings ----

    /** the three feelings chosen most often (ids) and their share of all choices in percent */
    private static Res feelingCounts(Request r) {
        int book = r.num("bookId", -1);
        int votes = 0, choices = 0;
        Map<Integer, Integer> tally = new TreeMap<>();
        for (Data.Vote v : data.votes) {
            if (v.book != book) continue;
            votes++;
            for (int f : v.feelings) {
                tally.merge(f, 1, Integer::sum);
                choices++;
            }
        }
        List<Integer> top = new ArrayList<>(tally.keySet());
        top.sort(Comparator.comparingInt((Integer f) -> -tally.get(f)).thenComparingInt(f -> f));
        StringBuilder x = new StringBuilder("<root><graph>").append(el("totalCnt", votes));
        for (int i = 0; i < 3; i++) x.append(el("feeling" + (i + 1), i < top.size() ? top.get(i) : null));
        for (int i = 0; i < 3; i++) {
            x.append(el("feeling" + (i + 1) + "Val", i < top.size() ? Math.round(tally.get(top.get(i)) * 100f / choices) : null));
        }
        return xml(x.append("</graph></root>"));
    }

    /** a vote of 1 to 3 feelings, once per member (or per device when logged out) */
    private static Res feelingPoll(Request r) {
        Data.Book b = publicBook(r.num("bookId", -1));
        if (b == null) return xml("<root>" + el("errorMsg", "作品が見つかりません。") + "</root>");
        Data.Member m = r.member("mem", "up");
        if (m != null && b.author == m.id) return xml("<root>" + el("errorMsg", "自分の作品には投票できません。") + "</root>");
        String uuid = r.str("uuid");
        for (Data.Vote v : data.votes) {
            if (v.book == b.id && (m != null ? v.member == m.id : !uuid.isEmpty() && v.member == 0 && uuid.equals(v.uuid))) {
                return xml("<root>" + el("errorMsg", ALREADY_VOTED) + poll(v) + "</root>");
            }
        }
        Set<Integer> feelings = new LinkedHashSet<>();
        for (String f : r.all("feelingIds")) {
            try {
                feelings.add(Integer.parseInt(f.trim()));
            } catch (NumberFormatException e) {
                feelings.add(-1);
            }
        }
        if (feelings.isEmpty() || feelings.size() > 3 || feelings.stream().anyMatch(f -> f < 1 || f > 15)) {
            return xml("<root>" + el("errorMsg", "ひとこと感想は1つ以上3つ以内で選択ください。") + "</root>");
        }
        Data.Vote v = new Data.Vote();
        v.book = b.id;
        v.member = m == null ? 0 : m.id;
        v.uuid = uuid;
        v.created = Data.now();
        v.feelings.addAll(feelings);
        data.votes.add(v);
        return xml("<root><errorMsg/>" + poll(v) + "</root>");
    }

    /** the vote's feelings as labels, and books that readers with the same feelings voted for */
    private static String poll(Data.Vote vote) {
        StringBuilder x = new StringBuilder("<feelingPoll>");
        for (int i = 0; i < 3; i++) {
            x.append(el("pollFeelingId" + (i + 1), i < vote.feelings.size() ? FEELINGS[vote.feelings.get(i)] : null));
        }
        Map<Integer, Integer> score = new TreeMap<>();
        for (Data.Vote v : data.votes) {
            Data.Book o = publicBook(v.book);
            if (o == null || o.id == vote.book || o.secretType != 0) continue;
            for (int f : v.feelings) if (vote.feelings.contains(f)) score.merge(o.id, 1, Integer::sum);
        }
        List<Integer> others = new ArrayList<>(score.keySet());
        others.sort(Comparator.comparingInt((Integer id) -> -score.get(id)).thenComparingInt(id -> id));
        // the most read books fill the list up to three
        List<Data.Book> popular = new ArrayList<>(data.books);
        popular.sort(Comparator.comparingLong((Data.Book b) -> -b.pv));
        for (Data.Book b : popular) {
            if (others.size() >= 3) break;
            if (b.display && b.secretType == 0 && b.id != vote.book && !others.contains(b.id)) others.add(b.id);
        }
        for (int id : others.subList(0, Math.min(3, others.size()))) {
            x.append("<book_other>").append(el("book_id", id)).append(el("book_name", data.book(id).name)).append("</book_other>");
        }
        return x.append("</feelingPoll>").toString();
    }

    /** recent votes on public books, newest first (offset, limit) */
    private static Res feelingPollList(Request r) {
        List<Data.Vote> votes = new ArrayList<>();
        for (Data.Vote v : data.votes) if (publicBook(v.book) != null) votes.add(0, v);
        votes.sort(Comparator.comparing((Data.Vote v) -> v.created).reversed());
        int offset = Math.max(r.num("offset", 0), 0), limit = Math.max(r.num("limit", 100), 0);
        StringBuilder x = new StringBuilder("<root><feeling_poll_list>");
        for (Data.Vote v : votes.subList(Math.min(offset, votes.size()), Math.min(votes.size(), offset + limit))) {
            x.append("<feeling_poll>").append(el("book_id", v.book)).append(el("created_at", v.created));
            for (int i = 0; i < 3; i++) x.append(el("poll_feeling_id" + (i + 1), i < v.feelings.size() ? v.feelings.get(i) : 0));
            // user_id/user_name: the book's author (the list shows it as "…/著")
            Data.Book b = data.book(v.book);
            x.append(el("book_name", b.name)).append(el("user_id", b.author))
                    .append(el("user_name", data.memberName(b.author))).append("</feeling_poll>");
        }
        return xml(x.append("</feeling_poll_list></root>"));
    }

    // ---- impression notes ----

    /** per book (bookId): cover, owner flags and the notes with replies; site-wide: recent notes */
    private static Res notes(Request r) {
        if (r.get("bookId") == null) {
            List<Data.Note> notes = new ArrayList<>();
            for (Data.Note n : data.notes) {
                Data.Book b = publicBook(n.book);
                if (b != null && b.secretType == 0) notes.add(n);
            }
            notes.sort(Comparator.comparing((Data.Note n) -> n.created).thenComparingInt(n -> n.id).reversed());
            StringBuilder x = new StringBuilder("<root><impressionNoteList>");
            for (Data.Note n : notes.subList(0, Math.min(100, notes.size()))) x.append(note(n, null));
            return xml(x.append("</impressionNoteList></root>"));
        }
        Data.Book b = publicBook(r.num("bookId", -1));
        if (b == null) return xml("<root><book_owner>false</book_owner><impressionNoteList/></root>");
        Data.Member m = r.member("mem", "up");
        return xml("<root>" + el("book_owner", Books.own(b, m)) + noteList(b, m) + "</root>");
    }

    private static String noteList(Data.Book b, Data.Member m) {
        StringBuilder x = new StringBuilder("<impressionNoteCover>").append(el("book_id", b.id)).append("<note_id/>")
                .append(el("book_title", b.name)).append(el("book_user_name", data.memberName(b.author)))
                .append(el("note_cover", b.noteCover)).append("</impressionNoteCover><impressionNoteList>");
        List<Data.Note> notes = new ArrayList<>();
        for (Data.Note n : data.notes) if (n.book == b.id) notes.add(n);
        notes.sort(Comparator.comparing((Data.Note n) -> n.created).thenComparingInt(n -> n.id).reversed());
        for (Data.Note n : notes) x.append(note(n, m));
        return x.append("</impressionNoteList>").toString();
    }

    /** one note with note_owner and its reply (an empty impressionNoteReply when there is none: the author's reply button reads it) */
    private static String note(Data.Note n, Data.Member viewer) {
        Data.Book b = data.book(n.book);
        StringBuilder x = new StringBuilder("<impressionNote>").append(el("book_id", b.id)).append(el("note_id", n.id))
                .append(el("book_title", b.name)).append(el("book_user_name", data.memberName(b.author)))
                .append(el("note", n.text)).append(el("user_name", data.memberName(n.member)))
                .append(el("create_date", n.created)).append("<ng_from/>");
        x.append(el("note_owner", viewer != null && viewer.id == n.member));
        if (n.reply != null) {
            x.append("<impressionNoteReply>").append(el("reply_id", n.reply.id)).append(el("comment", n.reply.comment))
                    .append(el("published_at", n.reply.updated)).append(el("created_at", n.reply.created))
                    .append(el("updated_at", n.reply.updated)).append("</impressionNoteReply>");
        } else {
            x.append("<impressionNoteReply/>");
        }
        return x.append("</impressionNote>").toString();
    }

    private static Res noteError(int code) {
        return json(map("status", 400, "data", map("errors", List.of(code))));
    }

    /** NoteCreateBean: 400 with errors 40101, 40401, 4 (closed), 1 required, 2 over 1000, 3 NG word */
    private static Res createNote(Request r) {
        Data.Member m = r.member("mem", "up");
        if (m == null) return noteError(40101);
        Data.Book b = publicBook(r.num("book_id", -1));
        if (b == null) return noteError(40401);
        if (!b.notesOpen) return noteError(4);
        String text = r.str("note_comment");
        if (text.trim().isEmpty()) return noteError(1);
        if (text.codePointCount(0, text.length()) > 1000) return noteError(2);
        if (data.hasNgWord(text)) return noteError(3);
        Data.Note n = new Data.Note();
        for (Data.Note o : data.notes) n.id = Math.max(n.id, o.id);
        n.id++;
        n.book = b.id;
        n.member = m.id;
        n.text = text;
        n.created = Data.now();
        data.notes.add(n);
        return json(map("status", 200, "data", map("book_name", b.name, "errors", List.of())));
    }

    /** the writer of the note or the book's author may delete it */
    private static Res deleteNote(Request r) {
        Data.Member m = r.member("mem", "up");
        if (m == null) return noteError(40101);
        Data.Book b = publicBook(r.num("book_id", -1));
        if (b == null) return noteError(40401);
        int id = r.num("book_note_id", -1);
        boolean removed = data.notes.removeIf(n -> n.id == id && n.book == b.id && (n.member == m.id || b.author == m.id));
        if (!removed) return noteError(40401);
        return json(map("status", 200, "data", map("book_name", b.name, "errors", List.of())));
    }

    /** the book's author replies (action 3) or deletes the reply (4); the book's list comes back */
    private static Res reply(Request r) {
        String action = r.str("action");
        Data.Member m = r.member("mem", "up");
        Data.Note note = null;
        for (Data.Note n : data.notes) if (n.id == r.num("noteId", -1)) note = n;
        Data.Book b = note == null ? null : publicBook(note.book);
        String error = null;
        String comment = r.str("comment");
        if (m == null) error = "ログインしてください。";
        else if (b == null) error = "感想ノートが見つかりません。";
        else if (b.author != m.id) error = "返信できるのは作品の作者だけです。";
        else if (action.equals("3") && comment.trim().isEmpty()) error = "blank : 返信を入力してください。";
        else if (action.equals("3") && comment.codePointCount(0, comment.length()) > 1000) error = "tooLong : 返信は1000文字以内で入力してください。";
        else if (action.equals("3") && data.hasNgWord(comment)) error = "ngWord : 返信に使用できない言葉が含まれています。";
        else if (!action.equals("3") && !action.equals("4")) error = "不正な操作です。";
        if (error != null) return xml("<root>" + el("action", action) + el("errorMsg", error) + "</root>");
        if (action.equals("4")) {
            note.reply = null;
        } else if (note.reply == null) {
            Data.Reply reply = new Data.Reply();
            for (Data.Note n : data.notes) if (n.reply != null) reply.id = Math.max(reply.id, n.reply.id);
            reply.id++;
            reply.comment = comment;
            reply.created = reply.updated = Data.now();
            note.reply = reply;
        } else {
            note.reply.comment = comment;
            note.reply.updated = Data.now();
        }
        String list = noteList(b, m);
        return xml("<root>" + el("action", action) + "<errorMsg/>" + list.substring(list.indexOf("<impressionNoteList>")) + "</root>");
    }
}
