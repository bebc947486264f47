/*
 * Runs the app under Robolectric as a phone would. It starts ChatServer, sets up SplashActivity,
 * then loops for start.seconds seconds. Each pass advances the main looper by 100 ms and sleeps as
 * long, so work from background threads can arrive. Each activity the app starts inside its own
 * package is built with its intent and set up; any other started intent is only printed. Every
 * screen reached goes through show, which numbers it, prints its visible text and saves a PNG of
 * its decor view. ChatServer is stopped in the finally block even when a screen throws.
 */
package com.midaro.meslang;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import standin.ChatServer;

/**
 * The app's host for a run on this machine: starts the stand-in server, launches SplashActivity,
 * starts each activity the app asks for as the OS would, and runs the main looper for
 * -Dstart.seconds seconds. Each screen reached is printed and saved as target/screens/N-Name.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	/**
	 * Counts screens in the order they are reached, so the first screen is 1 in both the printed
	 * label and the PNG name.
	 */
	private int screens = 0;

	@Test
	public void start() throws Exception {
		ChatServer.start();
		try {
			show(Robolectric.buildActivity(SplashActivity.class).setup().get());
			// Deadline in wall-clock milliseconds: -Dstart.seconds=5 gives now+5000, and without
			// the property it is now+20000.
			long end = System.currentTimeMillis() + Long.getLong("start.seconds", 20) * 1000;
			while (System.currentTimeMillis() < end) {
				// Moving the looper clock and sleeping real time together lets delayed main-thread
				// tasks fire and gives network threads a chance to post their results.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				Thread.sleep(100);
				// Only one started intent is taken per pass; a second one waits for the next 100
				// ms pass.
				Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
				// Only components in the app's package can be built here; intents with no
				// component, or aimed at another package, fall through to the printout.
				if (next != null && next.getComponent() != null
						&& next.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
					// Building with the intent itself hands its extras to the new activity, as the
					// OS would.
					Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
					show(Robolectric.buildActivity(screen, next).setup().get());
				} else if (next != null) {
					System.out.println("start: the app asked the system for " + next);
				}
			}
		} finally {
			ChatServer.stop();
		}
	}

	private void show(Activity activity) throws Exception {
		// Drains posted work so the layout and any updates are in place before the text is printed
		// and the view drawn.
		shadowOf(Looper.getMainLooper()).idle();
		screens++;
		System.out.println("start: screen " + screens + ": " + activity.getClass().getSimpleName() + " \"" + activity.getTitle() + "\"");
		View root = activity.getWindow().getDecorView();
		print(root, "  ");
		// A decor view that was never laid out has zero size, and createBitmap cannot take that,
		// so no picture is written for it.
		if (root.getWidth() > 0 && root.getHeight() > 0) {
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			File file = new File("target/screens/" + screens + "-" + activity.getClass().getSimpleName() + ".png");
			file.getParentFile().mkdirs();
			try (FileOutputStream out = new FileOutputStream(file)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("start: picture " + file);
		}
	}

	/**
	 * Walks depth first. An invisible view hides its whole subtree, and a TextView with empty text
	 * prints nothing. The indent is passed down unchanged, so every line shares it.
	 */
	private void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent);
			}
		}
	}
}
