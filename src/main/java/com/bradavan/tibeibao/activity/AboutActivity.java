/*
 * Reuses the help screen's title bar binding and back handling, changing only the layout and the
 * title text.
 */
package com.bradavan.tibeibao.activity;

import com.bradavan.tibeibao.R;

/**
 * 关于界面：帮助界面的工具栏，换上自己的标题和文字
 */
public class AboutActivity extends HelpActivity {

    @Override
    protected int initLayout() {
        return R.layout.activity_about;
    }

    @Override
    protected void init() {
        tvTitle.setText(R.string.about);
    }
}
