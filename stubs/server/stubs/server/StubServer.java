// Stands in for the time-clock company's server: its mobile API (POST https://<host>/apimobile/<endpoint>,
// form fields "sessionkey" and "data", JSON replies {status, msg, data}), kept in memory and seeded from
// stubs/server/seed.json. Used by the tests and by the start command.
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Times are the server machine's local wall clock; "ts"-like values are those wall-clock times as
 * epoch seconds (read back by the app as GMT). Status codes: 0 success, 1 login failed or session
 * unknown, 2 account locked, 3 request refused (msg says why).
 */
public class StubServer {

    /**
     * Only ok() sends SUCCESS, together with a data member; each failing reply is built by fail()
     * with one of the other three codes and a msg, and carries no data.
     */
    static final int SUCCESS = 0, LOGIN_FAILED = 1, ACCOUNT_LOCKED = 2, FAILED = 3;
    static final String NO_PERMISSION = "You have no permission for the selected operation";
    /**
     * DAY formats reply days and parses addNewEntry's dateStr, REQUEST_DAY parses report ranges,
     * and HM formats reply times; H_M reads the app's times and accepts unpadded input, so both
     * "7:5" and "07:05" give 07:05.
     */
    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd/MM/yyyy");
    static final DateTimeFormatter REQUEST_DAY = DateTimeFormatter.ofPattern("dd-MM-yyyy");
    static final DateTimeFormatter HM = DateTimeFormatter.ofPattern("HH:mm");
    static final DateTimeFormatter H_M = DateTimeFormatter.ofPattern("H:m");

    /**
     * workMonthStart and the company's name and id reach only member users; see employee().
     */
    static class Company { String id = "", name = ""; int workMonthStart = 1; }

    /**
     * Filled by Gson from seed.json, which skips the transient fields, so a seed cannot mark a
     * user as member or social; the constructor sets member for every seeded user instead.
     */
    static class User {
        long id;
        String email, password, firstName = "", lastName = "";
        boolean moderator, locked, mustGps, useTasks = true;
        List<Long> team = new ArrayList<>();
        /**
         * Extra profile values copied into the reply's details; its departmentId also picks which
         * questions the user is given.
         */
        JsonObject details = new JsonObject();
        transient boolean member;          // belongs to the company (seeded), not a self-registered private user
        transient String social = "";      // sign-in provider that created or linked the account
        /**
         * Trimmed, so a user with no last name gets "Ann" and not "Ann " with a trailing space.
         */
        String name() { return (firstName + " " + lastName).trim(); }
    }

    /**
     * Tasks and absence kinds are kept as raw JSON, but each needs a numeric "id", which the
     * constructor reads with getAsLong.
     */
    static class Seed { Company company; List<JsonObject> tasks, absences, questions; List<User> users; }

    /** A shift (tid 0) or a task entry: two punches, each with its own id (0 = that side not set). */
    static class Entry {
        /**
         * tid is 0 for a shift and a task id for a task entry; user is the owner's id.
         */
        long inId, outId, user, tid;
        /**
         * The day the entry is filed under; it does not move when the check-out falls after
         * midnight (see setSide).
         */
        LocalDate day;
        LocalDateTime in, out;
        String comment = "", inLocation = "", outLocation = "";
        /**
         * Entries are ordered by check-in, or by check-out when only that side is set; key is null
         * only when neither side is set.
         */
        LocalDateTime key() { return in != null ? in : out; }
    }

    /**
     * checkinId 0 ties the document to its day rather than to a shift; size counts the uploaded
     * bytes.
     */
    static class Document { long id, user, checkinId; LocalDate day; String name; int size; }

    private final HttpsServer server;
    /**
     * Daemon threads, so a JVM whose caller never calls stop() can still exit.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "stub-server");
        t.setDaemon(true);
        return t;
    });
    /**
     * serializeNulls keeps null members such as "mts" or an unset "coutId" in the JSON as null
     * instead of dropping them.
     */
    private final Gson gson = new GsonBuilder().serializeNulls().create();
    /**
     * Wall-clock times are read in this zone; "uts" values are converted with it, while "ts"-like
     * values are not (see seconds()).
     */
    private final ZoneId zone = ZoneId.systemDefault();

    private final Company company;
    /**
     * All mutable state below is touched only inside dispatch, which handle() runs under this
     * object's monitor, or by the synchronized accessors, so the executor's threads never change
     * it concurrently.
     */
    private final Map<Long, User> users = new LinkedHashMap<>();
    private final Map<Long, JsonObject> tasks = new LinkedHashMap<>();
    private final Map<Long, JsonObject> absenceKinds = new LinkedHashMap<>();
    private final List<JsonObject> questions;
    /**
     * Session key to user id; kept only in memory, so a new StubServer starts with no sessions and
     * every client must log in again.
     */
    private final Map<String, Long> sessions = new HashMap<>();
    private final List<Entry> shifts = new ArrayList<>();
    private final List<Entry> taskEntries = new ArrayList<>();
    private final Map<String, Long> absences = new HashMap<>();          // userId|yyyy-MM-dd -> absence kind
    private final List<JsonObject> answers = new ArrayList<>();
    private final List<Document> documents = new ArrayList<>();
    private final List<String[]> outbox = new ArrayList<>();             // mails sent: to, subject, body
    /**
     * Punch ids and document ids all come from this one counter, so no shift, task entry and
     * document share an id, and find() can look an entry up by either of its punch ids.
     */
    private long nextId = 9001;

    /**
     * Order matters: the seed is loaded first, then TLS is set up, then the server is bound, so a
     * missing seed or keystore file fails the constructor with an exception before any port is
     * taken.
     */
    public StubServer(int port, Path seedFile) throws Exception {
        Seed seed = gson.fromJson(new String(Files.readAllBytes(seedFile), StandardCharsets.UTF_8), Seed.class);
        company = seed.company;
        for (JsonObject t : seed.tasks) tasks.put(t.get("id").getAsLong(), t);
        for (JsonObject a : seed.absences) absenceKinds.put(a.get("id").getAsLong(), a);
        questions = seed.questions;
        for (User u : seed.users) {
            u.member = true;
            users.put(u.id, u);
        }

        // The keystore path comes from the stubs.keystore property and must exist before
        // construction; the same password opens the store and its key.
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get(System.getProperty("stubs.keystore", "target/stub-server.p12")))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        // Only key managers are given; null trust managers and random source make JSSE use its
        // defaults.
        ssl.init(kmf.getKeyManagers(), null, null);

