/*
 * Places widgets through the Setting screens, then plays the system around them. It clicks views
 * of each widget's last RemoteViews as Robolectric's AppWidgetManager shadow shows them, fires
 * alarms and runs the services they start, and sends screen, clock and date broadcasts as well as
 * APPWIDGET_DELETED. Results are read back from the store and from those views, where each photo
 * is known by its centre pixel.
 */
package com.jalrorel.photoslidewidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** Each job of a placed widget: its providers, PhotoSlideUpdateService and the store. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest extends WidgetHost {

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static ImageDatabase_Temp db() {
		// A new instance on each call; each one reads what the screens wrote, so any of them can
		// check the store.
		return new ImageDatabase_Temp(app());
	}

	static ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
	}

	/** Places a widget and creates it on Setting with these photos, slide row, frame cell and caption row. */
	static int widget(int size, int slide, int frame, int caption, int... colors) throws Exception {
		Setting setting = (Setting) PlaceWidget.configure(PlaceWidget.place(size));
		int id = Setting.appWidgetId;
		// Photos go first, since the Frame row opens nothing while there are none.
		back(setting, SettingTest.addPhotos(setting, colors));
		SettingTest.frame(setting, frame);
		SettingTest.choose(setting, 2, SlideTime.class, slide);
		if (caption != Option.NONE) {
			SettingTest.choose(setting, 3, Option.class, caption);
		}
		// Choosing TEXT makes Setting start TextInput, which is filled with Hello here.
		if (caption == Option.TEXT) {
			TextInput input = child(setting, TextInput.class);
			((EditText) input.findViewById(R.id.textinput_edit)).setText("Hello");
			input.findViewById(R.id.textinput_btn_ok).performClick();
			back(setting, input);
		}
		SettingTest.create(setting);
		return id;
	}

	static View view(int id) {
		return shadowOf(AppWidgetManager.getInstance(app())).getViewFor(id);
	}

	static Bitmap shown(int id, int viewId) {
		return ((BitmapDrawable) ((ImageView) view(id).findViewById(viewId)).getDrawable()).getBitmap();
	}

	/** The colour of the photo the widget shows. */
	static int current(int id) {
		Bitmap bitmap = shown(id, R.id.widget_image);
		// The centre is read because a frame may clear the photo's corners.
		return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
	}

	static void broadcast(String action) {
		app().sendBroadcast(new Intent(action));
		// Idles so receivers have handled the broadcast before the caller checks.
		idle();
	}

	@Test
	public void display() throws Exception {
		int small = widget(1, SlideTime.TOUCH, 15, Option.TEXT, Color.RED, Color.GREEN);
		assertEquals(Color.RED, current(small));
		// Size 1 with frame 15 shows the frame at 80 px wide, a 20 px settings button and the text
		// caption in txt1.
		assertEquals(View.VISIBLE, view(small).findViewById(R.id.widget_frame).getVisibility());
		assertEquals(80, shown(small, R.id.widget_frame).getWidth());
		assertEquals(20, shown(small, R.id.modify).getWidth());
		TextView text = (TextView) view(small).findViewById(R.id.widget_txt1);
		assertEquals(View.VISIBLE, text.getVisibility());
		assertEquals("Hello", text.getText().toString());

		int large = widget(3, SlideTime.TOUCH, 0, Option.NONE, Color.BLUE, Color.GREEN);
		assertEquals(Color.BLUE, current(large));
		// Frame cell 0 hides the frame view; size 3 has a 36 px settings button and, with no
		// caption, a hidden txt3.
		assertEquals(View.INVISIBLE, view(large).findViewById(R.id.widget_frame).getVisibility());
		assertEquals(36, shown(large, R.id.modify).getWidth());
		assertEquals(View.INVISIBLE, view(large).findViewById(R.id.widget_txt3).getVisibility());
	}

	@Test
	public void tapToSlide() throws Exception {
		// A first widget is placed so the tapped one is not the only widget.
		widget(1, SlideTime.TOUCH, 0, Option.NONE, Color.RED, Color.GREEN);
		int id = widget(2, SlideTime.TOUCH, 0, Option.NONE, Color.RED, Color.GREEN, Color.BLUE);
		int[] expected = { Color.GREEN, Color.BLUE, Color.RED };
		for (int i = 0; i < expected.length; i++) {
			view(id).findViewById(R.id.widget_image).performClick();
			idle();
			// Each tap moves currentimage on by one and wraps after the third: 1, 2, then 0.
			assertEquals((i + 1) % 3, db().getWidget(id).getInt("currentimage"));
			assertEquals(expected[i], current(id));
		}
	}

	@Test
	public void timedSlide() throws Exception {
		int id = widget(3, 4, 0, Option.NONE, Color.RED, Color.GREEN);
		// Slide row 4 gives a 20000 ms repeat.
		assertEquals(20000, alarms().peekNextScheduledAlarm().getIntervalMs());
		for (int expected : new int[] { Color.GREEN, Color.RED }) {
			// Firing the alarm only starts the update service; runStartedServices then runs it, as
			// the system would.
			alarms().fireAlarm(alarms().peekNextScheduledAlarm());
			PlaceWidget.runStartedServices();
			assertEquals(expected, current(id));
		}
	}

	@Test
	public void lockTypeAndScreen() throws Exception {
		int lock = widget(1, SlideTime.LOCK, 0, Option.NONE, Color.RED, Color.GREEN);
		int timed = widget(2, SlideTime.SEC10, 0, Option.TIME, Color.RED, Color.GREEN);
		db().updateOption(timed, Option.TIME, "old");
		// Only the SEC10 widget has an alarm; the LOCK widget has none.
		assertEquals(1, alarms().getScheduledAlarms().size());

		// Screen off moves the LOCK widget to its next photo, leaves the timed widget as it is and
		// cancels its alarm.
		broadcast(Intent.ACTION_SCREEN_OFF);
		assertEquals(Color.GREEN, current(lock));
		assertEquals(Color.RED, current(timed));
		assertTrue(alarms().getScheduledAlarms().isEmpty());

		broadcast(Intent.ACTION_SCREEN_ON);
		// Screen on brings back the 10 s alarm and rewrites the stale time caption, without moving
		// the LOCK widget again.
		assertEquals(10000, alarms().getNextScheduledAlarm().getIntervalMs());
		assertEquals(Setting.getTime(), db().getOption(timed).getString("data"));
		assertEquals(Color.GREEN, current(lock));
	}

	@Test
	public void clockAndDateCaptions() throws Exception {
		int time = widget(3, SlideTime.TOUCH, 0, Option.TIME, Color.RED, Color.GREEN);
		int date = widget(1, SlideTime.TOUCH, 0, Option.DATE, Color.RED, Color.GREEN);
		db().updateOption(time, Option.TIME, "old");
		db().updateOption(date, Option.DATE, "old");

		// While the screen is off, a clock tick leaves the stored time as it is.
		broadcast(Intent.ACTION_SCREEN_OFF);
		broadcast(Intent.ACTION_TIME_TICK);
		assertEquals("old", db().getOption(time).getString("data"));
		broadcast(Intent.ACTION_SCREEN_ON);
		// After screen on, a tick refreshes the time caption in txt3 but not the date one, which
		// only DATE_CHANGED refreshes (in txt1 of the size-1 widget).
		broadcast(Intent.ACTION_TIME_TICK);
		assertEquals(Setting.getTime(), ((TextView) view(time).findViewById(R.id.widget_txt3)).getText().toString());
		assertEquals("old", db().getOption(date).getString("data"));

		broadcast(Intent.ACTION_DATE_CHANGED);
		assertEquals(Setting.getDate(), ((TextView) view(date).findViewById(R.id.widget_txt1)).getText().toString());
	}

	/** Sends the widget's provider APPWIDGET_DELETED, as the system does, and checks its rows are gone. */
	static void delete(int size, int id) throws Exception {
		// The intent has no component; it reaches the provider by calling onReceive on a new
		// instance of the class for that size.
		Intent deleted = new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		((AppWidgetProvider) PlaceWidget.PROVIDERS[size - 1].getConstructor().newInstance()).onReceive(app(), deleted);
		idle();
		// Every store part is checked: widget row, images, frame type back to 0, and caption.
		assertTrue(db().getWidget(id).isEmpty());
		assertEquals(0, db().getImageCount(id));
		assertEquals(0, db().getFrameType(id));
		assertTrue(db().getOption(id).isEmpty());
	}

	@Test
	public void remove() throws Exception {
		int timed = widget(2, SlideTime.SEC5, 12, Option.DATE, Color.RED, Color.GREEN);
		int touch = widget(3, SlideTime.TOUCH, 4, Option.TEXT, Color.RED, Color.GREEN);
		// The tap PendingIntent is taken before deleting so it can be checked for cancellation
		// afterwards.
		PendingIntent tap = Setting.mHashmap_pending_click.get(touch);
		delete(2, timed);
		assertTrue(alarms().getScheduledAlarms().isEmpty());
		delete(3, touch);
		assertTrue(shadowOf(tap).isCanceled());
		// The shown view still holds the last photo, but a click on it does not bring the widget
		// row back.
		assertEquals(Color.RED, current(touch));
		view(touch).findViewById(R.id.widget_image).performClick();
		idle();
		assertTrue(db().getWidget(touch).isEmpty());

		// A restarted process has no stored alarm intents, and deleting still stops the alarm.
		for (int size : new int[] { 1, 3 }) {
			int id = widget(size, SlideTime.SEC10, 0, Option.NONE, Color.RED);
			Setting.mHashmap_pending.clear();
			delete(size, id);
			assertTrue(alarms().getScheduledAlarms().isEmpty());
		}
	}

	/** Opens Setting from the widget's settings button, as a tap on it does. */
	static Setting edit(int id) {
		// The settings button starts Setting from the app context with setting = 1, and its rows
		// then show the stored choices.
		view(id).findViewById(R.id.modify).performClick();
		Intent intent = shadowOf(app()).getNextStartedActivity();
		assertEquals(1, intent.getIntExtra("setting", -1));
		return Robolectric.buildActivity(Setting.class, intent).setup().get();
	}

	@Test
	public void editPlacedWidget() throws Exception {
		int id = widget(2, SlideTime.SEC10, 4, Option.TEXT, Color.RED, Color.GREEN, Color.BLUE);
		Setting setting = edit(id);
		// The rows show three pages, a frame, 10 sec and a text caption, as stored.
		assertEquals("3" + SettingTest.text(R.string.setting_page), SettingTest.rowValue(setting, 0));
		assertEquals(SettingTest.text(R.string.setting_value_yes), SettingTest.rowValue(setting, 1));
		assertEquals(SettingTest.text(R.string.slidetime_10sec), SettingTest.rowValue(setting, 2));
		assertEquals(SettingTest.text(R.string.option_value_text), SettingTest.rowValue(setting, 3));

		AddPhoto add = SettingTest.addPhotos(setting, Color.YELLOW);
		// Deleting row 0 removes red, so three remain: green, blue and yellow.
		add.getListView().getChildAt(0).findViewById(R.id.deleteBt).performClick();
		idle();
		assertEquals(3, add.getListView().getCount());
		back(setting, add);
		SettingTest.frame(setting, 12);
		SettingTest.choose(setting, 2, SlideTime.class, SlideTime.TOUCH);
		SettingTest.choose(setting, 3, Option.class, Option.DATE);
		SettingTest.create(setting);

		ImageDatabase_Temp db = db();
		assertEquals(3, db.getImageCount(id));
		int[] colors = { Color.GREEN, Color.BLUE, Color.YELLOW };
		for (int i = 0; i < colors.length; i++) {
			assertEquals(colors[i], db.getImage(id, i).getPixel(0, 0));
		}
		assertEquals(12, db.getFrameType(id));
		assertEquals(SlideTime.TOUCH, db.getWidget(id).getInt("type"));
		// Switching to TOUCH removes the alarm that the SEC10 choice had set.
		assertTrue(alarms().getScheduledAlarms().isEmpty());
		assertEquals(Setting.getDate(), db.getOption(id).getString("data"));
		assertEquals(Color.GREEN, current(id));
		assertEquals(View.VISIBLE, view(id).findViewById(R.id.widget_frame).getVisibility());
		// Size 2 shows its date caption in txt2.
		assertEquals(Setting.getDate(), ((TextView) view(id).findViewById(R.id.widget_txt2)).getText().toString());

		// Back instead drops the photos added in this visit and restores the order.
		setting = edit(id);
		add = SettingTest.addPhotos(setting, Color.CYAN);
		// Row 0 is green this time; Back must restore it and drop cyan, leaving the order from the
		// last OK.
		add.getListView().getChildAt(0).findViewById(R.id.deleteBt).performClick();
		idle();
		back(setting, add);
		setting.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(3, db.getImageCount(id));
		for (int i = 0; i < colors.length; i++) {
			assertEquals(colors[i], db.getImage(id, i).getPixel(0, 0));
		}
	}
}
