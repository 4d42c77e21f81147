/*
 * Stand-in for the app's web service (its server can't be had): the calls about books: cover,
 * pages, table of contents, page counts, related books, page-number look-up, the V2 book lists
 * (finished, updated, pickups, history, recommend, ranking, search), the cover's HTML parts and the
 * pictures (covers, page images, the feeling chart).
 */
package standin;

import static standin.StandInServer.data;
import static standin.StandInServer.el;
import static standin.StandInServer.html;
import static standin.StandInServer.json;
import static standin.StandInServer.map;
import static standin.StandInServer.png;
import static standin.StandInServer.xml;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

import standin.StandInServer.Request;
import standin.StandInServer.Res;

final class Books {
    static final String IMAGE_HOST = "https://www.novel-site.example";
    /** pages per answer when the app sends no limit */
    static final int PAGES_LIMIT = 10;

    private Books() {
    }

    static void routes(Map<String, Function<Request, Res>> routes) {
        routes.put("/V2/cover", Books::cover);
        routes.put("/V2/pages", Books::pages);
        routes.put("/api/contents.xml", Books::contents);
        routes.put("/api/count.xml", Books::countPage);
        routes.put("/api/update-read-last-page-book.json", r -> Accounts.count("read-last-page:" + r.str("bookId")));
        routes.put("/api/check-secret-password.json", Books::checkSecretPassword);
        routes.put("/api/ajax-related-book.json", Books::related);
        routes.put("/api/page-number.xml", Books::pageNumber);
        routes.put("/V2/finished-book", r -> list(r, b -> b.finished && (r.num("type", 7) & b.length()) != 0, byUpdated()));
        routes.put("/V2/updated-book", r -> list(r, b -> true, byUpdated()));
        routes.put("/V2/group-pickup", r -> list(r, pickupBooks(null)));
        routes.put("/V2/group-pickup-frame", r -> list(r, pickupBooks(r.num("id", -1))));
        routes.put("/V2/group-pickup-recent", Books::pickupsRecent);
        routes.put("/V2/recently-read", Books::recentlyRead);
        routes.put("/V2/recommend", Books::recommend);
        routes.put("/V2/ranking", Books::ranking);
        routes.put("/V2/search", Books::search);
        routes.put("/app/video", Books::video);
        routes.put("/gakuen_api/airLoveList4Book", Books::airLove);
        routes.put("/img/", Books::image);
        routes.put("/feelingGraph.php", Books::feelingGraph);
    }

    // ---- access ----

    static boolean own(Data.Book b, Data.Member m) {
        return m != null && b.author == m.id;
    }

    /** may read a secret book: owner, right password, or fan (fans-only bit) */
    static boolean authed(Data.Book b, Data.Member m, String password) {
        if (b.secretType == 0 || own(b, m)) return true;
        if ((b.secretType & 1) != 0 && b.secretPassword.equals(password)) return true;
        return (b.secretType & 2) != 0 && m != null && m.fans.contains(b.author);
    }

    /** the last page a reader may read: partly public books stop at their public pages */
    static int readable(Data.Book b, Data.Member m) {
        return !own(b, m) && b.partPublicPages > 0 ? Math.min(b.partPublicPages, b.flat.size()) : b.flat.size();
    }

    static String coverUrl(Data.Book b) {
        return IMAGE_HOST + "/img/cover/" + b.id + ".png";
    }

    // ---- cover, pages, contents ----

