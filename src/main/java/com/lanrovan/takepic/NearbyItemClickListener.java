package com.lanrovan.takepic;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.lanrovan.data.TradeTarget;

import java.util.Hashtable;

final class NearbyItemClickListener implements AdapterView.OnItemClickListener {
	private ChooseTargetNearBy owner;

	NearbyItemClickListener(ChooseTargetNearBy nearBy) {
		owner = nearBy;
	}

	@Override
	public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// A position past the last item is the load-more row: advance the page and fetch, with no
		// selection. Search is disabled while a page loads; a tap then starts no second load.
		if (owner.hasMore && position >= owner.items.size()) {	// has more page info
			if (owner.searchButton.isEnabled()) {
				owner.page++;
				new NearbyLoadMoreTask(owner).execute();
			}
			return;
		}

		@SuppressWarnings("unchecked")
		Hashtable<String, String> ht = owner.items.get(position);
		if (ht == null) {
			return;
		}

		int messageId = -1;
		try {
			// A missing or non-numeric lat, lon or source throws here; the finally block then
			// shows nothing, since messageId is still -1.
			String name = ht.get("name");
			TradeTarget target = new TradeTarget();
			target.setLatitude(Double.parseDouble(ht.get("lat")));
			target.setLongitude(Double.parseDouble(ht.get("lon")));
			target.setSourceId(ht.get("sourceid"));
			target.setSource(Integer.parseInt(ht.get("source")));
			// names are stored with at most 60 characters
			if (name != null && name.length() > 60) {
				name = name.substring(0, 60);
			}

			// reuse a target of the same name if there is one
			TradeTarget existing = TradeTarget.findTargetByName(name);
			if (existing == null) {
				target.setName(name == null ? "" : name);
			} else {
				// An existing target is overwritten only if it has no source at all or comes from
				// the same source; otherwise it is reused unchanged.
				if ((existing.getSourceId() == null || existing.getSourceId().equals("")) && existing.getSource() == 0L
						|| existing.getSource() == target.getSource()) {
					existing.setLatitude(target.getLatitude());
					existing.setLongitude(target.getLongitude());
					existing.setSourceId(target.getSourceId());
					existing.setSource(target.getSource());
					existing.setName(name == null ? "" : name);
				}
				target = existing;
			}
			// Saving enables the target, so picking a deleted target restores it, and marks it for upload.
			target.setEnabled(true);
			target.setEnable(false);
			target.save();
			messageId = R.string.txtSaveSuccess;

			// Only a saved target with a positive id is returned, with RESULT_OK.
			long targetId = target.getRecordId();
			if (targetId > 0L) {
				Intent intent = owner.getIntent();
				intent.putExtra("Target_ID", targetId);
				intent.putExtra("ret_id", targetId);
				owner.setResult(Activity.RESULT_OK, intent);
				owner.finish();
			}
		} finally {
			if (messageId != -1) {
				AppUtil.playAnimationByResId(owner, null, -1, null, messageId);
			}
		}
	}
}
