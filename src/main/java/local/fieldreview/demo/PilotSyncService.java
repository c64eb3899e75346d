/*
 * Schedules background sync with JobScheduler under three job ids: a one-shot sync, a 15-minute
 * periodic sync and a one-shot photo job. onStartJob restores a client, runs sync or syncPhotos on
 * one of two single-thread executors, and then calls jobFinished on the main thread. The running
 * map holds each job's current Run, so a completion that arrives after onStopJob or a restart is
 * ignored. Each finished non-photo job makes sure the photo job is pending.
 */
package local.fieldreview.demo;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/** Runs pending pilot exchanges as Android opportunities allow, without blocking the UI. */
public final class PilotSyncService extends JobService {
    private static final int NOW = 51;
    private static final int PERIODIC = 52;
    private static final int PHOTOS = 53;
    /**
     * Static executors are shared by all service instances, so sync jobs queue and run one at a
     * time.
     */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();
    // Photo transfers run on their own thread so they never hold up the main sync.
    private static final ExecutorService photoWorker = Executors.newSingleThreadExecutor();
    private final HashMap<Integer, Run> running = new HashMap<>();

    /**
     * Schedules only jobs that are not already pending, so repeated calls don't reset them.
     * One-shot jobs retry after 30 seconds with exponential backoff; all jobs need any network and
     * persist.
     */
    static void schedule(Context context) {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        ComponentName component = new ComponentName(context, PilotSyncService.class);
        if (scheduler.getPendingJob(NOW) == null) {
            scheduler.schedule(new JobInfo.Builder(NOW, component)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPersisted(true).setBackoffCriteria(30_000L, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                    .build());
        }
        if (scheduler.getPendingJob(PERIODIC) == null) {
            scheduler.schedule(new JobInfo.Builder(PERIODIC, component)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPersisted(true)
                    .setPeriodic(15L * 60L * 1000L).build());
        }
        schedulePhotos(context);
    }

    private static void schedulePhotos(Context context) {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        if (scheduler.getPendingJob(PHOTOS) != null) return;
        ComponentName component = new ComponentName(context, PilotSyncService.class);
        scheduler.schedule(new JobInfo.Builder(PHOTOS, component)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(true).setBackoffCriteria(30_000L, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                .build());
    }

    static void cancel(Context context) {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        scheduler.cancel(NOW);
        scheduler.cancel(PERIODIC);
        scheduler.cancel(PHOTOS);
    }

    @Override public boolean onStartJob(JobParameters parameters) {
        int id = parameters.getJobId();
        Run current = new Run();
        running.put(id, current);
        ExecutorService executor = id == PHOTOS ? photoWorker : worker;
        boolean photosOnly = id == PHOTOS;
        current.task = executor.submit(() -> {
            boolean retry = false;
            try {
                PilotClient client = PilotClient.restore(getApplicationContext());
                if (client != null) {
                    if (photosOnly) {
                        // Only the photo sync's result decides a retry; a null client finishes
                        // without retry.
                        retry = client.syncPhotos();
                    } else {
                        client.sync();
                    }
                }
            } catch (Exception ignored) {
                // Failed one-shot jobs ask for a retry; the periodic job simply runs again later.
                if (id != PERIODIC) retry = true;
            }
            boolean reschedule = retry;
            new Handler(getMainLooper()).post(() -> {
                // If onStopJob removed this Run or a newer start replaced it, this completion is
                // stale and must not call jobFinished.
                if (running.get(id) != current) return;
                running.remove(id);
                jobFinished(parameters, reschedule);
                if (!photosOnly) schedulePhotos(PilotSyncService.this);
            });
        });
        // Returning true tells the system the work continues on another thread until jobFinished.
        return true;
    }

    /**
     * Removing the Run first makes the pending completion see a mismatch. cancel(true) interrupts
     * the task, and returning true asks the system to reschedule.
     */
    @Override public boolean onStopJob(JobParameters parameters) {
        Run current = running.remove(parameters.getJobId());
        if (current != null) current.task.cancel(true);
        return true;
    }

    /**
     * A mutable holder, so the Run can be stored in the map before its Future exists.
     */
    private static final class Run { Future<?> task; }
}
