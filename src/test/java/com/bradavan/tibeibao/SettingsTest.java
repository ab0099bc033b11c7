/*
 * Tests the settings screen and the screens it opens: alert mode, help, about and language. It
 * checks each screen's title and text, that mode and language choices are saved at once, and that
 * a language choice returns a result that closes settings. settings() reaches the screen the way a
 * user does, from main after both prompts; open() starts a screen directly by an explicit intent.
 */
package com.bradavan.tibeibao;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import com.bradavan.tibeibao.activity.AboutActivity;
import com.bradavan.tibeibao.activity.AlertModeActivity;
import com.bradavan.tibeibao.activity.HelpActivity;
import com.bradavan.tibeibao.activity.MoreLanguageActivity;
import com.bradavan.tibeibao.stubs.Phone;
import com.bradavan.tibeibao.utils.Sp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings and the screens they open. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Taps the top right icon on main and opens the activity it started.
     */
    private static Activity settings() {
        Activity main = Phone.launch();
        Phone.bluetooth(main, true);
        Phone.location(main, true);
        main.findViewById(R.id.iv_right).performClick();
        return Phone.open(shadowOf(main).getNextStartedActivity());
    }

    private static Activity open(Class<? extends Activity> screen) {
        return Phone.open(new Intent(RuntimeEnvironment.getApplication(), screen));
    }

    private static String title(Activity screen) {
        return ((TextView) screen.findViewById(R.id.tv_title)).getText().toString();
    }

    /** A tap, then the main thread runs: ButterKnife takes one click a frame. */
    private static void tap(Activity screen, int id) {
        screen.findViewById(id).performClick();
        Phone.idle();
    }

    /**
     * The top left icon on each screen must finish it.
     */
    private static void close(Activity screen) {
        tap(screen, R.id.iv_left);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void settingsOpenEachScreenAndClose() {
        Activity set = settings();
        assertEquals(set.getString(R.string.set_title), title(set));
        int[] items = {R.id.tv_alert, R.id.tv_help, R.id.tv_about};
        Class<?>[] screens = {AlertModeActivity.class, HelpActivity.class, AboutActivity.class};
        for (int i = 0; i < items.length; i++) {
            tap(set, items[i]);
            assertEquals(screens[i].getName(), shadowOf(set).getNextStartedActivity().getComponent().getClassName());
        }
        close(set);
    }

    @Test
    public void languageChosenClosesSettingsAndBackDoesNot() {
        Activity set = settings();
        tap(set, R.id.tv_language);
        ShadowActivity.IntentForResult asked = shadowOf(set).getNextStartedActivityForResult();
        Activity language = Phone.open(asked.intent);
        language.onBackPressed();
        shadowOf(set).receiveResult(asked.intent, shadowOf(language).getResultCode(), null);
        assertEquals("", Sp.getString("LANGUAGE"));
        assertFalse(set.isFinishing());

        language = Phone.open(asked.intent);
        language.findViewById(R.id.rb_en).performClick();
        shadowOf(set).receiveResult(asked.intent, shadowOf(language).getResultCode(), null);
        assertTrue(set.isFinishing());
    }

    @Test
    public void alertModeShowsAndSavesTheChoice() {
        Activity mode = open(AlertModeActivity.class);
        assertTrue(((RadioButton) mode.findViewById(R.id.rb_shock_and_ring)).isChecked());
        mode.findViewById(R.id.rb_shock).performClick();
        assertEquals("SHOCK", Sp.getString("ALERTMODE"));
        mode.findViewById(R.id.rb_shock_and_ring).performClick();
        assertEquals("SHOCKANDRING", Sp.getString("ALERTMODE"));
        mode.findViewById(R.id.rb_ring).performClick();
        assertEquals("RING", Sp.getString("ALERTMODE"));
        assertTrue(((RadioButton) open(AlertModeActivity.class).findViewById(R.id.rb_ring)).isChecked());
        assertEquals(View.GONE, Phone.launch().findViewById(R.id.iv_left1).getVisibility());
        close(mode);
    }

    @Test
    public void languageChoiceSwitchesLocaleAndIsSaved() {
        int[] choices = {R.id.rb_jt, R.id.rb_ft, R.id.rb_en};
        String[] saved = {"ZH", "FT", "ES"};
        Locale[] locales = {Locale.CHINESE, Locale.TRADITIONAL_CHINESE, Locale.ENGLISH};
        String[] about = {"关于", "關於", "About"};
        for (int i = 0; i < choices.length; i++) {
            Activity language = open(MoreLanguageActivity.class);
            language.findViewById(choices[i]).performClick();
            assertEquals(saved[i], Sp.getString("LANGUAGE"));
            assertEquals(Activity.RESULT_OK, shadowOf(language).getResultCode());
            assertTrue(language.isFinishing());
            assertEquals(locales[i], language.getResources().getConfiguration().locale);
            assertEquals(about[i], title(open(AboutActivity.class)));
        }
        // After the loop the last choice, English, must be checked when the screen opens again.
        assertTrue(((RadioButton) open(MoreLanguageActivity.class).findViewById(R.id.rb_en)).isChecked());
    }

    @Test
    public void helpAndAboutShowTheirText() {
        Class<?>[] screens = {HelpActivity.class, AboutActivity.class};
        int[] titles = {R.string.help, R.string.about};
        int[] texts = {R.string.help_text, R.string.about_text};
        for (int i = 0; i < screens.length; i++) {
            Activity screen = open(screens[i].asSubclass(Activity.class));
            assertEquals(screen.getString(titles[i]), title(screen));
            // The content view's first child is the page root, and the page's second child holds
            // the body text.
            ViewGroup page = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
            assertEquals(screen.getString(texts[i]), ((TextView) page.getChildAt(1)).getText().toString());
            close(screen);
        }
    }
}
