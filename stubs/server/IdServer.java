package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.time.LocalDate;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.spongycastle.asn1.ASN1String;
import org.spongycastle.asn1.x500.RDN;
import org.spongycastle.asn1.x500.style.BCStyle;
import org.spongycastle.jce.PKCS10CertificationRequest;
import org.spongycastle.util.io.pem.PemReader;

/**
 * A stand-in for the app's server (the REST endpoints under Config.URL_BASE), which can't be had
 * here. It is not that server: it does the same work from the fields it gets, on 127.0.0.1, with
 * its state in memory. The app is pointed at it by setting Config.getInstance().urlRootPath to
 * url(); each action is a POST of form fields (UTF-8) to url() + action, and each answer is
 * {"error": n, "cause": "...", "response": ...}, error 0 meaning success.
 *
 * Its data is read at start from a JSON file (by default stubs/server/server-data.json, relative
 * to the working directory, or the system property idserver.data):
 *   {"minVersion": "20150729", "params": {...}, "forceUpdate": {...}, "menu": [{...}, ...]}
 * params go to the app's Config as they are; forceUpdate (title, message, button, android_url)
 * is optional; each menu item holds image (a name: its picture is a placeholder PNG served at
 * /img/NAME.png), url, title, subtitle, procedure, level (1 registered, 2 accredited) and age.
 *
 * It stands in for the SMS gateway and the city office too: it prints the SMS code it is asked to
 * send and the CAID it issues to a new identity.
 *
 * Start it alone, after mvn -q compile: mvn -q org.codehaus.mojo:exec-maven-plugin:3.1.0:java
 *   -Dexec.mainClass=server.IdServer -Dexec.classpathScope=compile [-Dexec.args="PORT [DATAFILE]"]
 */
public class IdServer implements HttpHandler {

	private static final String DATA = "stubs/server/server-data.json";
	private static final DateTimeFormatter BIRTHDAY = DateTimeFormatter.ofPattern("dd/MM/yyyy");

	private final HttpServer http;
	private final SecureRandom random = new SecureRandom();

	private final String minVersion;
	private final JSONObject params;
	private final JSONObject forceUpdate;
	private final JSONArray menu;

	/** Identities by mobile. */
	private final Map<String, Identity> users = new HashMap<String, Identity>();
	/** Open tickets: ticket to mobile. */
	private final Map<String, String> tickets = new HashMap<String, String>();

	/** A refusal: the action answers with this error number and cause. */
	private static class Refusal extends Exception {
		private static final long serialVersionUID = 1L;
		final int error;

		Refusal(int error, String cause) {
			super(cause);
			this.error = error;
		}
	}

