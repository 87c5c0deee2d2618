/*
 * Shows a pager of per-SKU purchase pages plus "buy all" and "restore" buttons, and sends each
 * purchase either to the platform in-app billing service or, when the store manifest is "CHINA",
 * through cloud product and order queries and a payment SDK. On the billing path, onBuyClick binds
 * the service on the first tap, and purchaseItem runs from the connection callback using the
 * shared skuToBuy field. On the China path, purchaseItem starts GetDataTask, which loads the
 * product into target; QueryIAPs then checks the user's orders and calls placeOrder only when none
 * match. Payment results arrive in onSuccess or onError, and each shows an alert that pops the
 * back stack when OK is tapped.
 */
package net.jalsavo.jitt.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.android.vending.billing.IInAppBillingService;
import com.brivelor.cloud.cncollector.CnAgent;
import com.brivelor.cloud.storage.Kii;
import com.brivelor.cloud.storage.KiiBucket;
import com.brivelor.cloud.storage.KiiObject;
import com.brivelor.cloud.storage.KiiUser;
import com.brivelor.cloud.storage.exception.app.AppException;
import com.brivelor.cloud.storage.query.KiiClause;
import com.brivelor.cloud.storage.query.KiiQuery;
import com.brivelor.cloud.storage.query.KiiQueryResult;
import com.brivelor.payment.KiiPayment;
import com.brivelor.payment.KiiPaymentCallback;
import com.brivelor.payment.Order;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.jalsavo.jitt.R;
import net.jalsavo.jitt.callbacks.OnAppPurchasesListener;
import net.jalsavo.jitt.custom.elements.CustomTextView;
import net.jalsavo.jitt.kiicloud.connect.ProductAdapter;
import net.jalsavo.jitt.kiicloud.connect.SettingUtils;

import org.json.JSONException;

import pt.jalsavo.jitt.JittApplication;
import pt.jalsavo.jitt.utils.MyLog;

public class AppPurchasesFragment extends Fragment implements KiiPaymentCallback {

	private JittApplication jittApplication;

	/**
	 * The {@link android.support.v4.view.PagerAdapter} handed to the listener activity.
	 */
	private PagerAdapter appPurchasesPagerAdapter;

	/**
	 * The {@link ViewPager} that will host the section contents.
	 */
	private ViewPager viewPager;

	private static final String TAG = "AppPurchasesFragment";

	/**
	 * Sku Stuff
	 */
	private ArrayList<String> skuToPurchaseList;
	/**
	 * SKU of the most recently tapped buy button. It must be set before binding starts, because
	 * onServiceConnected reads it to start the purchase.
	 */
	private String skuToBuy;
	private boolean isPurchase = false;

	/**
	 * Chinese stuff
	 */
	
	private ProductAdapter adapter;
	/**
	 * Progress dialog used by GetDataTask. It is reset to null after dismissal so that a later
	 * task creates a fresh one.
	 */
	private ProgressDialog dialog;
	/**
	 * Progress dialog used by QueryIAPs, kept separate from dialog so that the two chained tasks
	 * don't clash.
	 */
	private ProgressDialog dialog1;

	private HashMap<String, KiiObject> mReceipts = new HashMap<String, KiiObject>();

	/**
	 * Filled by GetDataTask from the "products" bucket query, and its first entry becomes target.
	 */
	private List<KiiObject> mProducts = new ArrayList<KiiObject>();

	/**
	 * Product chosen by GetDataTask. It stays null until a query returns at least one product, and
	 * placeOrder and onSuccess both read it.
	 */
	private KiiObject target = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		MyLog.i(TAG, "onCreateView");

		View rootView = inflater.inflate(R.layout.purchases, container, false);

		LinearLayout unblockAllButton = (LinearLayout) rootView.findViewById(R.id.buy);

		unblockAllButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				MyLog.i(TAG, "purchase_unblockall_button");
				
