package com.belnonex.ru.gdc.notaryact;

import android.app.Activity;
import android.content.Intent;
import android.graphics.ImageDecoder;
import android.os.Looper;

import com.belnonex.ru.gdc.notaryact.stubserver.NotaryActServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowImageDecoder;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileDescriptor;
import java.io.FileInputStream;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: a stub server on a free port of 127.0.0.1 that the app is pointed at,
 * and helpers to open activities and wait for the app's background tasks. The application is made
 * on first use, after the server's address is set, as a new process would make it.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(shadows = AppTestBase.FileImageDecoder.class)
public abstract class AppTestBase {

	protected NotaryActServer server;

	@Before
	public void startServer() throws Exception {
		server = NotaryActServer.start(0);
		System.setProperty(NotaryActServer.PROPERTY, server.getUrl());
		// The app keeps its first instance in a static; each test's process starts without one.
		ReflectionHelpers.setStaticField(NotaryActApplication.class, "notaryActApplication", null);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	protected NotaryActApplication app() {
		return (NotaryActApplication) RuntimeEnvironment.getApplication();
	}

	protected <T extends Activity> T open(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	protected <T extends Activity> T open(Class<T> type) {
		return open(type, new Intent(RuntimeEnvironment.getApplication(), type));
	}

	/** Runs the main looper until the condition holds, while background tasks go on. */
	protected void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/** Opens the activity that the given one started last. */
	protected Activity openNext(Activity from) {
		Intent next = shadowOf(from).getNextStartedActivity();
		try {
			return open(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Robolectric's image decoder lacks the file entry that ImageView.setImageURI takes on SDK 35;
	 * the picture fields show their photos through it, so the file is read as a stream.
	 */
	@Implements(value = ImageDecoder.class, isInAndroidSdk = false, minSdk = 28)
	public static class FileImageDecoder extends ShadowImageDecoder {
		@Implementation
		protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation, ImageDecoder.Source src) {
			return ImageDecoder_nCreateInputStream(new FileInputStream(fd), new byte[4096], src);
		}
	}
}
