/*
 * Settings screen that sets its title and sends taps on its four rows to other screens, while the
 * left toolbar icon closes it. The alert, help and about rows open their screens without waiting
 * for an answer. The language row is opened for a result under requestCode, and when that screen
 * answers with RESULT_OK, onActivityResult closes this screen as well. The views are bound from
 * the layout named in initLayout.
 */
package com.bradavan.tibeibao.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.bradavan.tibeibao.R;

/**
 * 设置界面
 *
 */
public class SetActivity extends BaseActivity {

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
    @BindView(R.id.tv_alert)
    TextView tvAlert;
    @BindView(R.id.tv_language)
    TextView tvLanguage;
    @BindView(R.id.tv_help)
    TextView tvHelp;
    @BindView(R.id.tv_about)
    TextView tvAbout;
    /**
     * Must match the case 10 in onActivityResult: if only one of them is changed, the language
     * screen's answer is ignored and this screen stays open.
     */
    int requestCode = 10;
    @Override
    protected int initLayout() {
        return R.layout.activity_set;
    }

    @Override
    protected void init() {
        tvTitle.setText(R.string.set_title);
    }

    @Override
    protected void setListener() {

    }

    @OnClick({R.id.iv_left, R.id.tv_alert, R.id.tv_language, R.id.tv_help, R.id.tv_about})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_alert:
                startActivity(AlertModeActivity.class);
                break;
            case R.id.tv_language:
                // An explicit Intent is built here because startActivityForResult needs one; the
                // other rows open their screens by class and expect no answer.
                Intent intent=new Intent(this,MoreLanguageActivity.class);
                startActivityForResult(intent,requestCode);
                break;
            case R.id.tv_help:
                startActivity(HelpActivity.class);
                break;
            case R.id.tv_about:
                startActivity(AboutActivity.class);
                break;
            case R.id.iv_left:
                finish();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code passed in is the one sent with startActivityForResult, so 10 means the
        // language screen has returned.
        switch (requestCode) {
            //语言选择页面返回
            case 10:
                // Only RESULT_OK closes this screen; any other result code, such as a cancel,
                // leaves the settings open.
                if (resultCode == Activity.RESULT_OK) {
                    finish();
                }
                break;
        }


    }
}
