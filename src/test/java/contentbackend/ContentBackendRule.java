package contentbackend;

import com.zalralor.config.ConfigManager;

import org.junit.rules.ExternalResource;

import java.io.File;
import java.net.URL;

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
		stub = new ContentBackendStub(dataDir, new URL(ConfigManager.get().getBaseUrl()).getPort());
		stub.start();
	}

	@Override
	protected void after() {
		stub.stop();
	}
}
