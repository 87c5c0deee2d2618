package pt.jalsavo.jitt.agenda.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import pt.jalsavo.jitt.R;

/**
 * Shows the event images that ContentParser saved on external storage. A file that is missing or
 * can't be decoded shows the events placeholder.
 */
public class ImageLoader {

	private Context context;

	public ImageLoader(Context context) {
		this.context = context;
	}

	public void DisplayImage(String filePath, Activity activity, ImageView imageView) {
		// Decodes at full size with no sampling; a null result, for a missing or undecodable file,
		// selects the placeholder.
		Bitmap bitmap = BitmapFactory.decodeFile(filePath);
		if (bitmap != null)
			imageView.setImageBitmap(bitmap);
		else
			imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.events));
	}
}
