/*
 * A dialog pinned to the bottom of the screen shows one temperature reading and closes from a
 * dismiss icon. onCreate inflates the layout, binds the views with ButterKnife, sets the window to
 * full display width and wires the icon. Callers should use show(isBlack, temperature) rather than
 * plain show(): it calls super.show() first, and that triggers onCreate on first display, so the
 * bound views exist before their text and colours are set.
 */
package com.bradavan.tibeibao.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bradavan.tibeibao.R;

public class CurrentTemperatureDialog extends Dialog {
    Activity activity;

    @BindView(R.id.iv_dismiss)
    ImageView ivDismiss;

    @BindView(R.id.tv_temperature)
    TextView tvTemperature;

    @BindView(R.id.tv_title)
    TextView tvTitle;

    @BindView(R.id.ll_bottom)
    LinearLayout llBottom;

    public CurrentTemperatureDialog(@NonNull Context context) {
        super(context, R.style.CustomDialog);
        // The context must be an Activity or this cast throws ClassCastException; onCreate needs
        // its window manager to measure the display.
        this.activity = (Activity) context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_current_temperature);
        ButterKnife.bind(this);

        Window window = getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.mystyle);

        WindowManager windowManager = activity.getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Stretches the dialog across the whole display width, so the bottom sheet spans edge to
        // edge.
        lp.width = display.getWidth(); //设置宽度
        getWindow().setAttributes(lp);

        ivDismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CurrentTemperatureDialog.this.dismiss();
            }
        });
    }

    public void show(boolean isBlack, float currentTemperature) {
        // Must run before the views are touched, because the views are bound in onCreate.
        super.show();
        String currentTem = currentTemperature + "";
        // Truncates rather than rounds to four characters, e.g. 36.75f becomes "36.75" and then
        // "36.7".
        if (currentTem.length() > 4) {
            currentTem = currentTem.substring(0, 4);
        }

        tvTemperature.setText(currentTem + "℃");
        // isBlack picks grey #666666 for both the title and the bottom bar; otherwise both are
        // white.
        if (isBlack) {
            tvTitle.setBackgroundColor(Color.parseColor("#666666"));
            llBottom.setBackgroundColor(Color.parseColor("#666666"));
        } else {
            tvTitle.setBackgroundColor(Color.parseColor("#FFFFFF"));
            llBottom.setBackgroundColor(Color.parseColor("#FFFFFF"));
        }
    }

}
