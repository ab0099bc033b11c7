/*
 * Help screen with a title bar whose back image closes it; subclasses can override the layout and
 * the title.
 */
package com.bradavan.tibeibao.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;

import com.bradavan.tibeibao.R;

/**
 * 帮助界面
 */
public class HelpActivity extends BaseActivity implements View.OnClickListener {

    @BindView(R.id.iv_left)
    ImageView ivLeft;
    @BindView(R.id.tv_title)
    TextView tvTitle;

    @Override
    protected int initLayout() {
        return R.layout.activity_help;
    }

    @Override
    protected void init() {
        tvTitle.setText(R.string.help);
    }

    @Override
    protected void setListener() {
        ivLeft.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only the back image registers this listener, so any click here ends the screen.
        finish();
    }
}
