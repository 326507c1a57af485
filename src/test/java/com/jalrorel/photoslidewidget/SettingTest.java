/*
 * Opens the Setting screen of a freshly placed widget and works each of its rows (photos, frame,
 * slide time, caption and help), then Preview, OK and Back, by tapping real views. A child screen
 * runs only when a test builds it from the intent Setting asked for, and WidgetHost's back hands
 * its result over. Every step therefore runs in a fixed order on the main looper, which idle
 * drains. WidgetTest reuses the static helpers to build its widgets the same way.
 */
package com.jalrorel.photoslidewidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.ListActivity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Each job of the Setting screen for a newly placed widget, through the real screens. */
@RunWith(RobolectricTestRunner.class)
public class SettingTest extends WidgetHost {

	/**
	 * Idles so the list is laid out first; row is a child index, so it matches the list position
	 * only while the list is scrolled to the top.
	 */
	static String rowValue(Setting setting, int row) {
		idle();
		ListView list = setting.getListView();
		return ((TextView) list.getChildAt(row).findViewById(R.id.value)).getText().toString();
	}

	static String text(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** Adds photos of these colours through AddPhoto's Add button and the gallery's crop answer. */
	static AddPhoto addPhotos(Setting setting, int... colors) {
		// Row 0 makes Setting start AddPhoto for a result, and child then builds that screen.
		tapRow(setting, 0);
		AddPhoto add = child(setting, AddPhoto.class);
		for (int color : colors) {
			add.findViewById(R.id.addImage_btn).performClick();
			// Add starts the gallery's crop screen for a result, and the test plays the gallery's
			// part.
			IntentForResult pick = shadowOf(add).getNextStartedActivityForResult();
			Intent crop = pick.intent;
			// The answer is a solid bitmap of exactly the size the crop intent asked for in
			// outputX and outputY (0 if an extra is absent); for a size-2 widget that width is
			// 160, as addAndRemovePhotos checks.
			shadowOf(add).receiveResult(crop, Activity.RESULT_OK,
					new Intent().putExtra("data", photo(crop.getIntExtra("outputX", 0), crop.getIntExtra("outputY", 0), color)));
			// Lets AddPhoto store the photo before the next Add click.
			idle();
		}
		return add;
	}

	@Test
	public void addAndRemovePhotos() throws Exception {
		// Setting.appWidgetId is static and holds the id of the widget this call placed.
		Setting setting = (Setting) PlaceWidget.configure(PlaceWidget.place(2));
		AddPhoto add = addPhotos(setting, Color.RED, Color.GREEN, Color.BLUE);
		ImageDatabase_Temp db = new ImageDatabase_Temp(setting);
		assertEquals(3, db.getImageCount(Setting.appWidgetId));
		assertEquals(3, add.getListView().getCount());
		// Images keep the order they were added in, so index 1 is the second, green photo.
		assertEquals(Color.GREEN, db.getImage(Setting.appWidgetId, 1).getPixel(5, 5));
		assertEquals(160, db.getImage(Setting.appWidgetId, 1).getWidth());

		// Deleting row 0 removes red and shifts the rest down: green to 0, blue to 1.
		add.getListView().getChildAt(0).findViewById(R.id.deleteBt).performClick();
		idle();
		assertEquals(2, db.getImageCount(Setting.appWidgetId));
		assertEquals(Color.GREEN, db.getImage(Setting.appWidgetId, 0).getPixel(5, 5));
		assertEquals(Color.BLUE, db.getImage(Setting.appWidgetId, 1).getPixel(5, 5));

		add.findViewById(R.id.addImage_ok_btn).performClick();
		assertTrue(add.isFinishing());
		back(setting, add);
		assertEquals("2" + text(R.string.setting_page), rowValue(setting, 0));

		// With 10 photos, Add asks the gallery for nothing more.
		add = addPhotos(setting, 1, 2, 3, 4, 5, 6, 7, 8);
		// Two kept plus eight added makes ten; the small ints 1 to 8 serve only as distinct
		// colours.
		assertEquals(10, db.getImageCount(Setting.appWidgetId));
		add.findViewById(R.id.addImage_btn).performClick();
		assertNull(shadowOf(add).peekNextStartedActivityForResult());
	}

	@Test
	public void frame() throws Exception {
		// With no photos, the Frame row only shows a toast and opens no screen.
		Setting setting = (Setting) PlaceWidget.configure(PlaceWidget.place(1));
		tapRow(setting, 1);
		assertNull(shadowOf(setting).peekNextStartedActivityForResult());
		assertEquals(text(R.string.setting_notify2), ShadowToast.getTextOfLatestToast());

		back(setting, addPhotos(setting, Color.RED));
		// Cell 12 picks a frame and cell 0 picks none, so the row reads yes and then no.
		for (int cell : new int[] { 12, 0 }) {
			tapRow(setting, 1);
			FrameImgList frames = child(setting, FrameImgList.class);
			GridView grid = (GridView) frames.findViewById(R.id.frameImgView);
			assertEquals(34, grid.getAdapter().getCount());
			grid.performItemClick(null, cell, cell);
			// The result carries both the cell index and the drawable id that SELECT_IMAGES holds
			// for that cell.
			assertEquals(cell, shadowOf(frames).getResultIntent().getIntExtra("frameIndex", -1));
			assertEquals(FrameImgList.SELECT_IMAGES[cell], shadowOf(frames).getResultIntent().getIntExtra("frameImg", -1));
			back(setting, frames);
			assertEquals(text(cell == 0 ? R.string.setting_value_no : R.string.setting_value_yes), rowValue(setting, 1));
		}
	}

	@Test
	public void slideTime() throws Exception {
		Setting setting = (Setting) PlaceWidget.configure(PlaceWidget.place(1));
		// Each choice: the row tapped, the time it gives, and the row marked when the list opens.
		int[][] choices = { { 2, 5000, SlideTime.SEC10 }, { 0, -1, 2 } };
		// Round one taps row 2, which gives 5000 ms. Round two reopens the list, expects row 2
		// marked as just stored, and taps row 0, which gives -1.
		for (int[] choice : choices) {
			tapRow(setting, 2);
			SlideTime slide = child(setting, SlideTime.class);
			assertEquals(7, slide.getListView().getChildCount());
			assertEquals(List.of(choice[2]), marked(slide));
			tapRow(slide, choice[0]);
			Intent result = shadowOf(slide).getResultIntent();
			// Using -9 as the default tells a missing extra apart from the -1 that row 0 returns.
			assertEquals(choice[0], result.getIntExtra("slide_type", -9));
			assertEquals(choice[1], result.getIntExtra("slide_time", -9));
			back(setting, slide);
			// Setting's row shows the slide_str label that the result carries.
			assertEquals(result.getStringExtra("slide_str"), rowValue(setting, 2));
		}
		assertEquals(text(R.string.slidetime_touch), rowValue(setting, 2));
	}

	/** The rows of a list screen whose radio shows the checked image. */
	static List<Integer> marked(ListActivity screen) {
		// Idles so rows are laid out before their radio backgrounds are read.
		idle();
		ListView list = screen.getListView();
		// One pixel at (12, 12) of the checked image is the reference; a row counts as marked when
		// its radio background has the same pixel there.
		int checked = ((BitmapDrawable) screen.getDrawable(R.drawable.mobi_sw_sp_05_004)).getBitmap().getPixel(12, 12);
		List<Integer> rows = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			Bitmap radio = ((BitmapDrawable) list.getChildAt(i).findViewById(R.id.radio_btn).getBackground()).getBitmap();
			// Adding the first visible position turns a child index into a list position, so a
			// scrolled list reports its true rows.
			if (radio.getPixel(12, 12) == checked) rows.add(list.getFirstVisiblePosition() + i);
		}
		return rows;
	}

