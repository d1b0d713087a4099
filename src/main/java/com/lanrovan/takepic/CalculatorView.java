/*
 * Pop-up calculator keypad that edits a number as text and reports it as a double. Key clicks
 * arrive in onClick, which sends digits and the dot to appendDigit and operators to applyOperator,
 * and handles equals and delete itself. All of these paths share displayText, accumulator,
 * pendingOp and freshInput. Operators and equals run calculate, which applies pendingOp to
 * accumulator and clamps the result to AmountLimits. Editing paths run normalizeDisplay to trim
 * zeros, decimals and length, and every change reaches the callback through notifyValue.
 */
package com.lanrovan.takepic;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.lanrovan.takepic.widget.PopupBase;

/**
 * 简单计算器视图：<br>
 * 数字键追加到displayText；运算符键先执行挂起的运算，结果缓存到accumulator；
 * 等号键执行挂起的运算并将accumulator显示至界面。
*/
public final class CalculatorView extends PopupBase implements View.OnClickListener {
	// 背景容器
	private ViewGroup container = null;
	// 上下文
	private Context context = null;
	// 视图容器
	private LinearLayout rootView = null;
	// 显示窗口内容
	private String displayText = "";
	// 标识是否为新值
	private boolean freshInput = true;
	// 标识是否为动画显示
	private boolean animate;
	// 当前运算符：0无，1加，2减，3乘，4除
	private int pendingOp = 0;
	
	/**
	 * Builds the calculator, seeds accumulator with initValue and shows it. A whole initValue is
	 * shown without a fraction, so 12.0 gives "12" while 12.5 gives "12.5". The layout is chosen
	 * by screen pixels: both sides above 320 get the full layout, both above 240 the HVGA one, and
	 * anything else the QVGA one. For example, 480x800 gets the full layout and 320x480 gets the
	 * HVGA one.
	 */
	public static CalculatorView create(final ViewGroup container
			, final Context context, final double initValue
			, final boolean animate) {
		CalculatorView cv = new CalculatorView();

		cv.context = context;
		cv.container = container;
		cv.animate = animate;
		cv.accumulator = initValue;
		if (cv.accumulator - (long)cv.accumulator == 0)
			cv.displayText = Long.toString((long)cv.accumulator);
		else
			cv.displayText = Double.toString(cv.accumulator);

		LayoutInflater li = (LayoutInflater) cv.context.getSystemService(
			Context.LAYOUT_INFLATER_SERVICE);
		
		DisplayMetrics dm = MyApp.appContext.getResources().getDisplayMetrics();
		if (dm.heightPixels > 240 && dm.widthPixels > 240) {
			if (dm.heightPixels > 320 && dm.widthPixels > 320) 
				cv.rootView = (LinearLayout)li.inflate(
					R.layout.choose_money_view, null);
			else
				cv.rootView = (LinearLayout)li.inflate(
					R.layout.choose_money_view_for_hvga, null);
		} else {
			cv.rootView = (LinearLayout)li.inflate(
				R.layout.choose_money_view_for_qvga, null);
		}
		
		// Every key routes to this view's onClick; delete also gets a long-click listener that
		// clears to zero.
		LinearLayout dot = (LinearLayout)cv.rootView.findViewById(R.id.btnDot); 
		dot.setOnClickListener(cv);
		
		LinearLayout btn0 = (LinearLayout)cv.rootView.findViewById(R.id.btn0); 
		btn0.setOnClickListener(cv);
		LinearLayout btn1 = (LinearLayout)cv.rootView.findViewById(R.id.btn1);
		btn1.setOnClickListener(cv);
		LinearLayout btn2 = (LinearLayout)cv.rootView.findViewById(R.id.btn2);
		btn2.setOnClickListener(cv);
		LinearLayout btn3 = (LinearLayout)cv.rootView.findViewById(R.id.btn3);
		btn3.setOnClickListener(cv);
		
		LinearLayout btn4 = (LinearLayout)cv.rootView.findViewById(R.id.btn4); 
		btn4.setOnClickListener(cv);
		LinearLayout btn5 = (LinearLayout)cv.rootView.findViewById(R.id.btn5);
		btn5.setOnClickListener(cv);
		LinearLayout btn6 = (LinearLayout)cv.rootView.findViewById(R.id.btn6);
		btn6.setOnClickListener(cv);
		
		LinearLayout btn7 = (LinearLayout)cv.rootView.findViewById(R.id.btn7);
		btn7.setOnClickListener(cv);
		LinearLayout btn8 = (LinearLayout)cv.rootView.findViewById(R.id.btn8);
		btn8.setOnClickListener(cv);
		LinearLayout btn9 = (LinearLayout)cv.rootView.findViewById(R.id.btn9);
		btn9.setOnClickListener(cv);

		LinearLayout btnDel =
			(LinearLayout)cv.rootView.findViewById(R.id.btnDel); 
		btnDel.setOnClickListener(cv);
		btnDel.setOnLongClickListener(new CalcClearLongClickListener(cv));
		
		LinearLayout btnPlus =
			(LinearLayout)cv.rootView.findViewById(R.id.btnPlus); 
		btnPlus.setOnClickListener(cv);
		
		LinearLayout btnMinus =
			(LinearLayout)cv.rootView.findViewById(R.id.btnMinus); 
		btnMinus.setOnClickListener(cv);
		
		LinearLayout btnMult =
			(LinearLayout)cv.rootView.findViewById(R.id.btnMult); 
		btnMult.setOnClickListener(cv);
		
		LinearLayout btnDivi =
			(LinearLayout)cv.rootView.findViewById(R.id.btnDivi); 
		btnDivi.setOnClickListener(cv);
		
		LinearLayout btnEqual =
			(LinearLayout)cv.rootView.findViewById(R.id.btnEqual); 
		btnEqual.setOnClickListener(cv);
		
		// show attaches rootView to container, so the returned calculator is already visible.
		cv.show();
		return cv;
	}
	
