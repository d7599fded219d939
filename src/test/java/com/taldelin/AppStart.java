package com.taldelin;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.taldelin.tablet.MainLaunchCoreActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: runs the app as its host would on a tablet (Robolectric is the host) against the
 * backend stand-in, launches the manifest's launcher, prints the texts of the screen it reaches and
 * writes its picture to target/start-screen.png. Run it with `mvn -B -q test -Dtest=AppStart`.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	@Rule
	public BackendRule backend = new BackendRule();

	@Test
	public void start() throws Exception {
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		if (launcher == null) {
			launcher = new Intent(Intent.ACTION_MAIN).setClass(RuntimeEnvironment.getApplication(), MainLaunchCoreActivity.class);
		}
		AppHost host = new AppHost();
		// Each activity start or returned result restarts the 1500 ms quiet window, so a chain of
		// launches is followed to its end.
		Activity screen = host.start(launcher, 1500);
		System.out.println("Screen reached: " + screen.getClass().getName());
		for (String text : host.visibleTexts()) {
			System.out.println("  " + text);
		}
		View root = screen.getWindow().getDecorView();
		// Math.max(1, …) keeps createBitmap from rejecting a zero width or height, which a view
		// that has not been laid out reports.
		Bitmap picture = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(picture));
		// The relative path resolves against the working directory, which for the mvn command is
		// the project root.
		File file = new File("target/start-screen.png");
		FileOutputStream out = new FileOutputStream(file);
		// PNG is lossless; the quality argument of 100 has no effect for it.
		picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screenshot: " + file.getAbsolutePath());
	}
}
