/*
 * Posts and cancels system notifications for new field pins and guides the user to enable them.
 * Each alert is tagged with the account root name, job id and pin id under notification id 0. That
 * tagging lets clear and clearAccount cancel exactly what postNew posted. postNew reads server
 * events from a given index and cancels alerts for quiet removals before it checks whether alerts
 * may be shown at all.
 */
package local.fieldreview.demo;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PinAlerts {
  private static final String CHANNEL = "field_pins";
  static final String OPEN_PIN = "local.fieldreview.demo.OPEN_FIELD_PIN";

  private static NotificationManager manager(Context context) {
    return context.getSystemService(NotificationManager.class);
  }

  private static void createChannel(NotificationManager manager) {
    manager.createNotificationChannel(new NotificationChannel(CHANNEL,
        "New field pins", NotificationManager.IMPORTANCE_DEFAULT));
  }

  /**
   * Requests the notification permission once, or opens the notification settings.
   */
  static void configure(Main main) {
    NotificationManager manager = manager(main);
    createChannel(manager);
    // On Android 13 and later, the permission dialog is requested only if it was never asked
    // before or a rationale should be shown. Otherwise the settings screen opens, since a request
    // after a permanent denial shows no dialog.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && main.checkSelfPermission(
        Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        && (!main.getPreferences(Main.MODE_PRIVATE).getBoolean("askedAboutPinAlerts", false)
        || main.shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS))) {
      // The flag is saved before asking, so a later call after a denial without rationale goes to
      // settings.
      main.getPreferences(Main.MODE_PRIVATE).edit()
          .putBoolean("askedAboutPinAlerts", true).apply();
      main.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 13);
      return;
    }
    Intent settings = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
        .putExtra(Settings.EXTRA_APP_PACKAGE, main.getPackageName());
    // If the app's notifications are already on, the screen for this channel opens instead of the
    // app page.
    if (manager.areNotificationsEnabled())
      settings.setAction(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
          .putExtra(Settings.EXTRA_CHANNEL_ID, CHANNEL);
    main.startActivity(settings);
  }

  /** Cancels alerts for quietly removed pins and posts alerts for new pins from {@code before}. */
  static void postNew(PilotClient client, JobBook.Job job, JSONArray events, int before)
      throws JSONException {
    Context context = client.context;
    NotificationManager manager = manager(context);
    createChannel(manager);
    // Quiet removals are cancelled even when posting is off, so a removed pin's alert does not
    // linger.
    for (int index = before; index < events.length(); index++) {
      JSONObject event = events.getJSONObject(index);
      if ("remove".equals(event.optString("type")) && event.optBoolean("quiet"))
        manager.cancel(tag(client, job.id, event.getString("id")), 0);
    }
    if (!manager.areNotificationsEnabled()) return;
    NotificationChannel channel = manager.getNotificationChannel(CHANNEL);
    // A channel turned off by the user means nothing is posted.
    if (channel.getImportance() == NotificationManager.IMPORTANCE_NONE)
      return;
    for (JSONObject pin : JobSheetWire.newForemanPins(events, before, client.user)) {
      String id = pin.getString("id");
      Uri uri = new Uri.Builder().scheme("fieldreview").authority("field-pin")
          .appendPath(client.root.getName()).appendPath(Integer.toString(job.id))
          .appendPath(pin.getString("sheet")).appendPath(id).build();
      PendingIntent intent = PendingIntent.getActivity(context, 0,
          new Intent(context, Main.class).setAction(OPEN_PIN).setData(uri)
              .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP),
          PendingIntent.FLAG_IMMUTABLE);
      Notification notification = new Notification.Builder(context, CHANNEL)
          .setSmallIcon(android.R.drawable.ic_dialog_info)
          .setContentTitle("New pin on " + job.name)
          .setContentText("Tap to open the pin")
          .setContentIntent(intent).setOnlyAlertOnce(true)
          .setVisibility(Notification.VISIBILITY_PRIVATE).build();
      // If posting is refused, the remaining pins are skipped.
      try { manager.notify(tag(client, job.id, id), 0, notification); }
      catch (SecurityException e) { return; }
    }
  }

  static void clear(PilotClient client, int jobId, String pinId) {
    manager(client.context).cancel(tag(client, jobId, pinId), 0);
  }

  static void clearAccount(PilotClient client) {
    NotificationManager manager = manager(client.context);
    String prefix = prefix(client);
    // The prefix ends in a colon, so account "a" does not clear alerts of account "ab".
    for (StatusBarNotification notification : manager.getActiveNotifications())
      if (notification.getTag() != null && notification.getTag().startsWith(prefix))
        manager.cancel(notification.getTag(), notification.getId());
  }

  private static String tag(PilotClient client, int job, String pin) {
    // Example: account "a", job 7 and pin "p" give the tag field-pin:a:7:p.
    return prefix(client) + job + ":" + pin;
  }

  private static String prefix(PilotClient client) {
    return "field-pin:" + client.root.getName() + ":";
  }
}
