/*
 * Keeps the InputOutgo form's image indicator in step with its attachment list, running on the
 * looper of the thread that created it. Each message carries an image index boxed as an Integer in
 * obj, and the indicator, when present, gets the current imageCount and that index. Unknown
 * message codes go to the base Handler.
 */
package com.lanrovan.takepic;

import android.os.Handler;
import android.os.Message;

import com.lanrovan.data.ImageRecord;

final class InputOutgoHandler extends Handler {
    private InputOutgo outgo;

    InputOutgoHandler(InputOutgo outgo) {
        super();
        this.outgo = outgo;
    }

    @Override
    public final void handleMessage(Message msg) {
        Integer value;
        switch (msg.what) {
        // MSG_SELECT_IMAGE carries the image index in obj. It updates the indicator if present,
        // then handles a missing bitmap.
        case InputOutgo.MSG_SELECT_IMAGE:
            value = (Integer) msg.obj;
            if (outgo.indicator != null) {
                outgo.indicator.setCount(outgo.imageCount);// 设置数量
                outgo.indicator.setCurrentIndex(value.intValue());// 设置图片
            }
            // The attachment list must hold an entry at this index, or get throws. A non-negative
            // storage error resource means the image cannot be fetched, so the user sees that
            // message; a negative one means storage is usable and the download is requested.
            if (((ImageRecord) outgo.attachments.get(value.intValue())).getBitmap() == null) {
                int res = AppUtil.getStorageErrorResId();
                if (res >= 0) {
                    outgo.toast.setText(res);
                    outgo.toast.show();
                } else {
                    outgo.ensureImageDownloaded(value.intValue());
                }
            }
            break;
        case InputOutgo.MSG_REMOVE_IMAGE:
            value = (Integer) msg.obj;
            if (outgo.indicator != null) {
                // Only MSG_REMOVE_IMAGE clamps a negative index to 0, e.g. -1 shows image 0.
                if (value.intValue() < 0)
                    value = Integer.valueOf(0);
                outgo.indicator.setCount(outgo.imageCount);// 设置数量
                outgo.indicator.setCurrentIndex(value.intValue());// 设置图片
            }
            break;
        default:
            super.handleMessage(msg);
            break;
        }
    }
}
