/*
 * Launch screen that picks a splash image from the stored "LANGUAGE" value, logs the stored "hei"
 * number, then waits half a second on a background thread before opening the main screen and
 * closing itself.
 */
package com.bradavan.tibeibao.activity;

import android.os.SystemClock;
import android.widget.ImageView;

import butterknife.BindView;

import com.bradavan.tibeibao.R;
import com.bradavan.tibeibao.utils.Init;
import com.bradavan.tibeibao.utils.Sp;

/**
 * 启动界面
 */
public class SplashActivity extends BaseActivity {

    @BindView(R.id.iv)
    ImageView iv;

    @Override
    protected int initLayout() {
        return R.layout.activity_splash;
    }

    @Override
    protected void init() {
        String language = Sp.getString("LANGUAGE");
        // "FT" and "ZH" share the splash image and "ES" gets en_splash; any other value keeps the
        // image set in the layout.
        switch (language) {
            case "FT":
            case "ZH":
                iv.setImageDrawable(getResources().getDrawable(R.mipmap.splash));
                break;
            case "ES":
                iv.setImageDrawable(getResources().getDrawable(R.mipmap.en_splash));
                break;
            default:
                break;
        }

        long hei = Sp.getLong("hei");
        Init.showLog(this,hei+"");

        // The 500 ms sleep runs on a separate thread so the main thread is not held up while the
        // splash is visible.
        new Thread(new Runnable() {
            @Override
            public void run() {
                SystemClock.sleep(500);
                startActivity(MainActivity.class);
                finish();
            }
        }).start();
    }

    @Override
    protected void setListener() {

    }

}