	private IdServer(int port, String dataFile) throws IOException {
		try {
			JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
			minVersion = data.getString("minVersion");
			params = data.getJSONObject("params");
			forceUpdate = data.optJSONObject("forceUpdate");
			menu = data.getJSONArray("menu");
		} catch (JSONException e) {
			throw new IOException("bad data file " + dataFile + ": " + e.getMessage(), e);
		}
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this);
	}

	/** Starts it on port (0: any free port) with the data file named by idserver.data or the default. */
	public static IdServer start(int port) throws IOException {
		return start(port, System.getProperty("idserver.data", DATA));
	}

	public static IdServer start(int port, String dataFile) throws IOException {
		IdServer server = new IdServer(port, dataFile);
		server.http.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		IdServer server = args.length > 1 ? start(port, args[1]) : start(port);
		System.out.println("IdServer at " + server.url());
	}

	/** The root the app appends its actions to, e.g. http://127.0.0.1:8080 */
	public String url() {
		return "http://127.0.0.1:" + http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	/** A copy of the identity of that mobile, or null. */
	public synchronized Identity user(String mobile) {
		Identity u = users.get(mobile);
		return u == null ? null : u.copy();
	}

	/** A new ticket for the identity of that mobile (null when there is none), as a sign-in asks. */
	public synchronized String issueTicket(String mobile) {
		Identity u = users.get(mobile);
		if (u == null) return null;
		byte[] b = new byte[16];
		random.nextBytes(b);
		u.lastTicket = String.format("%032x", new BigInteger(1, b));
		tickets.put(u.lastTicket, mobile);
		return u.lastTicket;
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		try {
			if ("GET".equals(ex.getRequestMethod()) && path.matches("/img/[\\w-]+\\.png")) {
				send(ex, 200, "image/png", placeholder(path.substring(5, path.length() - 4)));
			} else if ("POST".equals(ex.getRequestMethod())) {
				Map<String, String> p = form(ex.getRequestBody());
				JSONObject answer = new JSONObject();
				try {
					Object response = action(path, p);
					answer.put("error", 0);
					answer.put("cause", "");
					answer.put("response", response == null ? JSONObject.NULL : response);
				} catch (Refusal r) {
					answer.put("error", r.error);
					answer.put("cause", r.getMessage());
					answer.put("response", JSONObject.NULL);
				}
				send(ex, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
			} else {
				send(ex, 404, "text/plain; charset=utf-8", ("no " + path).getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	/**
	 * Error 101 is a missing field in every action. Where the app tells no code apart for a
	 * refusal, the code below is this stand-in's own choice.
	 */
	private synchronized Object action(String path, Map<String, String> p) throws Exception {
		switch (path) {
		case "/init": return init(p);
		case "/mobile/sms": return sms(p);
		case "/mobile/refresh": return refresh(p);
		case "/user/register": return register(p);
		case "/user/csr": return csr(p);
		case "/user/info": return info(p);
		case "/user/authenticate": return authenticate(p);
		case "/verification/user": return verify(p);
		case "/verification/cancel": return cancel(p);
		case "/user/lock": return lock(p);
		case "/user/unlock": return unlock(p);
		case "/user/revoke": return revoke(p);
		case "/menu": return menu(p);
		default: throw new Refusal(404, "no action " + path);
		}
	}

	/** 200 when v is older than minVersion; else {"error":0, "params", "forceUpdate" when held}. */
	private Object init(Map<String, String> p) throws Exception {
		if (number(p.get("v")) < number(minVersion)) throw new Refusal(200, "update required: version " + minVersion + " or later");
		JSONObject r = new JSONObject();
		r.put("error", 0);
		r.put("params", params);
		if (forceUpdate != null) r.put("forceUpdate", forceUpdate);
		return r;
	}

	/** Stands in for the SMS gateway. 101 when mobile or token is missing. */
	private Object sms(Map<String, String> p) throws Refusal {
		String mobile = need(p, "mobile");
		System.out.println("SMS to " + mobile + ": " + need(p, "token"));
		return null;
	}

	/** 102 no identity of that mobile (own choice), 20 the identity belongs to another phone. */
	private Object refresh(Map<String, String> p) throws Refusal {
		Identity u = find(need(p, "mobile"));
		String pushId = need(p, "pushid");
		checkPhone(u, p.get("phoneid"));
		u.pushId = pushId;
		return null;
	}

	/**
	 * Creates the identity of that mobile (status 1, a new CAID, printed) or updates its fields.
	 * 101 a field missing or a birthday not dd/MM/yyyy, 102 the document is another phone's
	 * identity's (the app names 101-108 and 110 without meanings: both are own choices).
	 */
	private Object register(Map<String, String> p) throws Refusal {
		String[] required = {"name", "surname", "docType", "doc", "email", "birthday", "consent", "mobile"};
		for (String key : required) need(p, key);
		for (String key : new String[] {"surname2", "alias"}) {
			if (!p.containsKey(key)) throw new Refusal(101, "missing field: " + key);
		}
		age(p.get("birthday"));
		String mobile = p.get("mobile");
		for (Identity o : users.values()) {
			if (!o.mobile.equals(mobile) && o.doc.equalsIgnoreCase(p.get("doc"))) throw new Refusal(102, "document already registered with another phone");
		}
		Identity u = users.get(mobile);
		if (u == null) {
			u = new Identity();
			u.mobile = mobile;
			u.status = 1;
			u.caid = digits(20);
			users.put(mobile, u);
			System.out.println("CAID for " + mobile + ": " + u.getCaid());
		}
		u.name = p.get("name");
		u.surname = p.get("surname");
		u.surname2 = p.get("surname2");
		u.docType = p.get("docType");
		u.doc = p.get("doc");
		u.email = p.get("email");
		u.birthday = p.get("birthday");
		u.alias = p.get("alias");
		u.consent = Boolean.parseBoolean(p.get("consent"));
		return null;
	}

	/**
	 * Keeps the public key of a PEM PKCS#10 request whose signature holds and whose SERIALNUMBER
	 * is the identity's document, and the phoneid. 102 no identity of that mobile, 103 a bad
	 * request (own choices: the app only tells 0 from the rest).
	 */
	@SuppressWarnings("deprecation")
	private Object csr(Map<String, String> p) throws Refusal {
		Identity u = find(need(p, "mobile"));
		String pem = need(p, "csr");
		if (!need(p, "doc").equalsIgnoreCase(u.doc)) throw new Refusal(103, "doc is not the identity's");
		PublicKey key = null;
		try {
			PKCS10CertificationRequest request = new PKCS10CertificationRequest(new PemReader(new StringReader(pem)).readPemObject().getContent());
			RDN[] serial = request.getCertificationRequestInfo().getSubject().getRDNs(BCStyle.SERIALNUMBER);
			if (request.verify((String) null) && serial.length == 1
					&& u.doc.equalsIgnoreCase(((ASN1String) serial[0].getFirst().getValue()).getString())) {
				key = request.getPublicKey((String) null);
			}
		} catch (Exception e) {
			key = null;
		}
		if (key == null) throw new Refusal(103, "bad certificate request");
		u.publicKey = key;
		if (p.get("phoneid") != null) u.phoneId = p.get("phoneid");
		return null;
	}

	/**
	 * The identity of that mobile. 102 none; with a caid: 103 not the identity's, and the right
	 * one accredits a registered identity; without: 20 the identity belongs to another phone.
	 */
	private Object info(Map<String, String> p) throws Exception {
		Identity u = find(need(p, "mobile"));
		String caid = p.get("caid");
		if (caid != null) {
			if (!sameCaid(u, caid)) throw new Refusal(103, "wrong CAID");
			if (u.status == 1) u.status = 2;
		} else {
			checkPhone(u, p.get("phoneid"));
		}
		JSONObject r = new JSONObject();
		r.put("status", u.status);
		r.put("name", u.name);
		r.put("surname", u.surname);
		r.put("surname2", u.surname2);
		r.put("docType", u.docType);
		r.put("doc", u.doc);
		r.put("email", u.email);
		r.put("alias", u.alias);
		r.put("phone", u.mobile);
		r.put("birthday", u.birthday);
		r.put("consent", u.consent);
		return r;
	}

	/**
	 * A new ticket for the identity of that document. 103 no such identity, 105 blocked, 109 level
	 * "1" (accredited) asked of a registered one, 110 younger than minAge (own choices among the
	 * codes the app names: 101, 103-106, 109, 110, matching the app's texts for them).
	 */
	private Object authenticate(Map<String, String> p) throws Exception {
		String doc = need(p, "doc");
		String level = need(p, "level");
		Identity u = null;
		for (Identity o : users.values()) {
			if (o.doc.equalsIgnoreCase(doc)) u = o;
		}
		if (u == null) throw new Refusal(103, "no identity with that document");
		if (u.status == 3) throw new Refusal(105, "identity blocked");
		if ("1".equals(level) && u.status < 2) throw new Refusal(109, "procedure needs an accredited identity");
		if (age(u.birthday) < number(p.get("minAge"))) throw new Refusal(110, "procedure needs an age of " + p.get("minAge"));
		JSONObject r = new JSONObject();
		r.put("ticket", issueTicket(u.mobile));
		return r;
	}

	/**
	 * Uses the ticket up and checks sig: Base64 of SHA1withRSA over the ticket, with the identity's
	 * key. 102 unknown ticket, 103 bad signature (own choices among 102-105, 500).
	 */
	private Object verify(Map<String, String> p) throws Refusal {
		String ticket = need(p, "ticket");
		String sig = need(p, "sig");
		String mobile = tickets.remove(ticket);
		Identity u = mobile == null ? null : users.get(mobile);
		if (u == null) throw new Refusal(102, "unknown ticket");
		boolean ok;
		try {
			Signature s = Signature.getInstance("SHA1withRSA");
			s.initVerify(u.publicKey);
			s.update(ticket.getBytes(StandardCharsets.UTF_8));
			ok = s.verify(Base64.getMimeDecoder().decode(sig));
		} catch (Exception e) {
			ok = false;
		}
		if (!ok) throw new Refusal(103, "bad signature");
		return null;
	}

	/** Drops the ticket. 102 unknown ticket (own choice; the app reads no answer). */
	private Object cancel(Map<String, String> p) throws Refusal {
		if (tickets.remove(need(p, "ticket")) == null) throw new Refusal(102, "unknown ticket");
		return null;
	}

	/**
	 * Status 3. 102 no identity of that mobile (the app takes it as done), 103 not accredited: only
	 * an accredited identity is blocked.
	 */
	private Object lock(Map<String, String> p) throws Refusal {
		Identity u = find(need(p, "mobile"));
		if (u.status != 2 && u.status != 3) throw new Refusal(103, "identity not accredited");
		u.status = 3;
		return null;
	}

	/**
	 * A blocked identity with the right CAID goes back to status 2. 102 no identity of that mobile
	 * or a wrong CAID (own choice, as the app's unlock_102 text tells), 103 not blocked (the app
	 * goes on as on success).
	 */
	private Object unlock(Map<String, String> p) throws Refusal {
		Identity u = find(need(p, "mobile"));
		if (!sameCaid(u, need(p, "caid"))) throw new Refusal(102, "wrong CAID");
		if (u.status != 3) throw new Refusal(103, "identity not blocked");
		u.status = 2;
		return null;
	}

	/** Removes the identity and its tickets. 102 no identity of that mobile (the app takes it as done). */
	private Object revoke(Map<String, String> p) throws Refusal {
		Identity u = find(need(p, "mobile"));
		users.remove(u.mobile);
		tickets.values().removeAll(Collections.singleton(u.mobile));
		return null;
	}

	/** The menu items; an item whose level the mobile's identity doesn't reach gets url "". */
	private Object menu(Map<String, String> p) throws JSONException {
		Identity u = p.get("mobile") == null ? null : users.get(p.get("mobile"));
		int status = u == null ? 0 : u.status;
		JSONArray r = new JSONArray();
		for (int i = 0; i < menu.length(); i++) {
			JSONObject item = menu.getJSONObject(i);
			int level = item.optInt("level");
			JSONObject o = new JSONObject();
			o.put("image", url() + "/img/" + item.getString("image") + ".png");
			o.put("url", status != 3 && status >= level ? item.getString("url") : "");
			o.put("title", item.getString("title"));
			o.put("subtitle", item.getString("subtitle"));
			o.put("procedure", item.getString("procedure"));
			o.put("level", level);
			o.put("age", item.optInt("age"));
			r.put(o);
		}
		return r;
	}

	private Identity find(String mobile) throws Refusal {
		Identity u = users.get(mobile);
		if (u == null) throw new Refusal(102, "no identity for mobile " + mobile);
		return u;
	}

	private static void checkPhone(Identity u, String phoneId) throws Refusal {
		if (u.phoneId != null && !u.phoneId.equals(phoneId)) throw new Refusal(20, "identity registered on another phone");
	}

	private static boolean sameCaid(Identity u, String caid) {
		return caid.replaceAll("[^0-9]", "").equals(u.caid);
	}

	private static String need(Map<String, String> p, String key) throws Refusal {
		String value = p.get(key);
		if (value == null || value.trim().isEmpty()) throw new Refusal(101, "missing field: " + key);
		return value;
	}

	private static long number(String s) {
		try {
			return Long.parseLong(s.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	private static int age(String birthday) throws Refusal {
		try {
			return Period.between(LocalDate.parse(birthday, BIRTHDAY), LocalDate.now()).getYears();
		} catch (DateTimeParseException e) {
			throw new Refusal(101, "birthday not dd/MM/yyyy: " + birthday);
		}
	}

	private String digits(int n) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < n; i++) s.append(random.nextInt(10));
		return s.toString();
	}

	private static Map<String, String> form(InputStream in) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		for (int n; (n = in.read(b)) > 0; ) body.write(b, 0, n);
		Map<String, String> p = new HashMap<String, String>();
		for (String pair : body.toString("UTF-8").split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) p.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return p;
	}

	/** A small square PNG of one colour made from the name. */
	private static byte[] placeholder(String name) throws IOException {
		BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
		int rgb = 0x404040 | (name.hashCode() & 0xBFBFBF);
		for (int x = 0; x < 48; x++) {
			for (int y = 0; y < 48; y++) image.setRGB(x, y, rgb);
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		return png.toByteArray();
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		ex.getResponseBody().write(body);
	}
}
