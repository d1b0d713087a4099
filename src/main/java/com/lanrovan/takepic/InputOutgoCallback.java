package com.lanrovan.takepic;

import com.lanrovan.data.DataRecord;

final class InputOutgoCallback implements CalculatorCallback {

    private InputOutgo outgo;

    InputOutgoCallback(InputOutgo outgo) {
        this.outgo = outgo;
    }

    /**
     * The form makes room for the calculator while it is shown.
     */
    @Override
    public final void onShown() {
        InputOutgo.onPopupShown(outgo);
    }

    @Override
    public final void onValueChanged(double amount) {
        // The shown text and the stored cents amount both come from the same value.
        String value = DataRecord.formatDouble(amount, 2);
        outgo.outgo.setMoney(DataRecord.toCents(amount));
        outgo.outgoMoneyText.setText(value);
    }

    @Override
    public final void onHidden() {
        // The popup reference is cleared before the room is given back, so other code sees no
        // open popup.
        outgo.popup = null;
        InputOutgo.onPopupDismissed(outgo);
    }

}
