/*
 * Provides the shared add, edit and delete screen for named records; a subclass picks the record
 * and calls setRecord before initViews, which reads it to fill and lock the name field. The save
 * and delete buttons lead to save, which validates the name, checks it against other records, and
 * then saves directly, reuses a disabled record with the same name, or starts a background sync
 * task. onSyncFinished receives that task's result. The flow ends in finishWithResult, which
 * returns the record id to the caller. The field nameCheckPending carries the outcome of the
 * duplicate check from the alert branches to the rename step within one save call.
 */
package com.lanrovan.takepic;

import android.content.DialogInterface;
import android.content.Intent;
import android.text.InputFilter;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanrovan.sync.SyncManager;
import com.lanrovan.sync.ResultInfo;

import java.util.Map;

public abstract class InputBasicItem extends LanrovanActivity
{
    protected EditText nameEditText = null;

    /**
     * Cleared by save when another record already uses the name, so that call does not rename the
     * record; save sets it back to true before it returns.
     */
    private boolean nameCheckPending = true;

    /**
     * The animation object returned by AppUtil is kept and passed back on the next shake, so
     * repeated alerts reuse it.
     */
    private Animation shakeAnimation;

    /**
     * Shared record being edited; subclasses set it through setRecord, and initViews, save and
     * finishWithResult need it to be non-null.
     */
    com.lanrovan.data.NamedRecord record;

    /**
     * Kept as a field so the confirm listener is built once, when the activity object is created.
     */
    DialogInterface.OnClickListener dialogClickListener =
        new InputBasicItemConfirmListener(this);

    protected View progressBar;

    protected Button deleteButton;

    /**
     * Copies stored fields of the row with this id into the subclass's current record; save calls
     * it when an unsaved record takes over a disabled row that has the same name.
     */
    protected abstract void loadItem(long itemId);

    protected final void setRecord(com.lanrovan.data.NamedRecord r)
    {
        record = r;
    }

    /**
     * 校验名称是否合法
     * @param tv 输入框
     * @return 合法则返回名称字符串，不合法返回null，并弹出提示
     */
    private String validateName(TextView tv)
    {
        // A null field is treated like an invalid name, but no alert is shown.
        if (tv == null) {
            return null;
        }
        String name = null;
        int msgRes = -1;
        EditText et = null;
        try {
            // The shake needs an EditText; for another TextView, et stays null and the message is
            // still passed to AppUtil.
            if (EditText.class.isInstance(tv)) {
                et = (EditText) tv;
            }
            name = tv.getText().toString();
            // A blank or whitespace-only name clears the field, so leftover spaces are not kept;
            // the finally block still shows the alert because msgRes is already set.
            if ((name == null) || (name.trim().length() <= 0)) {
                msgRes = R.string.txtEmptyName;
                tv.setText("");
                return null;
            }
            // Length is checked after trimming, so "  abc  " becomes "abc" (3 chars) and passes,
            // while any 21-character trimmed name is rejected.
            name = name.trim();
            if (20 < name.length()) {
                msgRes = R.string.txtNameExceedLimit;
                return null;
            }
            // The duplicate rule belongs to the record class; a match gives null and the
            // name-exists alert.
            if (record.isNameDuplicate(name)) {
                msgRes = R.string.txtNameExist;
                name = null;
                return null;
            }
        } finally {
            // Each early return above goes through this block, so one place plays the shake with
            // whichever message was chosen.
            if (msgRes != -1) {
                shakeAnimation = AppUtil.playAnimationByResId(this,
                        shakeAnimation,
                        R.anim.shake,
                        et,
                        msgRes);
            }
        }
        return name;
    }

