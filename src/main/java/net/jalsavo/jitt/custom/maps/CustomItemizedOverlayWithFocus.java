/*
 * An osmdroid icon overlay that marks the focused item with a rounded black label holding its
 * title, plus a pointer triangle under the label and the focused marker drawn on top. draw
 * computes the label box (labelRect) and sets annotationVisible. onSingleTapUp reads both to tell
 * a tap on the label from a tap elsewhere: a label tap calls the item gesture listener for the
 * focused item, and any other tap clears focus and passes to the base overlay. Focus is an index
 * into the item list, with Integer.MIN_VALUE meaning none. Sizes are scaled by display density
 * through ctx, which only the Context-taking constructor sets.
 */
package net.jalsavo.jitt.custom.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import java.util.List;

import net.jalsavo.jitt.R;

import org.osmdroid.ResourceProxy;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayItem;

/**
 * 
 * This class allows to create a private Overlay for using in OSMMap
 */
public class CustomItemizedOverlayWithFocus<Item extends OverlayItem> extends ItemizedIconOverlay<Item> {

	private static final String TAG="CustomItemizedOverlayWithFocus";
	
	/**
	 * Public static flag that is true only during the listener call made for a tap on the label,
	 * and false after any other tap.
	 */
	public static boolean START_ACTIVITY=false;
	
	private Context ctx;
	
	/**
	 * Carriage return and line feed, used by chop to remove a trailing CRLF pair as one unit.
	 */
	public final static char CR=(char)13; 
	public final static char LF=(char)10;
	
	/**
	 * Becomes true once draw has painted a label and set labelRect; onSingleTapUp tests labelRect
	 * only while this is true.
	 */
	public Boolean annotationVisible;
	/** Index of the focused item, set to Integer.MIN_VALUE for no focused item. */
	protected int mFocusedItemIndex;
	/**
	 * Screen box of the last label drawn, in the same map-pixel coordinates that onSingleTapUp
	 * converts taps into.
	 */
	private RectF labelRect;
	/**
	 * Label width limit before density scaling; draw multiplies it by the density, and
	 * setScreenWidth replaces it.
	 */
	int LABEL_MAXWIDTH=300;
	
	protected Drawable mMarkerFocusedBase;
	protected final int mMarkerFocusedBackgroundColor;
	private final Point mFocusedScreenCoords = new Point();
	private final Rect mRect = new Rect();
	private final String UNKNOWN = mResourceProxy.getString(ResourceProxy.string.unknown);
	protected final Paint mMarkerBackgroundPaint;
	protected final Paint mDescriptionPaint;
	protected final Paint mTitlePaint;
	
	
	
	/** If true changing the focus will invalidate the MapView. */
	protected boolean mFocusItemsOnTap;

	/**
	 * When no focused marker is given, this uses osmdroid's default focused marker anchored at its
	 * bottom centre, and it starts with no focused item.
	 */
	public CustomItemizedOverlayWithFocus(final List<Item> aList, 
			final Drawable pMarker, final Drawable pMarkerFocused,
			final int pFocusedBackgroundColor, final OnItemGestureListener<Item> aOnItemTapListener, 
			final ResourceProxy pResourceProxy) {
		super(aList, pMarker, aOnItemTapListener, pResourceProxy);

		if (pMarkerFocused == null) {
			this.mMarkerFocusedBase = boundToHotspot(this.mResourceProxy.getDrawable(ResourceProxy.bitmap.marker_default_focused_base),
					OverlayItem.HotspotPlace.BOTTOM_CENTER);
		} else {
			this.mMarkerFocusedBase = pMarkerFocused;
		}
		
		this.mMarkerFocusedBackgroundColor = Color.BLACK;

		this.mMarkerBackgroundPaint = new Paint();

		this.mDescriptionPaint = new Paint();
		this.mDescriptionPaint.setAntiAlias(true);

		this.mTitlePaint = new Paint();
		this.mTitlePaint.setFakeBoldText(true);
		this.mTitlePaint.setAntiAlias(true);
		this.mTitlePaint.setColor(Color.WHITE);
		this.mTitlePaint.setTypeface(Typeface.DEFAULT);
		// Placeholder size only; draw replaces it from text_size_small on every frame.
		this.mTitlePaint.setTextSize(14);

		unSetFocusedItem();
		
		annotationVisible=false;
	}
	
