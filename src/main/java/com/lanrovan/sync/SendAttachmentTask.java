/*
 * Uploads attachments that are still pending. doWork loads attachments with UPDATESTATUS 0 whose
 * outgo row has a nonzero UPDATESTATUS, keeps the ones that have a file path, and then alternately
 * starts an upload task and a response task until the list is empty or a start fails. onStart
 * moves a batch from the list into the upload task and records the batch's ids in attids. onFinish
 * for the response task then marks those ids as uploaded. The attachments list and attids are
 * shared state between these callbacks.
 */
package com.lanrovan.sync;

import android.database.Cursor;
import android.util.Log;

import com.lanrovan.FrameManager;
import com.lanrovan.data.Attachment;
import com.lanrovan.util.NetworkUtil;

import java.util.ArrayList;

public final class SendAttachmentTask extends BaseTask implements TaskListener {
    private ArrayList attachments = new ArrayList();

    private TransferUploadTask upload;

    /**
     * Built as "(4,7" for ids 4 and 7 by onStart; onFinish closes it to "(4,7)" for the SQL IN
     * clause.
     */
    private StringBuffer attids = new StringBuffer(20);

    @Override
    public final boolean onFinish(BaseTask task, ResultInfo result) {
        boolean success = true;
        // A null task counts as a failure.
        if (task == null) {
            success = false;
        } else {
            success = result.success;
            if (success) {
                if (task instanceof XmlResponseTask) {
                    // Nothing is marked when the response failed, its code is nonzero and at most
                    // 10000 (negatives included), or no ids were collected; attids is then left as
                    // it is and true is returned.
                    if (!result.success
                            || (result.code != 0 && result.code <= 10000)
                            || attids.length() <= 0) {
                        return true;
                    }
                    attids.append(")");
                    String sql = String.format(
                            "UPDATE TBL_ATTACHMENTS SET UPDATESTATUS = 1 WHERE ID IN %s",
                            attids);
                    // Cleared before the update runs, so the next batch starts again with "(".
                    attids.delete(0, attids.length());
                    FrameManager.getInstance().getDatabase().execSQL(sql);
                }
            }
        }
        return success;
    }

    @Override
    public final void onStart(BaseTask task) {
        if (task instanceof TransferUploadTask) {
            // Batch size is 10 attachments per upload on Wi-Fi and 1 otherwise.
            int count = NetworkUtil.isWifiConnected() ? 10 : 1;
            TransferUploadTask uploadTask = (TransferUploadTask) task;
            // Items are taken from the front of the list and removed, so each attachment goes into
            // one batch; the doWork loop ends once this drains the list.
            uploadTask.getAttachments().clear();
            while (attachments.size() > 0) {
                Attachment att = (Attachment) attachments.get(0);
                uploadTask.getAttachments().add(att);
                attids.append(attids.length() > 0 ? "," : "(");
                attids.append(att.getRecordId());
                attachments.remove(0);
                // For example, with 12 pending attachments on Wi-Fi, the first batch takes 10 and
                // the second takes 2.
                if (uploadTask.getAttachments().size() >= count) {
                    break;
                }
            }
        }
    }

    @Override
    protected final boolean doWork() {
        // Ordered by BIZID so that attachments of the same outgo row fall into the same or
        // adjacent batches.
        Cursor c = FrameManager.getInstance().getDatabase().rawQuery(
                "SELECT A.* FROM TBL_ATTACHMENTS A JOIN TBL_OUTGOINFO B "
                        + "ON A.BIZID = B.ID AND B.UPDATESTATUS <> 0"
                        + " WHERE A.UPDATESTATUS = 0"
                        + " ORDER BY A.BIZID", null);
        attachments.clear();
        long id;
        Attachment att;
        if (c != null && c.moveToFirst()) {
            do {
                id = c.getLong(c.getColumnIndexOrThrow("id"));
                // Each row is reloaded by id, and attachments without a file path are dropped.
                att = Attachment.findById(id);
                if (att == null || att.getFilePath() == null
                        || att.getFilePath().length() == 0) {
                    continue;
                }
                attachments.add(att);
            } while (c.moveToNext());
        }
        if (c != null) {
            c.close();
        }
        if (attachments.size() > 0) {
            // Both tasks are synchronous, write into this task's result and report back to this
            // object.
            upload = new TransferUploadTask(false);
            upload.result = result;
            upload.setListener(this);
            XmlResponseTask respTask = new XmlResponseTask(false);
            upload.setParent(respTask);
            respTask.result = result;
            respTask.setListener(this);
            // Each pass runs one upload and then one response; a failed start sets code -1 only
            // when the current code counts as success, so an earlier error code is kept.
            while (true) {
                if (attachments.size() <= 0) {
                    break;
                }
                if (!upload.start() || !respTask.start()) {
                    if (result.code == 0 || result.code > 10000) {
                        result.code = -1;
                        result.note = "send attachments faild";
                    }
                    break;
                }
            }
            Log
                    .i(
                            "SendAttachmentTask doAction()",
                            String.format(
                                    "errorcode = %d, descrip = %s",
                                    result.code, result.note));
            // Codes above 10000 count as success here, as they do in onFinish.
            return result.code == 0 || result.code > 10000;
        }
        // Having nothing to send counts as success.
        return true;
    }

    @Override
    public final void onCancel() {
        // The cancel is forwarded to the running upload before the base cancel.
        if (upload != null) {
            upload.onCancel();
        }
        super.onCancel();
    }
}
