package org.brickred.socialauth.android;

import java.io.ByteArrayOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for socialauth-android's adapter and the social networks behind it, which are sign-in
 * services and not rebuilt here: signing in to a provider succeeds at once, and an image upload
 * encodes the image and reports HTTP 200 when it could be encoded. Nothing leaves the device.
 */
public class SocialAuthAdapter {

	public enum Provider { FACEBOOK, TWITTER, INSTAGRAM }

	protected final DialogListener dialogListener;
	protected final Map<Provider, Integer> providers = new LinkedHashMap<Provider, Integer>();
	protected final Map<Provider, String> callbacks = new LinkedHashMap<Provider, String>();
	private Provider currentProvider;
	private final Handler handler = new Handler(Looper.getMainLooper());

	public SocialAuthAdapter(DialogListener listener) {
		dialogListener = listener;
	}

	public void addProvider(Provider provider, int logo) {
		providers.put(provider, logo);
	}

	public void addCallBack(Provider provider, String callBack) {
		callbacks.put(provider, callBack);
	}

	/** Signs in to the provider and tells the listener, with the provider's name under "provider". */
	public void authorize(Context context, final Provider provider) {
		// The context is not used here; socialauth-android uses it to open the provider's sign-in
		// dialog.
		currentProvider = provider;
		handler.post(new Runnable() {
			public void run() {
				Bundle values = new Bundle();
				values.putString("provider", provider.name());
				dialogListener.onComplete(values);
			}
		});
	}

	public void uploadImageAsync(final String message, final String fileName, final Bitmap bitmap, final int quality,
			final SocialAuthListener<Integer> listener) {
		final Provider provider = currentProvider;
		new Thread(new Runnable() {
			public void run() {
				final boolean encoded = provider != null && bitmap != null
						&& bitmap.compress(Bitmap.CompressFormat.JPEG, quality, new ByteArrayOutputStream());
				handler.post(new Runnable() {
					public void run() {
						if (encoded) listener.onExecute(provider.name(), 200);
						else listener.onError(new SocialAuthError("cannot upload " + fileName, null));
					}
				});
			}
		}).start();
	}
}
