/*
 * Keeps large-size photo slide widgets showing the right image and clock or date text, driven by
 * timer alarms, screen on and off, minute ticks and date changes. The first onUpdate in a process
 * registers a receiver for those broadcasts. Each widget then gets either a repeating alarm that
 * starts PhotoSlideUpdateService or a single service start. onReceive loads rows from
 * ImageDatabase_Temp, moves the current image or rewrites the time or date option, then builds
 * RemoteViews with PhotoSlideUpdateService.buildUpdate and hands them to AppWidgetManager. Alarm
 * PendingIntents are kept in Setting.mHashmap_pending by widget id, the same map the medium-size
 * provider uses, and every redrawing branch skips rows whose stored size is not SIZE_LARGE.
 */
package com.jalrorel.photoslidewidget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Calendar;

public class PhotoSlideWidget3 extends AppWidgetProvider{
	/**
	 * These strings equal the medium-size provider's, so both receivers get the same custom
	 * broadcasts and the stored size picks the one that acts.
	 */
	public static String ACTION_WIDGET_RECEIVER = "ActionReceiverWidget";
	public static String ACTION_WIDGET_TIMER = "ActionTimerWidget";
	public static final int INVALID = -1;

	public boolean mWidgetCreateState = false;
	/**
	 * Static: one registration per process for this class, however many provider instances are
	 * made; only a new process starts it at false again.
	 */
	private static boolean bCreate_receive = false;
	/**
	 * False between screen off and screen on; minute ticks do nothing while it is false.
	 */
	private static boolean bScreen = true;

