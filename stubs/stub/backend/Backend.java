// Stands in for the app's backend (the one server behind ws.backend.example, ws.messaging.example and the
// other placeholder hosts), which can't be had. It keeps customers, OTPs, devices, balances, purchases,
// contacts, pictures, calls and content pages, and answers from them; it listens on 127.0.0.1 only.
// Start: java stub.backend.Backend [port, default 8480] [data dir: keeps the state in <dir>/backend.json].
// System properties: aviv.backend.data (data dir), aviv.prosody.config (prosodyctl config; chat accounts
// are made there), aviv.xmpp.host/port/service, aviv.sip.host/port, aviv.backend.currency,
// aviv.backend.callrate, aviv.backend.versionCode/versionName, aviv.backend.apk (file served as apkURL).
package stub.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class Backend {

	static class Customer {
		String firstName, lastName, emailId, mobileNumber, countryCode, country, deviceId, timeZoneId, joyStatus;
		String picture; // Base64 of the uploaded picture, null when none
		double balance;
		String currencyCode;
		long created;

		/** The full number: country code and mobile number, as the chat and SIP accounts name the customer. */
		String number() {
			return countryCode + mobileNumber;
		}
	}

	static class Registration {
		String mobileNumber, countryCode, country, deviceId, otp;
		boolean verified;
	}

	static class State {
		Map<String, Customer> customers = new LinkedHashMap<>(); // by mobile number (no country code)
		Map<String, Registration> registrations = new LinkedHashMap<>();
		Map<String, String> loginOtps = new LinkedHashMap<>();
		Map<String, String> loginDevices = new LinkedHashMap<>(); // device asking a login OTP (code 1005)
		Map<String, String> sessions = new LinkedHashMap<>(); // mobile -> session id of its latest login
		Map<String, String> secrets = new LinkedHashMap<>(); // "xmpp:"/"sip:" + mobile -> password
		Map<String, JsonObject> devices = new LinkedHashMap<>();
		Map<String, JsonObject> purchases = new LinkedHashMap<>();
		Map<String, JsonArray> contacts = new LinkedHashMap<>();
		List<JsonObject> calls = new ArrayList<>();
		List<JsonObject> sms = new ArrayList<>();
	}

	private static final String CC2 = " 20 27 30 31 32 33 34 36 39 40 41 43 44 45 46 47 48 49 51 52 53 54 55 56 57 58 60 61 62 63 64 65 66 81 82 84 86 90 91 92 93 94 95 98 ";
	private static final Map<String, String> PAGES = Map.of(
			"TERMS_AND_CONDITION", page("Terms and Conditions", "Calls and chats are between registered customers. Keep your number and one-time passwords to yourself. Talk time bought in the app is credited only after the store confirms the payment."),
			"PRIVACY_POLICY", page("Privacy Policy", "We keep your name, e-mail, mobile number, picture, device details and the numbers in your address book that you sync, to connect you with other customers. We do not sell them."),
			"ABOUT_US", page("About Us", "Joy lets customers call and chat with each other over the internet."));

	private final Gson gson = new GsonBuilder().setPrettyPrinting().create();
	private final SecureRandom random = new SecureRandom();
	private final File store;
	private State state = new State();
	private HttpServer server;
	private ExecutorService executor;

	private Backend(File dataDir) throws Exception {
		store = dataDir == null ? null : new File(dataDir, "backend.json");
		if (store != null && store.isFile()) {
			state = gson.fromJson(Files.readString(store.toPath()), State.class);
		}
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8480;
		String data = args.length > 1 ? args[1] : System.getProperty("aviv.backend.data");
		Backend b = start(port, data);
		System.out.println("Backend stand-in on http://127.0.0.1:" + b.port() + (data != null ? ", data in " + data : ""));
	}

	/** Starts on 127.0.0.1:port (0 picks a free port); state in memory, or in aviv.backend.data when set. */
	public static Backend start(int port) throws Exception {
		return start(port, System.getProperty("aviv.backend.data"));
	}

	private static Backend start(int port, String data) throws Exception {
		File dir = data == null ? null : new File(data);
		if (dir != null) {
			dir.mkdirs();
		}
		Backend b = new Backend(dir);
		b.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
		b.executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "backend-stand-in");
			t.setDaemon(true);
			return t;
		});
		b.server.setExecutor(b.executor);
		b.server.createContext("/", b::handle);
		b.server.start();
		return b;
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	/** The OTP last issued to this mobile number (registration or login), or null: what the SMS would carry. */
	public synchronized String otp(String mobile) {
		Registration r = state.registrations.get(mobile);
		return state.loginOtps.getOrDefault(mobile, r == null ? null : r.otp);
	}

	/** The session id of this mobile number's latest login (/registration/login), or null. */
	public synchronized String session(String mobile) {
		return state.sessions.get(mobile);
	}

	/** The calls as recorded (/customer/oncall, /customer/endcall): caller, receiver, start, end. */
	public synchronized String calls() {
		return gson.toJson(state.calls);
	}

	/** The text of the last SMS sent to this number (reply with SMS), or null: what the phone there would receive. */
	public synchronized String sms(String to) {
		for (int i = state.sms.size() - 1; i >= 0; i--) {
			if (state.sms.get(i).get("to").getAsString().equals(to)) return state.sms.get(i).get("text").getAsString();
		}
		return null;
	}

	private void handle(HttpExchange ex) {
		try {
			String path = ex.getRequestURI().getPath();
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String host = ex.getRequestHeaders().getFirst("Host");
			String base = "http://" + (host != null ? host : "127.0.0.1:" + port());
			Object reply;
			synchronized (this) {
				reply = route(ex.getRequestMethod(), path, parse(body), base);
				save();
			}
			System.err.println("backend: " + ex.getRequestMethod() + " " + path + " -> "
					+ (reply instanceof JsonObject ? ((JsonObject) reply).get("code") : reply == null ? "404" : "bytes"));
			byte[] out;
			String type = "application/json; charset=utf-8";
			int status = 200;
			if (reply instanceof byte[]) {
				out = (byte[]) reply;
				type = path.endsWith("/apk") ? "application/vnd.android.package-archive" : "image/jpeg";
			} else {
				if (reply == null) {
					status = 404;
					reply = r(false, 404, "Not found: " + path);
				}
				out = reply.toString().getBytes(StandardCharsets.UTF_8);
			}
			ex.getResponseHeaders().set("Content-Type", type);
			ex.sendResponseHeaders(status, out.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(out);
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				byte[] out = r(false, 600, "Server error: " + e).toString().getBytes(StandardCharsets.UTF_8);
				ex.sendResponseHeaders(500, out.length);
				ex.getResponseBody().write(out);
			} catch (Exception ignored) {
			}
		} finally {
			ex.close();
		}
	}

	private Object route(String method, String path, JsonElement body, String base) throws Exception {
		JsonObject b = body != null && body.isJsonObject() ? body.getAsJsonObject() : new JsonObject();
		String arg = path.substring(path.lastIndexOf('/') + 1).trim();
		if (path.startsWith("/appconfiguration/")) return appConfiguration(arg);
		if (path.equals("/registration/verifymobilenumber")) return verifyMobileNumber(b);
		if (path.equals("/registration/verifyotp")) return verifyOtp(b);
		if (path.equals("/registration/customer")) return createCustomer(b);
		if (path.equals("/registration/login")) return login(b);
		if (path.startsWith("/registration/login/sendotp/")) return sendLoginOtp(arg);
		if (path.equals("/registration/otplogin")) return otpLogin(b);
		if (path.startsWith("/deviceDetails/adddeviceDetails/")) {
			b.addProperty("time", System.currentTimeMillis());
			state.devices.put(arg, b);
			return r(true, 1901, "Device details saved");
		}
		if (path.startsWith("/contentsetting/")) {
			String html = PAGES.get(arg);
			if (html == null) return r(false, 2405, "No such content");
			JsonObject content = new JsonObject();
			content.addProperty("content", html);
			return with(r(true, 2404, "Content"), content);
		}
		if (path.startsWith("/customer/getupdatebalance/")) {
			Customer c = state.customers.get(arg);
			if (c == null) return notCustomer(arg);
			JsonObject o = r(true, 1701, "Balance");
			o.addProperty("balance", String.format("%.2f", c.balance));
			o.addProperty("currencyCode", c.currencyCode);
			return o;
		}
		if (path.startsWith("/customer/profile/")) {
			Customer c = state.customers.get(arg);
			if (c == null) return notCustomer(arg);
			JsonObject content = new JsonObject();
			content.addProperty("firstName", c.firstName);
			content.addProperty("lastName", c.lastName);
			content.addProperty("emailId", c.emailId);
			content.addProperty("mobileNumber", c.mobileNumber);
			content.addProperty("joyStatus", c.joyStatus);
			return with(r(true, 1703, "Profile"), content);
		}
		if (path.equals("/customer/update")) {
			Customer c = state.customers.get(str(b, "mobileNumber"));
			if (c == null) return notCustomer(str(b, "mobileNumber"));
			c.firstName = or(str(b, "firstName"), c.firstName);
			c.lastName = or(str(b, "lastName"), c.lastName);
			c.joyStatus = or(str(b, "joyStatus"), c.joyStatus);
			return r(true, 1701, "Profile updated");
		}
		if (path.startsWith("/customer/uploadpic/")) {
			Customer c = state.customers.get(arg);
			if (c == null) return notCustomer(arg);
			String pic = picture(str(b, "content"));
			if (pic == null) return r(false, 1708, "No picture in the request");
			c.picture = pic;
			return r(true, 1706, "Profile picture uploaded");
		}
		if (path.startsWith("/customer/deletepic/")) {
			Customer c = state.customers.get(arg);
			if (c == null) return notCustomer(arg);
			c.picture = null;
			return r(true, 1707, "Profile picture deleted");
		}
		if (path.startsWith("/customer/pic/")) {
			Customer c = find(arg);
			return c == null || c.picture == null ? null : Base64.getDecoder().decode(c.picture);
		}
		if (path.equals("/customer/oncall")) return onCall(b, base);
		if (path.startsWith("/customer/details/")) return details(arg);
		if (path.equals("/customer/replywithsms")) return replyWithSms(b);
		if (path.equals("/customer/endcall")) return endCall(b);
		if (path.startsWith("/contact/")) return contacts(arg, body);
		if (path.equals("/purchase/new")) {
			Customer c = state.customers.get(str(b, "mobileNumber"));
			if (c == null) return notCustomer(str(b, "mobileNumber"));
			String id = "P" + System.currentTimeMillis() + random.nextInt(1000);
			b.addProperty("state", "initiated");
			b.addProperty("time", System.currentTimeMillis());
			state.purchases.put(id, b);
			JsonObject content = new JsonObject();
			content.addProperty("purchaseId", id);
			return with(r(true, 1801, "Purchase initiated"), content);
		}
		if (path.equals("/purchase/response")) {
			JsonObject p = state.purchases.get(str(b, "purchaseId"));
			if (p == null) return r(false, 1803, "Unknown purchase");
			// No store to confirm the payment with, so the report is kept and nothing is credited.
			p.add("storeResponse", b);
			p.addProperty("state", "reported, not confirmed");
			return r(true, 1802, "Purchase recorded");
		}
		if (path.equals("/version/android")) {
			JsonObject content = new JsonObject();
			content.addProperty("versionCode", Integer.getInteger("aviv.backend.versionCode", 1));
			content.addProperty("versionName", System.getProperty("aviv.backend.versionName", "1.0"));
			content.addProperty("apkURL", base + "/version/android/apk");
			return with(r(true, 2229, "Latest version"), content);
		}
		if (path.equals("/version/android/apk")) {
			String apk = System.getProperty("aviv.backend.apk");
			return apk != null && new File(apk).isFile() ? Files.readAllBytes(new File(apk).toPath()) : null;
		}
		return null;
	}

	private JsonObject appConfiguration(String mobile) {
		JsonObject o = r(true, 611, "App Configurations");
		if (!mobile.matches("\\d{4,15}")) {
			o.addProperty("status", false);
			o.addProperty("code", 607);
			return o;
		}
		JsonObject content = new JsonObject();
		content.addProperty("ejabberdHost", b64(System.getProperty("aviv.xmpp.host", "127.0.0.1")));
		content.addProperty("ejabberdPort", Integer.getInteger("aviv.xmpp.port", 5222));
		content.addProperty("ejabberdPassword", b64(secret("xmpp:" + mobile)));
		content.addProperty("ejabberdServiceName", b64(System.getProperty("aviv.xmpp.service", "localhost")));
		content.addProperty("sipAccountId", mobile);
		content.addProperty("sipAddress", b64(System.getProperty("aviv.sip.host", "127.0.0.1")));
		content.addProperty("sipPort", Integer.getInteger("aviv.sip.port", 5060));
		content.addProperty("sipPassword", b64(secret("sip:" + mobile)));
		return with(o, content);
	}

	private JsonObject verifyMobileNumber(JsonObject b) {
		String mobile = str(b, "mobileNumber");
		String cc = digits(str(b, "countryCode"));
		if (cc.isEmpty()) return r(false, 1003, "Country code is required");
		if (mobile == null || mobile.trim().isEmpty()) return r(false, 1001, "Mobile number is required");
		mobile = mobile.trim();
		if (!mobile.matches("\\d{4,15}")) return r(false, 607, "Invalid mobile number");
		String device = str(b, "deviceId");
		Customer c = state.customers.get(mobile);
		if (c != null) {
			if (device != null && device.equals(c.deviceId)) {
				issueLoginOtp(mobile);
				return r(true, 2001, "OTP sent for login");
			}
			state.loginDevices.put(mobile, device);
			return r(true, 1005, "This number is registered on another device; confirm to get a login OTP");
		}
		Registration reg = new Registration();
		reg.mobileNumber = mobile;
		reg.countryCode = cc;
		reg.country = str(b, "country");
		reg.deviceId = device;
		reg.otp = newOtp(mobile);
		state.registrations.put(mobile, reg);
		return r(true, 2000, "OTP sent");
	}

	private JsonObject verifyOtp(JsonObject b) {
		Registration reg = state.registrations.get(str(b, "mobileNumber"));
		String otp = str(b, "otp");
		if (reg == null || reg.otp == null) return r(false, 1011, "No OTP was sent to this number");
		if (otp == null || !otp.trim().equals(reg.otp)) return r(false, 1010, "Invalid OTP");
		reg.verified = true;
		reg.otp = null;
		return r(true, 1009, "OTP verified");
	}

	private JsonObject createCustomer(JsonObject b) {
		String mobile = or(str(b, "mobileNumber"), "").trim();
		Registration reg = state.registrations.get(mobile);
		String cc = digits(str(b, "countryCode"));
		if (reg == null || !reg.verified || !(cc.isEmpty() || cc.equals(reg.countryCode))) {
			return r(false, 1012, "Mobile number is not verified");
		}
		Customer c = new Customer();
		c.firstName = str(b, "firstName");
		c.lastName = str(b, "lastName");
		c.emailId = str(b, "emailId");
		c.mobileNumber = mobile;
		c.countryCode = reg.countryCode;
		c.country = or(str(b, "country"), reg.country);
		c.deviceId = or(str(b, "deviceId"), reg.deviceId);
		c.timeZoneId = str(b, "timeZoneId");
		c.joyStatus = str(b, "joyStatus");
		c.picture = picture(str(b, "image"));
		c.currencyCode = System.getProperty("aviv.backend.currency", "INR");
		c.created = System.currentTimeMillis();
		state.customers.put(mobile, c);
		state.registrations.remove(mobile);
		chatAccount(c.number(), secret("xmpp:" + mobile));
		return r(true, 1013, "Customer created");
	}

	private JsonObject login(JsonObject b) {
		String login = str(b, "login");
		if (login != null && state.customers.containsKey(login) && secret("sip:" + login).equals(str(b, "password"))) {
			String id = Long.toHexString(random.nextLong());
			state.sessions.put(login, id);
			JsonObject session = new JsonObject();
			session.addProperty("session_id", id);
			return with(r(true, 605, "Login successful"), session);
		}
		return r(false, 604, "Invalid credentials");
	}

	private JsonObject sendLoginOtp(String mobile) {
		if (!state.customers.containsKey(mobile)) return notCustomer(mobile);
		issueLoginOtp(mobile);
		return r(true, 2001, "OTP sent for login");
	}

	private JsonObject otpLogin(JsonObject b) {
		String login = str(b, "login");
		Customer c = login == null ? null : state.customers.get(login);
		if (c == null) return r(false, 604, "Invalid credentials");
		String otp = state.loginOtps.get(login);
		if (otp == null) return r(false, 611, "No OTP was sent; ask for one");
		if (!otp.equals(or(str(b, "password"), "").trim())) return r(false, 604, "Invalid OTP");
		state.loginOtps.remove(login);
		if (state.loginDevices.containsKey(login)) {
			c.deviceId = state.loginDevices.remove(login);
		}
		return r(true, 605, "Login successful");
	}

	private JsonObject onCall(JsonObject b, String base) {
		Customer caller = state.customers.get(str(b, "callerNumber"));
		Customer callee = find(str(b, "receiverNumber"));
		JsonObject o;
		if (caller == null) {
			o = r(false, 1705, "The caller is not a registered customer");
		} else if (callee == null) {
			o = r(false, 1704, str(b, "receiverNumber") + " is not a Joy customer");
		} else {
			o = r(true, 1700, "Call allowed");
			JsonObject call = new JsonObject();
			call.addProperty("caller", caller.number());
			call.addProperty("receiver", callee.number());
			call.addProperty("bandWidth", str(b, "bandWidth"));
			call.addProperty("bandWidthType", str(b, "bandWidthType"));
			call.addProperty("start", System.currentTimeMillis());
			state.calls.add(call);
		}
		o.addProperty("callReceivedBy", callee == null ? "" : callee.number());
		boolean pic = callee != null && callee.picture != null;
		o.addProperty("isProfilePicUploaded", String.valueOf(pic));
		String url = pic ? base + "/customer/pic/" + callee.number() : "";
		for (String k : new String[] {"originalimagelocation", "_48x48", "_150x150", "_250x250"}) {
			o.addProperty(k, url);
		}
		o.addProperty("codec", "PCMU");
		return o;
	}

	private JsonObject details(String number) {
		String[] n = split(number, null);
		if (n[0].isEmpty()) return r(false, 1711, "Unknown country for " + number);
		JsonObject o = r(true, 1712, "Call rate");
		o.addProperty("callrate", find(number) != null ? "0.00" : System.getProperty("aviv.backend.callrate", "0.00"));
		o.addProperty("currency", System.getProperty("aviv.backend.currency", "INR"));
		o.addProperty("flagUrl", "null");
		return o;
	}

	private JsonObject replyWithSms(JsonObject b) {
		String sender = str(b, "sender"), receiver = str(b, "receiver");
		if (sender == null || receiver == null) return r(false, 1714, "Sender and receiver are required");
		Customer me = find(receiver);
		String text = (me != null ? me.firstName + " " + me.lastName : receiver) + " can't take your call now and will call you back.";
		JsonObject m = new JsonObject();
		m.addProperty("to", sender);
		m.addProperty("from", receiver);
		m.addProperty("text", text);
		m.addProperty("time", System.currentTimeMillis());
		state.sms.add(m);
		System.out.println("SMS " + sender + " " + text);
		return r(true, 1713, "SMS sent");
	}

	private JsonObject endCall(JsonObject b) {
		Customer caller = find(str(b, "callerNumber")), callee = find(str(b, "receiverNumber"));
		String from = caller != null ? caller.number() : str(b, "callerNumber");
		String to = callee != null ? callee.number() : str(b, "receiverNumber");
		JsonObject call = null;
		for (int i = state.calls.size() - 1; i >= 0 && call == null; i--) {
			JsonObject c = state.calls.get(i);
			String x = c.get("caller").getAsString(), y = c.get("receiver").getAsString();
			if (!c.has("end") && ((x.equals(from) && y.equals(to)) || (x.equals(to) && y.equals(from)))) {
				call = c;
			}
		}
		if (call == null) {
			call = new JsonObject();
			call.addProperty("caller", from);
			call.addProperty("receiver", to);
			state.calls.add(call);
		}
		call.addProperty("end", System.currentTimeMillis());
		call.addProperty("endBandWidth", str(b, "bandWidth") + " " + str(b, "bandWidthType"));
		return r(true, 1710, "Call ended");
	}

	private JsonObject contacts(String mobile, JsonElement body) {
		Customer owner = state.customers.get(mobile);
		Registration reg = state.registrations.get(mobile);
		String ownerCc = owner != null ? owner.countryCode : reg != null ? reg.countryCode : null;
		JsonArray in = body != null && body.isJsonArray() ? body.getAsJsonArray() : new JsonArray();
		state.contacts.put(mobile, in);
		JsonArray out = new JsonArray();
		for (JsonElement e : in) {
			if (!e.isJsonObject()) continue;
			JsonObject contact = e.getAsJsonObject();
			JsonArray numbers = new JsonArray();
			String primary = null, first = null;
			JsonArray given = contact.has("contacts") && contact.get("contacts").isJsonArray() ? contact.getAsJsonArray("contacts") : new JsonArray();
			for (JsonElement ne : given) {
				String raw = ne.isJsonObject() ? str(ne.getAsJsonObject(), "rawNumber") : null;
				if (raw == null) continue;
				String[] n = split(raw, ownerCc);
				Customer c = match(n[0], n[1]);
				JsonObject num = new JsonObject();
				num.addProperty("rawNumber", raw);
				num.addProperty("countryCode", n[0]);
				num.addProperty("mobileNumber", n[1]);
				num.addProperty("numberType", c != null ? "MOBILE" : "UNKNOWN");
				num.addProperty("isValid", !n[0].isEmpty() && n[1].length() >= 4 && n[0].length() + n[1].length() <= 15);
				num.addProperty("isVivaTalkCustomer", c != null);
				numbers.add(num);
				first = first == null ? raw : first;
				primary = primary == null && c != null ? raw : primary;
			}
			JsonObject o = new JsonObject();
			o.addProperty("name", or(str(contact, "name"), " "));
			o.addProperty("primaryNumber", primary != null ? primary : or(first, ""));
			o.addProperty("haveJoy", primary != null);
			o.add("contacts", numbers);
			out.add(o);
		}
		JsonObject o = r(true, 2501, "Contacts");
		o.add("content", out);
		return o;
	}

	// ---- numbers ----

	/** Country code and national number of a dialled number: "+"/"00" numbers by their ITU prefix, others as a customer's full number or in ownerCc. */
	private String[] split(String raw, String ownerCc) {
		String s = raw == null ? "" : raw.trim();
		String d = digits(s);
		if (s.startsWith("+") || s.startsWith("00")) {
			d = s.startsWith("00") ? d.substring(2) : d;
			String cc = d.isEmpty() ? "" : "17".indexOf(d.charAt(0)) >= 0 ? d.substring(0, 1)
					: d.length() >= 2 && CC2.contains(" " + d.substring(0, 2) + " ") ? d.substring(0, 2) : d.length() >= 3 ? d.substring(0, 3) : "";
			return new String[] {cc, d.substring(cc.length())};
		}
		for (Customer c : state.customers.values()) {
			if (c.number().equals(d)) return new String[] {c.countryCode, c.mobileNumber};
		}
		return new String[] {ownerCc == null ? "" : ownerCc, d.replaceFirst("^0+", "")};
	}

	private Customer match(String cc, String national) {
		for (Customer c : state.customers.values()) {
			if (c.countryCode.equals(cc) && c.mobileNumber.replaceFirst("^0+", "").equals(national.replaceFirst("^0+", ""))) return c;
		}
		return null;
	}

	/** The customer of a number given as mobile number, country code + mobile number, or "+"/"00" and both. */
	private Customer find(String number) {
		if (number == null) return null;
		number = number.trim();
		boolean intl = number.startsWith("+") || number.startsWith("00");
		Customer c = intl ? null : state.customers.get(digits(number));
		if (c != null) return c;
		String[] n = split(number, null);
		return n[0].isEmpty() ? null : match(n[0], n[1]);
	}

	// ---- helpers ----

	private void issueLoginOtp(String mobile) {
		state.loginOtps.put(mobile, newOtp(mobile));
	}

	private String newOtp(String mobile) {
		String otp = String.valueOf(1000 + random.nextInt(9000));
		System.out.println("OTP " + mobile + " " + otp);
		System.out.flush();
		return otp;
	}

	private String secret(String key) {
		return state.secrets.computeIfAbsent(key, k -> {
			byte[] b = new byte[9];
			random.nextBytes(b);
			return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
		});
	}

	private void chatAccount(String user, String password) {
		String cfg = System.getProperty("aviv.prosody.config");
		String service = System.getProperty("aviv.xmpp.service", "localhost");
		if (cfg == null) {
			System.out.println("backend: aviv.prosody.config unset, no chat account made for " + user);
			return;
		}
		try {
			Process p = new ProcessBuilder("prosodyctl", "--config", cfg, "register", user, service, password).redirectErrorStream(true).start();
			String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
			boolean done = p.waitFor(30, TimeUnit.SECONDS) && p.exitValue() == 0;
			System.out.println("backend: chat account " + user + "@" + service + (done ? " made" : " NOT made: " + out));
		} catch (Exception e) {
			System.out.println("backend: chat account " + user + " NOT made: " + e);
		}
	}

	private void save() throws Exception {
		if (store != null) {
			Files.writeString(store.toPath(), gson.toJson(state));
		}
	}

	private static String picture(String b64) {
		if (b64 == null || b64.trim().isEmpty()) return null;
		try {
			return Base64.getEncoder().encodeToString(Base64.getMimeDecoder().decode(b64));
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	private static JsonElement parse(String body) {
		try {
			return body.trim().isEmpty() ? null : JsonParser.parseString(body);
		} catch (Exception e) {
			return null;
		}
	}

	private static JsonObject r(boolean status, int code, String response) {
		JsonObject o = new JsonObject();
		o.addProperty("status", status);
		o.addProperty("code", code);
		o.addProperty("response", response);
		return o;
	}

	private static JsonObject with(JsonObject o, JsonObject content) {
		o.add("content", content);
		return o;
	}

	private static JsonObject notCustomer(String number) {
		return r(false, 1704, number + " is not a registered customer");
	}

	private static String str(JsonObject o, String k) {
		JsonElement e = o.get(k);
		return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
	}

	private static String or(String a, String b) {
		return a != null ? a : b;
	}

	private static String digits(String s) {
		return s == null ? "" : s.replaceAll("\\D", "");
	}

	private static String b64(String s) {
		return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
	}

	private static String page(String title, String text) {
		return "<html><head><meta name=\"viewport\" content=\"width=device-width\"><title>" + title + "</title></head><body><h2>"
				+ title + "</h2><p>" + text + "</p></body></html>";
	}
}
