/*
 * Looks up a bitmap in three tiers: a map of soft references, then a file in the cache's images
 * directory, then a download that writes that file. Work after a memory miss runs on a pool shared
 * by all loaders. The result returns on the main looper, where the bitmap is shown, or the fail
 * drawable if decoding gave null, only while the view still maps to that URL.
 */
package com.lanvilix.uxinji.nobunaganoyabou.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.brarofen.base.concurrent.ThreadPool;
import com.lanvilix.uxinji.nobunaganoyabou.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Shows a URL's image in an ImageView from the memory cache, else from the file cache or the
 * network on the pool. While busy only the memory cache is used and nothing is downloaded.
 */
public class ImageLoader {
	private static ThreadPool pool = new ThreadPool(3, 10 * 1000, "ImageLoader");
	private Map<String, SoftReference<Bitmap>> memoryCache = Collections
			.synchronizedMap(new HashMap<String, SoftReference<Bitmap>>());
	// 每个ImageView最后要显示的url，列表行复用后旧的结果不再显示
	private Map<ImageView, String> imageViews = Collections
			.synchronizedMap(new WeakHashMap<ImageView, String>());
	private File cacheDir;
	private Handler handler = new Handler(Looper.getMainLooper());

	public ImageLoader(Context context) {
		cacheDir = new File(context.getCacheDir(), "images");
		cacheDir.mkdirs();
	}

	public void DisplayImage(final String url, final ImageView imageView, boolean isBusy) {
		// Recorded before the memory-cache return, so even a cache hit supersedes a download still
		// pending for this view.
		imageViews.put(imageView, url);
		SoftReference<Bitmap> ref = memoryCache.get(url);
		Bitmap bitmap = ref == null ? null : ref.get();
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		imageView.setImageResource(R.drawable.loading);
		// When busy no task starts, and the loading image stays until a later call.
		if (!isBusy) {
			pool.execute(new Runnable() {

				@Override
				public void run() {
					final Bitmap bmp = getBitmap(url);
					if (bmp != null) {
						// Only decoded bitmaps are cached; after a null the next call tries the
						// file and the network again.
						memoryCache.put(url, new SoftReference<Bitmap>(bmp));
					}
					handler.post(new Runnable() {

						@Override
						public void run() {
							if (url.equals(imageViews.get(imageView))) {
								if (bmp != null) {
									imageView.setImageBitmap(bmp);
								} else {
									imageView.setImageResource(R.drawable.fail);
								}
							}
						}
					});
				}
			});
		}
	}

	private Bitmap getBitmap(String url) {
		// The file name is the URL's hash code in decimal, so equal URLs always map to the same
		// file.
		File file = new File(cacheDir, String.valueOf(url.hashCode()));
		if (!file.exists()) {
			// 先写到临时文件再改名，同一url的两个任务不会写坏缓存文件
			File tmp = new File(cacheDir, file.getName() + "." + Thread.currentThread().getId());
			try {
				InputStream is = new URL(url).openStream();
				FileOutputStream fos = new FileOutputStream(tmp);
				byte[] b = new byte[4096];
				int len;
				while ((len = is.read(b)) != -1) {
					fos.write(b, 0, len);
				}
				fos.close();
				is.close();
				tmp.renameTo(file);
			} catch (IOException e) {
				e.printStackTrace();
				tmp.delete();
			}
		}
		// When the download failed no file exists, decodeFile yields null, and the caller shows
		// the fail image.
		return BitmapFactory.decodeFile(file.getAbsolutePath());
	}
}
