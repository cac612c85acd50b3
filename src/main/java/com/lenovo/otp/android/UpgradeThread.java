/*
 * Runs LockActivity.upgradeAlgorithm off the main thread with an UpgradeClickListener's stored
 * values and the current static LoginActivity.lockPattern.
 */
package com.lenovo.otp.android;

class UpgradeThread extends Thread {
    final UpgradeClickListener listener;

    UpgradeThread(UpgradeClickListener upgradeClickListener) {
        this.listener = upgradeClickListener;
    }

    @Override
    public void run() {
        listener.activity.upgradeAlgorithm(listener.activity, LoginActivity.lockPattern, listener.itCode, listener.token, listener.mac, listener.wk, listener.newMac, listener.deviceId, listener.cryptoUtil);
    }
}
