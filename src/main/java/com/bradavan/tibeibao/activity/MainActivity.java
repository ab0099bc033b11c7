/*
 * Screen for choosing an alert temperature on a dial (PointerView); the value blinks until the set
 * button stores it in Sp under ALERT_TEMPERATURE. On start it asks for Bluetooth through BleUtils
 * and then, on API 23+, for fine location, and starts AlermListenerService only when both succeed;
 * a refusal stops the service and closes the screen. Broadcasts link it to the service side:
 * "com.bradavan.tibeibao.main" raises the alert dialog, "com.bradavan.tibeibao.light" starts a
 * once-a-minute pointer flash, and closing the dialog sends "com.bradavan.tibeibao.service". The
 * hour or the theme checkbox picks the dark or light palette, and the stored language picks the
 * drawables.
 */
package com.bradavan.tibeibao.activity;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;

import com.bradavan.tibeibao.R;
import com.bradavan.tibeibao.ble.BleUtils;
import com.bradavan.tibeibao.dialog.CurrentTemperatureDialog;
import com.bradavan.tibeibao.receiver.NotificationBroadcastReceiver;
import com.bradavan.tibeibao.service.AlermListenerService;
import com.bradavan.tibeibao.utils.DateUtils;
import com.bradavan.tibeibao.utils.Init;
import com.bradavan.tibeibao.utils.Sp;
import com.bradavan.tibeibao.view.PointerView;

public class MainActivity extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {


    @BindView(R.id.iv_left1)
    ImageView ivLeft1;
    @BindView(R.id.iv_left2)
    ImageView ivLeft2;
    @BindView(R.id.pointerView)
    PointerView pointerView;
    @BindView(R.id.tv_temperature)
    TextView tvTemperature;
    @BindView(R.id.iv_set_temperature)
    ImageView ivSetTemperature;
    @BindView(R.id.iv_current_temperature)
    ImageView ivCurrentTemperature;
    @BindView(R.id.tv_du)
    TextView tvDu;
    @BindView(R.id.iv_title)
    ImageView ivTitle;
    @BindView(R.id.tv_right)
    TextView tvRight;
    @BindView(R.id.iv_right)
    ImageView ivRight;
    @BindView(R.id.toolbar)
    LinearLayout toolbar;
    @BindView(R.id.rootView)
    LinearLayout rootView;
    @BindView(R.id.ck_theme)
    CheckBox ckTheme;
    @BindView(R.id.iv_close_service)
    ImageView ivCloseService;

    /**
     * True selects the dark palette; init sets it from the hour and the theme checkbox sets it
     * later, and it is passed to CurrentTemperatureDialog.
     */
    private boolean isBlack;
    /**
     * Blink animators for the temperature text and its unit; startAnim starts them and stopAnim
     * cancels them.
     */
    private ObjectAnimator objectAnimator, objectAnimator1;
    /**
     * alertTemperature follows the dial and is written to Sp only by the set button;
     * currentTemperature is re-read from Sp before each use.
     */
    private float alertTemperature, currentTemperature;
    /**
     * Keeps a second alert dialog from being shown while one is up; sendCloseAlertBroadcast clears
     * it.
     */
    private boolean isShow;
    private AlertReceiver receiver;
    private LightReceiver lightReceiver;
    /**
     * Created once by LightReceiver and never set back to null, so later light broadcasts never
     * start a second thread.
     */
    private Thread lightThread;
    private static final int OPEN_BLE_REQUESTCODE = 11, OPEN_LOCATION_REQUESTCODE = 12;
    /**
     * Stops startAnim from restarting animators that are already running.
     */
    private boolean isStartAnim;
    /**
     * False while the dial is being dragged and true once the finger lifts; only the dial listener
     * writes it.
     */
    boolean isUp;

