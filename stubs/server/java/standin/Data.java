/*
 * Stand-in for the app's web service (its server can't be had): the data that the stand-in server
 * answers from. The fixed part is read from stubs/server/data.json; what the app posts during a run
 * (bookmarks, fans, reviews, feelings, notes, sign-ups, push settings, feedback, read counts) is
 * added to the same objects in memory. Tests may read and change the public fields directly
 * (e.g. StandInServer.data.appVersion.requiredVersion = "99.0.0").
 */
package standin;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.fasterxml.jackson.annotation.JsonIgnore;

public class Data {
    public static final ZoneId ZONE = ZoneId.of("Asia/Tokyo");
    public static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    public AppVersion appVersion;
    public List<AdRate> adRates;
    public int bookPageRectTime;
    public String rankingDate;
    public Map<Integer, String> genres;
    public List<String> ngWords;
    public List<Member> members;
    public List<Book> books;
    public List<Review> reviews;
    public List<Vote> votes;
    public List<Note> notes;
    public List<Pickup> pickups;
    public List<News> news;

    // filled only while the server runs
    public Map<String, Device> devices = new LinkedHashMap<>();
    public Map<String, Provisional> provisionals = new LinkedHashMap<>();
    public Map<String, Integer> sessions = new LinkedHashMap<>();
    public List<Map<String, String>> feedbacks = new ArrayList<>();
    public Map<String, Integer> counters = new LinkedHashMap<>();

    public static class AppVersion {
        public String requiredVersion, latestVersion, latestVersionMsg, requiredVersionMsg, updateUrl;
    }

    public static class AdRate {
        public int company, position, rate;
    }

    public static class Member {
        public int id;
        public String loginId, password, token, name, email, gender, birthday, profile, createdAt;
        public List<String> favoriteAuthors = new ArrayList<>();
        public List<NameLog> nameLogs = new ArrayList<>();
        public int notices, mails;
        /** author ids this member is a fan of */
        public Set<Integer> fans = new LinkedHashSet<>();
        /** book id -> bookmarked page number (0 = cover) */
        public Map<Integer, Integer> bookmarks = new LinkedHashMap<>();
    }

    public static class NameLog {
        public String text, createdAt;
    }

    public static class Book {
        public int id, author, genre, subGenre;
        public String name, cover, bgColor, textColor, updated, noteCover;
        public boolean finished, notesOpen, video, fame, googleAdNg;
        public boolean display = true;
        /** a non-owner may read only this many pages (0 = the whole book) */
        public int partPublicPages;
        /** bit set: 1 password, 2 fans only */
        public int secretType;
        public String secretPassword;
        public long pv;
        public int weekPv, lastWeekPv;
        public List<String> keywords = new ArrayList<>();
        public List<String> airLove = new ArrayList<>();
        public Map<String, String> recommend;
        public Map<String, Object> manga;
        public Map<String, String> contest;
        public List<Product> products = new ArrayList<>();
        /** a book is either plain pages or chapters (with pages, or with sections with pages) */
        public List<String> pages;
        public List<Chapter> chapters;

        @JsonIgnore
        public List<Page> flat = new ArrayList<>();

        int characters() {
            int n = 0;
            for (Page p : flat) n += p.body.codePointCount(0, p.body.length());
            return n;
        }

        /** 1 short, 2 medium, 4 long (NovelLengthEnum) */
        int length() {
            return flat.size() <= 5 ? 1 : flat.size() <= 15 ? 2 : 4;
        }
    }

    public static class Chapter {
        public int id;
        public String name;
        public List<String> pages;
        public List<Section> sections;
    }

    public static class Section {
        public int id;
        public String name;
        public List<String> pages;
    }

    public static class Page {
        public int id, number;
        public String body, chapterName, sectionName;
        public Integer chapterId, sectionId;
    }

    public static class Product {
        public String name, outline, imageUrl;
        public int type;
        public List<String> authors = new ArrayList<>();
        /** affiliate id (1 Amazon, 2 Rakuten) -> url */
        public Map<Integer, String> affiliates = new LinkedHashMap<>();
    }

    public static class Review {
        public int id, book, member, rating;
        public String title, comment, created, updated;
        public boolean spoiled;
    }

    public static class Vote {
        public int book, member;
        public String uuid, created;
        public List<Integer> feelings = new ArrayList<>();
    }

    public static class Note {
        public int id, book, member;
        public String text, created;
        public Reply reply;
    }

    public static class Reply {
        public int id;
        public String comment, created, updated;
    }

    public static class Pickup {
        public int id;
        public String title, date;
        public List<Integer> books = new ArrayList<>();
    }

    public static class News {
        public int id;
        public String title, date;
    }

    public static class Device {
        public Integer type;
        public String token;
        public int member;
    }

    public static class Provisional {
        public String key, expires;
        public boolean used;
    }

    /** numbers the pages of each book and gives them ids (book id * 1000 + page number) */
    void index() {
        for (Book b : books) {
            b.flat.clear();
            if (b.pages != null) add(b, b.pages, null, null);
            if (b.chapters != null) {
                for (Chapter c : b.chapters) {
                    if (c.pages != null) add(b, c.pages, c, null);
                    if (c.sections != null) for (Section s : c.sections) add(b, s.pages, c, s);
                }
            }
        }
    }

    private static void add(Book b, List<String> bodies, Chapter c, Section s) {
        for (String body : bodies) {
            Page p = new Page();
            p.number = b.flat.size() + 1;
            p.id = b.id * 1000 + p.number;
            p.body = body;
            if (c != null) { p.chapterId = c.id; p.chapterName = c.name; }
            if (s != null) { p.sectionId = s.id; p.sectionName = s.name; }
            b.flat.add(p);
        }
    }

    static String now() {
        return LocalDateTime.now(ZONE).format(DATE);
    }

    static long epochMillis(String date) {
        return LocalDateTime.parse(date, DATE).atZone(ZONE).toInstant().toEpochMilli();
    }

    public Book book(int id) {
        for (Book b : books) if (b.id == id) return b;
        return null;
    }

    public Member member(int id) {
        for (Member m : members) if (m.id == id) return m;
        return null;
    }

    String memberName(int id) {
        Member m = member(id);
        return m == null ? "" : m.name;
    }

    String genreName(int id) {
        String g = genres.get(id);
        return g == null ? genres.get(99) : g;
    }

    boolean hasNgWord(String text) {
        for (String w : ngWords) if (text.contains(w)) return true;
        return false;
    }
}
