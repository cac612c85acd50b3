/*
 * Takes the SMS verification code sent to the user's phone and lets them ask for a new code after
 * a 60-second wait. Submitting sends the code, the current time, and the user, device id and token
 * from MainActivity's static fields to the server on a worker thread. A return_code of "0" stores
 * user, token and the SMS registration method in the le_authentication preferences, puts the
 * returned message in MainActivity.activeCode and moves on to LockSetupActivity. Failures are
 * shown through mHandler as OK alerts.
 */
package com.lenovo.liubing17.le_authen;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lenovo.liubing17.le_authen.tools.BaseTools;
import com.lenovo.liubing17.le_authen.tools.HttpsTool;
import com.lenovo.liubing17.le_authen.tools.SerializableMap;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SmsCodeActivity extends AppCompatActivity {
    private EditText verifyCodeView;
    private CountDownTimer countDownTimer;
    private TextView showPhoneNoView;
    private TextView dynamicTextView;
    private Button buttonNext;
    private Toolbar toolbar;
    private ProgressDialog progressDialog;
    private String phoneNo;
    private String smsCode;
    private Map data;
    private String returnCode;
    private String returnMessage;
    private SerializableMap serializableMap;

    /**
     * Only what 0 is handled: the text under the "message" key becomes a cancelable OK alert.
     * Every showThreadAlertDialog call in this activity uses code 0.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String string;
            switch (msg.what) {
                case 0:
                    string = (String) msg.getData().get("message");
                    new AlertDialog.Builder(SmsCodeActivity.this).setCancelable(true).setMessage(string).setPositiveButton(R.string.ok, null).show();
                    break;
                default:
                    break;
            }
        }
    };
    private String localNo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (MainActivity.strFlag) {// app已经验证过才可以访问
            setContentView(R.layout.activity_sms_code);

            toolbar = (Toolbar) findViewById(R.id.app_toolbar);
            toolbar.setTitle(getString(R.string.title_verification_code));
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            // The launching intent must carry extras. Only the phoneNo value it supplies is shown,
            // after a fixed "****" mask.
            phoneNo = getIntent().getExtras().getString("phoneNo");
            // initView must run first, because both the timer and the listeners use the views it
            // looks up.
            initView();
            // 初始化计时器
            initCountDownTimer(60000L, 1000L);
            initClickListener();
            showPhoneNoView.setText("****" + phoneNo);
        }
    }

    private void initClickListener() {
        buttonNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Input is trimmed, so text that is only whitespace counts as empty and gets the
                // illegal-code alert instead of a request.
                smsCode = verifyCodeView.getText().toString().trim();
                if (smsCode != null && smsCode.length() > 0) {
                    // 显示加载框
                    progressDialog = new ProgressDialog(SmsCodeActivity.this);
                    BaseTools.showProgressDialog(progressDialog, getString(R.string.loading));
                    new Thread() {
                        @Override
                        public void run() {
                            Calendar calendar;
                            Date date;
                            Long clientTime;
                            // 获取客户端当前时间
                            calendar = Calendar.getInstance();
                            date = calendar.getTime();
                            clientTime = date.getTime();
                            // The check uses the user, device id and token kept in MainActivity's
                            // static fields, not values stored in this activity.
                            verifySmsCode(MainActivity.userName, smsCode, MainActivity.deviceId, MainActivity.token, clientTime.toString());
                        }
                    }.start();
                } else {
                    new AlertDialog.Builder(SmsCodeActivity.this).setNegativeButton(getString(R.string.ok), null).setMessage(getString(R.string.tip_verify_illegal)).show();
                }
            }
        });

        dynamicTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Restarting the timer makes the link unclickable again through onTick for another
                // 60 s. The resend request then goes out, and its reply is not read.
                countDownTimer.start();
                dynamicTextView.setTextColor(getResources().getColor(R.color.hintTest));
                // 新线程发送重新获取验证码
                new Thread() {
                    @Override
                    public void run() {
                        String url = "https://otp.auth-portal.example/otp/client/otp!sendSmsCodeModify.action";
                        HttpsTool httpsTool = HttpsTool.getHttpsTool(SmsCodeActivity.this);
                        Map<String, String> data = new HashMap<>();
                        data.put("username", MainActivity.userName);
                        data.put("phoneNo", MainActivity.phoneNo);
                        data.put("deviceid", MainActivity.deviceId);
                        data.put("token", MainActivity.token);
                        data.put("appId", "YOUR_APP_ID");
                        httpsTool.sendByHttps(url, data);
                    }
                }.start();
            }
        });
    }

    /**
     * Runs on the worker thread started by the next button, and dismisses the progress dialog as
     * soon as any reply arrives. Code "0" saves the registration and opens lock setup. "-6030306"
     * and "-6020008" both show the wrong-code alert. Any other code shows returnMessage and
     * returnCode joined; for example, message "fail" with code "-1" shows "fail-1". Unparsable
     * JSON or a missing key shows unknown error, and a null or blank reply shows no alert.
     */
    private void verifySmsCode(String userName, String smsCode, String deviceId, String token, String clientTime) {
        String url = "https://otp.auth-portal.example/otp/client/otp!verifySmsCode.action";
        String result;
        Map<String, String> data;
        data = new HashMap<>();
        data.put("username", userName);
        data.put("regNumber", smsCode);
        data.put("deviceid", deviceId);
        data.put("token", token);
        data.put("clientTime", clientTime);
        data.put("appId", "YOUR_APP_ID");
        result = HttpsTool.getHttpsTool(this).sendByHttps(url, data);
        // 关闭加载框
        progressDialog.dismiss();
        if (result != null && result.trim().length() > 0) {
            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject(result);
                returnMessage = jsonObject.getString("return_message");
                returnCode = jsonObject.getString("return_code");
            } catch (JSONException exception) {
                BaseTools.showThreadAlertDialog(SmsCodeActivity.this, getString(R.string.tip_unknown_error), mHandler, 0);
                return;
            }
            if (returnCode.equals("0")) {
                SharedPreferences sharedPreferences = getSharedPreferences("le_authentication", MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("itCode_key", MainActivity.userName);
                editor.putString("token_key", MainActivity.token);
                // Storing "SMS" here is what makes OtpActivity's cancel option call the server
                // instead of only clearing local data.
                editor.putString("registrationMethod_key", "SMS");
                editor.commit();
                MainActivity.activeCode = returnMessage;
                MainActivity.isSms = true;
                Intent intent = new Intent(SmsCodeActivity.this, LockSetupActivity.class);
                startActivity(intent);
                finish();
            } else if (returnCode.equals("-6030306") || returnCode.equals("-6020008")) {
                // 验证码错误
                BaseTools.showThreadAlertDialog(SmsCodeActivity.this,
                        getString(R.string.tip_verifyCode_error), mHandler, 0);
            } else
                BaseTools.showThreadAlertDialog(SmsCodeActivity.this, returnMessage + returnCode, mHandler, 0);
        }
    }

    /**
     * Builds and starts a timer with the given length and tick. Each tick shows the whole seconds
     * left as l/1000; for example, 59999 ms left shows 59. On finish the link shows the no-code
     * text in baseColor and becomes clickable again.
     */
    private void initCountDownTimer(long INTENT_WAIT_COUNTDOWN, long INTENT_WAIT_COUNTDOWN_INTERVAL) {
        countDownTimer = new CountDownTimer(INTENT_WAIT_COUNTDOWN, INTENT_WAIT_COUNTDOWN_INTERVAL) {
            @Override
            public void onTick(long l) {
                dynamicTextView.setClickable(false);
                dynamicTextView.setText(SmsCodeActivity.this.getString(R.string.verification_text_countTimer_head) + " " + (l / 1000) + " " + SmsCodeActivity.this.getString(R.string.verification_text_countTimer_tail));
            }

            @Override
            public void onFinish() {
                dynamicTextView.setText(SmsCodeActivity.this.getString(R.string.verification_text_no_code));
                dynamicTextView.setTextColor(SmsCodeActivity.this.getResources().getColor(R.color.baseColor));
                dynamicTextView.setClickable(true);
            }
        };
        countDownTimer.start();
    }

    @Override
    protected void onDestroy() {
        // Cancelling stops pending ticks from updating the views of a destroyed activity. The
        // timer is null when onCreate skipped setup.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        super.onDestroy();
    }

    private void initView() {
        verifyCodeView = (EditText) findViewById(R.id.verifyCodeView);
        showPhoneNoView = (TextView) findViewById(R.id.showPhoneNoView);
        dynamicTextView = (TextView) findViewById(R.id.dynamicTextView);
        buttonNext = (Button) findViewById(R.id.btn_next);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow only closes this screen. True is returned for every item, even those passed
        // on to the superclass.
        if (id == android.R.id.home) {
            finish();
        } else
            super.onOptionsItemSelected(item);
        return true;
    }

}