        // Bound to loopback only; port 0 lets the system pick a free port, which port() then
        // reports, and a backlog of 0 means the system default.
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(executor);
        // A single context serves every endpoint; the path after "/apimobile/" picks the operation
        // in dispatch.
        server.createContext("/apimobile/", this::handle);
    }

    public void start() { server.start(); }

    /**
     * Reports the bound port, so it gives the real number even when the constructor was passed 0.
     */
    public int port() { return server.getAddress().getPort(); }

    /** The answers saved by /answers, for the tests (the app has no endpoint that reads them back). */
    public synchronized List<JsonObject> answers() { return new ArrayList<>(answers); }
    /** The mails sent so far (to, subject, body), for tests. */
    public synchronized List<String[]> outbox() { return new ArrayList<>(outbox); }

    /**
     * stop(0) does not wait for exchanges in progress, and shutdownNow interrupts the handler
     * threads.
     */
    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** args: port [seedFile]. Runs until "stop" is typed or stdin closes. */
    public static void main(String[] args) throws Exception {
        // Without arguments the port is 0, so a free port is chosen and printed below.
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        Path seed = args.length > 1 ? Paths.get(args[1])
                : Paths.get(System.getProperty("stubs.dir", "stubs"), "server", "seed.json");
        StubServer stub = new StubServer(port, seed);
        stub.start();
        System.out.println("stub server listening on https://127.0.0.1:" + stub.port() + "/apimobile/");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        // Reads and discards stdin lines; only a line that trims to "stop", or the end of input,
        // leaves the loop.
        while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
        }
        stub.stop();
    }

    // ---- HTTP ----

    private void handle(HttpExchange exchange) throws IOException {
        // Every outcome is sent as HTTP 200; success or failure is carried only in the JSON
        // "status".
        Map<String, Object> reply;
        try (InputStream in = exchange.getRequestBody()) {
            // A non-POST request still gets its body drained and closed by the try block, then a
            // FAILED reply.
            if (!"POST".equals(exchange.getRequestMethod())) {
                reply = fail(FAILED, "Only POST is accepted");
            } else {
                String endpoint = exchange.getRequestURI().getPath().substring("/apimobile/".length());
                Map<String, String> form = new HashMap<>();
                Document upload = null;
                String type = exchange.getRequestHeaders().getFirst("Content-Type");
                // The whole body is read before parsing, because the multipart path needs it as
                // one byte array.
                byte[] body = in.readAllBytes();
                if (type != null && type.startsWith("multipart/form-data")) {
                    upload = readMultipart(type, body, form);
                } else {
                    // URL-encoded form: pairs without '=' or with an empty name are skipped, and
                    // "a=b=c" gives key "a" the value "b=c"; URLDecoder also turns '+' into a
                    // space.
                    for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
                        int eq = pair.indexOf('=');
                        if (eq > 0) {
                            form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                        }
                    }
                }
                // Parsing runs outside the lock; only the state-changing dispatch is serialized.
                synchronized (this) {
                    reply = dispatch(endpoint, form, upload);
                }
            }
        } catch (RuntimeException e) {
            reply = fail(FAILED, "The request could not be read: " + e.getMessage());
        }
        byte[] out = gson.toJson(reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    /** Text parts go into form; the first file part is returned as an unsaved Document. */
    private static Document readMultipart(String type, byte[] body, Map<String, String> form) {
        // Without a boundary in the Content-Type, null is returned and form stays empty, so
        // dispatch finds no sessionkey and answers with the expired-session reply for any endpoint
        // that needs one.
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
        if (!b.find()) return null;
        // ISO-8859-1 maps each byte to one char, so binary file bytes survive splitting and
        // content.length() equals the byte count.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        Document file = null;
        // The preamble and the closing "--" piece have no blank line after headers, so the split <
        // 0 check below drops them.
        for (String part : text.split(Pattern.quote("--" + b.group(1)))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) continue;
            String headers = part.substring(0, split);
            String content = part.substring(split + 4);
            // Drops the CRLF that precedes the next boundary, which belongs to the delimiter, not
            // the content.
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            // The leading ';' keeps "filename=" from matching as a name; file parts are checked
            // first anyway.
            Matcher name = Pattern.compile(";\\s*name=\"([^\"]*)\"").matcher(headers);
            Matcher fileName = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            if (fileName.find()) {
                if (file == null) {
                    file = new Document();
                    // Only the last path segment is kept, so "dir/report.pdf" is stored as
                    // "report.pdf"; later file parts are ignored.
                    file.name = Paths.get(fileName.group(1)).getFileName().toString();
                    file.size = content.length();
                }
            } else if (name.find()) {
                // Text fields are turned back into their bytes and decoded as UTF-8, undoing the
                // ISO-8859-1 reading above.
                form.put(name.group(1), new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8).trim());
            }
        }
        return file;
    }

    // ---- endpoints ----

    private Map<String, Object> dispatch(String endpoint, Map<String, String> form, Document upload) {
        // A missing or empty "data" gives an empty object; a JSON array is passed on whole for
        // /answers while d becomes an empty object.
        String data = form.get("data");
        JsonElement parsed = data == null || data.isEmpty() ? new JsonObject() : JsonParser.parseString(data);
        JsonObject d = parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject();
        // Only these four operations run without a session.
        switch (endpoint) {
            case "userLogin": return userLogin(d);
            case "socialLogin": return socialLogin(d);
            case "addPrivateUser": return addPrivateUser(d);
            case "forgotPassword": return forgotPassword(d);
        }
        // A request without "sessionkey" looks up null, which HashMap allows and finds nothing
        // for, so it gets LOGIN_FAILED like an unknown key.
        Long userId = sessions.get(form.get("sessionkey"));
        if (userId == null) {
            return fail(LOGIN_FAILED, "Your session has expired. Please log in again.");
        }
        User u = users.get(userId);
        switch (endpoint) {
            case "getUserDetails": return ok(employee(u, form.get("sessionkey"), true));
            // Removes only this key; other sessions of the same user stay valid.
            case "logout":
                sessions.remove(form.get("sessionkey"));
                return ok(null);
            case "updateUserPassword": return updateUserPassword(u, d);
            case "updateUserDetails": return updateUserDetails(u, d);
            case "checkin": return checkin(u, d);
            case "checkout": return checkout(u, d);
            case "questions": return ok(questionsFor(u, null));
            case "answers": return saveAnswers(u, parsed);
            case "timeEntries": return timeEntries(u);
            case "updateComment": return updateComment(u, d);
            case "addCheckByModerator": return addCheckByModerator(u, d);
            case "absence": return ok(u.member ? new ArrayList<>(absenceKinds.values()) : new ArrayList<>());
            case "setAbsence": return setAbsence(u, d);
            case "updateAbsence": return updateAbsence(u, d);
            case "sendEmailReport": return sendEmailReport(u, d);
            case "userReport": return userReport(u, d);
            case "addNewEntry": return addNewEntry(u, d, 0);
            case "updateEntry": return updateEntry(u, d);
            case "addDocument": return addDocument(u, d, upload);
            case "removeDocument": return removeDocument(u, d);
        }
        // Checked after the general operations, so a non-member, or a member with useTasks off,
        // gets NO_PERMISSION both for task operations and for unknown endpoint names.
        if (!u.member || !u.useTasks) {
            return fail(FAILED, NO_PERMISSION);
        }
        switch (endpoint) {
            case "listTasks": return ok(new ArrayList<>(tasks.values()));
            case "tasks": return fetchTasks(u);
            case "taskCheckin": return taskCheckin(u, d, form.get("id"));
            case "taskCheckout": return taskCheckout(u, d);
            case "userTaskReport": return userTaskReport(u, d);
            // addNewTask shares addNewEntry with the task id taken from the data.
            case "addNewTask": return addNewEntry(u, d, lng(d, "tid"));
            case "updateTaskEntry": return updateTaskEntry(u, d, false);
            case "updateTaskName": return updateTaskEntry(u, d, true);
            case "updateTaskComment": return updateTaskComment(u, d);
        }
        return fail(FAILED, "Unknown operation: " + endpoint);
    }

    private Map<String, Object> userLogin(JsonObject d) {
        User u = byEmail(str(d, "email"));
        // A user created by socialLogin has a null password and can never pass here until
        // updateUserPassword gives one.
        if (u == null || u.password == null || !u.password.equals(str(d, "password"))) {
            return fail(LOGIN_FAILED, "Wrong email or password");
        }
        return login(u);
    }

    /**
     * The lock check comes before any session is made, so a locked user gets ACCOUNT_LOCKED and no
     * key; each successful login adds a new 32-hex-character key.
     */
    private Map<String, Object> login(User u) {
        if (u.locked) {
            return fail(ACCOUNT_LOCKED, "Your account is locked. Please contact your manager.");
        }
        String key = UUID.randomUUID().toString().replace("-", "");
        sessions.put(key, u.id);
        return ok(employee(u, key, true));
    }

    /**
     * An existing account is matched by email and keeps its password; otherwise a new non-member
     * user without a password is created from the names given.
     */
    private Map<String, Object> socialLogin(JsonObject d) {
        String email = str(d, "email"), type = str(d, "type");
        // Only these three provider names are accepted; id and email must be non-empty.
        if (isEmpty(str(d, "id")) || isEmpty(email) || !List.of("facebook", "google", "microsoft").contains(type)) {
            return fail(LOGIN_FAILED, "The sign-in could not be confirmed");
        }
        User u = byEmail(email);
        if (u == null) {
            u = newUser(email, null, str(d, "first_name"), str(d, "last_name"));
        }
        // Records the latest provider used, replacing an earlier one.
        u.social = type;
        return login(u);
    }

    /**
     * Checks run in order: email shape, duplicate email, then password length of 6 or more; the
     * new user is not a member and no session is made, so the reply has no sessionkey and no team.
     */
    private Map<String, Object> addPrivateUser(JsonObject d) {
        String email = str(d, "email"), password = str(d, "password");
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return fail(FAILED, "Please enter a valid email address");
        }
        if (byEmail(email) != null) {
            return fail(FAILED, "This email is already registered");
        }
        if (password == null || password.length() < 6) {
            return fail(FAILED, "The password must be at least 6 characters long");
        }
        User u = newUser(email, password, str(d, "firstName"), str(d, "lastName"));
        return ok(employee(u, null, false));
    }

    private User newUser(String email, String password, String firstName, String lastName) {
        User u = new User();
        // One above the highest existing id, or 101 when there are no users; with seeded ids 101
        // and 102 the new user gets 103.
        u.id = users.keySet().stream().mapToLong(Long::longValue).max().orElse(100) + 1;
        u.email = email;
        u.password = password;
        u.firstName = firstName == null ? "" : firstName;
        u.lastName = lastName == null ? "" : lastName;
        users.put(u.id, u);
        return u;
    }

    /**
     * No account is changed; a mail with an 8-character random code is appended to the outbox,
     * which tests can read through outbox().
     */
    private Map<String, Object> forgotPassword(JsonObject d) {
        User u = byEmail(str(d, "email"));
        if (u == null) {
            return fail(FAILED, "No account was found for this email");
        }
        outbox.add(new String[]{u.email, "Password reset", "Use this code to reset your password: "
                + UUID.randomUUID().toString().substring(0, 8)});
        return ok(null, "A password reset link was sent to " + u.email);
    }

    private Map<String, Object> updateUserPassword(User u, JsonObject d) {
        // A missing userId reads as 0, which never equals a user's id, so the caller must name
        // itself; moderators cannot change others here.
        if (lng(d, "userId") != u.id) {
            return fail(FAILED, NO_PERMISSION);
        }
        // The old password is skipped when none is set, which lets a socially created account set
        // its first one.
        if (u.password != null && !u.password.equals(str(d, "oldPassword"))) {
            return fail(FAILED, "The current password is incorrect");
        }
        String password = str(d, "newPassword");
        if (password == null || password.length() < 6) {
            return fail(FAILED, "The password must be at least 6 characters long");
        }
        u.password = password;
        return ok(new LinkedHashMap<>(), "Your password was changed");
    }

    private Map<String, Object> updateUserDetails(User u, JsonObject d) {
        if (lng(d, "userId") != u.id) {
            return fail(FAILED, NO_PERMISSION);
        }
        String email = str(d, "email");
        // An empty or absent email keeps the current one; repeating the user's own address passes
        // because other == u.
        if (!isEmpty(email)) {
            User other = byEmail(email);
            if (other != null && other != u) {
                return fail(FAILED, "This email is already registered");
            }
            u.email = email;
        }
        // Absent or JSON-null names leave the old values; an empty string clears them.
        if (str(d, "firstName") != null) u.firstName = str(d, "firstName");
        if (str(d, "lastName") != null) u.lastName = str(d, "lastName");
        return ok(employee(u, null, false), "Your details were saved");
    }

    // ---- clock ----

    private Map<String, Object> checkin(User u, JsonObject d) {
        // One open shift at a time, judged by the user's latest shift only.
        Entry open = current(shifts, u);
        if (open != null) {
            return fail(FAILED, "You are already checked in since " + HM.format(open.in));
        }
        Entry e = punchIn(shifts, u, 0, d);
        Map<String, Object> reply = punch(e, false);
        // Tells the app whether start-of-shift questions ("1") exist for this user.
        reply.put("hasQuestions", !questionsFor(u, "1").isEmpty());
        return ok(reply);
    }

    private Map<String, Object> checkout(User u, JsonObject d) {
        // Closes only the latest shift, and only when it is still open.
        Entry e = current(shifts, u);
        if (e == null) {
            return fail(FAILED, "You are not checked in");
        }
        punchOut(e, d);
        Map<String, Object> reply = punch(e, true);
        reply.put("hasQuestions", !questionsFor(u, "0").isEmpty());
        return ok(reply);
    }

    private Entry punchIn(List<Entry> list, User u, long tid, JsonObject d) {
        Entry e = new Entry();
        e.inId = nextId++;
        e.user = u.id;
        e.tid = tid;
        // now() drops nanoseconds, so stored times are whole seconds and the entry's day is the
        // check-in's local date.
        e.in = now();
        e.day = e.in.toLocalDate();
        e.inLocation = location(d);
        list.add(e);
        return e;
    }

    private void punchOut(Entry e, JsonObject d) {
        e.outId = nextId++;
        e.out = now();
        e.outLocation = location(d);
    }

    private Map<String, Object> timeEntries(User u) {
        List<Map<String, Object>> result = new ArrayList<>();
        // Today's shifts, or the latest one when none is today; each set side becomes its own
        // SyncStatus, then all are sorted by "ts".
        for (Entry e : recent(shifts, u)) {
            if (e.in != null) result.add(punch(e, false));
            if (e.out != null) result.add(punch(e, true));
        }
        result.sort(Comparator.comparingLong(m -> (Long) m.get("ts")));
        return ok(result);
    }

    /** Questions for the user's department, for the start (atStart "1") or end ("0") of a shift, or all (null). */
    private List<JsonObject> questionsFor(User u, String atStart) {
        List<JsonObject> result = new ArrayList<>();
        String department = str(u.details, "departmentId");
        // Non-members get no questions at all.
        for (JsonObject q : u.member ? questions : new ArrayList<JsonObject>()) {
            JsonArray departments = q.getAsJsonArray("departments"), only = q.getAsJsonArray("users");
            // A question passes when not disabled, when its atStart matches (or all are wanted),
            // when its department list is empty or holds the user's department, and when its user
            // list is empty or holds the user's id; ids are compared as JSON string values.
            if (!"1".equals(str(q, "disabled")) && (atStart == null || atStart.equals(str(q, "atStart")))
                    && (departments == null || departments.isEmpty() || department != null && departments.contains(new JsonPrimitive(department)))
                    && (only == null || only.isEmpty() || only.contains(new JsonPrimitive(String.valueOf(u.id))))) {
                result.add(q);
            }
        }
        return result;
    }

    private Map<String, Object> saveAnswers(User u, JsonElement parsed) {
        if (!parsed.isJsonArray()) {
            return fail(FAILED, "No answers were sent");
        }
        // Every answer is checked before any is stored, so one bad answer leaves none saved; an
        // element that is not an object throws and is reported by handle() as unreadable.
        for (JsonElement element : parsed.getAsJsonArray()) {
            JsonObject a = element.getAsJsonObject();
            if (!questions.stream().anyMatch(q -> str(q, "id").equals(str(a, "qId")))) {
                return fail(FAILED, "Unknown question " + str(a, "qId"));
            }
            // Answers may only be given for oneself and for one's own shift, named by either punch
            // id.
            if (lng(a, "userId") != u.id || find(shifts, u, str(a, "timeEntryId")) == null) {
                return fail(FAILED, NO_PERMISSION);
            }
        }
        for (JsonElement element : parsed.getAsJsonArray()) answers.add(element.getAsJsonObject());
        return ok(new LinkedHashMap<>());
    }

    private Map<String, Object> updateComment(User u, JsonObject d) {
        // The shift is looked up by checkinId, then checkoutId; a null comment is saved as "".
        User target = target(u, d, "userId");
        if (target == null) return fail(FAILED, NO_PERMISSION);
        Entry e = find(shifts, target, str(d, "checkinId"));
        if (e == null) e = find(shifts, target, str(d, "checkoutId"));
        if (e == null) return fail(FAILED, "The time entry was not found");
        e.comment = str(d, "comment") == null ? "" : str(d, "comment");
        return ok(daily(e, e.day, target), "Your comment was saved");
    }

    private Map<String, Object> addCheckByModerator(User u, JsonObject d) {
        User target = users.get(lng(d, "userId"));
        // The target must be in the moderator's own team; a missing userId reads as 0 and finds no
        // user.
        if (!u.moderator || target == null || !u.team.contains(target.id)) {
            return fail(FAILED, NO_PERMISSION);
        }
        Entry open = current(shifts, target);
        Map<String, Object> reply = new LinkedHashMap<>();
        // str() turns a JSON boolean true into "true" too, so both forms select a check-out.
        if ("true".equals(str(d, "isOut"))) {
            if (open == null) return fail(FAILED, target.name() + " is not checked in");
            punchOut(open, d);
            reply.put("isOut", true);
            reply.put("timeStr", HM.format(open.out));
        } else {
            if (open != null) return fail(FAILED, target.name() + " is already checked in since " + HM.format(open.in));
            Entry e = punchIn(shifts, target, 0, d);
            reply.put("isOut", false);
            reply.put("timeStr", HM.format(e.in));
        }
        return ok(reply);
    }

    // ---- absences ----

    private Map<String, Object> setAbsence(User u, JsonObject d) {
        LocalDate day;
        try {
            // Missing parts read as 0, and LocalDate.of rejects month or day 0, so an incomplete
            // date ends in the date error.
            day = LocalDate.of((int) lng(d, "year"), (int) lng(d, "month"), (int) lng(d, "day"));
        } catch (RuntimeException e) {
            return fail(FAILED, "The date is not valid");
        }
        return absence(u, day, str(d, "id"));
    }

    private Map<String, Object> updateAbsence(User u, JsonObject d) {
        User target = target(u, d, "userId");
        if (target == null) return fail(FAILED, NO_PERMISSION);
        Entry e = find(shifts, target, str(d, "checkinId"));
        if (e == null) e = find(shifts, target, str(d, "checkoutId"));
        // The day comes from the shift found by id, otherwise from baseTimestamp read as
        // wall-clock seconds.
        return absence(target, e != null ? e.day : day(lng(d, "baseTimestamp")), str(d, "absenceId"));
    }

    private Map<String, Object> absence(User u, LocalDate day, String id) {
        // Key: user id, '|', then the ISO day; one absence per user and day, and a new one
        // replaces the old.
        String key = u.id + "|" + day;
        // An empty id, "-1" or "null" clears the day's absence, and succeeds even when there was
        // none.
        if (isEmpty(id) || "-1".equals(id) || "null".equals(id)) {
            absences.remove(key);
            return ok(null, "The absence for " + DAY.format(day) + " was removed");
        }
        // Non-members cannot report any kind; a non-numeric id reads as 0 and is unknown.
        JsonObject kind = u.member ? absenceKinds.get(toLong(id)) : null;
        if (kind == null) return fail(FAILED, "Unknown absence type");
        absences.put(key, kind.get("id").getAsLong());
        return ok(null, str(kind, "description") + " was reported for " + DAY.format(day));
    }

    // ---- tasks ----

    private Map<String, Object> fetchTasks(User u) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (Entry e : recent(taskEntries, u)) result.add(taskState(e));
        return ok(result);
    }

    private Map<String, Object> taskCheckin(User u, JsonObject d, String formId) {
        // The form's own "id" field, when given, wins over the id in the data.
        JsonObject task = tasks.get(toLong(isEmpty(formId) ? str(d, "id") : formId));
        if (task == null) return fail(FAILED, "Please choose a task");
        Entry running = current(taskEntries, u);
        // Starting a task stops the running one at the same moment, so at most one task entry per
        // user runs.
        if (running != null) punchOut(running, d);
        return ok(taskState(punchIn(taskEntries, u, task.get("id").getAsLong(), d)));
    }

    private Map<String, Object> taskCheckout(User u, JsonObject d) {
        Entry e = find(taskEntries, u, str(d, "id"));
        // The entry must be found by one of its punch ids and still be running.
        if (e == null || e.out != null || e.in == null) return fail(FAILED, "No task is running");
        punchOut(e, d);
        return ok(taskState(e));
    }

    private Map<String, Object> updateTaskComment(User u, JsonObject d) {
        User target = target(u, d, "uid");
        if (target == null) return fail(FAILED, NO_PERMISSION);
        Entry e = find(taskEntries, target, str(d, "cinId"));
        if (e == null) e = find(taskEntries, target, str(d, "coutId"));
        if (e == null) return fail(FAILED, "The task entry was not found");
        e.comment = str(d, "comment") == null ? "" : str(d, "comment");
        return ok(record(e, e.day, target), "Your comment was saved");
    }

    /** updateTaskEntry sets or clears (time "") one side, or none without "time"; updateTaskName changes the task. Both create the entry if needed. */
    private Map<String, Object> updateTaskEntry(User u, JsonObject d, boolean rename) {
        User target = target(u, d, "uid");
        if (target == null) return fail(FAILED, NO_PERMISSION);
        Entry e = find(taskEntries, target, str(d, "cinId"));
        if (e == null) e = find(taskEntries, target, str(d, "coutId"));
        long tid = lng(d, "tid");
        // A tid that names no task is refused, and so is a request with no tid when no entry is
        // found to change.
        if (tid > 0 && !tasks.containsKey(tid) || e == null && tid <= 0) return fail(FAILED, "Please choose a task");
        String time = str(d, "time");
        boolean isNew = e == null;
        if (isNew) {
            // With no entry to change and no time, nothing is created and an empty-day record is
            // returned.
            if (isEmpty(time) && !rename) return ok(record(null, day(lng(d, "bts")), target));  // nothing left to clear
            e = new Entry();
            e.user = target.id;
            // A new entry is filed under the day of "bts", read as wall-clock seconds.
            e.day = day(lng(d, "bts"));
        }
        if (tid > 0) e.tid = tid;
        // A new entry always gets a side set; an existing one only on a plain update that sends
        // "time", so a rename of it changes only tid.
        if (isNew || !rename && time != null) {
            // A rename always sets the check-in side, and a time that is not valid becomes "",
            // which leaves that side empty, so the new entry is not stored below.
            String error = setSide(e, !rename && "true".equals(str(d, "isOut")), rename && !isTime(time) ? "" : time);
            if (error != null) return fail(FAILED, error);
        }
        if (isNew && (e.in != null || e.out != null)) taskEntries.add(e);     // a task picked for an empty day waits for a time
        // Clearing the last set side of an existing entry removes it.
        if (!isNew && e.in == null && e.out == null) taskEntries.remove(e);
        return ok(record(e, e.day, target));
    }

    private Map<String, Object> userTaskReport(User u, JsonObject d) {
        User target = target(u, d, "userId");
        if (target == null) return fail(FAILED, NO_PERMISSION);
        List<LocalDate> days = days(d);
        if (days == null) return fail(FAILED, "The dates are not valid");
        List<Map<String, Object>> rows = new ArrayList<>();
        // Each day gives one row per entry, in key order, or one empty row when it has none.
        for (LocalDate day : days) {
            List<Entry> entries = onDay(taskEntries, target, day);
            if (entries.isEmpty()) rows.add(record(null, day, target));
            for (Entry e : entries) rows.add(record(e, day, target));
        }
        return ok(rows);
    }

    // ---- reports and manual entries ----

    private Map<String, Object> userReport(User u, JsonObject d) {
        User target = target(u, d, "userId");
        if (target == null) return fail(FAILED, NO_PERMISSION);
        List<LocalDate> days = days(d);
        if (days == null) return fail(FAILED, "The dates are not valid");
        List<Map<String, Object>> rows = new ArrayList<>();
        for (LocalDate day : days) {
            List<Entry> entries = onDay(shifts, target, day);
            if (entries.isEmpty()) rows.add(daily(null, day, target));
            for (Entry e : entries) rows.add(daily(e, day, target));
        }
        return ok(rows);
    }

    private Map<String, Object> sendEmailReport(User u, JsonObject d) {
        User target = target(u, d, "userId");
        if (target == null) return fail(FAILED, NO_PERMISSION);
        String email = str(d, "email");
        // Same email shape rule as addPrivateUser.
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return fail(FAILED, "Please enter a valid email address");
        List<LocalDate> days = days(d);
        if (days == null) return fail(FAILED, "The dates are not valid");
        StringBuilder body = new StringBuilder("Attendance report for " + target.name() + "\n");
        long total = 0, count = 0;
        for (LocalDate day : days) {
            for (Entry e : onDay(shifts, target, day)) {
                count++;
                // A line reads day, check-in, check-out, and worked time, such as "08:00 - 16:30
                // 08:30"; a missing side shows "--:--" and counts 0 seconds.
                body.append(DAY.format(day)).append("  ").append(e.in == null ? "--:--" : HM.format(e.in)).append(" - ")
                        .append(e.out == null ? "--:--" : HM.format(e.out)).append("  ").append(hours(seconds(e))).append('\n');
                total += seconds(e);
            }
        }
        // A range without any shift fails, so no empty report is mailed.
        if (count == 0) return fail(FAILED, "There are no entries in the selected period");
        body.append("Total: ").append(hours(total)).append('\n');
        // The subject uses start and end as the app sent them.
        outbox.add(new String[]{email, "Attendance report " + str(d, "start") + " - " + str(d, "end"), body.toString()});
        return ok(null, "The report was sent to " + email);
    }

    /** addNewEntry (tid 0, a shift) and addNewTask: a whole entry from dateStr, checkinStr and checkoutStr ("H:m"). */
    private Map<String, Object> addNewEntry(User u, JsonObject d, long tid) {
        User target = target(u, d, "userId");
        if (target == null) return fail(FAILED, NO_PERMISSION);
        if (tid != 0 && !tasks.containsKey(tid)) return fail(FAILED, "Please choose a task");
        Entry e = new Entry();
        e.user = target.id;
        e.tid = tid;
        try {
            e.day = LocalDate.parse(str(d, "dateStr"), DAY);
        } catch (RuntimeException ex) {
            return fail(FAILED, "The date is not valid");
        }
        // Both times are required; setSide's errors cannot occur below because check-in is set
        // first and a check-out not after it moves to the next day, so 22:00 and 6:00 give 8
        // hours.
        if (!isTime(str(d, "checkinStr")) || !isTime(str(d, "checkoutStr"))) return fail(FAILED, "Please enter both times");
        setSide(e, false, str(d, "checkinStr"));
        setSide(e, true, str(d, "checkoutStr"));
        (tid == 0 ? shifts : taskEntries).add(e);
        return ok(tid == 0 ? daily(e, e.day, target) : record(e, e.day, target));
    }

    /** Sets or clears (time "") one side of a shift, found by its ids or, for a check-out, the open shift of that day. */
    private Map<String, Object> updateEntry(User u, JsonObject d) {
        User target = target(u, d, "userId");
        if (target == null) return fail(FAILED, NO_PERMISSION);
        boolean out = "true".equals(str(d, "isOut"));
        LocalDate day = day(lng(d, "baseTimestamp"));
        Entry e = find(shifts, target, str(d, "checkinId"));
        if (e == null) e = find(shifts, target, str(d, "checkoutId"));
        if (e == null && out) {
            // A check-out named by no id closes the last open shift of that day, in key order.
            for (Entry s : onDay(shifts, target, day)) if (s.out == null) e = s;
        }
        String time = str(d, "time");
        if (e == null) {
            // Clearing a side of a shift that is not found fails; a time instead creates a new
            // one-sided shift.
            if (isEmpty(time)) return fail(FAILED, "The time entry was not found");
            e = new Entry();
            e.user = target.id;
            e.day = day;
            shifts.add(e);
        }
        String error = setSide(e, out, time);
        if (error != null) return fail(FAILED, error);
        // A shift with both sides cleared is removed.
        if (e.in == null && e.out == null) shifts.remove(e);
        return ok(daily(e, e.day, target));
    }

    /**
     * Returns an error message or null. An empty or null time clears the side and its id, so
     * setting it again later gives a fresh id; a side already set keeps its id when its time
     * changes.
     */
    private String setSide(Entry e, boolean out, String time) {
        if (isEmpty(time)) {
            if (out) { e.out = null; e.outId = 0; } else { e.in = null; e.inId = 0; }
            return null;
        }
        if (!isTime(time)) return "The time is not valid";
        LocalDateTime t = e.day.atTime(LocalTime.parse(time, H_M));
        if (out) {
            // A check-out at or before the check-in is taken as the next day: check-in 22:00 and
            // check-out 06:00 give 06:00 the following day.
            if (e.in != null && !t.isAfter(e.in)) t = t.plusDays(1);    // past midnight
            e.out = t;
            if (e.outId == 0) e.outId = nextId++;
        } else {
            // A check-in must be before an existing check-out: with check-out 17:00, a check-in of
            // 17:00 or 18:00 is refused, 16:00 is accepted.
            if (e.out != null && !e.out.isAfter(t)) return "The check-in time must be before the check-out time";
            e.in = t;
            if (e.inId == 0) e.inId = nextId++;
        }
        return null;
    }

    // ---- documents ----

    private Map<String, Object> addDocument(User u, JsonObject d, Document upload) {
        // Checked before permission, so a request without a file fails the same way for anyone.
        if (upload == null) return fail(FAILED, "No file was sent");
        User target = target(u, d, "userId");
        if (target == null) return fail(FAILED, NO_PERMISSION);
        Entry e = find(shifts, target, str(d, "checkinId"));
        upload.id = nextId++;
        upload.user = target.id;
        // The document is tied to the shift's check-in id, or to the day from baseTimestamp, or to
        // today.
        upload.checkinId = e != null ? e.inId : 0;
        upload.day = e != null ? e.day : d.has("baseTimestamp") ? day(lng(d, "baseTimestamp")) : now().toLocalDate();
        documents.add(upload);
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("fileId", upload.id);
        return ok(reply);
    }

    private Map<String, Object> removeDocument(User u, JsonObject d) {
        User target = target(u, d, "userId");
        if (target == null) return fail(FAILED, NO_PERMISSION);
        long id = lng(d, "fileId");
        // Only a document of the target user with that id is removed.
        if (!documents.removeIf(doc -> doc.id == id && doc.user == target.id)) return fail(FAILED, "The file was not found");
        return ok(null);
    }

    // ---- JSON shapes ----

    private Map<String, Object> employee(User u, String sessionKey, boolean withTeam) {
        // Flags go out as "1" or "0" strings, except isReportEntriesInAppMustGPS and isLocked,
        // which are JSON booleans.
        Map<String, Object> m = new LinkedHashMap<>();
        if (sessionKey != null) m.put("sessionkey", sessionKey);
        m.put("companyName", u.member ? company.name : "");
        m.put("fullName", u.name());
        m.put("useEntries", "1");
        m.put("useTasks", u.member && u.useTasks ? "1" : "0");
        m.put("isModerator", u.moderator ? "1" : "0");
        Entry open = current(shifts, u);
        m.put("inShift", open != null ? "1" : "0");
        m.put("checkInTime", open != null ? HM.format(open.in) : "");
        m.put("isReportEntriesInAppMustGPS", u.mustGps);
        if (u.member) m.put("workMonthStart", company.workMonthStart);
        // A deep copy, so adding the standard fields never writes into the stored details.
        JsonObject details = u.details.deepCopy();
        details.addProperty("id", u.id);
        details.addProperty("email", u.email);
        details.addProperty("firstName", u.firstName);
        details.addProperty("lastName", u.lastName);
        details.addProperty("companyId", u.member ? company.id : "");
        if (!details.has("departmentId")) details.addProperty("departmentId", "");
        if (!details.has("departmentName")) details.addProperty("departmentName", "");
        details.addProperty("isLocked", u.locked);
        m.put("details", details);
        if (withTeam) {
            List<Map<String, Object>> team = new ArrayList<>();
            // Only moderators list a team, and members are built with withTeam false, so the list
            // is one level deep.
            for (long id : u.moderator ? u.team : new ArrayList<Long>()) team.add(employee(users.get(id), null, false));
            m.put("employeesList", team);
        }
        return m;
    }

    /** SyncStatus of one punch of a shift. */
    private Map<String, Object> punch(Entry e, boolean out) {
        LocalDateTime t = out ? e.out : e.in;
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", out ? e.outId : e.inId);
        m.put("userId", e.user);
        // uts is the true instant in the server's zone; ts is the same wall-clock time read as
        // UTC, so at UTC+2 a 10:00 punch has a ts 7200 seconds above its uts.
        m.put("uts", t.atZone(zone).toEpochSecond());
        m.put("ts", seconds(t));
        m.put("mts", null);
        m.put("isOut", out);
        m.put("flag", 0);
        m.put("disabled", false);
        m.put("dateStr", DAY.format(t));
        m.put("timeStr", HM.format(t));
        m.put("baseTimeStamp", seconds(e.day.atStartOfDay()));
        return m;
    }

    /** TaskState: the entry as of its check-in, stopped once it has a check-out. */
    private Map<String, Object> taskState(Entry e) {
        // Starts from the check-in's SyncStatus and overwrites isOut with whether the entry has
        // stopped.
        Map<String, Object> m = punch(e, false);
        boolean stopped = e.out != null;
        m.put("isOut", stopped);
        m.put("taskStop", stopped);
        m.put("description", taskName(e.tid));
        m.put("bts", seconds(e.day.atStartOfDay()));
        m.put("cinId", e.inId);
        m.put("coutId", stopped ? e.outId : null);
        m.put("tid", e.tid);
        return m;
    }

    /** AttendanceRecord: one task entry, or an empty day (e null). */
    private Map<String, Object> record(Entry e, LocalDate day, User u) {
        // start + 86399 is 23:59:59 of the day, the default upper bound for both punches.
        long start = seconds(day.atStartOfDay()), end = start + 86399;
        boolean in = e != null && e.in != null, out = e != null && e.out != null;
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("day", DAY.format(day));
        m.put("bts", start);
        m.put("uid", u.id);
        m.put("tid", e != null ? e.tid : null);
        m.put("cinId", in ? e.inId : null);
        m.put("coutId", out ? e.outId : null);
        m.put("cin", in ? seconds(e.in) : null);
        m.put("cout", out ? seconds(e.out) : null);
        m.put("cinMin", start);
        // A check-in may move up to the current check-out, and a check-out no earlier than the
        // check-in; coutMax grows past the day's end when the check-out is after midnight.
        m.put("cinMax", out ? seconds(e.out) : end);
        m.put("coutMin", in ? seconds(e.in) : start);
        m.put("coutMax", out ? Math.max(end, seconds(e.out)) : end);
        m.put("checkinTime", in ? HM.format(e.in) : null);
        m.put("checkoutTime", out ? HM.format(e.out) : null);
        m.put("totalSeconds", e != null ? seconds(e) : 0);
        m.put("totalTime", hours(e != null ? seconds(e) : 0));
        m.put("taskName", e != null ? taskName(e.tid) : "");
        m.put("comment", e != null ? e.comment : "");
        m.put("checkInLocation", e != null ? e.inLocation : "");
        m.put("checkOutLocation", e != null ? e.outLocation : "");
        return m;
    }

    /** DailyAttendance: one shift, or an empty day (e null), with the day's absence and document. */
    private Map<String, Object> daily(Entry e, LocalDate day, User u) {
        long start = seconds(day.atStartOfDay()), end = start + 86399;
        boolean in = e != null && e.in != null, out = e != null && e.out != null;
        Long absence = absences.get(u.id + "|" + day);
        // For a shift, its own document by check-in id wins; otherwise a document tied to the day
        // (checkinId 0) is shown, and the first match is used.
        Document doc = documents.stream().filter(f -> f.user == u.id
                && (e != null && f.checkinId != 0 ? f.checkinId == e.inId : f.checkinId == 0 && f.day.equals(day)))
                .findFirst().orElse(null);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("day", DAY.format(day));
        m.put("baseTimestamp", start);
        // Ids and times go out as strings, "" when unset, unlike the numeric fields of the task
        // record.
        m.put("checkinId", in ? String.valueOf(e.inId) : "");
        m.put("checkoutId", out ? String.valueOf(e.outId) : "");
        m.put("checkin", in ? String.valueOf(seconds(e.in)) : "");
        m.put("checkout", out ? String.valueOf(seconds(e.out)) : "");
        m.put("checkinTime", in ? HM.format(e.in) : null);
        m.put("checkoutTime", out ? HM.format(e.out) : null);
        m.put("checkinMin", start);
        m.put("checkinMax", out ? seconds(e.out) : end);
        m.put("checkoutMin", in ? seconds(e.in) : start);
        m.put("checkoutMax", out ? Math.max(end, seconds(e.out)) : end);
        m.put("totalSeconds", e != null ? seconds(e) : 0);
        m.put("totalTime", hours(e != null ? seconds(e) : 0));
        m.put("comment", e != null ? e.comment : "");
        m.put("absenceId", absence != null ? String.valueOf(absence) : "");
        m.put("absenceText", absence != null ? str(absenceKinds.get(absence), "description") : "");
        m.put("fileId", doc != null ? String.valueOf(doc.id) : "");
        m.put("fileData", doc != null ? doc.name : "");
        m.put("checkinLocationText", e != null ? e.inLocation : "");
        m.put("checkoutLocationText", e != null ? e.outLocation : "");
        return m;
    }

    // ---- helpers ----

    private static Map<String, Object> ok(Object data) { return ok(data, ""); }

    private static Map<String, Object> ok(Object data, String msg) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("status", SUCCESS);
        m.put("msg", msg);
        // A null data becomes an empty object, so a success reply always has "data".
        m.put("data", data == null ? new LinkedHashMap<>() : data);
        return m;
    }

    private static Map<String, Object> fail(int status, String msg) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("status", status);
        m.put("msg", msg);
        return m;
    }

    private User byEmail(String email) {
        // Trimmed and case-insensitive; the first match in insertion order wins.
        return email == null ? null : users.values().stream().filter(u -> email.trim().equalsIgnoreCase(u.email)).findFirst().orElse(null);
    }

    /** The user a request names: 0 or oneself, or a member of a moderator's team; null if not allowed. */
    private User target(User u, JsonObject d, String key) {
        // A missing key reads as 0, so omitting the user id acts on oneself.
        long id = lng(d, key);
        if (id == 0 || id == u.id) return u;
        return u.moderator && u.team.contains(id) ? users.get(id) : null;
    }

    /** The user's running entry (latest one, checked in and not out), or null. */
    private static Entry current(List<Entry> list, User u) {
        Entry last = latest(list, u);
        // Only the latest entry counts; an older one still without check-out is not treated as
        // running.
        return last != null && last.in != null && last.out == null ? last : null;
    }

    /** The user's entry with the latest start; of equal ones, the one added last. */
    private static Entry latest(List<Entry> list, User u) {
        Entry last = null;
        // !isBefore lets an entry with an equal key replace the earlier one, so the one added last
        // wins.
        for (Entry e : list) if (e.user == u.id && (last == null || !e.key().isBefore(last.key()))) last = e;
        return last;
    }

    /** Today's entries, or else the latest one, in order. */
    private List<Entry> recent(List<Entry> list, User u) {
        // "Today" is the server's local date.
        List<Entry> result = onDay(list, u, now().toLocalDate());
        if (result.isEmpty() && latest(list, u) != null) result.add(latest(list, u));
        return result;
    }

    private static List<Entry> onDay(List<Entry> list, User u, LocalDate day) {
        List<Entry> result = new ArrayList<>();
        for (Entry e : list) if (e.user == u.id && e.day.equals(day)) result.add(e);
        result.sort(Comparator.comparing(Entry::key));
        return result;
    }

    /**
     * An unreadable, zero or negative id finds nothing; a positive id matches the entry's check-in
     * or check-out id.
     */
    private static Entry find(List<Entry> list, User u, String id) {
        long value = toLong(id);
        if (value <= 0) return null;
        for (Entry e : list) if (e.user == u.id && (e.inId == value || e.outId == value)) return e;
        return null;
    }

    /** The days from start to end (dd-MM-yyyy, inclusive), up to today; null if unreadable. */
    private List<LocalDate> days(JsonObject d) {
        try {
            LocalDate start = LocalDate.parse(str(d, "start"), REQUEST_DAY), end = LocalDate.parse(str(d, "end"), REQUEST_DAY);
            LocalDate today = now().toLocalDate();
            List<LocalDate> result = new ArrayList<>();
            // The range is cut at today; a start after end gives an empty list rather than null.
            for (LocalDate day = start; !day.isAfter(end) && !day.isAfter(today); day = day.plusDays(1)) result.add(day);
            return result;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private String taskName(long tid) {
        JsonObject task = tasks.get(tid);
        return task != null ? str(task, "description") : "";
    }

    /**
     * Nanoseconds are dropped so stored times are whole seconds.
     */
    private LocalDateTime now() { return LocalDateTime.now(zone).withNano(0); }

    /** Wall-clock time as epoch seconds, the app's "ts". */
    private static long seconds(LocalDateTime t) { return t.toEpochSecond(ZoneOffset.UTC); }

    /**
     * Inverse of seconds(LocalDateTime): wall-clock epoch seconds back to the day; a missing value
     * (0) gives 1 January 1970.
     */
    private static LocalDate day(long wallSeconds) { return LocalDateTime.ofEpochSecond(wallSeconds, 0, ZoneOffset.UTC).toLocalDate(); }

    /**
     * Zero unless both sides are set, so open shifts add nothing to totals.
     */
    private static long seconds(Entry e) { return e.in != null && e.out != null ? Duration.between(e.in, e.out).getSeconds() : 0; }

    /**
     * 30600 seconds gives "08:30"; hours are not limited to 24 and widen beyond two digits.
     */
    private static String hours(long seconds) { return String.format("%02d:%02d", seconds / 3600, seconds / 60 % 60); }

    private static String location(JsonObject d) {
        double lat = toDouble(str(d, "latitude")), lon = toDouble(str(d, "longitude"));
        // Both coordinates 0, or absent, give ""; ROOT keeps the decimal point, so 32.0853 and
        // 34.78182 give "32.08530, 34.78182".
        return lat == 0 && lon == 0 ? "" : String.format(java.util.Locale.ROOT, "%.5f, %.5f", lat, lon);
    }

    private static boolean isTime(String s) {
        try {
            // A null time throws too and so counts as not valid.
            LocalTime.parse(s, H_M);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static boolean isEmpty(String s) { return s == null || s.isEmpty(); }

    /** A JSON value as text (numbers and booleans too); null when absent or JSON null. */
    private static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        // Objects and arrays also give null.
        return e == null || e.isJsonNull() || !e.isJsonPrimitive() ? null : e.getAsString();
    }

    private static long lng(JsonObject o, String key) { return toLong(str(o, key)); }

    private static long toLong(String s) {
        try {
            // BigDecimal accepts "12.0" and "1e3"; a fraction is dropped, so "7.9" gives 7, and
            // text that is not a number gives 0.
            return s == null ? 0 : new java.math.BigDecimal(s.trim()).longValue();
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static double toDouble(String s) {
        try {
            return s == null ? 0 : Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
