/*
 * Smoke test that the home screen starts and that a music detail screen opened with a guid, artist
 * and song inflates its toolbar, app bar, a single tab and a panel of four action buttons.
 */
package com.zalralor.framework;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.widget.ListView;

import com.zalralor.devpackage.home.HomeActivity;
import com.zalralor.devpackage.music.MusicDetailActivity;
import com.zalralor.helpers.App;
import com.zalralor.views.ActionPanel;

import net.manageapps.app_68494.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import contentbackend.ContentBackendRule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Rule
	public ContentBackendRule backend = new ContentBackendRule();

	@Test
	public void homeStartsAndDetailScreenInflatesItsParts() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		assertNotNull((ListView) home.findViewById(R.id.music_list));

		Intent intent = new Intent(App.get(), MusicDetailActivity.class)
				.putExtra("guid", "s1").putExtra("artist", "The Harbour Band").putExtra("song", "Morning Light");
		MusicDetailActivity detail = Robolectric.buildActivity(MusicDetailActivity.class, intent).setup().get();

		// The toolbar field must be the very view from the layout, not a separate instance.
		assertSame(detail.findViewById(R.id.toolbar_view), detail.toolbar);
		assertNotNull(detail.findViewById(R.id.appbar));
		assertEquals(1, ((TabLayout) detail.findViewById(R.id.tabs)).getTabCount());
		// Four children: the share, favorite, like and comment buttons.
		assertEquals(4, ((ActionPanel) detail.findViewById(R.id.action_panel)).getChildCount());
	}
}
