/*
 * Starts Main through Robolectric and checks that no pilot client is set, a "Sign in" button
 * exists, the first image view has a drawable with a positive intrinsic width, and appName()
 * returns "Field Review".
 */
package local.fieldreview.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignInScreenTest {
    @Test public void freshStartShowsSignInWithLogo() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        assertEquals(null, main.pilot);
        Button signIn = Screens.find(main, Button.class, "Sign in");
        assertNotNull(signIn);
        ImageView logo = Screens.find(main, ImageView.class, null);
        assertNotNull(logo.getDrawable());
        assertTrue(logo.getDrawable().getIntrinsicWidth() > 0);
        assertEquals("Field Review", main.appName());
    }
}
