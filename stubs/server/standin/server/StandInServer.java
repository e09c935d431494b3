/*
 * Stand-in for the app's own HTTP server (the API host, the avatar host and the gain-ratio JSON named in
 * pl.weltarix.lanrera.Finals), which cannot be had. It answers the requests the app's code makes and keeps
 * everything in memory: accounts, sessions with their push streams, threads and messages, warnings, votes,
 * channels, settings and avatars. Channels, languages, gain ratios and advertisements come from data.json
 * in its data folder (stubs/server); mail it would send is written as text files to an outbox folder.
 * Arguments: port (default 8080), outbox folder (default target/standin-outbox), data folder (default stubs/server);
 * with Maven: mvn -q -B test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=standin.server.StandInServer
 * -Dexec.arguments=8080 (not -Dexec.args, which would also replace the arguments of the pom's aapt exec step).
 */
package standin.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One instance serves every path. Each request runs inside a block synchronized on the instance,
 * and so does the heartbeat, so the maps below are only touched by one thread at a time.
 */
public class StandInServer implements HttpHandler {
	static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
	/* a warning lives this long, each "helpful" extends it by as much */
	static final long WARNING_LIFETIME = 30 * 60 * 1000L;

	/**
	 * sha1 is compared as text with the credential in the sign-in path. Register and updateProfile
	 * store whatever the client sends; only the password reminder hashes a password here.
	 */
	static class User {
		/**
		 * confirmToken is set by mailConfirmation and cleared once the confirmation link is
		 * opened.
		 */
		String login, email, sha1, nick, car, lang = "en", channel, facebookId, confirmToken;
		/**
		 * adsOn starts true, so a new user gets advertisements until they turn them off. When
		 * inaccessible is set, the user gets no thread invitations or replies.
		 */
		boolean verified, premium, adsOn = true, inaccessible;
		/**
		 * Both stay 0 until the first profile update.
		 */
		long modifyDate, avatarsDate; // last profile change, last picture change
		byte[] picture;
		int pluses, minuses, rating;
		double lng, lat;
	}

	/**
	 * out is the response body of the sign-in request, left open, and every push to the user goes
	 * there. adsSent holds the ids of the advertisements already pushed in this session.
	 */
	static class Session {
		String sid;
		User user;
		OutputStream out;
		Set<String> adsSent = new HashSet<>();
	}

	/* a message or a warning */
	static class Item {
		/**
		 * A null threadId marks a warning, and deleting or extending a warning depends on that.
		 */
		String id, author, threadId;
		byte[] audio;
		double lng, lat;
		/**
		 * Only warnings set expires; messages keep 0.
		 */
		long expires;
	}

	/**
	 * The field names match the keys of data.json, since Gson maps them by name. picture and voice
	 * are file names relative to the data folder.
	 */
	static class Ad {
		String advertisement_id, author, nick, car, description, site_url, picture, voice;
		double lat, lng, radius;
		/**
		 * Transient, so Gson neither reads nor writes them; the constructor fills them from the
		 * files.
		 */
		transient byte[] pictureBytes, voiceBytes;
	}

	/**
	 * The shape of data.json. gainratios is kept as raw JSON and served back unchanged.
	 */
	static class Data {
		List<String> channels, languages;
		JsonObject gainratios;
		List<Ad> ads;
	}

	final Data m_Data;
	final File m_Outbox;
	final Map<String, User> m_Users = new HashMap<>(); // by login
	final Map<String, Session> m_Sessions = new HashMap<>(); // by session id
	final Map<String, Item> m_Items = new HashMap<>(); // messages and warnings by id
	final Map<String, Set<String>> m_Threads = new HashMap<>(); // thread id -> logins taking part
	/**
	 * Holds one key per voter, vote type, rated user and item, e.g. "u17:plus:u12:m18". A plus and
	 * a minus on the same item are separate keys.
	 */
	final Set<String> m_Votes = new HashSet<>(); // voter:type:rated:item
	/**
	 * Logins ("u"), messages ("m"), warnings ("w") and threads ("t") all draw from this one
	 * counter, so no number repeats across kinds.
	 */
	long m_NextId = System.currentTimeMillis(); // ids stay unique across runs, as the app caches audio by id
	/**
	 * Numbers the outbox files, so they sort in sending order.
	 */
	int m_MailCount;
	HttpServer m_Http;
	ScheduledExecutorService m_Heartbeat;

