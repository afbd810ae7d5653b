package nz.co.meldavia.android.util;

import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class JSAFileUtilTest {

	@Test
	public void aWriteThatFailsAfterOpeningIsReported() {
		// /dev/full opens, but every write to it fails as a full disk does
		assertFalse(JSAFileUtil.writeFileNoException(new File("/dev/full"), "cached page"));
	}
}
