package com.belnonex.ru.gdc.notaryact;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belnonex.ru.gdc.notaryact.stubserver.NotaryActServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the stub server on 127.0.0.1, points the app at it, and runs the app in its host,
 * Robolectric, which creates NotaryActApplication and the manifest's launcher activity the way
 * Android does. Each activity that the app opens is opened in turn; what the last one shows is
 * printed. Run it with: mvn -q test-compile exec:exec@start
 */
public class Start {

	public static void main(String[] args) throws Exception {
		NotaryActServer server = NotaryActServer.start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.setProperty(NotaryActServer.PROPERTY, server.getUrl());
		System.out.println("Server: " + server.getUrl());
		boolean ok = JUnitCore.runClasses(App.class).wasSuccessful();
		server.stop();
		System.exit(ok ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	public static class App {

		@Test
		public void start() throws Exception {
			Context context = RuntimeEnvironment.getApplication();
			Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
			Activity activity = null;
			while (intent != null) {
				activity = Robolectric.buildActivity(
						Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
						.setup().get();
				System.out.println("Opened " + activity.getClass().getSimpleName());
				intent = shadowOf(activity).getNextStartedActivity();
			}
			print(activity.getWindow().getDecorView(), "");
		}

		private void print(View view, String indent) {
			if (view.getVisibility() != View.VISIBLE) {
				return;
			}
			if (view instanceof TextView) {
				TextView text = (TextView) view;
				System.out.println(indent + view.getClass().getSimpleName() + ": "
						+ (text.getText().length() > 0 ? text.getText() : "[" + text.getHint() + "]"));
			}
			if (view instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
					print(((ViewGroup) view).getChildAt(i), indent + "  ");
				}
			}
		}
	}
}
