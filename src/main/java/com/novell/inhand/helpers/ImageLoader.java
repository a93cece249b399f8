package com.novell.inhand.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Fetches images off the UI thread and shows them in their views; a fetched image is kept, so the
 * next call for the same address shows it at once.
 */
public class ImageLoader {
	/**
	 * The cache is static and shared by all loaders and never shrinks. It is synchronized because
	 * background tasks put into it.
	 */
	private static final Map<String, Bitmap> cache = Collections.synchronizedMap(new HashMap<String, Bitmap>());

	public ImageLoader(Context context) {
	}

	public void DisplayImage(final String url, final ImageView imageView) {
		// The tag is set before the empty-address return, so an older fetch that finishes later is
		// not shown in this view.
		imageView.setTag(url);
		// With no address the view keeps whatever image it already showed.
		if (url == null || url.length() == 0) {
			return;
		}
		Bitmap bitmap = cache.get(url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				try {
					InputStream in = new URL(url).openStream();
					try {
						Bitmap fetched = BitmapFactory.decodeStream(in);
						// An undecodable response is not cached, so the next call for this address
						// fetches it again.
						if (fetched != null) {
							cache.put(url, fetched);
						}
						return fetched;
					} finally {
						in.close();
					}
				} catch (Exception e) {
					Log.v("com.novell.inhand", "image not loaded: " + url + " " + e);
					return null;
				}
			}

			@Override
			protected void onPostExecute(Bitmap fetched) {
				// A recycled row may show another item by now.
				if (fetched != null && url.equals(imageView.getTag())) {
					imageView.setImageBitmap(fetched);
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
