/*
 * Handles the confirm dialog of the InputOutgo screen, working directly on that screen's outgo and
 * attachments fields.
 */
package com.lanrovan.takepic;

import android.content.DialogInterface;

import com.lanrovan.data.TradeTarget;

/**
 * Positive saves the outgo and closes the screen as edited. Negative closes the screen. Other
 * buttons do nothing.
 */
final class OutgoConfirmListener implements DialogInterface.OnClickListener {
    private InputOutgo activity;

    OutgoConfirmListener(InputOutgo outgo) {
        activity = outgo;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            // Without an outgo record, the positive button does nothing.
            if (activity.outgo == null)
                return;

            activity.outgo.setAttachments(activity.attachments);
            // Only a new record (id 0 or less) takes the current location from MyApp; an edited
            // record keeps its stored coordinates.
            if (activity.outgo.getRecordId() <= 0) {// 保存用户实际的坐标
                activity.outgo.setLatitude(MyApp.latitude);
                activity.outgo.setLongitude(MyApp.longitude);
                TradeTarget target = TradeTarget.findTargetByName(TradeTarget.nameOf(activity.outgo.getTargetId()));
                if (target != null) {
                    // 经纬度信息为0时记录经纬度
                    if (target.getLatitude() == 0 && target.getLongitude() == 0) {
                        target.setLatitude(MyApp.latitude);
                        target.setLongitude(MyApp.longitude);
                        target.setEnable(false);
                        target.save();
                    }
                }
            }

            activity.outgo.setAttachments(activity.attachments);
            activity.outgo.setEnable(false);
            activity.outgo.save();

            // Sync is requested before the screen closes with result 1.
            activity.syncIfLoggedIn();
            activity.finishWithResult(1);
        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
            activity.finish();
        }
    }
}
