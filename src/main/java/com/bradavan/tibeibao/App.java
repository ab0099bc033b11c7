/*
 * Prepares app-wide state at process start: sets up helpers, fills in default alert temperature
 * and alert mode when none is stored, starts crash reporting, then applies any saved language code
 * to the resource configuration.
 */
package com.bradavan.tibeibao;

import android.app.Application;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.bradavan.tibeibao.utils.Init;
import com.bradavan.tibeibao.utils.Sp;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.Locale;

public class App extends Application {
    /**
     * Saved language code read in onCreate; it stays empty when none was stored, and the system
     * locale is then left as it is.
     */
    public static String language = "";

    @Override
    public void onCreate()
    {
        super.onCreate();
        Init.init(this);
        // A stored 0 counts as unset and becomes 28 at the next start, so a threshold of exactly 0
        // never survives a restart.
        if (Sp.getFloat("ALERT_TEMPERATURE")==0) {
            Sp.putFloat("ALERT_TEMPERATURE",28f);
        }

        /***** Bugly *****/
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false); // 初始化SDK

        String alertmode=Sp.getString("ALERTMODE");
        if(TextUtils.isEmpty(alertmode)){
            Sp.putString("ALERTMODE","SHOCKANDRING");
        }


        Resources resources = getResources();//获得res资源对象
        DisplayMetrics dm = resources.getDisplayMetrics();//获得屏幕参数：主要是分辨率，像素等。
        Configuration config = resources.getConfiguration();//获得设置对象
        language=Sp.getString("LANGUAGE");
        if (!TextUtils.isEmpty(language)) {
            // A code other than ZH, ES or FT matches no case and leaves the configuration
            // unchanged.
            switch (language) {
                case "ZH":
                    config.locale = Locale.CHINESE;
                    resources.updateConfiguration(config, dm);
                    break;
                case "ES":
                    config.locale = Locale.ENGLISH;
                    resources.updateConfiguration(config, dm);
                    break;
                case "FT":
                    config.locale = Locale.TRADITIONAL_CHINESE;
                    resources.updateConfiguration(config, dm);
                    break;
            }
        }
    }
}
