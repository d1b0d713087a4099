/*
 * Edits a sub type under a main type through the shared name screen in the base class. onCreate
 * needs a positive "Parent_Record_Id" extra, and "Record_Id" picks between loading an existing sub
 * type and creating one. Either way the parent id is set on the record before setRecord and
 * initViews, so each save carries it.
 */
package com.lanrovan.takepic;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * 明细分项维护
 *
 */
public class InputType extends InputBasicItem
{
    private com.lanrovan.data.OutgoSubType subType;

    private long parentId;

    @Override
    protected final void loadItem(long itemId)
    {
        com.lanrovan.data.OutgoSubType stored =
            com.lanrovan.data.OutgoSubType.loadById(itemId);
        subType.setDefault(stored.isDefault());
        subType.setOrderNo(stored.getOrderNo());
        subType.setUuid(stored.getUuid());
    }

    @Override
    protected final InputFilter[] getInputFilters()
    {
        return new InputFilter[] { new InputFilter.LengthFilter(20) };
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.input_name);
        Intent intentData = getIntent();
        long subTypeId = intentData.getLongExtra("Record_Id", -1);

        parentId = intentData.getLongExtra("Parent_Record_Id", -1);
        // With no valid parent id, a prompt is shown and the screen closes before any view or
        // record is set up.
        if (parentId <= 0) {
            AppUtil.playAnimationByResId(this,
                    null,
                    0,
                    null,
                    R.string.txtInvalidMainTypePrompt);
            finish();
        }
        else {
            progressBar = findViewById(R.id.progressBar);
            TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
            deleteButton = (Button) findViewById(R.id.btnDelete);

            // The title starts as "add" and is replaced only in edit mode.
            tvTitle.setText(R.string.txtAddSubType);
            if (subTypeId > 0) {
                tvTitle.setText(R.string.txtEditSubType2);
                deleteButton.setVisibility(View.VISIBLE);
                subType = com.lanrovan.data.OutgoSubType.loadById(subTypeId);
            }
            else {
                subType = new com.lanrovan.data.OutgoSubType();
            }
            // Set in both branches, so a loaded sub type also takes the parent id from the intent.
            subType.setParentId(parentId);
            setRecord(subType);
            initViews();
        }
    }
}
