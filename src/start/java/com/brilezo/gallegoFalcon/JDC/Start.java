package com.brilezo.gallegoFalcon.JDC;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.view.View;

import com.brilezo.gallegoFalcon.JDC.activity.Main_;
import com.brilezo.gallegoFalcon.JDC.activity.Splash_;

import java.io.File;
import java.io.FileOutputStream;

import org.androidannotations.api.BackgroundExecutor;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app with Robolectric as the device: `mvn -B test -Dtest=Start`, and with
 * -Dpicture=FILE it opens that picture as another app's share would. It plays the host's part only:
 * it opens Splash_, starts the activity that Splash_ asks for, gives the board its surface, and
 * writes what the drawing screen shows to a PNG whose path it prints.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		// The app's background tasks run in turn on the caller's thread, so that the screen is
		// complete when it is drawn.
		BackgroundExecutor.setExecutor(Runnable::run);
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		String picture = System.getProperty("picture");
		if (picture != null) {
			intent = new Intent(Intent.ACTION_SEND).setType("image/*")
					.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(picture)));
			shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		}
		Splash_ splash = Robolectric.buildActivity(Splash_.class, intent).setup().get();
		ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
		Main_ main = Robolectric.buildActivity(Main_.class, shadowOf(splash).getNextStartedActivity()).setup().get();

		giveSurface(main.findViewById(R.id.pizarra));

		View screen = main.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(shot));
		File png = new File("target", "start.png").getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(png)) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("The drawing screen: " + png);
	}

	/**
	 * The device's part, which Robolectric does not play: the board's surface is created, then
	 * changed to the size the board was laid out with.
	 */
	public static void giveSurface(Pizarra board) {
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(board).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		holder.emitSurfaceChanged(PixelFormat.RGBA_8888, board.getWidth(), board.getHeight());
		ShadowLooper.idleMainLooper();
	}
}