    private static Res cover(Request r) {
        Data.Book b = data.book(r.num("book_id", -1));
        if (b == null) return json(map("status", 40401, "data", map("book", null)));
        Data.Member m = r.member("mem", "up");
        int votes = 0;
        for (Data.Vote v : data.votes) if (v.book == b.id) votes++;
        int authorBooks = 0;
        for (Data.Book o : data.books) {
            if (o.author == b.author && o.display) {
                authorBooks++;
            }
        }
        // the book's characters: all pages, and the pages a non-owner may read (partly public books)
        int publicChars = 0;
        for (Data.Page p : b.flat.subList(0, readable(b, null))) publicChars += p.body.codePointCount(0, p.body.length());
        Map<String, Object> book = map("id", b.id, "name", b.name, "genre_name", data.genreName(b.genre),
                "genre1", b.genre, "sub_genre1", b.subGenre, "user_name", data.memberName(b.author),
                "member_id", b.author, "cover", b.cover, "bg_color", b.bgColor, "text_color", b.textColor,
                "cover_image_url", coverUrl(b), "last_updated", Data.epochMillis(b.updated),
                "page_count", b.flat.size(), "display_ni", b.display, "display_bc", false,
                "part_publication_ni", b.partPublicPages > 0, "part_publication_page_ni", b.partPublicPages,
                "finished", b.finished, "secret_type", b.secretType,
                "reader", map("authed_to_read_secret_book", authed(b, m, r.get("secret_password")),
                        "own_book", own(b, m), "is_fan", m != null && m.fans.contains(b.author),
                        "can_review", !own(b, m)),
                "exists_note", b.notesOpen, "author_product_count", authorBooks,
                "all_total_character_count", b.characters(), "total_character_count", publicChars,
                "feeling_count", votes, "total_pv", b.pv, "google_ad_ng", b.googleAdNg,
                "keywords", b.keywords, "video_exists", b.video);
        if (b.googleAdNg) {
            book.put("header_ad_company", "fluct");
            book.put("footer_ad_company", "i-mobile");
        }
        if (b.contest != null) book.put("contest_entry", b.contest);
        if (b.manga != null) {
            Map<String, Object> manga = new LinkedHashMap<>(b.manga);
            manga.put("updated_at", Data.epochMillis((String) manga.get("updated_at")));
            book.put("manga", manga);
        }
        List<Object> products = new ArrayList<>();
        for (Data.Product p : b.products) {
            List<Object> authors = new ArrayList<>();
            for (String a : p.authors) authors.add(map("author_name", a));
            List<Object> urls = new ArrayList<>();
            for (Map.Entry<Integer, String> a : p.affiliates.entrySet()) {
                urls.add(map("affiliate_id", a.getKey(), "url", a.getValue()));
            }
            products.add(map("issued_book_name", p.name, "product_details", authors, "outline", p.outline,
                    "issued_book_type_id", p.type, "affiliate_urls", urls, "image_url", p.imageUrl));
        }
        book.put("products", products);
        return json(map("status", 200, "data", map("book", book)));
    }

    /** pages from page_number, or from the first page of chapter_id / section_id, up to limit */
    private static Res pages(Request r) {
        Data.Book b = data.book(r.num("book_id", -1));
        if (b == null) return pagesError(40401);
        Data.Member m = r.member("mem", "up");
        if (!b.display && !own(b, m)) return pagesError(40401);
        if (!authed(b, m, r.get("secret_password"))) return pagesError(40403);
        int last = readable(b, m);
        List<Object> pages = new ArrayList<>();
        int from;
        if (r.get("page_number") != null) {
            from = r.num("page_number", -1);
            if (from < 1) return pagesError(40001);
        } else if (r.get("chapter_id") != null || r.get("section_id") != null) {
            int chapter = r.num("chapter_id", Integer.MIN_VALUE), section = r.num("section_id", Integer.MIN_VALUE);
            from = 0;
            boolean known = false;
            for (Data.Page p : b.flat) {
                if (p.chapterId != null && p.chapterId == chapter || p.sectionId != null && p.sectionId == section) {
                    from = p.number;
                    break;
                }
            }
            if (b.chapters != null) {
                for (Data.Chapter c : b.chapters) {
                    known |= c.id == chapter;
                    if (c.sections != null) for (Data.Section s : c.sections) known |= s.id == section;
                }
            }
            if (!known) return pagesError(40001);
            // a chapter with no pages: 200 with no pages ("chapter closed")
            if (from == 0) return json(map("status", 200, "data", map("pages", pages)));
        } else {
            return pagesError(40001);
        }
        if (from > last) return pagesError(40402);
        int limit = r.num("limit", PAGES_LIMIT);
        for (int n = from; n <= last && n < from + Math.max(limit, 1); n++) {
            Data.Page p = b.flat.get(n - 1);
            pages.add(map("id", p.id, "page_number", p.number, "body", p.body,
                    "character_count", p.body.codePointCount(0, p.body.length()),
                    "chapter_id", p.chapterId, "chapter_name", p.chapterName,
                    "section_id", p.sectionId, "section_name", p.sectionName));
        }
        return json(map("status", 200, "data", map("pages", pages)));
    }

    private static Res pagesError(int status) {
        return json(map("status", status, "data", map("pages", new ArrayList<>())));
    }

