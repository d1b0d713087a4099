/*
 * Edits trade-target names through the shared name screen in the base class, adding location data.
 * onCreate loads or creates the target from the "Record_Id" extra, sets it as the record, builds
 * the views and starts location tasks. save fills coordinates stored in MyApp before the base save
 * runs.
 */
package com.lanrovan.takepic;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lanrovan.data.TradeTarget;

/**
 * 交易对象名称维护
 *
 */
public class InputTradeTarget extends InputBasicItem
{
    private TradeTarget target;

    @Override
    protected final void loadItem(long targetId)
    {
        TradeTarget item = TradeTarget.findById(targetId);
        target.setOrderNo(item.getOrderNo());
        target.setUuid(item.getUuid());
        target.setSource(item.getSource());
        target.setSourceId(item.getSourceId());
    }

    @Override
    protected final void save(boolean delete)
    {
        // Only a target with no position yet (both coordinates 0) gets the app's current
        // coordinates; a stored position is kept.
        if ((target.getLatitude() == 0) && (target.getLongitude() == 0)) {
            target.setLatitude(MyApp.latitude);
            target.setLongitude(MyApp.longitude);
        }
        super.save(delete);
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
        TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
        Intent intentData = getIntent();

        long tradeTargetId = intentData.getLongExtra("Record_Id", -1);
        progressBar = findViewById(R.id.progressBar);
        deleteButton = (Button) findViewById(R.id.btnDelete);
        if (tradeTargetId > 0) {
            tvTitle.setText(R.string.txtEditTarget);
            deleteButton.setVisibility(View.VISIBLE);
            target = TradeTarget.findById(tradeTargetId);
        }
        else {
            tvTitle.setText(R.string.txtAddTarget);
            target = new TradeTarget();
        }
        // The record must be set before initViews, which reads its name and source.
        setRecord(target);
        initViews();
        LocationUtil.buildTasks(this, 256, null).start();
    }
}
