/*
 * Shows the alert mode as three radio buttons backed by the ALERTMODE preference. init checks the
 * button that matches the stored string, setListener attaches the handlers, and each change of
 * selection writes the matching string back at once. The back icon only closes the screen.
 */
package com.bradavan.tibeibao.activity;

import android.support.annotation.IdRes;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import butterknife.BindView;

import com.bradavan.tibeibao.R;
import com.bradavan.tibeibao.utils.Sp;

public class AlertModeActivity extends BaseActivity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {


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
    @BindView(R.id.rb_shock_and_ring)
    RadioButton rbShockAndRing;
    @BindView(R.id.rb_shock)
    RadioButton rbShock;
    @BindView(R.id.rb_ring)
    RadioButton rbRing;
    @BindView(R.id.rg)
    RadioGroup rg;

    @Override
    protected int initLayout() {
        return R.layout.activity_alert_mode;
    }


    @Override
    protected void init() {
        tvTitle.setText(R.string.alert_mode);
        // App.onCreate stores SHOCKANDRING when this is empty, so it normally holds one of the
        // three cases; any other string leaves every button unchecked.
        String alert=Sp.getString("ALERTMODE");
        switch (alert){
            case "SHOCK":
                rbShock.setChecked(true);
                break;
            case "RING":
                rbRing.setChecked(true);
                break;
            case "SHOCKANDRING":
                rbShockAndRing.setChecked(true);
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
        // Only the back icon is registered with this click listener, so no other id reaches this
        // switch.
        switch (v.getId()) {
            case R.id.iv_left:
                finish();
                break;
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
        // Each id writes the same string that init reads, so the choice shows as checked the next
        // time the screen opens.
        switch (checkedId){
            case R.id.rb_shock_and_ring:
                Sp.putString("ALERTMODE","SHOCKANDRING");
                break;
            case R.id.rb_shock:
                Sp.putString("ALERTMODE","SHOCK");
                break;
            case R.id.rb_ring:
                Sp.putString("ALERTMODE","RING");
                break;
        }
    }



}
