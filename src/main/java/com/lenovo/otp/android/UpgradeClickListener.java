package com.lenovo.otp.android;

import android.content.DialogInterface;

import security.CryptoUtil;

/**
 * This holds the "le_authentication" values read when the pattern was checked, and OK starts an
 * UpgradeThread with them. The constructor arguments follow the order itCode, token, mac, wk,
 * newMac, deviceId.
 */
class UpgradeClickListener implements DialogInterface.OnClickListener {
    final LockActivity activity;
    final CryptoUtil cryptoUtil;
    final String deviceId;
    final String itCode;
    final String mac;
    final String newMac;
    final String token;
    final String wk;

    UpgradeClickListener(LockActivity lockActivity, String itCode, String token, String mac, String wk, String newMac, String deviceId, CryptoUtil cryptoUtil) {
        this.activity = lockActivity;
        this.itCode = itCode;
        this.token = token;
        this.mac = mac;
        this.wk = wk;
        this.newMac = newMac;
        this.deviceId = deviceId;
        this.cryptoUtil = cryptoUtil;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        new UpgradeThread(this).start();
    }
}
