/*
 * Runs PilotClient against a JobServer started on a free local port before each test and stopped
 * after it, with the in-memory keystore provider installed first. Each test registers or signs in
 * accounts through the client, then checks the HTTP status carried by PilotClient.HttpError, the
 * saved session, or job data read back from JobBook and the inbox. The event test writes a job's
 * session file the way the app does and syncs as the owner. It then signs in as the foreman and
 * syncs to see the event and the file arrive.
 */
package local.fieldreview.demo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.util.AtomicFile;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.Collections;

import local.fieldreview.stubs.AndroidKeyStoreStandIn;
import local.fieldreview.stubs.JobServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PilotClientTest {
    private JobServer server;
    /**
     * The Robolectric application context; restore(context) in the tests reads back whatever
     * session the latest register, login or signOut left.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before public void start() throws Exception {
        AndroidKeyStoreStandIn.install();
        // Port 0 lets the system pick a free port; origin() and port() report the one chosen.
        server = JobServer.start(0);
    }

    @After public void stop() {
        server.stop();
    }

    private PilotClient owner() throws Exception {
        // The company code is empty because the test server creates a new company for an owner and
        // never reads the code in that case.
        return PilotClient.register(context, server.origin(), "Olga", JobBook.Role.OWNER, "", "owner-pass");
    }

    /**
     * Returns the status of the PilotClient.HttpError the call throws; any other exception
     * propagates, and a call that returns normally fails the test.
     */
    private static int status(ThrowingCall call) throws Exception {
        try {
            call.run();
        } catch (PilotClient.HttpError e) {
            return e.status;
        }
        fail("no error");
        // fail throws AssertionError, so this return is never reached, but Java requires one here.
        return 0;
    }

    private interface ThrowingCall { void run() throws Exception; }

    @Test public void createAccountJoinsCompanyByCode() throws Exception {
        String code = owner().company().getString("code");
        // Appending "x" makes the code match no company, so the lookup answers 403; the next
        // call's five-character password is below the 8 to 256 characters the test server accepts,
        // so it expects 400.
        assertEquals(403, status(() -> PilotClient.register(context, server.origin(), "Sam",
                JobBook.Role.SUPER, code + "x", "super-pass")));
        assertEquals(400, status(() -> PilotClient.register(context, server.origin(), "Sam",
                JobBook.Role.SUPER, code, "short")));
        PilotClient foreman = PilotClient.register(context, server.origin(), "Fred", JobBook.Role.FOREMAN, code,
                "foreman-pass");
        assertEquals(JobBook.Role.FOREMAN, foreman.book().currentPerson().role);
        assertEquals(code, foreman.company().getString("code"));
        // Names are unique across all companies regardless of case, so a second account with the
        // same name gets 409 even with another role and password.
        assertEquals(409, status(() -> PilotClient.register(context, server.origin(), "Fred",
                JobBook.Role.SUPER, code, "other-pass")));
    }

    @Test public void signInByNameOrCodeIsSavedAndRestored() throws Exception {
        PilotClient registered = owner();
        String setupCode = registered.accountSetupCode();
        assertFalse(setupCode.isEmpty());
        // The spaces around the name are expected to be ignored, since the server trims the login
        // and compares it case-insensitively.
        PilotClient byName = PilotClient.login(context, server.origin(), " Olga ", "owner-pass");
        // A newer sign-in is expected to make the earlier client no longer current, and restore()
        // to return the newest session.
        assertFalse(registered.isCurrent());
        assertEquals(byName.user, PilotClient.restore(context).user);
        // The setup code handed out at registration signs in the same user without a password.
        assertEquals(byName.user, PilotClient.loginWithCode(context, server.origin(), setupCode).user);
        assertEquals(401, status(() -> PilotClient.login(context, server.origin(), "Olga", "wrong-pass")));
        byName.signOut();
        // After signOut, restore() is expected to find no saved session and return null.
        assertEquals(null, PilotClient.restore(context));
    }

    @Test public void badOriginIsRefusedBeforeConnecting() {
        try {
            // A plain-HTTP origin that is not the local test address must be rejected with exactly
            // the message asserted below.
            PilotClient.login(context, "http://example.com", "Olga", "owner-pass");
            fail("no error");
        } catch (Exception e) {
            assertEquals("Use the pilot server’s HTTPS address or the local test address.", e.getMessage());
        }
    }

    @Test public void createAssignAndCloseJob() throws Exception {
        PilotClient owner = owner();
        String code = owner.company().getString("code");
        int fred = PilotClient.register(context, server.origin(), "Fred", JobBook.Role.FOREMAN, code,
                "foreman-pass").user;
        // The owner signs in again after the foreman's registration, so the client in use holds
        // the newest saved session.
        owner = PilotClient.login(context, server.origin(), "Olga", "owner-pass");
        int job = owner.createJob("Tower");
        // The empty set is the list of foremen the caller believes the job has now; the server
        // compares it with the job's current set before replacing it.
        owner.assign(job, JobBook.Role.FOREMAN, Collections.emptySet(), Collections.singleton(fred));
        // An effectively final copy is needed for the lambda, because owner is reassigned above.
        PilotClient team = owner;
        // This second call still claims the foremen list is empty, but the foreman was just added,
        // so the server's before check answers 409.
        assertEquals(409, status(() -> team.assign(job, JobBook.Role.FOREMAN, Collections.emptySet(),
                Collections.emptySet())));
        // Passing true closes the job; the book read next should show it closed with the foreman
        // kept, and the owner's closed-job list should hold just this one job.
        owner.changeJobState(job, true);
        JobBook book = owner.book();
        assertTrue(book.job(job).closed);
        assertEquals(Collections.singleton(fred), book.job(job).foremen);
        assertEquals(1, book.closedJobs(book.currentPerson()).size());
    }

    @Test public void eventAndAssetReachAnotherPerson() throws Exception {
        PilotClient owner = owner();
        String code = owner.company().getString("code");
        int fred = PilotClient.register(context, server.origin(), "Fred", JobBook.Role.FOREMAN, code,
                "foreman-pass").user;
        owner = PilotClient.login(context, server.origin(), "Olga", "owner-pass");
        int job = owner.createJob("Tower");
        owner.assign(job, JobBook.Role.FOREMAN, Collections.emptySet(), Collections.singleton(fred));
        byte[] plan = {1, 2, 3, 4};
        // The plan bytes go into the owner's asset folder under the same name the sheet refers to,
        // so sync can upload them with the event.
        Files.write(PilotClient.asset(owner.assetDirectory(job), "plan-a.png").toPath(), plan);
        JobSheets sheets = new JobSheets();
        sheets.add("sheet-a", "plan-a.png", "A-101");
        JobSheetWire.queueImport(sheets, sheets.sheets.values());
        // The queue must be on disk before sync reads it; status(job) is expected to be empty
        // after a sync that sends it.
        writeSession(owner, job, sheets);
        owner.sync();
        assertEquals("", owner.status(job));

        PilotClient foreman = PilotClient.login(context, server.origin(), "Fred", "foreman-pass");
        // The foreman's sync should pull the sheets event, numbered 1 as the job's first event on
        // the server, and download the plan bytes unchanged.
        foreman.sync();
        JSONArray inbox = foreman.inbox(job);
        assertEquals(1, inbox.length());
        JSONObject event = inbox.getJSONObject(0);
        assertEquals("sheets", event.getString("type"));
        assertEquals(1, event.getInt("sequence"));
        assertEquals("A-101", event.getJSONArray("pages").getJSONObject(0).getString("title"));
        assertArrayEquals(plan, Files.readAllBytes(
                PilotClient.asset(foreman.assetDirectory(job), "plan-a.png").toPath()));
    }

    @Test public void refusedTokenStopsSyncWithMessage() throws Exception {
        PilotClient owner = owner();
        int job = owner.createJob("Tower");
        int port = server.port();
        // Restarting on the same port gives a server with no tokens, so the owner's saved token is
        // refused with 401 on the next sync.
        server.stop();
        server = JobServer.start(port);
        owner.sync();
        // The server's 401 message is expected as the job status, while the saved session is kept
        // and restore() still returns it.
        assertEquals("Sign in again", owner.status(job));
        assertNotNull(PilotClient.restore(context));
    }

    /** Stores the queue the way Main does: the asset name, then the serialized sheets. */
    private static void writeSession(PilotClient client, int job, JobSheets sheets) throws IOException {
        // AtomicFile keeps the old contents until finishWrite, so a failed write never leaves a
        // half-written session.
        AtomicFile stored = new AtomicFile(client.session(job));
        FileOutputStream output = stored.startWrite();
        ObjectOutputStream wire = new ObjectOutputStream(output);
        // The reader expects this order, the asset name first and then the sheets object, so the
        // two writes must stay in this order.
        wire.writeUTF(sheets.asset());
        wire.writeObject(sheets);
        // Pushes the buffered object data into the file stream before finishWrite syncs and closes
        // it.
        wire.flush();
        stored.finishWrite(output);
    }
}