	static void touch(View view, int action, float y) {
		long now = SystemClock.uptimeMillis();
		// A single event at x = 1, with down time and event time both now; no matching UP follows
		// unless the caller sends one.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, y, 0));
	}

	@Test
	public void pressAndRelease() throws Exception {
		// At a larger font the rows outgrow the Slide time list, which then scrolls.
		RuntimeEnvironment.setFontScale(1.3f);
		Setting setting = (Setting) PlaceWidget.configure(PlaceWidget.place(1));
		idle();
		// A finger lifted on the empty area below Setting's rows, before any row was pressed.
		ListView list = setting.getListView();
		// No assertion follows; the gesture passes as long as Setting raises no exception for it.
		touch(list, MotionEvent.ACTION_DOWN, list.getHeight() - 1);
		touch(list, MotionEvent.ACTION_UP, list.getHeight() - 1);

		tapRow(setting, 2);
		SlideTime slide = child(setting, SlideTime.class);
		list = slide.getListView();
		// Selecting the last position scrolls just far enough that position 0 leaves the top.
		list.setSelection(6);
		idle();
		assertEquals(1, list.getFirstVisiblePosition());
		// Pressing the last row unmarks the stored 10 sec row, now the list's third child.
		touch(list.getChildAt(5), MotionEvent.ACTION_DOWN, 1);
		// Child 5 plus first visible position 1 is position 6; the press alone, with no UP,
		// already moves the mark there.
		assertEquals(List.of(6), marked(slide));
	}