    @Override
    protected void init() {

        // The dial reports its current colour so the number and its unit match it.
        pointerView.setOnColorListener(new PointerView.OnColorListener() {
            @Override
            public void onColor(int color) {
                tvTemperature.setTextColor(color);
                tvDu.setTextColor(color);
            }
        });
        // Dark theme between midnight and 5 a.m.
        int hour = Integer.parseInt(DateUtils.getHour());
        // The range includes hour 5, so the dark theme lasts until 05:59; the checkbox is synced
        // to isBlack later, in setTheme.
        if (hour >= 0 && hour <= 5) {
            isBlack = true;
        }
        alertTemperature = Sp.getFloat("ALERT_TEMPERATURE");

        tvTemperature.setText(alertTemperature + "");
        pointerView.setTemperature(alertTemperature);

        // Each animator fades its view's alpha from 1 to 0; startAnim sets the timing and repeat.
        objectAnimator = ObjectAnimator.ofFloat(tvTemperature, "Alpha", 1, 0);
        objectAnimator1 = ObjectAnimator.ofFloat(tvDu, "Alpha", 1, 0);
        // Both receivers must exist before registerBroadcast, which registers these fields; a null
        // receiver would fail to register.
        receiver = new AlertReceiver();
        lightReceiver = new LightReceiver();
        registerBroadcast();
        // Requests Bluetooth first; the service starts only from the result handlers below.
        openBle();
        startAnim();
    }

    @Override
    protected int initLayout() {
        return R.layout.activity_main;
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the same two receivers registered in init.
        unregisterReceiver(receiver);
        unregisterReceiver(lightReceiver);
        // Interrupting the sleep makes the flash loop return, so the thread ends with the screen.
        if (lightThread != null) {
            lightThread.interrupt();
        }
    }

    public void startMyService() {
        Intent intent = new Intent(this, AlermListenerService.class);
        startService(intent);
    }

    public void stopMyService() {
        Intent intent = new Intent(this, AlermListenerService.class);
        stopService(intent);
    }