				// The whole-app SKU is the package name plus ".all", so package "a.b" gives
				// "a.b.all". onActivityCreated removes the same SKU from the pager pages.
				skuToBuy = getActivity().getPackageName() + "." + "all";
				onBuyClick(skuToBuy);

			}
		});

		LinearLayout restorePurchases = (LinearLayout) rootView.findViewById(R.id.restore);
		
		restorePurchases.setOnClickListener( new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Restore only acts for the CHINA store; on any other store the tap does nothing.
				if (jittApplication.getStoreManifest().equals("CHINA")) {

					if (KiiUser.getCurrentUser() == null) {
						// user is not logged in

						mCallBack.mandatoryLoginChina();

					} else {

						// QueryIAPs calls placeOrder when no order is found. If GetDataTask has
						// not yet set target, placeOrder shows the buy-error alert instead of
						// paying.
						new QueryIAPs().execute();

					}
					
				}
				
			}
		});

		return rootView; 
	}
	
	/**
	 * Builds an Order from target's title, body, price (turned into text by Double.toString, so
	 * 1.99 gives "1.99") and product_id, plus the current user's ID. It hands the order to
	 * KiiPayment, and the result comes back through onSuccess or onError. It needs both a target
	 * and a logged-in user, and otherwise shows an alert.
	 */
	private void placeOrder() {
		
		if (target == null || KiiUser.getCurrentUser() == null) {
			
			showAlert(false, getString(R.string.china_error_onbuy)) ;
			
		} else {
					
					Order order = new Order(target.getString("title"),
							target.getString("body"),
							Double.toString(target.getDouble("price")),
							target.getString("product_id"),
							KiiUser.getCurrentUser().getID());

					Log.d("MainActivity", "order: " + order);

					// start pay memu
					Log.i("LOGIN", "Context " + getActivity().getApplicationContext());

					KiiPayment.pay(this.getActivity().getWindow().getContext(), order);
		}
		
		
			
		
	}

	// Called when the activity is first created.
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

		jittApplication = (JittApplication) getActivity().getApplication();

		skuToPurchaseList = jittApplication.getSkuToPurchaseList();

		// CnAgent registration and payment init happen only for CHINA. KiiPayment.init(this) makes
		// this fragment the receiver of the payment callbacks.
		if (jittApplication.getStoreManifest().equals("CHINA")) {
			/* Init CnAgent */
			CnAgent.register(getActivity().getApplicationContext());

			/* init payment */
			KiiPayment.init(this);
		}

		// The copy belongs to the adapter, so the adapter's retainAll changes only the pages and
		// not the application's list. The ".all" SKU is dropped because the separate buy button
		// sells it, not a page.
		ArrayList<String> pages = new ArrayList<String>(skuToPurchaseList);
		pages.remove(getActivity().getPackageName() + ".all");
		appPurchasesPagerAdapter = new AppPurchasesPagerAdapter(pages);
		viewPager = (ViewPager) getView().findViewById(R.id.purchases_pager);
		viewPager.setAdapter(appPurchasesPagerAdapter);
		mCallBack.setAppPurchasePageAdapter(appPurchasesPagerAdapter);

		// If Arguments exist
		if (getArguments() != null) {
			if (getArguments().containsKey("skuToPurchase")) {
				// indexOf gives -1 when the requested SKU has no page, and ViewPager clamps a
				// negative item to the first page.
				int position = pages.indexOf(getArguments().getString("skuToPurchase"));
				viewPager.setCurrentItem(position);

				MyLog.i(TAG, "dentro do if: " + position);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		MyLog.i(TAG, "onDestroy");
		// mService is non-null only while connected. After onServiceDisconnected it is null, so no
		// unbind happens.
		if (mService != null) {
			getActivity().unbindService(mServiceConn);
		}
	}
	
	/**
	 * Item Purchase
	 */
	IInAppBillingService mService;

	/**
	 * onServiceConnected turns the binder into the billing interface and immediately buys
	 * skuToBuy. A first tap's purchase therefore starts only after binding completes.
	 */
	ServiceConnection mServiceConn = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			MyLog.i(TAG, "onServiceDisconnected");
			// Clearing the reference makes the next onBuyClick bind again instead of calling a
			// dead service.
			mService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			MyLog.i(TAG, "onServiceConnected");
			mService = IInAppBillingService.Stub.asInterface(service);
			purchaseItem(skuToBuy);
		}
	}; 

	// cliente de compra chama o método onBuyClick para iniciar uma nova transacção de compra
	protected void onBuyClick(String skutoBuy) {

		// test if this item is purchased
		if (jittApplication.getStoreManifest().equals("CHINA")) {
			// The locally saved bought objects are checked for the package name. If reading them
			// throws for any reason, the code goes ahead with the purchase anyway.
			try {
				if (SettingUtils.getBoughtObjects(getActivity()) == null
						|| !SettingUtils
								.getBoughtObjects(getActivity())
								.contains(getActivity().getPackageName())) {
					/*
					 * Only if the appID is not in the boughtlist we will process with
					 * the payment
					 */
					purchaseItem(skutoBuy);
				} else {

					// Emptying the shared purchase list is what the listener and adapter use to
					// drop the pages of bought items.
					skuToPurchaseList.clear();
					showAlert(false,
							getString(R.string.china_item_bought) + " "
									+ getActivity().getPackageName());
				}
			} catch (Exception e) {
				purchaseItem(skutoBuy);
			}

			
		} else {

			isPurchase = true;

			// The first tap only binds the service; the purchase continues in onServiceConnected
			// once the connection is up.
			if (mService == null) {
				connectToGooglePlayServices();
			} else {
				purchaseItem(skutoBuy);
			}

		}
	}

	/**
	 * Binding is asynchronous and its result arrives in mServiceConn. The explicit package is
	 * needed because newer Android versions reject implicit service intents for bindService.
	 */
	private void connectToGooglePlayServices() {

		// Binding to IabService through AIDL Interface
		Intent serviceIntent = new Intent(
				"com.android.vending.billing.InAppBillingService.BIND");

		// Set Package Name to filter through AIDL Intents
		serviceIntent.setPackage("com.android.vending");

		// Bind the service to mService Instance
		getActivity().bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
		MyLog.i(TAG, "TESTE: ");

	}

	/**
	 * On the CHINA path the sku argument is not used: the product is looked up by package name. On
	 * the billing path, mService must already be connected, which both callers ensure.
	 */
	private void purchaseItem(String sku) {

		// Check the Device Configs
		if (jittApplication.getStoreManifest().equals("CHINA")) {

			if (KiiUser.getCurrentUser() == null) {
				// user is not logged in

				mCallBack.mandatoryLoginChina();

			} else {

				new GetDataTask().execute();

			}

		} else {
			try {
				Bundle buyIntentBundle = mService.getBuyIntent(3, getActivity().getPackageName(), sku,
								"inapp", "bGoa+V7g/yqDXvKRqq+JTFn4uQZbPiQJo4pf9RzJ");

				// A response code of 0 means the billing service accepted the request and included
				// a BUY_INTENT. Any other code gets the generic error dialog, whose OK button does
				// nothing.
				int response = buyIntentBundle.getInt("RESPONSE_CODE");
				MyLog.i(TAG, "response: " + response);
				if (response == 0) {

					PendingIntent pendingIntent = (PendingIntent) buyIntentBundle.getParcelable(
							"BUY_INTENT");
					// The buy flow starts on the activity with request code 1001, so its result
					// goes to the activity's onActivityResult and not to this fragment. The three
					// zeros are the flags mask, flag values and extra flags.
					getActivity().startIntentSenderForResult(pendingIntent.getIntentSender(),
							1001, new Intent(), Integer.valueOf(0), Integer.valueOf(0),
							Integer.valueOf(0));

				} else {
					MyLog.i(TAG, "Some error occured!");

					// alert user that some error occurred
					AlertDialog.Builder builder = new AlertDialog.Builder(
							getActivity(), AlertDialog.THEME_HOLO_LIGHT);

					builder.setTitle(this.getString(R.string.error))
							.setMessage(this.getString(R.string.something_went_wrong))
							.setPositiveButton(R.string.ok,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
												int id) {
										}
									});

					AlertDialog dialog = builder.create();

					// show it
					dialog.show();

				}
			} catch (RemoteException e) {
				// Failures are only printed, and the user sees no dialog.
				e.printStackTrace();
			} catch (IntentSender.SendIntentException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// This makes sure that the container activity has implemented
		// the callback interface. If not, it throws an exception
		try {
			mCallBack = (OnAppPurchasesListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnAppPurchasesListener");
		}
	}
	
	@Override
	public void onError(int errorCode) {

		/*
		 * For receiving the payment result. Processing the process in three steps:
		 * resultCode ---> Purchase process errorCode ---> result information, when there is
		 * problem in resultCode, there will be corresponding errorCode.
		 */
		showAlert(false, "ERRO" + errorCode);

	}

	@Override
	public void onSuccess(Order order) {

		/*
		 * For receiving the payment result. When payment success, we can get the details of
		 * this order.
		 */
		showAlert(false, getString(R.string.china_buy_sucessful)); 
		// After success, the shared list is emptied and target is saved through SettingUtils, the
		// same store onBuyClick checks before paying again.
		skuToPurchaseList.clear();
		try {
			SettingUtils.addBoughtObjects(getActivity(), target);
		} catch (JSONException e) {
			e.printStackTrace();
			showAlert(false, getString(R.string.china_error_saving_locally));
		}

	}

	/**
	 * When OK is tapped, true finishes the activity and false pops the fragment back stack. Every
	 * call in this file passes false.
	 */
	void showAlert(boolean dissmissActivity, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				getActivity());
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int id) {
						// If its a fault, bail out of the app
						if (dissmissActivity)
							getActivity().finish();
						else {
							FragmentManager fragMan = getActivity()

									.getFragmentManager();
							fragMan.popBackStack();
						}

					}
				});
		builder.setMessage(message).setTitle(getString(R.string.app_name));

		// create it
		AlertDialog dialog = builder.create();

		// show it
		dialog.show();

	}
	
	/**
	 * Checks the logged-in user's "orders" bucket for an order whose product_id equals the package
	 * name. Callers check for a user first, because doInBackground reads getCurrentUser without a
	 * null check.
	 */
	class QueryIAPs extends AsyncTask<Void, Void, Void> {

		boolean saveSucc = false;
		List<KiiObject> objLists = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			dialog1 = new ProgressDialog(getActivity());
			dialog1.setCancelable(false);
			dialog1.setMessage(getString(R.string.china_get_iaps));
			dialog1.show();
		}


		@Override
		protected Void doInBackground(Void... params) {

			KiiBucket bucket = KiiUser.getCurrentUser().bucket("orders");

			try {

				KiiClause clause = KiiClause.equals("product_id", getActivity().getPackageName());
				KiiQuery query = new KiiQuery(clause);

				KiiQueryResult<KiiObject> result = bucket.query(query);

				objLists = result.getResult();

				if (objLists != null && objLists.size() > 0) {
					// Any exception is swallowed, so a failed query looks like "no orders" and
					// leads on to placeOrder.
					saveSucc = true;
				}

			} catch (IOException e) {

			} catch (AppException e) {

			} catch (Exception e) {

			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			try {
				// Dismissal is guarded because the fragment's activity may be gone by the time the
				// task finishes.
				dialog1.dismiss();
			} catch (Exception e) {

			}

			if (saveSucc) {
				showAlert(false, getString(R.string.china_item_already_bought));
				// An existing order empties the purchase list instead of charging again.
				skuToPurchaseList.clear();

			} else {
				placeOrder();
			}
		}
	}
	
	/**
	 * Loads the app-wide "products" entry for this package into target, then chains into
	 * QueryIAPs.
	 */
	private class GetDataTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			// No new dialog is created while one is still showing.
			if (dialog == null) {
				dialog = new ProgressDialog(getActivity());
				dialog.setMessage(getString(R.string.china_get_iaps));
				dialog.show();
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			KiiQuery query = new KiiQuery(KiiClause.equals("product_id",
					getActivity().getPackageName()));
			try {
				KiiQueryResult<KiiObject> result = Kii.bucket("products").query(query);
				if (result != null) {
					if (result.getResult() != null) {
						mProducts.clear();
						mProducts.addAll(result.getResult());
						// If the result list is empty, get(0) throws and the catch prints it, so
						// target keeps whatever value it had before.
						target = mProducts.get(0);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			if (dialog != null) {
				dialog.dismiss();
				dialog = null;
			}

			if (target != null) {
				
				new QueryIAPs().execute();
				
			} else {
				
				// The package name is appended with no separator, for example the message text
				// followed directly by "a.b".
				showAlert(false, getString(R.string.china_no_items) + getActivity().getPackageName());

			}
		}
	}
	
	/**
	 * Shows one page per SKU in its own list and picks the layout by matching the SKU's suffix.
	 */
	class AppPurchasesPagerAdapter extends PagerAdapter {

		private ArrayList<String> skuToPurchaseList;
		public View mCurrentView;

		public AppPurchasesPagerAdapter(ArrayList<String> skuToPurchaseList) {
			this.skuToPurchaseList = skuToPurchaseList;
		}

		public int getCount() {
			return skuToPurchaseList.size();

		}

		// the listener activity calls this after a purchase: the bought SKUs' pages go
		public void notifyDataSetChanged() {
			// Keeps only the SKUs still in the application's list. For example, pages
			// [routeplanner, audio] against an application list of [audio] leave only the audio
			// page, and an emptied list leaves no pages.
			skuToPurchaseList.retainAll(jittApplication.getSkuToPurchaseList());
			super.notifyDataSetChanged();
		}

		public int getItemPosition(Object object) {
			// Returning POSITION_NONE makes the pager drop and rebuild every page on each change,
			// so pages of bought SKUs disappear.
			return POSITION_NONE;
		}

		public void setPrimaryItem(ViewGroup container, int position, Object object) {
		}

		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		public Object instantiateItem(ViewGroup container, int position) {

			RelativeLayout view = null;

			/**
			 * First Page: Route Planner
			 */
			if (skuToPurchaseList.get(position).equals(getActivity().getPackageName() + ".routeplanner")) {

				view = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.purchase_routeplanner, null);

				LinearLayout routeplannerButton = (LinearLayout) view.findViewById(R.id.purchase_button);
				routeplannerButton.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {

						MyLog.i(TAG, "purchase_routeplanner_button");

						skuToBuy = getActivity().getPackageName() + ".routeplanner";
						onBuyClick(skuToBuy);

					}
				});

			}
			/**
			 * Second Page: Written Content
			 */
			else if (skuToPurchaseList.get(position).equals(getActivity().getPackageName() + ".writtencontent")) {

				view = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.purchase_writtencontent, null);

				LinearLayout contentPurchaseButton = (LinearLayout) view.findViewById(R.id.purchase_button);
				contentPurchaseButton.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {

						MyLog.i(TAG, "purchase_writtencontent_button");

						skuToBuy = getActivity().getPackageName() + ".writtencontent";
						onBuyClick(skuToBuy);

					}
				});
			}
			/**
			 * Third Page: Audio
			 */
			else if (skuToPurchaseList.get(position).equals(getActivity().getPackageName() + ".audio")) {

				view = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.purchase_audio, null);

				LinearLayout audioPurchaseButton = (LinearLayout) view.findViewById(R.id.purchase_button);
				audioPurchaseButton.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {

						MyLog.i(TAG, "purchase_audio_button");

						skuToBuy = getActivity().getPackageName() + ".audio";
						onBuyClick(skuToBuy);

					}
				});

				// setClickable(false) has to come after setOnClickListener, because setting a
				// listener makes the view clickable again.
				if (!jittApplication.isAudioAvailable()) {
					// show the "available soon" marker and disable the purchase button
					ImageView image_view_available_soon_border = (ImageView) view
							.findViewById(R.id.image_view_available_soon_border);
					image_view_available_soon_border.setVisibility(View.VISIBLE);

					CustomTextView available_soon_text = (CustomTextView) view
							.findViewById(R.id.available_soon_text); 
					available_soon_text.setVisibility(View.VISIBLE);

					LinearLayout purchase_audio_button = (LinearLayout) view
							.findViewById(R.id.purchase_button);
					purchase_audio_button.setClickable(false);
				}

			}

			// add the view to the containerObject's pager
			((ViewPager) container).addView(view, 0);


			return view;
		}

		/**
		 * The page object is the inflated layout itself, which matches the identity test in
		 * isViewFromObject.
		 */
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager) container).removeView((RelativeLayout) object);
		}
	}
	/**
	 * Set in onAttach and used to request a login and to hand over the adapter, so it is available
	 * before onActivityCreated runs.
	 */
	OnAppPurchasesListener mCallBack;
	
}