    /** contents.xml sends the token as uuid and the password as secretPassword */
    private static Res contents(Request r) {
        Data.Book b = data.book(r.num("book_id", -1));
        Data.Member m = r.member("mem", "uuid");
        if (b == null || !b.display && !own(b, m)) return xml("<root><secret_password_ok>false</secret_password_ok></root>");
        StringBuilder x = new StringBuilder("<root>");
        x.append(el("user_name", data.memberName(b.author))).append(el("member_id", b.author))
                .append(el("genre1", b.genre)).append(el("sub_genre1", b.subGenre)).append("<sub_genre2/>")
                .append(el("secret_password_ok", authed(b, m, r.get("secretPassword"))));
        x.append("<chapterList>");
        if (b.chapters != null) {
            for (Data.Chapter c : b.chapters) {
                x.append("<chapter>").append(el("chapter_id", c.id)).append(el("chapter_name", c.name)).append("<sectionList>");
                if (c.sections != null) {
                    for (Data.Section s : c.sections) {
                        x.append("<section>").append(el("section_id", s.id)).append(el("section_name", s.name)).append("</section>");
                    }
                }
                x.append("</sectionList></chapter>");
            }
        }
        return xml(x.append("</chapterList></root>"));
    }

    /** a page view: counts for the book's page views and the ranking */
    private static Res countPage(Request r) {
        Data.Book b = data.book(r.num("bookId", -1));
        int page = r.num("pageId", -1);
        if (b == null || page / 1000 != b.id) return xml("<root>" + el("result", "0") + "</root>");
        b.pv++;
        b.weekPv++;
        data.counters.merge("page:" + page, 1, Integer::sum);
        return xml("<root>" + el("result", "1") + el("pv", b.pv) + "</root>");
    }

    /** CheckSecretPasswordBean: the key is "correct", data takes no other keys */
    private static Res checkSecretPassword(Request r) {
        Data.Book b = data.book(r.num("bookId", -1));
        if (b == null) return json(map("status", 40401, "data", map("correct", false)));
        boolean ok = (b.secretType & 1) != 0 && b.secretPassword.equals(r.get("secretPassword"));
        return json(map("status", 200, "data", map("correct", ok)));
    }

    /** books that share keywords, the genre or the author, most shared first */
    private static Res related(Request r) {
        Data.Book b = data.book(r.num("bookId", -1));
        List<Object> list = new ArrayList<>();
        if (b == null) return json(map("status", 40401, "data", list));
        List<Data.Book> others = new ArrayList<>();
        for (Data.Book o : data.books) if (o != b && o.display && relation(b, o) > 0) others.add(o);
        others.sort(Comparator.comparingInt((Data.Book o) -> -relation(b, o)).thenComparingLong(o -> -o.pv));
        for (Data.Book o : others.subList(0, Math.min(5, others.size()))) {
            list.add(map("book_id", o.id, "book_name", o.name, "user_name", data.memberName(o.author),
                    "genre_name", data.genreName(o.genre), "page_count", o.flat.size(), "cover", o.cover,
                    "keywords", o.keywords));
        }
        return json(map("status", 200, "data", list));
    }

    private static int relation(Data.Book a, Data.Book b) {
        int n = a.genre == b.genre ? 1 : 0;
        if (a.author == b.author) n++;
        for (String k : b.keywords) if (a.keywords.contains(k)) n += 2;
        return n;
    }

    /** a site page URL's chapter / section / page id (or page + book id) to book id and page number */
    private static Res pageNumber(Request r) {
        for (Data.Book b : data.books) {
            for (Data.Page p : b.flat) {
                boolean hit = r.get("chapter_id") != null ? p.chapterId != null && p.chapterId == r.num("chapter_id", 0)
                        : r.get("section_id") != null ? p.sectionId != null && p.sectionId == r.num("section_id", 0)
                        : r.get("page_id") != null ? p.id == r.num("page_id", 0)
                        : p.number == r.num("page", 0) && b.id == r.num("book_id", 0);
                if (hit) {
                    return xml("<root>" + el("msg_cd", "0") + el("book_id", b.id) + el("page_number", p.number) + "</root>");
                }
            }
        }
        return xml("<root>" + el("msg_cd", "1") + "<book_id/><page_number/></root>");
    }

    // ---- lists (BookListBean) ----

    static Comparator<Data.Book> byUpdated() {
        return Comparator.comparing((Data.Book b) -> b.updated).reversed();
    }

    private static Res list(Request r, Predicate<Data.Book> filter, Comparator<Data.Book> order) {
        List<Data.Book> books = new ArrayList<>();
        for (Data.Book b : data.books) if (b.display && filter.test(b)) books.add(b);
        books.sort(order);
        return list(r, books);
    }

    /** one page (page, limit) of rows, as the member (mem, up) sees them */
    private static Res list(Request r, List<Data.Book> books) {
        return answer(r, books, (b, row) -> {
        });
    }

    interface Extra {
        void add(Data.Book b, Map<String, Object> row);
    }

