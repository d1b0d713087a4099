/*
 * Reacts when an InputOutgo background task finishes. A failed result, or one with code 161 or
 * 159, shows its note as a toast on the UI thread. A successful result reselects the expected
 * gallery index, but only if the gallery still shows that index.
 */
package com.lanrovan.takepic;

import com.lanrovan.sync.BaseTask;
import com.lanrovan.sync.ResultInfo;
import com.lanrovan.sync.TaskListener;

final class OutgoRequestCallback implements TaskListener {
    final InputOutgo outgo;
    private int expectedIndex;

    OutgoRequestCallback(InputOutgo inputOutgo, int expectedIndex) {
        this.outgo = inputOutgo;
        this.expectedIndex = expectedIndex;
    }

    @Override
    public final void onStart(BaseTask baseTask) {
    }

    @Override
    public final boolean onFinish(BaseTask baseTask, ResultInfo resultInfo) {
        if (resultInfo != null) {
            if (!resultInfo.success || resultInfo.code == 161 || resultInfo.code == 159) {
                this.outgo.runOnUiThread(new ShowToastTask(this, resultInfo.note));
                return true;
            }
        }
        // A null result skips both branches; onFinish returns true in every case.
        if (resultInfo != null && resultInfo.success && this.outgo.gallery.getCurrentIndex() == this.expectedIndex) {
            this.outgo.gallery.selectIndex(this.expectedIndex);
        }
        return true;
    }
}
