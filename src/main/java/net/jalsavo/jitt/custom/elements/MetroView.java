/*
 * Custom view that paints a horizontal metro route diagram from a list of station details and has
 * no child views. onDraw walks the list once and moves a pen position (iconStationX, iconStationY)
 * to the right. The first entry gets an entry icon, a down arrow above it and name, line and
 * direction labels. Middle entries get a 300-px segment and a stop, and transfer entries add a
 * 100-px diagonal that alternates down and up, tracked in lineTour. The last entry gets an exit
 * icon, with its arrow on the side lineTour selects. Bitmaps and paints are prepared in the
 * attribute-set constructor.
 */
package net.jalsavo.jitt.custom.elements;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.ViewGroup;

import java.util.ArrayList;

import net.jalsavo.jitt.R;

/**
 * This class draws the detailed metro profile of a route, with its
 * stations and transfer points.
 */

@SuppressLint("DrawAllocation")
public class MetroView extends  ViewGroup{

	private static final String TAG="MetroView";
	
	/**
	 * Stops in route order. A null or empty list draws nothing, and a one-element list is drawn
	 * only as a starting station because the i==0 case is tested first.
	 */
	private ArrayList<MetroStaionsDetails> stationsDetails;
	
	 public ArrayList<MetroStaionsDetails> getStationsDetails() {
		return stationsDetails;
	}

	/**
	 * Stores the list only and does not invalidate, so the caller must request a redraw for the
	 * change to show.
	 */
	public void setStationsDetails(ArrayList<MetroStaionsDetails> stationsDetails) {
		this.stationsDetails = stationsDetails;
	}

	Context context=null;
	Paint line = new Paint();
	Paint stringBold=new Paint();
	Paint stringLight=new Paint();
	
	/**
	 * These bitmaps are decoded only in the attribute-set constructor; the single-argument
	 * constructor leaves them null.
	 */
	Bitmap iconMetroDown;
	Bitmap iconMetroUp;
	Bitmap stationIn;
	Bitmap stationOut;
	
	/**
	 * Running pen position shared across loop iterations: each station starts where the previous
	 * one left it, and the first station resets it.
	 */
	int iconStationX;
	int iconStationY;
	
	/**
	 * Which way the track last bent, DOWN (0) or UP (1). A transfer flips it, and the last station
	 * reads it to choose where its arrow goes.
	 */
	int lineTour;
	private int DOWN=0;
	private int UP=1;
	
	int stringNameX;
	int stringNameY;
	
	int stringLineX;
	int stringLineY;
	
	int stringDirectionX;
	int stringDirectionY;
	
	/**
	 * Stores the context but loads no bitmaps or fonts, so onDraw relies on the setup done in the
	 * attribute-set constructor.
	 */
	public MetroView(Context context) {
		super(context);
		this.context=context;
		
		
	}

	public  MetroView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		
		// findViewById also matches this view itself by id, so the background goes on this view
		// when its layout id is drawing_metro.
		MetroView MT=(MetroView) findViewById(R.id.drawing_metro);
		MT.setBackgroundColor(getResources().getColor(R.color.background_blue_metro));
		
		

		iconMetroDown= BitmapFactory.decodeResource(getResources(),R.drawable.metro_arrow_down);
		iconMetroUp= BitmapFactory.decodeResource(getResources(),R.drawable.metro_arrow_up);
		
		stationIn= BitmapFactory.decodeResource(getResources(),R.drawable.station_in);
		stationOut= BitmapFactory.decodeResource(getResources(),R.drawable.station_out);
		
		line.setColor(Color.WHITE);
		line.setStrokeWidth(10);
		
		// Fonts load from the app's assets folder. The bold paint draws names and values, and the
		// regular one draws the fixed labels.
		Typeface tfBold = Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Bold.ttf");
		stringBold.setColor(Color.WHITE);
		stringBold.setStyle(Style.FILL);
		stringBold.setTypeface(tfBold);
		