    private void registerBroadcast() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.bradavan.tibeibao.main");
        registerReceiver(receiver, filter);
        IntentFilter filter1 = new IntentFilter();
        filter1.addAction("com.bradavan.tibeibao.light");
        registerReceiver(lightReceiver, filter1);
    }

    /**
     * Any broadcast with the main action shows the alert dialog; the intent's contents are not
     * read.
     */
    public class AlertReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            showAlertDialog();
        }
    }

    public class LightReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Flash the pointer light once a minute, from one thread until the screen is destroyed
            if (lightThread != null) {
                return;
            }
            // Flashes once immediately, then once after every 60-second sleep.
            lightThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (true) {
                        // showLight changes a view, so it is posted to the UI thread instead of
                        // running on this worker thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                pointerView.showLight();
                            }
                        });
                        try {
                            Thread.sleep(1000 * 60);
                        } catch (InterruptedException e) {
                            // An interrupt, sent only from onDestroy, ends the loop.
                            return;
                        }
                    }
                }
            });
            lightThread.start();
        }
    }

    /**
     * Builds a new dialog on each call but shows it only when none is up; both the close button
     * and dismissal send the close broadcast.
     */
    private void showAlertDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.temperature_bottom)).
                setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendCloseAlertBroadcast();
                    }
                });
        AlertDialog alertDialog = builder.create();
        // While isShow is true the newly built dialog is thrown away without being shown.
        if (!isShow) {
            alertDialog.show();
            isShow = true;
        }
        // Dismissing by back or by tapping outside also tells the service to close the alert.
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                sendCloseAlertBroadcast();
            }
        });

    }

    /**
     * Tells the listening side the alert was closed, and clears isShow so the next alert can show
     * a dialog.
     */
    private void sendCloseAlertBroadcast() {
        Intent intent = new Intent();
        intent.setAction("com.bradavan.tibeibao.service");
        sendBroadcast(intent);
        isShow = false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AlertDialog.Builder builder = null;
        // Any result other than RESULT_OK for the Bluetooth request, including results for any
        // other request code, takes the else branch, which closes the screen.
        if (requestCode == OPEN_BLE_REQUESTCODE && resultCode == RESULT_OK) {
            // On API 23+ fine location must be granted at runtime before the service starts; the
            // answer arrives in onRequestPermissionsResult.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, OPEN_LOCATION_REQUESTCODE);
                } else {
                    startMyService();
                }
            } else {
                startMyService();
            }
        } else {
            // Both buttons and dismissal of the error dialog call finish, so refusing Bluetooth
            // always leaves this screen.
            stopMyService();
            builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.open_ble_error).
                    setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
            AlertDialog alertDialog = builder.create();
            alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    finish();
                }
            });
            alertDialog.show();
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == OPEN_LOCATION_REQUESTCODE) {
            // An empty grantResults, as when the request is cancelled, counts as a refusal.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startMyService();
            } else {
                // Stops the service and shows a dialog whose confirm and dismiss both call finish.
                stopMyService();
                final AlertDialog alertDialog = new AlertDialog.Builder(this)
                        .setMessage(R.string.open_gps_error).
                                setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                }).create();
                alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                });
                alertDialog.show();
            }
        }
    }

    public void startAnim() {
        if (!isStartAnim) {
            // 500 ms per fade with REVERSE repeat makes the text blink: 1 to 0 in 0.5 s, back to 1
            // in 0.5 s, forever.
            objectAnimator.setDuration(500);
            objectAnimator.setRepeatCount(ValueAnimator.INFINITE);
            objectAnimator.setRepeatMode(ValueAnimator.REVERSE);
            objectAnimator.start();

            objectAnimator1.setDuration(500);
            objectAnimator1.setRepeatCount(ValueAnimator.INFINITE);
            objectAnimator1.setRepeatMode(ValueAnimator.REVERSE);
            objectAnimator1.start();
            isStartAnim = true;
        }
    }

    public void stopAnim() {
        objectAnimator.cancel();
        objectAnimator1.cancel();
        // cancel leaves alpha wherever the fade stopped, so it is reset to fully visible.
        tvTemperature.setAlpha(1.0f);
        tvDu.setAlpha(1.0f);
        isStartAnim = false;
    }

    /**
     * The request code passed here is the one onActivityResult tests for.
     */
    private void openBle() {
        BleUtils.openBle(this, OPEN_BLE_REQUESTCODE);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The notification type defaults to 0 when the screen was not opened from a notification.
        int type = getIntent().getIntExtra(NotificationBroadcastReceiver.NOTIFI, 0);
        // Removing the extra keeps a later onResume with the same intent from showing the alert
        // again.
        getIntent().removeExtra(NotificationBroadcastReceiver.NOTIFI);
        // The service's static isAlert flag also shows the dialog, even when the screen was opened
        // normally.
        if (type == NotificationBroadcastReceiver.ALERT || AlermListenerService.isAlert) {
            currentTemperature = Sp.getFloat("CURRENT_TEMPERATURE");
            showAlertDialog();
        }

        setTheme();

        // Only the codes ZH, FT and ES change the title; any other value leaves the layout's
        // image, and a null value would throw NullPointerException in the switch.
        switch (Sp.getString("LANGUAGE")) {
            case "ZH":
            case "FT":
                ivTitle.setImageDrawable(getResources().getDrawable(R.mipmap.icon_title));
                break;
            case "ES":
                ivTitle.setImageDrawable(getResources().getDrawable(R.mipmap.en_icon_title));
                break;
        }
        // SHOCK shows only the first icon, RING only the second, SHOCKANDRING both; other values
        // keep the layout's visibility.
        switch (Sp.getString("ALERTMODE")) {
            case "SHOCK":
                ivLeft1.setVisibility(View.VISIBLE);
                ivLeft2.setVisibility(View.GONE);
                break;
            case "RING":
                ivLeft1.setVisibility(View.GONE);
                ivLeft2.setVisibility(View.VISIBLE);
                break;
            case "SHOCKANDRING":
                ivLeft1.setVisibility(View.VISIBLE);
                ivLeft2.setVisibility(View.VISIBLE);
                break;
        }

    }

    @Override
    protected void setListener() {
        ivRight.setOnClickListener(this);
        ckTheme.setOnCheckedChangeListener(this);
        ivCurrentTemperature.setOnClickListener(this);
        ivSetTemperature.setOnClickListener(this);
        // Each dial move updates alertTemperature and restarts the blink; the value is not saved
        // here.
        pointerView.setOnTemperatureListener(new PointerView.OnTemperatureListener() {
            String oldTemperature;

            @Override
            public void onTemperature(float temperature) {
                isUp = false;
                String s = temperature + "";
                // The string is truncated, not rounded, to four characters: 37.56 gives "37.5",
                // 38.0 stays "38.0", 9.75 stays "9.75".
                if (s.length() > 4) {
                    s = s.substring(0, 4);
                }

                // Parsing the truncated string keeps the stored float equal to the text shown.
                alertTemperature = Float.parseFloat(s);
                tvTemperature.setText(s);
                startAnim();

                oldTemperature = s;
            }

            // Marks the end of a drag.
            @Override
            public void onUp() {
                isUp = true;
            }
        });

    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_current_temperature:
                currentTemperature = Sp.getFloat("CURRENT_TEMPERATURE");
                // A stored 0 is taken to mean no reading yet, so a toast is shown instead of the
                // dialog.
                if (currentTemperature == 0) {
                    Init.showToast(getString(R.string.get_temperature));
                    return;
                }
                new CurrentTemperatureDialog(this).show(isBlack, currentTemperature);
                break;
            case R.id.iv_set_temperature:
                // Stopping the blink marks the dial value as saved; it stays still until the dial
                // moves again.
                stopAnim();
                // Vibration runs on its own thread so the 300 ms buzz does not hold up the click
                // handler.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Init.vibrate(300);
                    }
                }).start();
                Sp.putBoolean("set", true);
                Init.showToast(getString(R.string.temperature_setting_successful));
                // Persists the dial value so init shows it on the next launch.
                Sp.putFloat("ALERT_TEMPERATURE", alertTemperature);
                break;
            case R.id.iv_right:
                startActivity(SetActivity.class);
                break;

        }
    }


    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.ck_theme:
                isBlack = isChecked;
                // setTheme calls ckTheme.setChecked with the same state, which does not fire this
                // listener again, so there is no loop.
                setTheme();
                break;
        }
    }

    /**
     * Each branch sets backgrounds, the dial theme, the checkbox state and the two button images
     * for the stored language; an unknown language leaves the images unchanged.
     */
    private void setTheme() {
        if (isBlack) {
            // Dark mode uses a fixed near-black for both the toolbar and the page.
            toolbar.setBackgroundColor(Color.parseColor("#131313"));
            rootView.setBackgroundColor(Color.parseColor("#131313"));
            pointerView.setTheme(isBlack);
            ckTheme.setChecked(true);
            switch (Sp.getString("LANGUAGE")) {
                case "ES":
                    ivSetTemperature.setImageDrawable(getResources().getDrawable(R.drawable.sel_en_black_set_temperature));
                    ivCurrentTemperature.setImageDrawable(getResources().getDrawable(R.drawable.sel_en_black_current_temperature));
                    break;
                case "FT":
                    ivSetTemperature.setImageDrawable(getResources().getDrawable(R.drawable.sel_ft_black_set_temperature));
                    ivCurrentTemperature.setImageDrawable(getResources().getDrawable(R.drawable.sel_ft_black_current_temperature));
                    break;
                case "ZH":
                    ivSetTemperature.setImageDrawable(getResources().getDrawable(R.drawable.sel_black_set_temperature));
                    ivCurrentTemperature.setImageDrawable(getResources().getDrawable(R.drawable.sel_black_current_temperature));
                    break;
            }
        } else {
            // Unchecking keeps the checkbox in step when the light theme came from the hour rather
            // than from a tap.
            ckTheme.setChecked(false);
            toolbar.setBackgroundColor(getResources().getColor(R.color.toolbarColor));
            rootView.setBackgroundColor(getResources().getColor(R.color.toolbarColor));
            pointerView.setTheme(isBlack);
            String s = Sp.getString("LANGUAGE");
            switch (s) {
                case "ES":
                    ivSetTemperature.setImageDrawable(getResources().getDrawable(R.drawable.sel_en_set_temperature));
                    ivCurrentTemperature.setImageDrawable(getResources().getDrawable(R.drawable.sel_en_current_temperature));
                    break;
                case "FT":
                    ivSetTemperature.setImageDrawable(getResources().getDrawable(R.drawable.sel_ft_set_temperature));
                    ivCurrentTemperature.setImageDrawable(getResources().getDrawable(R.drawable.sel_ft_current_temperature));
                    break;
                case "ZH":
                    ivSetTemperature.setImageDrawable(getResources().getDrawable(R.drawable.sel_set_temperature));
                    ivCurrentTemperature.setImageDrawable(getResources().getDrawable(R.drawable.sel_current_temperature));
                    break;
            }


        }
    }
}