	public Boolean getAnnotationVisible() {
		return annotationVisible;
	}

	public void setAnnotationVisible(Boolean annotationVisible) {
		this.annotationVisible = annotationVisible;
	}
	

	/**
	 * The only constructor that sets ctx, which pixelsToDP and therefore draw depend on. It passes
	 * osmdroid's default marker and no focused marker.
	 */
	public CustomItemizedOverlayWithFocus(Context ctx,List<Item> aList, OnItemGestureListener<Item> aOnItemTapListener, ResourceProxy pResourceProxy) {
		this(aList, pResourceProxy.getDrawable(ResourceProxy.bitmap.marker_default), null, Integer.MIN_VALUE, aOnItemTapListener, pResourceProxy);
		this.ctx=ctx;
		annotationVisible=false;
	}

	/**
	 * Returns null when nothing is focused. Any other index goes straight to the list, so an
	 * out-of-range index set through setFocusedItem(int) throws here.
	 */
	public Item getFocusedItem() {
		return (this.mFocusedItemIndex == Integer.MIN_VALUE) ? null : this.mItemList
				.get(this.mFocusedItemIndex);
	}

	/**
	 * No range check is made; the index is later read by draw and getFocusedItem.
	 */
	public void setFocusedItem(final int pIndex) {
		this.mFocusedItemIndex = pIndex;
	}

	public void unSetFocusedItem() {
		this.mFocusedItemIndex = Integer.MIN_VALUE;
	}

	/**
	 * Finds the item with indexOf, so equals decides the match and the first of several equal
	 * items wins. An item not in the list throws IllegalArgumentException.
	 */
	public void setFocusedItem(final Item pItem) {
		final int index = this.mItemList.indexOf(pItem);
		if (index < 0) {
			throw new IllegalArgumentException();
		}
		setFocusedItem(index);
	}

	public void setFocusItemsOnTap(final boolean focusItemsOnTap) {
		this.mFocusItemsOnTap = focusItemsOnTap;
	}
	
