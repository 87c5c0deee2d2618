package com.sothree.slidinguppanel;

import java.util.HashMap;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the sliding-up panel library, which no registry serves in the form the app calls.
 * The first child fills the layout; the second, the panel, slides up over it from the bottom and
 * is hidden, collapsed (a strip at the bottom), anchored (at the anchor point) or expanded. Each
 * change of state calls the PanelSlideListener. A tap on the panel's top strip that no child takes
 * expands a collapsed panel and collapses an open one.
 */
public class SlidingUpPanelLayout extends ViewGroup {

	public interface PanelSlideListener {
		void onPanelSlide(View panel, float slideOffset);
		void onPanelCollapsed(View panel);
		void onPanelExpanded(View panel);
		void onPanelAnchored(View panel);
		void onPanelHidden(View panel);
	}

	private enum State { EXPANDED, COLLAPSED, ANCHORED, HIDDEN }

	private static final int COLLAPSED_HEIGHT_DP = 68;

	private State state = State.COLLAPSED;
	private float anchorPoint = 1f;
	private boolean dragViewTouchEvents;
	private PanelSlideListener listener;
	private final HashMap<String, Boolean> changeState = new HashMap<String, Boolean>();
	private final int collapsedHeight;
	private float downY;

	public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		collapsedHeight = (int) (COLLAPSED_HEIGHT_DP * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public void setAnchorPoint(float anchorPoint) {
		this.anchorPoint = anchorPoint;
	}

	/**
	 * The flag is kept but read nowhere; in the library it lets the drag view's children take
	 * their own touches and clicks.
	 */
	public void setEnableDragViewTouchEvents(boolean enabled) {
		dragViewTouchEvents = enabled;
	}

	public void setPanelSlideListener(PanelSlideListener listener) {
		this.listener = listener;
	}

	/** Records what the panel is showing ("audio", "tour", "panelColapsed"). */
	public void setChangeState(String key, boolean on) {
		changeState.put(key, on);
	}

	public void showPanel() {
		if (state == State.HIDDEN) moveTo(anchorPoint < 1f ? State.ANCHORED : State.EXPANDED);
	}

	public void hidePanel() {
		moveTo(State.HIDDEN);
	}

	/** Brings the panel, hidden or open, down or up to its collapsed strip. */
	public boolean collapsePanel() {
		moveTo(State.COLLAPSED);
		return true;
	}

	public boolean isPanelCollapsed() {
		return state == State.COLLAPSED;
	}

	public boolean isPanelExpanded() {
		return state == State.EXPANDED;
	}

	private View panel() {
		return getChildCount() > 1 ? getChildAt(1) : null;
	}

	/**
	 * Jumps at once with a single onPanelSlide; the library animates the slide and reports each
	 * step of it.
	 */
	private void moveTo(State next) {
		if (state == next) return;
		state = next;
		View panel = panel();
		if (panel != null) panel.setVisibility(next == State.HIDDEN ? View.GONE : View.VISIBLE);
		requestLayout();
		if (listener == null) return;
		listener.onPanelSlide(panel, offset());
		switch (next) {
			case EXPANDED: listener.onPanelExpanded(panel); break;
			case COLLAPSED: listener.onPanelCollapsed(panel); break;
			case ANCHORED: listener.onPanelAnchored(panel); break;
			case HIDDEN: listener.onPanelHidden(panel); break;
		}
	}

	/** 0 collapsed, 1 expanded, negative when hidden. */
	private float offset() {
		switch (state) {
			case EXPANDED: return 1f;
			case ANCHORED: return anchorPoint;
			case HIDDEN: return -1f;
			default: return 0f;
		}
	}

	private int panelTop(int height) {
		switch (state) {
			case EXPANDED: return 0;
			case ANCHORED: return (int) (height * (1f - anchorPoint));
			case HIDDEN: return height;
			default: return height - collapsedHeight;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		View panel = panel();
		if (panel == null || state == State.HIDDEN) return false;
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			downY = ev.getY();
			return ev.getY() >= panel.getTop() && ev.getY() <= panel.getTop() + collapsedHeight;
		}
		if (ev.getAction() == MotionEvent.ACTION_UP && Math.abs(ev.getY() - downY) < collapsedHeight) {
			if (state == State.COLLAPSED) moveTo(anchorPoint < 1f ? State.ANCHORED : State.EXPANDED);
			else moveTo(State.COLLAPSED);
			return true;
		}
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int height = b - t;
		if (getChildCount() > 0) getChildAt(0).layout(0, 0, width, height);
		View panel = panel();
		if (panel != null) {
			int top = panelTop(height);
			panel.layout(0, top, width, top + height);
		}
	}
}