	/**
	 * Each advertisement's author becomes a verified user, so the user lookup and votes work for
	 * them. A missing data.json or ad file throws IOException and stops construction.
	 */
	public StandInServer(File dataFolder, File outbox) throws IOException {
		m_Data = GSON.fromJson(Files.readString(new File(dataFolder, "data.json").toPath()), Data.class);
		for (Ad ad : m_Data.ads) {
			ad.pictureBytes = Files.readAllBytes(new File(dataFolder, ad.picture).toPath());
			ad.voiceBytes = Files.readAllBytes(new File(dataFolder, ad.voice).toPath());
			User author = new User();
			author.login = ad.author;
			author.nick = ad.nick;
			author.car = ad.car; // the ad slide's link line
			author.verified = true;
			m_Users.put(author.login, author);
		}
		m_Outbox = outbox;
		// The result of mkdirs is ignored; a folder that already exists is fine.
		outbox.mkdirs();
	}

	/** Starts listening (port 0 picks a free one) and returns the port. */
	public int start(InetSocketAddress address) throws IOException {
		// A backlog of 0 lets the system choose its default.
		m_Http = HttpServer.create(address, 0);
		m_Http.createContext("/", this);
		// The pool lets request bodies be read in parallel; route itself still runs one request at
		// a time because of the lock.
		m_Http.setExecutor(Executors.newCachedThreadPool());
		m_Http.start();
		m_Heartbeat = Executors.newSingleThreadScheduledExecutor();
		// Every 30 s a blank line goes to each push stream. A failed write drops that session, so
		// clients that went away are cleared within about one period. The values are copied first
		// because drop removes entries from the map during the loop.
		m_Heartbeat.scheduleAtFixedRate(() -> {
			synchronized (this) {
				for (Session s : new ArrayList<>(m_Sessions.values()))
					write(s, "\n");
			}
		}, 30, 30, TimeUnit.SECONDS);
		// Reports the bound port, which differs from the requested one when 0 was asked for.
		return m_Http.getAddress().getPort();
	}

	/**
	 * The heartbeat stops first, so it writes to no stream that is being closed. Then every open
	 * push stream is closed, and the server stops without delay.
	 */
	public void stop() {
		m_Heartbeat.shutdownNow();
		synchronized (this) {
			for (Session s : new ArrayList<>(m_Sessions.values()))
				drop(s);
		}
		m_Http.stop(0);
		((ExecutorService) m_Http.getExecutor()).shutdownNow();
	}

	/**
	 * Arguments, in order: port, outbox folder, data folder. Each is optional.
	 */
	public static void main(String[] args) throws IOException {
		File outbox = new File(args.length > 1 ? args[1] : "target/standin-outbox");
		StandInServer server = new StandInServer(new File(args.length > 2 ? args[2] : "stubs/server"), outbox);
		int port = server.start(new InetSocketAddress(args.length > 0 ? Integer.parseInt(args[0]) : 8080));
		System.out.println("Stand-in server on port " + port + ", outbox " + outbox.getAbsolutePath());
	}

	//----------------------------------------------------------------------------------------------------
	// ROUTING
	//----------------------------------------------------------------------------------------------------

