/*
 * Tests the editor flows from the maze menu using real ffmpeg and ffprobe binaries on the host.
 * setUp fakes the device: the sibling player services cannot be bound, consent and storage are
 * granted, and there are apps for chooser, gallery, music and store. The media player reports 4000
 * ms for every source. openFrameChooser goes from the menu to the editor, answers the gallery pick
 * with a video made by generate, and waits for the copy step before building the chooser it named.
 * editorController and chooserController hold the controllers so that returnResult can cycle their
 * lifecycle. Editing runs off the main thread, so awaitStarted and await poll the main looper
 * until a started activity or a condition appears.
 */
package com.mobile.bizo.videolibrary;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.VideoView;

import com.mobile.bizo.common.AppLibraryActivity;
import com.mobile.bizo.common.AppLibraryApp;
import com.mobile.bizo.scarymaze2.MenuActivity;
import com.mobile.bizo.scarymaze2.ScaryVideoPlayer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import homecloud.HomeCloudServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The video editor, from the maze menu: pick a video, choose the range and options, edit it with
 * ffmpeg (the bundled stand-in hands on to Debian's), play the result.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoEditorTest {
	Application app;
	/**
	 * Set by openEditor and used by returnResult when the gallery pick answers.
	 */
	ActivityController<VideoEditor> editorController;
	/**
	 * Set by openFrameChooser. Its lifecycle is driven in the music-picker and trailer tests.
	 */
	ActivityController<? extends FrameChooser> chooserController;

	/** Content downloads go to the content server stand-in; @BeforeClass runs before the app is made. */
	@BeforeClass
	public static void contentServer() throws Exception {
		// The address is static and is set before the app reads it, so every download in these
		// tests reaches the local server.
		AppLibraryApp.HOMECLOUD_IP = HomeCloudServer.start();
	}

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// The device: none of the maker's other players installed, consent given earlier, storage
		// allowed, a gallery, a music picker, a store app and the system chooser.
		for (PlayerControllerView.PlayerApp playerApp : PlayerControllerView.PlayerApp.values()) {
			// An unbindable service makes each of these player apps act as not installed.
			shadowOf(app).declareComponentUnbindable(new ComponentName(playerApp.packageName, ShareVideoService.class.getName()));
		}
		AppLibraryActivity.setUserAge(app, AppLibraryActivity.UserAge._18_AND_MORE);
		AppLibraryActivity.setGDPRAccepted(app, true);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
		// addApp adds the DEFAULT category, so implicit intents with each action find a target.
		addApp("chooser", new IntentFilter(Intent.ACTION_CHOOSER));
		addApp("gallery", filter(Intent.ACTION_GET_CONTENT, "video/*"));
		addApp("music", filter(Intent.ACTION_GET_CONTENT, "audio/*"));
		IntentFilter store = new IntentFilter(Intent.ACTION_VIEW);
		store.addDataScheme("market");
		addApp("store", store);
		// Every source reports 4000 ms, with 0 as the preparation delay, so players prepare at
		// once.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
	}

	@Test
	public void editsPickedVideoWithRangeFilterAndMusicThenPlaysIt() throws Exception {
		// The source video is 4 s long, so the bar spans 0 to 4000 ms.
		FrameChooser chooser = openFrameChooser(4);
		RangeSeekBar<?> bar = (RangeSeekBar<?>) chooser.findViewById(FrameChooser.RANGE_BAR_ID);
		int width = bar.getWidth();
		// The left thumb moves from x=1 to a quarter of the width and the right from width-1 to
		// three quarters, which is about half of 4000 ms, roughly 2000 ms. The 1500 to 2500 bound
		// allows for the thumbs' padding.
		drag(bar, 1, width * 0.25f);
		drag(bar, width - 1, width * 0.75f);
		// No toast is shown, since the range is above one second.
		assertNull(ShadowToast.getTextOfLatestToast());
		int rangeMs = (Integer) bar.getSelectedMaxValue() - (Integer) bar.getSelectedMinValue();
		assertTrue(rangeMs > 1500 && rangeMs < 2500);

		Dialog options = startEditClicked(chooser);
		options.findViewById(R.id.options_filter_button).performClick();
		idle();
		// The filter list rows follow the Filter enum's order, so the enum's ordinal is the row to
		// click.
		shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(FFmpegManager.Filter.SEPIA.ordinal());
		idle();
		assertEquals(chooser.getString(R.string.filter_sepia), ((Button) options.findViewById(R.id.options_filter_button)).getText());

		// Music: the user adds a track of his own, which is listed once and chosen.
		options.findViewById(R.id.options_music_button).performClick();
		idle();
		AlertDialog music = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView tracks = music.getListView();
		// Counted before the user's track is added, so the new row's index is exactly this count.
		int bundled = tracks.getCount();
		// The negative button is the way to pick a track of one's own, and the picker goes through
		// the system chooser.
		music.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Intent picker = awaitStarted(chooser, FrameChooser.MUSIC_REQUEST_CODE);
		assertEquals("audio/*", picker.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getType());
		Uri track = Uri.parse("content://media/external/audio/media/3");
		// The content URI is mapped to a generated 3 s tone, so the app's read of the picked track
		// gets real audio.
		shadowOf(chooser.getContentResolver()).registerInputStream(track, new FileInputStream(generate("sine=frequency=660:duration=3", "track.mp3")));
		returnResult(chooserController, picker, new Intent().setData(track));
		assertEquals(bundled + 1, tracks.getCount());
		// The added track becomes the checked row at the end of the list.
		assertEquals(bundled, tracks.getCheckedItemPosition());
		music.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// The label "3" equals the last segment of the track's URI.
		assertEquals("3", ((Button) options.findViewById(R.id.options_music_button)).getText());

		// Clicking the options root starts the edit. The check right after shows it began.
		options.findViewById(R.id.options_root).performClick();
		assertTrue(FrameChooser.isEditing());
		Intent player = awaitStarted(chooser, FrameChooser.EDITOR_REQUEST_CODE);
		assertEquals(ScaryVideoPlayer.class.getName(), player.getComponent().getClassName());
		String result = player.getStringExtra("videopath");
		// For example, a 2000 ms range should give a file of about 2.0 s, within 0.15 s.
		assertEquals(rangeMs / 1000.0, Double.parseDouble(probe(result, "format=duration")), 0.15);
		// ffprobe prints one codec type per line, and the output must hold both a video and an
		// audio stream.
		assertEquals(Set.of("video", "audio"), Set.of(probe(result, "stream=codec_type").split("\n")));
		assertFalse(FrameChooser.isEditing());

		// A range under a second is allowed, with a warning.
		drag(bar, width * 0.75f, 1);
		assertEquals(chooser.getString(R.string.range_too_short), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void rangeBarWithNoHeightIsDrawn() throws Exception {
		RangeSeekBar<Integer> bar = new RangeSeekBar<Integer>(0, 4000, app);
		// The bar is measured and laid out at 300 wide with zero height, the case whose drawing
		// must finish.
		bar.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.EXACTLY));
		bar.layout(0, 0, 300, 0);
		// The draw runs on a daemon thread, so an onDraw that never ends fails this test after 10
		// s instead of keeping the JVM alive.
		Thread draw = new Thread(() -> bar.draw(new Canvas(Bitmap.createBitmap(300, 1, Bitmap.Config.ARGB_8888))));
		draw.setDaemon(true);
		draw.start();
		draw.join(10000);
		assertFalse("onDraw does not end", draw.isAlive());
	}

	@Test
	public void trailerPausesAndResumesAfterTheScreenWasOffOnce() throws Exception {
		// A 30 s source keeps the edit running through the lifecycle steps below.
		FrameChooser chooser = openFrameChooser(30);
		startEditClicked(chooser).findViewById(R.id.options_root).performClick();
		VideoView trailer = chooser.findViewById(R.id.frame_chooser_trailer);
		chooserController.pause().stop();
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		// Both screen broadcasts arrive while the chooser is stopped, and are delivered by the
		// idle that follows.
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		idle();
		chooserController.restart().resume();
		assertTrue(trailer.isPlaying());
		chooserController.pause();
		assertFalse(trailer.isPlaying());
		// The edit is cancelled and waited on, so its ffmpeg does not run on into the next test.
		FrameChooser.cancelEditing();
		await(() -> !FrameChooser.isEditing());
	}

	@Test
	public void movieAudioOffGivesTheChosenMusicAlone() throws Exception {
		FrameChooser chooser = openFrameChooser(2);
		Dialog options = startEditClicked(chooser);
		// The include-audio toggle is clicked once, so the movie's own sound is turned off.
		options.findViewById(R.id.options_include_audio).performClick();
		options.findViewById(R.id.options_music_button).performClick();
		idle();
		AlertDialog music = (AlertDialog) ShadowDialog.getLatestDialog();
		// Row 1 is a bundled track, chosen without the picker.
		shadowOf(music.getListView()).performItemClick(1);
		music.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		options.findViewById(R.id.options_root).performClick();
		String result = awaitStarted(chooser, FrameChooser.EDITOR_REQUEST_CODE).getStringExtra("videopath");
		String streams = probe(result, "stream=codec_type,duration");
		assertTrue(streams, streams.contains("audio,"));
		// The regex keeps the number after "audio," in ffprobe's csv output. Expecting 2.0 means
		// the music is cut to the 2 s video.
		assertEquals(2.0, Double.parseDouble(streams.replaceAll("(?s).*audio,([\\d.]+).*", "$1")), 0.15);
	}

	@Test
	public void backDuringEditingAsksAndCancelStopsTheEdit() throws Exception {
		FrameChooser chooser = openFrameChooser(30);
		startEditClicked(chooser).findViewById(R.id.options_root).performClick();
		assertTrue(FrameChooser.isEditing());
		// Back is sent as a down and up pair, the way the key reaches the activity.
		chooser.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		chooser.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		AlertDialog cancel = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(chooser.getString(R.string.cancel_editing_question), shadowOf(cancel).getMessage().toString());
		cancel.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		await(() -> !FrameChooser.isEditing());
		assertFalse(chooser.isFinishing());
		assertEquals(View.VISIBLE, chooser.findViewById(R.id.frame_chooser_normal_container).getVisibility());
		assertEquals(View.GONE, chooser.findViewById(R.id.frame_chooser_edit_container).getVisibility());
		// With Duration.ZERO the do-while still checks once, so any leftover result intent would
		// be found.
		assertNull(awaitStarted(chooser, FrameChooser.EDITOR_REQUEST_CODE, Duration.ZERO));
		// The cancelled edit left no file in the movies directory.
		assertArrayEquals(new String[0], FileLocations.getAppMoviesDir(app).list());
	}

	@Test
	public void cleanServiceEndsTheFfmpegOfAKilledEditor() throws Exception {
		// An editor process (pid 1234) ran ffmpeg 4242 and was killed: its watchdog alarm fires in
		// a new process, which knows the ffmpeg only from the preferences.
		FFmpegManager.registerPid(app, 4242);
		FFmpegManager.runningPids.clear();
		new EditorCleanupHandler(app, 1234).startChecks();
		idle();
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// The watchdog alarm's PendingIntent holds the intent that starts the clean service.
		Intent alarm = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
		Robolectric.buildService(EditorCleanService.class, alarm).create().startCommand(0, 1);
		// The service removes the saved pid when it is done. Only then is the kill of 4242
		// checked.
		await(() -> FFmpegManager.getSavedPids(app).isEmpty());
		assertTrue(ShadowProcess.wasKilled(4242));
	}

	@Test
	public void tilesOpenTheGalleryAboutAndUsersVideos() throws Exception {
		VideoEditor editor = openEditor();
		editor.galleryTile.performClick();
		assertEquals(GalleryActivity.class.getName(), shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
		editor.rateTile.performClick();
		assertEquals(AboutActivity.class.getName(), shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
		((View) editor.exampleVideo.getParent()).performClick();
		assertEquals(UsersContentActivity.class.getName(), shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void backAsksForARatingThatOpensTheStorePage() throws Exception {
		// The app has been in use for 20 minutes.
		app.getSharedPreferences("rate_preferences", Context.MODE_PRIVATE).edit()
				.putLong("first_run_time", System.currentTimeMillis() - 20 * 60 * 1000).commit();
		VideoEditor editor = openEditor();
		editor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		editor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		AlertDialog rate = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(editor.getString(R.string.rate_title), shadowOf(rate).getTitle().toString());
		assertFalse(editor.isFinishing());
		// This runs main-looper tasks posted up to two seconds ahead before the positive button is
		// clicked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		rate.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Intent store = shadowOf(editor).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		// The store app added in setUp handles the market scheme, so this intent resolves.
		assertEquals("market://details?id=" + app.getPackageName(), store.getDataString());
	}

	@Test
	public void inviteLinkOpenedOnAFriendsDeviceIsReceivedAndConfirmed() throws Exception {
		VideoEditor editor = openEditor();
		editor.findViewById(R.id.share_image).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// The share goes through the chooser. The send intent is the chooser's EXTRA_INTENT.
		Intent share = shadowOf(editor).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// Everything up to the last whitespace is removed, leaving the link that ends the share
		// text.
		Uri link = Uri.parse(share.getStringExtra(Intent.EXTRA_TEXT).replaceAll("(?s).*\\s", ""));
		assertEquals("scarymaze2.page.link", link.getHost());
		Uri deepLink = Uri.parse(link.getQueryParameter("link"));
		// The link's "link" parameter is the store URL carrying this device's token under
		// invitedbyfcm.
		assertTrue(deepLink.toString().startsWith("https://play.google.com/store/apps/details?id=" + app.getPackageName() + "&invitedbyfcm="));
		String token = deepLink.getQueryParameter("invitedbyfcm");
		assertFalse(token.isEmpty());

		// The sender's own link is no invitation.
		openLink(link);
		assertFalse(getVideoApp().getInvitesHelper().isInvitationReceived(app));

		// The friend's device: its own app data, its own app process.
		app.deleteSharedPreferences("InvitesPreferences");
		app.deleteSharedPreferences("com.google.firebase.iid");
		// The preferences are removed and the helper nulled, so the app builds a new helper with
		// no trace of the sender, as on another device.
		ReflectionHelpers.setField(app, "invitesHelper", null);
		openLink(link);
		// The friend's device confirms by one message to the server, counted under the token.
		await(() -> HomeCloudServer.counted("message.py", token) == 1);
		assertTrue(getVideoApp().getInvitesHelper().isInvitationReceived(app));
	}

	/** A browser opens the link: Android resolves it through the manifest. */
	void openLink(Uri link) throws Exception {
		Intent view = new Intent(Intent.ACTION_VIEW, link).addCategory(Intent.CATEGORY_BROWSABLE).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The resolution uses the manifest's intent filters, so this checks that the app claims
		// the link.
		ResolveInfo resolved = app.getPackageManager().resolveActivity(view, 0);
		assertNotNull(resolved);
		@SuppressWarnings("unchecked")
		Class<? extends Activity> activity = (Class<? extends Activity>) Class.forName(resolved.activityInfo.name);
		// The class is set to the resolved activity, so the built activity gets the same intent a
		// browser would send.
		Robolectric.buildActivity(activity, view.setClassName(app, resolved.activityInfo.name)).setup();
		idle();
	}

	VideoLibraryApp getVideoApp() {
		return (VideoLibraryApp) app;
	}

	@Test
	public void reAddedTrackIsListedOnceAfterAnotherWasDeleted() throws Exception {
		File first = generate("sine=duration=1", "first.mp3");
		File second = generate("sine=duration=1", "second.mp3");
		// Both tracks are added, then the first file is removed. Re-adding the second must not
		// give it a second row.
		MusicEntriesManager.addUserMusic(app, first.getPath());
		MusicEntriesManager.addUserMusic(app, second.getPath());
		first.delete();
		MusicEntriesManager.addUserMusic(app, second.getPath());
		int listed = 0;
		for (AbsMusicEntry entry : MusicEntriesManager.getMusicEntries(app, true)) {
			listed += entry.getName().equals("second.mp3") ? 1 : 0;
		}
		assertEquals(1, listed);
	}

	VideoEditor openEditor() {
		Activity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
		menu.findViewById(R.id.menu_editor).performClick();
		Intent editor = shadowOf(menu).getNextStartedActivity();
		assertEquals(VideoEditor.class.getName(), editor.getComponent().getClassName());
		// The controller is kept for returnResult, which cycles the editor while the gallery
		// answers.
		editorController = Robolectric.buildActivity(VideoEditor.class, editor).setup();
		idle();
		return editorController.get();
	}

	/** From the menu: the editor, a video picked from the gallery, copied, the range screen. */
	FrameChooser openFrameChooser(int seconds) throws Exception {
		VideoEditor editor = openEditor();
		editor.findViewById(R.id.upload_button).performClick();
		// The bottom option of the source dialog is the gallery pick.
		ShadowDialog.getLatestDialog().findViewById(R.id.source_bottom_bg).performClick();
		Intent pick = awaitStarted(editor, VideoEditor.REQUEST_PICK_VIDEO);
		assertEquals("video/*", pick.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getType());
		Uri video = Uri.parse("content://media/external/video/media/7");
		// A test-pattern video and a tone of the same length are made at 320x240 and 25 fps.
		// -shortest keeps both streams to that length.
		File source = generate("testsrc=duration=" + seconds + ":size=320x240:rate=25", "source.mp4", "-f", "lavfi", "-i", "sine=duration=" + seconds, "-shortest", "-pix_fmt", "yuv420p");
		shadowOf(editor.getContentResolver()).registerInputStream(video, new FileInputStream(source));
		returnResult(editorController, pick, new Intent().setData(video));
		Intent intent = awaitStarted(editor, VideoEditor.REQUEST_COPY_RESULT);
		// For example, a 4 s source gives 4000 in the extra.
		assertEquals(seconds * 1000, intent.getIntExtra(FrameChooser.VIDEO_DURATION_MS_EXTRA, 0));
		@SuppressWarnings("unchecked")
		Class<? extends FrameChooser> chooser = (Class<? extends FrameChooser>) Class.forName(intent.getComponent().getClassName());
		chooserController = Robolectric.buildActivity(chooser, intent).setup();
		idle();
		return chooserController.get();
	}

	Dialog startEditClicked(FrameChooser chooser) {
		chooser.findViewById(R.id.frame_chooser_start).performClick();
		idle();
		// Start opens the options dialog, and the callers then click inside it.
		assertTrue(ShadowDialog.getLatestDialog() instanceof OptionsDialog);
		return ShadowDialog.getLatestDialog();
	}

	/** The activity was left for another app, which returns the result. */
	static void returnResult(ActivityController<? extends Activity> controller, Intent request, Intent result) {
		// The activity is stopped and restarted before the result arrives, and resumed after it,
		// which is the order Android uses when returning from another app.
		controller.pause().stop().restart();
		shadowOf(controller.get()).receiveResult(request, Activity.RESULT_OK, result);
		controller.resume();
		idle();
	}

	static Intent awaitStarted(Activity activity, int requestCode) throws Exception {
		Intent intent = awaitStarted(activity, requestCode, Duration.ofMinutes(2));
		assertNotNull(intent);
		return intent;
	}

	/**
	 * Every 20 ms the loop drains all started-for-result intents and skips those with another
	 * request code. It returns null once the timeout passes.
	 */
	static Intent awaitStarted(Activity activity, int requestCode, Duration timeout) throws Exception {
		long end = System.currentTimeMillis() + timeout.toMillis();
		do {
			idle();
			ShadowActivity.IntentForResult started;
			while ((started = shadowOf(activity).getNextStartedActivityForResult()) != null) {
				if (started.requestCode == requestCode) {
					return started.intent;
				}
			}
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
		return null;
	}

	static void await(BooleanSupplier condition) throws Exception {
		// The two-minute limit covers a full ffmpeg edit on a slow host.
		long end = System.currentTimeMillis() + 120000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			idle();
			Thread.sleep(20);
		}
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void drag(View bar, float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		// The touches run along the bar's vertical middle, so they land on the thumbs. The three
		// events are spaced 10 ms apart.
		float y = bar.getHeight() / 2f;
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, toX, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, y, 0));
	}

	void addApp(String name, IntentFilter filter) {
		// Each fake app gets its own package, com.example.<name>, so its filter is not mixed with
		// another's.
		ComponentName component = new ComponentName("com.example." + name, "com.example." + name + ".Main");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
	}

	static IntentFilter filter(String action, String type) throws IntentFilter.MalformedMimeTypeException {
		IntentFilter filter = new IntentFilter(action);
		filter.addDataType(type);
		return filter;
	}

	/** A small media file made by ffmpeg from a lavfi source. */
	File generate(String lavfi, String name, String... more) throws Exception {
		File out = new File(app.getCacheDir(), name);
		// -y overwrites files left by earlier runs, and the lavfi input turns the filter string
		// into media. Extra arguments go before the output path.
		List<String> command = new java.util.ArrayList<>(List.of("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i", lavfi));
		command.addAll(List.of(more));
		command.add(out.getPath());
		// A non-zero exit, for example when ffmpeg is missing from the path, fails the test here.
		assertEquals(0, new ProcessBuilder(command).start().waitFor());
		return out;
	}

	static String probe(String file, String entries) throws Exception {
		// csv=p=0 drops the section names, so each stream is one line of comma-separated values in
		// the order asked for.
		Process process = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", entries, "-of", "csv=p=0", file).start();
		try (InputStream in = process.getInputStream()) {
			// The output is read fully before waitFor, so a full pipe cannot block ffprobe.
			String out = new String(in.readAllBytes()).trim();
			assertEquals(0, process.waitFor());
			return out;
		}
	}
}