    private static Res answer(Request r, List<Data.Book> books, Extra extra) {
        Data.Member m = r.member("mem", "up");
        int limit = Math.max(r.num("limit", 100), 1), page = Math.max(r.num("page", 1), 1);
        List<Object> rows = new ArrayList<>();
        for (int i = (page - 1) * limit; i < Math.min(books.size(), page * limit); i++) {
            Data.Book b = books.get(i);
            Map<String, Object> row = row(b, m);
            extra.add(b, row);
            rows.add(row);
        }
        return json(map("status", 200, "data", map("books", rows, "login", m != null)));
    }

    private static Map<String, Object> row(Data.Book b, Data.Member m) {
        Map<String, Object> row = map("id", b.id, "name", b.name, "finished", b.finished, "secret", b.secretType != 0,
                "genre1", b.genre, "genre_name", data.genreName(b.genre), "user_name", data.memberName(b.author),
                "member_id", b.author, "cover_image", coverUrl(b), "page_count", b.flat.size(),
                "total_character_count", b.characters(), "pv_count", b.pv, "keywords", String.join("、", b.keywords),
                "has_video", b.video, "has_comic", b.manga != null, "active", b.display);
        Integer mark = m == null ? null : m.bookmarks.get(b.id);
        if (mark != null) {
            row.put("bookmark_status", 1);
            if (mark > 0) row.put("most_page_number", mark);
        }
        if (!b.products.isEmpty()) {
            Data.Product p = b.products.get(0);
            List<Object> affiliates = new ArrayList<>();
            for (Map.Entry<Integer, String> a : p.affiliates.entrySet()) affiliates.add(map("id", a.getKey(), "url", a.getValue()));
            row.put("product", map("image_url", p.imageUrl, "affiliates", affiliates));
        }
        return row;
    }

    /** the books of one pickup (id), or of all pickups, newest pickup first */
    private static List<Data.Book> pickupBooks(Integer id) {
        List<Data.Pickup> pickups = new ArrayList<>(data.pickups);
        pickups.sort(Comparator.comparing((Data.Pickup p) -> p.date).reversed());
        Set<Data.Book> books = new LinkedHashSet<>();
        for (Data.Pickup p : pickups) {
            if (id != null && p.id != id) continue;
            for (int bookId : p.books) {
                Data.Book b = data.book(bookId);
                if (b != null && b.display) books.add(b);
            }
        }
        return new ArrayList<>(books);
    }

    private static Res pickupsRecent(Request r) {
        List<Data.Pickup> pickups = new ArrayList<>(data.pickups);
        pickups.sort(Comparator.comparing((Data.Pickup p) -> p.date).reversed());
        List<Object> list = new ArrayList<>();
        for (Data.Pickup p : pickups.subList(0, Math.min(5, pickups.size()))) list.add(map("id", p.id, "title", p.title));
        return json(map("status", 200, "data", map("pickups", list)));
    }

    /** the books of ids[] in that order; closed ones stay, greyed (active false) */
    private static Res recentlyRead(Request r) {
        List<Data.Book> books = new ArrayList<>();
        List<String> ids = new ArrayList<>(r.all("ids[]"));
        ids.addAll(r.all("ids"));
        for (String id : ids) {
            try {
                Data.Book b = data.book(Integer.parseInt(id.trim()));
                if (b != null && !books.contains(b)) books.add(b);
            } catch (NumberFormatException e) {
                // not a book id
            }
        }
        return list(r, books);
    }

    /** the editors' recommendations of a genre (genre1; none or 0 = all) */
    private static Res recommend(Request r) {
        int genre = r.num("genre1", 0);
        List<Data.Book> books = new ArrayList<>();
        for (Data.Book b : data.books) {
            if (b.display && b.recommend != null && (genre == 0 || b.genre == genre)) books.add(b);
        }
        books.sort(byUpdated());
        return answer(r, books, (b, row) -> {
            row.put("headline", b.recommend.get("headline"));
            row.put("comment", b.recommend.get("comment"));
        });
    }

    /** ordered by this period's page views; last_rank by the last period's (0 = new) */
    private static Res ranking(Request r) {
        int genre = r.num("genreId", 0);
        List<Data.Book> books = new ArrayList<>();
        for (Data.Book b : data.books) {
            if (b.display && (genre == 0 || genre == 100 && b.fame || b.genre == genre)) books.add(b);
        }
        List<Data.Book> last = new ArrayList<>(books);
        last.removeIf(b -> b.lastWeekPv == 0);
        last.sort(Comparator.comparingInt((Data.Book b) -> -b.lastWeekPv).thenComparingInt(b -> b.id));
        books.sort(Comparator.comparingInt((Data.Book b) -> -b.weekPv).thenComparingInt(b -> b.id));
        return answer(r, books, (b, row) -> {
            row.put("rank", books.indexOf(b) + 1);
            row.put("last_rank", last.indexOf(b) + 1);
            row.put("ranking_date", data.rankingDate);
        });
    }

