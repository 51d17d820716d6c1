import android.os.Looper;
import android.widget.ListView;

import com.zalralor.config.ConfigManager;
import com.zalralor.devpackage.home.HomeActivity;

import net.manageapps.app_68494.R;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.URL;

import contentbackend.ContentBackendStub;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app on its host, Robolectric: the content backend stand-in on the sample data, then
 * HomeActivity, and prints the rows it shows. The README's start command runs it; it asserts
 * nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeLauncher {

	public static void main(String[] args) {
		System.setProperty("robolectric.usePreinstrumentedJars", "false");
		System.exit(JUnitCore.runClasses(HomeLauncher.class).wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		ContentBackendStub backend = new ContentBackendStub(new File("stubs/data"),
				new URL(ConfigManager.get().getBaseUrl()).getPort());
		backend.start();
		try {
			HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
			ListView list = home.findViewById(R.id.music_list);
			for (int i = 0; i < 500 && list.getCount() == 0; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(20);
			}
			System.out.println(home.getTitle());
			for (int i = 0; i < list.getCount(); i++) {
				System.out.println("  " + list.getItemAtPosition(i));
			}
		} finally {
			backend.stop();
		}
	}
}