	public static IntentFilter filter;

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {

		if (bCreate_receive == false) {
			filter = new IntentFilter();
			filter.addAction(Intent.ACTION_TIME_TICK);
			filter.addAction(Intent.ACTION_DATE_CHANGED);
			filter.addAction(Intent.ACTION_SCREEN_OFF);
			filter.addAction(Intent.ACTION_SCREEN_ON);
			filter.addAction(ACTION_WIDGET_RECEIVER);
			filter.addAction(ACTION_WIDGET_TIMER);

			// Time ticks and screen on/off are delivered only to receivers registered in code, so
			// without this the matching branches of onReceive never run. The application context
			// is needed because a provider's receiver context may not register, and it keeps the
			// receiver after this call returns.
			context.getApplicationContext().registerReceiver(b_recevier, filter);
			bCreate_receive = true;
		}

		// Get all ids
		ComponentName thisWidget = new ComponentName(context,
				PhotoSlideWidget3.class);

		// Null ids mean every instance of this provider the manager knows.
		if (appWidgetIds == null) {
			appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
		}

		ImageDatabase_Temp db = new ImageDatabase_Temp(context);

		// Build the intents
		for (int widgetId : appWidgetIds) {
			// Missing keys in the bundle read as 0, so a widget with no stored data has type 0 and
			// interval 0.
			Bundle bundle = db.getWidget(widgetId);
			// Timed types are those above SlideTime.LOCK; every other type is drawn once by the
			// service, and LOCK widgets are also stepped on screen-off.
			if (bundle.getInt("type") > SlideTime.LOCK) {
				Intent intent = new Intent(context,
						PhotoSlideUpdateService.class);
				intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
				intent.putExtra("size", PhotoSlideUpdateService.SIZE_LARGE);
				// Widget id as request code and no action means any PendingIntent for this service
				// with this id matches, extras aside; flags 0 returns an existing match as it is.
				PendingIntent pending_intent = PendingIntent.getService(context,
						widgetId, intent, 0);

				// A kept earlier entry is the same matching PendingIntent, so the choice makes no
				// difference; delete and screen-off cancel alarms through this map.
				if (Setting.mHashmap_pending.containsKey(widgetId) == false) {
					Setting.mHashmap_pending.put(widgetId, pending_intent);
				}

				Calendar calendar = Calendar.getInstance();
				AlarmManager am = (AlarmManager) context
						.getSystemService(Context.ALARM_SERVICE);
				// Fires now and then every "time" milliseconds, e.g. 300000 means every five
				// minutes; a second call for the same PendingIntent replaces the alarm rather than
				// adding one.
				am.setRepeating(AlarmManager.RTC_WAKEUP, 
						calendar.getTimeInMillis(), bundle.getInt("time"), pending_intent);
			} else {
				Intent intent = new Intent(context,
						PhotoSlideUpdateService.class);
				intent.putExtra("size", PhotoSlideUpdateService.SIZE_LARGE);
				intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
				context.startService(intent);
			}
		}
		db.close();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Standard app widget actions go to the base class callbacks; anything else passes on to
		// the branches below.
		super.onReceive(context, intent);
		String action;
		try {
			// If the action is null, equals throws and the empty catch discards the broadcast.
			action = intent.getAction();

			if (action.equals(AppWidgetManager.ACTION_APPWIDGET_DELETED)) {

				ImageDatabase_Temp db = new ImageDatabase_Temp(context);
				final int appWidgetId = intent.getIntExtra(
						AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
				// Deleting the row first means later broadcasts for this id find no data.
				db.deleteWidget(appWidgetId);
				db.close();

				PendingIntent delete_pendingintent = Setting.mHashmap_pending
						.get(appWidgetId);
				// Not stored (no timer, or the process restarted): the alarm's intent is made
				// again, as the request code and the service are what match it.
				if (delete_pendingintent == null) {
					delete_pendingintent = PendingIntent.getService(context, appWidgetId,
							new Intent(context, PhotoSlideUpdateService.class), 0);
				}
				AlarmManager alarmManager = (AlarmManager) context
						.getSystemService(Context.ALARM_SERVICE);
				alarmManager.cancel(delete_pendingintent);

				Setting.mHashmap_pending.remove(appWidgetId);
				// Cancelling the stored click PendingIntent stops it firing once the widget is
				// gone.
				if (Setting.mHashmap_pending_click.containsKey(appWidgetId)) {
					Setting.mHashmap_pending_click.get(appWidgetId).cancel();
				}
				Setting.mHashmap_pending_click.remove(appWidgetId);

				// Called with just this id.
				this.onDeleted(context, new int[] { appWidgetId });

			} else if (action.equals(ACTION_WIDGET_RECEIVER)) {

				ImageDatabase_Temp db = new ImageDatabase_Temp(context);
				// The id is read from "WidgetID", not the standard app widget extra.
				final int appWidgetId = intent.getIntExtra("WidgetID", AppWidgetManager.INVALID_APPWIDGET_ID);
				Bundle bundle = db.getWidget(appWidgetId);
				int mySize = bundle.getInt("size");

				if (mySize == PhotoSlideUpdateService.SIZE_LARGE) {
					// Moves to currentimage + 1, e.g. 0 becomes 1, then redraws straight away.
					db.moveImage(appWidgetId, bundle.getInt("currentimage") + 1);
					final RemoteViews views = PhotoSlideUpdateService
							.buildUpdate(context, appWidgetId);
					final AppWidgetManager widgetmanager = AppWidgetManager
							.getInstance(context);
					widgetmanager.updateAppWidget(appWidgetId, views);
				}
				db.close();

			} else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
				// On screen off each LOCK-type large widget moves one image, and each timed large
				// widget loses its alarm and map entry, so its wake-up alarm stops until screen
				// on.
				bScreen = false;
				ImageDatabase_Temp db = new ImageDatabase_Temp(context);
				ArrayList<Bundle> widget_array = db.getWidgetInfoAll();
				for (int i = 0; i < widget_array.size(); i++) {
					Bundle bundle = widget_array.get(i);
					if (bundle.getInt("type") == SlideTime.LOCK) {
						if (bundle.getInt("size") == PhotoSlideUpdateService.SIZE_LARGE) {
							final int appWidgetId = bundle.getInt("id");
							db.moveImage(appWidgetId,
									bundle.getInt("currentimage") + 1);
							final RemoteViews views = PhotoSlideUpdateService
									.buildUpdate(context, appWidgetId);
							final AppWidgetManager widgetmanager = AppWidgetManager
									.getInstance(context);
							widgetmanager.updateAppWidget(appWidgetId, views);
						}
					} else if (bundle.getInt("type") > SlideTime.LOCK) {
						if (bundle.getInt("size") == PhotoSlideUpdateService.SIZE_LARGE) {
							final int appWidgetId = bundle.getInt("id");
							PendingIntent cancel_pendingintent = Setting.mHashmap_pending
									.get(appWidgetId);
							AlarmManager alarmManager = (AlarmManager) context
									.getSystemService(Context.ALARM_SERVICE);
							alarmManager.cancel(cancel_pendingintent);
							Setting.mHashmap_pending.remove(appWidgetId);
						}
					}
				}
				db.close();
			} else if (action.equals(Intent.ACTION_SCREEN_ON)) {
				// Screen on undoes screen off: timed large widgets get an alarm that fires at
				// once, and TIME or DATE text is rewritten to catch up.
				bScreen = true;
				ImageDatabase_Temp db = new ImageDatabase_Temp(context);
				ArrayList<Bundle> widget_array = db.getWidgetInfoAll();
				for (int i = 0; i < widget_array.size(); i++) {
					Bundle bundle = widget_array.get(i);
					if (bundle.getInt("type") > SlideTime.LOCK) {
						if (bundle.getInt("size") == PhotoSlideUpdateService.SIZE_LARGE) {
							final int appWidgetId = bundle.getInt("id");
							Intent intent1 = new Intent(context,
									PhotoSlideUpdateService.class);
							// No "size" extra is added here, but matching ignores extras, so this
							// is the same alarm onUpdate set for this id.
							intent1.putExtra(
									AppWidgetManager.EXTRA_APPWIDGET_ID,
									appWidgetId);
							PendingIntent pending_intent = PendingIntent
									.getService(context, appWidgetId, intent1,
											0);
							if (Setting.mHashmap_pending
									.containsKey(appWidgetId) == false) {
								Setting.mHashmap_pending.put(appWidgetId,
										pending_intent);
							}
							Calendar calendar = Calendar.getInstance();
							AlarmManager am = (AlarmManager) context
									.getSystemService(Context.ALARM_SERVICE);
							am.setRepeating(AlarmManager.RTC_WAKEUP,
									calendar.getTimeInMillis(), bundle.getInt("time"), pending_intent);

							// Options other than TIME and DATE are not redrawn here; the alarm
							// just set draws them.
							if (db.getOption(appWidgetId).getInt("type") == Option.TIME) {
								db.updateOption(appWidgetId, Option.TIME,
										Setting.getTime());
								RemoteViews views = PhotoSlideUpdateService
										.buildUpdate(context, appWidgetId);
								AppWidgetManager widgetmanager = AppWidgetManager
										.getInstance(context);
								widgetmanager.updateAppWidget(appWidgetId,
										views);
							} else if (db.getOption(appWidgetId).getInt("type") == Option.DATE) {
								db.updateOption(appWidgetId, Option.DATE,
										Setting.getDate());
								RemoteViews views = PhotoSlideUpdateService
										.buildUpdate(context, appWidgetId);
								AppWidgetManager widgetmanager = AppWidgetManager
										.getInstance(context);
								widgetmanager.updateAppWidget(appWidgetId,
										views);
							}
						}
					}
				}
				db.close();
			} else {
				if (action.equals(ACTION_WIDGET_TIMER)) {
					ImageDatabase_Temp db = new ImageDatabase_Temp(context);
					// Like ACTION_WIDGET_RECEIVER: id from "WidgetID", and a large widget steps to
					// the next index.
					final int appWidgetId = intent.getIntExtra("WidgetID", AppWidgetManager.INVALID_APPWIDGET_ID);
					Bundle bundle = db.getWidget(appWidgetId);
					int img_index = bundle.getInt("currentimage");
					int mySize = bundle.getInt("size");

					if (mySize == PhotoSlideUpdateService.SIZE_LARGE) {
						db.moveImage(appWidgetId, img_index + 1);
						final RemoteViews views = PhotoSlideUpdateService
								.buildUpdate(context, appWidgetId);
						final AppWidgetManager widgetmanager = AppWidgetManager
								.getInstance(context);
						widgetmanager.updateAppWidget(appWidgetId, views);
					}
					db.close();
				} else if (action.equals(Intent.ACTION_DATE_CHANGED)) {
					ImageDatabase_Temp db = new ImageDatabase_Temp(context);
					// Each large widget with a DATE option gets the new date, whatever its slide
					// type.
					ArrayList<Bundle> widget_array = db.getWidgetInfoAll();
					for (int i = 0; i < widget_array.size(); i++) {
						Bundle bundle = widget_array.get(i);
						if (bundle.getInt("size") == PhotoSlideUpdateService.SIZE_LARGE) {
							final int appWidgetId = bundle.getInt("id");
							if (db.getOption(appWidgetId).getInt("type") == Option.DATE) {
								db.updateOption(appWidgetId, Option.DATE, Setting.getDate());
								final RemoteViews views = PhotoSlideUpdateService
										.buildUpdate(context, appWidgetId);
								final AppWidgetManager widgetmanager = AppWidgetManager
										.getInstance(context);
								widgetmanager.updateAppWidget(appWidgetId, views);
							}
						}
					}
					db.close();
				} else if (action.equals(Intent.ACTION_TIME_TICK)) {
					// Once-a-minute ticks are ignored while the screen is off; screen on refreshes
					// the clock instead.
					if (bScreen) {
						ImageDatabase_Temp db = new ImageDatabase_Temp(context);
						ArrayList<Bundle> widget_array = db.getWidgetInfoAll();
						for (int i = 0; i < widget_array.size(); i++) {
							Bundle bundle = widget_array.get(i);
							if (bundle.getInt("size") == PhotoSlideUpdateService.SIZE_LARGE) {
								final int appWidgetId = bundle.getInt("id");
								if (db.getOption(appWidgetId).getInt("type") == Option.TIME) {
									db.updateOption(appWidgetId, Option.TIME,
											Setting.getTime());
									final RemoteViews views = PhotoSlideUpdateService
											.buildUpdate(context, appWidgetId);
									final AppWidgetManager widgetmanager = AppWidgetManager
											.getInstance(context);
									widgetmanager.updateAppWidget(appWidgetId, views);
								}
							}
						}
						db.close();
					}
				}
			}


		} catch (Exception e) {

		}
	}

	/**
	 * Passes every registered broadcast to the onReceive of the provider instance that registered
	 * it, so those broadcasts take the same path as the manifest ones.
	 */
	private BroadcastReceiver b_recevier = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			PhotoSlideWidget3.this.onReceive(context, intent);
		}
	};
}
