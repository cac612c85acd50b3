/*
 * While the fragment is resumed, tick runs on the main looper about once a second, aligned to each
 * wall-clock second. Each run decrypts LoginActivity.otpKey with CipherUtil and shows
 * OtpManager.totp for that seed and the current time. It also shows the seconds left in the
 * current minute. onPause removes the pending tick, so the loop does not run off screen.
 */
package fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lenovo.liubing17.le_authen.otp.OtpManager;
import com.lenovo.otp.R;
import com.lenovo.otp.android.LoginActivity;

import java.nio.charset.StandardCharsets;

import security.CipherUtil;

/**
 * The one-time password of the current minute, made from the stored seed, with the seconds left
 * until it changes.
 */
public class PageFragment extends Fragment {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private TextView otpText;
    private TextView checkTime;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            refresh();
            // Waits until the next whole second: at 12.300 s the delay is 700 ms, so the display
            // changes close to second boundaries.
            handler.postDelayed(this, 1000 - System.currentTimeMillis() % 1000);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_otp_dynamic_code, container, false);
        otpText = view.findViewById(R.id.otpText);
        checkTime = view.findViewById(R.id.check_time);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        handler.post(tick);
    }

    @Override
    public void onPause() {
        super.onPause();
        handler.removeCallbacks(tick);
    }

    private void refresh() {
        long now = System.currentTimeMillis();
        String seed = CipherUtil.decrypt(LoginActivity.otpKey);
        // A seed that cannot be decrypted blanks the code instead of failing.
        otpText.setText(seed == null ? "" : OtpManager.totp(seed.getBytes(StandardCharsets.UTF_8), now));
        // Counts down from 60 to 1: at 0 s into the minute it shows 60, and at 59 s it shows 1.
        checkTime.setText(String.valueOf(60 - (now / 1000) % 60));
    }
}
