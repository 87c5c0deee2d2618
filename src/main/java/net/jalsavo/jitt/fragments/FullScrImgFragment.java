/*
 * Shows one image full screen, named by the "assetImage" argument and decoded from the
 * application's mounted directory once the ImageView has been laid out. Tapping the image pops the
 * back stack, and onDestroyView recycles the bitmap to free its pixel memory.
 */
package net.jalsavo.jitt.fragments;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.view.LayoutInflater;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import net.jalsavo.jitt.R;

import pt.jalsavo.jitt.geotools.Asset;

public class FullScrImgFragment extends Fragment {
	private ScaleGestureDetector imagePinch;
	private Matrix matrix = new Matrix();
	private float scale = 1f;
	Asset asset;
	ImageView iv;
	Bitmap bitmap;

	StorageManager storageManager;
	String mObbPath;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View slidingView = inflater.inflate(R.layout.activity_full_scr_img, container, false);

		String dirpath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/obb/" + getActivity().getApplicationInfo().packageName + "/";
		String filename = "main." + getString(R.string.obb_version) + "." + getActivity().getApplicationInfo().packageName + ".obb";
		mObbPath = dirpath + filename;

		storageManager = (StorageManager) getActivity().getSystemService(Context.STORAGE_SERVICE);

		iv = (ImageView) slidingView.findViewById(R.id.fullscrimage);

		final String imageID = getArguments().getString("assetImage");	

		if(imageID != null) {

			// load the image from the mounted OBB once the view has been laid out
			iv.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

				@Override
				public void onGlobalLayout() {
					// Global layout fires on every layout pass, so the listener removes itself so
					// that the image is decoded only once.
					iv.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					String imagePath = "/images/" + imageID;


					BitmapFactory.Options opt = new BitmapFactory.Options();
					opt.inMutable = true;
					// The path is the mounted directory plus "/images/" plus the ID, so "x.jpg"
					// gives ".../images/x.jpg". decodeFile returns null for a missing or
					// unreadable file, which leaves the view empty.
					bitmap = BitmapFactory.decodeFile(((pt.jalsavo.jitt.JittApplication) getActivity().getApplication()).getMountedDirpath() + imagePath, opt);
					iv.setImageBitmap(bitmap);



				}
			});


		}

		iv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onImageClick();

			}
		});

		return slidingView;

	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// The null check covers a view destroyed before layout ever decoded a bitmap. Clearing the
		// field afterwards stops a later pass from recycling the same bitmap twice.
		if (bitmap != null) {
			bitmap.recycle();
		}
		bitmap = null;

	}

	public void onImageClick() {

		// The pop runs at once, so this fragment is removed before the click handler returns.
		getFragmentManager().popBackStackImmediate();


	}

}
