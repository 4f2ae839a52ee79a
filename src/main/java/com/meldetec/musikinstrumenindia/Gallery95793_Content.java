package com.meldetec.musikinstrumenindia;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.widget.ImageView;

/**
 * The photo screen: the photo at extra index_position of the gallery's photo files, decoded and
 * cached as the gallery's thumbnails are. Up returns to the gallery.
 */
public class Gallery95793_Content extends AndromoActivity {

	@Override
	protected void setContentView() {
		setContentView(R.layout.photo_content_main);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Gallery95793_activity_title);
		int position = getIntent().getIntExtra("index_position", 0);
		String assetPath = "Gallery95793/gallery_635536_417767_95793/"
				+ getResources().getStringArray(R.array.Gallery95793_photo_files)[position];
		ImageView photo = (ImageView) findViewById(R.id.photo);
		photo.setTag(assetPath);
		BitmapDrawable drawable = BitmapCache.getInstance(this).getDrawable(assetPath, new ThumbnailTask(photo, assetPath));
		if (drawable != null) {
			photo.setImageDrawable(drawable);
			photo.setTag(null);
		}
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.Gallery95793_Content_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return new ParentChecker().isReachable(this, "material");
	}
}
