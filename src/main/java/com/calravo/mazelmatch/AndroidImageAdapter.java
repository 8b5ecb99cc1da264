/*
 * Feeds a ViewPager-style pager from a list of UserImage entries. Each page is a new centred
 * ImageView that an ImageDownloaderTask fills in the background from the image server, using the
 * entry's ImageFilename.
 */
package com.calravo.mazelmatch;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;

public class AndroidImageAdapter extends PagerAdapter {
	Context mContext;
	public ArrayList<UserImage> sliderImagesURLs;

	AndroidImageAdapter(Context context,  ArrayList sliderImagesURLs) {
		mContext = context;
		this.sliderImagesURLs = sliderImagesURLs;

	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the ImageView itself as the page key, so comparing by identity
		// is enough here.
		return view == object;
	}
	@Override
	public int getCount() {
		return this.sliderImagesURLs.size();
	} 

	@Override
	public Object instantiateItem(ViewGroup container, int position) {

		ImageView imageView = new ImageView(mContext);
		imageView.setScaleType(ImageView.ScaleType.CENTER);
		imageView.setAdjustViewBounds(true);

		ImageDownloaderTask imageDownloader = new ImageDownloaderTask(imageView);
		// The download runs asynchronously, so the page is added and shown empty until the task
		// sets the image.
		imageDownloader.execute("http://app-server.example/images/" + this.sliderImagesURLs.get(position).ImageFilename);

		container.addView(imageView, 0);

		return imageView;

	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {

		container.removeView((ImageView) object);

	}

	@Override
	public int getItemPosition(Object object) {
		// Reporting every page as gone makes the pager rebuild all pages after
		// notifyDataSetChanged, so the page count matches the list again.
		return POSITION_NONE;
	}

}
