/*
 * Starts the app inside Robolectric the way a device would and reports its first screen. start
 * resolves the launcher activity of the app's own package, builds it through its lifecycle and
 * drains the main looper. It then walks the decor view tree with print and draws the same tree
 * into a bitmap that is written out as a PNG. print recurses depth-first and stops at the first
 * view that is not VISIBLE, so the children of a hidden or gone container are never printed.
 */
package com.mobile.bizo.scarymaze2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (see README), not a test: surefire runs it only when asked for by name. It
 * starts the app in Robolectric the way Android does: the application from the manifest, then the
 * activity that the manifest makes the launcher, through its lifecycle. It prints each visible view
 * of the screen (id, class, text) and saves a picture of the screen as target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
		// resolveActivity returns null when no activity in this package declares MAIN with
		// LAUNCHER, and the next line would then throw a NullPointerException.
		ResolveInfo launcher = context.getPackageManager().resolveActivity(launch, 0);
		// The explicit class name pins the intent to the resolved activity, so buildActivity
		// receives the same intent the launcher would send.
		launch.setClassName(context, launcher.activityInfo.name);
		@SuppressWarnings("unchecked")
		Class<? extends Activity> launcherClass = (Class<? extends Activity>) Class.forName(launcher.activityInfo.name);
		Activity activity = Robolectric.buildActivity(launcherClass, launch).setup().get();
		// Idling runs the work posted during setup, such as layout passes and handler messages, so
		// the printed tree and the picture show the settled screen.
		shadowOf(Looper.getMainLooper()).idle();

		View screen = activity.getWindow().getDecorView();
		System.out.println("Application " + context.getClass().getName() + ", launcher " + launcherClass.getName());
		print(screen, "");

		// The bitmap takes the decor view's laid-out size; createBitmap throws if either dimension
		// is zero, so the screen must have been laid out first.
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		// The relative path resolves against the working directory, so target/ must already exist;
		// try-with-resources closes the stream even when compress throws.
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen " + screen.getWidth() + "x" + screen.getHeight() + " saved as target/start.png");
	}

	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// An empty id means the view has none and the id part is left off the printed line.
		String id = "";
		if (view.getId() != View.NO_ID) {
			try {
				id = view.getResources().getResourceEntryName(view.getId());
			} catch (Exception e) {
				// An id with no resource entry is printed in hex, for example id 255 as "#ff".
				id = "#" + Integer.toHexString(view.getId());
			}
		}
		// Buttons and edit fields are TextView subclasses, so their text is printed in quotes too.
		String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
		System.out.println(indent + view.getClass().getSimpleName() + (id.isEmpty() ? "" : " id=" + id) + text);
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i), indent + "  ");
			}
		}
	}
}