	/** 将指定的数值更新至界面 */
	private void setDisplayValue(final double value) {
		// String.valueOf keeps a fraction part, so a result of 5 shows as "5.0", unlike the
		// whole-number form used in create.
		displayText = String.valueOf(value);
	}
	
	/**
	 * Handles an operator key (1 add, 2 subtract, 3 multiply, 4 divide). Right after a result or
	 * another operator, freshInput is set, so the key only replaces pendingOp: pressing + then ×
	 * leaves × pending.
	 */
	private void applyOperator(final int operator) {
		if (freshInput || displayText == null || displayText.length() <= 0) {
			pendingOp = operator;
			return;
		}
		
		double nextValue =
			Double.parseDouble(displayText);
		// No operation pending: the typed number becomes the left operand, the display stays, and
		// the next digit starts a new entry.
		if (pendingOp == 0) {
			accumulator = nextValue;
			if (operator != 0) {
				pendingOp = operator;
				freshInput = true;
			}
		} else {
			// Chain step: with 3 + 4 typed, pressing × sets accumulator to 7, shows "7.0" and
			// leaves × pending. When calculate refuses a division by zero, the old operator stays
			// pending.
			boolean executed = calculate(nextValue);
			if (pendingOp != 0) {
				if (executed)
					pendingOp = operator;
				freshInput = true;
				setDisplayValue(accumulator);
				notifyValue();
			}
		}
	}

	/**
	 * With no operator pending, accumulator is zeroed, so a fresh entry discards the previous
	 * result.
	 */
	private void appendDigit(final String digit) {
		if (pendingOp == 0) {
			accumulator = 0;
		}
		// 如果是全新状态显示框应该要清空
		if (freshInput) {
			displayText = "";
			freshInput = false;
		}
		
		// Snapshot used to roll back a key that would push the value beyond AmountLimits.
		String oldDisplayText = new String(displayText);
		// A dot is added only once; a second dot is ignored, and a dot on an empty entry gives
		// "0.".
		if (digit.equals(".")) {
			if (displayText != null && displayText.length() > 0
					&& displayText.indexOf(".") < 0) {
				displayText = displayText + digit;
			} else if (displayText.indexOf(".") >= 0) {
				return;
			} else {
				displayText = "0.";
			}
		} else {
			if (displayText != null && displayText.length() > 0) {
				// A "-" toggles the sign of a nonzero entry, so "12" becomes "-12" and back; on
				// zero or an empty entry it does nothing.
				if (digit.equals("-")) {
					double dValue =
						Double.parseDouble(displayText);
					if (dValue > 0)
						displayText = "-" + displayText;
					else if (dValue < 0)
						displayText = displayText.substring(1);
				} else {
					displayText = displayText + digit;
				}
			} else {
				if (!digit.equals("-"))
					displayText = digit;
			}
		}
		
		// An out-of-range key is undone and returns early, so neither normalizeDisplay nor the
		// callback runs.
		if (displayText.length() > 0) {
			double dValue = Double.parseDouble(displayText);
			if (dValue > AmountLimits.POSITIVE_LIMIT
					|| dValue < AmountLimits.NEGATIVE_LIMIT) {
				displayText = oldDisplayText;
				return;
			}
		}
		normalizeDisplay();
		notifyValue();
	}
	
