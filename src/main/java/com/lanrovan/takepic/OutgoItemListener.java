/*
 * Item popup callbacks for the outgo input screen. A chosen item sets the record's target id and
 * the shown name. Start and cancel are forwarded to InputOutgo.
 */
package com.lanrovan.takepic;

// 支出项改变处理程序
final class OutgoItemListener implements OutgoCallback {
	
	private InputOutgo outgo;
	
	OutgoItemListener(InputOutgo aOutgo) {
		outgo = aOutgo;
	}
	
	// 菜单弹出后的处理
	@Override
	public final void onStart() {
		InputOutgo.onPopupShown(outgo);
	}
	
	// 选择后的处理
	@Override
	public final void onItemChosen(int aItemId, String aItemName) {
		outgo.outgo.setTargetId(aItemId);
		outgo.targetView.setText(aItemName);
	}
	
	// 菜单关闭后的处理
	@Override
	public final void onCancel() {
		// The popup reference is cleared before onPopupDismissed runs.
		outgo.popup = null;
		InputOutgo.onPopupDismissed(outgo);
	}
}
