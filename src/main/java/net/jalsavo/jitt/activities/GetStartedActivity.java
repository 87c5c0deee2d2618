/*
 * Runs a swipeable six-page get-started tutorial with five indicator dots, plus login and sign-up
 * buttons that both open LoginActivity. It also drives an in-app purchase flow. onBuyClick either
 * buys at once or binds to the Play Store billing service and stores the sku. onServiceConnected
 * then buys that stored sku. purchaseItem launches the store's buy screen with request code 1001,
 * and onActivityResult removes the bought sku from the list kept in JittApplication. Every way the
 * screen closes goes through the overridden finish, which reports RESULT_OK.
 */
package net.jalsavo.jitt.activities;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;

import net.jalsavo.jitt.R;
import net.jalsavo.jitt.callbacks.OnGetStartedViewListener;
import net.jalsavo.jitt.custom.elements.CustomTextView;
import net.jalsavo.jitt.fragments.MapFragmentTransaction;
import net.jalsavo.jitt.fragments.getstarted.ConnectWithFragment;
import net.jalsavo.jitt.fragments.getstarted.GetStartedOne;
import net.jalsavo.jitt.fragments.getstarted.LoginFragment;

import org.json.JSONObject;

import pt.jalsavo.jitt.JittApplication;
import pt.jalsavo.jitt.utils.MyLog;

public class GetStartedActivity extends FragmentActivity implements OnGetStartedViewListener {

	private static final String TAG = "GetStartedActivity";

	/**
	 * Holds the sku list shared with the rest of the app; it is read in onCreate and written back
	 * after a successful purchase.
	 */
	private JittApplication jittApplication;

	// Google play services
	IInAppBillingService mService;


	/**
	 * Built from the platform fragment manager, not the support manager that the pager uses.
	 */
	MapFragmentTransaction mft;
	LoginFragment loginFragment;

	private ViewPager pager;

	public MyPageAdapter pageAdapter;

	/**
	 * The same list object returned by JittApplication; purchases change it in place and then
	 * store it back.
	 */
	private ArrayList<String> skuToPurchaseList;

	/**
	 * Holds the sku requested while the billing service was still binding; onServiceConnected
	 * reads it.
	 */
	private String skuToBuy;
	
