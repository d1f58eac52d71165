/*
 * Shows the service's latest battery readings in a dialog-like activity that opens when a widget
 * is tapped. onCreate blurs or dims the window depending on platform level and wallpaper, starts
 * BatteryService, finds the label and value views, and fills them if the service already exists.
 * Through the static instance the service calls FillValues on each battery broadcast, and
 * onDestroy clears it. The unplugged row comes from the service's lastUnplugged time, formatted by
 * MillisToTime. The close button finishes the activity, and the settings button opens the power
 * usage screen.
 */
package zalnovex.widget.battery;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.Date;

public class PopupBlurred extends Activity implements View.OnClickListener
{	
	private Button mBtnClose;
	private Button mBtnBatterySettings;
	
	TextView tTitle;
	TextView tTLevel,vTLevel;	
	TextView tVoltage,vVoltage;
	TextView tTemperature,vTemperature;
	TextView tHealth,vHealth;
	TextView tUnplugged,vUnplugged;
	
	/**
	 * Set in onCreate after the layout is inflated; the service checks it for null before calling
	 * FillValues.
	 */
	public static PopupBlurred instance = null;
	
	@Override
    protected void onCreate(Bundle icicle) 
	{
        super.onCreate(icicle);   
        
        // Blur behind is used only below Honeycomb, and 70% dimming only above Ice Cream Sandwich.
        // With a live wallpaper, or on levels in between, neither is applied.
        if(!isLiveWallpaper(this) && BatteryWidgetActivity.SDK_VERSION<Build.VERSION_CODES.HONEYCOMB)
		{
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND,WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
		}
        else if(!isLiveWallpaper(this) && BatteryWidgetActivity.SDK_VERSION>Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
        	getWindow().getAttributes().dimAmount = 0.7f;
        	getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
		
		this.setContentView(R.layout.popup);	
		
		instance=this;
		
		// Starting a service that is already running only delivers another start command. This
		// call covers a popup opened while the service is not running.
		ComponentName result=startService(new Intent(this, BatteryService.class));
		Log.d("IMW","service: "+result.toString());
		Log.d("IMW", "create popup");
				
		// One font asset is shared by the title, labels and buttons; the value views keep the
		// layout's font.
		final Typeface face = Typeface.createFromAsset(getAssets(), "fonts/dekthusian.ttf");
		tTitle=(TextView) findViewById(R.id.textTitle);
		tTitle.setTypeface(face, Typeface.BOLD);		
		
		tTLevel=(TextView) findViewById(R.id.TextLevel);
		tTLevel.setTypeface(face, Typeface.NORMAL);
		
		tVoltage=(TextView) findViewById(R.id.TextVoltage);
		tVoltage.setTypeface(face, Typeface.NORMAL);
		
		tTemperature=(TextView) findViewById(R.id.TextTemperature);
		tTemperature.setTypeface(face, Typeface.NORMAL);
		
		tHealth=(TextView) findViewById(R.id.TextHealth);
		tHealth.setTypeface(face, Typeface.NORMAL);
		
		tUnplugged=(TextView) findViewById(R.id.TextUnplugged);
		tUnplugged.setTypeface(face, Typeface.NORMAL);
		
		vTLevel=(TextView) findViewById(R.id.textLevelValue);
		vVoltage=(TextView) findViewById(R.id.TextVoltValue);
		vTemperature=(TextView) findViewById(R.id.TextTempValue);
		vHealth=(TextView) findViewById(R.id.TextHealthValue);
		vUnplugged=(TextView) findViewById(R.id.TextUnpluggedValue);
		
		// If the service does not exist yet, the values are filled later: its sticky first battery
		// broadcast calls FillValues through instance.
		if(BatteryService.instance!=null)
		{		
			FillValues();
		}

		mBtnClose = (Button)findViewById(R.id.buttonClose);
		mBtnClose.setOnClickListener(this);
		mBtnClose.setTypeface(face, Typeface.NORMAL);	
		
		// On Cupcake the settings button gets no listener, and mBtnBatterySettings stays null.
		if(BatteryWidgetActivity.SDK_VERSION>Build.VERSION_CODES.CUPCAKE)
		{
			mBtnBatterySettings = (Button)findViewById(R.id.batterySettings);
			mBtnBatterySettings.setOnClickListener(this);
			mBtnBatterySettings.setTypeface(face, Typeface.NORMAL);
		}
	}
	
	public void FillValues()
	{
		int wait=0;
		// Polls every 100 ms on the calling thread and gives up silently after just over 1000
		// tries, about 100 seconds, leaving the views unchanged.
		while(BatteryService.instance==null)
		{
			Log.d("IMW", "waiting for service" + wait);
			try 
			{
				Thread.sleep(100);
			} 
			catch (InterruptedException ignore) {}
			wait++;
			if(wait>1000) 
				return;
		}
		
		// temp is in tenths of a degree. For example, 305 gives 30 °C by integer division, and
		// 30.5 × 9/5 + 32 = 86.9 rounds to 87 °F.
		String temperatureC=String.valueOf(BatteryService.instance.temp/10);
		String temperatureF=String.valueOf(Math.round(((float)BatteryService.instance.temp/10)*9/5+32));
		
		vTLevel.setText(String.valueOf(BatteryService.instance.level)+"%");
		// Converts millivolts to volts: 4123 shows as 4.123 V.
		vVoltage.setText(String.valueOf((float)BatteryService.instance.voltage/1000)+" V");
		vTemperature.setText(temperatureC+" \u00baC / "+temperatureF+" \u00baF");
		
		String sHealth="n/a";
		// Any other health value shows n/a.
		switch(BatteryService.instance.health)
		{
		case BatteryManager.BATTERY_HEALTH_UNKNOWN: sHealth="unknown"; break;
		case BatteryManager.BATTERY_HEALTH_GOOD: sHealth="good"; break;
		case BatteryManager.BATTERY_HEALTH_OVERHEAT: sHealth="overheat"; break;
		case BatteryManager.BATTERY_HEALTH_DEAD: sHealth="dead"; break;
		case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE: sHealth="over voltage"; break;
		case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE: sHealth="unspecified failure"; break;
		}
		vHealth.setText(sHealth);
		
		if(BatteryService.instance.charging!=0)
		{			
			vUnplugged.setText("charging");
		}
		else
		{
			Date now = new Date();
			// When no unplug time was ever stored, lastUnplugged is the epoch, so the difference
			// spans decades and MillisToTime returns n/a.
			long diff=now.getTime() - BatteryService.instance.lastUnplugged.getTime();
			vUnplugged.setText(MillisToTime(diff));
		}
	}

	@Override
    protected void onPause() 
	{
		super.onPause();		
	}

	@Override
	protected void onDestroy()
	{
		// A closed popup is no longer refreshed by the service.
		if(instance==this)
		{
			instance=null;
		}
		super.onDestroy();
	}

	@Override
    protected void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);		
    }
	
	@Override
	public void onClick(View v) 
	{
		try
		{
			if (v == mBtnClose) 
			{
				finish();
			} 
			else
			if (v == mBtnBatterySettings) 
			{
				// Finishes after launching the power usage screen. If no activity handles the
				// intent, the exception is logged and the popup stays open.
				Intent usageIntent = new Intent(Intent.ACTION_POWER_USAGE_SUMMARY);
				startActivity(usageIntent); 
				finish();
		    }
		} 
		catch (Exception e) 
		{
			Log.e("BatteryWidget", "Settings Error", e);
		}
		
	}
	
	public static boolean isLiveWallpaper(Context context) 
	{  
	    boolean liveWallpaper = false;
	    try 
	    {
	    	// WallpaperManager is reached by reflection. Below Eclair MR1 the answer is false
	    	// without looking it up, and any failure also gives false.
	    	final int THRESHOLD_SDK_VERSION = Build.VERSION_CODES.ECLAIR_MR1;

		    if(BatteryWidgetActivity.SDK_VERSION < THRESHOLD_SDK_VERSION) 
		    {
		        liveWallpaper = false;
		    }
		    else
		    {
		        Class<?> classWallpaperManager;
	            Method methodGetInstance;
	            Object objWallpaperManager;
	            Object objWallPaperInfo;
	            Method methodGetWallPaperInfo;
	                
	            classWallpaperManager = Class.forName("android.app.WallpaperManager");
	                
	            if (classWallpaperManager != null) 
		        {	    
		            methodGetInstance = classWallpaperManager.getDeclaredMethod("getInstance", Context.class);
		            objWallpaperManager = methodGetInstance.invoke(classWallpaperManager, context);
		                    
		            methodGetWallPaperInfo = objWallpaperManager.getClass().getMethod("getWallpaperInfo", (Class[])null);
		            objWallPaperInfo = methodGetWallPaperInfo.invoke(objWallpaperManager, (Object[])null);
	
		            // A non-null wallpaper info means a live wallpaper is set; a static wallpaper
		            // gives null.
		            liveWallpaper = (objWallPaperInfo != null);
		        }
		    }
	    }
	    catch (Throwable e) 
	    {
	        liveWallpaper = false;
	    }
	    return liveWallpaper;
	}
	
	String MillisToTime(long mms)
	{
		String result="n/a";

		// For example, 3,725,000 ms is 3725 s, which gives 5 s, 2 min and 1 h, so the result is
		// "1h 2m 5s ". Hours are not reduced modulo 24; days only decide the cutoff.
		int seconds = (int) (mms/1000 % 60);
		int minutes = (int) ((mms/1000) % 3600 / 60);
		int hours   = (int) (mms/1000 / 3600);
		int days = (int) (mms/1000 / 86400);
			 
		String sSeconds=Integer.toString(seconds)+"s ";
		String sMinutes=Integer.toString(minutes)+"m ";
		String sHours=Integer.toString(hours)+"h ";
		String sDays=Integer.toString(days)+"d ";
			 
		for(int i=0;i<2;i++)
		{
			if(sSeconds.length()<2) sSeconds="0"+sSeconds;
			if(sMinutes.length()<2) sMinutes="0"+sMinutes;
			if(sHours.length()<2) sHours="0"+sHours;
		}
			 
		// Zero hours or minutes are dropped, so 65,000 ms shows "1m 5s "; seconds always show.
		if(hours<1) sHours="";
		if(minutes<1) sMinutes="";
		
		// Six days or more (518,400,000 ms) returns n/a instead of a time.
		if(days<6) result=sHours+sMinutes+sSeconds;
			
		return result;
	}
}
