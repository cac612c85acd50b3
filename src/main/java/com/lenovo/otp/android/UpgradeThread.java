package com.lenovo.otp.android;

/**
 * This runs upgradeAlgorithm off the main thread. The pattern is read from
 * LoginActivity.lockPattern when the thread runs, not when the dialog was built.
 */
class UpgradeThread extends Thread {
    final UpgradeClickListener listener;

    UpgradeThread(UpgradeClickListener upgradeClickListener) {
        this.listener = upgradeClickListener;
    }

    @Override
    public void run() {
        UpgradeClickListener upgradeClickListener = this.listener;
        LockActivity lockActivity = upgradeClickListener.activity;
        lockActivity.upgradeAlgorithm(lockActivity, LoginActivity.lockPattern, upgradeClickListener.itCode, upgradeClickListener.token, upgradeClickListener.newMac, upgradeClickListener.wk, upgradeClickListener.newMacCopy, upgradeClickListener.deviceId, upgradeClickListener.cryptoUtil);
    }
}
