/*
 * Collects the SMS activation code, checks it with the server, and offers a link to have a new
 * code sent. Both requests run on new threads and read login state from static LoginActivity
 * fields. Errors go to BaseTools.showThreadAlertDialog along with messageHandler and a what value
 * of 0, 1 or 2. A correct code saves username, uuid and token id to shared preferences and moves
 * on to lock setup. Failed attempts raise LoginActivity.errorCount, and once a verify leaves it at
 * five or more the user is steered back to login. A 60-second countdown keeps the resend link
 * disabled between requests.
 */
package com.lenovo.otp.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.lenovo.otp.R;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import com.lenovo.liubing17.le_authen.tools.BaseTools;
import util.ApiClient;
import util.Logger;
import device.DeviceInfo;

public class SmsCodeActivity extends AppCompatActivity {

    private static final String CLASS_TAG = SmsCodeActivity.class.getName();

    /**
     * Package-private because MessageHandler replaces its text and listener; it serves as both the
     * countdown label and the resend link.
     */
    TextView resendText;
    private Toolbar toolbar;
    private EditText codeInput;
    private Button nextButton;
    /**
     * Trimmed input from the last Next press; the worker thread reads this field when it runs
     * rather than capturing it at click time.
     */
    private String smsCode;
    private String phoneNo;
    private TextView phoneNoText;
    private ProgressDialog progressDialog;
    /**
     * Together with message, holds the status of the latest verify reply, written from the verify
     * worker thread.
     */
    private String code;
    private String message;
    /**
     * Created in startCountdown and reused afterwards: the resend link restarts it and
     * MessageHandler cancels it. It stays null if onCreate returns early.
     */
    CountDownTimer countDownTimer;
    /**
     * Bound to the main looper, so handleMessage and every dialog it opens run on the UI thread
     * whichever thread sends to it.
     */
    private Handler messageHandler = new MessageHandler(SmsCodeActivity.this, Looper.getMainLooper());


    /**
     * Single action run when the user confirms the too-many-attempts dialog; MessageHandler
     * supplies a RestartLoginCallback.
     */
    public interface ConfirmCallback {
        void onConfirm();
    }



