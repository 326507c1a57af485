package com.jalrorel.photoslidewidget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.ListView;

import java.lang.reflect.Field;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/**
 * What the tests share beside PlaceWidget's start: the app's static state cleared between tests
 * (Robolectric keeps app classes loaded across tests), and the system's part in passing results
 * between activities.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class WidgetHost {

	@Before
	public void clearStatics() throws Exception {
		for (Class<?> provider : PlaceWidget.PROVIDERS) {
			set(provider, "bCreate_receive", false);
			set(provider, "bScreen", true);
			set(provider, "filter", null);
		}
		Setting.mHashmap_pending.clear();
		Setting.mHashmap_pending_click.clear();
		AddPhoto.ImgNum = 0;
	}

	private static void set(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps row pos of a list screen. */
	static void tapRow(ListActivity activity, int pos) {
		idle();
		ListView list = activity.getListView();
		list.performItemClick(list.getChildAt(pos - list.getFirstVisiblePosition()), pos, pos);
		idle();
	}

	/** Starts the activity that parent asked for a result from, checking that it is of this class. */
	static <T extends Activity> T child(Activity parent, Class<T> type) {
		IntentForResult started = shadowOf(parent).getNextStartedActivityForResult();
		assertEquals(type.getName(), started.intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, started.intent).setup().get();
	}

	/** Hands the finished child's result back to parent, as Android does. */
	static void back(Activity parent, Activity child) {
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		idle();
	}

	static Bitmap photo(int width, int height, int color) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		return bitmap;
	}
}
