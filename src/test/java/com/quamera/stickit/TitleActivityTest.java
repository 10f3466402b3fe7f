/*
 * Drives TitleActivity, built by Robolectric with an optional launch intent, through each way of
 * starting a project: gallery, camera, web picker, colour picker, saved project and shared image.
 * Each test takes the request the screen started, runs or fakes the other activity, and hands its
 * result back with receiveResult; the document singleton then holds the new canvas. The cut-method
 * dialog, which cutDialog waits for, chooses between the cut tool and the main screen and decides
 * whether the choice is stored.
 */
package com.quamera.stickit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.quamera.host.Waits;
import com.quamera.stickit.cif.SelectorIF;
import com.quamera.stickit.core.AppPrefs;
import com.quamera.stickit.core.StickerDocument;
import com.quamera.ui.ZoomImageView;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The title screen, the ways it opens a new project and the cut-method dialog. */
@RunWith(RobolectricTestRunner.class)
public class TitleActivityTest {
	private Application app;
	/**
	 * The field is read after each test's setUp reset, so every test sees an empty document. This
	 * depends on getInstance always giving the same object.
	 */
	private final StickerDocument doc = StickerDocument.getInstance();

	@Before
	public void setUp() {
		app = TestHost.start();
	}

	private TitleActivity title(Intent intent) {
		// setup takes the activity through create, start and resume.
		return Robolectric.buildActivity(TitleActivity.class, intent).setup().get();
	}

	/** The request the activity made last for another app's result. */
	private static Intent asked(Activity a) {
		// Robolectric records a start for result as a plain start too. Popping it here means later
		// getNextStartedActivity calls return only what the screen starts afterwards.
		shadowOf(a).getNextStartedActivity();
		return shadowOf(a).getNextStartedActivityForResult().intent;
	}

