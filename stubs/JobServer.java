/*
 * Stand-in for the job server (PilotClient's other side): a small working replacement written from
 * PilotClient, PilotWire and JobSheetWire, on the JDK's com.sun.net.httpserver. It keeps accounts,
 * companies, jobs, each job's numbered event log and its files in memory, and binds 127.0.0.1.
 * Run alone with: JobServer <port>.
 */
package local.fieldreview.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JobServer {
  private static final int ASSET_LIMIT = 32 * 1024 * 1024;
  private static final Pattern JOB_PATH = Pattern.compile("/v1/jobs/(\\d+)/(members|state|events|assets/([a-zA-Z0-9][a-zA-Z0-9._-]{0,95}))");
  private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789_-";

  private static final class Failure extends Exception {
    final int status;

    Failure(int status, String message) {
      super(message);
      this.status = status;
    }
  }

  private static final class Company {
    final String code;
    final String name;

    Company(String code, String name) {
      this.code = code;
      this.name = name;
    }
  }

  private static final class Person {
    final int id;
    final String name;
    final String role;
    final String password;
    final String signInCode;
    final Company company;

    Person(int id, String name, String role, String password, String signInCode, Company company) {
      this.id = id;
      this.name = name;
      this.role = role;
      this.password = password;
      this.signInCode = signInCode;
      this.company = company;
    }
  }

  private static final class Job {
    final int id;
    final String name;
    final Company company;
    boolean closed;
    final Set<Integer> foremen = new LinkedHashSet<>();
    final Set<Integer> supers = new LinkedHashSet<>();
    final List<JSONObject> events = new ArrayList<>();
    final Map<String, JSONObject> byOp = new HashMap<>();
    // Current version of each mark, keyed by sheet and wire id, and current title of each sheet.
    final Map<String, Integer> versions = new HashMap<>();
    final Map<String, String> titles = new HashMap<>();
    String plan = "";
    final Map<String, byte[]> assets = new HashMap<>();

    Job(int id, String name, Company company) {
      this.id = id;
      this.name = name;
      this.company = company;
    }
  }

  private final SecureRandom random = new SecureRandom();
  private final List<Person> people = new ArrayList<>();
  private final List<Job> jobs = new ArrayList<>();
  private final List<Company> companies = new ArrayList<>();
  private final Map<String, Person> tokens = new HashMap<>();
  private final HttpServer http;

  private JobServer(int port) throws IOException {
    http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
    http.createContext("/", this::handle);
    http.start();
  }

  public static JobServer start(int port) throws IOException {
    return new JobServer(port);
  }

  public int port() {
    return http.getAddress().getPort();
  }

  public String origin() {
    return "http://127.0.0.1:" + port();
  }

  public void stop() {
    http.stop(0);
  }

  public static void main(String[] args) throws IOException {
    JobServer server = start(Integer.parseInt(args[0]));
    System.out.println("Job server at " + server.origin());
  }

  private void handle(HttpExchange exchange) throws IOException {
    int status = 200;
    byte[] answer;
    String type = "application/json";
    try {
      byte[] body = read(exchange.getRequestBody());
      Object result;
      synchronized (this) {
        result = route(exchange, body);
      }
      if (result instanceof byte[]) {
        answer = (byte[]) result;
        type = "application/octet-stream";
        exchange.getResponseHeaders().set("x-content-sha256", sha256(answer));
      } else {
        answer = result.toString().getBytes(StandardCharsets.UTF_8);
      }
    } catch (Failure failure) {
      status = failure.status;
      answer = error(failure.getMessage());
    } catch (JSONException | IllegalArgumentException malformed) {
      status = 400;
      answer = error("The request could not be read");
    } catch (Exception e) {
      status = 500;
      answer = error("Server error");
    }
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(status, answer.length);
    try (OutputStream output = exchange.getResponseBody()) { output.write(answer); }
  }

  private Object route(HttpExchange exchange, byte[] body) throws Exception {
    String method = exchange.getRequestMethod();
    String path = exchange.getRequestURI().getPath();
    if ("/v1/session".equals(path) && "POST".equals(method)) return signIn(json(body));
    if ("/v1/register".equals(path) && "POST".equals(method)) return register(json(body));
    Person person = person(exchange);
    if ("/v1/session".equals(path) && "DELETE".equals(method)) {
      tokens.values().remove(person);
      return new JSONObject();
    }
    if ("/v1/catalog".equals(path) && "GET".equals(method)) return catalog(person);
    if ("/v1/jobs".equals(path) && "POST".equals(method)) return createJob(person, json(body).getString("name").trim());
    Matcher match = JOB_PATH.matcher(path);
    if (!match.matches()) throw new Failure(404, "Not found");
    Job job = job(person, Integer.parseInt(match.group(1)));
    String part = match.group(2);
    if ("members".equals(part) && "PUT".equals(method)) return members(person, job, json(body));
    if ("state".equals(part) && "PUT".equals(method)) {
      manager(person, job);
      job.closed = json(body).getBoolean("closed");
      return catalog(person);
    }
    if ("events".equals(part) && "POST".equals(method)) return event(person, job, json(body));
    if ("events".equals(part) && "GET".equals(method)) return events(job, exchange.getRequestURI().getQuery());
    if (match.group(3) != null && "PUT".equals(method)) {
      if (body.length == 0) throw new Failure(400, "The file is empty");
      job.assets.put(match.group(3), body);
      return new JSONObject();
    }
    if (match.group(3) != null && "GET".equals(method)) {
      byte[] asset = job.assets.get(match.group(3));
      if (asset == null) throw new Failure(404, "This file is not on the server");
      return asset;
    }
    throw new Failure(404, "Not found");
  }

  private JSONObject signIn(JSONObject body) throws Exception {
    if (body.has("code")) {
      for (Person p : people) if (p.signInCode.equals(body.getString("code"))) return session(p, false);
      throw new Failure(401, "That sign-in code is not valid");
    }
    String login = body.getString("login").trim();
    for (Person p : people) {
      if (p.name.equalsIgnoreCase(login) && p.password.equals(body.getString("password"))) return session(p, false);
    }
    throw new Failure(401, "The sign-in name or password is wrong");
  }

  private JSONObject register(JSONObject body) throws Exception {
    String name = body.getString("name").trim();
    String role = body.getString("role");
    String password = body.getString("password");
    if (name.isEmpty()) throw new Failure(400, "Enter your name");
    if (!List.of("OWNER", "SUPER", "FOREMAN").contains(role)) throw new Failure(400, "Choose a position");
    if (password.length() < 8 || password.length() > 256 || password.trim().isEmpty()) {
      throw new Failure(400, "Use a password of 8 to 256 characters");
    }
    for (Person p : people) if (p.name.equalsIgnoreCase(name)) throw new Failure(409, "That name is already taken");
    Company company = null;
    if ("OWNER".equals(role)) {
      company = new Company(code(ALPHABET, 12), name);
      companies.add(company);
    } else {
      String code = body.optString("companyCode", "").trim();
      for (Company c : companies) if (c.code.equals(code)) company = c;
      if (company == null) throw new Failure(403, "That company code is not valid");
    }
    Person person = new Person(people.size() + 1, name, role, password,
        code("0123456789abcdef", 18) + "." + code(ALPHABET, 24), company);
    people.add(person);
    return session(person, true);
  }

  private JSONObject session(Person person, boolean created) throws Exception {
    String token = code(ALPHABET, 40);
    tokens.put(token, person);
    JSONObject session = catalog(person).put("token", token)
        .put("person", new JSONObject().put("id", person.id).put("name", person.name).put("role", person.role));
    if (created) session.put("signInCode", person.signInCode).put("signInName", person.name);
    return session;
  }

  private JSONObject catalog(Person person) throws JSONException {
    JSONArray list = new JSONArray();
    for (Person p : people) {
      if (p.company == person.company) list.put(new JSONObject().put("id", p.id).put("name", p.name).put("role", p.role));
    }
    JSONArray jobList = new JSONArray();
    for (Job j : jobs) {
      if (j.company != person.company) continue;
      jobList.put(new JSONObject().put("id", j.id).put("name", j.name).put("closed", j.closed)
          .put("foremen", new JSONArray(j.foremen)).put("supers", new JSONArray(j.supers)));
    }
    return new JSONObject().put("people", list).put("jobs", jobList)
        .put("company", new JSONObject().put("code", person.company.code).put("name", person.company.name));
  }

  private JSONObject createJob(Person person, String name) throws Exception {
    if ("FOREMAN".equals(person.role)) throw new Failure(403, "Only a superintendent or manager can create a job");
    if (name.isEmpty()) throw new Failure(400, "Enter a job name");
    for (Job j : jobs) {
      if (j.company == person.company && j.name.equalsIgnoreCase(name)) throw new Failure(409, "This job already exists");
    }
    Job job = new Job(jobs.size() + 1, name, person.company);
    if ("SUPER".equals(person.role)) job.supers.add(person.id);
    jobs.add(job);
    return catalog(person).put("id", job.id);
  }

  private JSONObject members(Person person, Job job, JSONObject body) throws Exception {
    manager(person, job);
    String role = body.getString("role");
    if (!"FOREMAN".equals(role) && !"SUPER".equals(role)) throw new Failure(400, "Choose foremen or supers");
    Set<Integer> current = "FOREMAN".equals(role) ? job.foremen : job.supers;
    if (!current.equals(ids(body.getJSONArray("before")))) {
      throw new Failure(409, "Someone else changed this job's people. Check the list and try again.");
    }
    // Foremen are replaced; an owner replaces the supers, while a super only adds to them.
    if ("FOREMAN".equals(role) || "OWNER".equals(person.role)) current.clear();
    for (int id : ids(body.getJSONArray("ids"))) {
      for (Person p : people) if (p.id == id && p.company == person.company && p.role.equals(role)) current.add(id);
    }
    return catalog(person);
  }

  private JSONObject event(Person person, Job job, JSONObject event) throws Exception {
    String type = event.getString("type");
    String op = event.getString("op");
    JSONObject earlier = job.byOp.get(op);
    if (earlier != null) return earlier;
    String sheet = event.optString("sheet", "");
    String key = sheet + "/" + event.optString("id", "");
    switch (type) {
      case "sheets": {
        JSONArray pages = event.getJSONArray("pages");
        for (int i = 0; i < pages.length(); i++) {
          JSONObject page = pages.getJSONObject(i);
          page.getString("asset");
          job.titles.put(page.getString("sheet"), page.getString("title"));
        }
        break;
      }
      case "sheet-name":
        if (!job.titles.containsKey(sheet)) throw new Failure(404, "This sheet is not on the server");
        if (!job.titles.get(sheet).equals(event.optString("base"))) {
          throw new Failure(409, "Another device renamed this sheet");
        }
        job.titles.put(sheet, event.getString("title"));
        break;
      case "sheet-archive":
      case "sheet-restore":
        if (!job.titles.containsKey(sheet)) throw new Failure(404, "This sheet is not on the server");
        break;
      case "plan":
        if (!job.plan.equals(event.optString("base", ""))) throw new Failure(409, "The plan was changed on another device");
        event.getString("asset");
        job.plan = sheet;
        break;
      case "mark":
        event.getJSONArray("xy");
        event.getJSONArray("photos");
        event.getLong("recorded");
        if (job.versions.containsKey(key)) throw new Failure(409, "This markup was already sent");
        job.versions.put(key, 1);
        event.put("version", 1);
        break;
      case "edit":
      case "remove": {
        Integer version = job.versions.get(key);
        if (version == null) throw new Failure(404, "This markup is not on the server");
        if (version != event.getInt("base")) throw new Failure(409, "Another device changed this markup");
        job.versions.put(key, version + 1);
        event.put("version", version + 1);
        break;
      }
      case "note":
        event.getString("token");
        event.getString("text");
        break;
      case "read":
        event.getString("token");
        break;
      case "ack":
        event.getInt("through");
        break;
      default:
        throw new Failure(400, "This change is not supported");
    }
    if ("note".equals(type) || "mark".equals(type) && !event.isNull("token")) {
      event.put("recipients", new JSONArray(job.foremen));
    }
    event.put("sequence", job.events.size() + 1).put("actor", person.id).put("role", person.role);
    job.events.add(event);
    job.byOp.put(op, event);
    return event;
  }

  private JSONObject events(Job job, String query) throws Exception {
    if (query == null || !query.matches("after=\\d{1,9}")) throw new Failure(400, "Give after=N");
    int after = Integer.parseInt(query.substring(6));
    JSONArray page = new JSONArray();
    for (int i = after; i < job.events.size() && page.length() < 200; i++) page.put(job.events.get(i));
    return new JSONObject().put("events", page).put("head", job.events.size());
  }

  private Person person(HttpExchange exchange) throws Failure {
    String header = exchange.getRequestHeaders().getFirst("Authorization");
    Person person = header == null || !header.startsWith("Bearer ") ? null : tokens.get(header.substring(7));
    if (person == null) throw new Failure(401, "Sign in again");
    return person;
  }

  private Job job(Person person, int id) throws Failure {
    for (Job job : jobs) {
      if (job.id != id || job.company != person.company) continue;
      boolean open = "OWNER".equals(person.role)
          || ("SUPER".equals(person.role) ? job.supers : job.foremen).contains(person.id);
      if (!open) throw new Failure(403, "This job is not assigned to you");
      return job;
    }
    throw new Failure(404, "This job is not on the server");
  }

  private static void manager(Person person, Job job) throws Failure {
    if ("FOREMAN".equals(person.role)) throw new Failure(403, "This job is unavailable to manage");
  }

  private static Set<Integer> ids(JSONArray array) throws JSONException {
    Set<Integer> ids = new LinkedHashSet<>();
    for (int i = 0; i < array.length(); i++) ids.add(array.getInt(i));
    return ids;
  }

  private String code(String alphabet, int length) {
    StringBuilder out = new StringBuilder();
    for (int i = 0; i < length; i++) out.append(alphabet.charAt(random.nextInt(alphabet.length())));
    return out.toString();
  }

  private static JSONObject json(byte[] body) throws JSONException {
    return new JSONObject(new String(body, StandardCharsets.UTF_8));
  }

  private static byte[] error(String message) {
    try {
      return new JSONObject().put("error", message).toString().getBytes(StandardCharsets.UTF_8);
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
  }

  private static byte[] read(InputStream input) throws IOException, Failure {
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    byte[] buffer = new byte[64 * 1024];
    for (int read; (read = input.read(buffer)) != -1; ) {
      if (output.size() + read > ASSET_LIMIT) throw new Failure(413, "The file is too large");
      output.write(buffer, 0, read);
    }
    return output.toByteArray();
  }

  private static String sha256(byte[] bytes) throws Exception {
    StringBuilder out = new StringBuilder();
    for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) out.append(String.format("%02x", b));
    return out.toString();
  }
}
