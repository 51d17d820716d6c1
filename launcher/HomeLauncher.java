/*
 * Runs the home screen under Robolectric through JUnit and prints what it lists. main hands the
 * class to JUnitCore, the backend rule wraps start(), and start() drives the main looper until the
 * music list fills.
 */
import android.os.Looper;
import android.widget.ListView;

import com.zalralor.devpackage.home.HomeActivity;

import net.manageapps.app_68494.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import contentbackend.ContentBackendRule;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app on its host, Robolectric: the content backend stand-in on the sample data, then
 * HomeActivity, and prints the rows it shows. The README's start command runs it; it asserts
 * nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeLauncher {

	public static void main(String[] args) {
		// Set before JUnit starts, so Robolectric sees it when it sets up the Android classes.
		System.setProperty("robolectric.usePreinstrumentedJars", "false");
		// Exit code 0 only when the run succeeded, otherwise 1.
		System.exit(JUnitCore.runClasses(HomeLauncher.class).wasSuccessful() ? 0 : 1);
	}

	@Rule
	public ContentBackendRule backend = new ContentBackendRule();

	@Test
	public void start() throws Exception {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		ListView list = home.findViewById(R.id.music_list);
		// At most 500 rounds of about 20 ms, roughly ten seconds, stopping once the list has a
		// row. Idling the main looper runs the callbacks that DataAccess posts there, which is how
		// rows arrive. If none do, only the title prints.
		for (int i = 0; i < 500 && list.getCount() == 0; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		System.out.println(home.getTitle());
		for (int i = 0; i < list.getCount(); i++) {
			System.out.println("  " + list.getItemAtPosition(i));
		}
	}
}
