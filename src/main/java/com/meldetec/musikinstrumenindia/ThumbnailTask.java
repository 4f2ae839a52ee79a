/*
 * Decodes the asset twice: a bounds-only pass reads its width, then a second pass decodes at a
 * power-of-two sample size that keeps the result at least as wide as the view's layout width. The
 * drawable goes into the cache before it is returned, so it is cached even when the view has since
 * moved on. onPostExecute touches the view only when its tag still equals the path, and clears the
 * tag afterwards.
 */
package com.meldetec.musikinstrumenindia;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes an asset image off the main thread, scaled down to about the view's width, into the
 * cache, and sets it on the view only while the view's tag still names that asset.
 */
public class ThumbnailTask extends AsyncTask<BitmapCache, Void, BitmapDrawable> {

	private final ImageView imageView;
	private final String assetPath;
	private final Resources resources;
	private final int width;

	public ThumbnailTask(ImageView imageView, String assetPath) {
		this.imageView = imageView;
		this.assetPath = assetPath;
		this.resources = imageView.getResources();
		ViewGroup.LayoutParams params = imageView.getLayoutParams();
		// No layout params, or a width of match_parent or wrap_content (both negative constants),
		// leaves width at or below 0, and doInBackground then decodes at full size.
		this.width = params == null ? 0 : params.width;
	}

	@Override
	protected BitmapDrawable doInBackground(BitmapCache... cache) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// The first decode only fills outWidth and returns no bitmap; the flag is cleared
			// before the second decode, which would otherwise return no bitmap either.
			options.inJustDecodeBounds = true;
			decode(options);
			options.inJustDecodeBounds = false;
			options.inSampleSize = 1;
			// The loop doubles the sample size while halving once more still leaves the width at
			// least the view's. For example, outWidth 1000 and width 200 give 1000/2=500 and
			// 1000/4=250, both kept, then 1000/8=125, which stops it at 4, so the image is decoded
			// 250 wide.
			while (width > 0 && options.outWidth / (options.inSampleSize * 2) >= width) {
				options.inSampleSize *= 2;
			}
			BitmapDrawable drawable = new BitmapDrawable(resources, decode(options));
			// execute must be given at least one cache; an empty array throws here, outside the
			// IOException handler.
			cache[0].put(assetPath, drawable);
			return drawable;
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Opens the asset afresh on each call because each decode reads the stream to its end; the
	 * stream is closed even when decoding throws.
	 */
	private Bitmap decode(BitmapFactory.Options options) throws IOException {
		InputStream in = resources.getAssets().open(assetPath);
		try {
			return BitmapFactory.decodeStream(in, null, options);
		} finally {
			in.close();
		}
	}

	@Override
	protected void onPostExecute(BitmapDrawable drawable) {
		// Comparing from the path's side keeps a null tag from matching; clearing the tag stops
		// any other task still pending for this view from replacing the image.
		if (drawable != null && assetPath.equals(imageView.getTag())) {
			imageView.setImageDrawable(drawable);
			imageView.setTag(null);
		}
	}
}
