/*
 * A horizontal scroll view that passes its scroll changes and measure passes on to one optional
 * listener. Each callback runs after the base class has handled the event, so the listener sees
 * the updated scroll position and the measured size.
 */
package moscow.business.school.adapters;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

public class ShiftDelScrollView extends HorizontalScrollView {
	private OnShiftDelScrollView scrollViewListener = null;
	
	public ShiftDelScrollView(Context context) {
		super(context);
	}
	
	public ShiftDelScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public ShiftDelScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Only one listener is kept. A new one replaces the old one, and null stops the callbacks.
	 */
	public void setScrollViewListener(OnShiftDelScrollView scrollViewListener) {
	this.scrollViewListener = scrollViewListener;
	}
	
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		
	if (scrollViewListener != null) {
		scrollViewListener.onScrollChanged(this, l, t, oldl, oldt);
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
	if (scrollViewListener != null) {
		scrollViewListener.onMeasure(this, widthMeasureSpec, heightMeasureSpec);
		}
	}
	/**
	 * Each method receives the scroll view itself, so one listener can serve several of these
	 * views and tell them apart.
	 */
	public static interface OnShiftDelScrollView {		
		public void onScrollChanged(ShiftDelScrollView scrollView, int l, int t, int oldl, int oldt);	
		public void onMeasure(ShiftDelScrollView shiftDelScrollView, int widthMeasureSpec, int heightMeasureSpec);
	}
}
