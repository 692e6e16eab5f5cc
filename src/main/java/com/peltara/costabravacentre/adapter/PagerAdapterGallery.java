/*
 * Supplies ViewPager pages, one per CBImage, each inflated from poilayout_details_item with its
 * image loaded from the original URL through the shared ImageLoader. instantiateItem adds each
 * page to the pager and destroyItem removes it. Because getItemPosition always answers
 * POSITION_NONE, every page is rebuilt when the pager is told its data changed, which is what lets
 * setItems swap in a new list. No page state is saved or restored.
 */
package com.peltara.costabravacentre.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.peltara.costabravacentre.R;
import com.peltara.costabravacentre.object.CBImage;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * Clase extendida de @PagerAdapter de gestión y despliegue de la fotogaleria
 */
public class PagerAdapterGallery extends PagerAdapter {

	/**
	 * The starting value of 10 is always replaced by the list size in the constructor.
	 */
	private int NUM_GALLERY_VIEWS = 10;
	private ArrayList<CBImage> items;
	private Activity myActivity;
	private Context myContext;

	// UIL
	private DisplayImageOptions imgDisplayOptions;
	private ImageLoader imageLoader;

	public PagerAdapterGallery(Context context, ArrayList<CBImage> items) {
		// The page count follows the list size, here and in setItems.
		NUM_GALLERY_VIEWS = items.size();
		// The context must be an Activity; any other context makes this cast throw.
		myActivity = (Activity) context;
		this.myContext = context;
		this.items = items;

		imageLoader = ImageLoader.getInstance();

		imgDisplayOptions = new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.ic_stub)
		.resetViewBeforeLoading(true)
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.build();
	}

	@Override
	public int getCount() {
		return NUM_GALLERY_VIEWS;
	}

	@Override
	public Object instantiateItem(View collection, int position) {
		LayoutInflater inflater = (LayoutInflater) myActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View v = inflater.inflate(R.layout.poilayout_details_item, null, false);

		ImageView productImage = (ImageView) v.findViewById(R.id.place_image);

		// A null entry still gets a page, but no image is loaded into it.
		if (items.get(position) != null) {
			imageLoader.displayImage(items.get(position).getImgOriginal(), productImage, imgDisplayOptions, null);
		}
		((ViewPager) collection).addView(v, 0);

		return v;
	}

	@Override
	public void destroyItem(View collection, int position, Object view) {
		((ViewPager) collection).removeView((View) view);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Each page object returned by instantiateItem is the page view itself, so identity is the
		// match.
		return view == object;
	}

	@Override
	public void finishUpdate(View container) {}
	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {}

	@Override
	public Parcelable saveState() {
		return null;
	}

	@Override
	public void startUpdate(View container) {}

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;   // force a refresh
    }

	public ArrayList<CBImage> getItems() {
		return items;
	}

	/**
	 * The page count follows the new list, but the pager only shows the change after
	 * notifyDataSetChanged is called.
	 */
	public void setItems(ArrayList<CBImage> items) {
		this.items = items;
		NUM_GALLERY_VIEWS = items.size();
	}

}