    LinearLayout unblockAllButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_get_started);


		mft = new MapFragmentTransaction(getFragmentManager());

		jittApplication = (JittApplication) getApplication();
		skuToPurchaseList = jittApplication.getSkuToPurchaseList();
		List<Fragment> fragments = getFragments();
		
		pageAdapter = new MyPageAdapter(getSupportFragmentManager(), fragments);

		pager = (ViewPager)findViewById(R.id.get_started_panel);
		pager.setAdapter(pageAdapter);

		// There are five dots for six pages, so the sixth page (the login fragment) has no dot of
		// its own.
		final ImageView ivCircleOne = (ImageView)findViewById(R.id.image_view_circle_1);
		final ImageView ivCircleTwo = (ImageView)findViewById(R.id.image_view_circle_2);
		final ImageView ivCircleThree = (ImageView)findViewById(R.id.image_view_circle_3);
		final ImageView ivCircleFour = (ImageView)findViewById(R.id.image_view_circle_4);
		final ImageView ivCircleFive = (ImageView)findViewById(R.id.image_view_circle_5);

		final RelativeLayout llBarLogin = (RelativeLayout)findViewById(R.id.relative_layout_bar_login);
		final RelativeLayout rlPointsIndications = (RelativeLayout)findViewById(R.id.relative_layout_points_indications);
		final CustomTextView tvSkipTutorial = (CustomTextView)findViewById(R.id.custom_text_view_skip_tutorial);

		RelativeLayout loginButton = (RelativeLayout)findViewById(R.id.relative_layout_login);
		RelativeLayout signUpnButton = (RelativeLayout)findViewById(R.id.relative_layout_sign_up);

		// Both buttons open LoginActivity and differ only in the "signUp" extra: false here, true
		// for sign-up. The finish call goes through the override below, so the caller gets
		// RESULT_OK.
		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(GetStartedActivity.this,LoginActivity.class);
				intent.putExtra("signUp", false);
				startActivity(intent);
				finish();
			}
		});

		signUpnButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(GetStartedActivity.this,LoginActivity.class);
				intent.putExtra("signUp", true);
				startActivity(intent);
				finish();
			}
		});

		CustomTextView skipButton = (CustomTextView)findViewById(R.id.custom_text_view_skip_tutorial);
		skipButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Skipping closes the tutorial through the same finish override, which also
				// reports RESULT_OK.
				finish();
			}
		});

		// Positions 0–3 show the login bar, point indications and skip link, and light the
		// matching dot. Position 5 matches no branch, so the views keep whatever state the
		// previous page left. For example, swiping from page 4 to page 5 leaves the bars hidden.
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				if(position == 0) {
					llBarLogin.setVisibility(View.VISIBLE);
					rlPointsIndications.setVisibility(View.VISIBLE);
					tvSkipTutorial.setVisibility(View.VISIBLE);

					ivCircleOne.setBackgroundDrawable(getResources().getDrawable(R.drawable.circle_on));
					ivCircleTwo.setBackgroundDrawable(getResources().getDrawable(R.drawable.circle_off));
					ivCircleThree.setBackgroundDrawable(getResources().getDrawable(R.drawable.circle_off));
					ivCircleFour.setBackgroundDrawable(getResources().getDrawable(R.drawable.circle_off));
					ivCircleFive.setBackgroundDrawable(getResources().getDrawable(R.drawable.circle_off));

				} else if(position == 1) {
					llBarLogin.setVisibility(View.VISIBLE);
					rlPointsIndications.setVisibility(View.VISIBLE);
					tvSkipTutorial.setVisibility(View.VISIBLE);

					ivCircleOne.setBackgroundDrawable(getResources().getDrawable(R.drawable.circle_off));
					ivCircleTwo.setBackgroundDrawable(getResources().getDrawable(R.drawable.circle_on));
					ivCircleThree.setBackgroundDrawable(getResources().getDrawable(R.drawable.circle_off));
					ivCircleFour.setBackgroundDrawable(getResources().getDrawable(R.drawable.circle_off));
					ivCircleFive.setBackgroundDrawable(getResources().getDrawable(R.drawable.circle_off));

				} else if(position == 2) {
					llBarLogin.setVisibility(View.VISIBLE);
					rlPointsIndications.setVisibility(View.VISIBLE);
					tvSkipTutorial.setVisibility(View.VISIBLE);

					ivCircleOne.setBackgroundDrawable(getResources().getDrawable(R.drawable.circle_off));
					ivCircleTwo.setBackgroundDrawable(getResources().getDrawable(R.drawable.circle_off));
					ivCircleThree.setBackgroundDrawable(getResources().getDrawable(R.drawable.circle_on));
					ivCircleFour.setBackgroundDrawable(getResources().getDrawable(R.drawable.circle_off));
					ivCircleFive.setBackgroundDrawable(getResources().getDrawable(R.drawable.circle_off));

				} else if(position == 3) {
					llBarLogin.setVisibility(View.VISIBLE);
					rlPointsIndications.setVisibility(View.VISIBLE);
					tvSkipTutorial.setVisibility(View.VISIBLE);

					ivCircleOne.setBackgroundDrawable(getResources().getDrawable(R.drawable.circle_off));
					ivCircleTwo.setBackgroundDrawable(getResources().getDrawable(R.drawable.circle_off));
					ivCircleThree.setBackgroundDrawable(getResources().getDrawable(R.drawable.circle_off));
					ivCircleFour.setBackgroundDrawable(getResources().getDrawable(R.drawable.circle_on));
					ivCircleFive.setBackgroundDrawable(getResources().getDrawable(R.drawable.circle_off));

				} else if(position == 4) {
					llBarLogin.setVisibility(View.VISIBLE);
					rlPointsIndications.setVisibility(View.VISIBLE);
					tvSkipTutorial.setVisibility(View.VISIBLE);

					ivCircleOne.setBackgroundDrawable(getResources().getDrawable(R.drawable.circle_off));
					ivCircleTwo.setBackgroundDrawable(getResources().getDrawable(R.drawable.circle_off));
					ivCircleThree.setBackgroundDrawable(getResources().getDrawable(R.drawable.circle_off));
					ivCircleFour.setBackgroundDrawable(getResources().getDrawable(R.drawable.circle_off));
					ivCircleFive.setBackgroundDrawable(getResources().getDrawable(R.drawable.circle_on));

					// These calls run after the VISIBLE calls above, so on the fifth page the bar,
					// the indications and the skip link end up hidden.
					llBarLogin.setVisibility(View.INVISIBLE);
					rlPointsIndications.setVisibility(View.INVISIBLE);
					tvSkipTutorial.setVisibility(View.INVISIBLE);

				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
			@Override
			public void onPageScrollStateChanged(int state) {}
		});
	}

	/**
	 * If the service is not bound yet, the sku is stored and the purchase continues in
	 * onServiceConnected. A second click before the connection arrives overwrites skuToBuy, so
	 * only the latest sku is bought.
	 */
	protected void onBuyClick(String skutoBuy) {
		if (mService == null) {
			// Remember the sku so it can be bought once the billing service is connected
			skuToBuy = skutoBuy;
			connectToGooglePlayServices();
		} else {
			purchaseItem(skutoBuy);
		}
	}

	/**
	 * In App Billing functions
	 * 
	 */
	ServiceConnection mServiceConn = new ServiceConnection() {
		// Clearing mService makes the next onBuyClick bind again and also keeps onDestroy from
		// unbinding.
		@Override
		public void onServiceDisconnected(ComponentName name) {
			MyLog.i(TAG, "onServiceDisconnected");
			mService = null;
		}

		// Wraps the binder in the AIDL interface and immediately buys the sku stored by
		// onBuyClick.
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			MyLog.i(TAG, "onServiceConnected");
			mService = IInAppBillingService.Stub.asInterface(service);
			// mService will be defined here you must call your InAppBilling method that you creat.
			purchaseItem(skuToBuy);
		}
	};

	/**
	 * Targets the billing service by action, with the Play Store package set explicitly on the
	 * intent. BIND_AUTO_CREATE starts the service if it is not running.
	 */
	private void connectToGooglePlayServices() {
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
	}


	/**
	 * Needs mService to be non-null. It asks for a buy intent with billing API version 3 and item
	 * type "inapp", and passes the last argument as the developer payload. A RESPONSE_CODE of 0
	 * means success, so the store's purchase screen is launched. Any other code shows an error
	 * dialog. Remote and send failures are only printed.
	 */
	private void purchaseItem(String sku)
	{
		MyLog.i(TAG, "purchaseItem: "+sku);
		Bundle buyIntentBundle;
		try {
			buyIntentBundle = mService.getBuyIntent(3, this.getPackageName(), sku, "inapp", "bGoa+V7g/yqDXvKRqq+JTFn4uQZbPiQJo4pf9RzJ");
			int response = buyIntentBundle.getInt("RESPONSE_CODE");
			MyLog.i(TAG, "response: "+response);
			if(response == 0) {
				MyLog.i(TAG, "buyIntentBundle: "+buyIntentBundle);
				PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
				MyLog.i(TAG, "pendingIntent: "+pendingIntent);
				// Request code 1001 must match the check in onActivityResult. The three zeros mean
				// no flag mask, no flag values and no extra flags.
				startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(),
						Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
			} else {
				MyLog.i(TAG, "Some error occured!");

				// The OK button's listener is empty, so tapping it only dismisses the dialog.
				AlertDialog.Builder builder = new AlertDialog.Builder(GetStartedActivity.this, AlertDialog.THEME_HOLO_LIGHT);

				builder.setTitle(getString(R.string.error)).setMessage(getString(R.string.something_went_wrong))
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {}
				});
				AlertDialog dialog = builder.create();
				dialog.show();		        
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (IntentSender.SendIntentException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only results with request code 1001 are handled. On success, productId is read from the
	 * purchase JSON. If it equals the package name plus ".all", for example "a.b.all" for package
	 * "a.b", the whole list is cleared; otherwise just that sku is removed. The list is then
	 * stored back.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		MyLog.i(TAG, "onActivityResult");
		if (requestCode == 1001) 
		{           
			// A missing RESPONSE_CODE extra defaults to 0, which is treated as success.
			int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			MyLog.i(TAG, "responseCode : "+responseCode);
			if (responseCode == 0) 
			{
				try {
					JSONObject jo = new JSONObject(purchaseData);
					String sku = jo.getString("productId");
					MyLog.i(TAG, "You have bought the " + sku + ". Excellent choice, adventurer!");
                        
                    if(sku.equals(getPackageName()+".all"))
                    {
                    	skuToPurchaseList.clear();
                    	unblockAllButton.setVisibility(View.GONE);
                    }
                    else
                    {
                    	// List.remove(Object) drops only the first equal entry; an sku that is not
                    	// in the list leaves the list unchanged.
                    	skuToPurchaseList.remove(sku);
                    }
					jittApplication.setSkuToPurchaseList(skuToPurchaseList);
				}
				catch (Exception e) {
					// A JSON error or a null purchaseData lands here, and the list is then not
					// written back to the application.
					e.printStackTrace();
				}
			}
			else
			{
				MyLog.i(TAG, "Some error occured!");
			}

		}
	}

	/**
	 * Gives pager positions 0 through 5; onPageSelected's branches and the five dots assume this
	 * order.
	 */
	private List<Fragment> getFragments() {

		List<Fragment> fList = new ArrayList<Fragment>();
		fList.add(GetStartedOne.newInstance("Fragment 1"));
		fList.add(GetStartedOne.newInstance("Fragment 2"));
		fList.add(GetStartedOne.newInstance("Fragment 3"));
		fList.add(GetStartedOne.newInstance("Fragment 4"));
		fList.add(ConnectWithFragment.newInstance("Fragment 5"));
		fList.add(LoginFragment.newInstance("Fragment 6"));

		return fList;
	}

	// Adapter for Fragment Panel
	public class MyPageAdapter extends FragmentPagerAdapter {

		private List<Fragment> fragments;

		/**
		 * Keeps the given list and serves fragments from it by position; the pager calls getItem
		 * only when it needs a fragment for a position it has not yet created.
		 */
		public MyPageAdapter(FragmentManager fm, List<Fragment> fragments) {
			super(fm);
			this.fragments = fragments;
		}

		@Override
		public Fragment getItem(int position) {
			Log.i(TAG, "Item : " + position);
			// position runs from 0 to getCount() - 1, so with this list it runs from 0 to 5.
			return this.fragments.get(position);
		}

		@Override
		public int getCount() {
			return this.fragments.size();
		}
	}

	/**
	 * The listener callback has an empty body, so calls to it have no effect here.
	 */
	@Override
	public void goToLogin() {
	}

	/**
	 * Every close goes through here: login, sign-up, skip and any other finish call. Each sets
	 * RESULT_OK with an empty intent before closing, so the caller cannot tell these cases apart
	 * by the result code.
	 */
	@Override 
	public void finish() { 
		Intent returnIntent = new Intent(); 
		setResult(RESULT_OK, returnIntent);     
		super.finish(); 
	}

	/**
	 * Unbinds only when a connection has been delivered and not dropped, meaning mService is set.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		MyLog.i(TAG, "onDestroy");
		if (mService != null) {
			unbindService(mServiceConn);
		}
	}
}
