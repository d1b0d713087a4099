package com.lanrovan.takepic;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

final class OutgoItemClickListener implements AdapterView.OnItemClickListener {
    private MonthlyDetailTab owner;

    OutgoItemClickListener(MonthlyDetailTab monthlyDetailTab) {
        this.owner = monthlyDetailTab;
    }

    @Override
    public final void onItemClick(AdapterView adapterView, View view, int i, long j) {
        // List position 0 maps to no item, and position n opens items[n - 1]. Out-of-range
        // positions are ignored.
        int i2 = i - 1;
        if (i2 >= 0 && i2 <= this.owner.items.size() - 1) {
            SyncState syncState = (SyncState) this.owner.items.get(i2);
            Intent intent = new Intent(this.owner.activity, InputOutgo.class);
            intent.putExtra("Extra_IsInputOutgo", false);
            // Opens the editor rather than a new entry, passing the item's count as the id. The
            // result comes back with request code 44.
            intent.putExtra("Extra_Id", syncState.count);
            this.owner.activity.startActivityForResult(intent, 44);
        }
    }
}
