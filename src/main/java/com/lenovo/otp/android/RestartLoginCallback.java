/*
 * Restarts the login flow after the user confirms the too-many-attempts dialog: it clears the
 * username, opens login with action "smserror" and closes the SMS code screen.
 */
package com.lenovo.otp.android;

import android.content.Intent;

import com.lenovo.otp.R;

class RestartLoginCallback implements SmsCodeActivity.ConfirmCallback {
    final MessageHandler messageHandler;

    RestartLoginCallback(MessageHandler messageHandler) {
        this.messageHandler = messageHandler;
    }

    @Override
    public void onConfirm() {
        // Posted to the UI thread because it starts an activity and finishes the one the handler
        // holds.
        messageHandler.activity.runOnUiThread(() -> {
            LoginActivity.username = "";
            Intent loginIntent = new Intent(messageHandler.activity, LoginActivity.class);
            loginIntent.putExtra("action", "smserror");
            messageHandler.activity.startActivity(loginIntent);
            messageHandler.activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_in_left);
            messageHandler.activity.finish();
        });
    }
}