    /**
     * 同步结束后，隐藏进度条并提示结果
     */
    static void onSyncFinished(InputBasicItem item, ResultInfo result)
    {
        // Static and given the activity, so the sync callback can report back; the progress bar is
        // hidden first on both success and failure.
        if (item.progressBar != null) {
            item.progressBar.setVisibility(View.GONE);
        }
        if ((result != null) && result.success) {
            AppUtil.showOkDialog(item,
                    item.getString(R.string.txtAlertTitleInfo),
                    item.getResources().getString(R.string.txtSucceedPrompt),
                    new InputBasicItemResetListener(item));
        }
        else {
            // A null result is still reported as an error dialog with fixed text instead of a
            // missing note.
            String msg = (result == null) ? "null result!" : result.note;
            AppUtil.showOkDialog(item,
                    item.getString(R.string.txtAlertTitleError),
                    msg,
                    new InputBasicItemDismissListener(item));
        }
    }

    /**
     * 显示重名提示
     */
    private void showNameExistAlert(boolean needFocused, View tv, String name)
    {
        // With needFocused, the shake targets the field with the plain name-exists message;
        // otherwise the message text is formatted with the name of the other record.
        if (needFocused) {
            shakeAnimation = AppUtil.playAnimationByResId(this,
                    shakeAnimation,
                    R.anim.shake,
                    tv,
                    R.string.txtNameExist);
        }
        else {
            shakeAnimation = AppUtil.playAnimationAndToast(shakeAnimation,
                    R.anim.shake,
                    tv,
                    getResources().getString(R.string.txtNameExistDel, name));
        }
    }

    /**
     * 删除或保存当前项
     * @param delete true 时删除（或停用）该项，否则校验名称后保存
     */
    protected void save(boolean delete)
    {
        // Deleting skips name validation; a save goes on only when validateName returns a
        // non-empty trimmed name.
        boolean doSave = delete;
        if (!doSave) {
            String name = validateName(nameEditText);
            doSave = ((name != null) && (name.trim().length() > 0));
            if (doSave) {
                record.setName(name);
            }
        }
        if (doSave == false) {
            return;
        }
        Lanrovan365.resetFlag = 1;
        record.setEnable(false);
        // A record whose exists() check is false is only marked disabled and saved when it has a
        // non-empty uuid, and a record whose exists() check is true is always disabled and saved;
        // only the case with no uuid removes the row.
        if (delete) {
            if (record.exists() == false) {
                if ((record.getUuid() != null) && (record.getUuid().length() > 0)){
                    record.setEnabled(false);
                    record.save();
                }
                else {
                    record.delete();
                }
                finishWithResult();
            }
            else {
                record.setEnabled(false);
                record.save();
                finishWithResult();
            }
        }
        else {
            Map<String, String> rec = null;
            // Validation runs again here to get the trimmed name used for the lookup; findByName
            // gives a map with "id", "enable" and "name" keys, or null.
            String name = validateName(nameEditText);
            if ((name != null) && (name.length() > 0)) {
                rec = record.findByName(name);
                long recId = record.getRecordId();
                // Only a different record with the same name counts; a match on this record's own
                // id is not a conflict.
                if ((rec != null)
                        && (recId != Long.parseLong(rec.get("id")))) {
                    // When editing, any other record with the name blocks the rename: an enabled
                    // one shows the plain alert, and a disabled one shows its name in the alert.
                    if (recId > 0) {
                        if (rec.get("enable").equals("1")) {
                            showNameExistAlert(true, nameEditText, null);
                            nameCheckPending = false;
                        }
                        else {
                            showNameExistAlert(false, nameEditText, rec.get("name"));
                            nameCheckPending = false;
                        }
                    }
                    else {
                        // A new record is blocked only by an enabled match; a disabled match is
                        // reused further down.
                        if (rec.get("enable").equals("1")) {
                            showNameExistAlert(true, nameEditText, null);
                            nameCheckPending = false;
                        }
                    }
                }
                if (nameCheckPending) {
                    record.setName(name);
                }
            }
            // Reset here so the next save call starts with the check open again.
            nameCheckPending = true;
            // Saved record: rec equal to this record's own id means the name matches itself, so it
            // saves and finishes; a different id means the alert was shown and nothing more
            // happens.
            if (record.getRecordId() > 0) {
                if (rec != null) {
                    if (Long.parseLong(rec.get("id"))
                            == record.getRecordId()) {
                        record.save();
                        finishWithResult();
                    }
                }
                else {
                    if (progressBar != null) {
                        AppUtil.hideKeyboard(this, nameEditText);
                        progressBar.setVisibility(View.VISIBLE); // show progress bar
                    }
                    SyncManager sm = SyncManager.getInstance();
                    if (sm.isRunning()) {
                        sm.addListener(new InputBasicItemRefreshCallback(this));
                    }
                    else {
                        if (record.getUuid().length() > 0) {
                            startSyncTask();
                        }
                        else {
                            record.save();
                            finishWithResult();
                        }
                    }
                }
            }
            else {
                // New record: a free name saves a new row, and a disabled match turns this object
                // into that row (loadItem, then its id, then enabled) so no second row with the
                // name is created; an enabled match leaves the alert shown.
                if (rec == null) {
                    record.save();
                    finishWithResult();
                }
                else if (rec.get("enable").equals("0")) { // 复用未启用的同名项
                    long recordId = Long.parseLong(rec.get("id"));
                    loadItem(recordId); // load the exist item.
                    record.setRecordId(recordId);
                    record.setEnabled(true);
                    record.save();
                    finishWithResult();
                }
            }
        }
    }

