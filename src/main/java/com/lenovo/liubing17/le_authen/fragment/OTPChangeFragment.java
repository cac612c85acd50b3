/*
 * Shows a one-time code on demand. Each tap of the button reads an optional text. If that text is
 * non-blank, OtpManager derives the code from the text and MainActivity.pin; otherwise it
 * generates a plain code from the pin. The result is put in the output view. The listener is
 * attached in onStart, and the application context and manager are kept in static fields shared by
 * every instance.
 */
package com.lenovo.liubing17.le_authen.fragment;

import android.content.Context;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lenovo.liubing17.le_authen.MainActivity;
import com.lenovo.liubing17.le_authen.R;
import com.lenovo.liubing17.le_authen.otp.OtpManager;

public class OTPChangeFragment extends Fragment  {

    public static Context mContext;
    public static OtpManager otpManager;
    View rootView;
    private EditText changeTextView;
    private TextView otpTextView;
    public static String otp;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_otp_change,container,false);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The application context is stored rather than the activity, so the static field does not
        // hold on to a destroyed activity.
        mContext = getActivity().getApplication().getApplicationContext();
        otpManager = OtpManager.getIntst();
        Button getChangeOtp = (Button) rootView.findViewById(R.id.getChangeOtp);
        getChangeOtp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeTextView = (EditText) rootView.findViewById(R.id.otpChangeText);
                String changeValue = null;
                if(changeTextView != null && changeTextView.getText() != null){
                    changeValue = changeTextView.getText().toString();
                }
                // This local shadows the static otp field, so generated codes are never stored
                // there.
                String otp;
                // Whitespace-only input counts as empty, but genOtpEx receives the untrimmed text.
                if(changeValue != null && changeValue.trim().length() > 0){
                    otp = otpManager.genOtpEx(changeTextView.getText().toString(), mContext, MainActivity.pin);
                }else{
                    otp = otpManager.genOtp(mContext,MainActivity.pin);
                }
                otpTextView = (TextView) rootView.findViewById(R.id.otpText);
                otpTextView.setText(otp);
            }
        });
    }
}
