/*
 * Signs an account in to a job server, keeps its session in an encrypted preference, and mirrors
 * the server's catalog, per-job event logs and plan and photo files into app-private storage. The
 * sign-in methods call jsonRequest and then activate, which builds the client, saves the catalog
 * and encrypts the credential. sync runs under NETWORK: for each visible job it sends queued
 * outbox events and then pages server events into inbox.json. syncPhotos runs separately under
 * PHOTO_NETWORK, driven by that inbox and by photo-transfers.json. All small files go through
 * readText and writeText under the FILES lock, and isCurrent re-reads the stored credential, so
 * work stops once the account signs out or another one signs in.
 */
package local.fieldreview.demo;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.DigestInputStream;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PilotClient {
  /**
   * Package-visible lock shared by every file read and write here and by signOut, so saved state
   * and alert posting never interleave with clearing the account.
   */
  static final Object FILES = new Object();
  /**
   * Serializes catalog sync and the job-changing requests, so their catalog writes land one at a
   * time.
   */
  static final Object NETWORK = new Object();
  /**
   * Kept apart from NETWORK so photo transfers can run while an event sync holds its lock.
   */
  private static final Object PHOTO_NETWORK = new Object();
  private static final String PREFS = "connected-pilot";
  private static final String KEY = "field-review-pilot-session";
  private static final String UPLOAD_PENDING = "upload-pending";
  private static final String UPLOADED = "uploaded";
  private static final String UPLOAD_FAILED = "upload-failed";
  private static final String DOWNLOAD_FAILED = "download-failed";
  /**
   * 32 MiB, or 33,554,432 bytes; it caps the size of an upload and the bytes copied in by a
   * download.
   */
  static final int ASSET_LIMIT = 32 * 1024 * 1024;

  /**
   * Result of the last completed job check: wall-clock millis when the final page arrived, and the
   * event sequence reached; lastCheck gives (0, 0) when none is recorded.
   */
  static final class Check {
    final long at;
    final int through;

    Check(long at, int through) {
      this.at = at;
      this.through = through;
    }
  }

  /**
   * Raised for any non-2xx response; the message is the server's "error" field when readable, else
   * "Server returned" plus the status.
   */
  static final class HttpError extends IOException {
    final int status;

    HttpError(int status, String message) {
      super(message);
      this.status = status;
    }
  }

  final Context context;
  final String origin;
  private final SharedPreferences prefs;
  final String token;
  final int user;
  private final String setupCode;
  private final String setupName;
  final File root;

  private PilotClient(Context c, String origin, String token, int user, String setupCode, String setupName) throws Exception {
    context = c.getApplicationContext();
    this.origin = origin;
    this.token = token;
    this.setupCode = setupCode;
    this.setupName = setupName;
    this.user = user;
    prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    // Storage is keyed by the SHA-256 hex of the origin plus the user id, so each server and
    // account pair has its own directory, for example pilot-<64 hex digits>-7 for user 7.
    root = new File(context.getFilesDir(), "pilot-" + digest(origin.getBytes(StandardCharsets.UTF_8)) + "-" + user);
    // A mkdirs failure is only fatal when the directory still does not exist afterwards.
    if (!root.isDirectory() && !root.mkdirs()) throw new IOException("Could not create local job storage");
  }

  /**
   * The email is trimmed but the password is sent exactly as typed.
   */
  static PilotClient login(Context c, String address, String email, String password) throws Exception {
    String o = origin(address);
    return activate(c, o, jsonRequest(o, null, "POST", "/v1/session", new JSONObject()
        .put("login", email.trim()).put("password", password)));
  }

  static PilotClient loginWithCode(Context c, String address, String invitation) throws Exception {
    String o = origin(address);
    return activate(c, o, jsonRequest(o, null, "POST", "/v1/session", new JSONObject()
        .put("code", invitation.trim())));
  }

  static PilotClient register(Context c, String address, String name, JobBook.Role role, String companyCode,
                              String password) throws Exception {
    String o = origin(address);
    return activate(c, o, jsonRequest(o, null, "POST", "/v1/register", new JSONObject()
        .put("name", name).put("role", role.name()).put("companyCode", companyCode)
        .put("password", password)));
  }

  /**
   * Returns the last saved server address, else the string resource named pilot_default_address,
   * else an empty string when that resource is absent and getIdentifier returns 0.
   */
  static String preferredAddress(Context context) {
    int id = context.getResources().getIdentifier("pilot_default_address", "string", context.getPackageName());
    String fallback = id == 0 ? "" : context.getString(id);
    return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("address", fallback);
  }

  /**
   * The response must hold a token and person.id; the sign-in code and name are optional and
   * default to empty. These three fields are removed before the response is saved as catalog.json,
   * so they live only in the encrypted credential. The catalog is written first, so a failed
   * credential save leaves a catalog but returns no client.
   */
  private static PilotClient activate(Context c, String origin, JSONObject response) throws Exception {
    String setupCode = response.optString("signInCode", "");
    String setupName = response.optString("signInName", "");
    PilotClient client = new PilotClient(c, origin, response.getString("token"),
        response.getJSONObject("person").getInt("id"), setupCode, setupName);
    response.remove("token");
    response.remove("signInCode");
    response.remove("signInName");
    client.saveCatalog(response);
    client.saveCredential(setupCode, setupName);
    return client;
  }

  /**
   * Returns the value this instance was built with; it stays non-empty after finishAccountSetup,
   * since only later restores see the cleared value.
   */
  String accountSetupCode() {
    return setupCode;
  }

  String accountSetupName() {
    return setupName;
  }

  /**
   * Rewrites the stored credential with empty setup fields while keeping the same token.
   */
  void finishAccountSetup() throws Exception {
    saveCredential("", "");
  }

  /**
   * The payload is encrypted with the keystore AES-GCM key, and the cipher picks a fresh IV on
   * each init. The stored value is Base64(IV) "." Base64(ciphertext with tag). commit() is
   * synchronous, so a failed write surfaces here, and the address is saved for preferredAddress.
   */
  private void saveCredential(String setupCode, String setupName) throws Exception {
    JSONObject payload = new JSONObject().put("origin", origin).put("token", token).put("user", user)
        .put("setupCode", setupCode).put("setupName", setupName);
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.ENCRYPT_MODE, key());
    byte[] encrypted = cipher.doFinal(payload.toString().getBytes(StandardCharsets.UTF_8));
    String value = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + "." + Base64.encodeToString(encrypted, Base64.NO_WRAP);
    if (!prefs.edit().putString("credential", value).putString("address", origin).commit()) {
      throw new IOException("Could not save sign-in");
    }
  }

  /**
   * Returns null when nothing is saved. A changed value or a replaced key makes doFinal throw
   * instead of yielding a payload, and the saved origin is validated again.
   */
  static PilotClient restore(Context context) throws Exception {
    SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    String value = preferences.getString("credential", "");
    if (value.isEmpty()) return null;
    // Base64 output never contains a dot, so the first dot splits the IV from the ciphertext.
    String[] parts = value.split("\\.", 2);
    if (parts.length != 2) throw new IOException("Saved sign-in could not be opened");
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    // GCM is opened with a 128-bit tag, the size the cipher uses by default on encryption.
    cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)));
    JSONObject payload = new JSONObject(new String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)),
        StandardCharsets.UTF_8));
    return new PilotClient(context, origin(payload.getString("origin")), payload.getString("token"),
        payload.getInt("user"), payload.optString("setupCode", ""), payload.optString("setupName", ""));
  }

  /**
   * Reuses the AES key stored under the KEY alias, or creates a 256-bit GCM key with no padding
   * the first time. The key material stays in the Android keystore, so if it is removed, restore
   * can no longer decrypt the saved sign-in.
   */
  private static SecretKey key() throws Exception {
    KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
    keyStore.load(null);
    SecretKey existing = (SecretKey) keyStore.getKey(KEY, null);
    if (existing != null) return existing;
    KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
    generator.init(new KeyGenParameterSpec.Builder(KEY, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
        .setBlockModes(KeyProperties.BLOCK_MODE_GCM).setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        .setKeySize(256).build());
    return generator.generateKey();
  }

  private static String origin(String value) throws Exception {
    java.net.URI u = new java.net.URI(value.trim());
    String scheme = u.getScheme();
    String host = u.getHost();
    boolean local = "127.0.0.1".equals(host) || "localhost".equals(host) || "10.0.2.2".equals(host);
    // && binds tighter than ||, so the path test is one term and the last term rejects anything
    // that is neither https nor http to a local host.
    if (host == null || u.getUserInfo() != null || u.getRawQuery() != null || u.getRawFragment() != null
        || u.getRawPath() != null && !u.getRawPath().isEmpty() && !"/".equals(u.getRawPath())
        || !"https".equals(scheme) && (!"http".equals(scheme) || !local)) {
      throw new IOException("Use the pilot server’s HTTPS address or the local test address.");
    }
    return scheme + "://" + u.getRawAuthority();
  }

  /**
   * Decrypts the stored credential on every call and compares token and origin. Any error, a
   * sign-out or another account's sign-in gives false, and request and the sync loops use this as
   * their stop signal.
   */
  boolean isCurrent() {
    try {
      PilotClient active = restore(context);
      return active != null && active.token.equals(token) && active.origin.equals(origin);
    } catch (Exception ignored) {
      return false;
    }
  }

  void signOut() throws IOException {
    synchronized (FILES) {
      // The saved sign-in is removed locally; the server session is closed afterwards in the background.
      if (!prefs.edit().remove("credential").commit()) throw new IOException("Could not close the saved sign-in");
      PinAlerts.clearAccount(this);
    }
    // Calls jsonRequest directly because request would refuse once isCurrent is false, and any
    // failure of this background call is ignored.
    new Thread(() -> {
      try { jsonRequest(origin, token, "DELETE", "/v1/session", null); } catch (Exception ignored) {}
    }).start();
  }

  void rememberJob(int id) {
    // The key includes the storage directory name, so each server and account pair remembers its
    // own last job; apply writes in the background.
    prefs.edit().putInt(root.getName() + "-job", id).apply();
  }

  /**
   * Throws FileNotFoundException until a catalog has been saved, which syncPhotos treats as
   * nothing to do.
   */
  JobBook book() throws IOException, JSONException {
    File catalog = new File(root, "catalog.json");
    return book(new JSONObject(readText(catalog)));
  }

  JSONObject company() throws IOException, JSONException {
    JSONObject saved = new JSONObject(readText(new File(root, "catalog.json")));
    JSONObject value = saved.optJSONObject("company");
    return value == null ? new JSONObject() : value;
  }

  /**
   * Requires the people and jobs arrays. Role strings must match JobBook.Role names or valueOf
   * throws, closed defaults to false, and the remembered job is -1 when none is stored.
   */
  private JobBook book(JSONObject object) throws JSONException {
    ArrayList<JobBook.Person> people = new ArrayList<>();
    JSONArray personArray = object.getJSONArray("people");
    for (int i = 0; i < personArray.length(); i++) {
      JSONObject p = personArray.getJSONObject(i);
      people.add(new JobBook.Person(p.getInt("id"), p.getString("name"), JobBook.Role.valueOf(p.getString("role"))));
    }
    ArrayList<JobBook.Job> jobs = new ArrayList<>();
    JSONArray jobArray = object.getJSONArray("jobs");
    for (int i = 0; i < jobArray.length(); i++) {
      JSONObject j = jobArray.getJSONObject(i);
      JobBook.Job job = new JobBook.Job(j.getInt("id"), j.getString("name"), j.optBoolean("closed"));
      readIds(j.getJSONArray("foremen"), job.foremen);
      readIds(j.getJSONArray("supers"), job.supers);
      jobs.add(job);
    }
    return new JobBook(people, jobs, user, prefs.getInt(root.getName() + "-job", -1));
  }

  private static void readIds(JSONArray array, Set<Integer> target) throws JSONException {
    for (int i = 0; i < array.length(); i++) target.add(array.getInt(i));
  }

  /**
   * The response is saved as the whole catalog and its top-level id is returned.
   */
  int createJob(String name) throws Exception {
    synchronized (NETWORK) {
      JSONObject job = request("POST", "/v1/jobs", new JSONObject().put("name", name));
      saveCatalog(job);
      return job.getInt("id");
    }
  }

  /**
   * Sends the member set the caller started from as "before" together with the new "ids", and the
   * response replaces the saved catalog.
   */
  void assign(int jobId, JobBook.Role role, Set<Integer> before, Set<Integer> ids) throws Exception {
    synchronized (NETWORK) {
      JSONObject body = new JSONObject().put("role", role.name()).put("before", new JSONArray(before))
          .put("ids", new JSONArray(ids));
      saveCatalog(request("PUT", path(jobId) + "/members", body));
    }
  }

  void changeJobState(int jobId, boolean closed) throws Exception {
    synchronized (NETWORK) {
      JSONObject body = new JSONObject().put("closed", closed);
      saveCatalog(request("PUT", path(jobId) + "/state", body));
    }
  }

  private void saveCatalog(JSONObject catalog) throws IOException {
    writeText(new File(root, "catalog.json"), catalog.toString());
  }

  /**
   * Created on demand; the mkdirs result is ignored, so a failure shows up later as a write error.
   */
  File directory(int jobId) {
    File d = new File(root, "job-" + jobId);
    if (!d.isDirectory()) d.mkdirs();
    return d;
  }

  File session(int jobId) {
    return new File(directory(jobId), "session");
  }

  File assetDirectory(int jobId) {
    File d = new File(directory(jobId), "assets");
    if (!d.isDirectory()) d.mkdirs();
    return d;
  }

  /**
   * The id must start with a letter or digit and be at most 96 characters of letters, digits, dot,
   * underscore or hyphen. It therefore holds no separator and cannot be "." or "..", so the file
   * stays directly inside the directory.
   */
  static File asset(File directory, String id) throws IOException {
    if (!id.matches("[a-zA-Z0-9][a-zA-Z0-9._-]{0,95}")) throw new IOException("Invalid file identifier");
    return new File(directory, id);
  }

  private String path(int jobId) {
    return "/v1/jobs/" + jobId;
  }

  /**
   * Every authenticated call after sign-in passes through here, so an interrupt or a sign-out
   * stops the next request.
   */
  private JSONObject request(String method, String path, JSONObject body) throws Exception {
    if (Thread.currentThread().isInterrupted() || !isCurrent()) throw new IOException("Sync stopped");
    return jsonRequest(origin, token, method, path, body);
  }

  /**
   * The "connection" file holds an account-level message that status shows ahead of job status,
   * and it is emptied on success. A 401 on the catalog ends quietly without a retry. Per job, a
   * 401 stops everything, a 5xx or an I/O or JSON failure marks a retry, and other HTTP errors
   * just show their message. The final throw tells the caller to retry.
   */
  void sync() throws Exception {
    synchronized (NETWORK) {
      JobBook book;
      try {
        JSONObject catalog = request("GET", "/v1/catalog", null);
        saveCatalog(catalog);
        book = book(catalog);
        writeText(new File(root, "connection"), "");
      } catch (HttpError e) {
        writeText(new File(root, "connection"), e.getMessage());
        if (e.status == 401) return;
        throw e;
      } catch (IOException | JSONException e) {
        writeText(new File(root, "connection"), "Waiting for service");
        throw e;
      }
      // Foremen never track pin alerts; every other role does.
      boolean tracksAlerts = book.currentPerson().role != JobBook.Role.FOREMAN;
      boolean retry = false;
      for (JobBook.Job job : book.visibleJobs(book.currentPerson())) {
        if (!isCurrent()) return;
        try {
          sync(job, tracksAlerts);
        } catch (HttpError e) {
          if (e.status == 401) {
            writeText(new File(root, "connection"), e.getMessage());
            return;
          }
          writeStatus(job.id, e.status >= 500 ? "Waiting for server" : e.getMessage());
          retry |= e.status >= 500;
        } catch (IOException | JSONException e) {
          writeStatus(job.id, e.getMessage() == null ? "Waiting for service" : e.getMessage());
          retry = true;
        }
      }
      if (retry) throw new IOException("Retry pending transfers");
    }
  }

  /**
   * Runs in a fixed order: load the inbox, set the alert baseline, push outbox entries not yet
   * accepted, page in server events, record the check and status, then post alerts.
   */
  private void sync(JobBook.Job job, boolean tracksAlerts) throws Exception {
    JSONArray accepted = inbox(job.id);
    File alerts = new File(directory(job.id), "pin-alerts");
    int alerted = -1;
    if (tracksAlerts) {
      try {
        alerted = Integer.parseInt(readText(alerts));
      } catch (FileNotFoundException e) {
        alerted = accepted.length() == 0 ? -1 : accepted.length();
        writeText(alerts, Integer.toString(alerted));
      }
    }
    HashSet<String> delivered = new HashSet<>();
    // Collects op ids the server has already accepted, so entries still in the outbox after an
    // earlier successful post are not sent twice.
    for (int i = 0; i < accepted.length(); i += 1) delivered.add(accepted.getJSONObject(i).getString("op"));
    IOException attention = null;
    for (String line : outbox(job.id)) {
      if (!isCurrent()) return;
      JSONObject change = new JSONObject(line);
      // Runs before the delivered check, so photos of already-accepted entries are also recorded,
      // but only where no state exists yet.
      rememberPhotoUploads(job.id, change);
      if (delivered.contains(change.getString("op"))) continue;
      try {
        // The plan and page files go up before the event that refers to them.
        for (String asset : planAssets(change)) upload(job.id, asset);
        request("POST", path(job.id) + "/events", change);
      } catch (HttpError e) {
        // A rejected change stops sending the queue; the job's events are still fetched.
        attention = e;
        // A 400, 403 or 409 stops the queue, but the job's events are still pulled; any other HTTP
        // error ends this job's sync.
        if (e.status == 409 || e.status == 403 || e.status == 400) break;
        throw e;
      }
    }
    // Resumes after the last accepted sequence, or after 0 when the inbox is empty, so saved
    // events must run contiguously from 1.
    int cursor = accepted.length() == 0 ? 0 : accepted.getJSONObject(accepted.length() - 1).getInt("sequence");
    long checkedAt = 0;
    // Each page must continue at exactly cursor + 1. Example: cursor 40 with head 50 and page
    // sequences 41 to 43 leaves cursor 43 and fetches again after 43; it ends at cursor == head,
    // and an empty page short of head or a cursor past head fails.
    while (isCurrent()) {
      JSONObject page = request("GET", path(job.id) + "/events?after=" + cursor, null);
      checkedAt = System.currentTimeMillis();
      JSONArray events = page.getJSONArray("events");
      int head = page.getInt("head");
      for (int i = 0; i < events.length(); i += 1) {
        JSONObject event = events.getJSONObject(i);
        if (event.getInt("sequence") != cursor + 1) throw new IOException("Missing sync event");
        cursor += 1;
        // A failed download throws before this page is written to disk, so the whole page is
        // fetched again on the next sync.
        for (String asset : planAssets(event)) download(job.id, asset);
        accepted.put(event);
      }
      if (events.length() > 0) writeText(inboxFile(job.id), accepted.toString());
      if (cursor == head) break;
      if (events.length() == 0 || cursor > head) throw new IOException("Could not verify the latest job changes");
    }
    if (!isCurrent()) return;
    // The check is recorded only once the cursor has reached the server's head.
    writeText(new File(directory(job.id), "last-check"), checkedAt + ":" + cursor);
    writeStatus(job.id, attention == null ? "" : "Needs attention: " + attention.getMessage());
    // Nothing is done about alerts when the accepted count has not changed since the baseline.
    if (!tracksAlerts || alerted == accepted.length()) return;
    // Posting alerts and saving the acknowledged count happen under one lock.
    synchronized (FILES) {
      if (!isCurrent()) return;
      // A -1 baseline or a closed job only updates the saved count, with no alert.
      if (alerted >= 0 && !job.closed) PinAlerts.postNew(this, job, accepted, alerted);
      writeText(alerts, Integer.toString(accepted.length()));
    }
  }

  /**
   * Reads the serialized JobSheets under FILES and returns a copy of the outbox, so callers
   * iterate without the lock. cancelUnsupportedSheetChanges acts on this read copy and nothing is
   * written back here. A missing file means an empty queue, but a FileNotFoundException while the
   * base file exists is rethrown.
   */
  private ArrayList<String> outbox(int jobId) throws IOException, JSONException {
    synchronized (FILES) {
      AtomicFile stored = new AtomicFile(session(jobId));
      try (ObjectInputStream input = new ObjectInputStream(stored.openRead())) {
        JobSheets sheets = JobSheets.read(input, false);
        JobSheetWire.cancelUnsupportedSheetChanges(sheets);
        return new ArrayList<>(sheets.outbox);
      } catch (FileNotFoundException missing) {
        if (stored.getBaseFile().exists()) throw missing;
        return new ArrayList<>();
      } catch (ClassNotFoundException e) {
        throw new IOException("Cannot read this job’s saved queue", e);
      }
    }
  }

  File inboxFile(int jobId) {
    return new File(directory(jobId), "inbox.json");
  }

  /**
   * A missing file yields an empty log.
   */
  JSONArray inbox(int jobId) throws IOException, JSONException {
    try {
      return new JSONArray(readText(inboxFile(jobId)));
    } catch (FileNotFoundException first) {
      return new JSONArray();
    }
  }

  /**
   * An account-level connection message wins over the job's own status; with neither file readable
   * the result is empty.
   */
  String status(int jobId) {
    try {
      String connection = readText(new File(root, "connection"));
      if (!connection.isEmpty()) return connection;
    } catch (IOException ignored) {}
    try { return readText(new File(directory(jobId), "status")); } catch (IOException e) { return ""; }
  }

  /**
   * A limit of -1 keeps empty fields, so "123:" splits into two fields and fails parseInt. Missing
   * or malformed files give (0, 0).
   */
  Check lastCheck(int jobId) {
    try {
      String[] fields = readText(new File(directory(jobId), "last-check")).split(":", -1);
      if (fields.length == 2) return new Check(Long.parseLong(fields[0]), Integer.parseInt(fields[1]));
    } catch (IOException | NumberFormatException ignored) {}
    return new Check(0, 0);
  }

  private void writeStatus(int jobId, String status) throws IOException {
    writeText(new File(directory(jobId), "status"), status);
  }

  void clearStatus(int jobId) throws IOException {
    writeStatus(jobId, "");
  }

  /**
   * A "plan" event contributes its own asset first, then any event's pages array adds each page's
   * asset in order.
   */
  private static ArrayList<String> planAssets(JSONObject event) throws JSONException {
    ArrayList<String> assets = new ArrayList<>();
    if ("plan".equals(event.getString("type"))) assets.add(event.getString("asset"));
    JSONArray pages = event.optJSONArray("pages");
    if (pages != null) {
      for (int i = 0; i < pages.length(); i += 1) assets.add(pages.getJSONObject(i).getString("asset"));
    }
    return assets;
  }

  private File photoQueueFile(int jobId) {
    return new File(directory(jobId), "photo-transfers.json");
  }

  /**
   * Maps photo id to a transfer state string; a missing file is an empty map.
   */
  private JSONObject photoQueue(int jobId) throws IOException, JSONException {
    try {
      return new JSONObject(readText(photoQueueFile(jobId)));
    } catch (FileNotFoundException missing) {
      return new JSONObject();
    }
  }

  /**
   * Marks photo ids not yet in the map as pending upload, so an existing state, uploaded included,
   * is never reset. The file is written only when something was added.
   */
  private void rememberPhotoUploads(int jobId, JSONObject event) throws IOException, JSONException {
    JSONArray photos = event.optJSONArray("photos");
    if (photos == null || photos.length() == 0) return;
    synchronized (FILES) {
      JSONObject queue = photoQueue(jobId);
      boolean changed = false;
      for (int i = 0; i < photos.length(); i++) {
        String photo = photos.getString(i);
        if (!queue.has(photo)) { queue.put(photo, UPLOAD_PENDING); changed = true; }
      }
      if (changed) writeText(photoQueueFile(jobId), queue.toString());
    }
  }

  /**
   * Writes nothing when the state is unchanged.
   */
  private void savePhotoState(int jobId, String id, String state) throws IOException, JSONException {
    synchronized (FILES) {
      JSONObject queue = photoQueue(jobId);
      // A null state clears only a recorded download failure; other states are kept.
      if (state == null) {
        if (!DOWNLOAD_FAILED.equals(queue.optString(id))) return;
        queue.remove(id);
      } else {
        if (state.equals(queue.optString(id))) return;
        queue.put(id, state);
      }
      writeText(photoQueueFile(jobId), queue.toString());
    }
  }

  /**
   * An unreadable map counts as no state. For callers that are not read-only, every state other
   * than the three named ones, uploaded and absent included, reads as "Photo pending".
   */
  String photoStatus(int jobId, String id, boolean readOnly) {
    String state = "";
    try {
      state = photoQueue(jobId).optString(id);
    } catch (IOException | JSONException ignored) {
    }
    if (UPLOAD_PENDING.equals(state)) return "Photo upload pending";
    if (UPLOAD_FAILED.equals(state)) return "Photo upload failed";
    // Without a pending or failed upload, read-only callers get no photo status.
    if (readOnly) return "";
    return DOWNLOAD_FAILED.equals(state) ? "Photo download failed" : "Photo pending";
  }

  /**
   * Works from the saved catalog, not the network. It returns false before any catalog exists and
   * true when some job should be retried, while exceptions other than I/O and JSON ones propagate.
   */
  boolean syncPhotos() throws Exception {
    synchronized (PHOTO_NETWORK) {
      boolean retry = false;
      JobBook book;
      try {
        book = book();
      } catch (FileNotFoundException ignored) {
        return false;
      }
      for (JobBook.Job job : book.visibleJobs(book.currentPerson())) {
        if (!isCurrent() || Thread.currentThread().isInterrupted()) return retry;
        try {
          retry |= syncPhotos(job.id);
        } catch (IOException | JSONException e) {
          retry = true;
        }
      }
      return retry;
    }
  }

  private boolean syncPhotos(int jobId) throws IOException, JSONException {
    JSONArray accepted = inbox(jobId);
    JSONObject queue = photoQueue(jobId);
    // Photo ids from all accepted events, without duplicates, in first-seen order; the transfer
    // map is read once here as a snapshot.
    java.util.LinkedHashSet<String> needed = new java.util.LinkedHashSet<>();
    for (int i = 0; i < accepted.length(); i++) {
      JSONArray photos = accepted.getJSONObject(i).optJSONArray("photos");
      if (photos == null) continue;
      for (int j = 0; j < photos.length(); j++) needed.add(photos.getString(j));
    }
    boolean retry = false;
    for (String photo : needed) {
      if (!isCurrent() || Thread.currentThread().isInterrupted()) return retry;
      String state = queue.optString(photo);
      // Photos with a pending or failed upload are sent; all others are downloaded.
      boolean upload = UPLOAD_PENDING.equals(state) || UPLOAD_FAILED.equals(state);
      try {
        if (upload) { upload(jobId, photo); savePhotoState(jobId, photo, UPLOADED); }
        else {
          // download returns at once when the file is already present, so only missing photos are
          // fetched.
          download(jobId, photo);
          if (DOWNLOAD_FAILED.equals(state)) savePhotoState(jobId, photo, null);
        }
      } catch (Exception e) {
        // An error after a stop is not recorded, so stopping never marks photos as failed.
        if (!isCurrent() || Thread.currentThread().isInterrupted()) return retry;
        // A photo missing on the server is not recorded as a failed download.
        if (!upload && e instanceof HttpError && ((HttpError) e).status == 404) {
          if (DOWNLOAD_FAILED.equals(state)) savePhotoState(jobId, photo, null);
        } else {
          savePhotoState(jobId, photo, upload ? UPLOAD_FAILED : DOWNLOAD_FAILED);
        }
        retry = true;
      }
    }
    return retry;
  }

  /**
   * Rejects an empty or oversized file before connecting. The fixed-length mode announces the file
   * size, and transfer caps the bytes again.
   */
  private void upload(int jobId, String id) throws Exception {
    File asset = asset(assetDirectory(jobId), id);
    long size = asset.length();
    if (size == 0 || size > ASSET_LIMIT) throw new IOException("A saved file is missing or too large to upload");
    HttpURLConnection connection = connect(origin, token, "PUT", path(jobId) + "/assets/" + id);
    try {
      connection.setDoOutput(true);
      connection.setFixedLengthStreamingMode(size);
      connection.setRequestProperty("Content-Type", "application/octet-stream");
      try (InputStream input = new FileInputStream(asset); OutputStream output = connection.getOutputStream()) {
        transfer(input, output, ASSET_LIMIT);
      }
      ensureSuccess(connection);
    } finally {
      connection.disconnect();
    }
  }

  /**
   * A non-empty file already in place counts as done. Data goes to a temp file in the same
   * directory and is synced to disk, and only a SHA-256 matching the x-content-sha256 header lets
   * it be renamed. A missing or different header throws, and the finally block deletes the temp
   * file, which no longer exists after a successful rename.
   */
  private void download(int jobId, String id) throws Exception {
    File directory = assetDirectory(jobId);
    File destination = asset(directory, id);
    if (destination.isFile() && destination.length() > 0) return;
    HttpURLConnection connection = connect(origin, token, "GET", path(jobId) + "/assets/" + id);
    File partial = File.createTempFile("download-", ".part", directory);
    try {
      ensureSuccess(connection);
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      try (InputStream input = new DigestInputStream(connection.getInputStream(), digest);
           FileOutputStream output = new FileOutputStream(partial)) {
        transfer(input, output, ASSET_LIMIT);
        output.getFD().sync();
      }
      String expected = connection.getHeaderField("x-content-sha256");
      if (!hex(digest.digest()).equals(expected) || !partial.renameTo(destination)) {
        throw new IOException("Downloaded file could not be verified");
      }
    } finally {
      partial.delete();
      connection.disconnect();
    }
  }

  /**
   * The body is optional, and the response must be a JSON object of at most 1 << 23 bytes, which
   * is 8,388,608.
   */
  private static JSONObject jsonRequest(String origin, String token, String method, String path,
                                        JSONObject body) throws Exception {
    HttpURLConnection connection = connect(origin, token, method, path);
    try {
      if (body != null) {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setFixedLengthStreamingMode(bytes.length);
        try (OutputStream output = connection.getOutputStream()) { output.write(bytes); }
      }
      ensureSuccess(connection);
      try (InputStream input = connection.getInputStream()) {
        return new JSONObject(string(input, 1 << 23));
      }
    } finally {
      connection.disconnect();
    }
  }

  /**
   * Allows 9 s to connect and 15 s per read. Redirects are not followed, so a 3xx response reaches
   * ensureSuccess and fails like other non-2xx codes. The bearer token is added only when one is
   * given.
   */
  private static HttpURLConnection connect(String origin, String token, String method, String path) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL(origin + path).openConnection();
    connection.setRequestMethod(method);
    connection.setConnectTimeout(9000);
    connection.setReadTimeout(15000);
    connection.setInstanceFollowRedirects(false);
    if (token != null) connection.setRequestProperty("Authorization", "Bearer " + token);
    return connection;
  }

  /**
   * Reads at most 8192 bytes of the error body; if that body cannot be parsed, the generic status
   * message is kept.
   */
  private static void ensureSuccess(HttpURLConnection connection) throws IOException {
    int status = connection.getResponseCode();
    if (status >= 200 && status < 300) return;
    String message = "Server returned " + status;
    try (InputStream error = connection.getErrorStream()) {
      if (error != null) message = new JSONObject(string(error, 8192)).optString("error", message);
    } catch (Exception ignored) {}
    throw new HttpError(status, message);
  }

  /**
   * AtomicFile.openRead falls back to a leftover backup, and the whole file is read as UTF-8.
   */
  static String readText(File file) throws IOException {
    synchronized (FILES) {
      try (InputStream input = new AtomicFile(file).openRead()) {
        return string(input, Integer.MAX_VALUE);
      }
    }
  }

  /**
   * finishWrite commits the new content and failWrite discards it, so readers see either the old
   * or the new text, never a partial one.
   */
  static void writeText(File file, String value) throws IOException {
    synchronized (FILES) {
      AtomicFile stored = new AtomicFile(file);
      FileOutputStream output = stored.startWrite();
      try {
        output.write(value.getBytes(StandardCharsets.UTF_8));
        stored.finishWrite(output);
      } catch (IOException e) {
        stored.failWrite(output);
        throw e;
      }
    }
  }

  private static String string(InputStream input, int limit) throws IOException {
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    transfer(input, output, limit);
    return output.toString("UTF-8");
  }

  /**
   * Comparing read against limit - total avoids int overflow. Example: limit 8192, total 8000 and
   * read 500 gives 500 > 192, so it throws. An interrupt is noticed between reads.
   */
  private static void transfer(InputStream input, OutputStream output, int limit) throws IOException {
    byte[] buffer = new byte[64 * 1024];
    int total = 0, read;
    while ((read = input.read(buffer)) != -1) {
      if (Thread.currentThread().isInterrupted()) throw new IOException("Transfer interrupted");
      if (read > limit - total) throw new IOException("Transfer exceeded the size limit");
      total += read;
      output.write(buffer, 0, read);
    }
  }

  private static String digest(byte[] bytes) throws Exception {
    return hex(MessageDigest.getInstance("SHA-256").digest(bytes));
  }

  /**
   * Two lowercase hex digits per byte, so 0x0f becomes "0f"; download compares this form with the
   * header.
   */
  private static String hex(byte[] bytes) {
    StringBuilder out = new StringBuilder(bytes.length * 2);
    for (byte b : bytes) {
      int value = b & 0xff;
      out.append(Character.forDigit(value >>> 4, 16)).append(Character.forDigit(value & 15, 16));
    }
    return out.toString();
  }

}