	@Override
	public void handle(HttpExchange ex) throws IOException {
		// The body is read before taking the lock, so a slow upload does not hold up other
		// requests. A RuntimeException becomes a 500 whose body is the exception text; an
		// IOException goes on to the HttpServer.
		try {
			byte[] body = ex.getRequestBody().readAllBytes();
			synchronized (this) {
				route(ex, ex.getRequestMethod(), ex.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/"), body);
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			reply(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	/**
	 * Only the routes here work without a session; anything else needs a sid cookie that names a
	 * live session.
	 */
	void route(HttpExchange ex, String method, String[] p, byte[] body) throws IOException {
		// Links and picture URLs are built from the Host header, so they point at the address the
		// client used.
		String base = "http://" + ex.getRequestHeaders().getFirst("Host");
		String path = String.join("/", p);
		int n = p.length;
		// requests made without a session
		if (method.equals("POST") && n == 6 && p[0].equals("user") && p[2].equals("signin")) {
			User u = byEmail(p[1]);
			// An unknown email and a wrong hash both give invalid_credentials, which is checked
			// before account_not_verified. So an unverified user with a wrong hash sees
			// invalid_credentials.
			String error = u == null || !p[3].equalsIgnoreCase(u.sha1) ? "invalid_credentials" : !u.verified ? "account_not_verified" : null;
			signIn(ex, u, error, p[4], p[5], form(body));
		} else if (method.equals("POST") && n == 5 && p[0].equals("user") && p[2].equals("facebook")) {
			// For any token without the prefix, facebookUser gives null and an error is set, so
			// signIn answers with the error and stores no session. The first valid token creates
			// the user.
			signIn(ex, facebookUser(p[1]), p[1].startsWith("standin-token-") ? null : "facebook_auth_err", p[3], p[4], form(body));
		} else if (method.equals("POST") && path.equals("user")) {
			register(ex, base, form(body));
		} else if (method.equals("POST") && n == 3 && p[0].equals("user") && p[2].equals("mail")) {
			User u = byEmail(p[1]);
			if (u == null || u.verified) {
				json(ex, 404, error(u == null ? "user_not_exists" : "account_already_verified"));
			} else {
				mailConfirmation(u, base);
				json(ex, 200, ok(null));
			}
		} else if (method.equals("POST") && path.equals("user/password/reminder")) {
			// Unlike the other routes here, this one reads a multipart body and takes its "email"
			// part.
			User u = byEmail(text(multipart(ex, body).get("email")));
			if (u == null) {
				json(ex, 200, error("user_not_exists"));
			} else {
				// The new password is the first 8 hex characters of a random UUID. It is stored as
				// its SHA-1 and mailed in clear to the outbox.
				String password = UUID.randomUUID().toString().substring(0, 8);
				u.sha1 = sha1(password);
				mail(u.email, "Your new password", "Your password was reset. Sign in with the new password: " + password);
				json(ex, 200, ok(null));
			}
		} else if (method.equals("GET") && n == 2 && p[0].equals("confirm")) {
			User u = null;
			for (User c : m_Users.values())
				if (p[1].equals(c.confirmToken))
					u = c;
			if (u == null) {
				reply(ex, 404, "text/plain", "Unknown confirmation link".getBytes(StandardCharsets.UTF_8));
			} else {
				u.verified = true;
				u.confirmToken = null;
				reply(ex, 200, "text/plain", ("Account " + u.email + " confirmed").getBytes(StandardCharsets.UTF_8));
			}
		} else if (method.equals("GET") && path.equals("gainratios/gainratios.json")) {
			reply(ex, 200, "application/json", GSON.toJson(m_Data.gainratios).getBytes(StandardCharsets.UTF_8));
		} else if (method.equals("GET") && n == 2 && p[0].equals("avatar")) {
			User u = m_Users.get(p[1]);
			if (u == null || u.picture == null)
				reply(ex, 404, "text/plain", new byte[0]);
			else
				reply(ex, 200, "image/jpeg", u.picture);
		} else if (method.equals("GET") && n == 3 && p[0].equals("advertisement") && p[2].equals("picture") && ad(p[1]) != null) {
			reply(ex, 200, "image/png", ad(p[1]).pictureBytes);
		} else {
			Session s = session(ex);
			if (s == null)
				json(ex, 200, error("signin_required"));
			else
				routeSigned(ex, method, p, path, body, s, base);
		}
	}

	/**
	 * Each test also checks the part count, so routes with the same first segment do not collide;
	 * a request that matches nothing answers not_found.
	 */
	void routeSigned(HttpExchange ex, String method, String[] p, String path, byte[] body, Session s, String base) throws IOException {
		User me = s.user;
		int n = p.length;
		// GET lists the languages from data.json. POST sets the user's language and answers ok
		// with no data.
		if (path.equals("language")) {
			if (method.equals("POST"))
				me.lang = form(body).get("lang");
			List<Map<String, String>> langs = new ArrayList<>();
			for (String lang : m_Data.languages)
				langs.add(Map.of("lang_id", lang));
			json(ex, 200, ok(method.equals("POST") ? null : Map.of("langs", langs)));
		} else if (path.equals("advertisement/user/status")) {
			// GET only reads. POST turns ads on, and any other method turns them off.
			if (!method.equals("GET"))
				me.adsOn = method.equals("POST");
			json(ex, 200, ok(Map.of("status", me.adsOn)));
		} else if (method.equals("GET") && n == 3 && p[0].equals("advertisement") && p[2].equals("voice") && ad(p[1]) != null) {
			reply(ex, 200, "application/octet-stream", ad(p[1]).voiceBytes);
		} else if (path.equals("inaccesibility")) {
			me.inaccessible = method.equals("POST");
			json(ex, 200, ok(null));
		} else if (method.equals("PUT") && n == 4 && p[0].equals("user") && p[1].equals("location")) {
			me.lng = Double.parseDouble(p[2]);
			me.lat = Double.parseDouble(p[3]);
			json(ex, 200, ok(null));
			pushNearAds(s, base);
		} else if (n == 2 && p[0].equals("user") && m_Users.containsKey(p[1])) {
			if (method.equals("POST")) {
				if (!p[1].equals(me.login)) {
					json(ex, 200, error("not_allowed"));
					return;
				}
				updateProfile(me, multipart(ex, body));
			}
			json(ex, 200, ok(userInfo(m_Users.get(p[1]), p[1].equals(me.login), base)));
		} else if (method.equals("POST") && n == 3 && p[0].equals("user") && (p[2].equals("plus") || p[2].equals("minus"))) {
			vote(ex, me, m_Users.get(p[1]), p[2], form(body));
		} else if (path.equals("channel")) {
			// users_count counts signed-in sessions in each channel, not all users who chose it.
			List<Map<String, Object>> channels = new ArrayList<>();
			for (String channel : m_Data.channels) {
				int count = 0;
				for (Session o : m_Sessions.values())
					if (channel.equals(o.user.channel))
						count++;
				channels.add(Map.of("channel_id", channel, "users_count", count));
			}
			json(ex, 200, ok(Map.of("channels", channels)));
		} else if (method.equals("POST") && n == 2 && p[0].equals("channel")) {
			if (!m_Data.channels.contains(p[1])) {
				json(ex, 404, error("channel_not_exists"));
			} else {
				me.channel = p[1];
				json(ex, 200, ok(null));
			}
		} else if (method.equals("POST") && (path.equals("thread") || n == 3 && p[0].equals("thread") && p[2].equals("message") && m_Threads.containsKey(p[1]))) {
			postMessage(ex, s, n == 1 ? null : p[1], body);
		} else if (method.equals("GET") && n == 5 && p[0].equals("thread") && p[4].equals("stream") && m_Items.containsKey(p[3])) {
			reply(ex, 200, "application/octet-stream", m_Items.get(p[3]).audio);
		} else if (method.equals("POST") && n == 3 && p[0].equals("warning")) {
			postWarning(ex, s, Double.parseDouble(p[1]), Double.parseDouble(p[2]), body);
		} else if (n == 2 && p[0].equals("warning") && !method.equals("GET")) {
			Item w = m_Items.get(p[1]);
			if (w == null || w.threadId != null || w.expires < System.currentTimeMillis()) {
				json(ex, 200, error("cant_delete_warning"));
			} else if (method.equals("POST")) {
				w.expires += WARNING_LIFETIME;
				json(ex, 200, ok(null));
			} else {
				m_Items.remove(w.id);
				json(ex, 200, ok(Map.of("warning_id", w.id)));
			}
		} else if (method.equals("GET") && n == 3 && p[0].equals("warning") && p[2].equals("stream") && m_Items.containsKey(p[1])) {
			reply(ex, 200, "application/octet-stream", m_Items.get(p[1]).audio);
		} else {
			json(ex, 404, error("not_found"));
		}
	}

	//----------------------------------------------------------------------------------------------------
	// ACCOUNTS
	//----------------------------------------------------------------------------------------------------

	User newUser(String email, String sha1, String nick) {
		// Needs at least one channel in data.json, since a new user starts in the first one.
		User u = new User();
		u.login = "u" + (++m_NextId);
		u.email = email;
		u.sha1 = sha1;
		u.nick = nick;
		u.channel = m_Data.channels.get(0);
		m_Users.put(u.login, u);
		return u;
	}

	/**
	 * The match ignores case. Users without an email (Facebook users and advertisement authors)
	 * never match, and a null argument finds no one.
	 */
	User byEmail(String email) {
		for (User u : m_Users.values())
			if (u.email != null && u.email.equalsIgnoreCase(email))
				return u;
		return null;
	}

	/**
	 * The id is what follows the prefix. An id seen for the first time gets a new verified user
	 * with no email or nick.
	 */
	User facebookUser(String token) {
		if (!token.startsWith("standin-token-"))
			return null;
		String id = token.substring("standin-token-".length());
		for (User u : m_Users.values())
			if (id.equals(u.facebookId))
				return u;
		User u = newUser(null, null, null);
		u.facebookId = id;
		u.verified = true;
		return u;
	}

	/**
	 * Duplicate emails are caught regardless of case. The new user stays unverified until the
	 * mailed link is opened.
	 */
	void register(HttpExchange ex, String base, Map<String, String> form) throws IOException {
		if (byEmail(form.get("email")) != null) {
			json(ex, 200, error("user_already_exists"));
			return;
		}
		User u = newUser(form.get("email"), form.get("password"), form.get("nick"));
		mailConfirmation(u, base);
		json(ex, 200, ok(Map.of("login", u.login)));
	}

	/**
	 * Each call replaces the token, so only the latest mailed link confirms.
	 */
	void mailConfirmation(User u, String base) throws IOException {
		u.confirmToken = UUID.randomUUID().toString();
		mail(u.email, "Confirm your account", "Open this link to confirm your account: " + base + "/confirm/" + u.confirmToken + "/");
	}

	void mail(String to, String subject, String text) throws IOException {
		File f = new File(m_Outbox, String.format("%03d-%s.txt", ++m_MailCount, to));
		Files.writeString(f.toPath(), "To: " + to + "\nSubject: " + subject + "\n\n" + text + "\n");
	}

	/** Answers the sign-in; the response stays open as the user's push stream. */
	void signIn(HttpExchange ex, User u, String error, String lng, String lat, Map<String, String> form) throws IOException {
		Session s = new Session();
		s.sid = UUID.randomUUID().toString();
		ex.getResponseHeaders().add("Set-Cookie", "sid=" + s.sid + "; Path=/");
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(200, 0);
		s.out = ex.getResponseBody();
		if (error != null) {
			s.out.write((GSON.toJson(error(error)) + "\n").getBytes(StandardCharsets.UTF_8));
			s.out.close();
			return;
		}
		for (Session old : new ArrayList<>(m_Sessions.values()))
			if (old.user == u)
				drop(old);
		s.user = u;
		u.lng = Double.parseDouble(lng);
		u.lat = Double.parseDouble(lat);
		if (m_Data.channels.contains(form.get("channel_id")))
			u.channel = form.get("channel_id");
		if (form.get("lang") != null)
			u.lang = form.get("lang");
		m_Sessions.put(s.sid, s);
		Map<String, Object> d = new LinkedHashMap<>();
		d.put("login", u.login);
		d.put("email", u.email);
		d.put("premium", u.premium);
		d.put("lang", u.lang);
		d.put("modify_date", u.modifyDate);
		d.put("avatars_date", u.avatarsDate);
		d.put("nick", u.nick);
		d.put("channel_id", u.channel);
		write(s, GSON.toJson(ok(d)) + "\n");
	}

	/**
	 * The regex keeps only the value after "sid=". A header without "sid=" is looked up whole and
	 * finds no session unless it equals an id.
	 */
	Session session(HttpExchange ex) {
		String cookie = ex.getRequestHeaders().getFirst("Cookie");
		return cookie == null ? null : m_Sessions.get(cookie.replaceAll(".*sid=([^;]*).*", "$1").trim());
	}

	/**
	 * "active" reports whether the account is verified. The avatar URL is only given once a
	 * picture exists.
	 */
	Map<String, Object> userInfo(User u, boolean self, String base) {
		Map<String, Object> d = new LinkedHashMap<>();
		d.put("login", u.login);
		d.put("nick", u.nick);
		d.put("car", u.car);
		d.put("rating", u.rating);
		d.put("pluses", u.pluses);
		d.put("premium", u.premium);
		d.put("active", u.verified);
		d.put("avatars_date", u.avatarsDate);
		if (u.picture != null)
			d.put("avatar_picture", base + "/avatar/" + u.login + "/");
		if (self)
			d.put("email", u.email);
		return d;
	}

	/**
	 * Parts come from a multipart body, and a password part is stored as sent. modifyDate changes
	 * on every update, even one with no parts; avatarsDate changes only with a picture.
	 */
	void updateProfile(User me, Map<String, byte[]> parts) {
		if (parts.containsKey("nick"))
			me.nick = text(parts.get("nick"));
		if (parts.containsKey("car"))
			me.car = text(parts.get("car"));
		if (parts.containsKey("password"))
			me.sha1 = text(parts.get("password"));
		me.modifyDate = System.currentTimeMillis();
		if (parts.containsKey("picture")) {
			me.picture = parts.get("picture");
			me.avatarsDate = me.modifyDate;
		}
	}

	void vote(HttpExchange ex, User me, User rated, String type, Map<String, String> form) throws IOException {
		// The item is message_id if present, else warning_id. With neither, the key ends in
		// ":null", so such votes share one key per type and rated user.
		String item = form.containsKey("message_id") ? form.get("message_id") : form.get("warning_id");
		if (rated == null) {
			json(ex, 200, error("user_not_exists"));
		} else if (!m_Votes.add(me.login + ":" + type + ":" + rated.login + ":" + item)) {
			json(ex, 200, error(type + "_already_awarded"));
		} else {
			if (type.equals("plus"))
				rated.pluses++;
			else
				rated.minuses++;
			json(ex, 200, ok(null));
			// Only the rated user's sessions are told, by a vote_message push.
			for (Session o : new ArrayList<>(m_Sessions.values()))
				if (o.user == rated)
					push(o, "vote_message", Map.of("type", type, "author", me.login, "time", System.currentTimeMillis()));
		}
	}

	//----------------------------------------------------------------------------------------------------
	// MESSAGES, WARNINGS, ADVERTISEMENTS
	//----------------------------------------------------------------------------------------------------

	Item newItem(String prefix, String author, byte[] audio) {
		Item i = new Item();
		i.id = prefix + (++m_NextId);
		i.author = author;
		i.audio = audio;
		m_Items.put(i.id, i);
		return i;
	}

	/** A new thread invites the signed-in users of the sender's channel; a reply goes to the thread's users. */
	void postMessage(HttpExchange ex, Session s, String threadId, byte[] audio) throws IOException {
		User me = s.user;
		String event = "message_created";
		if (threadId == null) {
			threadId = "t" + (++m_NextId);
			m_Threads.put(threadId, new HashSet<>());
			event = "thread_invitation";
		}
		Set<String> members = m_Threads.get(threadId);
		members.add(me.login);
		Item m = newItem("m", me.login, audio);
		m.threadId = threadId;
		List<Session> targets = new ArrayList<>();
		for (Session o : m_Sessions.values())
			if (o != s && !o.user.inaccessible && (event.equals("thread_invitation") ? me.channel.equals(o.user.channel) : members.contains(o.user.login)))
				targets.add(o);
		Map<String, Object> d = new LinkedHashMap<>();
		d.put("thread_id", threadId);
		d.put("message_id", m.id);
		d.put("author", me.login);
		d.put("invitees_count", targets.size());
		json(ex, 200, ok(d));
		d.remove("invitees_count");
		for (Session o : targets) {
			members.add(o.user.login);
			push(o, event, d);
		}
	}

	/**
	 * A warning goes to every other session, whatever its channel, distance or inaccessible flag.
	 * The reply gives lat and lng as strings, while the push gives numbers.
	 */
	void postWarning(HttpExchange ex, Session s, double lng, double lat, byte[] audio) throws IOException {
		Item w = newItem("w", s.user.login, audio);
		w.lng = lng;
		w.lat = lat;
		w.expires = System.currentTimeMillis() + WARNING_LIFETIME;
		json(ex, 200, ok(Map.of("warning_id", w.id, "lat", String.valueOf(lat), "lng", String.valueOf(lng))));
		for (Session o : new ArrayList<>(m_Sessions.values()))
			if (o != s)
				push(o, "warning_message", Map.of("warning_id", w.id, "author", w.author, "lat", lat, "lng", lng));
	}

	Ad ad(String id) {
		for (Ad ad : m_Data.ads)
			if (ad.advertisement_id.equals(id))
				return ad;
		return null;
	}

	/** Pushes each advertisement once per session, when the user comes within its radius. */
	void pushNearAds(Session s, String base) {
		for (Ad ad : m_Data.ads) {
			if (!s.user.adsOn || distance(s.user.lat, s.user.lng, ad.lat, ad.lng) > ad.radius || !s.adsSent.add(ad.advertisement_id))
				continue;
			Map<String, Object> d = new LinkedHashMap<>();
			d.put("advertisement_id", ad.advertisement_id);
			d.put("author", ad.author);
			d.put("lat", String.valueOf(ad.lat));
			d.put("lng", String.valueOf(ad.lng));
			d.put("picture_url", base + "/advertisement/" + ad.advertisement_id + "/picture/");
			d.put("site_url", ad.site_url);
			d.put("description", ad.description);
			push(s, "advertisement_message", d);
		}
	}

	/** Great-circle distance in metres. */
	static double distance(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(a));
	}

	//----------------------------------------------------------------------------------------------------
	// PUSH STREAMS AND REPLIES
	//----------------------------------------------------------------------------------------------------

	void push(Session s, String event, Map<String, Object> data) {
		write(s, GSON.toJson(Map.of("event", event, "data", data)) + "\n");
	}

	/**
	 * Flushing sends each line at once over the chunked stream. Callers hold the lock, and a
	 * failed write drops the session.
	 */
	void write(Session s, String line) {
		try {
			s.out.write(line.getBytes(StandardCharsets.UTF_8));
			s.out.flush();
		} catch (IOException e) {
			drop(s);
		}
	}

	/**
	 * The session is removed from the map before its stream is closed, so it leaves the map even
	 * if the close fails.
	 */
	void drop(Session s) {
		m_Sessions.remove(s.sid);
		try {
			s.out.close();
		} catch (IOException e) {
			// the stream is gone already
		}
	}

	/**
	 * A LinkedHashMap keeps the key order and accepts the null that ok(null) passes, which Map.of
	 * would reject. Gson by default leaves out null values, so the "data" key is then absent.
	 */
	static Map<String, Object> ok(Object data) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("envelope", "0.3.1");
		m.put("status", "ok");
		m.put("data", data);
		return m;
	}

	/**
	 * Map.of throws on a null value, so message must not be null.
	 */
	static Map<String, Object> error(String message) {
		return Map.of("envelope", "0.3.1", "status", "error", "message", message);
	}

	static void json(HttpExchange ex, int code, Map<String, Object> m) throws IOException {
		reply(ex, code, "application/json", GSON.toJson(m).getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * A length of -1 tells the HttpServer there is no body; closing the exchange ends the
	 * response.
	 */
	static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	/** Form bodies as the app writes them: name=value pairs joined by '&', values not encoded. */
	static Map<String, String> form(byte[] body) {
		Map<String, String> m = new HashMap<>();
		for (String pair : new String(body, StandardCharsets.UTF_8).split("&"))
			if (pair.contains("="))
				m.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
		return m;
	}

	static Map<String, byte[]> multipart(HttpExchange ex, byte[] body) {
		Map<String, byte[]> m = new HashMap<>();
		// A missing Content-Type header becomes the text "null", which has no boundary, so the
		// result is an empty map.
		Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")));
		if (!b.find())
			return m;
		// ISO-8859-1 maps every byte to one char and back, so binary parts such as pictures
		// survive the round trip.
		for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote("--" + b.group(1)))) {
			int head = part.indexOf("\r\n\r\n");
			// The headers run up to the blank line, and the content ends two characters before the
			// next boundary, dropping its CRLF. The preamble and the closing "--" have no name and
			// are skipped.
			Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(head < 0 ? "" : part.substring(0, head));
			if (name.find())
				m.put(name.group(1), part.substring(head + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
		}
		return m;
	}

	static String text(byte[] b) {
		return b == null ? null : new String(b, StandardCharsets.UTF_8);
	}

	static String sha1(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			// Lowercase hex of the SHA-1 of the password's ISO-8859-1 bytes; characters outside
			// that charset are encoded as '?'.
			for (byte x : java.security.MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.ISO_8859_1)))
				sb.append(String.format("%02x", x));
			return sb.toString();
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
