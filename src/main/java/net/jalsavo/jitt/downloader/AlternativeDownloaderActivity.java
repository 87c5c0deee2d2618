/*
 * Downloads two expansion files (main and patch) over plain URL connections into the app's
 * external obb folder, shows byte progress while they arrive, and then checks their sizes before
 * opening the splash screen. onCreate looks for a correctly sized main expansion file first; if it
 * is absent, it builds the layout and starts a DownloadFiles task. That task fetches the main file
 * and then the patch file on a background thread and reports progress through onDownloadProgress.
 * Success leads into validateXAPKZipFiles, which either starts SplashActivity or rebuilds the UI
 * and downloads again. The activity and its inner task share the paths, the file counter and the
 * cancel and pause flags.
 */
package net.jalsavo.jitt.downloader;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.Helpers;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import net.jalsavo.jitt.R;
import net.jalsavo.jitt.activities.SplashActivity;

import org.apache.http.client.ClientProtocolException;

import pt.jalsavo.jitt.JittApplication;
import pt.jalsavo.jitt.utils.BitmapUtils;
import pt.jalsavo.jitt.utils.MyLog;

public class AlternativeDownloaderActivity extends Activity {


	private static final String LOG_TAG = "AlternativeDownloader";
	private static final float SMOOTHING_FACTOR = 0.005F;


	// Main expansion based on the version values
	private static final XAPKFile[] xAPKS = { new XAPKFile(
			  true,
			  JittApplication.APK_EXPANSION_VERSION,
			  JittApplication.APK_EXPANSION_SIZE
		  )
	};
	private boolean calledMainActivity;
	/**
	 * Target of the current write, set by download() to the main or patch path; validation clears
	 * it once both sizes match.
	 */
	private File file;
	/**
	 * Set in onCreate and reused by download, validation and deletion, so all of them agree on the
	 * same two absolute paths.
	 */
	private String filename, filename_patch, dirpath;
	/**
	 * Latches true the first time progress is reported for the second file, so the expansion is
	 * mounted only once per activity instance.
	 */
	private Boolean checkMount = false;

	/**
	 * Updates the status label only when the state actually changes, which avoids resetting the
	 * same text on every progress chunk; Helpers maps the state number to a string resource.
	 */
	private void setState(int newState) {
    	if (mState != newState) {
    		mState = newState;
    		mStatusText.setText(Helpers.getDownloaderStringResourceIDFromState(newState));
    	}
    }

	/**
	 * The second label shows which of the two files is in progress, for example "2/2" while the
	 * patch file is downloading.
	 */
	private void setStateMessages(String msg,String nr_donwload) {

		mAverageSpeed.setText(msg);
		mTimeRemaining.setText( nr_donwload + "/2");		

	}
	/**
	 * Only relabels the button, choosing the resume text when paused; it does not start or stop
	 * any work itself.
	 */
	private void setButtonPausedState(boolean paused) {
    	mStatePaused = paused;
    	int stringResourceID = paused ? R.string.text_button_resume :
    		R.string.text_button_pause;
    	mPauseButton.setText(stringResourceID);
    }

	/**
	 * Go through each of the APK Expansion files defined in the structure
	 * above to determine if the files are present and match the required size.
	 * 
	 * @return true if they are present.
	 */
	public boolean expansionFilesDelivered() {
		// Stops at the first entry whose file is missing or not exactly the expected size; true is
		// returned only if every entry in xAPKS passes, and xAPKS holds a single main-file entry.
		boolean delivered = false;
		for (XAPKFile xf : xAPKS) {
			String fileName = Helpers.getExpansionAPKFileName(this, xf.mIsMain,
					xf.mFileVersion);
			if (!Helpers.doesFileExist(this, fileName, xf.mFileSize, false)){
				return false;
			}
		}
		delivered = true;
		return delivered;
	}

