/*
 * Tests the start: the defaults the application sets, the splash screen opening MainActivity and
 * finishing, and saved language and settings surviving a second onCreate.
 */
package com.bradavan.tibeibao;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageView;

import com.bradavan.tibeibao.activity.MainActivity;
import com.bradavan.tibeibao.activity.SplashActivity;
import com.bradavan.tibeibao.stubs.Phone;
import com.bradavan.tibeibao.utils.Sp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void startSetsDefaultsAndSplashOpensMainScreen() {
        // Robolectric creates the application before the test, so these defaults already stand
        // before any activity is built.
        assertEquals(28f, Sp.getFloat("ALERT_TEMPERATURE"), 0);
        assertEquals("SHOCKANDRING", Sp.getString("ALERTMODE"));
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The splash starts MainActivity later, so waitFor advances the main looper in 10 ms steps
        // until a started activity is recorded.
        Intent next = Phone.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void savedLanguageAndSettingsHoldAtTheNextStart() {
        App app = (App) RuntimeEnvironment.getApplication();
        Sp.putString("LANGUAGE", "FT");
        Sp.putFloat("ALERT_TEMPERATURE", 25f);
        Sp.putString("ALERTMODE", "RING");
        // Running onCreate again acts as the next start. The saved values must not be reset to
        // defaults, and the saved FT must map to the traditional Chinese locale.
        app.onCreate();
        assertEquals(Locale.TRADITIONAL_CHINESE, app.getResources().getConfiguration().locale);
        assertEquals(25f, Sp.getFloat("ALERT_TEMPERATURE"), 0);
        assertEquals("RING", Sp.getString("ALERTMODE"));
        ImageView iv = (ImageView) Robolectric.buildActivity(SplashActivity.class).setup().get().findViewById(R.id.iv);
        assertEquals(R.mipmap.splash, shadowOf(iv.getDrawable()).getCreatedFromResId());
    }
}
