package com.lenovo.otp.android;

import android.content.DialogInterface;

import security.CryptoUtil;

/**
 * This holds the "le_authentication" values read when the pattern was checked, and OK starts an
 * UpgradeThread with them. The constructor arguments follow the order itCode, token, newMac, wk,
 * newMacCopy, deviceId.
 */
class UpgradeClickListener implements DialogInterface.OnClickListener {
    final LockActivity activity;
    final CryptoUtil cryptoUtil;
    final String deviceId;
    final String itCode;
    final String newMac;
    final String newMacCopy;
    final String token;
    final String wk;

    UpgradeClickListener(LockActivity lockActivity, String str, String str2, String str3, String str4, String str5, String str6, CryptoUtil cryptoUtil) {
        this.activity = lockActivity;
        this.itCode = str;
        this.token = str2;
        this.newMac = str3;
        this.wk = str4;
        this.newMacCopy = str5;
        this.deviceId = str6;
        this.cryptoUtil = cryptoUtil;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i3) {
        new UpgradeThread(this).start();
    }
}