	/**
	 * Left operand of the pending operation, or the last result; create seeds it with initValue.
	 */
	private double accumulator = 0.0;
	/** 计算最后结果 */
	private boolean calculate(final double nextValue) {
		// Applies pendingOp with nextValue as the right operand. Division by zero reports
		// divideZeroPrompt and returns false with accumulator unchanged, and an unknown code
		// clears pendingOp. A result beyond AmountLimits is clamped to the limit and
		// txtMoneyDecimalsLimit is reported.
		switch (pendingOp) {
		case 1:
			accumulator += nextValue;
			break;
		case 2:
			accumulator -= nextValue;
			break;
		case 3:
			accumulator *= nextValue;
			break;
		case 4:
			if (nextValue == 0) {
				AppUtil.playAnimationByResId(
					context, null, -1, null
					, R.string.divideZeroPrompt);
				return false;
			}
			accumulator /= nextValue;
			break;
		default:
			pendingOp = 0;
			break;
		}
		if (accumulator > AmountLimits.POSITIVE_LIMIT) {
			accumulator = AmountLimits.POSITIVE_LIMIT;
			AppUtil.playAnimationByResId(
				context, null, -1, null
				, R.string.txtMoneyDecimalsLimit);
		} else if (accumulator < AmountLimits.NEGATIVE_LIMIT) {
			accumulator = AmountLimits.NEGATIVE_LIMIT;
			AppUtil.playAnimationByResId(
				context, null, -1, null
				, R.string.txtMoneyDecimalsLimit);
		}
		return true;
	}
	
	/**
	 * Clears to "0" with no operation pending. Because freshInput is false, the next digit appends
	 * to "0" and normalizeDisplay strips the zero: pressing 5 then gives "5".
	 */
	final void reset() {
		accumulator = 0;
		displayText = "0";
		pendingOp = 0;
		freshInput = false;
	}
	
	/**
	 * Also called by CalcClearLongClickListener; it reports the parsed display text, so "0."
	 * reports 0.0.
	 */
	final void notifyValue() {
		if (callback != null)
			callback.onValueChanged(Double.parseDouble(displayText));
	}
	
	/**
	 * Brings displayText into canonical form, and returns false only when it had to reset. Empty
	 * text becomes "0".
	 */
	private boolean normalizeDisplay() {
		if (displayText == null || displayText.length() == 0) {
			displayText = "0";
		}

		/**
		 * 规则：<br>
		 * 1）只允许在开头第一位模拟数字为0，但是小数点为0除外；<br>
		 */
		int dotIndex = displayText.indexOf(".");
		// Drops one leading zero unless it is the zero before a dot: "07" becomes "7", while "0.5"
		// stays.
		if (displayText.length() > 1
				&& displayText.substring(0, 1).equals("0")
				&& (dotIndex < 0 || (dotIndex -1 != 0))) {
			displayText = displayText.substring(1);
		}
		// 大于两位小数的截取
		if (dotIndex > 0 && (displayText.length() - dotIndex) > 2) {
			// Keeps at most two decimals, so "1.239" becomes "1.23".
			displayText =
				displayText.substring(0, dotIndex + 3);
			// A pending operation keeps its first operand in accumulator.
			if (pendingOp == 0)
				accumulator =
					Double.parseDouble(displayText);
		}

		// 总长度大于16位的判断
		if (displayText.length() > 16) {
			// Over 16 characters: when a dot sits at index 16 or earlier, the text is cut to 16
			// characters and a dangling dot is removed. With no dot, or a later one, a shake
			// animation plays and everything resets.
			dotIndex = displayText.indexOf(".");
			if (dotIndex >= 0 && dotIndex <= 16) {
				while (displayText.length() > 16) {
					displayText =
						displayText.substring(0, displayText
							.length()
							- 1);
				}
				if (displayText.length() - 1 == displayText
					.indexOf("."))
					displayText =
						displayText.substring(0, displayText
							.length()
							- 1);
				if (pendingOp == 0)
					accumulator = Double.parseDouble(displayText);
			} else {
				AppUtil.playAnimationByResId(
					context, null, R.anim.shake, null
					, R.string.txtMoneyDecimalsLimit);
				reset();
				return false;
			}
		}
		return true;
	}