    protected abstract InputFilter[] getInputFilters();

    /**
     * Needs record already set and, for the delete listener, deleteButton already found by the
     * subclass; the OK button is relabelled as save.
     */
    protected final void initViews()
    {
        Button btnBack = (Button) findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new InputBasicItemCloseListener(this));
        Button rightBtn = (Button) findViewById(R.id.btnOK);
        rightBtn.setText(R.string.txtSave);
        rightBtn.setOnClickListener(new InputBasicItemCancelListener(this));
        ImageView clearBtn = (ImageView) findViewById(R.id.btnClean);
        clearBtn.setOnClickListener(new InputBasicItemClearListener(this));
        nameEditText = (EditText) findViewById(R.id.etName);
        if (nameEditText != null) {
            nameEditText.setFilters(getInputFilters());
            nameEditText.setText(record.getName());
            int txtHint = R.string.txtNotAllowEdit;
            if (record instanceof com.lanrovan.data.TradeTarget) {
                txtHint = R.string.txtTargetHint;
            }
            // Default records, and trade targets whose source is above 0, are read-only: the hint
            // shows, the field is locked, and clear and save are hidden so save cannot be started
            // from here.
            if ((record.isDefault())
                    || ((record instanceof com.lanrovan.data.TradeTarget)
                            && (((com.lanrovan.data.TradeTarget) record).getSource() > 0))) {
                TextView tvDefault = (TextView) findViewById(R.id.tvDefaultHint);
                tvDefault.setVisibility(View.VISIBLE);
                tvDefault.setHint(txtHint);
                nameEditText.setEnabled(false);
                nameEditText.setFocusable(false);
                clearBtn.setVisibility(View.GONE);
                rightBtn.setVisibility(View.GONE);
            }
        }
        if (deleteButton != null) {
            deleteButton.setOnClickListener(new InputBasicItemDeleteListener(this));
        }
    }

    final void startSyncTask()
    {
        new InputBasicItemSaveTask(this).execute();
    }

    /**
     * 返回结果并退出界面
     */
    final void finishWithResult()
    {
        // The launching intent is reused as the result; "ret_id" is added only when the record has
        // a positive id.
        Intent intentData = getIntent();
        if (record.getRecordId() > 0) {
            intentData.putExtra("ret_id", record.getRecordId());
        }
        setResult(RESULT_OK, intentData);
        finish();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
            final Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

}
