/*
 * Reads two string extras from the starting intent. "title" becomes both the window title and the
 * label, and Glide loads "thumbnail" into the image view.
 */
package com.zalralor.devpackage;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import net.manageapps.app_68494.R;

/**
 * Shows one image (extra "thumbnail") under its title (extra "title").
 */
public class PhotoViewActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo_view);
		String title = getIntent().getStringExtra("title");
		setTitle(title);
		((TextView) findViewById(R.id.photo_title)).setText(title);
		// Glide ties the load to this activity's lifecycle.
		Glide.with(this).load(getIntent().getStringExtra("thumbnail")).into((ImageView) findViewById(R.id.photo));
	}
}
