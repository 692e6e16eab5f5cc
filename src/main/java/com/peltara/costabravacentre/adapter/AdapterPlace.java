/*
 * Binds a list of CBPlace items to rows inflated from row_place, filling in name, address, city,
 * category, distance, a thumbnail, hotel stars and a red tint for closed places. Each bound row
 * hands its arrow view to the place's compass object and tags the arrow with the place id through
 * its content description. updateCompass later walks the whole item list, works out each place's
 * direction relative to the device heading, and rotates only the arrows whose tag still matches
 * their place. The user position behind those bearings is read once from the "perfil" preferences
 * in the constructor, so later changes there are not seen by an adapter that already exists.
 */
package com.peltara.costabravacentre.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.StateListDrawable;
import android.hardware.GeomagneticField;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TableRow;
import android.widget.TextView;

import com.peltara.costabravacentre.R;
import com.peltara.costabravacentre.object.CBConstant;
import com.peltara.costabravacentre.object.CBImage;
import com.peltara.costabravacentre.object.CBPlace;
import com.peltara.costabravacentre.object.CBType;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Clase (extiende @ArrayAdapter) para la inflación de lugares
 */

public class AdapterPlace extends ArrayAdapter<CBPlace> implements SimpleAdapter.ViewBinder {

	private Context context;
	/**
	 * Same list handed to the ArrayAdapter superclass; getView and updateCompass index into it
	 * directly, so positions in both agree.
	 */
	private ArrayList<CBPlace> items;
    /**
     * Its color tints the type strip of every row, applied only when a row is first inflated.
     */
    private CBType mySelectedType;

	// UIL
	private DisplayImageOptions imgDisplayOptions;
	private ImageLoader imageLoader;

    /**
     * Origin for every bearing and for the geomagnetic field in updateCompass; its altitude is
     * never set, so it stays 0.
     */
    private Location myLocation;

	public AdapterPlace(Context context, int textViewResourceId, ArrayList<CBPlace> items, CBType myType){
		super(context, textViewResourceId, items);
		this.items = items;
		this.context = context;
        this.mySelectedType = myType;

		imageLoader = ImageLoader.getInstance();

		imgDisplayOptions = new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.ic_stub)
		.resetViewBeforeLoading(true)
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.build();

        // Coordinates are stored as strings; a missing key falls back to the CBConstant default,
        // while a stored value that is not a number makes parseDouble throw and the adapter is not
        // built.
        SharedPreferences settings = context.getSharedPreferences("perfil", Context.MODE_PRIVATE);

