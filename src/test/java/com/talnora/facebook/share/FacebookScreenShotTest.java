package com.talnora.facebook.share;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.os.Environment;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FacebookScreenShotTest {

	private Activity activity;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		TextView text = new TextView(activity);
		text.setText("Score 100");
		activity.setContentView(text);
	}

	@Test
	public void savedScreenshotIsFoundByName() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		FacebookScreenShot.savePicIntoSdCard(activity, "shot1");

		String path = FacebookScreenShot.getPicPathFromSdCard(activity, "shot1");
		assertEquals(new File(Environment.getExternalStorageDirectory(), "Efun/ScreenShot/shot1.png").getAbsolutePath(), path);
		byte[] header = new byte[8];
		try (FileInputStream in = new FileInputStream(path)) {
			assertEquals(8, in.read(header));
		}
		assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'}, header);
	}

	@Test
	public void missingScreenshotOrStorageGivesNullAndToast() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertNull(FacebookScreenShot.getPicPathFromSdCard(activity, "never-saved"));
		assertEquals("Please check your SD card", ShadowToast.getTextOfLatestToast());

		ShadowToast.reset();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertNull(FacebookScreenShot.getPicPathFromSdCard(activity, "shot1"));
		assertEquals("Please check your SD card", ShadowToast.getTextOfLatestToast());
	}
}