	@Override
	protected boolean onSingleTapUpHelper(final int index, final Item item, final MapView mapView) {
		// With focus-on-tap enabled, the tapped item becomes focused and postInvalidate schedules
		// a redraw so its label appears. The listener's answer is returned either way.
		if (this.mFocusItemsOnTap) {
			this.mFocusedItemIndex = index;
			mapView.postInvalidate();
		}
		return this.mOnItemGestureListener.onItemSingleTapUp(index, item);
	}

	
	/**
	 * Drops the last character, or a trailing CR LF pair in one step: "abc" gives "ab" and
	 * "ab\r\n" gives "ab". Null stays null, and any string shorter than two characters becomes
	 * empty.
	 */
	public static String chop(String str) {
        if (str == null) {
            return null;
        }
        int strLen = str.length();
        if (strLen < 2) {
            return "";
        }
        int lastIdx = strLen - 1;
        String ret = str.substring(0, lastIdx);
        char last = str.charAt(lastIdx);
        // strLen is at least 2 here, so lastIdx - 1 is a valid index.
        if (last == LF && ret.charAt(lastIdx - 1) == CR) {
            return ret.substring(0, lastIdx - 1);
        }
        return ret;
    }
	
	
	@Override
	public void draw(final Canvas c, final MapView osmv, final boolean shadow) {

		
		// Converts dp sizes to pixels by density; at density 2.0, a 3-dp padding becomes
		// (int)(6.5) = 6 px.
		int DESCRIPTION_BOX_PADDING=pixelsToDP(3);
		int DESCRIPTION_BOX_CORNERWIDTH=pixelsToDP(2);
		int DESCRIPTION_LINE_HEIGHT=pixelsToDP(30);
		int LABEL_MAXWIDTH=pixelsToDP(this.LABEL_MAXWIDTH);
		
		mTitlePaint.setTextSize(osmv.getResources().getDimensionPixelSize(R.dimen.text_size_small));
		
		// The base overlay draws every marker first, so the label and focused marker land on top.
		// The shadow pass stops here so the label is drawn once per frame.
		super.draw(c, osmv, shadow);
		
		
		if (shadow) {
			return;
		}
		if (this.mFocusedItemIndex == Integer.MIN_VALUE) {
			return;
		}

		final Item focusedItem = this.mItemList.get(this.mFocusedItemIndex);
		Drawable markerFocusedBase = focusedItem.getMarker(OverlayItem.ITEM_STATE_FOCUSED_MASK);
		if (markerFocusedBase == null) {
			markerFocusedBase = this.mMarkerFocusedBase;
		}

		// Position of the focused marker on screen
		osmv.getProjection().toMapPixels(focusedItem.getPoint(), this.mFocusedScreenCoords);
		markerFocusedBase.copyBounds(this.mRect);
		this.mRect.offset(this.mFocusedScreenCoords.x, this.mFocusedScreenCoords.y);
		
//		and now also draw the retangle 

		String itemTitle;
		if (focusedItem.getTitle() == null) {
			itemTitle = this.UNKNOWN;
		} else {
			itemTitle = focusedItem.getTitle();
		}
		
		float size = this.mTitlePaint.measureText(itemTitle);
	
		boolean chopped=false;
		
	    // Removes one character at a time until the title fits 3 px inside the scaled limit. The
	    // ellipsis is added afterwards, so it can push the text past that limit.
	    while(size>LABEL_MAXWIDTH-3){
	        itemTitle=chop(itemTitle);
	        size=this.mTitlePaint.measureText(itemTitle);
	        chopped=true;
	        
	    }
	    if (chopped==true)
	    	itemTitle=itemTitle+ "...";
		final int titleWidth = (int) this.mTitlePaint.measureText(itemTitle);
		// The cap here is the unscaled field value, not the density-scaled local.
		final int boxWidth = Math.min(titleWidth, this.LABEL_MAXWIDTH );

		// Centres the box on the marker with 10 px extra on each side. For marker left 100, width
		// 40, boxWidth 120 and padding 6, left is 44 and right is 196, centred on 120.
		final int descBoxLeft = this.mRect.left - boxWidth / 2 - DESCRIPTION_BOX_PADDING + this.mRect.width()/2-10;
		final int descBoxRight = descBoxLeft + boxWidth + 2 * DESCRIPTION_BOX_PADDING+20;
		// The box bottom sits 24 px above the top of the focused marker, and its height is one
		// line plus padding at top and bottom.
		final int descBoxBottom = this.mRect.top-24;
		final int descBoxTop = descBoxBottom - DESCRIPTION_LINE_HEIGHT- 2 * DESCRIPTION_BOX_PADDING;
		
//		Rectangle
		this.mMarkerBackgroundPaint.setStyle(Paint.Style.STROKE);
		this.mMarkerBackgroundPaint.setColor(Color.BLACK);
		this.mMarkerBackgroundPaint.setAntiAlias(true);
		this.mMarkerBackgroundPaint.setAlpha(200);
		// labelRect keeps this box for the hit test in onSingleTapUp.
		labelRect= new RectF(descBoxLeft,descBoxTop,descBoxRight,descBoxBottom);
		c.drawRoundRect(labelRect,DESCRIPTION_BOX_CORNERWIDTH,DESCRIPTION_BOX_CORNERWIDTH,this.mMarkerBackgroundPaint);
		
		

		// The same rectangle is filled over the stroke; both passes use translucent black at alpha
		// 200.
		this.mMarkerBackgroundPaint.setStyle(Paint.Style.FILL);
		this.mMarkerBackgroundPaint.setColor(Color.BLACK);
		this.mMarkerBackgroundPaint.setAntiAlias(true);
		this.mMarkerBackgroundPaint.setAlpha(200);
		labelRect= new RectF(descBoxLeft,descBoxTop,descBoxRight,descBoxBottom);
		c.drawRoundRect(labelRect,DESCRIPTION_BOX_CORNERWIDTH,DESCRIPTION_BOX_CORNERWIDTH,this.mMarkerBackgroundPaint);
		
//		Triangle pointing at the marker
		this.mMarkerBackgroundPaint.setStyle(Paint.Style.FILL);
		this.mMarkerBackgroundPaint.setAlpha(200);
		
		Path path = new Path();
		float pivoteX=labelRect.centerX();
		// pivoteY works out to the box bottom, so the triangle hangs from the lower edge, 40 px
		// wide and 25 px deep, pointing down at the marker.
		float pivoteY=labelRect.centerY()+(((descBoxBottom-descBoxTop)/2));
		path.moveTo(pivoteX-20,pivoteY);
		path.lineTo(pivoteX+20,pivoteY);
		path.lineTo(pivoteX,pivoteY+25);
		path.close();
		
		c.drawPath(path, this.mMarkerBackgroundPaint);
		 
		final int descLeft = descBoxLeft + DESCRIPTION_BOX_PADDING+10;
		// The text baseline sits at the box's vertical middle, shifted down by the padding less 2
		// px.
		final int descTextLineBottom = descBoxTop + ((descBoxBottom - descBoxTop) / 2) + DESCRIPTION_BOX_PADDING -2;
		c.drawText(itemTitle, descLeft, descTextLineBottom, this.mTitlePaint);

		// The focused marker is drawn last, over the label, and annotationVisible then tells
		// onSingleTapUp that labelRect is valid.
		Overlay.drawAt(c, markerFocusedBase, this.mFocusedScreenCoords.x, this.mFocusedScreenCoords.y, false, 0);
		annotationVisible=true;
	}
	
	
	@Override
	public boolean onSingleTapUp(MotionEvent event, MapView mapView) {

		
		boolean handled=false;
		// Converts the tap from screen pixels into the map-pixel space that draw used for
		// labelRect.
		MapView.Projection pj = mapView.getProjection();
		Point mTouchScreenPoint=new Point();
		pj.fromMapPixels((int)event.getX(), (int)event.getY(), mTouchScreenPoint); 
		 
		if (annotationVisible){
			
			// Strict comparisons, so a tap exactly on the box border counts as outside.
			if( mTouchScreenPoint.x > labelRect.left && mTouchScreenPoint.x < labelRect.right &&  
					mTouchScreenPoint.y > labelRect.top && mTouchScreenPoint.y < labelRect.bottom){ 
				 
							
				// A label tap reports the focused index and item to the listener with
				// START_ACTIVITY true for that call, and handled stays false.
				START_ACTIVITY=true;
				
				 mOnItemGestureListener.onItemSingleTapUp(mFocusedItemIndex, getFocusedItem());
				// the same tap comes back as onSingleTapConfirmed: a marker under the label must not open too
				START_ACTIVITY=false;
			}
			else
			{
				// A tap off the label clears focus and hides the label before the base overlay
				// handles it, which can focus a new item through onSingleTapUpHelper.
				START_ACTIVITY=false;
				unSetFocusedItem();
				
				annotationVisible=false;
				mapView.invalidate();
				handled=super.onSingleTapUp(event, mapView);
				
			}
	     }
		else
		{
			// With no label shown, the base overlay handles the tap and the flag is cleared
			// afterwards, so it stays false for marker taps.
			handled=super.onSingleTapUp(event, mapView);
			START_ACTIVITY=false;
			
		} 
		
		return handled;
	}
	
	  public void setScreenWidth(int screenWidth)
	    {
		  // Leaves a 40-dp margin; draw scales the stored value by the density once more.
		  LABEL_MAXWIDTH=screenWidth - pixelsToDP(40);
	    }
	  
	  /**
	   * Rounds dp times density to the nearest pixel, so 300 at density 1.5 gives (int)(450.5) =
	   * 450. It reads ctx, so ctx must have been set.
	   */
	  private int pixelsToDP(int padding_in_dp) {
		    final float scale = ctx.getResources().getDisplayMetrics().density;
		    return (int) (padding_in_dp * scale + 0.5f);
	  }
	  
}
