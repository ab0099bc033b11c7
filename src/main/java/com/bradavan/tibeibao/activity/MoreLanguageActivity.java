/*
 * Lets the user pick one of three languages from a radio group. init checks the button that
 * matches the LANGUAGE code stored in Sp; picking a button sets that locale on the app Resources,
 * stores its code (ZH, FT or ES) and finishes with RESULT_OK. Leaving by the toolbar's left icon
 * or by back finishes with RESULT_CANCELED, so the caller can tell a change from no change.
 */
package com.bradavan.tibeibao.activity;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.support.annotation.IdRes;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import butterknife.BindView;

import com.bradavan.tibeibao.R;
import com.bradavan.tibeibao.utils.Sp;

import java.util.Locale;

public class MoreLanguageActivity extends BaseActivity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {


    @BindView(R.id.iv_left)
    ImageView ivLeft;
    @BindView(R.id.tv_title)
    TextView tvTitle;
    @BindView(R.id.tv_right)
    TextView tvRight;
    @BindView(R.id.iv_right)
    ImageView ivRight;
    @BindView(R.id.toolbar)
    LinearLayout toolbar;
    @BindView(R.id.rb_jt)
    RadioButton rbJt;
    @BindView(R.id.rb_ft)
    RadioButton rbFt;
    @BindView(R.id.rb_en)
    RadioButton rbEn;
    @BindView(R.id.rg)
    RadioGroup rg;

    @Override
    protected int initLayout() {
        return R.layout.activity_more_language;
    }


    @Override
    protected void init() {
        tvTitle.setText(R.string.more_language);
        // Any other stored code leaves no button checked.
        switch (Sp.getString("LANGUAGE")) {
            case "ZH":
                rbJt.setChecked(true);
                break;
            case "FT":
                rbFt.setChecked(true);
                break;
            case "ES":
                rbEn.setChecked(true);
                break;
        }
    }


    @Override
    protected void setListener() {
        ivLeft.setOnClickListener(this);
        rg.setOnCheckedChangeListener(this);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_left:
                // Returns the intent this screen was started with, marked cancelled.
                setResult(RESULT_CANCELED, getIntent());
                finish();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED, getIntent());
        super.onBackPressed();
    }

    @Override
    public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
        Resources resources = getResources();//获得res资源对象
        DisplayMetrics dm = resources.getDisplayMetrics();//获得屏幕参数：主要是分辨率，像素等。
        Configuration config = resources.getConfiguration();//获得设置对象
        // Every branch stores the code that MainActivity and this screen read back from Sp, so the
        // updated locale and the stored code stay in step.
        switch (checkedId) {
            case R.id.rb_jt:
                // rb_jt maps to Locale.CHINESE and "ZH", rb_ft to Locale.TRADITIONAL_CHINESE and
                // "FT", rb_en to Locale.ENGLISH and "ES".
                config.locale = Locale.CHINESE;
                resources.updateConfiguration(config, dm);
                Sp.putString("LANGUAGE","ZH");
                setResult(RESULT_OK, getIntent());
                finish();
                break;
            case R.id.rb_ft:
                config.locale = Locale.TRADITIONAL_CHINESE;
                resources.updateConfiguration(config, dm);
                Sp.putString("LANGUAGE","FT");
                setResult(RESULT_OK, getIntent());
                finish();
                break;
            case R.id.rb_en:
                config.locale = Locale.ENGLISH;
                resources.updateConfiguration(config, dm);
                Sp.putString("LANGUAGE","ES");
                setResult(RESULT_OK, getIntent());
                finish();
                break;
        }
    }
}
