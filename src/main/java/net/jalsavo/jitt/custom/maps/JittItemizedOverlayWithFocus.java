/*
 * Draws, above the focused item of an osmdroid itemized overlay, a translucent black rounded
 * bubble holding the item's title, cut to fit a maximum label width, with a triangle pointing at
 * the marker. draw records the bubble rectangle in labelRect and sets annotationVisible;
 * onSingleTapUp relies on both, so a tap on the bubble only counts after draw has shown one. A tap
 * inside the bubble goes to the item listener and sets the static START_ACTIVITY flag; a tap
 * elsewhere clears the focus and hides the bubble before the base overlay handles it.
 * setScreenWidth adjusts the label width limit.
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
import org.osmdroid.views.overlay.ItemizedOverlayWithFocus;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayItem;

public class JittItemizedOverlayWithFocus<Item extends OverlayItem> extends
		ItemizedOverlayWithFocus<Item> {
	
	public static final char LF = '\n';
    public static final char CR = '\r';
    /**
     * Static, so one value is shared by every overlay; onSingleTapUp sets it true only for taps
     * inside the bubble and false for every other tap.
     */
    public static boolean START_ACTIVITY = false;
    
    protected boolean mFocusItemsOnTap;
    
	public Boolean annotationVisible;
	/**
	 * Width limit in pixels for the title; stays 300 until setScreenWidth replaces it.
	 */
	int LABEL_MAXWIDTH=300;
    private final Point mFocusedScreenCoords = new Point();
    private final Rect mRect = new Rect();
    /**
     * Field initializers run after the super constructor, so mResourceProxy is already set when
     * this reads it.
     */
    private final String UNKNOWN = mResourceProxy.getString(ResourceProxy.string.unknown);
    
    protected Drawable mMarkerFocusedBase;

    private RectF labelRect;
    private Context ctx;
    
    /** Color of marker background for the item in focused state */
    protected final int mMarkerFocusedBackgroundColor;
    
    protected final Paint mMarkerBackgroundPaint;
   
    protected final Paint mDescriptionPaint;
    protected final Paint mTitlePaint;

    
    public JittItemizedOverlayWithFocus(final List<Item> aList,
    		final Drawable pMarker, final Drawable pMarkerFocused, final int pFocusedBackgroundColor,
            final ItemizedIconOverlay.OnItemGestureListener<Item> aOnItemTapListener,
            final ResourceProxy pResourceProxy) {
        super(aList, pMarker, pMarkerFocused, Integer.MIN_VALUE, aOnItemTapListener, pResourceProxy);

        if(pMarkerFocused == null) {
        	// Without a focused marker, the default focused base from the resource proxy is used,
        	// anchored at its bottom center.
        	this.mMarkerFocusedBase = boundToHotspot(this.mResourceProxy.getDrawable(ResourceProxy.bitmap.marker_default_focused_base), OverlayItem.HotspotPlace.BOTTOM_CENTER);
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
        // draw resets the text size from a dimension resource on every call, so this value only
        // lasts until the first draw.
        this.mTitlePaint.setTextSize(14.0f);
  	
        // Starts with no focused item, so draw skips the bubble until an item is focused.
        this.unSetFocusedItem();
        annotationVisible=false;
    }
    
    public JittItemizedOverlayWithFocus(Context ctx, final List<Item> aList,
            final Drawable pMarker, final ItemizedIconOverlay.OnItemGestureListener<Item> aOnItemTapListener,
            final ResourceProxy pResourceProxy) {
        // The same marker serves both focused and unfocused states. Only this constructor sets
        // ctx; pixelsToDP reads the density from the resource proxy, so either constructor draws.
        this(aList, pMarker, pMarker, Integer.MIN_VALUE, aOnItemTapListener, pResourceProxy);
        this.ctx=ctx;
        annotationVisible=false;
    }
    
    public Boolean getAnnotationVisible() {
        return annotationVisible;
    }
    
    public void setAnnotationVisible(Boolean annotationVisible) {
        this.annotationVisible = annotationVisible;
    }
    
    /* Remove the last character from str, or both characters of a trailing CRLF.
     * 
     */
     public static String chop(String str) {
         // if null, nothing to chop
         if(str == null){
        	 return null;
        	 
         }else{
        	 // get length of string
             int strLen = str.length();
             // Strings of length 0 or 1 become empty, so repeated chopping always ends at "".
             if (strLen < 2) {
                 return "";
             } else {
                 int lastIdx = strLen - 1;
                 String ret = str.substring(0, lastIdx);
                 char last = str.charAt(lastIdx);
                 if (last == LF) {
                     // Checks the character before the LF; "ab\r\n" has lastIdx 3, ret is "ab\r",
                     // ret.charAt(2) is CR, so "ab" is returned.
                     if (ret.charAt(lastIdx - 1) == CR) {
                         return ret.substring(0, lastIdx - 1);
                     }
                 }
                 return ret;
             }
         }
     }
     
     @Override
 	public void draw(final Canvas c, final MapView osmv, final boolean shadow) {
         // Draws marker in focused state for selected items
         final int DESCRIPTION_BOX_PADDING = pixelsToDP(3);
         final int DESCRIPTION_BOX_CORNERWIDTH = pixelsToDP(2);
         final int DESCRIPTION_LINE_HEIGHT = pixelsToDP(30);
         
         mTitlePaint.setTextSize(osmv.getResources().getDimensionPixelSize(R.dimen.text_size_small));
         
         // Draw the items first
         super.draw(c, osmv, shadow);
 		if (!shadow && this.mFocusedItemIndex != Integer.MIN_VALUE) {
 			final Item focusedItem = this.mItemList.get(this.mFocusedItemIndex);
 			Drawable itemMarker = focusedItem.getMarker(OverlayItem.ITEM_STATE_FOCUSED_MASK);
 			// If the item has its own marker, use it
 	        Drawable markerFocusedBase =  (itemMarker == null ? this.mMarkerFocusedBase : itemMarker);
 	       
 	            	
 			// Marker bounds are relative to the item's anchor, so offsetting them by its map
 			// pixels gives where the marker sits.
 			osmv.getProjection().toMapPixels(focusedItem.getPoint(), this.mFocusedScreenCoords);
             markerFocusedBase.copyBounds(this.mRect);
             this.mRect.offset(this.mFocusedScreenCoords.x, this.mFocusedScreenCoords.y);
 			
             float tmpTitleWidth = 0;
 			String title = (focusedItem.getTitle() == null) ? UNKNOWN : focusedItem.getTitle();
 			boolean chopped=false;
 			tmpTitleWidth = this.mTitlePaint.measureText(title);
 			// Drops one character per pass until the title fits three pixels under the limit;
 			// "..." is then added, and desboxwidth below caps the box at LABEL_MAXWIDTH even if
 			// the ellipsis pushes the text past it.
 			while(tmpTitleWidth > LABEL_MAXWIDTH-3){
 				title=chop(title);
 				tmpTitleWidth = this.mTitlePaint.measureText(title);
 				chopped=true;
 			}
 			
 			if(chopped){
 				title+="...";	
 			}
 			
         	int titleWidth = (int) this.mTitlePaint.measureText(title);
         	int desboxwidth=Math.min(titleWidth, LABEL_MAXWIDTH);

         	// Centers the box on the marker: with mRect.left 100, width 40, desboxwidth 200 and
         	// padding 6, descLeft is 100-100-6+20-10=4 and descRight 4+200+12+20=236, centered on
         	// 120.
         	final int descLeft = this.mRect.left - desboxwidth/2 - DESCRIPTION_BOX_PADDING+ this.mRect.width()/2-10;
         	final int descRight = descLeft + desboxwidth + DESCRIPTION_BOX_PADDING*2 +20;
         	// The box sits 24 pixels above the marker top and is one line height plus two paddings
         	// tall.
         	final int descBottom = this.mRect.top - 24;
         	final int descTop = descBottom - DESCRIPTION_LINE_HEIGHT - DESCRIPTION_BOX_PADDING * 2;

             
             // Draw the bubble outline
                 
         	this.mMarkerBackgroundPaint.setStyle(Paint.Style.STROKE);
         	this.mMarkerBackgroundPaint.setColor(Color.BLACK);
         	this.mMarkerBackgroundPaint.setAntiAlias(true);
         	this.mMarkerBackgroundPaint.setAlpha(200);
        
         	labelRect = new RectF(descLeft
 					, descTop,
 					descRight, descBottom);
         	
 			// Outline and fill use the same black at alpha 200, so the stroke only softens the
 			// rounded edge.
 			c.drawRoundRect(labelRect, DESCRIPTION_BOX_CORNERWIDTH, DESCRIPTION_BOX_CORNERWIDTH, this.mMarkerBackgroundPaint);
 			
 			
 			this.mMarkerBackgroundPaint.setStyle(Paint.Style.FILL);
 			this.mMarkerBackgroundPaint.setColor(Color.BLACK);
 			this.mMarkerBackgroundPaint.setAntiAlias(true);
 			this.mMarkerBackgroundPaint.setAlpha(200);
         	  
 			// Draw the bubble
 			labelRect = new RectF(descLeft
 					, descTop,
 					descRight, descBottom);
 			
 			c.drawRoundRect(labelRect, DESCRIPTION_BOX_CORNERWIDTH, DESCRIPTION_BOX_CORNERWIDTH, this.mMarkerBackgroundPaint);
 			
			//draw triangle
			this.mMarkerBackgroundPaint.setStyle(Paint.Style.FILL);
			this.mMarkerBackgroundPaint.setAlpha(200);
			Path path = new Path();
			float ax=labelRect.centerX();
			// ay equals descBottom, so the triangle, 40 pixels wide, hangs from the bubble's
			// bottom edge and points 25 pixels down toward the marker.
			float ay=labelRect.centerY()+ (descBottom-descTop)/2;
			path.moveTo(ax-20, ay);
			path.lineTo(ax+20, ay);
			path.lineTo(ax, ay + 25);
			path.close();

			c.drawPath(path, this.mMarkerBackgroundPaint);
         	
         	final int txtLeft = descLeft + DESCRIPTION_BOX_PADDING + 10;
         	
            // Baseline sits at the box's vertical middle plus the padding, less two pixels, with
            // the text starting 10 pixels inside the left padding.
            c.drawText(title, txtLeft, descTop + (descBottom-descTop)/2 +DESCRIPTION_BOX_PADDING -2, mTitlePaint);

 			// Draw the focused marker
 			Overlay.drawAt(c, markerFocusedBase, this.mFocusedScreenCoords.x, this.mFocusedScreenCoords.y, false, 0f);
 			
 			// Marks the bubble as shown, so the next tap is checked against labelRect.
 			annotationVisible = true;
     	}
 	}
     
     @Override
     public boolean onSingleTapUp(final MotionEvent event, final MapView mapView) {
 	    boolean handled = false;
 		
 	    final MapView.Projection pj = mapView.getProjection();
 	    
 	    final Point mTouchScreenPoint = new Point();
 	    
 	    // Converts the tap into the same map-pixel space that toMapPixels gave draw, so it can be
 	    // compared with labelRect.
 	    pj.fromMapPixels((int)event.getX(), (int)event.getY(), mTouchScreenPoint);
 	    
 		if(annotationVisible){
 			// Strict comparisons, so a tap exactly on the bubble's border counts as outside.
 			if (mTouchScreenPoint.x>labelRect.left && mTouchScreenPoint.x<labelRect.right && mTouchScreenPoint.y>labelRect.top && mTouchScreenPoint.y<labelRect.bottom){
 				// START_ACTIVITY is static, so it is shared by every overlay instance. The tap is
 				// passed on to the listener but not consumed, because handled is still false.
 				START_ACTIVITY = true;
        		mOnItemGestureListener.onItemSingleTapUp(this.mFocusedItemIndex, this.getFocusedItem());
 				return handled;
 			}else{
 				START_ACTIVITY = false;
 				// Focus and the bubble are cleared and the view redrawn before the base overlay
 				// sees the tap, which may then focus another item.
 				unSetFocusedItem();
 				annotationVisible=false;
 				mapView.invalidate();
 				handled = super.onSingleTapUp(event, mapView);
 				return handled;
 			}
 		}else{
 			handled = super.onSingleTapUp(event, mapView);
 			START_ACTIVITY = false;
 			return handled;
 		}
 	}
 	    
    public void setScreenWidth(int screenWidth){
        // Leaves a margin of 40 scaled by density: a 1080-pixel screen at density 3.0 gives
        // 1080-120=960.
        LABEL_MAXWIDTH=screenWidth-pixelsToDP(40);
    }
    
    private int pixelsToDP(int padding_in_dp) {
        final float scale = mResourceProxy.getDisplayMetricsDensity();
        // Multiplies by the display density and rounds half up: 30 at 1.5 gives 45.5, truncated to
        // 45.
        return (int) (padding_in_dp * scale + 0.5f);
     }

}