	/** Taps a row of Setting, then row pos of the list screen it opens, and hands the result back. */
	static void choose(Setting setting, int row, Class<? extends ListActivity> screen, int pos) {
		tapRow(setting, row);
		ListActivity list = child(setting, screen);
		tapRow(list, pos);
		back(setting, list);
	}

	/** The caption Setting hands to Preview. */
	static String previewText(Setting setting) {
		// getNextStartedActivity takes the intent off the queue, so each call reads a new preview
		// request; the extra is null when no caption is set.
		setting.findViewById(R.id.preview_btn).performClick();
		return shadowOf(setting).getNextStartedActivity().getStringExtra("text");
	}

	@Test
	public void caption() throws Exception {
		Setting setting = (Setting) PlaceWidget.configure(PlaceWidget.place(3));
		back(setting, addPhotos(setting, Color.RED));

		choose(setting, 3, Option.class, Option.TEXT);
		TextInput input = child(setting, TextInput.class);
		// OK with the edit box still empty leaves TextInput open.
		input.findViewById(R.id.textinput_btn_ok).performClick();
		assertFalse(input.isFinishing());
		// Cancel sets RESULT_CANCELED, and after back the preview carries no caption.
		input.findViewById(R.id.textinput_btn_cancel).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(input).getResultCode());
		back(setting, input);
		assertNull(previewText(setting));

		choose(setting, 3, Option.class, Option.TEXT);
		input = child(setting, TextInput.class);
		((EditText) input.findViewById(R.id.textinput_edit)).setText("Sea side");
		input.findViewById(R.id.textinput_btn_ok).performClick();
		back(setting, input);
		assertEquals(text(R.string.option_text), rowValue(setting, 3));
		assertEquals("Sea side", previewText(setting));

