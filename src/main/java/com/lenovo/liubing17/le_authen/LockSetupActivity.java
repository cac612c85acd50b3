/*
 * Runs a two-drawing lock-pattern setup. The first accepted drawing is saved in choosePattern, and
 * the next drawing must match it. On a match, a hash of the pattern string is stored under
 * MainActivity.LOCK_KEY along with a "wk" value, and OtpActivity opens. The step field and
 * choosePattern carry state between onPatternDetected calls, and updateView resets the view to
 * match the step. A match leads to one of three paths: a first setup without SMS, a first setup by
 * SMS that activates with the server on a worker thread, or an update of an existing lock.
 * Worker-thread results reach the UI as mHandler message codes.
 */
package com.lenovo.liubing17.le_authen;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.TextView;

import com.lenovo.otp.android.lock.LockPatternView;
import com.lenovo.otp.android.lock.LockPatternView.Cell;
import com.lenovo.otp.android.lock.LockPatternView.DisplayMode;
import com.lenovo.liubing17.le_authen.otp.OtpManager;
import com.lenovo.liubing17.le_authen.tools.BaseTools;
import com.lenovo.liubing17.le_authen.tools.HttpsTool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LockSetupActivity extends AppCompatActivity implements
        LockPatternView.OnPatternListener {
    /**
     * Pattern view whose listener is this activity, so each finished drawing arrives in
     * onPatternDetected.
     */
    private LockPatternView lockPatternView;
    /**
     * Current setup step. It starts at STEP_1, and after the first accepted drawing updateView
     * leaves it at 4, the step where the next drawing is checked.
     */
    private int step;
    /**
     * Copy of the first accepted drawing, so later changes to the view's list do not alter it.
     * Null means no pattern has been chosen yet.
     */
    private List<LockPatternView.Cell> choosePattern;
    /**
     * True only when the latest drawing equals choosePattern. In step 4, updateView reads it to
     * choose between clearing the view and showing the Wrong mode.
     */
    private boolean confirm = false;
    private static final String TAG = "LockSetupActivity";
    private static final int STEP_1 = 1;
    private static final int STEP_2 = 2;
    private static final int STEP_3 = 3;
    private static final int STEP_4 = 4;
    /**
     * Holds 4, the same value as STEP_4, so assigning it in updateView moves the flow straight to
     * the confirm step.
     */
    private static final int SETP_5 = 4;
    private Context mContext;
    private TextView inputHeadPWDModify;
    /**
     * Static count of Activation calls, shared by every instance and kept across retries; see
     * Activation for how it wraps around after 3.
     */
    private static int NUM = 0;
    /**
     * itCode, token and otp are set on the SMS activation thread and kept in fields, so mHandler's
     * retry (code 0) can call Activation again with the same values.
     */
    private String token;
    private String itCode;
    private String otp;
    /**
     * Filled from the server reply in Activation; only "0" counts as success.
     */
    private String returnCode ;
    private String returnMessage ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen is built only when MainActivity.strFlag is set. Otherwise no layout is set
        // and lockPatternView, inputHeadPWDModify and mContext all stay null.
        if (MainActivity.strFlag) {
            setContentView(R.layout.activity_lock_setup);
            lockPatternView = (LockPatternView) findViewById(R.id.lock_pattern);
            lockPatternView.setOnPatternListener(this);
            step = STEP_1;
            inputHeadPWDModify = (TextView) findViewById(R.id.inputHeadPWDModi);
            updateView();
            // Application context, used for the Intents that restart this screen or open
            // OtpActivity.
            mContext = this.getApplicationContext();
        }
    }

    /**
     * Resets the view for the current step. Step 1 also drops the chosen pattern and confirm. Step
     * 2 clears the view and moves step on to SETP_5 (4), so the next drawing is treated as the
     * confirmation. Step 4 clears the view after a match, or keeps the drawing shown in Wrong mode
     * when confirm is false.
     */
    private void updateView() {
        switch (step) {
            case STEP_1:
                choosePattern = null;
                confirm = false;
                lockPatternView.clearPattern();
                lockPatternView.enableInput();
                break;
            case STEP_2:
                lockPatternView.clearPattern();
                lockPatternView.enableInput();
                step = SETP_5;
                break;
            case STEP_3:
                lockPatternView.clearPattern();
                lockPatternView.enableInput();
                break;
            case STEP_4:
                if (confirm) {
                    lockPatternView.clearPattern();
                    lockPatternView.enableInput();
                } else {
                    lockPatternView.setDisplayMode(DisplayMode.Wrong);
                    lockPatternView.enableInput();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back on the first step is consumed and does nothing. On any later step this screen
        // starts a fresh copy of itself, which begins again at step 1 with no pattern, and
        // finishes; the event then still goes on to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (step == STEP_1) {
                return true;
            } else {
                Intent intent = new Intent(mContext, LockSetupActivity.class);
                startActivity(intent);
                finish();
            }
        }
        return super.onKeyDown(keyCode, event);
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
    public void onPatternCellAdded(List<Cell> pattern) {
        Log.d(TAG, "onPatternCellAdded");
    }

    @Override
    public void onPatternDetected(List<Cell> pattern) {
        Log.d(TAG, "onPatternDetected");
        // A drawing of fewer than 4 cells is rejected without changing step or choosePattern, so
        // the user simply draws again. For example, a 3-cell drawing shows the too-short text and
        // the Wrong mode.
        if (pattern.size() < 4) {
            inputHeadPWDModify.setText(R.string.lockpattern_recording_incorrect_too_short);
            lockPatternView.setDisplayMode(DisplayMode.Wrong);
            return;
        }
        // First acceptable drawing. It is copied, and step becomes 2, or 3 if step already was 2.
        // updateView then turns step 2 into 4, ready for the confirmation.
        if (choosePattern == null) {
            // choose first
            choosePattern = new ArrayList<Cell>(pattern);
            Log.d(TAG, "choosePattern size = " + choosePattern.size());
            inputHeadPWDModify.setText(R.string.agentSetPWD);
            if (step == STEP_2) {
                step = STEP_3;
            } else {
                step = STEP_2;
            }
            updateView();
            return;
        }

        // choose next
        Log.d(TAG, "choosePattern size = " + choosePattern.size());
        // From here on a pattern is already chosen, so this drawing is compared with it.
        Log.d(TAG, "pattern size = " + pattern.size());
        // List equality compares cells pairwise and in order, so the same cells drawn in another
        // order do not match.
        if (choosePattern.equals(pattern)) {
            Log.d(TAG, "pattern size = " + pattern.size());
            confirm = true;
        } else {
            Log.d(TAG, "pattern size = " + pattern.size());
            inputHeadPWDModify.setText(R.string.pwdDif);
            confirm = false;
        }
        // Only in step 4 is the comparison acted on; in any other step the else branch below moves
        // to step 4 first.
        if (step == STEP_4) {
            if (confirm) {
                SharedPreferences preference = getSharedPreferences(MainActivity.FILE_NAME,
                        Activity.MODE_PRIVATE);
                // An absent or empty stored hash means no lock has been set yet, which selects
                // first setup over update.
                String macKey = preference.getString(MainActivity.LOCK_KEY, null);
                if (macKey == null || macKey.length() == 0) {
                    // 第一次设置
                    if (!MainActivity.isSms) {
                        // Without SMS activation, nothing is written until the user presses OK in
                        // this dialog.
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setMessage(R.string.tip_scan)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        SharedPreferences preference = getSharedPreferences(MainActivity.FILE_NAME,
                                                Activity.MODE_PRIVATE);
                                        SharedPreferences.Editor editor = preference.edit();
                                        // Reloads the shared device ID from preferences, where
                                        // MainActivity stored it under DEVIDEID_KEY, before it
                                        // feeds getWKRes.
                                        MainActivity.deviceId = preference.getString(MainActivity.DEVIDEID_KEY, null);
                                        // pin
                                        String pin = LockPatternView.patternToString(choosePattern);
                                        // The pattern string is kept in memory as
                                        // MainActivity.pin, while preferences receive only the wk
                                        // derived from it and its hash.
                                        MainActivity.pin = pin;
                                        // wk
                                        String wkres = OtpManager.getIntst().getWKRes(pin, MainActivity.userName, MainActivity.deviceId, MainActivity.activeCode);
                                        // mac
                                        String mac = OtpManager.getIntst().getPinMd5(pin);
                                        // 将相关数据存储到sp
                                        editor.putString("wk", wkres);
                                        editor.putString(MainActivity.LOCK_KEY, mac);
                                        editor.commit();
                                        // 进入OTP界面
                                        Intent intent = new Intent(mContext, OtpActivity.class);
                                        startActivity(intent);
                                        finish();
                                    }
                                }).show();
                        // Returning skips the final updateView, so the drawn pattern stays on
                        // screen behind the dialog.
                        return;
                    } else {
                        AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
                        builder2.setMessage(R.string.tip_success_registration)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Passes code 2, mHandler's progress-dialog case, before
                                        // the worker thread starts.
                                        BaseTools.showThreadAlertDialog(LockSetupActivity.this, getString(R.string.app_name), mHandler, 2);
                                        // Key derivation, OTP generation and the HTTPS request all
                                        // run off the UI thread.
                                        new Thread() {
                                            @Override
                                            public void run() {
                                                // Reads itCode and token from preferences; they are
                                                // stored in fields, not locals, so that a retry can
                                                // reuse them.
                                                SharedPreferences preference = getSharedPreferences(MainActivity.FILE_NAME,
                                                        Activity.MODE_PRIVATE);
                                                // pin
                                                String pin = LockPatternView.patternToString(choosePattern);
                                                // itCode
                                                itCode = preference.getString(MainActivity.ITCODE_KEY, null);
                                                // token
                                                token = preference.getString(MainActivity.TOKEN_KEY, null);
                                                // wk
                                                OtpManager manager = OtpManager.getIntst();
                                                String wkres = manager.getWKRes(pin, MainActivity.userName, MainActivity.deviceId, MainActivity.activeCode);
                                                // wk is saved before activation, but the lock hash
                                                // is written only in Activation after the server
                                                // accepts. A failed activation therefore leaves
                                                // LOCK_KEY unset, and the next setup again takes the
                                                // first-setup path.
                                                preference.edit().putString("wk", wkres).commit();
                                                // The OTP is generated from the new pin and sent to
                                                // the server as proof of the new setup.
                                                otp = manager.genOtp(LockSetupActivity.this, pin);
                                                // 激活
                                                Activation(itCode, otp, MainActivity.deviceId, token);
                                            }
                                        }.start();
                                    }
                                }).show();
                        return;
                    }

                } else {
                    // 数据更新
                    AlertDialog.Builder builder3 = new AlertDialog.Builder(this);
                    builder3.setMessage(R.string.tip_success_set)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    SharedPreferences preference = getSharedPreferences(MainActivity.FILE_NAME,
                                            Activity.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = preference.edit();
                                    // 老wk
                                    String wk = preference.getString("wk", null);
                                    // The stored wk and the current MainActivity.pin go to
                                    // getOldWK, and that result is then combined with the new pin
                                    // by getNewWK. This must run before MainActivity.pin is
                                    // replaced below, or the old value would be lost.
                                    wk = OtpManager.getIntst().getOldWK(wk, MainActivity.pin);
                                    // 新pin
                                    String pin = LockPatternView.patternToString(choosePattern);
                                    // 存储新wk
                                    editor.putString("wk", OtpManager.getIntst().getNewWK(wk, pin));
                                    // 更新pin
                                    MainActivity.pin = pin;
                                    // pin 加密
                                    String mac = OtpManager.getIntst().getPinMd5(pin);
                                    // The new pin's hash replaces the old one, so the hash always
                                    // matches the pin that wk was last derived with.
                                    editor.putString(MainActivity.LOCK_KEY, mac);
                                    editor.commit();
                                    // 进入OTP界面
                                    Intent intent = new Intent(mContext, OtpActivity.class);
                                    startActivity(intent);
                                    finish();
                                }
                            }).show();
                }
            } else {
                // Mismatch in step 4: the view is cleared and updateView, seeing confirm false,
                // shows the Wrong mode. choosePattern is kept, so only the confirmation is
                // retried.
                lockPatternView.clearPattern();
                updateView();
                return;
            }
        } else {
            // Any other step with a pattern already chosen moves to the confirm step.
            step = STEP_4;
        }
        // Reached after a step change, or after the update dialog is shown; in step 4 with confirm
        // true, this clears the view.
        updateView();
    }

    /**
     * http激活
     *
     * @param itCode
     * @param otp
     * @param deviceId
     * @param token
     */
    private void Activation(String itCode, String otp, String deviceId, String token) {
        // Called on a worker thread. It sends the user code, OTP, device ID and token, then picks
        // the dialog for mHandler: code 1 closes the screen, code 0 offers a retry.
        Map<String, String> paramsTmp = new HashMap<String, String>();
        paramsTmp.put("appId", "YOUR_APP_ID");
        paramsTmp.put("username", itCode);
        paramsTmp.put("otpCode", otp);
        paramsTmp.put("deviceid", deviceId);
        paramsTmp.put("token", token);
        String url = "https://otp.authen.example/otp/client/otp!verifyActionCode.action";
        // Example: calls 1 to 3 send a request. The 4th call resets NUM to 1 and only shows an
        // error, so the next call (NUM 2) sends again. Success sets NUM back to 0.
        NUM++;
        if (NUM > 3) {//超过3次，提示用户错误信息
            NUM = 1;
            BaseTools.showThreadAlertDialog(this, getString(R.string.tip_action_unknown_error), mHandler, 1);
        } else {
            String resultStr = HttpsTool.getHttpsTool(LockSetupActivity.this).sendByHttps(url, paramsTmp);
            // A null or blank reply, and a reply that fails to parse, both use code 1, whose
            // dialog closes this screen.
            if (resultStr == null || resultStr.trim().length() <= 0) {
                BaseTools.showThreadAlertDialog(this, getString(R.string.tip_action_unknown_error), mHandler, 1);
            } else {
                try {
                    JSONObject jsonObject = new JSONObject(resultStr);
                    // getString throws if either key is missing, which is handled the same way as
                    // malformed JSON.
                    returnCode = jsonObject.getString("return_code");
                    returnMessage = jsonObject.getString("return_message");
                } catch (JSONException e) {
                    BaseTools.showThreadAlertDialog(this, getString(R.string.tip_action_unknown_error), mHandler, 1);
                    return;
                }
                // Any code other than "0", including a missing one, goes to the retry dialog.
                if (returnCode != null && returnCode.equals("0")) {
                    // The attempt count restarts for the next activation.
                    NUM = 0;
                    // The lock hash is written only here, after the server accepts, so preferences
                    // show a lock only for an activated pattern.
                    SharedPreferences preference = getSharedPreferences(MainActivity.FILE_NAME,
                            Activity.MODE_PRIVATE);
                    // 新pin
                    String pin = LockPatternView.patternToString(choosePattern);
                    // 更新pin
                    MainActivity.pin = pin;
                    // pin 加密
                    String mac = OtpManager.getIntst().getPinMd5(pin);
                    // Activation is still on the worker thread, so this commit and the start of
                    // OtpActivity happen off the UI thread.
                    preference.edit().putString(MainActivity.LOCK_KEY, mac).commit();
                    // 进入OTP界面
                    Intent intent = new Intent(LockSetupActivity.this, OtpActivity.class);
                    startActivity(intent);
                    finish();
                } else {
                    // Code 0's dialog reruns Activation with the saved fields when the user
                    // presses OK.
                    BaseTools.showThreadAlertDialog(this, getString(R.string.tip_action_error), mHandler, 0);
                }
            }
        }
    }

    /**
     * 消息处理
     * 0：提示后重新激活
     * 1：提示后关闭界面
     * 2：进度条
     */
    private Handler mHandler = new Handler() {
        // Runs on the thread that created mHandler. The text comes from the message bundle under
        // "message", and msg.what picks the dialog type.
        @Override
        public void handleMessage(Message msg) {
            String message = (String) msg.getData().get("message");
            switch (msg.what) {
                case 0:
                    AlertDialog.Builder builder = new AlertDialog.Builder(LockSetupActivity.this);
                    builder.setCancelable(true).setMessage(message).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            //关闭对话框后，自动重新激活
                            new Thread() {
                                public void run() {
                                    // Reuses itCode, otp and token from the first SMS attempt, so
                                    // the same OTP is sent again and NUM keeps counting toward its
                                    // wrap at 3.
                                    Activation(itCode, otp, MainActivity.deviceId, token);
                                }
                            }.start();
                        }
                    }).show();
                    break;
                case 1:
                    AlertDialog.Builder builder2 = new AlertDialog.Builder(LockSetupActivity.this);
                    builder2.setCancelable(true).setMessage(message).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            //关闭当前界面
                            finish();
                        }
                    }).show();
                    break;
                case 2:
                    // The progress dialog is not kept in a field; the back key can cancel it, but
                    // touches outside it cannot.
                    ProgressDialog progress = new ProgressDialog(LockSetupActivity.this);
                    progress.setMessage(message);
                    progress.setCancelable(true);
                    progress.setCanceledOnTouchOutside(false);
                    progress.show();
                    break;
                default:
                    break;
            }
        }
    };

}
