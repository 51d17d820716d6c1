/*
 * Checks map info windows and media player drawables. Markers are built around a dynamic proxy
 * that answers only title and snippet, so balloon views can be fed without a live map. Balloon
 * text is read through which text views are visible. The last test checks that the player
 * backgrounds are derived from the footer colour by shifts in HSV value.
 */
package com.zalralor.map;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.internal.maps.zzt;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonParser;
import com.zalralor.helpers.GraphicsHelper;
import com.zalralor.helpers.UrlUtils;
import com.zalralor.mediaplayer.MediaPlayerBuilder;
import com.zalralor.models.DataRow;

import net.manageapps.app_68494.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Proxy;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InfoWindowsAndPlayerDrawablesTest {

	/**
	 * A marker as the map hands it: only its title and snippet are asked for.
	 */
	private static Marker marker(String title, String snippet) {
		// Every other method returns null from the proxy.
		return new Marker((zzt) Proxy.newProxyInstance(zzt.class.getClassLoader(), new Class<?>[]{zzt.class},
				(proxy, method, args) -> method.getName().equals("getTitle") ? title
						: method.getName().equals("getSnippet") ? snippet : null));
	}

	private static String text(View view, int id) {
		TextView textView = view.findViewById(id);
		// Null for a view that is not visible, so an assertion of null means the line is hidden.
		return textView.getVisibility() == View.VISIBLE ? textView.getText().toString() : null;
	}

	@Test
	public void balloonShowsTheMarkerAndItsAvatarShowsTheNickname() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		BalloonOverlayView balloon = new BalloonOverlayView(activity, 0);
		balloon.setData(marker("Harbour Hall", ""), new DataRow(JsonParser.parseString(
				"{\"profile_image\": \"" + UrlUtils.absolute("/images/s1.png") + "\", \"device_id\": \"d1\", \"nickname\": \"Skipper\"}")
				.getAsJsonObject()));
		assertEquals("Harbour Hall", text(balloon, R.id.balloon_item_title));
		// An empty snippet hides the snippet line.
		assertEquals(null, text(balloon, R.id.balloon_item_snippet));

		balloon.findViewById(R.id.avatar).performClick();
		// Tapping the avatar shows the row's nickname in an alert.
		assertEquals("Skipper", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void locationBalloonReadsTheSnippetJsonAndHidesAnIconOfZero() {
		LocationsBalloonOverlayView balloon = new LocationsBalloonOverlayView(
				Robolectric.buildActivity(Activity.class).setup().get(), 0, false);
		// The balloon takes its title from the snippet's JSON, so the marker's own title is
		// ignored.
		balloon.setData(marker("ignored", "{\"title\": \"Harbour Hall\", \"imgUrl\": \"0\"}"));
		assertEquals("Harbour Hall", text(balloon, R.id.balloon_item_title));
		assertEquals(null, text(balloon, R.id.balloon_item_snippet));
		// An imgUrl of "0" hides the avatar.
		assertEquals(View.GONE, balloon.findViewById(R.id.avatar).getVisibility());
	}

	@Test
	public void playerBackgroundsTakeTheFooterColour() {
		int footer = Color.parseColor("#1E446A");
		ShapeDrawable plain = MediaPlayerBuilder.newProPlainBackground();
		float[] hsv = new float[3];
		Color.colorToHSV(plain.getPaint().getColor(), hsv);
		// The plain background keeps the footer's hue of 210 degrees; its value is the footer's,
		// 106/255 as written here, raised by 0.3.
		assertEquals(210f, hsv[0], 1f);
		assertEquals(106 / 255f + 0.3f, hsv[2], 0.01f);
		assertEquals(GraphicsHelper.getHsvChange(footer, 0.3f), MediaPlayerBuilder.newProMediaPlayerButtonBackground().getPaint().getColor());
		assertEquals(GraphicsHelper.getHsvChange(footer, -0.1f), MediaPlayerBuilder.newProTexturedBackground().getPaint().getColor());
		// White already has full value, so raising it by 0.3 leaves it white.
		assertEquals(Color.WHITE, GraphicsHelper.getHsvChange(Color.WHITE, 0.3f));
		assertEquals(170, MediaPlayerBuilder.newMediaPlayerHandle().getAlpha());
	}
}
