/*
 * Runs a two-draw lock pattern setup: the user draws a pattern of at least four cells, then draws
 * it again to confirm, and on a match the pattern string is changed or saved through CryptoUtil
 * before OtpActivity opens. The stage field drives the flow: onCreate sets it to 1, the first
 * accepted draw moves it through 2 to 4, and updateStage resets the pattern view to suit each
 * stage. The back key is swallowed at stage 1 and restarts the screen later. Two main-thread
 * handlers show dialogs or dismiss a progress dialog when sent messages.
 */
package com.lenovo.otp.android;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.lenovo.otp.R;
import com.lenovo.otp.android.lock.LockPatternView;

import security.CryptoUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Allows the user to draw a pattern (used in initial setup, sets pattern).
 */
public class LockSetupActivity extends AppCompatActivity implements LockPatternView.OnPatternListener {

    private LockPatternView patternView;

    private TextView headerView;

    /**
     * Stays 0 unless onCreate sets up the screen, is 1 before any accepted pattern and 4 while the
     * confirming draw is awaited; 2 only lasts until updateStage turns it into 4.
     */
    private int stage;

    /**
     * Created by a what-2 message to messageHandler and dismissed by dismissHandler, so a dismiss
     * message must follow that what-2 message or it meets a null field.
     */
    private ProgressDialog progressDialog;

    /**
     * Copy of the first accepted pattern, null until then and reset to null at stage 1; it is kept
     * across a failed confirmation so only the second draw is repeated.
     */
    private List firstPattern;

    private Context appContext;

    /**
     * Reads the what code and the "message" string from the Bundle and clears and re-enables the
     * pattern view first; what 0 shows a cancellable alert, 1 an alert whose OK closes this
     * activity, 2 a progress dialog that back can cancel but a touch outside cannot.
     */
    private Handler messageHandler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            String errorMsg = (String) msg.getData().get("message");
            if(patternView!=null){
                patternView.clearPattern();
                patternView.enableInput();
            }
            switch (msg.what) {
                case 0:
                    new AlertDialog.Builder(LockSetupActivity.this).setCancelable(true).setMessage(errorMsg).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            new Thread() {
                                @Override
                                public void run() {

                                }
                            }.start();
                        }
                    }).show();
                    break;

                case 1:
                    new AlertDialog.Builder(LockSetupActivity.this).setCancelable(true).setMessage(errorMsg).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }).show();
                    break;

                case 2:
                    progressDialog = new ProgressDialog(LockSetupActivity.this);
                    progressDialog.setMessage(errorMsg);
                    progressDialog.setCancelable(true);
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.show();
                    break;
            }

        }
    };

    /**
     * Result of the latest confirmation compare, read by updateStage at stage 4 to choose between
     * a clean grid and the Wrong display.
     */
    private boolean patternsMatch = false;

    private Handler dismissHandler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            progressDialog.dismiss();
        }
    };

    /**
     * Resets the pattern view according to the current stage.
     */
    private void updateStage() {
        switch (stage) {
            case 1:
                firstPattern = null;
                patternsMatch = false;
                patternView.clearPattern();
                patternView.enableInput();
                break;

            case 2:
                patternView.clearPattern();
                patternView.enableInput();
                // Stage 2 is never left in place: the view is reset for the confirming draw and
                // the stage jumps straight to 4.
                stage = 4;
                break;

            case 3:
                patternView.clearPattern();
                patternView.enableInput();
                break;

            case 4:
                if (patternsMatch) {
                    patternView.clearPattern();
                    patternView.enableInput();
                } else {
                    // show the pattern as wrong so the user can enter it again
                    patternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
                    patternView.enableInput();
                }
                break;
        }
    }

    @Override
    public void onPatternStart() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without the launch flag the layout is never set and patternView, headerView and appContext stay
        // null.
        if(com.lenovo.liubing17.le_authen.MainActivity.strFlag){
            setContentView(R.layout.activity_lock_setup);

            patternView = (LockPatternView) findViewById(R.id.lock_pattern);
            patternView.setOnPatternListener(this);

            stage = 1;
            headerView = (TextView) findViewById(R.id.inputHeadPWDModi);
            // Stage 1 through updateStage clears any earlier first pattern and match flag before
            // input is taken.
            updateStage();

            appContext = getApplicationContext();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.baseColor));
            }
            // Because this block runs after the first, the status bar ends transparent with the
            // layout drawn under it, replacing the baseColor just set.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                getWindow().setStatusBarColor(Color.TRANSPARENT);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // At stage 1 the back key is consumed, so it neither closes nor restarts the setup.
            if(stage == 1){
                return true;
            }
            // Any later stage restarts this activity, which begins again at stage 1 with no stored
            // pattern. Stage 0, a screen never set up, just closes.
            if(stage > 1){
                startActivity(new Intent(appContext, LockSetupActivity.class));
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_in_left);
                finish();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPatternDetected(List pattern) {
        // A short draw changes neither firstPattern nor stage; a three-cell draw, for example,
        // shows the too-short header and the Wrong display, and the user draws again at the same
        // step.
        if (pattern.size() < 4 ) {
            headerView.setText(R.string.lockpattern_recording_incorrect_too_short);
            patternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
            return;
        }
        if (firstPattern == null) {
            firstPattern = new ArrayList(pattern);
            headerView.setText(R.string.agentSetPWD);
            // From stage 1 this gives 2, which updateStage then turns into 4, so the next accepted
            // draw is handled as the confirmation.
            stage = stage == 2 ? 3 : 2;
            updateStage();
        } else {
            // ArrayList equality compares element by element in order, so the same cells drawn in
            // another order do not match.
            if (firstPattern.equals(pattern)){
                patternsMatch = true;
            }else {
                headerView.setText(R.string.pwdDif);
                patternsMatch = false;
            }
            if(stage == 4){
                patternView.clearPattern();
                patternView.enableInput();
                // On a mismatch firstPattern is kept and stage stays 4, so updateStage shows the
                // Wrong display and waits for another confirming draw.
                if (!patternsMatch) {
                    patternView.clearPattern();
                    updateStage();
                    return;
                } else {
                    // Save password and return
                    String pwd  = LockPatternView.patternToString(firstPattern);
                    LoginActivity.lockPattern = pwd;
                    CryptoUtil cryptoUtil = CryptoUtil.getInstance();
                    String currentPattern = LockModifyActivity.pendingPattern;
                    // A non-empty pending pattern changes an "S256" pattern; otherwise the new
                    // pattern is saved as a first setup before moving on to OtpActivity.
                    if(currentPattern!=null && currentPattern.length()>0 && "S256".equals(LoginActivity.algorithmVersion)){
                        cryptoUtil.changePattern(this, LockModifyActivity.pendingPattern, pwd);
                        // The old pattern is used up: a later first setup must save, not change.
                        LockModifyActivity.pendingPattern = null;
                        startActivity(new Intent(this, OtpActivity.class));
                        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_in_left);
                        finish();
                        return;
                    }else{
                        cryptoUtil.savePattern(this, pwd);
                    }
                    // Reached after savePattern; both the change path and this one open
                    // OtpActivity and finish this screen.
                    startActivity(new Intent(this, OtpActivity.class));
                    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_in_left);
                    finish();
                }
            }else{
                // A second draw arriving at any stage other than 4 only moves the stage to 4, and
                // updateStage then shows the compare result.
                stage = 4;
            }
            updateStage();
        }
    }

    @Override
    public void onPatternCellAdded(List pattern) {

    }

    @Override
    public void onPatternCleared() {

    }

}
