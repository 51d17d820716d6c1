/*
 * Gives each test its own ContentBackendStub, started in before() and stopped in after(). await
 * lets a test wait for work finishing on other threads and on the main looper: it advances that
 * looper's clock as well as sleeping, so messages posted to it, delayed ones included, run between
 * checks.
 */
package contentbackend;

import com.zalralor.config.ConfigManager;

import android.os.Looper;

import org.junit.rules.ExternalResource;

import java.io.File;
import java.net.URL;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the content backend stand-in on the config's address for one test, serving a data folder:
 * the sample data unless the test names another.
 */
public class ContentBackendRule extends ExternalResource {

	public static final File SAMPLE_DATA = new File("stubs/data");
	private final File dataDir;
	private ContentBackendStub stub;

	public ContentBackendRule() {
		this(SAMPLE_DATA);
	}

	public ContentBackendRule(File dataDir) {
		this.dataDir = dataDir;
	}

	@Override
	protected void before() throws Throwable {
		// Only the port of the configured base URL is used; the stub listens on the loopback
		// address whatever host the URL names.
		stub = new ContentBackendStub(dataDir, new URL(ConfigManager.get().getBaseUrl()).getPort());
		stub.start();
	}

	@Override
	protected void after() {
		stop();
	}

	/**
	 * Clearing stub makes a second call, such as after() following a test's own stop(), do
	 * nothing.
	 */
	public void stop() {
		if (stub != null) {
			stub.stop();
			stub = null;
		}
	}

	/**
	 * Runs the main looper, its clock 20 ms on at each turn, until the condition holds; 30 s at
	 * most.
	 */
	public static void await(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
			Thread.sleep(20);
		}
		assertTrue("timed out", condition.getAsBoolean());
	}
}
