/*
 * Drives small-size photo widgets: it schedules refreshes, steps through images and keeps the time
 * or date caption current. onUpdate registers, once per process, an application-context receiver
 * for time, date, screen and the widget's own actions and forwards them to onReceive; each widget
 * then gets either a repeating alarm that starts PhotoSlideUpdateService or an immediate refresh
 * through that service. onReceive writes to the image database first (moveImage, updateOption) and
 * then rebuilds the views with PhotoSlideUpdateService.buildUpdate, which reads those values back.
 * Alarm intents live in Setting.mHashmap_pending and click intents in
 * Setting.mHashmap_pending_click, both keyed by widget id, and the static bScreen flag gates the
 * per-minute work.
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

// 1x1 위젯 (작은 사이즈)
public class PhotoSlideWidget1 extends AppWidgetProvider {
	
	public static final int INVALID = -1;

	/**
	 * Same string values PhotoSlideUpdateService uses for its click and timer broadcasts, so those
	 * broadcasts match the filter registered in onUpdate.
	 */
	public static String
	ACTION_WIDGET_RECEIVER = "ActionReceiverWidget";
	public static String ACTION_WIDGET_TIMER = "ActionTimerWidget";


	public static IntentFilter filter;

	
	/**
	 * Static, so the receiver is registered at most once per process; it resets only when the
	 * process is recreated.
	 */
	private  static boolean bCreate_receive = false ;
	
	/**
	 * Starts true so minute ticks are handled until the first screen-off arrives.
	 */
	private static boolean bScreen = true ;
	
	/**
	 * @see	위젯이 생성된 상태인지 여부
	 * @see false = 위젯이 생성되지 않은 상태 (초기 상태) / true = 위젯 생성된 상태 
	 */
	public boolean mWidgetCreateState = false;
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		//위젯 생성시 Update 호출
		
		if(bCreate_receive == false){
			
			// Time ticks and screen on/off are delivered only to receivers registered at run time,
			// which is why they go into a code-built filter and not only into the provider's
			// declared ones.
			filter = new IntentFilter();
			filter.addAction(Intent.ACTION_TIME_TICK);
			filter.addAction(Intent.ACTION_DATE_CHANGED);
			filter.addAction(Intent.ACTION_SCREEN_OFF);
			filter.addAction(Intent.ACTION_SCREEN_ON);
			
			filter.addAction(ACTION_WIDGET_RECEIVER);
			filter.addAction(ACTION_WIDGET_TIMER);
			
			// The application context keeps the registration alive after this call returns; the
			// anonymous receiver holds this provider instance and hands every matching broadcast
			// to its onReceive.
			context.getApplicationContext().registerReceiver(new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					PhotoSlideWidget1.this.onReceive(context, intent);
				}
			}, filter );
			
			bCreate_receive = true;
		}
		
		// With no ids given, the ids registered for the PhotoSlideWidget2 component are used.
		if (appWidgetIds == null) {
			appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, PhotoSlideWidget2.class));
		}
		ImageDatabase_Temp db = new ImageDatabase_Temp(context);
		for (int appWidgetId : appWidgetIds) {
			Bundle widget = db.getWidget(appWidgetId);
			
			// Types above SlideTime.LOCK are timer-driven; LOCK and lower are refreshed once here
			// and changed later by broadcasts.
			if (widget.getInt("type") > SlideTime.LOCK) {	// 타이머로 업데이트 되는 방식
				Intent intent = new Intent(context,	PhotoSlideUpdateService.class);
				
				intent.putExtra("appWidgetId", appWidgetId);
				intent.putExtra("size",PhotoSlideUpdateService.SIZE_SMALL);
				
				// The widget id is the request code, so each widget has its own PendingIntent;
				// flag 0 returns an existing matching one, keeping the extras it was first made
				// with.
				PendingIntent pendingIntent = PendingIntent.getService(context,	appWidgetId, intent, 0);
				// Only the first intent is kept, for the delete and screen-off paths to cancel
				// later.
				if(Setting.mHashmap_pending.containsKey(appWidgetId) == false)
				{
					Setting.mHashmap_pending.put(appWidgetId, pendingIntent);
				}
				
				Calendar cal = Calendar.getInstance();
				AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
				// First run is now, then every "time" milliseconds; e.g. 60000 fires about once a
				// minute. Setting an equal PendingIntent again replaces the earlier alarm rather
				// than adding one.
				alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(),
						widget.getInt("time"), pendingIntent);
			} else {
				// PhotoSlideUpdateService 호출로 위젯 갱신
				Intent intent = new Intent(context,	PhotoSlideUpdateService.class);
				intent.putExtra("size",PhotoSlideUpdateService.SIZE_SMALL);
				intent.putExtra("appWidgetId", appWidgetId);
				// The service itself decides, by the stored type, whether to send a timer
				// broadcast or build the views.
				context.startService(intent);
			}

		}
		db.close();
	}


	  
 @Override  
 public void onReceive(Context context, Intent intent) {  
	 // The base class dispatches the standard widget broadcasts to onUpdate and onDeleted; the
	 // custom and system actions below are handled only here.
	 super.onReceive(context, intent);
	 
	 // Any exception, such as one from a null action, ends handling without effect or report.
	 try
	 {
		 if(intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_DELETED))	// 위젯이 지워지는 경우
		 {
			 ImageDatabase_Temp db = new ImageDatabase_Temp(context);
			 // "appWidgetId" is the key of AppWidgetManager.EXTRA_APPWIDGET_ID carried by the
			 // delete broadcast.
			 int appWidgetId = intent.getIntExtra("appWidgetId", AppWidgetManager.INVALID_APPWIDGET_ID); 
			 db.deleteWidget(appWidgetId);
			 db.close();
			 PendingIntent delete_pendingintent = Setting.mHashmap_pending.get(appWidgetId);
			 // Not stored (no timer, or the process restarted): the alarm's intent is made again,
			 // as the request code and the service are what match it.
			 if(delete_pendingintent == null)
				 delete_pendingintent = PendingIntent.getService(context, appWidgetId,
						 new Intent(context, PhotoSlideUpdateService.class), 0);
			 ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(delete_pendingintent);
			 Setting.mHashmap_pending.remove(appWidgetId);
			 
			// Cancelled so the touch intent built for this id cannot fire after the widget is
			// gone.
			if(Setting.mHashmap_pending_click.containsKey(appWidgetId)) Setting.mHashmap_pending_click.get(appWidgetId).cancel();
			Setting.mHashmap_pending_click.remove(appWidgetId);

			onDeleted(context,new int[] { appWidgetId} );
		 }
		 else if(intent.getAction().equals(ACTION_WIDGET_RECEIVER))
		 {
    		ImageDatabase_Temp db = new ImageDatabase_Temp(context);
			 // Read under "WidgetID", the key buildUpdate puts on the click intent.
			 int appWidgetId = intent.getIntExtra("WidgetID", AppWidgetManager.INVALID_APPWIDGET_ID);
			 Bundle widget_info = db.getWidget(appWidgetId);
    		
    		// 위젯이 선택된 경우
    		if(widget_info.getInt("size") == PhotoSlideUpdateService.SIZE_SMALL)
    		{
    			// Must come before buildUpdate, which reads "currentimage" from the database; e.g.
    			// index 2 is stored as 3 and that image is drawn.
    			db.moveImage(appWidgetId, widget_info.getInt("currentimage")+1);
    			
				// 위젯을 위한 remote is building   
				RemoteViews remoteViews = PhotoSlideUpdateService.buildUpdate(context, appWidgetId);  
				
				// 위젯을 업데이트  
				AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);  
				appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
    		}
    		db.close();
		 }

		 else if(intent.getAction().equals(Intent.ACTION_SCREEN_OFF))			// 단말기 잠금상태
		 {
			 // Stops minute-tick refreshes until the screen comes back on.
			 bScreen = false;
			 
			 ImageDatabase_Temp db = new ImageDatabase_Temp(context);
			 ArrayList<Bundle> widget_array = db.getWidgetInfoAll();

			 for(int i=0;i<widget_array.size();i++)
			 {
				 Bundle widget_info = widget_array.get(i);
				 // LOCK widgets advance one image on every screen-off, so a different photo is
				 // showing at the next unlock.
				 if(widget_info.getInt("type") == SlideTime.LOCK)	// 조건부 랜덤 위젯인 경우
				 {
					 if(widget_info.getInt("size") == PhotoSlideUpdateService.SIZE_SMALL)
					 {
				    	 // 인덱스 하나 넘기고
						 int appWidgetId = widget_info.getInt("id");
				    	 db.moveImage(appWidgetId, widget_info.getInt("currentimage")+1);

				    	// 위젯을 위한 remote is building   
						 RemoteViews remoteViews = PhotoSlideUpdateService.buildUpdate(context, appWidgetId);  
						
						// 위젯을 업데이트  
						AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);  
						appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
					 }
				 }
				 else if(widget_info.getInt("type") > SlideTime.LOCK)	// 타이머 위젯인 경우
				 {
					 if(widget_info.getInt("size") == PhotoSlideUpdateService.SIZE_SMALL)
					 {
						 int appWidgetId = widget_info.getInt("id");
						 // The timer is stopped while the screen is off; removing the entry lets
						 // screen-on store the new intent.
						 PendingIntent cancel_pendingintent = Setting.mHashmap_pending.get(appWidgetId);
						 ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(cancel_pendingintent);
						 Setting.mHashmap_pending.remove(appWidgetId);
					 }
				 }
			 }
			 
			 
			 db.close();
		 }
		 else if(intent.getAction().equals(Intent.ACTION_SCREEN_ON))		// 단말기 잠금 해제 상태
		 {
			 bScreen = true;
			 
			 ImageDatabase_Temp db = new ImageDatabase_Temp(context);
			 ArrayList<Bundle> widget_array = db.getWidgetInfoAll();

			 for(int i=0;i<widget_array.size();i++)
			 {
				 Bundle widget_info = widget_array.get(i);
				 if(widget_info.getInt("type") > SlideTime.LOCK) {	// 타이머 위젯인 경우
					 if(widget_info.getInt("size") == PhotoSlideUpdateService.SIZE_SMALL)
					 {
						 int appWidgetId = widget_info.getInt("id");
						 
							// No "size" extra is added; the service falls back to SIZE_SMALL.
							Intent intent_local = new Intent(context,PhotoSlideUpdateService.class);
							intent_local.putExtra("appWidgetId", appWidgetId);
							PendingIntent pendingIntent = PendingIntent.getService(context,appWidgetId, intent_local, 0);
							if(Setting.mHashmap_pending.containsKey(appWidgetId) == false)
							{
								Setting.mHashmap_pending.put(appWidgetId, pendingIntent);
							}
							
							Calendar cal = Calendar.getInstance();
							AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
							// Restarts the timer with its first run right away.
							alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(),
									widget_info.getInt("time"), pendingIntent);
							
							
							// Time and date captions are refreshed here because minute ticks were
							// skipped while the screen was off.
							if(db.getOption(appWidgetId).getInt("type") == Option.TIME)
							{
								db.updateOption(appWidgetId, Option.TIME, Setting.getTime());

								// 위젯을 위한 remote is building   
								RemoteViews remoteViews = PhotoSlideUpdateService.buildUpdate(context, appWidgetId);  
								// 위젯을 업데이트  
								AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
								appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
							}
							else if(db.getOption(appWidgetId).getInt("type") == Option.DATE)
							{
								db.updateOption(appWidgetId, Option.DATE, Setting.getDate());
								
								// 위젯을 위한 remote is building   
								RemoteViews remoteViews = PhotoSlideUpdateService.buildUpdate(context, appWidgetId);  
								
								// 위젯을 업데이트  
								AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);  
								appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
							}
					 }
				 }
			 }
			 db.close();
		 }
		 else if(intent.getAction().equals( ACTION_WIDGET_TIMER))
		 {
			 ImageDatabase_Temp db = new ImageDatabase_Temp(context);
			 int appWidgetId = intent.getIntExtra("WidgetID", AppWidgetManager.INVALID_APPWIDGET_ID);
			 Bundle widget_info = db.getWidget(appWidgetId);
			 int img_index = widget_info.getInt("currentimage");
			 
			 if(widget_info.getInt("size") == PhotoSlideUpdateService.SIZE_SMALL)
			 {
				 // Same order as a click: advance the index first, then build the views from the
				 // stored state.
				 db.moveImage(appWidgetId, img_index+1);
				 
				 // 위젯을 위한 remote is building   
				 RemoteViews remoteViews = PhotoSlideUpdateService.buildUpdate(context, appWidgetId);  
				 
				 // 위젯을 업데이트  
				 AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);  
				 appWidgetManager.updateAppWidget(appWidgetId, remoteViews); 
			}
			 
			 db.close();
		 }

		 else if(intent.getAction().equals(Intent.ACTION_DATE_CHANGED))	// 날짜가 변경되는 경우
		 {
			 ImageDatabase_Temp db = new ImageDatabase_Temp(context);
			 ArrayList<Bundle> widget_array = db.getWidgetInfoAll();

			 for(int i=0;i<widget_array.size();i++)
			 {
				 Bundle widget_info = widget_array.get(i);
				 // Only small widgets are handled; rows of other sizes are skipped.
				 if(widget_info.getInt("size") == PhotoSlideUpdateService.SIZE_SMALL)
				 {
					 int appWidgetId = widget_info.getInt("id");
					 
					 if(db.getOption(appWidgetId).getInt("type") == Option.DATE)
					 {
						 // 현재 날짜로 갱신한다.
						 db.updateOption(appWidgetId, Option.DATE, Setting.getDate());
						 
						// 위젯을 위한 remote is building   
						RemoteViews remoteViews = PhotoSlideUpdateService.buildUpdate(context, appWidgetId);  
						
						// 위젯을 업데이트  
						AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);  
						appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
					 }
					 
				 }
			 }
			 db.close();
		 }
		 else if(intent.getAction().equals(Intent.ACTION_TIME_TICK))	// 매 분마다 발생되는 이벤트
		 {
			 // Returns before opening the database, so nothing is done while the screen is off.
			 if(bScreen == false)
			 {
				 return;
			 }
			 ImageDatabase_Temp db = new ImageDatabase_Temp(context);
			 ArrayList<Bundle> widget_array = db.getWidgetInfoAll();

			 for(int i=0;i<widget_array.size();i++)
			 {
				 Bundle widget_info = widget_array.get(i);
				 if(widget_info.getInt("size") == PhotoSlideUpdateService.SIZE_SMALL)
				 {
					 int appWidgetId = widget_info.getInt("id");
					 
					 // updateOption stores the new caption text first, because buildUpdate shows
					 // the option's "data" string as read from the database.
					 if(db.getOption(appWidgetId).getInt("type") == Option.TIME)
					 {
						 // 현재 시간으로 갱신한다.
						 db.updateOption(appWidgetId, Option.TIME, Setting.getTime());
						 
						// 위젯을 위한 remote is building   
						RemoteViews remoteViews = PhotoSlideUpdateService.buildUpdate(context, appWidgetId);  
						
						// 위젯을 업데이트  
						AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);  
						appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
					 }
					 
				 }
			 }
			 
			 db.close();
		 }
	 }
	 catch(Exception e)
	 {
		 
	 }
 }  
}
