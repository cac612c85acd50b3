/*
 * Turns messages sent to it into changes on the SMS code screen, on the looper it is given. Each
 * message may carry a bundled "message" string. What 0 shows that string in an alert, and what 1
 * also freezes the resend link. What 2 opens the too-many-attempts dialog, which leads back to
 * login.
 */
package com.lenovo.otp.android;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.appcompat.app.AlertDialog;

import com.lenovo.otp.R;

class MessageHandler extends Handler {
    final SmsCodeActivity activity;

    MessageHandler(SmsCodeActivity aActivity, Looper aLooper) {
        super(aLooper);
        this.activity = aActivity;
    }

    // what: 0 = show the message, 1 = show the message and stop resending, 2 = too many attempts
    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 0:
                String message0 = (String) msg.getData().get("message");
                new AlertDialog.Builder(activity).setCancelable(true).setMessage(message0).setPositiveButton(R.string.ok, null).show();
                break;
            case 1:
                String message1 = (String) msg.getData().get("message");
                activity.resendText.setText(message1);
                // Clearing the listener and cancelling the timer leave the error text in place of
                // the resend link, so no new code can be requested from this screen.
                activity.resendText.setOnClickListener(null);
                activity.countDownTimer.cancel();
                new AlertDialog.Builder(activity).setCancelable(true).setMessage(message1).setPositiveButton(R.string.ok, null).show();
                break;
            case 2:
                activity.showTooManyAttemptsDialog(new RestartLoginCallback(this));
                break;
            default:
                break;
        }
    }
}