		Typeface tfNormal = Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Regular.ttf");
		stringLight.setColor(Color.WHITE);
		stringLight.setStyle(Style.FILL);
		stringLight.setTypeface(tfNormal);
	}
	/**
	 * Left empty because the view holds no children; everything is painted in onDraw.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		
	}
	
	@Override
	 @SuppressLint("DrawAllocation")
	protected void onDraw(Canvas canvas) {
	
		
		super.onDraw(canvas);
		if (stationsDetails!=null){
		
		for (int i=0;i<stationsDetails.size();i++)
		{
			// Starting station: the pen goes to half the down-arrow width plus 50 px from the left
			// and 50 px above the vertical middle, so a 40-px arrow on a 600-px canvas gives (70,
			// 250).
			if (i==0){ 
				lineTour=DOWN;
				
				iconStationX=(iconMetroDown.getWidth()/2)+50;
				iconStationY=(canvas.getHeight()/2)-50;
				
				canvas.drawBitmap(stationIn, iconStationX-(stationIn.getWidth()/2), (iconStationY-(stationIn.getHeight()/2)), line);
				// The down arrow sits with its bottom edge 100 px above the station centre.
				canvas.drawBitmap(iconMetroDown,iconStationX-(iconMetroDown.getWidth()/2),iconStationY-100-iconMetroDown.getHeight(), line);
				
//				stationName
				stringNameX=iconStationX+50;
				// The name baseline is 50 px below the arrow's top edge, and the line and
				// direction rows follow 50 px apart below it.
				stringNameY=(iconStationY-100-iconMetroDown.getHeight())+50;
				stringBold.setTextSize(38);
				canvas.drawText(stationsDetails.get(i).getStationName(), stringNameX, stringNameY, stringBold);
				
//				Line name
				stringLineX=stringNameX;
				stringLineY=stringNameY+50;
				// This local string shadows the Paint field named line only inside this block;
				// drawBitmap and drawLine calls outside it still use the Paint.
				String line="Line: ";
				stringLight.setTextSize(36);
				canvas.drawText(line, stringLineX, stringLineY, stringLight);
				
				Rect bounds = new Rect();
				// The label width is measured with the bold paint, and the value is drawn 10 px
				// past the right edge of those bounds.
				stringBold.getTextBounds(line, 0, line.length(), bounds);
				stringBold.setTextSize(36);
				canvas.drawText(stationsDetails.get(i).getStationLine(), stringLineX+bounds.right+10,stringLineY,stringBold); 
				
//				Direction name
				stringDirectionX=stringNameX;
				stringDirectionY=stringLineY+50;
				String direction="Direction: ";
				stringLight.setTextSize(36);
				canvas.drawText(direction, stringDirectionX, stringDirectionY, stringLight);
				
				Rect boundsDirecton = new Rect();
				stringBold.getTextBounds(direction, 0, direction.length(), boundsDirecton);
				stringBold.setTextSize(36);
				canvas.drawText(stationsDetails.get(i).getStationDirection(), stringDirectionX+boundsDirecton.right+10,stringDirectionY,stringBold);
				
			}
			else if (  i==stationsDetails.size()-1 ){
				// Final station: a 300-px segment, then the exit icon centred on the new pen
				// position.
				canvas.drawLine(iconStationX,iconStationY,iconStationX+300,iconStationY,line);
				iconStationX=iconStationX+300;
				
				canvas.drawBitmap(stationOut, iconStationX-(stationOut.getWidth()/2), (iconStationY-(stationOut.getHeight()/2)), line);
				
//				depends where the tour last
				if (lineTour==UP)
				{
					// After an odd number of transfers lineTour is UP, so the arrow goes above the
					// track with the name at half the arrow's height; otherwise the arrow goes 100
					// px below.
					canvas.drawBitmap(iconMetroDown,iconStationX-(iconMetroUp.getWidth()/2),iconStationY-100-iconMetroDown.getHeight(), line);
					stringNameX=iconStationX+50;
					stringNameY=(iconStationY-100-iconMetroDown.getHeight())+(iconMetroDown.getHeight()/2);

					stringBold.setTextSize(38);
					canvas.drawText(stationsDetails.get(i).getStationName(), stringNameX, stringNameY, stringBold);
				}
				else {
					canvas.drawBitmap(iconMetroUp,iconStationX-(iconMetroUp.getWidth()/2),iconStationY+100, line);
					stringNameX=iconStationX+50;
					stringNameY=(iconStationY+100)+(iconMetroDown.getHeight()/2);

					stringBold.setTextSize(38);
					canvas.drawText(stationsDetails.get(i).getStationName(), stringNameX, stringNameY, stringBold);
				}
				
			}
			else {
				// Plain stop: the segment runs 300 px plus half the entry-icon width and the pen
				// advances 300 px. The name goes 30 px above the track in the bold paint at
				// whatever size it last had, and the stop icon is drawn with its left edge at the
				// pen.
				if (stationsDetails.get(i).getStationChange()!=true){
					canvas.drawLine(iconStationX,iconStationY,iconStationX+(stationIn.getWidth()/2)+300,iconStationY, line);
					iconStationX=iconStationX+300;
					canvas.drawText(stationsDetails.get(i).getStationName(), iconStationX, iconStationY-30, stringBold);
//				here draw the circle meaning the stations
					canvas.drawBitmap(stationOut, iconStationX, iconStationY-(stationOut.getHeight()/2), line);
//				updating the x position to the end of the circle	
					iconStationX=iconStationX+(stationOut.getWidth()/2);
				}
				else if (stationsDetails.get(i).getStationChange()==true)
				{
					// Transfer stop: the segment starts half an entry-icon width right of the pen,
					// and the stop is drawn as for a plain stop before the track bends.
					canvas.drawLine(iconStationX+(stationIn.getWidth()/2),iconStationY,iconStationX+(stationIn.getWidth()/2)+300,iconStationY, line);
					iconStationX=iconStationX+300;
					canvas.drawText(stationsDetails.get(i).getStationName(), iconStationX, iconStationY-30, stringBold);
					
					canvas.drawBitmap(stationOut, iconStationX, iconStationY-(stationOut.getHeight()/2), line);
					
					iconStationX=iconStationX+(stationOut.getWidth()/2);
					
					// Coming from DOWN, the bend is a 100x100 px diagonal to the lower right;
					// coming from UP it goes to the upper right, so the track zigzags at each
					// transfer.
					if (lineTour==DOWN)
					{
						
//				to draw the diagonal line and execute the transfer in the other station
//					first updating the direction and after draw the diagonal and redraw the circle point
						lineTour=UP;
						
				        // The pen moves with the diagonal, for example from (500, 250) to (600,
				        // 350), and later segments continue at the new height.
				        canvas.drawLine(iconStationX,iconStationY,iconStationX+100,iconStationY+100,line);
						iconStationX=iconStationX+100;
						iconStationY=iconStationY+100;
						
				        canvas.drawBitmap(stationIn, iconStationX-(stationIn.getWidth()/2), iconStationY-(stationIn.getHeight()/2), line);
				        
				        
//				draw line name 
				        
				        canvas.drawBitmap(iconMetroUp,iconStationX-(iconMetroUp.getWidth()/2),iconStationY+100, line);
				        
				        stringNameX=iconStationX+50;
						// Below the track the rows stack upwards: the name sits at the arrow's top
						// plus its height minus 50, then line and direction each 50 px higher.
						stringNameY=(iconStationY+100)+(iconMetroUp.getHeight())-50;
						stringBold.setTextSize(38);
						canvas.drawText(stationsDetails.get(i).getStationName(), stringNameX, stringNameY, stringBold);
						
//						Line name
						stringLineX=stringNameX;
						stringLineY=stringNameY-50;
						String line="Line: ";
						stringLight.setTextSize(36);
						canvas.drawText(line, stringLineX, stringLineY, stringLight);
						
						Rect bounds = new Rect();
						stringBold.getTextBounds(line, 0, line.length(), bounds);
						stringBold.setTextSize(36);
						canvas.drawText(stationsDetails.get(i).getStationLine(), stringLineX+bounds.right+10,stringLineY,stringBold); 
						
//						Direction name
						stringDirectionX=stringLineX;
						stringDirectionY=stringLineY-50;
						String direction="Direction: ";
						stringLight.setTextSize(36);
						canvas.drawText(direction, stringDirectionX, stringDirectionY, stringLight);
						
						Rect boundsDirecton = new Rect();
						stringBold.getTextBounds(direction, 0, direction.length(), boundsDirecton);
						stringBold.setTextSize(36);
						canvas.drawText(stationsDetails.get(i).getStationDirection(), stringDirectionX+boundsDirecton.right+10,stringDirectionY,stringBold);
						
					}
					else {
						
						// This bend returns the track upward, for example from (600, 350) to (700,
						// 250).
						lineTour=DOWN;
						
				        canvas.drawLine(iconStationX,iconStationY,iconStationX+100,iconStationY-100,line);
						iconStationX=iconStationX+100;
						iconStationY=iconStationY-100;
				        
				        canvas.drawBitmap(stationIn, iconStationX-(stationIn.getWidth()/2), iconStationY-(stationIn.getHeight()/2), line);
				        
				        
//				draw line name 
						
						canvas.drawBitmap(iconMetroUp,iconStationX-(iconMetroUp.getWidth()/2),iconStationY+100, line);
						
						stringNameX=iconStationX+50;
						// The labels use the same below-track layout as the downward bend, under
						// the up arrow drawn 100 px below the new station.
						stringNameY=(iconStationY+100)+(iconMetroUp.getHeight()-50);
						stringBold.setTextSize(38);
						canvas.drawText(stationsDetails.get(i).getStationName(), stringNameX, stringNameY, stringBold);
						
//						Line name
						stringLineX=stringNameX;
						stringLineY=stringNameY-50;
						String line="Line: ";
						stringLight.setTextSize(36);
						canvas.drawText(line, stringLineX, stringLineY, stringLight);
						
						Rect bounds = new Rect();
						stringBold.getTextBounds(line, 0, line.length(), bounds);
						stringBold.setTextSize(36);
						canvas.drawText(stationsDetails.get(i).getStationLine(), stringLineX+bounds.right+10,stringLineY,stringBold); 
						
//						Direction name
						stringDirectionX=stringLineX;
						stringDirectionY=stringLineY-50;
						String direction="Direction: ";
						stringLight.setTextSize(36);
						canvas.drawText(direction, stringDirectionX, stringDirectionY, stringLight);
						
						Rect boundsDirecton = new Rect();
						stringBold.getTextBounds(direction, 0, direction.length(), boundsDirecton);
						stringBold.setTextSize(36);
						canvas.drawText(stationsDetails.get(i).getStationDirection(), stringDirectionX+boundsDirecton.right+10,stringDirectionY,stringBold);
						
					}
					
				}
			}
		}
	}
}
	
}