		// The time is read before choosing, and either that or a fresh reading is accepted, so the
		// clock moving on in between does not fail the test.
		String time = Setting.getTime();
		tapRow(setting, 3);
		Option option = child(setting, Option.class);
		// The caption list has four rows, with the stored TEXT row marked.
		assertEquals(4, option.getListView().getChildCount());
		assertEquals(List.of(Option.TEXT), marked(option));
		tapRow(option, Option.TIME);
		back(setting, option);
		String shown = previewText(setting);
		assertTrue(shown.equals(time) || shown.equals(Setting.getTime()));
		choose(setting, 3, Option.class, Option.DATE);
		assertEquals(Setting.getDate(), previewText(setting));
		assertEquals(text(R.string.option_date), rowValue(setting, 3));
		choose(setting, 3, Option.class, Option.NONE);
		assertNull(previewText(setting));
	}

	static int helpColor(String qualifiers) {
		// New qualifiers such as the locale apply to activities built after this call.
		RuntimeEnvironment.setQualifiers(qualifiers);
		HelpPage help = Robolectric.buildActivity(HelpPage.class).setup().get();
		// Each locale's help image is told apart by one pixel at (5, 5) of its background.
		int color = ((BitmapDrawable) help.findViewById(R.id.help_img).getBackground()).getBitmap().getPixel(5, 5);
		help.findViewById(R.id.help_btn).performClick();
		assertTrue(help.isFinishing());
		return color;
	}

	@Test
	public void help() throws Exception {
		Setting setting = (Setting) PlaceWidget.configure(PlaceWidget.place(1));
		tapRow(setting, 4);
		// Help opens by a plain start, not for a result.
		assertEquals(HelpPage.class.getName(), shadowOf(setting).getNextStartedActivity().getComponent().getClassName());
		assertEquals(0xFF5B8DD9, helpColor("en-rUS"));
		assertEquals(0xFFD95B5B, helpColor("ja-rJP"));
		assertEquals(0xFF5BD98A, helpColor("ko-rKR"));
	}

	static void frame(Setting setting, int cell) {
		tapRow(setting, 1);
		FrameImgList frames = child(setting, FrameImgList.class);
		((GridView) frames.findViewById(R.id.frameImgView)).performItemClick(null, cell, cell);
		back(setting, frames);
	}

	static Preview preview(Setting setting) {
		setting.findViewById(R.id.preview_btn).performClick();
		// Preview is built from the exact intent Setting started, so it sees Setting's extras.
		return Robolectric.buildActivity(Preview.class, shadowOf(setting).getNextStartedActivity()).setup().get();
	}

	@Test
	public void preview() throws Exception {
		Setting setting = (Setting) PlaceWidget.configure(PlaceWidget.place(2));
		// With no photos, the preview button starts nothing and shows a toast instead.
		setting.findViewById(R.id.preview_btn).performClick();
		assertNull(shadowOf(setting).getNextStartedActivity());
		assertEquals(text(R.string.setting_notify1), ShadowToast.getTextOfLatestToast());

		back(setting, addPhotos(setting, Color.RED, Color.BLUE));
		frame(setting, 5);
		choose(setting, 3, Option.class, Option.DATE);
		Preview preview = preview(setting);
		View root = preview.findViewById(R.id.preview_root);
		assertEquals(160, root.getLayoutParams().width);
		assertEquals(200, root.getLayoutParams().height);
		Bitmap image = ((BitmapDrawable) ((ImageView) preview.findViewById(R.id.preview_image)).getDrawable()).getBitmap();
		// With frame cell 5, the photo's corner is cut to transparent while its centre still shows
		// the first photo, red.
		assertEquals(0, Color.alpha(image.getPixel(0, 0)));
		assertEquals(Color.RED, image.getPixel(80, 100));
		TextView caption = (TextView) preview.findViewById(R.id.preview_txt2);
		// On a size-2 widget the date caption goes to txt2 and txt1 stays hidden.
		assertEquals(View.VISIBLE, caption.getVisibility());
		assertEquals(Setting.getDate(), caption.getText().toString());
		assertEquals(View.INVISIBLE, preview.findViewById(R.id.preview_txt1).getVisibility());

		// Frame cell 20 leaves the photo whole and draws a separate 160-wide frame image instead,
		// opaque at the corner and clear at the centre.
		frame(setting, 20);
		preview = preview(setting);
		image = ((BitmapDrawable) ((ImageView) preview.findViewById(R.id.preview_image)).getDrawable()).getBitmap();
		assertEquals(Color.RED, image.getPixel(0, 0));
		Bitmap frame = ((BitmapDrawable) ((ImageView) preview.findViewById(R.id.preview_frame)).getDrawable()).getBitmap();
		assertEquals(160, frame.getWidth());
		assertEquals(255, Color.alpha(frame.getPixel(0, 0)));
		assertEquals(0, Color.alpha(frame.getPixel(80, 100)));
	}

	/** Taps OK and waits for applySetting, which runs on its own thread, to finish the screen. */
	static void create(Setting setting) throws Exception {
		// OK shows MyProgressDialog at once, before the work is done.
		setting.findViewById(R.id.create_btn).performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof MyProgressDialog);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		idle();
		// Polls for at most 200 × 50 ms = 10 s, because the work runs on another thread and idle
		// does not wait for it.
		for (int i = 0; i < 200 && !setting.isFinishing(); i++) {
			Thread.sleep(50);
		}
		// A last idle runs what that thread posted back to the main looper before finishing is
		// checked.
		idle();
		assertTrue(setting.isFinishing());
	}

	@Test
	public void create() throws Exception {
		Setting setting = (Setting) PlaceWidget.configure(PlaceWidget.place(1));
		// appWidgetId is static, so it is read right after configure, before a later placement
		// overwrites it.
		int id = Setting.appWidgetId;
		create(setting);
		// OK with no photos ends in RESULT_CANCELED and stores no widget row.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(setting).getResultCode());
		ImageDatabase_Temp db = new ImageDatabase_Temp(setting);
		assertTrue(db.getWidget(id).isEmpty());

		setting = (Setting) PlaceWidget.configure(PlaceWidget.place(2));
		id = Setting.appWidgetId;
		back(setting, addPhotos(setting, Color.RED, Color.BLUE));
		frame(setting, 3);
		// SEC5 gives the 5000 ms interval checked below.
		choose(setting, 2, SlideTime.class, SlideTime.SEC5);
		choose(setting, 3, Option.class, Option.TIME);
		create(setting);
		assertEquals(Activity.RESULT_OK, shadowOf(setting).getResultCode());
		assertEquals(id, shadowOf(setting).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		assertEquals(0, AddPhoto.ImgNum);

		Bundle widget = db.getWidget(id);
		assertEquals(SlideTime.SEC5, widget.getInt("type"));
		assertEquals(5000, widget.getInt("time"));
		assertEquals(0, widget.getInt("currentimage"));
		assertEquals(2, widget.getInt("size"));
		assertEquals(3, db.getFrameType(id));
		assertEquals(Option.TIME, db.getOption(id).getInt("type"));
		assertEquals(2, db.getImageCount(id));
		// Frame cell 3 is applied to the stored image itself: its corner becomes transparent while
		// the centre stays blue.
		assertEquals(0, Color.alpha(db.getImage(id, 1).getPixel(0, 0)));
		assertEquals(Color.BLUE, db.getImage(id, 1).getPixel(80, 100));

		ScheduledAlarm alarm = shadowOf((AlarmManager) setting.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
		assertEquals(5000, alarm.getIntervalMs());
		// The alarm's PendingIntent carries the widget id, so each tick reaches the right widget.
		assertEquals(id, shadowOf(alarm.operation).getSavedIntent().getIntExtra("appWidgetId", -1));

		// getViewFor gives the view built from the widget's last RemoteViews: the first photo and,
		// on size 2, the caption in txt2.
		View view = shadowOf(AppWidgetManager.getInstance(setting)).getViewFor(id);
		Bitmap shown = ((BitmapDrawable) ((ImageView) view.findViewById(R.id.widget_image)).getDrawable()).getBitmap();
		assertEquals(Color.RED, shown.getPixel(80, 100));
		assertEquals(View.VISIBLE, view.findViewById(R.id.widget_txt2).getVisibility());
	}

	@Test
	public void backDiscardsTheNewWidget() throws Exception {
		Setting setting = (Setting) PlaceWidget.configure(PlaceWidget.place(3));
		back(setting, addPhotos(setting, Color.RED, Color.BLUE));
		// Back on Setting, instead of OK, drops the two photos just added and resets AddPhoto's
		// count.
		setting.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(setting.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(setting).getResultCode());
		assertEquals(0, new ImageDatabase_Temp(setting).getImageCount(Setting.appWidgetId));
		assertEquals(0, AddPhoto.ImgNum);
	}
}
