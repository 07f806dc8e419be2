/*
 * Loads contact photos by phone number, scales them to 100x100 and caches them in a synchronized
 * map keyed by number. fetchDrawableOnThread shows a default bitmap at once and serves cached
 * bitmaps directly. Otherwise it runs fetchDrawable on a new thread, caches the result and posts
 * it through a Handler to the ImageView. The view's tag carries the number it currently shows, so
 * a late result for a view that has been rebound is dropped.
 */
package com.talratec.smsboxad;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class DrawableManager {
	private final Map<String, Bitmap> drawableMap;
	private Context mContext = null;
	/**
	 * Single shared instance made by getObj. It keeps the Context passed on the first call.
	 */
	private static DrawableManager obj = null;
	
	public DrawableManager(Context context) {
		mContext = context;
		drawableMap = Collections.synchronizedMap(new HashMap<String, Bitmap>());
	}

	static DrawableManager getObj(Context context) {
		if (obj == null) {
			obj = new DrawableManager(context);
		}
		return obj;
	}

	/**
	 * Returns the cached bitmap when present. Otherwise it reads the record for the number and
	 * decodes its stored photo bytes. Nothing is cached here, since only fetchDrawableOnThread
	 * writes the map. Any exception, including one from a missing record, is logged and turned
	 * into null.
	 */
	public Bitmap fetchDrawable(String number) {
		Bitmap photo = null;
		
		if (drawableMap.containsKey(number)) {
			photo = drawableMap.get(number);
		}
		else {
			Log.d(this.getClass().getSimpleName(), "image url:"+number);

			try {
				UserEntryListView entry = DatabaseInterface.getRecFromNumber(number, mContext);
				photo = BitmapScaler.getBitmapFromBytes(mContext, entry.photoByte, false);
				if(photo!=null)
				{
					Bitmap tmpphoto = photo;
					// Cached images are always 100x100; the unscaled source is recycled right
					// away, unless it already was 100x100 and is the one returned.
					photo = Bitmap.createScaledBitmap(tmpphoto, 100, 100, true);
					if (photo != tmpphoto)
						tmpphoto.recycle();
				}
			} catch (Exception e) {
	            Log.e(this.getClass().getSimpleName(), "fetchDrawable failed", e);
	            return null;
	        }
		}
		
		return photo;
	}

	public void fetchDrawableOnThread(final String number, final ImageView imageView, final Bitmap def) {
		// The default is shown and the tag is set before any lookup, so a reused view never keeps
		// the previous number's photo.
		imageView.setImageBitmap(def);
		imageView.setTag(number);

		if (drawableMap.containsKey(number) && imageView.getTag().toString().equals(number)) {
			Bitmap tmp = drawableMap.get(number);
			if(tmp!=null && !tmp.isRecycled())
				imageView.setImageBitmap(tmp);
			imageView.invalidate();
        }
		else {
	        // A Handler built without a Looper binds to the calling thread's looper. This method
	        // must therefore run on a thread that has one, normally the UI thread.
	        final Handler handler = new Handler() {
	            @Override
	            public void handleMessage(Message message) {
	                BitmapWrapper bwp = (BitmapWrapper) message.obj;
	                // Comparing the number with the tag drops the result if the view has since
	                // been bound to another number.
	                if(bwp.bitmap!=null && bwp.number.equals(imageView.getTag().toString())) {
	                	if(!bwp.bitmap.isRecycled())
	                		imageView.setImageBitmap(bwp.bitmap);
		                imageView.invalidate();
	                }
	            }
	        };

	        Thread thread = new Thread() {
	            @Override
	            public void run() {
	            	Bitmap drawable = fetchDrawable(number);
	            	if(drawable == null)
	            	{
	            		// A number with no photo caches the default, so later calls skip the
	            		// database lookup.
	            		drawable = def;
	            	}
	                // The map is written from worker threads and read from the UI thread, so it is
	                // synchronized.
	                drawableMap.put(number, drawable);
	                BitmapWrapper wrap = new BitmapWrapper();
	                wrap.bitmap = drawable;
	                wrap.number = number;
	                Message message = handler.obtainMessage(1, wrap);
	                handler.sendMessage(message);
	            }
	        };
	        thread.start();
		}
	}

	private InputStream fetch(String urlString) throws MalformedURLException, IOException {
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpGet request = new HttpGet(urlString);
		HttpResponse response = httpClient.execute(request);
		
		return response.getEntity().getContent();
	}
	
	public class BitmapWrapper
	{
		public Bitmap bitmap ;
		public String number ;
	}
}
