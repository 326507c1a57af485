package com.jalrorel.photoslidewidget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.xmlpull.v1.XmlPullParser;

/**
 * The start: does what a home screen and the system do when a user places a widget of the size
 * given by -Dsize (1, 2 or 3), then writes the Setting screen it opens to a PNG under target/.
 * Robolectric is the host. Not a test: surefire's default patterns leave it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlaceWidget {

	static final Class<?>[] PROVIDERS = { PhotoSlideWidget1.class, PhotoSlideWidget2.class, PhotoSlideWidget3.class };
	static final String ANDROID = "http://schemas.android.com/apk/res/android";
	static int nextId = 1;

	/** Installs the provider of this size, binds a new widget id to it and sends it APPWIDGET_UPDATE. */
	static int place(int size) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ComponentName provider = new ComponentName(app, PROVIDERS[size - 1]);
		PackageManager pm = app.getPackageManager();
		ActivityInfo receiver = pm.getReceiverInfo(provider, PackageManager.GET_META_DATA);
		XmlResourceParser xml = receiver.loadXmlMetaData(pm, AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
		while (xml.next() != XmlPullParser.START_TAG) {
		}
		AppWidgetProviderInfo info = new AppWidgetProviderInfo();
		info.provider = provider;
		info.initialLayout = xml.getAttributeResourceValue(ANDROID, "initialLayout", 0);
		info.configure = new ComponentName(app, xml.getAttributeValue(ANDROID, "configure"));
		ShadowAppWidgetManager host = shadowOf(AppWidgetManager.getInstance(app));
		host.addInstalledProvider(info);
		int id = nextId++;
		host.bindAppWidgetId(id, provider);
		Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider);
		update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { id });
		((AppWidgetProvider) PROVIDERS[size - 1].getConstructor().newInstance()).onReceive(app, update);
		runStartedServices();
		return id;
	}

	/** Runs each service that was started, as Android would: created, then started with its intent. */
	static void runStartedServices() {
		Application app = RuntimeEnvironment.getApplication();
		for (Intent started; (started = shadowOf(app).getNextStartedService()) != null;) {
			Robolectric.buildService(PhotoSlideUpdateService.class, started).create().startCommand(0, 1);
		}
		shadowOf(app.getMainLooper()).idle();
	}

	/** Opens the configure activity of the widget's provider, as the home screen does. */
	static Activity configure(int id) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		AppWidgetProviderInfo info = AppWidgetManager.getInstance(app).getAppWidgetInfo(id);
		Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setComponent(info.configure);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		return Robolectric.buildActivity(Setting.class, intent).setup().get();
	}

	@Test
	public void start() throws Exception {
		int size = Integer.getInteger("size", 1);
		Activity setting = configure(place(size));
		View screen = setting.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(shot));
		File png = new File("target/setting-size" + size + ".png").getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(png)) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Setting screen: " + png);
	}
}
