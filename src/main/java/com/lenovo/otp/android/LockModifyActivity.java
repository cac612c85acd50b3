/*
 * Confirms the current unlock pattern before a new one can be set. The drawn pattern is checked
 * against the decrypted S256 hash and salt kept in LoginActivity. A match leaves it in the static
 * pendingPattern and moves on to LockSetupActivity; a mismatch resets the view and keeps the user
 * here. Up returns to LockActivity, and Back only finishes.
 */
package com.lenovo.otp.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.lenovo.otp.R;
import com.lenovo.otp.android.lock.LockPatternView;

import java.util.List;

import security.CipherUtil;
import security.CryptoUtil;

public class LockModifyActivity extends AppCompatActivity implements LockPatternView.OnPatternListener {
    /**
     * Holds the current pattern as a string after a successful check; null after a failed one, and
     * null until a pattern is first drawn.
     */
    public static String pendingPattern;
    private LockPatternView lockPatternView;
    private TextView headTextView = null;

    @Override
    public void onPatternCleared() {
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Without the launch flag no layout or listener is set up.
        if (!com.lenovo.liubing17.le_authen.MainActivity.strFlag) {
            return;
        }
        setContentView(R.layout.activity_lock_modify);
        // Shows the Up arrow that onOptionsItemSelected handles as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.lockPatternView = (LockPatternView) findViewById(R.id.lock_pattern);
        this.headTextView = (TextView) findViewById(R.id.textHead);
        this.lockPatternView.setOnPatternListener(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // The event still goes to super after finish().
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyDown(keyCode, keyEvent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Up reopens LockActivity instead of only finishing; any other item is passed to super but
        // is still reported as handled.
        if (menuItem.getItemId() == android.R.id.home) {
            Intent intent = new Intent(this, LockActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_in_left);
            finish();
            return true;
        }
        super.onOptionsItemSelected(menuItem);
        return true;
    }

    @Override
    public void onPatternDetected(List list) {
        pendingPattern = LockPatternView.patternToString(list);
        // The drawn pattern must match the decrypted S256 hash and salt before LockSetupActivity
        // opens. A mismatch marks the pattern wrong and clears it, and leaves nothing pending.
        if (!CryptoUtil.verifyPattern(pendingPattern, CipherUtil.decrypt(LoginActivity.mac), CipherUtil.decrypt(LoginActivity.salt))) {
            pendingPattern = null;
            this.lockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
            this.headTextView.setText(R.string.lockPattern_error);
            this.lockPatternView.clearPattern();
        } else {
            startActivity(new Intent(this, LockSetupActivity.class));
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_in_left);
            finish();
        }
    }

    @Override
    public void onPatternCellAdded(List list) {
    }

    @Override
    public void onPatternStart() {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Nothing is inflated, so the bar holds no items besides Up.
        return true;
    }
}
