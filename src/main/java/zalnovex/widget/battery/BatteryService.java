/*
 * Keeps the latest battery broadcast in public fields and redraws every large and small
 * home-screen widget from them. onCreate registers a receiver for battery changes. Each broadcast
 * copies level, temperature, voltage, health and plug state, calls updateWidgets, and then
 * refreshes an open PopupBlurred. The widget providers and the popup reach the running service and
 * its readings through the static instance, which is set in onCreate and cleared in onDestroy.
 * updateWidgets also spots the change from plugged to unplugged and saves its time under
 * "sLastUnplugged", which the popup reads back.
 */
package zalnovex.widget.battery;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BatteryService extends Service
{
	
	/**
	 * Created in onCreate and unregistered in onDestroy; both calls need this same object.
	 */
	BroadcastReceiver batteryReceiver = null;
	
	/**
	 * Raw values from the last battery broadcast, which the popup reads. temp is in tenths of a
	 * degree Celsius and voltage in millivolts, and both are -1 when the extra is absent. A
	 * non-zero charging value means plugged in.
	 */
	public int level=0;
	public int temp=0;
	public int voltage=0;
	public int health=0;
	public int charging=0;
	/**
	 * Starts true, so a first broadcast that reports unplugged records no new time; only a change
	 * from charging to unplugged does.
	 */
	boolean onBattery=true;
	Date lastUnplugged;
	
	public static BatteryService instance;
	
	@Override
	public IBinder onBind(Intent arg0) 
	{
		// Nothing binds to this service; it is only started.
		return null;
	}
	
	@Override
	public void onCreate()
	{
		instance=this;
		Log.d("IMW", "service created");
		// Read before the receiver is registered: its sticky first broadcast may fill the popup,
		// which reads this time while unplugged.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());			
		lastUnplugged=new Date(prefs.getLong("sLastUnplugged", 0));
		
		batteryReceiver = new BroadcastReceiver() 
		{
			@Override 
			public void onReceive(Context context, Intent intent) 
			{
				level=intent.getIntExtra("level", 0);
				temp=intent.getIntExtra("temperature", -1);
				voltage=intent.getIntExtra("voltage", -1);						
				health=intent.getIntExtra("health", 0);
				charging=intent.getIntExtra("plugged", 0);

				try
				{				
					updateWidgets();
				}
				catch(NullPointerException e)
				{
					// A null pointer while redrawing is only logged, so the popup refresh below
					// still runs.
					Log.e("IMW", e.getLocalizedMessage());
				}
				
				if(PopupBlurred.instance!=null)
				{
					PopupBlurred.instance.FillValues();
				}
			}
		};
		IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		registerReceiver(batteryReceiver, filter);
	}
	
	@Override
	public void onDestroy()
	{
		unregisterReceiver(batteryReceiver);		
		// A stopped service is no longer the instance, so placing a widget again starts a new one.
		instance=null;
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		// Asks the system to recreate the service after it is killed, which registers the receiver
		// again.
		return START_STICKY;
	}
	
	public void updateWidgets()
	{
		AppWidgetManager appmanager = AppWidgetManager.getInstance(this);
		ComponentName cmpName = new ComponentName(BatteryService.this, BatteryWidgetActivity.class);
		ComponentName cmpSmallName = new ComponentName(BatteryService.this, BatteryWidgetActivitySmall.class);
		List<Integer> allWidgetIds = new ArrayList<Integer>();
		// Ids of both providers are merged, so one pass redraws both sizes from the same reading.
		int[] widgetIds = appmanager.getAppWidgetIds(cmpName);
		int[] widgetSmallIds = appmanager.getAppWidgetIds(cmpSmallName);
		
		for(int lid: widgetIds)
		{
			allWidgetIds.add(lid);
		}
		
		for(int sid: widgetSmallIds)
		{
			allWidgetIds.add(sid);
		}
		
		for(int wid : allWidgetIds)
		{
			Log.d("IMW", "update widget id: "+wid);
			AppWidgetProviderInfo widInfo = appmanager.getAppWidgetInfo(wid);
			RemoteViews rView = new RemoteViews(getPackageName(), widInfo.initialLayout);
			
			boolean isLarge=false;
			// The provider's initial layout decides the size: the large layout gets the large arm
			// and light images, and any other layout gets the small ones.
			if(widInfo.initialLayout==R.layout.main)
			{
				isLarge=true;
			}
			
			Bitmap toRotate;
			if(isLarge)
			{
				toRotate = BitmapFactory.decodeResource(getResources(), R.drawable.arm);				
			}
			else
			{
				toRotate = BitmapFactory.decodeResource(getResources(), R.drawable.arms);
			}
			
			rView.setImageViewBitmap(R.id.imageArm, RotateArm(toRotate, level));
	
			Uri path;
			if(charging!=0)
			{
				if(isLarge)
					path = Uri.parse("android.resource://zalnovex.widget.battery/" + R.drawable.green_on);
				else
					path = Uri.parse("android.resource://zalnovex.widget.battery/" + R.drawable.green_ons);
				onBattery=false;
			}
			else
			{
				// just unplugged: remember the time
				if(!onBattery)
				{
					// This branch runs inside the per-widget loop, so the unplug time is recorded
					// only while at least one widget is placed. The commit stores it for the next
					// onCreate.
					lastUnplugged=new Date();
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());			
					SharedPreferences.Editor editor = prefs.edit();				
					editor.putLong("sLastUnplugged", instance.lastUnplugged.getTime());
					editor.commit();
					
					onBattery=true;
				}
				if(isLarge)
				{
					path = Uri.parse("android.resource://zalnovex.widget.battery/" + R.drawable.green_off);
				}
				else
				{
					path = Uri.parse("android.resource://zalnovex.widget.battery/" + R.drawable.green_offs);
				}
			}
			
			rView.setImageViewUri(R.id.imageView1, path);    
			// These views replace the provider's, so they carry its tap that opens the popup too.
			Intent popupIntent = new Intent(this, PopupBlurred.class); 
			popupIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// Uses the same request code as the providers, so this pending intent matches theirs.
			rView.setOnClickPendingIntent(R.id.relativeLayout1, PendingIntent.getActivity(this, BatteryWidgetActivity.POPUP_REQUEST_CODE, popupIntent, 0));
			appmanager.updateAppWidget(wid, rView);
		}
	}
	
	Bitmap RotateArm(Bitmap toRotate, float level) 
	{
		
		// Turns a 0–100 percent level into degrees around the dial. For 80 the result is 30, then
		// 31, because values from 25 up gain one degree; 0 gives -50 and 100 gives 51.
		float rotatedeg=level-50.0f;
		if(rotatedeg>=25.0f) rotatedeg++;
		else 
		if(rotatedeg==50.0f) rotatedeg=52.0f;
		
		Matrix matrix = new Matrix();
	    matrix.postRotate(rotatedeg);

	    // create the rotated Bitmap
	    return Bitmap.createBitmap(toRotate, 0, 0, toRotate.getWidth(), toRotate.getHeight(), matrix, true); 
	}
	
	@Override
	public void onConfigurationChanged (Configuration newConfig)
	{
		// Redraws after a configuration change, so the widgets keep showing the current reading.
		updateWidgets();
	}
}
