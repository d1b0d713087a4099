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
    public final void onItemClick(AdapterView adapterView, View view, int position, long id) {
        // List position 0 maps to no item, and position n opens items[n - 1]. Out-of-range
        // positions are ignored.
        int index = position - 1;
        if (index >= 0 && index <= this.owner.items.size() - 1) {
            SyncState item = this.owner.items.get(index);
            Intent intent = new Intent(this.owner.activity, InputOutgo.class);
            intent.putExtra("Extra_IsInputOutgo", false);
            // Opens the editor rather than a new entry, passing the item's record id. The
            // result comes back with request code 44.
            intent.putExtra("Extra_Id", item.id);
            this.owner.activity.startActivityForResult(intent, 44);
        }
    }
}
