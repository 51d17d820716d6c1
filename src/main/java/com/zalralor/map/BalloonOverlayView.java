/*
 * Builds the custom info-window view for a map marker. The constructor inflates the balloon layout
 * into an inner LinearLayout and keeps its title, snippet and avatar views, which setData then
 * fills from a Marker and a DataRow. Title and snippet come from the marker and are hidden when
 * empty. The avatar is loaded from the row's profile image value. When that bitmap arrives, the
 * marker's info window is shown again so the map renders it with the picture in place.
 */
package com.zalralor.map;

import android.app.Activity;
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
import com.zalralor.helpers.App;
import com.zalralor.helpers.OnAvatarClickListener;
import com.zalralor.helpers.Utils;
import com.zalralor.models.DataRow;

import net.manageapps.app_68494.R;

public class BalloonOverlayView extends FrameLayout {
	
	public static final String TAG = BalloonOverlayView.class.getName();	

	private Activity activity;
	private LinearLayout layout;
	private TextView title;
	private TextView snippet;
	private ImageView avatar;

	/**
	 * Create a new BalloonOverlayView.
	 * 
	 * @param activity - The activity.
	 * @param balloonBottomOffset - The bottom padding (in pixels) to be applied
	 * when rendering this view.
	 */
	public BalloonOverlayView(Activity activity, int balloonBottomOffset) {

		super(activity);
		this.activity = activity;

		// Horizontal padding is fixed at 10 pixels on each side; only the bottom padding comes
		// from the caller.
		setPadding(10, 0, 10, balloonBottomOffset);

		layout = new LinearLayout(activity);
		layout.setVisibility(VISIBLE);

		// The inflater comes from the application object, not from the activity passed in.
		LayoutInflater inflater = (LayoutInflater) App.get().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with the LinearLayout as root attaches the balloon to it and returns that
		// LinearLayout, so the lookups below search inside it.
		View balloonView = inflater.inflate(R.layout.map_balloon_overlay, layout);
		title = balloonView.findViewById(R.id.balloon_item_title);
		snippet = balloonView.findViewById(R.id.balloon_item_snippet);		
		avatar = balloonView.findViewById(R.id.avatar);

		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);

		params.gravity = Gravity.NO_GRAVITY;

		addView(layout, params);	
	}

	public void setData(final Marker item, DataRow row){		

		layout.setVisibility(VISIBLE);

		if(!Utils.isEmpty(item.getTitle())){
			title.setVisibility(View.VISIBLE);
			title.setText(item.getTitle());
		}else{
			title.setVisibility(View.GONE);
		}

		if(!Utils.isEmpty(item.getSnippet())){
			snippet.setVisibility(View.VISIBLE);	
			snippet.setText(item.getSnippet());							
		}else{
			snippet.setVisibility(View.GONE);
		}
		
		String profImg = row.getValue(R.string.K_PROFILE_IMAGE);
		// With an empty profile image, no load starts and no click listener is set, so the avatar
		// keeps whatever it showed before.
		if(!Utils.isEmpty(profImg)){
    		Glide.with(activity)
    		.load(profImg)
    		.asBitmap()
    		.centerCrop()
    		.skipMemoryCache(false)
    		.diskCacheStrategy(DiskCacheStrategy.ALL)
			.into(new BitmapImageViewTarget(avatar){
				// Runs when the bitmap is delivered, which is after setData has already returned.
				@Override
				protected void setResource(Bitmap resource) {
					super.setResource(resource);					
					// Showing the info window again makes the map render the view anew, now with
					// the bitmap set.
					item.showInfoWindow();
				}
			});
			
			// Tapping the avatar hands the row's device id and nickname to OnAvatarClickListener.
			avatar.setOnClickListener(new OnAvatarClickListener(
					activity, 
					row.getValue(R.string.K_DEVICE_ID), 
					row.getValue(R.string.K_NICKNAME)
				));
		}

	}
}
