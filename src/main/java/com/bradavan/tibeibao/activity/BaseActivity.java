/*
 * Template for screens: onCreate sets the subclass layout, binds annotated views, then calls init
 * and setListener in that order.
 */
package com.bradavan.tibeibao.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import butterknife.ButterKnife;

public abstract class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(initLayout());
        // Binding must come after setContentView and before init, because subclass view fields
        // stay null until bound.
        ButterKnife.bind(this);
        init();
        setListener();
    }

    protected abstract int initLayout();

    protected abstract void init();

    protected abstract void setListener();

    public void startActivity(Class<?> cls) {
        startActivity(new Intent(this, cls));
    }
}