	@Override
	public final void show() {
		// Adds rootView at full width and wrapped height. When animate is set, the calFrame panel
		// plays the pop-up animation, and onShown comes only from that animation's end.
		super.show();

		LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		rootView.setLayoutParams(clp);
		container.addView(rootView);
		
		if (animate) {
			LinearLayout layout = (LinearLayout)rootView.findViewById(
					R.id.calFrame);
			Animation loadAnimation =
				AnimationUtils.loadAnimation(context, R.anim.popup_frame);
			loadAnimation.setAnimationListener(
				new CalcAnimationEndListener(this));
			layout.setAnimation(loadAnimation);
		}
	}

	/**
	 * Package-visible so CalcAnimationEndListener can read it; while it is null, nothing is
	 * notified.
	 */
	CalculatorCallback callback = null;
	public final void setCallback(CalculatorCallback callback) {
		this.callback = callback;
	}
	
	@Override
	public final void dismiss(boolean removeFromContainer) {
		// Empties container and gives it RelativeLayout params aligned to the parent's bottom,
		// then reports onHidden.
		super.dismiss(removeFromContainer);

		container.removeAllViews();
		RelativeLayout.LayoutParams clp = new RelativeLayout.LayoutParams(
			RelativeLayout.LayoutParams.FILL_PARENT,
			RelativeLayout.LayoutParams.WRAP_CONTENT);
		clp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		container.setLayoutParams(clp);

		if (callback != null)
			callback.onHidden();
	}

	@Override
	public final int getHeight() {
		if (rootView == null)
			return 0;
		else
			return rootView.getHeight();
	}

	@Override
	public final void onClick(View v) {
		// Digits and the dot go to appendDigit and operators to applyOperator with codes 1 to 4;
		// equals and delete are handled below.
		switch (v.getId()) {
		case R.id.btnPlus:
			applyOperator(1);
			break;
		case R.id.btnMinus:
			applyOperator(2);
			break;
		case R.id.btn1:
			appendDigit("1");
			break;
		case R.id.btn4:
			appendDigit("4");
			break;
		case R.id.btn7:
			appendDigit("7");
			break;
		case R.id.btnMult:
			applyOperator(3);
			break;
		case R.id.btnDivi:
			applyOperator(4);
			break;
		case R.id.btn2:
			appendDigit("2");
			break;
		case R.id.btn5:
			appendDigit("5");
			break;
		case R.id.btn8:
			appendDigit("8");
			break;
		case R.id.btn0:
			appendDigit("0");
			break;
		case R.id.btnDot:
			appendDigit(".");
			break;
		case R.id.btnEqual:
			// Equals pressed right after an operator or a result only drops the pending operation
			// and keeps the display.
			if (freshInput) {
				pendingOp = 0;
				break;
			}
			if (displayText == null || displayText.length() <= 0)
				displayText = "0";
			double nextValue =
				Double.parseDouble(displayText);
			// With an operation pending, equals computes and shows the result, so 3 × 4 = gives
			// "12.0". A refused division by zero keeps the operator pending but still marks the
			// entry fresh. Without a pending operation, equals changes nothing.
			if (pendingOp != 0) {
				if (calculate(nextValue))
					pendingOp = 0;
				freshInput = true;
				setDisplayValue(accumulator);
				notifyValue();
			}
			break;
		case R.id.btn3:
			appendDigit("3");
			break;
		case R.id.btn6:
			appendDigit("6");
			break;
		case R.id.btn9:
			appendDigit("9");
			break;
		case R.id.btnDel:
			if (displayText == null || displayText.length() <= 0)
				break;
			// Delete right after a result or operator clears to "0". Otherwise it drops the last
			// character, or the dot together with the digit before it, and falls back to "0" when
			// nothing would remain: "12.5" becomes "12.", then "1", then "0".
			if (freshInput) {
				reset();
			} else {
			    int length = 1;
			    
			    if (displayText.charAt(displayText.length() - 1)
			    						== '.') {
			        length ++;
			    }
			    
				if (displayText.length() == length) {
					displayText = "0";
				} else {
					displayText = displayText.substring(
							0, displayText.length() - length);
				}
			}
			normalizeDisplay();
			notifyValue();
			break;
		}
	}
}