    /**
     * Runs on a worker thread and blocks on the activateSMSCode POST, so UI work inside it is
     * either posted to the UI thread or passed to messageHandler. The request sends username,
     * token id and the code in the body, with the device MAC and the bearer access token as
     * headers. A null or blank reply shows nothing and only closes the progress dialog.
     */
    private void verifySmsCode(final String smsCode) {
        Map<String, String> headerParams = new HashMap<>(2);
        headerParams.put("Client-Mac", DeviceInfo.getMacAddress());
        headerParams.put("Authorization", "Bearer " + LoginActivity.accessToken);
        JSONObject params = new JSONObject();
        try {
            // Posted rather than called directly, because the ProgressDialog has to be created on
            // the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showProgressDialog(SmsCodeActivity.this, getString(R.string.loading));
                }
            });
            params.put("username", LoginActivity.username);
            params.put("tokenid", LoginActivity.tokenId);
            params.put("smscode", smsCode);
            String result = ApiClient.getInstance(SmsCodeActivity.this).request("https://otp.example/otp-register-service/activateSMSCode",
                    "POST",
                    headerParams,
                    params);
            Logger.debug(CLASS_TAG, "------verifySmsCode result info :" + result);
            if (result != null && result.trim().length() > 0) {
                JSONObject jsonObject = new JSONObject(result);
                message = jsonObject.getString("message");
                code = jsonObject.getString("code");
                // "200200" is the only success code; every other code falls through to the switch
                // below.
                if ("200200".equals(code)) {
                    LoginActivity.errorCount = 0;
                    JSONObject dataObject = jsonObject.getJSONObject("data");
                    // The vcode field is optional; without it LoginActivity.verifyCode keeps its
                    // earlier value. A missing data object throws JSONException, which ends in the
                    // unknown-error alert.
                    if (dataObject.has("vcode")) {
                        LoginActivity.verifyCode = dataObject.getString("vcode");
                    }
                    // apply updates the in-memory preferences at once and writes to disk in the
                    // background, so the next screen can already read these values.
                    SharedPreferences sharedPreferences = getSharedPreferences("le_algorithm_data", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("itcode", LoginActivity.username);
                    editor.putString("uuid", LoginActivity.uuid);
                    editor.putString("tokenid", LoginActivity.tokenId);
                    editor.apply();
                    LoginActivity.activated = true;
                    // Finishing here means Back from lock setup does not return to code entry.
                    Intent intent = new Intent(this, LockSetupActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_in_left);
                    finish();
                } else {
                    // The first four codes only show an alert and leave errorCount alone. The six
                    // codes after them count as failed attempts, and the default case does not
                    // count.
                    switch (code) {
                        case "201001":
                            BaseTools.showThreadAlertDialog(SmsCodeActivity.this, getString(R.string.client_mac_error_1), messageHandler, 0);
                            break;
                        case "201003":
                            BaseTools.showThreadAlertDialog(SmsCodeActivity.this, getString(R.string.client_mac_error_2), messageHandler, 0);
                            break;
                        case "201004":
                            BaseTools.showThreadAlertDialog(SmsCodeActivity.this, getString(R.string.client_mac_error_1), messageHandler, 0);
                            break;
                        case "201005":
                            BaseTools.showThreadAlertDialog(SmsCodeActivity.this, getString(R.string.jwt_error_1), messageHandler, 0);
                            break;
                        case "201021":
                            // The count is incremented before the comparison. At counts 1 to 4 the
                            // plain alert is shown. With errorCount at 4, the next failure makes
                            // it 5, skips this alert, and leaves only the too-many dialog below.
                            if (++LoginActivity.errorCount < 5) {
                                BaseTools.showThreadAlertDialog(SmsCodeActivity.this, getString(R.string.tip_verifyCode_error), messageHandler, 0);
                            }
                            break;
                        case "201023":
                            if (++LoginActivity.errorCount < 5) {
                                BaseTools.showThreadAlertDialog(SmsCodeActivity.this, getString(R.string.tip_verifyCode_error), messageHandler, 0);
                            }
                            break;
                        case "201022":
                            if (++LoginActivity.errorCount < 5) {
                                BaseTools.showThreadAlertDialog(SmsCodeActivity.this, getString(R.string.tip_verifyCode_error), messageHandler, 0);
                            }
                            break;
                        case "202020":
                            if (++LoginActivity.errorCount < 5) {
                                // Only this code uses what 1, which makes MessageHandler cancel
                                // the countdown and detach the resend link.
                                BaseTools.showThreadAlertDialog(SmsCodeActivity.this, getString(R.string.text_smsCode_error_1), messageHandler, 1);
                            }
                            break;
                        case "202019":
                            if (++LoginActivity.errorCount < 5) {
                                BaseTools.showThreadAlertDialog(SmsCodeActivity.this, getString(R.string.tip_verifyCode_error), messageHandler, 0);
                            }
                            break;
                        case "202023":
                            if (++LoginActivity.errorCount < 5) {
                                BaseTools.showThreadAlertDialog(SmsCodeActivity.this, getString(R.string.tip_verifyCode_error), messageHandler, 0);
                            }
                            break;
                        default:
                            // Codes not listed show the server's own message text as it is.
                            BaseTools.showThreadAlertDialog(SmsCodeActivity.this, message, messageHandler, 0);
                            break;
                    }
                    // After five failed attempts the user has to start over from the login screen
                    if (LoginActivity.errorCount >= 5) {
                        // This also fires after a non-counting code when failed resends have
                        // already pushed errorCount to five or more, so both alerts are requested.
                        BaseTools.showThreadAlertDialog(SmsCodeActivity.this, getString(R.string.tip_error_too_many_1), messageHandler, 2);
                    }
                }
            }
        } catch (JSONException e) {
            Logger.error(CLASS_TAG, e);
            // Covers malformed JSON and replies missing message, code or data, since getString and
            // getJSONObject throw for absent keys.
            BaseTools.showThreadAlertDialog(SmsCodeActivity.this, getString(R.string.tip_unknown_error), messageHandler, 0);
        } finally {
            // progressDialog is created by the runnable posted above, so the dismiss is posted
            // after it. The dismiss also runs when parsing throws.
            runOnUiThread(() -> {
                // The isShowing guard covers a dialog the user has already cancelled with Back.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            });
        }
    }

    /**
     * Wires the Next button and the resend link. Each one does its network work on a new Thread,
     * so the UI thread never waits on ApiClient.
     */
    private void setupListeners() {
        nextButton.setOnClickListener((view) -> {
            smsCode = codeInput.getText().toString().trim();
            // Codes shorter than six characters after trimming are rejected locally with no
            // request; for example " 1234 " becomes "1234" and fails.
            if (smsCode == null || smsCode.length() < 6) {
                new AlertDialog.Builder(SmsCodeActivity.this).setNegativeButton(getString(R.string.ok), null).setMessage(getString(R.string.tip_verify_illegal)).show();
                return;
            }
            // Each valid press starts its own thread and its own verify request.
            new Thread() {
                @Override
                public void run() {
                    Date date = Calendar.getInstance().getTime();
                    long dateTimeMillis = date.getTime();
                    verifySmsCode(smsCode);
                }
            }.start();
        });

        resendText.setOnClickListener((view) -> {

            // Restarts the existing timer from the full 60 seconds, and its ticks make the link
            // unclickable again. The hint color stays until onFinish restores baseColor.
            countDownTimer.start();
            resendText.setTextColor(getResources().getColor(R.color.hintTest));
            new Thread() {
                @Override
                public void run() {
                    ApiClient apiClient = ApiClient.getInstance(SmsCodeActivity.this);
                    Map<String, String> headerParams = new HashMap<>(2);
                    headerParams.put("Client-Mac", DeviceInfo.getMacAddress());
                    headerParams.put("Authorization", "Bearer " + LoginActivity.accessToken);
                    JSONObject params = new JSONObject();
                    try {
                        params.put("username", LoginActivity.username);
                        params.put("tokenid", LoginActivity.tokenId);
                        // Uses the same headers and body as the verify call, without the code.
                        String result = apiClient.request("https://otp.example/otp-register-service/sendSMSCode",
                                "POST",
                                headerParams,
                                params);
                        // Unlike verify, an empty reply here shows the unknown-error alert.
                        if (result != null && result.trim().length() > 0) {
                            Logger.debug(CLASS_TAG, result);
                            JSONObject jsonObject = new JSONObject(result);
                            // Its own reply, so a verify running alongside keeps its fields.
                            String message = jsonObject.getString("message");
                            String code = jsonObject.getString("code");
                            if ("200200".equals(code)) {
                                // A successful send resets the failure count, so a user at four
                                // failures gets a fresh start from zero.
                                LoginActivity.errorCount = 0;
                                JSONObject dataObject = jsonObject.getJSONObject("data");
                                Logger.info(CLASS_TAG, dataObject.toString());
                            } else {
                                // Uses the same code-to-alert mapping as verify, but the counting
                                // codes always show their alert and nothing here compares
                                // errorCount with five. For example, resends that raise the count
                                // to 5 make the next counting verify failure reach 6, skip its
                                // alert and show only the too-many dialog.
                                switch (code) {
                                    case "201001":
                                        BaseTools.showThreadAlertDialog(SmsCodeActivity.this, getString(R.string.client_mac_error_1), messageHandler, 0);
                                        break;
                                    case "201003":
                                        BaseTools.showThreadAlertDialog(SmsCodeActivity.this, getString(R.string.client_mac_error_2), messageHandler, 0);
                                        break;
                                    case "201004":
                                        BaseTools.showThreadAlertDialog(SmsCodeActivity.this, getString(R.string.client_mac_error_1), messageHandler, 0);
                                        break;
                                    case "201005":
                                        BaseTools.showThreadAlertDialog(SmsCodeActivity.this, getString(R.string.jwt_error_1), messageHandler, 0);
                                        break;
                                    case "201021":
                                        ++LoginActivity.errorCount;
                                        BaseTools.showThreadAlertDialog(SmsCodeActivity.this, getString(R.string.tip_verifyCode_error), messageHandler, 0);
                                        break;
                                    case "201022":
                                        ++LoginActivity.errorCount;
                                        BaseTools.showThreadAlertDialog(SmsCodeActivity.this, getString(R.string.tip_verifyCode_error), messageHandler, 0);
                                        break;
                                    case "201023":
                                        ++LoginActivity.errorCount;
                                        BaseTools.showThreadAlertDialog(SmsCodeActivity.this, getString(R.string.tip_verifyCode_error), messageHandler, 0);
                                        break;
                                    case "202019":
                                        ++LoginActivity.errorCount;
                                        BaseTools.showThreadAlertDialog(SmsCodeActivity.this, getString(R.string.tip_verifyCode_error), messageHandler, 0);
                                        break;
                                    case "202020":
                                        ++LoginActivity.errorCount;
                                        BaseTools.showThreadAlertDialog(SmsCodeActivity.this, getString(R.string.text_smsCode_error_1), messageHandler, 1);
                                        break;
                                    case "202023":
                                        ++LoginActivity.errorCount;
                                        BaseTools.showThreadAlertDialog(SmsCodeActivity.this, getString(R.string.tip_verifyCode_error), messageHandler, 0);
                                        break;
                                    default:
                                        BaseTools.showThreadAlertDialog(SmsCodeActivity.this, message, messageHandler, 0);
                                        break;
                                }

                            }
                        } else {
                            BaseTools.showThreadAlertDialog(SmsCodeActivity.this, getString(R.string.tip_unknown_error), messageHandler, 0);
                        }
                    } catch (JSONException e) {
                        Logger.error(CLASS_TAG, e);
                        BaseTools.showThreadAlertDialog(SmsCodeActivity.this, getString(R.string.tip_unknown_error), messageHandler, 0);
                    }
                }
            }.start();
        });
    }


    /**
     * Builds and starts the timer in one step; it is called from onCreate, so its callbacks run on
     * the UI thread. The label shows whole seconds by integer division, so with 45300 ms left it
     * reads 45.
     */
    private void startCountdown(long millisInFuture, long countDownInterval) {
        countDownTimer = new CountDownTimer(millisInFuture, countDownInterval) {
            public void onTick(long millisUntilFinished) {
                // Reapplied on every tick because a resend click restarts this same timer.
                resendText.setClickable(false);
                resendText.setText(getString(R.string.verification_text_countTimer_head) + " " + (millisUntilFinished / 1000) + " " + getString(R.string.verification_text_countTimer_tail));
            }

            public void onFinish() {
                // onFinish is the only place the link becomes clickable again and regains the base
                // color.
                resendText.setText(getString(R.string.verification_text_no_code));
                resendText.setTextColor(getResources().getColor(R.color.baseColor));
                resendText.setClickable(true);
            }
        }.start();
    }


    /**
     * Must run before startCountdown and setupListeners, which both touch these views.
     */
    private void bindViews() {
        codeInput = findViewById(R.id.verifyCodeView);
        phoneNoText = findViewById(R.id.showPhoneNoView);
        resendText = findViewById(R.id.dynamicTextView);
        nextButton = findViewById(R.id.btn_next);
    }

    /**
     * The callback runs only from the positive button, so closing the dialog any other way leaves
     * the user on this screen.
     */
    final void showTooManyAttemptsDialog(ConfirmCallback confirmCallback) {
        new AlertDialog.Builder(this).setMessage(getString(R.string.tip_error_too_many_1)).setPositiveButton(getString(R.string.ok),
                (dialog, which) -> {
                    confirmCallback.onConfirm();
                }).show();
    }

    private void showProgressDialog(Activity context, String message) {
        // Each call replaces the field, and the finally block in verifySmsCode dismisses whichever
        // dialog the field holds. Back cancels it, but a touch outside does not.
        progressDialog = new ProgressDialog(context);
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setMessage(message);
        progressDialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the flag is false the activity skips its layout, views, timer and listeners, so
        // countDownTimer stays null; onDestroy checks for that.
        if (!com.lenovo.liubing17.le_authen.MainActivity.strFlag) {
            return;
        }
        setContentView(R.layout.activity_sms_code);

        toolbar = findViewById(R.id.app_toolbar);
        toolbar.setTitle(getString(R.string.title_verification_code));
        setSupportActionBar(toolbar);
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        // The starting intent must carry extras that include "phoneNo".
        phoneNo = getIntent().getExtras().getString("phoneNo");
        bindViews();
        // Order matters here: views are bound before the timer writes to resendText, and the timer
        // exists before any resend click or handler message can restart or cancel it.
        startCountdown(60000L, 1000L);
        setupListeners();
        // For example, a phoneNo of "5678" displays as "****5678".
        phoneNoText.setText("****" + phoneNo);
    }

    @Override
    protected void onDestroy() {
        if (countDownTimer != null) {
            // Cancelling stops pending ticks from updating views after the activity is destroyed.
            countDownTimer.cancel();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Toolbar Up returns to login with the "smserror" action and a zeroed failure count.
        // Unlike RestartLoginCallback it keeps LoginActivity.username. Other items are consumed
        // without action, since the method always returns true.
        if (item.getItemId() == android.R.id.home) {
            LoginActivity.errorCount = 0;
            Intent intent = new Intent(this, LoginActivity.class);
            intent.putExtra("action", "smserror");
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_in_left);
            finish();
        }
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Activity.onTouchEvent receives only touches that no view consumed, so tapping empty
        // space hides the keyboard whenever a focused view has a window token.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
                ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                        .hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                                InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
        return super.onTouchEvent(event);
    }


}
