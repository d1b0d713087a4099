/*
 * Type popup callbacks for the outgo input screen. A selected sub type id is stored on the record,
 * and both type labels are refreshed.
 */
package com.lanrovan.takepic;

// 支出分类改变处理程序
final class OutgoTypeListener implements OutgoListener {
	
	private InputOutgo outgo;
	
	OutgoTypeListener(InputOutgo aOutgo) {
		outgo = aOutgo;
	}
	
	// 支出分类弹出
	@Override
	public final void onShown() {
		InputOutgo.onPopupShown(outgo);
	}
	
	// 选中后的处理
	@Override
	public final void onTypeSelected(long aId) {
		outgo.outgo.setSubTypeId(aId);
		// The main type is the sub type id divided by 10000 with long division. For example, 30512
		// gives main type 3.
		AppUtil.setNameText("TBL_OUTGOMAINTYPEINFO", (aId / 10000), outgo.mainTypeText);
		AppUtil.setNameText("TBL_OUTGOSUBTYPEINFO", aId, outgo.subTypeText);
	}
	
	// 菜单关闭后的处理
	@Override
	public final void onDismissed() {
		// The popup reference is cleared before onPopupDismissed runs.
		outgo.popup = null;
		InputOutgo.onPopupDismissed(outgo);
	}
}
