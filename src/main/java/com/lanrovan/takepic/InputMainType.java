/*
 * Adds or edits a main type by filling the shared name screen in the base class with a main-type
 * record. onCreate picks edit or add mode from the "Record_Id" extra, then sets the record before
 * initViews, which reads it.
 */
package com.lanrovan.takepic;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * 新增主项/编辑主项，仅编辑主项名称
 *
 */
public class InputMainType extends InputBasicItem
{
    private com.lanrovan.data.OutgoMainType mainType;

    @Override
    protected final void loadItem(long iid)
    {
        com.lanrovan.data.OutgoMainType mt =
            com.lanrovan.data.OutgoMainType.loadById(iid);
        mainType.setDefault(mt.isDefault());
        mainType.setOrderNo(mt.getOrderNo());
        mainType.setUuid(mt.getUuid());
    }

    @Override
    protected final InputFilter[] getInputFilters()
    {
        // A limit of 20 chars, the same as the trimmed-length limit in the base validateName.
        return new InputFilter[] { new InputFilter.LengthFilter(20) };
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.input_name);
        TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
        Intent intentData = getIntent();
        long mainTypeId = intentData.getLongExtra("Record_Id", -1);
        progressBar = findViewById(R.id.progressBar);
        deleteButton = (Button) findViewById(R.id.btnDelete);
        // Only a positive id means edit mode, which loads the stored type and shows delete; the
        // default -1 makes a new type.
        if (mainTypeId > 0) {
            tvTitle.setText(R.string.txtEditMainType);
            deleteButton.setVisibility(View.VISIBLE);
            mainType = com.lanrovan.data.OutgoMainType.loadById(mainTypeId);
        }
        else {
            tvTitle.setText(R.string.txtAddMainType);
            mainType = new com.lanrovan.data.OutgoMainType();
        }
        setRecord(mainType);

        initViews();
    }
}
