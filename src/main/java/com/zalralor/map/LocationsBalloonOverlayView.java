/*
 * Builds the info-window view for location markers whose snippet text holds JSON. setData parses
 * that snippet into a MarkerSnippet and takes the title and image URL from it. The snippet text
 * view itself is always hidden. The image loads asynchronously, and on arrival the marker's info
 * window is shown again only while isSecondTime is false. The callback then sets the flag, so the
 * constructor, setIsSecondTime and the load callback all share it.
 */
package com.zalralor.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.Gson;
import com.zalralor.devpackage.locations.MarkerSnippet;
import com.zalralor.helpers.Utils;

import net.manageapps.app_68494.R;

	public class LocationsBalloonOverlayView extends FrameLayout {

		public static final String TAG = LocationsBalloonOverlayView.class.getName();	

		private LinearLayout layout;
		private TextView title;
		private TextView snippet;
		private ImageView icon;
		/**
		 * Guards the info-window refresh; setIsSecondTime(false) allows one more re-show after the
		 * next image arrives.
		 */
		private Boolean isSecondTime;


		public void setIsSecondTime(Boolean isSecondTime) {
			this.isSecondTime = isSecondTime;
		}

		/**
		 * Create a new LocationsBalloonOverlayView.
		 * 
		 * @param context - The activity context.
		 * @param balloonBottomOffset - The bottom padding (in pixels) to be applied
		 * when rendering this view.
		 */
		public LocationsBalloonOverlayView(Context context, int balloonBottomOffset, boolean isSecondTime) {

			super(context);			

			setPadding(10, 0, 10, balloonBottomOffset);

			this.isSecondTime = isSecondTime;			

			layout = new LinearLayout(context);
			layout.setVisibility(VISIBLE);

			// Unlike the user balloon, this one gets its inflater from the context passed in.
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View balloonView = inflater.inflate(R.layout.map_balloon_overlay, layout);
			title = balloonView.findViewById(R.id.balloon_item_title);
			snippet = balloonView.findViewById(R.id.balloon_item_snippet);		
			icon = balloonView.findViewById(R.id.avatar);

			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);

			params.gravity = Gravity.NO_GRAVITY;

			addView(layout, params);	
		}

		public void setData(final Marker item){		

			layout.setVisibility(VISIBLE);

			Gson gson = new Gson();
			// The marker's snippet string is JSON for a MarkerSnippet, not display text.
			MarkerSnippet markerSnippet  = gson.fromJson(item.getSnippet(), MarkerSnippet.class);

			String imgUrl = markerSnippet.getImgUrl();

			// A URL of "0" is treated like an empty one: no load starts and the icon is hidden.
			if(!Utils.isEmpty(imgUrl) && !imgUrl.equals("0")){
				Glide.with(layout.getContext())
				.load(imgUrl)
				.asBitmap()
				.centerCrop()
				.skipMemoryCache(false)
				.diskCacheStrategy(DiskCacheStrategy.ALL)
				.into(new BitmapImageViewTarget(icon){

					@Override
					protected void setResource(Bitmap resource) {
						super.setResource(resource);					
						// Only the first delivery after the flag is cleared re-shows the info
						// window; later deliveries just set the image.
						if(!isSecondTime){
							isSecondTime = true;
							item.showInfoWindow();
						}
					}
				});

			}else{
				icon.setVisibility(View.GONE);
			}

			if(!Utils.isEmpty(markerSnippet.getTitle())){
				title.setVisibility(View.VISIBLE);
				title.setText(markerSnippet.getTitle());
			}else{
				title.setVisibility(View.GONE);
			}

			// Hidden in every case because the snippet carries JSON rather than text to show.
			snippet.setVisibility(View.GONE);
		}
	}
