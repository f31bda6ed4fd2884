/*
 * Drives three launcher screens under Robolectric: the photo screen (launcher row 39), the quiz
 * (69) and the flashlight (38). Each test loads TestContent first and opens its screen from the
 * launcher intent. The helpers then tap by visible text or view id and read back what the screen
 * started or drew. Camera and gallery results go back through the shadow activity, and quiz pages
 * advance by idling the main looper. The flashlight state is read from the static App.camera,
 * which outlives a single screen.
 */
package com.melvovio.app.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.melvovio.app.TestContent;
import com.melvovio.app.modules.quiz.QuizActivity;
import com.melvovio.app.utils.App;
import com.melvovio.tcanalytics.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Photo sharing, the quiz and the flashlight, each from its launcher row. */
@RunWith(RobolectricTestRunner.class)
public class PhotoQuizToolsTest {

	private static boolean shows(Activity screen, String text) {
		return TestContent.find(screen.getWindow().getDecorView(), text) != null;
	}

	/** Taps the button and answers the screen it starts with this result; returns the request. */
	private static Intent answer(Activity screen, String button, int result, Intent data) {
		TestContent.tap(screen, button);
		// getNextStartedActivityForResult gives null when the tap started nothing for a result, so
		// the next line then throws a NullPointerException instead of failing an assertion.
		ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
		// The result goes back under the same request intent, so the screen handles it as if the
		// camera or gallery had answered.
		shadowOf(screen).receiveResult(asked.intent, result, data);
		return asked.intent;
	}

	/** The stream the share sheet offers after a tap on "Share picture". */
	private static Uri shared(Activity screen) {
		TestContent.tap(screen, "Share picture");
		// The started intent carries the real send intent in EXTRA_INTENT, the way a chooser wraps
		// its target, so the type and stream are read from that inner intent.
		Intent send = TestContent.next(screen).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/jpeg", send.getType());
		return send.getParcelableExtra(Intent.EXTRA_STREAM);
	}

	@Test
	public void aPictureTakenIsShared() {
		TestContent.load();
		Activity photos = TestContent.open(TestContent.launcherIntent("39"));
		assertFalse(shows(photos, "Share picture"));
		// The camera answers RESULT_OK with no data, as it does when given EXTRA_OUTPUT, so the
		// shared stream can only be the output Uri the screen chose itself.
		Intent camera = answer(photos, "Take a picture", Activity.RESULT_OK, null);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri capture = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertNotNull(capture);
		assertEquals(capture, shared(photos));
	}

	@Test
	public void aPickedPictureIsSharedAndACancelledPickSharesNothing() {
		TestContent.load();
		Activity photos = TestContent.open(TestContent.launcherIntent("39"));
		Intent pick = answer(photos, "Choose from gallery", Activity.RESULT_CANCELED, null);
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertFalse(shows(photos, "Share picture"));
		Uri picture = Uri.parse("content://media/external/images/media/7");
		answer(photos, "Choose from gallery", Activity.RESULT_OK, new Intent().setData(picture));
		assertEquals(picture, shared(photos));
	}

	/** Taps "next" and lets the page slide out and the next one in. */
	private static void next(Activity quiz) {
		quiz.findViewById(R.id.searchbtn).performClick();
		// Ten idles of 200 ms give the slide animations two seconds of main looper time before the
		// next page is read.
		for (int i = 0; i < 10; i++)
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
	}

	private static int stamp(Activity quiz) {
		// A right answer and a wrong answer are told apart by the resource the stamp's drawable
		// came from: R.drawable.label_goed or R.drawable.label_fout.
		return shadowOf(((ImageView) quiz.findViewById(R.id.result)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void theQuizMarksAnswersExplainsThemAndClosesWithTheReviewForItsScore() {
		TestContent.load();
		Activity quiz = TestContent.open(TestContent.launcherIntent("69"));
		assertTrue(shows(quiz, "In which city is the summit held?"));
		assertEquals(View.VISIBLE, quiz.findViewById(R.id.image).getVisibility());
		assertEquals(View.GONE, quiz.findViewById(R.id.video).getVisibility());
		TestContent.tap(quiz, "Brugge");
		assertEquals(R.drawable.label_fout, stamp(quiz));
		next(quiz);
		assertTrue(shows(quiz, "The summit takes place in the Expo Hall in Kortrijk."));
		next(quiz);
		assertTrue(shows(quiz, "Which river runs through Kortrijk?"));
		// The second question has no picture, so its image view is hidden.
		assertEquals(View.GONE, quiz.findViewById(R.id.image).getVisibility());
		TestContent.tap(quiz, "Leie");
		assertEquals(R.drawable.label_goed, stamp(quiz));
		next(quiz);
		assertTrue(shows(quiz, "The Leie (Lys) flows from France through Kortrijk to Ghent."));
		next(quiz);
		// After two questions, one answered wrong and one right, the closing page shows the review
		// text for that score.
		assertTrue(shows(quiz, "You know Kortrijk well."));

		// left while it loads: its loading dialog goes with it, and no quiz is built on it later
		ActivityController<QuizActivity> left = Robolectric.buildActivity(QuizActivity.class, TestContent.launcherIntent("69")).create();
		Dialog loading = ShadowDialog.getLatestDialog();
		ViewGroup content = (ViewGroup) left.get().findViewById(R.id.content);
		assertEquals(0, content.getChildCount());
		left.destroy();
		assertFalse(loading.isShowing());
		// Pending work is allowed to finish after destroy, to prove that the load's late result
		// adds no views to the destroyed screen.
		TestContent.settle(null);
		assertEquals(0, content.getChildCount());
	}

	private static int torch(Activity light) {
		return shadowOf(((ImageView) light.findViewById(R.id.flashlight)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void theFlashlightGoesOnAndOff() {
		TestContent.load();
		// App.camera is static and may still hold a camera from an earlier test, so it is cleared
		// before the screen opens.
		App.camera = null;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
		Activity light = TestContent.open(TestContent.launcherIntent("38"));
		light.findViewById(R.id.flashlight).performClick();
		assertEquals(R.drawable.flashlight_on, torch(light));
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, App.camera.getParameters().getFlashMode());

		// back on the screen later, the torch still shows on and goes off
		light = TestContent.open(TestContent.launcherIntent("38"));
		assertEquals(R.drawable.flashlight_on, torch(light));
		light.findViewById(R.id.flashlight).performClick();
		assertEquals(R.drawable.flashlight_off, torch(light));
		assertNull(App.camera);
	}

	@Test
	public void aDeviceWithoutFlashSaysSo() {
		TestContent.load();
		// With FEATURE_CAMERA_FLASH reported missing, the screen shows a toast and finishes
		// itself.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, false);
		Activity light = TestContent.open(TestContent.launcherIntent("38"));
		assertEquals("This device has no flashlight.", ShadowToast.getTextOfLatestToast());
		assertTrue(light.isFinishing());
	}
}