	private static ListView cutDialog() {
		// Polls, with a limit of 10000, until the latest dialog is showing and holds the
		// cut-method list, then returns that list.
		Waits.until("cut-method dialog", () -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.cut_method) != null, 10000);
		return ShadowDialog.getLatestDialog().findViewById(R.id.cut_method);
	}

	private static Uri mediaUri() {
		// Media row 1. Every test that uses it writes a single photo first and expects the content
		// behind this uri to be that photo's bytes.
		return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1);
	}

	@Test
	public void startsAndShowsButtons() {
		TitleActivity activity = title(null);

		assertFalse(activity.isFinishing());
		for (int id : new int[] {R.id.load_album, R.id.take_photo, R.id.load_web, R.id.load_pattern,
				R.id.load_project, R.id.tutorial, R.id.settings}) {
			// The resource entry name is the failure message, so a failure names the button that
			// is not shown.
			assertTrue(activity.getResources().getResourceEntryName(id), activity.findViewById(id).isShown());
		}
	}

	@Test
	public void asksForStorageAndClosesOnRefusal() {
		// Storage is refused before launch, so the first thing the screen does is ask for it.
		shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		TitleActivity activity = title(null);
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

		// A refused answer shows an explanation, and only its positive button finishes the screen.
		activity.onRequestPermissionsResult(2001, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
				new int[] {PackageManager.PERMISSION_DENIED});
		AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.allow_write_external_storage),
				((TextView) alert.findViewById(android.R.id.message)).getText().toString());
		assertFalse(activity.isFinishing());
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Waits.advance(10);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void newProjectFromGalleryPhoto() throws Exception {
		File photo = TestHost.photo("gallery.png", 1000, 500);
		TitleActivity activity = title(null);

		activity.findViewById(R.id.load_album).performClick();
		Intent asked = asked(activity);
		// The gallery answers with the media uri of the photo written above.
		shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(mediaUri()));

		assertEquals(Intent.ACTION_CHOOSER, asked.getAction());
		Intent inner = asked.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, inner.getAction());
		// The cut-method dialog has five rows; the choices are tested below.
		assertEquals(5, cutDialog().getAdapter().getCount());
		File temp = AppPrefs.getInstance(app).getTempImageFile();
		assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(temp.toPath()));
		assertEquals("tempfile://" + temp.getAbsolutePath(), doc.getCanvas().getBackgroundUri());
		// Photos wider than 800 are scaled down: 1000×500 times 0.8 gives 800×400. Narrower ones
		// keep their size, as the camera, web and shared tests show.
		assertEquals(800, doc.getCanvas().getWidth());
		assertEquals(400, doc.getCanvas().getHeight());
	}

	@Test
	public void newProjectFromCamera() throws Exception {
		TitleActivity activity = title(null);
		// With manual stored as the cut method, no dialog appears and the cut tool starts with
		// smartCutout off.
		AppPrefs.getInstance(app).putStringPref(AppPrefs.cutMethodPrefKey, "manual");

		activity.findViewById(R.id.take_photo).performClick();
		Intent asked = asked(activity);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, asked.getAction());
		// The camera writes to a content uri of the app's own provider. The test plays the camera
		// by writing a 640×480 JPEG through that uri before answering.
		Uri out = asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertEquals("com.quamera.stickit.provider", out.getAuthority());
		Bitmap shot = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
		try (OutputStream os = app.getContentResolver().openOutputStream(out)) {
			shot.compress(Bitmap.CompressFormat.JPEG, 90, os);
		}
		// The camera's answer carries no data, so the photo is found through the prepared file
		// that the uri names.
		shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, null);

		File saved = AppPrefs.getInstance(app).getLastPreparedFile();
		assertEquals(saved.getName(), out.getLastPathSegment());
		assertTrue(saved.length() > 0);
		assertEquals("file://" + saved.getAbsolutePath(), doc.getCanvas().getBackgroundUri());
		assertEquals(640, doc.getCanvas().getWidth());
		assertFalse(doc.smartCutout);
		assertEquals(CutToolActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void newProjectFromWebImage() throws Exception {
		File photo = TestHost.photo("web.png", 300, 500);
		TitleActivity activity = title(null);
		activity.findViewById(R.id.load_web).performClick();
		Intent asked = asked(activity);
		WebImagePickerActivity picker = Robolectric.buildActivity(WebImagePickerActivity.class, asked).setup().get();

		((EditText) picker.findViewById(R.id.text)).setText("no address");
		// Pressing OK with text that is not an address shows web_image_invalid and keeps the
		// picker open.
		picker.findViewById(R.id.ok).performClick();
		assertEquals(picker.getString(R.string.web_image_invalid), ShadowToast.getTextOfLatestToast());
		assertFalse(picker.isFinishing());

		((EditText) picker.findViewById(R.id.text)).setText(photo.toURI().toString());
		// A file URI is accepted. The picker finishes, and its result code and intent are handed
		// to the title screen as the answer.
		picker.findViewById(R.id.ok).performClick();
		assertTrue(picker.isFinishing());
		shadowOf(activity).receiveResult(asked, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

		cutDialog();
		assertArrayEquals(Files.readAllBytes(photo.toPath()),
				Files.readAllBytes(AppPrefs.getInstance(app).getTempImageFile().toPath()));
		assertEquals(500, doc.getCanvas().getHeight());
	}

	@Test
	public void newProjectFromColour() {
		TitleActivity activity = title(null);
		activity.findViewById(R.id.load_pattern).performClick();
		Intent asked = asked(activity);
		ColorNPatternsActivity picker = Robolectric.buildActivity(ColorNPatternsActivity.class, asked).setup().get();
		Waits.advance(100);

		// Clicking a thumbnail finishes the picker with the chosen background in the uri extra.
		// The canvas takes it, and the main screen starts without a cut-method dialog.
		picker.findViewById(R.id.thumbnail).performClick();
		shadowOf(activity).receiveResult(asked, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

		assertTrue(picker.isFinishing());
		String uri = shadowOf(picker).getResultIntent().getStringExtra("uri");
		assertEquals(uri, doc.getCanvas().getBackgroundUri());
		assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void opensSavedProject() throws Exception {
		File photo = TestHost.photo("project.png", 200, 100);
		// Runs once without a cutout and once with one, each time on a fresh title screen.
		for (boolean cutout : new boolean[] {false, true}) {
			TitleActivity activity = title(null);
			doc.openCanvas("file://" + photo);
			if (cutout) {
				doc.setCutoutHandle(SelectorIF.Cutout_create(200, 100));
			}
			// saveProject writes the project file and records its path in doc.path. reset then
			// empties the document, so only loading can bring it back.
			new StickerEditor(doc.getCanvas(), new ZoomImageView(activity)).saveProject(activity);
			String saved = doc.path;
			doc.reset();

			activity.findViewById(R.id.load_project).performClick();
			Intent asked = asked(activity);
			ProjectListActivity list = Robolectric.buildActivity(ProjectListActivity.class, asked).setup().get();
			// The list's edit button returns the saved file under project_file.
			list.findViewById(R.id.edit).performClick();
			assertEquals(saved, shadowOf(list).getResultIntent().getStringExtra("project_file"));
			shadowOf(activity).receiveResult(asked, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());

			// The next screen may start later, so the test polls for it, with a limit of 10000.
			Waits.until("editor opened", () -> shadowOf(activity).peekNextStartedActivity() != null, 10000);
			Intent next = shadowOf(activity).getNextStartedActivity();
			// A project with a cutout goes to the cut tool with goto_main set. One without goes
			// straight to the main screen, where goto_main reads as its default, false.
			assertEquals((cutout ? CutToolActivity.class : MainActivity.class).getName(), next.getComponent().getClassName());
			assertEquals(cutout, next.getBooleanExtra("goto_main", false));
			assertEquals("file://" + photo, doc.getCanvas().getBackgroundUri());
			assertEquals(saved, doc.path);
		}
	}

	@Test
	public void opensSharedImageOnceStorageIsAllowed() throws Exception {
		File photo = TestHost.photo("shared.png", 120, 80);
		// The shared image arrives while storage is refused. Nothing loads until the permission
		// callback reports the permission granted.
		shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		TitleActivity activity = title(new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, mediaUri()));
		Waits.advance(500);
		assertNull(doc.getCanvas());

		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		activity.onRequestPermissionsResult(2001, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
				new int[] {PackageManager.PERMISSION_GRANTED});

		cutDialog();
		assertArrayEquals(Files.readAllBytes(photo.toPath()),
				Files.readAllBytes(AppPrefs.getInstance(app).getTempImageFile().toPath()));
		assertEquals(120, doc.getCanvas().getWidth());
		// Loading also creates the save folder's Project subfolder.
		assertTrue(new File(AppPrefs.getInstance(app).getSaveFolder("Project")).isDirectory());
	}

	@Test
	public void tutorialOpensItsLink() {
		TitleActivity activity = title(null);
		activity.findViewById(R.id.tutorial).performClick();

		// The tutorial button starts a view intent for a fixed link.
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals(Uri.parse("https://youtu.be/T4AJfezyFgg"), started.getData());
	}

	/** A title screen with a shared photo loaded and the cut-method dialog up. */
	private TitleActivity withCutDialog() throws Exception {
		TestHost.photo("cut.png", 160, 120);
		// A send intent carrying the photo's media uri, the way another app would share it.
		TitleActivity activity = title(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, mediaUri()));
		cutDialog();
		return activity;
	}

	/**
	 * Ticks don't-show-again when asked, clicks the given row, and requires the dialog to close.
	 * getChildAt(row) serves as the clicked view, so the rows must already be laid out as
	 * children.
	 */
	private static void choose(int row, boolean dontShowAgain) {
		Dialog d = ShadowDialog.getLatestDialog();
		if (dontShowAgain) {
			d.findViewById(R.id.dont_show_again).performClick();
		}
		ListView list = d.findViewById(R.id.cut_method);
		list.performItemClick(list.getChildAt(row), row, row);
		assertFalse(d.isShowing());
	}

	@Test
	public void cutMethodDialogChoices() throws Exception {
		AppPrefs prefs = AppPrefs.getInstance(app);
		TitleActivity activity = withCutDialog();
		// Row 0 with the tick starts the cut tool in smart mode and stores smart as the method.
		choose(0, true);
		assertEquals(CutToolActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(doc.smartCutout);
		assertEquals("smart", prefs.getStringPref(AppPrefs.cutMethodPrefKey));

		// The method is set back to ask so the next shared photo shows the dialog again; a stored
		// method skips it, as the camera test shows.
		prefs.putStringPref(AppPrefs.cutMethodPrefKey, "ask");
		activity = withCutDialog();
		// Row 1 without the tick starts the cut tool in manual mode and stores nothing.
		choose(1, false);
		assertEquals(CutToolActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertFalse(doc.smartCutout);
		assertEquals("ask", prefs.getStringPref(AppPrefs.cutMethodPrefKey));

		activity = withCutDialog();
		// Row 4 opens the main screen directly and leaves the method at ask, even with the tick.
		choose(4, true);
		assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertEquals("ask", prefs.getStringPref(AppPrefs.cutMethodPrefKey));
	}

	@Test
	public void aiCutOpensCutToolWithCutout() throws Exception {
		// Rows 2 and 3 build a cutout before the cut tool starts, so the test polls for up to
		// 20000. With the tick set they still store nothing and leave smart mode off.
		for (int row : new int[] {2, 3}) {
			TitleActivity activity = withCutDialog();
			choose(row, true);
			Waits.until("cut tool", () -> shadowOf(activity).peekNextStartedActivity() != null, 20000);

			assertEquals(CutToolActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
			assertNotEquals(0, doc.getCutoutHandle());
			assertFalse(doc.smartCutout);
			assertEquals("ask", AppPrefs.getInstance(app).getStringPref(AppPrefs.cutMethodPrefKey));
		}
	}

	@Test
	public void cutMethodInfoIconsShowDescriptions() throws Exception {
		withCutDialog();
		ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.cut_method);
		// Each row's info icon is visible and carries that row's text from cut_method_desc.
		String[] descs = list.getResources().getStringArray(R.array.cut_method_desc);
		for (int row = 0; row < descs.length; row++) {
			View icon = list.getChildAt(row).findViewById(R.id.tooltip);
			assertEquals(View.VISIBLE, icon.getVisibility());
			assertEquals(descs[row], icon.getTooltipText());
		}
		View icon = list.getChildAt(2).findViewById(R.id.tooltip);
		icon.performClick();
		// getTooltipView is hidden from the SDK, so ReflectionHelpers calls it to read the tooltip
		// that the click opened.
		View tip = ReflectionHelpers.callInstanceMethod(icon, "getTooltipView");
		assertEquals(descs[2], ((TextView) tip.findViewById(android.R.id.message)).getText().toString());
	}

	@Test
	public void cutMethodRowWithoutDescriptionHasNoIcon() {
		TitleActivity activity = title(null);
		// The adapter is built directly with two rows, and the first row has an empty description.
		CutMethodAdapter adapter = new CutMethodAdapter(activity, activity, R.layout.cut_method_item,
				new String[] {"a", "b"}, new String[] {"", "about b"});

		// An empty description removes the icon entirely (GONE) rather than leaving it blank.
		View row = adapter.getView(0, null, null);
		assertEquals(View.GONE, row.findViewById(R.id.tooltip).getVisibility());
		// Row 1 reuses the row view from row 0, so binding has to turn the icon back on and set
		// its tooltip.
		row = adapter.getView(1, row, null);
		assertEquals(View.VISIBLE, row.findViewById(R.id.tooltip).getVisibility());
		assertEquals("about b", row.findViewById(R.id.tooltip).getTooltipText());
		assertEquals("b", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
	}
}
