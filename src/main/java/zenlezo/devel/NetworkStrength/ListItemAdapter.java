/*
 * Renders ItemData rows for both lists on the main screen, reusing recycled row views. Each row
 * shows the item's texts and one image. When graphType is 1 the image is a bar whose filled part
 * is cut from a second bitmap by the item's level; otherwise it is a line graph of the item's 100
 * history samples. Wi-Fi rows, network type 2, also get a third text line and an icon that marks
 * the connected access point. The bitmaps are decoded once per adapter, and the activity builds
 * new adapters on each refresh.
 */
package zenlezo.devel.NetworkStrength;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.wifi.WifiManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ListItemAdapter extends ArrayAdapter<ItemData> {
	private LayoutInflater layoutInflater_;
	private Bitmap bmp1;
	private Bitmap bmp2;
	private Bitmap icon1;
	private Bitmap icon2;
	private LinearLayout ll_item;
	private WifiManager wiman;
	private Context mContext;
	private int graphType_;
	private Activity mActivity;

	public ListItemAdapter(Context context, int textViewResourceId,	List<ItemData> objects, int graphType, Activity act, WifiManager wm) {
		super(context, textViewResourceId, objects);
		layoutInflater_ = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		bmp1 = BitmapFactory.decodeResource(context.getResources(), R.drawable.bar);
		bmp2 = BitmapFactory.decodeResource(context.getResources(), R.drawable.bar2);
		icon1 = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_wifi_);
		icon2 = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_wifi_2_);
		graphType_ = graphType;
		mActivity = act;
		wiman = wm;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ItemData item = getItem(position);
		if (null == convertView) {
			// A recycled view keeps whatever its previous row set, which is why the code below
			// resets the third line's height and the icon for each row type.
			convertView = layoutInflater_.inflate(R.layout.list_item, null);
		}

        // TextView
        TextView textView = (TextView) convertView.findViewById(R.id.text);
        textView.setText(item.getTextData());
        
        TextView textView2 = (TextView) convertView.findViewById(R.id.text2);
        textView2.setText(item.getTextData2());
        TextView textView3 = (TextView) convertView.findViewById(R.id.text3);
        // The third text line is filled only for Wi-Fi rows; other rows collapse it to height 0,
        // so a Wi-Fi row lifts that cap again in case its view was recycled from another row.
        if (item.getNetworkType() == 2) {
        	textView3.setText(item.getTextData3());
        	textView3.setMaxHeight(Integer.MAX_VALUE);
        } else {
        	textView3.setHeight(0);
        }
        
        if (graphType_ != 1) {
	        // history line graph
	        Paint paint = new Paint();
	        paint.setStrokeWidth(4);
	        paint.setColor(Color.argb(255, 255, 255, 255));
			// 100 points spaced 9 px apart span x 0 to 891 of this 1000 by 70 bitmap.
			Bitmap aBmp = Bitmap.createBitmap(1000, 70, Bitmap.Config.ARGB_8888);
			Canvas aCanvas = new Canvas(aBmp);
			
			int xPos, x2Pos, yPos, y2Pos;
			xPos =0; yPos=69;
			ArrayList<Integer> history;
			history = item.getHistory();
			for (int i=0; i < 100; i++) {
				x2Pos = i*9;
				// A sample's absolute value is its y, clamped to 0..69 with 0 at the top, so a
				// Wi-Fi sample of -35 sits at y 35 and a stronger -10 higher, at y 10.
				y2Pos = Math.abs(history.get(i));
				
				if (y2Pos <= 0) y2Pos = 0;
				if (y2Pos >= 69) y2Pos = 69;
				// The first point only sets where the first segment starts.
				if (i > 0) {
					aCanvas.drawLine(xPos, yPos, x2Pos, y2Pos, paint);
				}
				xPos = x2Pos;
				yPos = y2Pos;
			}

		    ImageView imageView2 = (ImageView) convertView.findViewById(R.id.image);
		    imageView2.setImageBitmap(aBmp);
        } else {
        	
	    	int lv = item.getLv();
	    	// Clamping lv to 1 .. width-1 keeps the crop below valid: with bar2 300 px wide, lv
	    	// 450 becomes 299 and lv 0 becomes 1.
	    	if (lv <= 1) lv = 1;
	    	if (lv >= bmp2.getWidth()-1) lv = bmp2.getWidth()-1;
	        
	        Matrix matrix = new Matrix();
	        Bitmap rB1 = Bitmap.createBitmap(bmp1, 0, 0, bmp1.getWidth(), bmp1.getHeight(), matrix, true);
	        Bitmap rB2 = Bitmap.createBitmap(bmp2, bmp2.getWidth()-lv, 0, lv, bmp2.getHeight(), matrix, true);
	        // createBitmap may return an immutable bitmap, and a Canvas needs a mutable one, hence
	        // the copy.
	        rB1 = rB1.copy(Bitmap.Config.ARGB_8888, true); 
	        Canvas aCanvas = new Canvas(rB1);
	        // The rightmost lv pixels of bar2 are drawn back at the same x offset they were cut
	        // from.
	        aCanvas.drawBitmap(rB2, bmp2.getWidth() - lv, 0, null);
	
	        ImageView imageView = (ImageView) convertView.findViewById(R.id.image);
	        imageView.setImageBitmap(rB1);
        }
        
        if (item.getNetworkType() == 2) {
	        ImageView imageView2 = (ImageView) convertView.findViewById(R.id.imageView1);
	        if (item.getIsConnecting()) {
		        imageView2.setImageBitmap(icon1);
	        } else {
		        imageView2.setImageBitmap(icon2);
	        }
        } else {
	        ((ImageView) convertView.findViewById(R.id.imageView1)).setImageDrawable(null);
        }

		return convertView;
	}
}
