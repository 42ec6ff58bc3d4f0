/*
 * Loads images for ImageViews and listeners. The memory LRU cache answers first; otherwise a
 * three-thread pool decodes from the disk cache, downloading into it when the file is missing, and
 * hands the result to the main thread through a Handler. displayImage keys both the cache and the
 * view tag by uri, so a recycled view ignores late results meant for an older uri. One instance
 * serves the whole process.
 */
package com.obrarel.util.bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import com.obrarel.contract.SystemValue;
import com.obrarel.util.http.HttpUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * 图片加载:内存缓存 + 磁盘缓存(SystemValue.IMAGE_CACHE),后台下载,主线程显示
 */
public class ImageLoader {

	private static ImageLoader mInstance;

	// 内存缓存,大小按 KB 计
	private final LruCache<String, Bitmap> mMemoryCache = new LruCache<String, Bitmap>(
			(int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {

		// Entries are weighed in KB, plus one so that no bitmap weighs zero. With a 256 MB heap
		// the limit is 262144 / 8 = 32768 KB.
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getByteCount() / 1024 + 1;
		}
	};
	private final ExecutorService mPool = Executors.newFixedThreadPool(3, new ThreadFactory() {

		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "ImageLoader");
			t.setDaemon(true);
			return t;
		}
	});

	private ImageLoader() {
	}

	public static synchronized ImageLoader getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new ImageLoader();
		}
		return mInstance;
	}

	public void displayImage(String uri, ImageView view) {
		displayImage(uri, view, null);
	}

	/**
	 * 异步显示;view 被复用(tag 已换成别的 uri)时不再设置
	 */
	public void displayImage(final String uri, final ImageView view, DisplayImageOptions options) {
		final int placeholder = options == null ? 0 : options.mPlaceholder;
		// The tag is set before any early return, so pending loads for a previous uri see a
		// mismatch and leave this view alone.
		view.setTag(uri);
		Bitmap cached = uri == null ? null : mMemoryCache.get(uri);
		if (cached != null) {
			view.setImageBitmap(cached);
			return;
		}
		if (placeholder != 0) {
			view.setImageResource(placeholder);
		}
		// A null or empty uri stops here with only the placeholder shown, and no load is ever
		// queued for it.
		if (TextUtils.isEmpty(uri)) {
			return;
		}
		mPool.execute(new Runnable() {

			@Override
			public void run() {
				Bitmap bitmap = null;
				try {
					bitmap = load(uri);
					// load either returns a decoded bitmap or throws, so only real bitmaps enter
					// the cache. An OutOfMemoryError while decoding is handled like an I/O
					// failure.
					mMemoryCache.put(uri, bitmap);
				} catch (IOException | OutOfMemoryError e) {
					Log.w("ImageLoader", "load failed: " + uri, e);
				}
				final Bitmap result = bitmap;
				post(new Runnable() {

					@Override
					public void run() {
						// A mismatch means the view's tag was changed to another uri meanwhile. On
						// failure the placeholder is shown again.
						if (!uri.equals(view.getTag())) {
							return;
						}
						if (result != null) {
							view.setImageBitmap(result);
						} else if (placeholder != 0) {
							view.setImageResource(placeholder);
						}
					}
				});
			}
		});
	}

	/**
	 * 加载到磁盘缓存并解码;交给调用方的 Bitmap 不进内存缓存,调用方可以 recycle
	 */
	public void loadImage(final String uri, final ImageLoadingListener listener) {
		// The start callback is posted before the work is queued, so the main looper always runs
		// it before the result post.
		post(new Runnable() {

			@Override
			public void run() {
				listener.onLoadingStarted(uri, null);
			}
		});
		mPool.execute(new Runnable() {

			@Override
			public void run() {
				Bitmap bitmap = null;
				Throwable error = null;
				try {
					if (TextUtils.isEmpty(uri)) {
						throw new IOException("empty uri");
					}
					bitmap = load(uri);
				} catch (IOException | OutOfMemoryError e) {
					error = e;
				}
				final Bitmap result = bitmap;
				final FailReason reason = new FailReason(error);
				post(new Runnable() {

					@Override
					public void run() {
						if (result != null) {
							listener.onLoadingComplete(uri, null, result);
						} else {
							listener.onLoadingFailed(uri, null, reason);
						}
					}
				});
			}
		});
	}

	private static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}

	// 从磁盘缓存解码,没有时先下载
	private static Bitmap load(String uri) throws IOException {
		File file = getDiscFile(uri);
		// A cached file that will not decode is deleted, so the next call downloads it again
		// instead of failing on the same file.
		Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
		if (bitmap == null) {
			file.delete();
			throw new IOException("cannot decode " + uri);
		}
		return bitmap;
	}

	private static File getDiscFile(String uri) throws IOException {
		File dir = new File(SystemValue.IMAGE_CACHE);
		dir.mkdirs();
		File file = new File(dir, hash(uri));
		if (file.isFile() && file.length() > 0) {
			return file;
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(HttpUtil.rewriteUrl(uri)).openConnection();
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(30000);
		try {
			int status = conn.getResponseCode();
			// Any status outside 200–299, such as 304 or 404, fails before anything is written.
			if (status / 100 != 2) {
				throw new IOException("HTTP " + status + " " + uri);
			}
			// 先写临时文件,完整后再改名,避免半个文件留在缓存里
			File tmp = new File(dir, file.getName() + "." + Thread.currentThread().getId() + ".tmp");
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(tmp);
			try {
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) != -1) {
					out.write(buf, 0, n);
				}
			} finally {
				out.close();
				in.close();
			}
			if (!tmp.renameTo(file)) {
				tmp.delete();
				throw new IOException("cannot write " + file);
			}
		} finally {
			conn.disconnect();
		}
		return file;
	}

	private static String hash(String uri) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(uri.getBytes("UTF-8"));
			// Positive BigInteger hex drops leading zeros, so names can be shorter than 32
			// characters. The hashCode fallback runs only if MD5 or UTF-8 is unavailable.
			return new BigInteger(1, digest).toString(16);
		} catch (Exception e) {
			return Integer.toHexString(uri.hashCode());
		}
	}
}
