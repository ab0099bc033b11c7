/*
 * Tests the main screen: the Bluetooth and location prompts decide whether the service starts or
 * the activity closes with a reason. The tests also cover dragging and storing the alert level,
 * the current-temperature dialog, the theme checkbox with its colours and art, and the toolbar art
 * chosen by language and alert mode. A native-graphics test draws the dial's shadow view to real
 * pixels. Each test launches the app anew through Phone.launch.
 */
package com.bradavan.tibeibao;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.bradavan.tibeibao.service.AlermListenerService;
import com.bradavan.tibeibao.stubs.Phone;
import com.bradavan.tibeibao.utils.Sp;
import com.bradavan.tibeibao.view.ShadowView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * With both answers yes, the next started service must be AlermListenerService.
     */
    @Test
    public void bluetoothAndLocationAnsweredYesStartTheService() {
        Activity main = Phone.launch();
        Phone.bluetooth(main, true);
        Phone.location(main, true);
        assertEquals(AlermListenerService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void bluetoothOrLocationRefusedShowsWhyAndCloses() {
        Activity main = Phone.launch();
        Phone.bluetooth(main, false);
        confirmClosing(main, R.string.open_ble_error);
        main = Phone.launch();
        Phone.bluetooth(main, true);
        Phone.location(main, false);
        confirmClosing(main, R.string.open_gps_error);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    /**
     * Checks the dialog text against the given string, taps its positive button, runs the posted
     * work and expects the activity to be finishing.
     */
    private static void confirmClosing(Activity main, int message) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.idle();
        assertTrue(main.isFinishing());
    }

    @Test
    public void dragAndSetTheAlertTemperature() {
        Activity main = Phone.launch();
        View dial = main.findViewById(R.id.pointerView);
        float x = dial.getWidth() / 2f, y = dial.getHeight() / 2f;
        touch(dial, MotionEvent.ACTION_DOWN, x, y - 50);
        touch(dial, MotionEvent.ACTION_MOVE, x - 50, y - 50);
        TextView temperature = (TextView) main.findViewById(R.id.tv_temperature);
        assertEquals("25.0", temperature.getText().toString());
        touch(dial, MotionEvent.ACTION_MOVE, x - 50, y + 40);
        touch(dial, MotionEvent.ACTION_UP, x - 50, y + 40);
        assertEquals("24.0", temperature.getText().toString());

        // Tapping set shows the success toast, stores 24 and the set flag, and vibrates 300 ms. A
        // fresh launch shows 24.0 again, so the level is read from storage.
        main.findViewById(R.id.iv_set_temperature).performClick();
        assertEquals(main.getString(R.string.temperature_setting_successful), ShadowToast.getTextOfLatestToast());
        assertEquals(24f, Sp.getFloat("ALERT_TEMPERATURE"), 0);
        assertTrue(Sp.getBoolean("set"));
        Vibrator vibrator = (Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE);
        Phone.waitFor(() -> shadowOf(vibrator).getMilliseconds() == 300);
        temperature = (TextView) Phone.launch().findViewById(R.id.tv_temperature);
        assertEquals("24.0", temperature.getText().toString());
    }

    /**
     * Builds an event with equal down and event times and no meta state, then sends it through the
     * view's normal dispatch.
     */
    private static void touch(View view, int action, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0));
    }

    @Test
    public void currentTemperatureShowsTheLastReading() {
        Activity main = Phone.launch();
        theme(main, false);
        View current = main.findViewById(R.id.iv_current_temperature);
        current.performClick();
        assertEquals(main.getString(R.string.get_temperature), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());

        // 23.46 is shown as 23.4℃, so the value is cut to one decimal, not rounded. The light
        // theme gives a white bottom bar and the dark theme #666666.
        Sp.putFloat("CURRENT_TEMPERATURE", 23.46f);
        current.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("23.4℃", ((TextView) dialog.findViewById(R.id.tv_temperature)).getText().toString());
        assertEquals(Color.WHITE, ((ColorDrawable) dialog.findViewById(R.id.ll_bottom).getBackground()).getColor());
        dialog.findViewById(R.id.iv_dismiss).performClick();
        assertFalse(dialog.isShowing());

        theme(main, true);
        current.performClick();
        dialog = ShadowDialog.getLatestDialog();
        assertEquals(Color.parseColor("#666666"), ((ColorDrawable) dialog.findViewById(R.id.ll_bottom).getBackground()).getColor());
    }

    /**
     * Checks the opposite state first, so the change listener fires even when the box already
     * holds the wanted state; CompoundButton notifies only on a real change.
     */
    private static void theme(Activity main, boolean dark) {
        ((CheckBox) main.findViewById(R.id.ck_theme)).setChecked(!dark);
        ((CheckBox) main.findViewById(R.id.ck_theme)).setChecked(dark);
    }

    @Test
    public void themeSwitchesBackgroundAndButtonArt() {
        Sp.putString("LANGUAGE", "FT");
        Activity main = Phone.launch();
        View root = main.findViewById(R.id.rootView);
        ImageView set = (ImageView) main.findViewById(R.id.iv_set_temperature);
        theme(main, true);
        assertEquals(Color.parseColor("#131313"), ((ColorDrawable) root.getBackground()).getColor());
        assertEquals(R.drawable.sel_ft_black_set_temperature, shadowOf(set.getDrawable()).getCreatedFromResId());
        theme(main, false);
        assertEquals(main.getResources().getColor(R.color.toolbarColor), ((ColorDrawable) root.getBackground()).getColor());
        assertEquals(R.drawable.sel_ft_set_temperature, shadowOf(set.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void toolbarShowsAlertModeAndTitleArt() {
        Sp.putString("LANGUAGE", "ES");
        Sp.putString("ALERTMODE", "SHOCK");
        Activity main = Phone.launch();
        assertEquals(View.VISIBLE, main.findViewById(R.id.iv_left1).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.iv_left2).getVisibility());
        ImageView title = (ImageView) main.findViewById(R.id.iv_title);
        assertEquals(R.mipmap.en_icon_title, shadowOf(title.getDrawable()).getCreatedFromResId());
        Sp.putString("ALERTMODE", "RING");
        main = Phone.launch();
        assertEquals(View.GONE, main.findViewById(R.id.iv_left1).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.iv_left2).getVisibility());
    }

    /**
     * Native graphics draw real pixels. The dial's parent holds the ShadowView as its first child.
     * 40 px above its centre is black once alpha is forced to full by OR with 0xFF000000, and the
     * corner pixel at 2,2 stays fully transparent.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void shadowIsDrawnUnderTheDial() {
        ViewGroup frame = (ViewGroup) Phone.launch().findViewById(R.id.pointerView).getParent();
        View shadow = frame.getChildAt(0);
        assertTrue(shadow instanceof ShadowView);
        Bitmap bitmap = Bitmap.createBitmap(shadow.getWidth(), shadow.getHeight(), Bitmap.Config.ARGB_8888);
        shadow.draw(new Canvas(bitmap));
        assertEquals(Color.BLACK, bitmap.getPixel(shadow.getWidth() / 2, shadow.getHeight() / 2 - 40) | 0xFF000000);
        assertEquals(0, Color.alpha(bitmap.getPixel(2, 2)));
    }
}
