/*
 * Callback through which a calculator view reports being shown, each value change, and being
 * hidden.
 */
package com.lanrovan.takepic;

public interface CalculatorCallback {
	void onShown();
	void onValueChanged(double value);
	void onHidden();
}
