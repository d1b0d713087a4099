package com.lanrovan.takepic;

import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.lanrovan.sync.BaseTask;

final class NetReceiverStarter extends BaseTask {
    private SplashTask owner;

    NetReceiverStarter(SplashTask splashTask) {
        this.owner = splashTask;
    }

    @Override
    protected final boolean doWork() {
        // Hides the welcome view first, then stores a new receiver on the activity and registers
        // it for connectivity changes.
        Lanrovan365.hideWelcomeView(this.owner.owner);
        this.owner.owner.netCheckReceiver = new NetCheckReceiver();
        this.owner.owner.registerReceiver(this.owner.owner.netCheckReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        return true;
    }
}
