package com.lanrovan.takepic;

import android.content.IntentFilter;

import com.lanrovan.sync.BaseTask;

final class NetReceiverStarter extends BaseTask {
    private SplashTask owner;

    NetReceiverStarter(SplashTask splashTask) {
        this.owner = splashTask;
    }

    @Override
    protected final boolean doWork() {
        // Runs the startup check first, then stores a new receiver on the activity and registers
        // it for connectivity changes.
        Lanrovan365.startupCheck(this.owner.owner);
        this.owner.owner.netCheckReceiver = new NetCheckReceiver();
        this.owner.owner.registerReceiver(this.owner.owner.netCheckReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        return true;
    }
}
