package local.fieldreview.demo;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

/** Posts tappable notifications for newly added job notes. */
final class JobAlerts {
    static final String OPEN_NOTE = "local.fieldreview.demo.OPEN_JOB_NOTE";
    /**
     * Request code passed to requestPermissions, so a result carrying it belongs to this
     * notification request.
     */
    static final int NOTIFICATION_PERMISSION = 12;

    private static final String CHANNEL = "super_notes";
    private final Main main;
    private final NotificationManager manager;
    private final List<Alert> waiting = new ArrayList<>();

    JobAlerts(Main main) {
        this.main = main;
        manager = main.getSystemService(NotificationManager.class);
        manager.createNotificationChannel(
                new NotificationChannel(CHANNEL, "Job notes", NotificationManager.IMPORTANCE_DEFAULT));
    }

    void posted(JobBook.Job job, Review.SuperNote note) {
        if (note.recipients.isEmpty()) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && main.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            // The preference flag makes the system prompt a one-time event. Only alerts for the
            // note that triggered the request are queued.
            if (!main.getPreferences(Activity.MODE_PRIVATE).getBoolean("askedAboutNotes", false)) {
                for (int recipient : note.recipients) waiting.add(new Alert(job, recipient, note.token));
                main.getPreferences(Activity.MODE_PRIVATE).edit().putBoolean("askedAboutNotes", true).apply();
                main.requestPermissions(
                        new String[] {Manifest.permission.POST_NOTIFICATIONS}, NOTIFICATION_PERMISSION);
            } else {
                main.say("Note saved. Enable " + main.appName() + " notifications in Android settings for alerts.");
            }
            return;
        }
        // Covers notifications switched off in settings, and also devices below Android 13 where
        // no runtime permission exists.
        if (!manager.areNotificationsEnabled()) {
            main.say("Note saved. Enable " + main.appName() + " notifications in Android settings for alerts.");
            return;
        }
        for (int recipient : note.recipients) post(new Alert(job, recipient, note.token));
    }

    void permissionResult(boolean granted) {
        // Queued alerts are posted if permission was granted, or the hint is shown if it was
        // denied. The queue is emptied either way, so one result never replays alerts twice.
        if (granted) for (Alert alert : waiting) post(alert);
        else if (!waiting.isEmpty()) main.say("Notes are still available from the job’s envelope icon.");
        waiting.clear();
    }

    private void post(Alert alert) {
        // The URI carries job id, recipient and token as path segments, so the opened activity can
        // tell which note was tapped.
        Uri data = new Uri.Builder().scheme("fieldreview").authority("job-note")
                .appendPath(Integer.toString(alert.jobId)).appendPath(Integer.toString(alert.recipient))
                .appendPath(alert.token).build();
        Intent intent = new Intent(main, Main.class).setAction(OPEN_NOTE).setData(data)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 is shared by every note, but intents with different data URIs count as
        // different. Each note therefore keeps its own pending intent, and FLAG_UPDATE_CURRENT
        // refreshes a repeat of the same one.
        PendingIntent action = PendingIntent.getActivity(main, 0, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new Notification.Builder(main, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_dialog_email).setContentTitle("New note added to " + alert.jobName)
                .setContentText("Tap to view the job note").setContentIntent(action)
                .setVisibility(Notification.VISIBILITY_PRIVATE).build();
        try {
            manager.notify(tag(alert.jobId, alert.recipient, alert.token), 0, notification);
        } catch (SecurityException ignored) {
            main.say("Note saved. Android blocked the notification.");
        }
    }

    void clear(int jobId, int recipient, String token) {
        // Drops any matching alert still waiting for the permission answer and removes an already
        // posted notification, so neither appears after the note is handled.
        waiting.removeIf(alert -> alert.jobId == jobId && alert.recipient == recipient
                && alert.token.equals(token));
        manager.cancel(tag(jobId, recipient, token), 0);
    }

    private static String tag(int jobId, int recipient, String token) {
        // For example, job 4, recipient 0 and token "abc" give the tag "4:0:abc".
        return jobId + ":" + recipient + ":" + token;
    }

    private static final class Alert {
        final int jobId;
        final String jobName;
        final int recipient;
        final String token;
        Alert(JobBook.Job job, int recipient, String token) {
            jobId = job.id; jobName = job.name; this.recipient = recipient; this.token = token;
        }
    }
}
