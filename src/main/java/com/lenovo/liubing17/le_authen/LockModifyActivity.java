/*
 * Asks for the current unlock pattern before letting it be changed. Like LockActivity, it reads
 * the stored "mac" hash in onCreate. Each drawn pattern is saved raw in MainActivity.pin and
 * hashed with OtpManager.getPinMd5; a match hands over to LockSetupActivity. The screen is built
 * only when MainActivity.strFlag is true and a hash is stored.
 */
package com.lenovo.liubing17.le_authen;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.lenovo.otp.android.lock.LockPatternView;
import com.lenovo.liubing17.le_authen.otp.OtpManager;

import java.util.List;

public class LockModifyActivity extends AppCompatActivity implements
        LockPatternView.OnPatternListener {
    private static final String TAG = "LockActivity";

    private List<LockPatternView.Cell> lockPattern;
    private Context mContext;
    private String patternString;

    private LockPatternView lockPatternView;
    private TextView textHead;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (MainActivity.strFlag) {
            // 读取点阵密码
            patternString = getSharedPreferences("le_authentication", MODE_PRIVATE).getString("mac", null);

            if (patternString == null) {
                finish();
            } else {
                setContentView(R.layout.activity_lock_modify);
                // Shows the up arrow, which onOptionsItemSelected handles as android.R.id.home by
                // finishing this screen.
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                lockPatternView = (LockPatternView) findViewById(R.id.lock_pattern);
                textHead = (TextView) findViewById(R.id.textHead);
                // 添加完成事件的监听器
                lockPatternView.setOnPatternListener(this);

                mContext = getApplicationContext();

            }
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the action bar gets no menu items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                break;
            default:
                super.onOptionsItemSelected(item);
        }
        // Every item is reported as handled, including ones passed on to super.
        return true;
    }

    @Override
    public void onPatternStart() {
        Log.d(TAG, "onPatternStart");
    }

    @Override
    public void onPatternCleared() {
        Log.d(TAG, "onPatternCleared");
    }

    @Override
    public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {
        Log.d(TAG, "onPatternCellAdded");
    }

    @Override
    public void onPatternDetected(List<LockPatternView.Cell> pattern) {
        Log.d(TAG, "onPatternDetected");

        String res = LockPatternView.patternToString(pattern);
        MainActivity.pin = res;
        res = OtpManager.getIntst().getPinMd5(res);
        // A match moves on to LockSetupActivity and closes this screen; otherwise the pattern is
        // marked wrong, the gesture error text is shown and the view is cleared for another try.
        if (res.equals(patternString)) {
            Intent intent = new Intent(getApplication()
                    .getApplicationContext(), LockSetupActivity.class);
            startActivity(intent);
            finish();
        } else {
            lockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
            textHead.setText(R.string.tip_gestures_error);
            lockPatternView.clearPattern();
        }
    }
}
