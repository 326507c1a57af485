package com.jalrorel.photoslidewidget;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.RemoteViews;

/**
 * @see 위젯 업데이터 서비스
 * @see 각각의 위젯을 최신 상태로 업데이트 (텀 입력시 타이머 핸들러에서 호출)
 */
public class PhotoSlideUpdateService extends Service {

	/**
	 * @see 위젯 클릭 핸들러에서 사용되는 액션
	 */
    public static final String ACTION_WIDGET_RECEIVER = "ActionReceiverWidget";
    
	/**
	 * @see Small 크기
	 */
    public static final int SIZE_SMALL = 1;

	/**
	 * @see Medium	크기
	 */
    public static final int SIZE_MEDIUM	= 2;

	/**
	 * @see Large	크기
	 */
    public static final int SIZE_LARGE	= 3;
    
    /**
     * Read from each start intent, defaulting to SIZE_SMALL. buildUpdate reads the size from the
     * database instead.
     */
    public int size;

    public String ACTION_WIDGET_TIMER = "ActionTimerWidget";
    
	/**
	 * @see 서비스 시작
	 */
    @Override  
    public void onStart(Intent intent, int startId)
    {  
        super.onStart(intent, startId);
        
        // Any exception is swallowed, so a failed start leaves the widget as it was.
        try {
            // 인텐트에서 인자값을 받아옴      
            int appWidgetId = intent.getIntExtra("appWidgetId", AppWidgetManager.INVALID_APPWIDGET_ID); 
            size = intent.getIntExtra("size", SIZE_SMALL);

            ImageDatabase_Temp db = new ImageDatabase_Temp(this);
            Bundle widget_info = db.getWidget(appWidgetId);	
            db.close();
            
            // For type > 0 this does not draw. It broadcasts the timer action, and the receiver
            // advances the image and redraws. Type 0 is redrawn directly.
            if(widget_info.getInt("type") > SlideTime.TOUCH)	// 일부 이미지
            {

            	// 인텐트를 생성해서 브로드 캐스트를 발생     
                Intent timer_intent = new Intent(ACTION_WIDGET_TIMER);  
                timer_intent.putExtra("WidgetID", appWidgetId);
                // The widget id as request code keeps one PendingIntent per widget. With a shared
                // one, FLAG_UPDATE_CURRENT would overwrite another widget's WidgetID extra.
                PendingIntent actionPendingIntent = PendingIntent.getBroadcast(this, appWidgetId, timer_intent, PendingIntent.FLAG_UPDATE_CURRENT);  
                actionPendingIntent.send();  
            }
            else
            {
            	// 위젯을 위한 remote is building    
                RemoteViews updateViews = buildUpdate(this, appWidgetId);  
                
            	// 위젯을 업데이트     
                AppWidgetManager manager = AppWidgetManager.getInstance(this);  
                manager.updateAppWidget(appWidgetId, updateViews); 
            }
        }
        catch (Exception e) {
        	
        }
    }
    