	/**
	 * Checks the downloaded main and patch files against the expected sizes;
	 * on success the main activity is started, otherwise the download restarts.
	 */
	private void validateXAPKZipFiles() {
		// The task does no looping work and never publishes progress, so onProgressUpdate is only
		// a pass-through; the cancel button it installs only raises mCancelValidation.
		AsyncTask<Object, DownloadProgressInfo, Boolean> validationTask = new AsyncTask<Object, DownloadProgressInfo, Boolean>() {

			@Override
			protected void onPreExecute() {
				mDashboard.setVisibility(View.VISIBLE);
				mCellMessage.setVisibility(View.GONE);
				mStatusText.setText(R.string.text_verifying_download);
				mPauseButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						mCancelValidation = true;
					}
				});
				mPauseButton.setText(R.string.text_button_cancel_verify);
				super.onPreExecute();
			}

			@Override
			protected Boolean doInBackground(Object... params) {
				System.out.println(" Start Validation");
				// Sizes come from the files at dirpath, the same paths download() wrote to, not
				// from Helpers' expansion-file naming.
				File file_main = new File(dirpath + filename);
				Integer.parseInt(String.valueOf(file_main.length()));
				File file_patch = new File(dirpath + filename_patch);
				Integer.parseInt(String.valueOf(file_patch.length()));
				System.out.println(file_main.length() + " --a-- " + file_patch.length() + " -- "
						+ getString(R.string.obb_size) + " - "
						+ getString(R.string.obb_size_patch));
				// The comparison is textual, so the resource must hold the exact decimal byte
				// count: a 12345-byte main file gives "12345", which must equal obb_size character
				// for character, and the patch must match obb_size_patch in the same way.
				return getString(R.string.obb_size).equals(Long.toString(file_main.length()))
						&& getString(R.string.obb_size_patch).equals(Long.toString(file_patch.length()));
			}

			@Override
			protected void onProgressUpdate(DownloadProgressInfo... values) {
				onDownloadProgress(values[0]);
				super.onProgressUpdate(values);
			}

			@Override
			protected void onPostExecute(Boolean result) {
				// On a match the button is rewired to finish, and SplashActivity is launched; this
				// activity is not finished here, so it stays on the back stack.
				if (result) {
					mDashboard.setVisibility(View.VISIBLE);
					mCellMessage.setVisibility(View.GONE);
					mStatusText.setText(R.string.text_validation_complete);
					mPauseButton.setOnClickListener(new View.OnClickListener() {
						public void onClick(View view) {
							finish();
						}
					});
					mPauseButton.setText(android.R.string.ok);
					file = null;
					startMainActivity();
				} else {
					mDashboard.setVisibility(View.VISIBLE);
					mCellMessage.setVisibility(View.GONE);
					mStatusText.setText(R.string.text_validation_failed);
					mPauseButton.setOnClickListener(new View.OnClickListener() {
						public void onClick(View view) {
							finish();
						}
					});
					mPauseButton.setText(android.R.string.cancel);
					initializeDownloadUI();
					new DownloadFiles().execute();
				}
				super.onPostExecute(result);
			}
		};
		validationTask.execute(new Object());
	}
	

	/**
	 * Outcome codes kept in DownloadFiles.downloadStatus; onPostExecute and onCancelled branch on
	 * them to choose the retry screen and the state text.
	 */
	private static final int DOWNLOAD_SUCCESS = 1;
	private static final int DOWNLOAD_FAILED = 2;
	private static final int DOWNLOAD_FAILED_SD_SPACE = 3;
	private static final int DOWNLOAD_FAILED_PARTIAL = 4;
	private static final int DOWNLOAD_FAILED_NETWORK = 5;

	private boolean mStatePaused;
	private ProgressBar mPB;
	private int mState;

	private TextView mStatusText,mStatusTextTip;
	private TextView mProgressFraction;
	private TextView mProgressPercent;
	private boolean mCancelValidation;
	private boolean mCancelDownload;
	private Button mPauseButton;
	private Button mWiFiSettingsButton;

	private TextView mAverageSpeed;

	private View mDashboard;
	private View mCellMessage;

	private TextView mTimeRemaining;

	
	/**
	 * Written by the background task and read on the UI thread in onDownloadProgress: 0 while the
	 * main file is in flight, 1 once the patch file has started.
	 */
	private int nrOfFiles;

	 
	
	private void initializeDownloadUI() {

		MyLog.e(LOG_TAG,"### initializeDownloadUI!!!");
		// setContentView builds a new view tree, so every view field below must be looked up again
		// after each call, or it would point at detached views.
		setContentView(R.layout.main_downloader);
        if( mBitmap == null )
        {
            final ImageView iv = (ImageView)findViewById(R.id.welcomeImageBackground);
            // The background bitmap is decoded only after layout, when the ImageView has a
            // measured size to sample down to; it is decoded once per activity because mBitmap is
            // checked first.
            iv.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            
                @SuppressWarnings("deprecation")
                @Override
                public void onGlobalLayout() {
                    // The listener removes itself first so that later layout passes do not decode
                    // and replace the bitmap again.
                    iv.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    mBitmap = BitmapUtils.decodeSampledBitmapFromResource(getResources(), R.drawable.splash,iv.getMeasuredWidth(),iv.getMeasuredHeight() );
                    iv.setImageBitmap(mBitmap);                    
                }
            });
        }
		((RelativeLayout)findViewById(R.id.progress_layout)).setVisibility(View.VISIBLE);
		((RelativeLayout)findViewById(R.id.retry_button_layout)).setVisibility(View.GONE);
		mPB = (ProgressBar) findViewById(R.id.progressBar);
		mStatusText = (TextView) findViewById(R.id.statusText);

		mStatusTextTip = (TextView) findViewById(R.id.statusTextTip);
		mProgressFraction = (TextView) findViewById(R.id.progressAsFraction);
		mProgressPercent = (TextView) findViewById(R.id.progressAsPercentage);
		mAverageSpeed = (TextView) findViewById(R.id.progressAverageSpeed);
		mTimeRemaining = (TextView) findViewById(R.id.progressTimeRemaining);
		mDashboard = findViewById(R.id.downloaderDashboard);
		mCellMessage = findViewById(R.id.approveCellular);
		mPauseButton = (Button) findViewById(R.id.pauseButton);
		mWiFiSettingsButton = (Button) findViewById(R.id.wifiSettingsButton);
		
		// The pause button starts out hidden; its handler below toggles between requesting a stop
		// and starting a new DownloadFiles task.
		mPauseButton.setVisibility(View.GONE);
		// Pausing only sets mCancelDownload, which the copy loop checks after each 4 KB chunk;
		// resuming starts a new task, which rewrites any file whose length does not match the
		// server's.
		mPauseButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mStatePaused) {
					mCancelDownload = false;
					mStatePaused = false;
					 new DownloadFiles().execute();
				} else {
					mCancelDownload = true;
					mStatePaused = true;
				}
				setButtonPausedState(!mStatePaused);
			}
		});

		mWiFiSettingsButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
			}
		});

		Button resumeOnCell = (Button) findViewById(R.id.resumeOverCellular);
		resumeOnCell.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mCellMessage.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Called when the activity is first created; no layout is created in
	 * the case where we have the file and are moving to the main activity
	 * immediately.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		MyLog.i("TAG", "#### Creating Sample Donmwload activity");


		 // dirpath ends with a slash, so the file names can be appended directly, for example
		 // .../Android/obb/<package>/main.<obb_version>.<package>.obb.
		 dirpath = Environment.getExternalStorageDirectory().getAbsolutePath()
					+ "/Android/obb/" + getApplicationInfo().packageName + "/";
		 filename ="main." + getString(R.string.obb_version)+"." + getApplicationInfo().packageName  + ".obb";
		 filename_patch ="patch." + getString(R.string.obb_patch_version)+"." + getApplicationInfo().packageName  + ".obb";

		// The presence check uses the version and size constants in JittApplication, while the
		// download and validation paths use the string resources, so both must describe the same
		// file.
		if (!expansionFilesDelivered()) {
			
			
			initializeDownloadUI();
			 new DownloadFiles().execute();

		}
		else{
			MyLog.e(LOG_TAG,"### HAS EXPANSION FILES!!!");
			startMainActivity();
		}
			
		

		
	}	
 
	public void onOtherGuidesClick(View v) {
		
	}

	public void onAboutClick(View v) {
		
	} 
	private void cleanOldAssets()
	{

		File c;
		// Each file inside the audio and images folders is deleted before the folder itself,
		// because File.delete fails on a non-empty directory.
		File dir = new File(Environment.getExternalStorageDirectory()
				.getAbsolutePath()
				+ "/Android/data/"
				+ this.getApplicationInfo().packageName
				+ "/audio/");
		if (dir.exists()) {
			File[] files = dir.listFiles();
			for (int m = 0; m < files.length; m++) {
				c = files[m];
				c.delete();
			}
			dir.delete();
		}
		dir = new File(Environment.getExternalStorageDirectory()
				.getAbsolutePath()
				+ "/Android/data/"
				+ this.getApplicationInfo().packageName
				+ "/images/");
		if (dir.exists()) {
			File[] files = dir.listFiles();
			for (int m = 0; m < files.length; m++) {
				c = files[m];
				c.delete();
			}
			dir.delete();
		}
		// Only a single delete is tried on the tiles folder, so it is removed only if it is
		// already empty.
		dir = new File(Environment.getExternalStorageDirectory()
				.getAbsolutePath()
				+ "/osmdroid/"
				+ getString(R.string.app_tiles_source));
		if (dir.exists()) {
			dir.delete();
			
		}
	

		
	}
	private void startMainActivity() {
		MyLog.i("TAG", "#### startMainActivity!!!");

		
		// The intent carries no extras; SplashActivity takes over from here.
		Intent intent= new Intent(this, SplashActivity.class); 
		startActivity(intent);
		}

	public void onRetryClick(View v) {
		// initializeDownloadUI already applies these two visibility changes, so the lines after it
		// repeat the same state before a new task starts.
		initializeDownloadUI();
		((RelativeLayout)findViewById(R.id.progress_layout)).setVisibility(View.VISIBLE);
		((RelativeLayout)findViewById(R.id.retry_button_layout)).setVisibility(View.GONE);
		
		new DownloadFiles().execute();

	}

	/**
	 * Called when the activity is about to start interacting with the user.
	 */
	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Called when the activity is no longer visible.
	 */
	
	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Updates the progress bar and progress texts based on the current
	 * progress.
	 */

	private Bitmap mBitmap = null;
	public void onDownloadProgress(DownloadProgressInfo progress) {
		progress.mOverallTotal = progress.mOverallTotal ;
		// Both values are shifted right by 8, which divides them by 256 so that byte counts above
		// the int range still fit the ProgressBar; 600,000,000 bytes becomes a maximum of
		// 2,343,750.
		mPB.setMax((int) (progress.mOverallTotal >> 8));
		mPB.setProgress((int) (progress.mOverallProgress >> 8));
		// The percentage is computed from the unshifted longs: 150,000,000 of 600,000,000 gives
		// 15,000,000,000 / 600,000,000 = 25%.
		mProgressPercent.setText(Long.toString(progress.mOverallProgress * 100
				/ progress.mOverallTotal)
				+ "%");
		// The label and the "n/2" counter are chosen from nrOfFiles, and the first progress of the
		// second file also triggers mounting the expansion through JittApplication.
		if(nrOfFiles==0)setStateMessages("Donwloading Maps...", "1");
		else{
			setStateMessages("Donwloading Contents...", "2");
			if(!checkMount){
				checkMount=true;
				((JittApplication) getApplication()).mountObb();
			}
		}

		mProgressFraction
				.setText(Helpers.getDownloadProgressString(
						progress.mOverallProgress, progress.mOverallTotal));
	}
	
	@Override
	protected void onDestroy() {
		// Raising both flags lets a running copy loop stop at its next chunk, since the AsyncTask
		// is not cancelled directly here.
		mCancelValidation = true;
		mCancelDownload=true;
		super.onDestroy();

		// The bitmap is recycled only after super.onDestroy, and the field is cleared so that no
		// later code can draw a recycled bitmap.
		if( mBitmap != null )
        {
            mBitmap.recycle();
            mBitmap = null;
        }
	}
	
	/**
	 * Holds the expected main-file flag, version and byte size that expansionFilesDelivered passes
	 * to Helpers.
	 */
	private static class XAPKFile {
		public final boolean mIsMain;
		public final int mFileVersion;
		public final long mFileSize;

		XAPKFile(boolean isMain, int fileVersion, long fileSize) {
			mIsMain = isMain;
			mFileVersion = fileVersion;
			mFileSize = fileSize;
		}
	}

	private class DownloadFiles extends AsyncTask<String, Integer, Void > {
	    /**
	     * Per-task outcome; each new DownloadFiles starts at 0 and is set by doInBackground or
	     * download before onPostExecute or onCancelled reads it.
	     */
	    private int downloadStatus;

	    @Override
	    protected void onPreExecute() {
	    	
	    	 setState(3);
	    	
	          
	         ImageView iv = (ImageView)findViewById(R.id.welcomeImageBackground);
	         iv.setKeepScreenOn(true);

	    	 
	    }
	
	    @Override
	    protected Void doInBackground(String... urls ) {
	    	// The order matters: index 0 is the main file and index 1 is the patch, and download()
	    	// uses nrOfFiles as that index to choose the local path.
	    	ArrayList<String> download=new ArrayList<String>();
	    	download.add(getString(R.string.download_url) + "main."+getString(R.string.obb_version)+"."+getPackageName()+".obb");
	    	download.add(getString(R.string.download_url) + "patch."+getString(R.string.obb_patch_version)+"."+getPackageName()+".obb");
	    	
	        try {
	        	// Resetting to 0 makes a resumed or retried task start again from the main file,
	        	// which download() skips if its local length already matches.
	        	nrOfFiles=0;
	        	for (String address : download) {
	        		 URL url = new URL(address);
	   	    	 
	   	        	 URLConnection urlConnection = url.openConnection();
	   	        	 
	   	        	 if(urlConnection.getContentLength()>0){
	  	        	    MyLog.i(
	  	        	        "AlternativeDownloader",
	  	        	        " Downloading from " + url);
	  	        	 }
	   	          // getContentLength returns -1 when the server sends no length; that case is
	   	          // treated as a network failure, and the task cancels itself so that onCancelled
	   	          // runs instead of onPostExecute.
	   	          if (urlConnection!=null && urlConnection.getContentLength() >= 0){
		   	        		download(urlConnection, nrOfFiles);
		   	        		// A failed or space-limited first file stops the loop before the patch
		   	        		// is tried; a successful or skipped file advances nrOfFiles to 1.
		   	        		if (downloadStatus == DOWNLOAD_FAILED || downloadStatus == DOWNLOAD_FAILED_SD_SPACE) {
		   	        			return null;
		   	        		}
		   	        		nrOfFiles++;
	   	          }
	   	          
	   	          else {
	   	        	  downloadStatus = DOWNLOAD_FAILED_NETWORK;
	   	        	  cancel(true);
	   	        	  MyLog.i(
	   	        	        "AlternativeDownloader",
	   	        	        " Download failed... no data");
	   	        	  return null;
	   	          	}
				}
	        	 System.out.println(" DownLoadSuccess " );
	        	 downloadStatus = DOWNLOAD_SUCCESS;
	    
	        } catch (ClientProtocolException e) {
	            downloadStatus = DOWNLOAD_FAILED;
	            cancel(true);
	        } catch (IOException e) {
	            e.printStackTrace();
	            downloadStatus = DOWNLOAD_FAILED;
	            cancel(true);
	        }
			return null;
	    }

	    private void download(URLConnection urlConnection,int nr){
	    	 InputStream inputStream;
			try {
				inputStream = urlConnection.getInputStream();

	    	double downloaded_size=0;
	        int totalSize = urlConnection.getContentLength();
	    	// The free-space check uses the server's length, so it runs before any bytes are
	    	// written.
	    	if(hasFreeSpace(totalSize)){
	        	if(nr==0)file = new File(dirpath + filename);
	        	else{
	        		file = new File(dirpath + filename_patch);      
	        	}
	       	 File folder=new File(dirpath); 
	       	if(!folder.exists())folder.mkdirs();
	        	// A local file whose length already equals the server's length is treated as
	        	// complete and marked successful without being downloaded again.
	        	if(!file.exists()|| urlConnection.getContentLength()!=file.length()){

	        		BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
	        		byte[] buffer = new byte[1024 * 4];
	        	    int bufferLength = 0;
	
	        	    // read returns -1 at end of stream, and the > 0 test also ends the loop on a
	        	    // 0-byte read; every chunk written is published as cumulative bytes and the
	        	    // total.
	        	    while(true && !isCancelled()) {
	        	        if ((bufferLength = inputStream.read(buffer)) > 0){
	        	        	 bos.write(buffer, 0, bufferLength);
	             	        downloaded_size+=bufferLength;
	             	        publishProgress((int) downloaded_size, totalSize);
	             	       // A pause or onDestroy request closes both streams and reports failure,
	             	       // and onPostExecute then deletes both files.
	             	       if(mCancelDownload){
	                  		 downloadStatus = DOWNLOAD_FAILED;
	                  		 bos.close();
	                  		 inputStream.close();
	                  		 return;
	                  		 
	                  	 }
	        	         
	        	        }
	        	        else
	        	        	break;
	        	    }
	
	        	    MyLog.d(LOG_TAG, "Downloaded size: " + downloaded_size);
	
	                
	                // Cancellation stops the loop without an error, so it is checked again here to
	                // keep a truncated file from being reported as complete.
	                if(isCancelled()) {
	                    MyLog.i(LOG_TAG, "task was cancelled");
	                    downloadStatus = DOWNLOAD_FAILED;
	                    bos.close();
	                    inputStream.close();
	                    return;
	                }
	                bos.close();
	        	}
	        	else
	        		downloadStatus = DOWNLOAD_SUCCESS;
	        }
	    	else
	    		downloadStatus = DOWNLOAD_FAILED_SD_SPACE;
	    	inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
				downloadStatus = DOWNLOAD_FAILED;
			}
	       
	    }

	    @Override
	    protected void onProgressUpdate(Integer... progress) {
	        // Each progress update also passes DOWNLOAD_FAILED_PARTIAL's value (4) to setState,
	        // which changes the label only the first time.
	        setState(DOWNLOAD_FAILED_PARTIAL);
	        long overallTotal = progress[1];
	        long overallProgress = progress[0];
	        // Wraps the two counts in a DownloadProgressInfo so that the same onDownloadProgress
	        // used by validation can render them.
	        DownloadProgressInfo info = new DownloadProgressInfo(overallTotal,overallProgress,1,1.0F);
	        onDownloadProgress(info);
	    }

	    @Override
	    protected void onCancelled() {
	        MyLog.i(LOG_TAG, "### Download onCancelled...");
	        // Both files are deleted before the switch runs, whatever the status, so a cancelled
	        // run always restarts from empty files.
	        deleteDownloadedFile();

	        switch (downloadStatus) {
	            case DOWNLOAD_FAILED:
	            case DOWNLOAD_FAILED_PARTIAL:
	            	deleteDownloadedFile();
	            	showRetryButton();
	                setState(16);
	                mStatePaused = true;
	                break;
	            case DOWNLOAD_FAILED_NETWORK:
	            	showRetryButton();
	                setState(6);
	                mStatePaused = true;
	                break;
	            default:
	                break;
	        }
	        

	    }

	    @Override
	    protected void onPostExecute(Void result) {
	        MyLog.i(LOG_TAG, "### Download onPostExecute...");

	        ImageView iv = (ImageView)findViewById(R.id.welcomeImageBackground);
            iv.setKeepScreenOn(true);

	        switch (downloadStatus) {
	            case DOWNLOAD_SUCCESS:
	                // The preference is committed before validation starts, so it records a
	                // completed transfer even if the size check later fails.
	                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
	                SharedPreferences.Editor prefsEditor = prefs.edit();
	                prefsEditor.putBoolean("filesDownloadedPref", true);
	                prefsEditor.commit();
	                setState(5);
	         	    System.out.println(" Validation Init");
	         	   validateXAPKZipFiles();

	                break;
	            case DOWNLOAD_FAILED:
	            case DOWNLOAD_FAILED_PARTIAL:

	            	// deleteDownloadedFile removes both the main and the patch file, so a failure
	            	// while fetching the patch also discards an already completed main file.
	            	deleteDownloadedFile();
	            	showRetryButton();
	                setState(16);
	                mStatePaused = true;
	                break;
	            case DOWNLOAD_FAILED_SD_SPACE:
	            	deleteDownloadedFile();
	            	showRetryButton();
	                setState(15);
	                mStatePaused = true;
	                break;
	            case DOWNLOAD_FAILED_NETWORK:
	            	showRetryButton();
	                setState(6);
	                mStatePaused = true;
	                
	                break;
	        }
	       
	        
	        
	    }

	    private void showRetryButton(){
	    	((RelativeLayout)findViewById(R.id.progress_layout)).setVisibility(View.GONE);
			((RelativeLayout)findViewById(R.id.retry_button_layout)).setVisibility(View.VISIBLE);
	    }
		private boolean hasFreeSpace(int totalSize) {
			 // Space is measured on the external storage root and must be at least twice the file
			 // size: a 300 MB file needs 600 MB free. Multiplying by 2L widens to long, so
			 // 1,500,000,000 * 2 does not overflow.
			 if (Build.VERSION.SDK_INT < 9) {
				 StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		         int sdAvailSize =  stat.getAvailableBlocks()
		                * stat.getBlockSize();
		            MyLog.d(
		            LOG_TAG, "Needed space: " + (totalSize * 2) +
		            " available: " + sdAvailSize);
		        if (sdAvailSize < totalSize * 2L) {
		        	 return false;
		        }
		
		     }else if (Environment.getExternalStorageDirectory().getFreeSpace() < totalSize * 2L){
		        			 return false;
		     	}
			return true;
		}
		private void deleteDownloadedFile(){
			// Paths are rebuilt from dirpath and the names, not from the file field, so both files
			// are removed no matter which one was being written.
			File mainFile = new File(dirpath + filename);
			File patchFile = new File(dirpath + filename_patch);
			if (mainFile.exists()) {
				mainFile.delete();
			}
			if (patchFile.exists()) {
				patchFile.delete();
			}
		}

	}
	
}