    /**
     * words (all must match: title or keyword, or the author's name with search_type 2), finish,
     * video, comic, genre (id or id x 100), feeling, member_id, length; newest first
     */
    private static Res search(Request r) {
        String[] words = r.str("words").trim().split("[\\s\u3000]+");
        int type = r.num("search_type", 0), genre = r.num("genre", 0), feeling = r.num("feeling", 0);
        int length = r.num("length", 0), author = r.num("member_id", 0);
        int g = genre >= 100 ? genre / 100 : genre;
        return list(r, b -> {
            for (String w : words) {
                if (w.isEmpty()) continue;
                boolean hit;
                if (type == 2) hit = author != 0 ? b.author == author : data.memberName(b.author).contains(w);
                else hit = type != 4 && b.name.contains(w) || type != 1 && b.keywords.stream().anyMatch(k -> k.contains(w));
                if (!hit) return false;
            }
            if (author != 0 && b.author != author) return false;
            if (r.str("finish").equals("true") && !b.finished) return false;
            if (r.str("video").equals("true") && !b.video) return false;
            if (r.str("comic").equals("true") && b.manga == null) return false;
            if (g != 0 && b.genre != g) return false;
            if (length != 0 && (length & b.length()) == 0) return false;
            return feeling == 0 || data.votes.stream().anyMatch(v -> v.book == b.id && v.feelings.contains(feeling));
        }, byUpdated());
    }

    // ---- the cover's HTML parts ----

    private static Res video(Request r) {
        Data.Book b = data.book(r.num("book_id", -1));
        if (b == null || !b.video) return html(200, "");
        return html(200, "<div class=\"video\"><p>" + escape("「" + b.name + "」紹介動画") + "</p><a href=\""
                + IMAGE_HOST + "/video/" + b.id + "\">動画を見る</a></div>");
    }

    private static Res airLove(Request r) {
        Data.Book b = data.book(r.num("book_id", -1));
        if (b == null || b.airLove.isEmpty()) return html(200, "<p>関連するエアラブはありません</p>");
        StringBuilder s = new StringBuilder("<ul class=\"airlove\">");
        for (int i = 0; i < b.airLove.size(); i++) {
            s.append("<li><a href=\"" + IMAGE_HOST + "/gakuen/short_story/").append(b.id).append('-')
                    .append(i + 1).append("\">").append(escape(b.airLove.get(i))).append("</a></li>");
        }
        return html(200, s.append("</ul>").toString());
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    // ---- pictures: plain placeholders drawn on the fly ----

    /** /img/cover/{id}.png in the book's colour; other pictures one flat colour per kind */
    private static Res image(Request r) {
        String[] parts = r.path.split("/");
        Color color = new Color(0xB0BEC5);
        int w = 320, h = 180;
        if (parts.length > 3 && parts[2].equals("cover")) {
            Data.Book b = data.book(Integer.parseInt(parts[3].replaceAll("\\D", "")));
            if (b == null) return html(404, "");
            color = new Color(Integer.parseInt(b.bgColor, 16));
            w = 240;
            h = 340;
        } else if (parts.length > 2 && parts[2].equals("manga")) {
            color = new Color(0x90CAF9);
        } else if (parts.length > 2 && parts[2].equals("product")) {
            color = new Color(0xA5D6A7);
            w = 240;
            h = 340;
        } else if (parts.length > 2 && parts[2].equals("contest")) {
            color = new Color(0xFFCC80);
            h = 100;
        }
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, w, h);
        g.dispose();
        return png(encode(img));
    }

    /** the feeling chart: a pie of the three values (feelingNVal), the rest grey */
    private static Res feelingGraph(Request r) {
        Color[] colors = {new Color(0xE57373), new Color(0x64B5F6), new Color(0xFFD54F)};
        BufferedImage img = new BufferedImage(240, 240, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 240, 240);
        g.setColor(new Color(0xE0E0E0));
        g.fillOval(20, 20, 200, 200);
        int angle = 90;
        for (int i = 0; i < 3; i++) {
            int value = Math.max(0, Math.min(100, r.num("feeling" + (i + 1) + "Val", 0)));
            int arc = -Math.round(value * 3.6f);
            g.setColor(colors[i]);
            g.fillArc(20, 20, 200, 200, angle, arc);
            angle += arc;
        }
        g.dispose();
        return png(encode(img));
    }

    private static byte[] encode(BufferedImage img) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
