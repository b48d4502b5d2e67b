/*
 * Each subclass supplies a layout; the constructor inflates it, measures it and works out the
 * offsets that place it next to an anchor view. show displays it and then runs linkUI, init,
 * setData and setActions in that order. Subclasses record an outcome with setResult and close with
 * dismiss; on any dismissal the listener gets the last result, which stays RESULT_CANCELED unless
 * setResult was called.
 */
package eu.braralix.simplytaxi.x_base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;

/*
 * A popup anchored to a view, built on a PopupWindow
 */
public abstract class BasePopup {

	protected PopupWindow popupWindow;

	private int popupXOff;
	private int popupYOff;

	protected ViewHolder views;

	private View anchor;

	private Intent arguments;

	private Intent resultData;
	private int resultCode = Activity.RESULT_CANCELED;

	private OnResultListener onResultListener;

	/*
	 * CTR
	 */

	public BasePopup(View anchor, HorizontalAlignment horizontalAlignment, VerticalAlignment verticalAlignment) {
		this(anchor, horizontalAlignment, verticalAlignment, null, null);
	}

	public BasePopup(View anchor, HorizontalAlignment horizontalAlignment, VerticalAlignment verticalAlignment, Intent intent) {
		this(anchor, horizontalAlignment, verticalAlignment, intent, null);
	}

	public BasePopup(View anchor, HorizontalAlignment horizontalAlignment, VerticalAlignment verticalAlignment, Intent intent,
			OnResultListener onResultListener) {

		this.anchor = anchor;
		this.arguments = intent;

		this.onResultListener = onResultListener;

		View inflatedView = LayoutInflater.from(
				anchor.getContext()).inflate(
				getLayoutResId(),
				(ViewGroup) anchor.getParent(), false);

		// Zero specs mean UNSPECIFIED, so the measured size is the content's natural size. The
		// anchor's width and height are read now, so it must already be laid out or they are 0.
		inflatedView.measure(0, 0);

		// Offsets are relative to the anchor's bottom-left corner, where showAsDropDown places the
		// popup. With an anchor of 100x40 and a popup of 60x30: AlignRight gives x 40, Center
		// gives x 20, and ToLeftOf gives x -60.
		switch (horizontalAlignment) {

		case AlignLeft:
			popupXOff = 0;
			break;

		case AlignRight:
			popupXOff = anchor.getWidth() - inflatedView.getMeasuredWidth();
			break;

		case Center:
			popupXOff = (anchor.getWidth() - inflatedView.getMeasuredWidth()) / 2;
			break;

		case ToLeftOf:
			popupXOff = -inflatedView.getMeasuredWidth();
			break;

		case ToRightOf:
			popupXOff = anchor.getWidth();
			break;
		}

		// With the same sizes: AlignTop gives y -40, so the tops line up; AlignBottom gives y -30,
		// so the bottoms line up; Center gives y -35; Above gives y -70; and Below gives y 0.
		switch (verticalAlignment) {

		case AlignTop:
			popupYOff = -anchor.getHeight();
			break;

		case AlignBottom:
			popupYOff = -inflatedView.getMeasuredHeight();
			break;

		case Center:
			popupYOff = -(anchor.getHeight() + inflatedView.getMeasuredHeight()) / 2;
			break;

		case Above:
			popupYOff = -(anchor.getHeight() + inflatedView.getMeasuredHeight());
			break;

		case Below:
			popupYOff = 0;
			break;
		}

		popupWindow = new PopupWindow(inflatedView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
		// A background drawable is set together with focusable true so that touches outside close
		// the popup.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setAnimationStyle(0);

		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				if (BasePopup.this.onResultListener != null) {
					// Both the result code and the data are read at dismissal time, so setResult
					// must be called before dismiss.
					BasePopup.this.onResultListener.onResult(resultCode, resultData);
				}
			}
		});
	}

	/*
	 * Lifecycle
	 */

	public void show() {

		popupWindow.showAsDropDown(anchor, popupXOff, popupYOff);
		
		// The views are linked after showing, so the hooks always work on the popup's displayed
		// content view.
		linkUI();

		init();

		setData();

		setActions();
	}

	protected void linkUI() {
		views = new ViewHolder(popupWindow.getContentView());
	}

	/*
	 * Called from implementers via callbacks
	 */
	protected Context getContext() {
		return popupWindow.getContentView().getContext();
	}

	protected Intent getArguments() {
		return arguments;
	}
	
	protected void setResult(int code, Intent result) {
		resultCode = code;
		resultData = result;
	}
	
	protected void dismiss() {
		popupWindow.dismiss();
	}
	
	/*
	 * Overidables
	 */
	protected abstract int getLayoutResId();

	protected void init() {
	}

	protected void setData() {
	}

	protected void setActions() {

	}

	/*
	 * Alignment enums
	 */

	protected enum VerticalAlignment {
		AlignTop,
		AlignBottom,
		Center,
		Above,
		Below
	}

	protected enum HorizontalAlignment {
		AlignLeft,
		AlignRight,
		Center,
		ToLeftOf,
		ToRightOf
	}

}