    /**
	 * @see 위젯을 업데이트 하기 위해 Remoteview에 설정할 속성들을 Building 해주는 함수
	 * @param context	- 	부모 클레스를 가리킴
	 * @param appWidgetId			- 	위젯의 id값
	 * @return updateViews			-	Remoteviews 속성을 설정한 뷰
	 */
    public static RemoteViews buildUpdate(Context context, int appWidgetId) 
    {  
        // Builds the whole widget view from the database: image, frame, tap action, settings
        // button and option text.
        RemoteViews updateViews;  
      	 
        Bitmap bitmap = null; 
        Bitmap frameBitmap = null; 
                  
        String viewText = "";
        
        updateViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
        
        // 이미지에 대한 정보 가져옴		 
        ImageDatabase_Temp db = new ImageDatabase_Temp(context);
        Bundle widget = db.getWidget(appWidgetId);
        int img_index = widget.getInt("currentimage");
        bitmap = db.getImage(appWidgetId, img_index);
        // Only the frame at index 0 is used.
        frameBitmap = db.getFrame(appWidgetId, 0);
        
        // 프레임이 있는 경우만 보여줌
        if(db.getFrameType(appWidgetId) <= Setting.IMAGE_MASK)
        {
        	// Frame types up to IMAGE_MASK are masks, not overlay frames, so a stored frame bitmap is
        	// still hidden.
        	frameBitmap = null;
        }

        // A null option text hides the size-specific label below.
        viewText = db.getOption(appWidgetId).getString("data");
         
        // Frame errors are ignored so the rest of the view still builds.
        try
        {
	        if(frameBitmap != null)
	        {
	        	updateViews.setViewVisibility(R.id.widget_frame, View.VISIBLE);
	            updateViews.setImageViewBitmap(R.id.widget_frame, frameBitmap);  
	        }
	        else
	        {
	        	updateViews.setViewVisibility(R.id.widget_frame, View.INVISIBLE);
	        }
        }
        catch(Exception e)
        {
        }
        
        // Single-image widgets advance on tap. The PendingIntent is kept so that a later type
        // change can cancel it.
        if(widget.getInt("type") == SlideTime.TOUCH)	// 사진 한장일 경우
        {       	// 인텐트를 생성해서 브로드 캐스트를 발생     
            Intent active = new Intent(ACTION_WIDGET_RECEIVER);  
            active.putExtra("WidgetID", appWidgetId);
            PendingIntent actionPendingIntent = PendingIntent.getBroadcast(context, appWidgetId,
            		active, PendingIntent.FLAG_UPDATE_CURRENT);  
            
            //해당 변경된 클릭 이벤트를 저장하기위해서 pendingintent 저장
            Setting.mHashmap_pending_click.put(appWidgetId, actionPendingIntent);
        	
        	// Attach an on-click listener to the icon     
            updateViews.setOnClickPendingIntent(R.id.widget_image, actionPendingIntent);  
        }
        else
        {
        	// 변경된 인텐트로 클릭했을 경우
        	if(Setting.mHashmap_pending_click.containsKey(appWidgetId)){
            	//인텐드 처리
            	PendingIntent cancel_pendingintent_click = Setting.mHashmap_pending_click.get(appWidgetId);
            	// Cancels the tap intent and installs one with no action under the same request
            	// code, so tapping stops sending the advance action.
            	cancel_pendingintent_click.cancel();
            	Setting.mHashmap_pending_click.remove(appWidgetId);

            	
            	// 변경된 클릭 이벤트를 취소하기 위하여 빈 펜딩 인텐드 설정.
            	Intent active = new Intent();
                PendingIntent actionPendingIntent = PendingIntent.getBroadcast(context, appWidgetId,
                		active, PendingIntent.FLAG_UPDATE_CURRENT);  
                updateViews.setOnClickPendingIntent(R.id.widget_image, actionPendingIntent);
        	}
        }
        
    	// 인텐트를 생성해서 액티비티로 전환시킴  
        Intent setting_intent = new Intent(context, Setting.class);
        // Opens Setting for this widget. The request code keeps each widget's settings intent
        // separate.
        setting_intent.putExtra("WidgetID", appWidgetId);
        setting_intent.putExtra("setting", 1);
        PendingIntent actionPendingIntent_Setting = PendingIntent.getActivity(context, appWidgetId,
        		setting_intent, PendingIntent.FLAG_UPDATE_CURRENT);
        updateViews.setOnClickPendingIntent(R.id.modify, actionPendingIntent_Setting);
        
        
        // 버튼 설정
        if(widget.getInt("size") == SIZE_SMALL)
		{
			updateViews.setImageViewResource(R.id.modify, R.drawable.setting1);
		}
		else if(widget.getInt("size") == SIZE_MEDIUM)
		{
			updateViews.setImageViewResource(R.id.modify, R.drawable.setting2);
		}
		else if(widget.getInt("size") == SIZE_LARGE)
		{
			updateViews.setImageViewResource(R.id.modify, R.drawable.setting3);
		}
        updateViews.setViewVisibility(R.id.modify, View.VISIBLE);

        // Only the label matching the widget's size is changed; an unknown size changes none.
        if(viewText != null)
        {
        	if(widget.getInt("size") == SIZE_SMALL)		// 1칸 위젯
			{
        		updateViews.setTextViewText(R.id.widget_txt1, viewText);
				updateViews.setViewVisibility(R.id.widget_txt1, View.VISIBLE);
			}
			else if(widget.getInt("size") == SIZE_MEDIUM)	// 4칸 위젯
			{
				updateViews.setTextViewText(R.id.widget_txt2, viewText);
				updateViews.setViewVisibility(R.id.widget_txt2, View.VISIBLE);
			}
			else if(widget.getInt("size") == SIZE_LARGE)	// 8칸 위젯
			{
				updateViews.setTextViewText(R.id.widget_txt3, viewText);
				updateViews.setViewVisibility(R.id.widget_txt3, View.VISIBLE);
			} 
        }
        else
        {
        	if(widget.getInt("size") == SIZE_SMALL)		// 1칸 위젯
			{
        		updateViews.setTextViewText(R.id.widget_txt1, viewText);
				updateViews.setViewVisibility(R.id.widget_txt1, View.INVISIBLE);
			}
			else if(widget.getInt("size") == SIZE_MEDIUM)	// 4칸 위젯
			{
				updateViews.setTextViewText(R.id.widget_txt2, viewText);
				updateViews.setViewVisibility(R.id.widget_txt2, View.INVISIBLE);
			}
			else if(widget.getInt("size") == SIZE_LARGE)	// 8칸 위젯
			{
				updateViews.setTextViewText(R.id.widget_txt3, viewText);
				updateViews.setViewVisibility(R.id.widget_txt3, View.INVISIBLE);
			} 
        }
        // 비트맵을 Remote view에 추가
        updateViews.setImageViewBitmap(R.id.widget_image, bitmap);  
        
        // Closed only after every database read above.
        db.close();
        
      
        return updateViews;  
    } 
    
    
    @Override
    public IBinder onBind(Intent intent) {
    	// Started through intents, never bound.
    	return null;
    }
    

    
 
}
