/*
 * The start (not a test): runs the job server replacement on 127.0.0.1 at -Dport (8080 when not
 * given), installs the keystore stand-in, points the app's "address" setting at the server and
 * opens Main under Robolectric as the launcher does, then prints what the screen shows.
 */
package local.fieldreview.stubs;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import local.fieldreview.demo.Main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartMain {
  @Test public void start() throws Exception {
    JobServer server = JobServer.start(Integer.getInteger("port", 8080));
    AndroidKeyStoreStandIn.install();
    RuntimeEnvironment.getApplication().getSharedPreferences("connected-pilot", Context.MODE_PRIVATE)
        .edit().putString("address", server.origin()).commit();
    Activity main = Robolectric.buildActivity(Main.class).setup().get();
    System.out.println("Job server at " + server.origin() + "; Main shows:");
    print(main.getWindow().getDecorView());
    server.stop();
  }

  private static void print(View view) {
    if (view.getVisibility() != View.VISIBLE) return;
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }
  }
}
