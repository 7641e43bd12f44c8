// Stand-in for the app's JSON server at www.travelnotes.example (the calls of BACKEND.md): state in memory, loaded from a data file.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class TravelNotesServer implements HttpHandler {
	static final int PAGE = 10; // trips per page of /games/G.json and /users/U/app_followed_trips.json
	static final String TIME = "yyyy-MM-dd HH:mm"; // format of every created_at in the data file

	static class Game { int id; String name = ""; }
	static class User { int id; boolean is_admin; String provider = "", uid = "", name = "", avatar = "", description = "", email = "", created_at = ""; }
	static class Notice { int id, game_id; boolean is_top; String title = "", tag = "", note = "", photo, author_name = "", created_at = ""; }
	static class Tag { String tag_name = "", tag_code = ""; }
	static class Item { int id; String type = "Note", content = "", description = ""; Set<Integer> votes = new HashSet<>(); }
	static class Comment { int id, commentable_id, user_id, parent_id; String commentable_type = "Trip", user_name = "", body = "", created_at = ""; }
	static class Trip { int id, game_id, author_id, views_count; String trip_name = "", title = "", description = "", tag_code = "", created_at = "";
		Set<Integer> followers = new HashSet<>(); List<Item> items = new ArrayList<>(); List<Comment> comments = new ArrayList<>(); }
	static class Apk { int id, code, downloads; String name = "", apk_name = "", description = "", url = ""; }
	static class Data { List<Game> games = new ArrayList<>(); List<User> users = new ArrayList<>(); List<Notice> announcements = new ArrayList<>();
		List<Tag> tags = new ArrayList<>(); List<Trip> trips = new ArrayList<>(); List<Apk> apks = new ArrayList<>(); }

	final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
	final Map<String, byte[]> uploads = new HashMap<>();
	final Data d;
	final File images;
	final String base;
	int nextUser, nextComment;
	HttpServer server;

	TravelNotesServer(File dataFile, int port) throws IOException {
		try (Reader r = new FileReader(dataFile, StandardCharsets.UTF_8)) { d = gson.fromJson(r, Data.class); }
		images = new File(dataFile.getAbsoluteFile().getParentFile(), "images");
		base = "http://www.travelnotes.example" + (port == 80 ? "" : ":" + port);
		nextUser = d.users.stream().mapToInt(u -> u.id).max().orElse(0) + 1;
		nextComment = d.trips.stream().flatMap(t -> t.comments.stream()).mapToInt(c -> c.id).max().orElse(0) + 1;
	}

	/** Serves dataFile's state (images from the folder "images" beside it) on 127.0.0.1:port. */
	public static TravelNotesServer start(File dataFile, int port) throws IOException {
		TravelNotesServer s = new TravelNotesServer(dataFile, port);
		s.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		s.server.createContext("/", s);
		s.server.start();
		return s;
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		start(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 80);
	}

	public synchronized void handle(HttpExchange x) throws IOException {
		int code = 200;
		String type = "application/json; charset=utf-8", path = x.getRequestURI().getPath();
		byte[] out;
		try {
			Map<String, String> p = params(x.getRequestURI().getRawQuery());
			if (x.getRequestMethod().equals("POST")) p.putAll(params(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
			if (path.startsWith("/images/")) {
				String name = path.substring(8);
				out = uploads.containsKey(name) ? uploads.get(name) : Files.readAllBytes(new File(images, name).toPath());
				type = URLConnection.guessContentTypeFromName(name);
			} else {
				out = gson.toJson(route(x.getRequestMethod(), path, p)).getBytes(StandardCharsets.UTF_8);
			}
		} catch (Exception e) {
			code = e instanceof NoSuchElementException || e instanceof NoSuchFileException ? 404 : 500;
			out = gson.toJson(Map.of("error", String.valueOf(e))).getBytes(StandardCharsets.UTF_8);
		}
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(code, out.length);
		x.getResponseBody().write(out);
		x.close();
	}

	Object route(String method, String path, Map<String, String> p) {
		List<Integer> n = new ArrayList<>();
		for (Matcher m = Pattern.compile("/(\\d+)").matcher(path); m.find(); ) n.add(Integer.parseInt(m.group(1)));
		int u = p.getOrDefault("user_id", "").matches("\\d+") ? Integer.parseInt(p.get("user_id")) : -1;
		switch (method + " " + path.replaceAll("/\\d+", "/#").replaceFirst("^/auth/[^/]+/", "/auth/*/")) {
		case "GET /announcements.json": {
			long since = Long.parseLong(p.getOrDefault("last_login_time", "-1"));
			List<Notice> l = notices(p);
			Notice newest = l.isEmpty() ? null : l.get(0);
			l.sort(Comparator.comparing((Notice a) -> ms(a.created_at) <= since).thenComparing(a -> !a.is_top));
			return l.stream().map(a -> map("id", a.id, "game_id", a.game_id, "title", a.title, "tag", a.tag, "note", a.note, "photo", url(a.photo),
					"author_name", a.author_name, "created_at", a.created_at, "created_time", a.created_at.substring(5),
					"is_new", ms(a.created_at) > since, "is_newest", a == newest, "is_top", a.is_top)).collect(Collectors.toList());
		}
		case "GET /announcements/new_announcements_count.json": {
			long since = Long.parseLong(p.get("last_login_time")) * 1000;
			List<Notice> l = notices(p);
			return map("count", l.stream().filter(a -> ms(a.created_at) > since).count(),
					"announcement", l.isEmpty() ? null : map("tag", l.get(0).tag, "title", l.get(0).title));
		}
		case "GET /users/#/new_trips_count.json": {
			user(n.get(0));
			long since = Long.parseLong(p.get("last_login_time")) * 1000;
			int g = Integer.parseInt(p.get("game_id"));
			return map("count", trips(t -> t.game_id == g && ms(t.created_at) > since).count());
		}
		case "GET /apks.json":
			return d.apks.stream().filter(a -> a.name.equals(p.get("name"))).max(Comparator.comparingInt(a -> a.code)).orElseThrow();
		case "GET /apks/download.json": {
			Apk a = find(d.apks, x -> x.id == Integer.parseInt(p.get("id")));
			a.downloads++;
			return a;
		}
		case "GET /games/#.json": {
			Game g = find(d.games, x -> x.id == n.get(0));
			String tag = p.get("tag_code");
			return page(trips(t -> t.game_id == g.id && (tag == null || tag.equals(t.tag_code))), p).map(t -> tripJson(t, u)).collect(Collectors.toList());
		}
		case "GET /trips/tags.json":
			return d.tags;
		case "GET /trips/#.json": {
			Trip t = trip(n.get(0));
			t.views_count++;
			Map<String, Object> m = tripJson(t, u);
			m.put("image_src", m.get("trip_cover"));
			m.put("items", t.items.stream().map(i -> map("id", i.id, "type", i.type, "content", i.type.equals("Photo") ? url(i.content) : i.content,
					"description", i.description, "item_likes", i.votes.size(), "item_comments", itemComments(t, i).count(),
					"is_voted", i.votes.contains(u), "commented_by", itemComments(t, i).anyMatch(c -> c.user_id == u))).collect(Collectors.toList()));
			return m;
		}
		case "GET /trips/#/comments.json": {
			String type = p.get("commentable_type"), id = p.get("commentable_id");
			return trip(n.get(0)).comments.stream().filter(c -> type == null || c.commentable_type.equalsIgnoreCase(type) && id.equals(c.commentable_id + ""))
					.sorted(Comparator.comparing((Comment c) -> c.created_at).thenComparing(c -> c.id).reversed()).collect(Collectors.toList());
		}
		case "POST /trips/#/comments.json": {
			Trip t = trip(n.get(0));
			Comment c = new Comment();
			c.id = nextComment++;
			c.commentable_type = p.getOrDefault("commentable_type", "Trip");
			c.commentable_id = Integer.parseInt(p.getOrDefault("commentable_id", t.id + ""));
			c.user_id = Math.max(u, 0);
			c.user_name = p.getOrDefault("nickname", "");
			c.parent_id = Integer.parseInt(p.getOrDefault("reply_to_id", "0"));
			c.body = p.getOrDefault("text", "");
			c.created_at = new SimpleDateFormat(TIME).format(new Date());
			t.comments.add(c);
			return c;
		}
		case "POST /trips/#/app_follow.json":
			return map("text", toggle(trip(n.get(0)).followers, u) ? "收藏成功" : "取消收藏");
		case "POST /trips/#/items/#/app_vote.json":
			return map("text", toggle(find(trip(n.get(0)).items, i -> i.id == n.get(1)).votes, u) ? "赞" : "取消");
		case "GET /users/#/trips.json": {
			User a = user(n.get(0));
			return map("trips", trips(t -> t.author_id == a.id).map(t -> {
				Map<String, Object> m = tripJson(t, a.id);
				m.put("created_at", t.created_at.substring(0, 10));
				return m;
			}).collect(Collectors.toList()), "login", a.created_at.substring(0, 10), "user_name", a.name);
		}
		case "GET /users/#/about.json": {
			User a = user(n.get(0));
			return map("name", a.name, "avatar_url", url(a.avatar), "description", a.description);
		}
		case "GET /users/#/app_followed_trips.json": {
			User a = user(n.get(0));
			return page(trips(t -> t.followers.contains(a.id)), p).map(t -> tripJson(t, a.id)).collect(Collectors.toList());
		}
		case "POST /users/#/app_rename.json":
			return userJson(user(n.get(0)), p.get("nickname"), null);
		case "POST /users/#/app_description.json":
			return userJson(user(n.get(0)), null, p.get("description"));
		case "POST /users/#/app_upload_for.json": {
			User a = user(n.get(0));
			JsonObject o = JsonParser.parseString(p.get("avatar")).getAsJsonObject();
			String f = str(o, "filename");
			a.avatar = "avatar-" + a.id + "-" + (uploads.size() + 1) + f.substring(Math.max(0, f.lastIndexOf('.')));
			uploads.put(a.avatar, Base64.getMimeDecoder().decode(str(o, "file_data")));
			return map("avatar", map("url", url(a.avatar)));
		}
		case "POST /auth/*/callback.json": {
			JsonObject o = JsonParser.parseString(p.get("omiauth")).getAsJsonObject();
			String provider = path.split("/")[2], uid = str(o, "uid");
			User a = d.users.stream().filter(x -> x.provider.equals(provider) && x.uid.equals(uid)).findFirst().orElseGet(() -> {
				User x = new User();
				x.id = nextUser++;
				x.provider = provider;
				x.uid = uid;
				x.name = str(o, "name");
				x.avatar = str(o, "avatar_url");
				x.created_at = new SimpleDateFormat(TIME).format(new Date());
				d.users.add(x);
				return x;
			});
			return userJson(a, null, null);
		}
		}
		throw new NoSuchElementException(path);
	}

	Map<String, Object> userJson(User a, String name, String description) {
		if (name != null) a.name = name;
		if (description != null) a.description = description;
		return map("id", a.id, "name", a.name, "avatar_url", url(a.avatar), "description", a.description, "email", a.email, "is_admin", a.is_admin);
	}

	Map<String, Object> tripJson(Trip t, int u) {
		User a = user(t.author_id);
		List<String> photos = t.items.stream().filter(i -> i.type.equals("Photo")).map(i -> url(i.content)).collect(Collectors.toList());
		return map("id", t.id, "author_id", a.id, "author_name", a.name, "author_image_src", url(a.avatar),
				"image_src", photos.stream().map(s -> map("src", s)).collect(Collectors.toList()), "photos_count", photos.size(),
				"trip_cover", photos.isEmpty() ? "" : photos.get(0), "created_at", t.created_at, "title", t.title, "trip_name", t.trip_name,
				"game_name", find(d.games, g -> g.id == t.game_id).name, "desciption", t.description,
				"tag", d.tags.stream().filter(g -> g.tag_code.equals(t.tag_code)).map(g -> g.tag_name).findFirst().orElse(""),
				"views_count", t.views_count, "comments_total", t.comments.size(), "follows_toatal", t.followers.size(),
				"votes_total", t.items.stream().mapToInt(i -> i.votes.size()).sum(), "is_voted", t.items.stream().anyMatch(i -> i.votes.contains(u)),
				"is_commented", t.comments.stream().anyMatch(c -> c.user_id == u), "is_followed", t.followers.contains(u));
	}

	List<Notice> notices(Map<String, String> p) {
		String g = p.get("game_id");
		return d.announcements.stream().filter(a -> g == null || g.equals(a.game_id + ""))
				.sorted(Comparator.comparing((Notice a) -> a.created_at).reversed()).collect(Collectors.toList());
	}

	Stream<Trip> trips(Predicate<Trip> f) {
		return d.trips.stream().filter(f).sorted(Comparator.comparing((Trip t) -> t.created_at).thenComparing(t -> t.id).reversed());
	}

	static <T> Stream<T> page(Stream<T> s, Map<String, String> p) {
		return s.skip((Integer.parseInt(p.getOrDefault("page", "1")) - 1L) * PAGE).limit(PAGE);
	}

	static Stream<Comment> itemComments(Trip t, Item i) {
		return t.comments.stream().filter(c -> c.commentable_type.equalsIgnoreCase("item") && c.commentable_id == i.id);
	}

	/** Adds u to s, or takes it out if there; true when u is in s afterwards. */
	static boolean toggle(Set<Integer> s, int u) {
		return s.remove(u) ? false : s.add(u);
	}

	User user(int id) { return find(d.users, a -> a.id == id); }

	Trip trip(int id) { return find(d.trips, t -> t.id == id); }

	static <T> T find(List<T> l, Predicate<T> f) { return l.stream().filter(f).findFirst().orElseThrow(); }

	String url(String image) {
		return image == null || image.isEmpty() || image.startsWith("http") ? image : base + "/images/" + image;
	}

	static long ms(String time) {
		try {
			return new SimpleDateFormat(TIME).parse(time).getTime();
		} catch (ParseException e) {
			throw new IllegalArgumentException(e);
		}
	}

	static String str(JsonObject o, String key) {
		JsonElement e = o.get(key);
		return e == null || e.isJsonNull() ? "" : e.getAsString();
	}

	static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	static Map<String, String> params(String s) {
		Map<String, String> m = new HashMap<>();
		if (s != null) for (String kv : s.split("&")) {
			int i = kv.indexOf('=');
			if (!kv.isEmpty()) m.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
		}
		return m;
	}
}