        String myLatString = settings.getString("lat", String.valueOf(CBConstant.DEFAULT_LAT));
        String myLonString = settings.getString("lon", String.valueOf(CBConstant.DEFAULT_LON));
        myLocation = new Location("myLocation");
        myLocation.setLatitude(Double.parseDouble(myLatString));
        myLocation.setLongitude(Double.parseDouble(myLonString));
        myLocation.setTime(new Date().getTime());
	}

	/**
	 * Formats in the default locale with at most decimaldigits fraction digits and no trailing
	 * zeros, e.g. decimalDigits(1, 2.46f) gives "2.5" (or "2,5" where the locale uses a comma) and
	 * 3.0f gives "3".
	 */
	public String decimalDigits(int decimaldigits,float x)
	{
		NumberFormat numFormat = NumberFormat.getNumberInstance();
		numFormat.setMaximumFractionDigits(decimaldigits);
		String resultS = numFormat.format(x);
		return resultS;
	}

	/**
	 * Fonts, row background and type color are set only when a row is inflated; everything that
	 * depends on the place is set again on every call, because recycled rows keep the values of
	 * the place they showed before.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A recycled view whose tag is not a ViewHolder cannot be reused, so a fresh row is
		// inflated instead of casting the tag.
		if (convertView == null || !(convertView.getTag() instanceof ViewHolder)) {
			convertView = LayoutInflater.from(context).inflate(R.layout.row_place, null);
			holder = new ViewHolder();
			holder.textTitle = (TextView) convertView.findViewById(R.id.place_title);
			holder.textAddress = (TextView) convertView.findViewById(R.id.place_address);
			holder.textCity = (TextView) convertView.findViewById(R.id.place_city);
			holder.textCategory = (TextView) convertView.findViewById(R.id.place_category);
			holder.textDistance = (TextView) convertView.findViewById(R.id.place_distance);
			holder.imagePlace = (ImageView) convertView.findViewById(R.id.place_image);
			holder.compass = (ImageView) convertView.findViewById(R.id.place_compass);
			holder.lineType = (FrameLayout) convertView.findViewById(R.id.place_line_type);
            holder.hotelStars = (TableRow) convertView.findViewById(R.id.place_category_stars);
			holder.row = (RelativeLayout) convertView.findViewById(R.id.row_place_layout);

			holder.lineType.setBackgroundColor(context.getResources().getColor(mySelectedType.getColor()));

            // The first state that matches wins, so a pressed or selected row is white and any
            // other row is half-transparent white.
            StateListDrawable stateListDrawable = new StateListDrawable();
            stateListDrawable.addState(new int[] { android.R.attr.state_pressed },
                    context.getResources().getDrawable(R.color.white));
            stateListDrawable.addState(new int[] { android.R.attr.state_selected },
                    context.getResources().getDrawable(R.color.white));
            stateListDrawable.addState(new int[] { -android.R.attr.state_selected },
                    context.getResources().getDrawable(R.color.white_alpha50));
            stateListDrawable.addState(new int[] { -android.R.attr.state_pressed },
                    context.getResources().getDrawable(R.color.white_alpha50));

            holder.row.setBackgroundDrawable(stateListDrawable);

			// The four typefaces are loaded from assets once per inflated row, not on every bind.
			Typeface faceTitle = Typeface.createFromAsset(context.getAssets(), CBConstant.fontCostaBravaTitleBold);
			Typeface faceSubTitle = Typeface.createFromAsset(context.getAssets(), CBConstant.fontCostaBravaTitle);
			Typeface faceBody = Typeface.createFromAsset(context.getAssets(), CBConstant.fontCostaBrava);
			Typeface faceHighlight = Typeface.createFromAsset(context.getAssets(), CBConstant.fontCostaBravaBold);

			//TEXTVIEW
			holder.textTitle.setTypeface(faceTitle);
			holder.textAddress.setTypeface(faceBody);
			holder.textCity.setTypeface(faceBody);
			holder.textCategory.setTypeface(faceSubTitle);
			holder.textDistance.setTypeface(faceSubTitle);

            holder.star1 = (ImageView) convertView.findViewById(R.id.star_1);
            holder.star2 = (ImageView) convertView.findViewById(R.id.star_2);
            holder.star3 = (ImageView) convertView.findViewById(R.id.star_3);
            holder.star4 = (ImageView) convertView.findViewById(R.id.star_4);
            holder.star5 = (ImageView) convertView.findViewById(R.id.star_5);

			// Storing the holder in the tag lets the else branch skip every findViewById on reuse.
			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// If the entry is null, the row keeps whatever the recycled view last showed.
		CBPlace myPlace = items.get(position);

		if (myPlace != null) {

            // updateCompass compares this id with the place id before rotating, since the arrow
            // view may since have been handed to another place.
            holder.compass.setContentDescription(String.valueOf(myPlace.getId()));


            // The view is handed to the place's compass so updateCompass can rotate it, and shown
            // again when a place without compass hid it. Places with no compass hide the arrow but
            // keep its space.
            if (myPlace.getMyCompass() != null) {
                myPlace.getMyCompass().setCompass(holder.compass);
                holder.compass.setVisibility(View.VISIBLE);
            } else
                holder.compass.setVisibility(View.INVISIBLE);

			holder.textTitle.setText(myPlace.getName());
			holder.textAddress.setText(myPlace.getAddress());
			holder.textCity.setText(myPlace.getCity());
			// Upper-cased with a locale built from the default language only.
			holder.textCategory.setText(myPlace.getCategory().getName().toUpperCase(new Locale(Locale.getDefault().getLanguage())));
			// Distance is in kilometres, and 0 counts as unknown and shows "---". Below 1 it is
			// truncated to whole metres, e.g. 0.4567 gives "456m.", and from 1 upward it gets one
			// decimal, e.g. 2.46 gives "2.5km.".
			if (myPlace.getDistance() != 0){
				double distance = myPlace.getDistance();
				if (myPlace.getDistance() < 1){
					distance = myPlace.getDistance() * 1000;
					holder.textDistance.setText(((int) distance) + "m.");
				}
				else
					holder.textDistance.setText(decimalDigits(1, (float)distance) + "km.");
			} else{
				holder.textDistance.setText("---");
			}
			if (!myPlace.isClosed()) {
				// Only the thumbnail of the first gallery image is shown; without a gallery, or
				// before the loader is initialised, the stub drawable is set.
				if (myPlace.getGallery() != null && imageLoader.isInited()) {
					imageLoader.displayImage(myPlace.getGallery().get(0).getImgThumb(), holder.imagePlace, imgDisplayOptions, null);
				}
				else if (myPlace.getGallery() == null || !imageLoader.isInited()) {
					holder.imagePlace.setImageResource(R.drawable.ic_stub);
				}

				// Each bind sets the row background again, so a recycled row that showed a closed
				// place loses its red tint.
				holder.row.setBackgroundResource(R.color.white_alpha50);

            } else if (myPlace.isClosed()) {
				// Closed places load no image: a fixed icon and a red half-transparent background
				// mark them.
				holder.imagePlace.setImageResource(R.drawable.ic_closed);
				holder.row.setBackgroundResource(R.color.red_alpha50);
            }

			// CATEGORIA HOTELS: las estrellas salen del número en el nombre de la categoría
			if (myPlace.getCategory().getName().contains("otel") || myPlace.getCategory().getName().contains("ôtel")) {

                // Reached when the category name contains "otel" or "ôtel". The digits are tested
                // in order from 1 to 5 and the first one found sets the count, e.g. a name holding
                // both "1" and "5" shows one star.
                holder.hotelStars.setVisibility(View.VISIBLE);
                int starCounter = 0;

                if (myPlace.getCategory().getName().contains("1")) {
                    starCounter = 1;
                    holder.star1.setVisibility(View.VISIBLE);
                    holder.star2.setVisibility(View.GONE);
                    holder.star3.setVisibility(View.GONE);
                    holder.star4.setVisibility(View.GONE);
                    holder.star5.setVisibility(View.GONE);

                } else if (myPlace.getCategory().getName().contains("2")) {
                    starCounter = 2;
                    holder.star1.setVisibility(View.VISIBLE);
                    holder.star2.setVisibility(View.VISIBLE);
                    holder.star3.setVisibility(View.GONE);
                    holder.star4.setVisibility(View.GONE);
                    holder.star5.setVisibility(View.GONE);

                } else if (myPlace.getCategory().getName().contains("3")) {
                    starCounter = 3;
                    holder.star1.setVisibility(View.VISIBLE);
                    holder.star2.setVisibility(View.VISIBLE);
                    holder.star3.setVisibility(View.VISIBLE);
                    holder.star4.setVisibility(View.GONE);
                    holder.star5.setVisibility(View.GONE);

                } else if (myPlace.getCategory().getName().contains("4")) {
                    starCounter = 4;
                    holder.star1.setVisibility(View.VISIBLE);
                    holder.star2.setVisibility(View.VISIBLE);
                    holder.star3.setVisibility(View.VISIBLE);
                    holder.star4.setVisibility(View.VISIBLE);
                    holder.star5.setVisibility(View.GONE);

                } else if (myPlace.getCategory().getName().contains("5")) {
                    starCounter = 5;
                    holder.star1.setVisibility(View.VISIBLE);
                    holder.star2.setVisibility(View.VISIBLE);
                    holder.star3.setVisibility(View.VISIBLE);
                    holder.star4.setVisibility(View.VISIBLE);
                    holder.star5.setVisibility(View.VISIBLE);
                }

                // When a star count is found, the category text is replaced by the generic hotel
                // string; without one the star row of a recycled view is hidden.
                if (starCounter > 0)
                    holder.textCategory.setText(context.getResources().getString(R.string.hotel));
                else if (starCounter == 0)
                    holder.hotelStars.setVisibility(View.GONE);

			// NOT HOTEL
			} else if (!myPlace.getCategory().getName().contains("Hot") && !myPlace.getCategory().getName().contains("Hôt")) {
                // Reached only when the name has neither "otel" nor "ôtel"; the star row is hidden
                // unless the name still contains "Hot" or "Hôt".
                holder.hotelStars.setVisibility(View.GONE);
            }

		}

		// Writes the same place back at its own position; the list's size and order do not change.
		items.set(position, myPlace);
		return convertView;
	}

	/**
	 * Returning false tells a SimpleAdapter using this binder to apply its default binding to
	 * every view.
	 */
	public boolean setViewValue(View view, Object data,
	                            String textRepresentation) {
		return false;
	}

	/**
	 * Caches the row's child views so that rebinding a recycled row needs no lookups.
	 */
	private class ViewHolder {
		TextView textTitle;
		TextView textAddress;
		TextView textCity;
		TextView textCategory;
		TextView textDistance;
		ImageView imagePlace;
		ImageView compass;
		FrameLayout lineType;
        TableRow hotelStars;
        RelativeLayout row;

        ImageView star1;
        ImageView star2;
        ImageView star3;
        ImageView star4;
        ImageView star5;
	}

	/**
	 * Turns the arrow about its own centre, and fill-after keeps it at toDegrees once the
	 * animation ends. With the duration of 0 that updateCompass passes, the arrow jumps straight
	 * to the new angle.
	 */
	private void animate(double fromDegrees, double toDegrees, long durationMillis, ImageView compass) {
		RotateAnimation rotate = new RotateAnimation((float) fromDegrees, (float) toDegrees, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

		rotate.setDuration(durationMillis);
		rotate.setFillEnabled(true);
		rotate.setFillAfter(true);

		compass.startAnimation(rotate);
	}

	/**
	 * The declination comes from a field model at the stored position, with altitude 0 and the
	 * current time.
	 */
	public void updateCompass(float azimuth) {
        GeomagneticField geoField = new GeomagneticField(
                (float) myLocation.getLatitude(),
                (float) myLocation.getLongitude(),
                (float) myLocation.getAltitude(),
                System.currentTimeMillis());

        // The orientation sensor's azimuth arrives in degrees; the magnetic declination turns it
        // into the heading from true north, the north of the bearings below.
        final float headingDegrees = azimuth + geoField.getDeclination();

        for(int i=0; i<items.size(); i++) {
            // places without compass are skipped
            if (items.get(i).getMyCompass() == null) {
                continue;
            }
            // bearingTo gives degrees east of true north and may be negative, e.g. bearing -170
            // with heading 200 gives -370 % 360 = -10, which the wrap below turns into 350.
            float bearing = myLocation.bearingTo(items.get(i).getMyCompass().getTarget());
            // Clockwise from the heading to the bearing, as the arrow turns.
            float direction = (bearing - headingDegrees) % 360;

            // This wraps a negative difference into 0..360, e.g. bearing 10 minus heading 40 gives
            // -30, which becomes 330.
            if (direction < 0.0f) {
                direction = direction + 360.0f;
            }

            // A recycled arrow view is turned only for the place whose id it holds now, not for
            // the places it was handed to before.
            ImageView compass = items.get(i).getMyCompass().getCompass();
            // A place whose compass has never been handed a view has no arrow to turn and is
            // skipped.
            if (compass != null && String.valueOf(items.get(i).getId()).equals(String.valueOf(compass.getContentDescription()))) {

                // A current angle of 0 is treated as the first reading: any running animation is
                // cleared and the previous and current angles both take the new direction, so the
                // first turn has no sweep. A real direction of exactly 0 takes this branch as
                // well.
                if (items.get(i).getMyCompass().getmCurrAngle() == 0){
                    items.get(i).getMyCompass().getCompass().clearAnimation();
                    items.get(i).getMyCompass().setmCurrAngle(direction);
                    items.get(i).getMyCompass().setmPrevAngle(direction);
                } else {
                    // Otherwise the old current angle becomes the start, so the rotation runs from
                    // the last shown direction to the new one.
                    items.get(i).getMyCompass().setmPrevAngle(items.get(i).getMyCompass().getmCurrAngle());
                    items.get(i).getMyCompass().setmCurrAngle(direction);
                }

				animate(items.get(i).getMyCompass().getmPrevAngle(),items.get(i).getMyCompass().getmCurrAngle(), 0, items.get(i).getMyCompass().getCompass());
            }

        }

	}
}
