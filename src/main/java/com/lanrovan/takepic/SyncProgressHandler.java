/*
 * Updates a sync progress notification from handler messages whose arg1 is the percent done.
 */
package com.lanrovan.takepic;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

final class SyncProgressHandler extends Handler {
	private Notification notification;
	private Context context;
	private NotificationManager notificationManager;

	SyncProgressHandler(Notification note, Context ctx, NotificationManager mgr) {
		notification = note;
		context = ctx;
		notificationManager = mgr;
	}

    @Override
    public final void handleMessage(Message msg) {
        if (msg == null) {
        	return;
        }
        // The bar's maximum is 100, and the text puts the percent into txtSyncProgress.
        notification.contentView.setProgressBar(R.id.pb, 100, msg.arg1, false);
        notification.contentView.setTextViewText(R.id.tv, context.getString(R.string.txtSyncProgress, msg.arg1));
        // Values 1 to 99 post or update the notification, 0 or less only updates its views, and
        // 100 or more removes it; for example arg1 50 shows it half full and arg1 100 cancels it.
        // The id R.string.txtSyncing is shared by notify and cancel.
        if (msg.arg1 > 0 && msg.arg1 < 100) {
        	// display notification
			notificationManager.notify(R.string.txtSyncing, notification);
        }
        if (msg.arg1 >= 100) {
        	// remove notification
        	notificationManager.cancel(R.string.txtSyncing);
        }

        super.handleMessage(msg);
    }
}
