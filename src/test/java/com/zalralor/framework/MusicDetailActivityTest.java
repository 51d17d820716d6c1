/*
 * Opens the music detail screen for sample songs against the content backend and checks what the
 * user sees: the header filled from the detail feed, the panel's button order and the photo view.
 * It also checks that favorites are kept between openings, likes are toggled on the backend and
 * posted comments are listed and counted. A last test checks where activity results go. Much of
 * this loads asynchronously, so tests poll with ContentBackendRule.await until the views reach the
 * expected state.
 */
package com.zalralor.framework;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.inthecheesefactory.thecheeselibrary.fragment.support.v4.app.bus.ActivityResultBus;
import com.inthecheesefactory.thecheeselibrary.fragment.support.v4.app.bus.ActivityResultEvent;
import com.squareup.otto.Subscribe;
import com.zalralor.devpackage.PhotoViewActivity;
import com.zalralor.devpackage.music.MusicDetailActivity;
import com.zalralor.helpers.App;
import com.zalralor.views.ActionButton;
import com.zalralor.views.ActionPanel;

import net.manageapps.app_68494.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import contentbackend.ContentBackendRule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MusicDetailActivityTest {

	@Rule
	public ContentBackendRule backend = new ContentBackendRule();

	private static MusicDetailActivity open(String guid, String artist, String song) {
		Intent intent = new Intent(App.get(), MusicDetailActivity.class)
				.putExtra("guid", guid).putExtra("artist", artist).putExtra("song", song);
		return Robolectric.buildActivity(MusicDetailActivity.class, intent).setup().get();
	}

	private static int[] topAndBottom(View view) {
		int[] place = new int[2];
		view.getLocationInWindow(place);
		// Gives the view's top and bottom in window coordinates; only the vertical extent is
		// compared.
		return new int[]{place[1], place[1] + view.getHeight()};
	}

	private static boolean inside(View view, View outer) {
		int[] inner = topAndBottom(view);
		int[] bounds = topAndBottom(outer);
		// A view of zero height counts as outside, so a view not laid out yet fails the check.
		return view.getHeight() > 0 && inner[0] >= bounds[0] && inner[1] <= bounds[1];
	}

	private static String counter(ActionButton button) {
		// Child 1 is the counter, added after the label.
		TextView counter = (TextView) button.getChildAt(1);
		// A hidden counter reads as the empty string, so "" means no count is shown.
		return counter.getVisibility() == View.VISIBLE ? counter.getText().toString() : "";
	}

	@Test
	public void showsTheDetailFeedsHeaderAndTheConfiguredPanel() throws Exception {
		// Empty artist and song extras, so the title and description shown must come from the
		// detail feed.
		MusicDetailActivity detail = open("s2", "", "");
		// imageUrl is only set once the detail feed has loaded, so it marks the header as ready.
		ContentBackendRule.await(() -> detail.imageUrl != null);
		assertEquals("Paper Boats", detail.titleTV.getText().toString());
		assertEquals("Juniper", detail.descriptionTV.getText().toString());

		ActionPanel panel = detail.findViewById(R.id.action_panel);
		ActionButton.Type[] order = {ActionButton.Type.SHARE, ActionButton.Type.FAVORITE,
				ActionButton.Type.LIKE, ActionButton.Type.COMMENT};
		for (int i = 0; i < order.length; i++) {
			assertEquals(order[i], ((ActionButton) panel.getChildAt(i)).getType());
		}

		detail.thumbnailIV.performClick();
		Intent photo = shadowOf(detail).getNextStartedActivity();
		assertEquals(PhotoViewActivity.class.getName(), photo.getComponent().getClassName());
		// The photo view is handed the large image of the song.
		assertTrue(photo.getStringExtra("thumbnail").endsWith("/images/s2_large.png"));
		assertEquals("Paper Boats", photo.getStringExtra("title"));
	}

	@Test
	public void favoriteIsKeptForTheNextOpening() {
		MusicDetailActivity first = open("s1", "The Harbour Band", "Morning Light");
		assertFalse(first.actionFavorite.isSelected());
		// The preference is written and the callback selects the button during the click, so no
		// wait is needed.
		first.actionFavorite.performClick();
		assertTrue(first.actionFavorite.isSelected());

		// A new screen for the same song reads the stored flag, while another song has its own key
		// and stays unselected.
		assertTrue(open("s1", "The Harbour Band", "Morning Light").actionFavorite.isSelected());
		assertFalse(open("s2", "Juniper", "Paper Boats").actionFavorite.isSelected());
	}

	@Test
	public void likeCountIsLoadedAndToggledOnTheBackend() throws Exception {
		MusicDetailActivity detail = open("s1", "The Harbour Band", "Morning Light");
		detail.actionLike.performClick();
		// The toggle goes through the backend, so the test waits for the selected state and a
		// count of 1.
		ContentBackendRule.await(() -> detail.actionLike.isSelected() && counter(detail.actionLike).equals("1"));

		MusicDetailActivity again = open("s1", "The Harbour Band", "Morning Light");
		// A fresh screen loads the stored like from the backend.
		ContentBackendRule.await(() -> again.actionLike.isSelected() && counter(again.actionLike).equals("1"));
		again.actionLike.performClick();
		// Unliking brings the count to zero, which shows as a hidden counter.
		ContentBackendRule.await(() -> !again.actionLike.isSelected() && counter(again.actionLike).isEmpty());
	}

	@Test
	public void commentButtonOpensTheFieldAndAPostedCommentIsListedAndCounted() throws Exception {
		MusicDetailActivity detail = open("s3", "Harbour Radio", "Harbour Radio (live)");
		// Runs pending layout so view positions are real before they are measured.
		shadowOf(detail.getMainLooper()).idle();
		assertTrue(inside(detail.tabLayout, detail.appBarLayout));
		detail.actionComment.performClick();
		EditText field = detail.findViewById(R.id.comment_text);
		assertTrue(field.hasFocus());
		View window = detail.getWindow().getDecorView();
		// The field and the send button must both come fully into the window while the tabs stay
		// inside the app bar.
		ContentBackendRule.await(() -> inside(field, window) && inside(detail.findViewById(R.id.send_button), window));
		assertTrue(inside(detail.tabLayout, detail.appBarLayout));
		// The first tab's custom view is selected after the comment button is tapped.
		assertTrue(detail.tabLayout.getTabAt(0).getCustomView().isSelected());

		field.setText("Great show");
		detail.findViewById(R.id.send_button).performClick();
		ListView comments = detail.findViewById(R.id.comments_list);
		// The posted comment appears in the list and the comment button's counter reads 1.
		ContentBackendRule.await(() -> comments.getCount() == 1 && counter(detail.actionComment).equals("1"));
		assertEquals("Great show", comments.getItemAtPosition(0));
		// The field is cleared after a successful post.
		assertEquals("", field.getText().toString());
	}

	@Test
	public void twitterResultsGoToSignInAndOthersToTheBus() {
		List<Object> events = new ArrayList<>();
		Object subscriber = new Object() {
			@Subscribe
			public void onResult(ActivityResultEvent event) {
				events.add(event);
			}
		};
		ActivityResultBus.getInstance().register(subscriber);
		MusicDetailActivity detail = open("s1", "The Harbour Band", "Morning Light");
		// Request code 140 goes to the Twitter sign-in, so the bus gets nothing.
		detail.onActivityResult(140, Activity.RESULT_OK, null);
		shadowOf(detail.getMainLooper()).idle();
		assertTrue(events.isEmpty());
		// Any other request code is passed on to the ActivityResultBus.
		detail.onActivityResult(7, Activity.RESULT_OK, null);
		shadowOf(detail.getMainLooper()).idle();
		assertEquals(1, events.size());
		// The bus is one instance for the whole process, so the subscriber must be removed before
		// other tests run.
		ActivityResultBus.getInstance().unregister(subscriber);
	}
}
