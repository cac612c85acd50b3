/*
 * Shows a one-time code that is refreshed in step with the wall-clock minute. initView generates
 * and shows a code from MainActivity.pin; it runs in both onCreateView and onStart, but creates
 * the countdown only once. The first countdown lasts until the next full minute, and each later
 * one lasts 60 seconds, started from onFinish. Every tick writes the seconds left to a view and
 * the milliseconds left to timeStr. onDestroy cancels whichever timer is current.
 */
package com.lenovo.liubing17.le_authen.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.lenovo.liubing17.le_authen.MainActivity;
import com.lenovo.liubing17.le_authen.R;
import com.lenovo.liubing17.le_authen.otp.OtpManager;

import java.util.Calendar;

public class OTPPwdFragment extends Fragment {
    public static Context mContext;
    public static OtpManager otpManager;
    View rootView;
    private static TextView otpTextView;
    private static TextView checking;
    private static EditText changeTextView;
    public static String otp;
    private MyCount timeCount;
    public static String deviceId;
    /**
     * Starts as "60"; after the first tick it holds the milliseconds remaining, such as a value
     * near "42000".
     */
    public static String timeStr = "60";

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        initView();
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_otp_dynamic_code, container, false);
        initView();
        return rootView;
    }

    public void initView() {
        TextView version = (TextView) rootView.findViewById(R.id.otpText);
        mContext = getActivity().getApplication();
        otpManager = OtpManager.getIntst();
        otp = otpManager.genOtp(getActivity().getApplicationContext(), MainActivity.pin);
        // This local shadows the static otpTextView, which is only assigned in onFinish.
        TextView otpTextView = (TextView) rootView.findViewById(R.id.otpText);
        otpTextView.setText(otp);
        // The guard stops the second initView call, from onStart, from starting a second timer on
        // the same instance.
        if (timeCount == null) {
            timeCount = new MyCount(getSeconds(), 1000);
            timeCount.start();
        }

    }

    // Milliseconds left until the next full minute
    public static int getSeconds() {
        // At a time whose epoch second leaves 45 modulo 60, the result is (60 - 45) * 1000 = 15000
        // ms. Exactly on a minute, it returns a full 60000.
        Long timer = Calendar.getInstance().getTime().getTime() / 1000;
        int t = (60 - (int) (timer % 60)) * 1000;
        return t;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // onFinish replaces timeCount with each new timer, so this cancels the one currently
        // running.
        timeCount.cancel();
    }

    class MyCount extends CountDownTimer {

        public MyCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            otp = otpManager.genOtp(mContext, MainActivity.pin);
            otpTextView = (TextView) rootView.findViewById(R.id.otpText);
            if(otp != null && otpTextView != null && otpTextView.getText() != null && otp.equals(otpTextView.getText())){
                otp = otpManager.genOtp(mContext, MainActivity.pin, false);
            }
            otpTextView.setText(otp);
            // Each new code period is a fresh 60-second timer; cancelling in onDestroy is what
            // ends the chain.
            timeCount = new MyCount(60 * 1000, 1000);
            timeCount.start();
        }

        @Override
        public void onTick(long millisUntilFinished) {
            checking = (TextView) rootView.findViewById(R.id.check_time);
            // Integer division truncates, so 42999 ms left shows as "42".
            checking.setText("" + millisUntilFinished / 1000);
            timeStr = "" + millisUntilFinished;
        }

    }
}
