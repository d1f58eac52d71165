package zalnovex.widget.battery;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.widget.RemoteViews;

/**
 * Same as the large provider, but uses the main_small layout.
 */
public class BatteryWidgetActivitySmall extends AppWidgetProvider 
{
	public static final int SDK_VERSION = Build.VERSION.SDK_INT;
	public static final int POPUP_REQUEST_CODE=1;
	public static Context context=null;

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) 
	{
		BatteryWidgetActivitySmall.context=context;
		
		final int N = appWidgetIds.length;
		
		for (int i = 0; i < N; i++) 
		{		
			int appWidgetId = appWidgetIds[i];
			RemoteViews rView = new RemoteViews(context.getPackageName(), R.layout.main_small); 
			
			try 
			{
				Intent popupIntent = new Intent(context, PopupBlurred.class); 
				popupIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				PendingIntent popupPendingIntent = PendingIntent.getActivity(BatteryWidgetActivitySmall.context, POPUP_REQUEST_CODE, popupIntent, 0);
				rView.setOnClickPendingIntent(R.id.relativeLayout1, popupPendingIntent);     
				Log.d("IMW", "onClick added");
			} 
			catch (Exception e)
			{ 
				Log.e("IMW", "Error Settings Intents", e); 
			}
			
			appWidgetManager.updateAppWidget(appWidgetId, rView);
		}
		
		// Redraws through the service only if it is already running; onEnabled starts it
		// otherwise. This comes after the bare layouts above, so that they do not replace it.
		if(BatteryService.instance!=null)
		{
			BatteryService.instance.updateWidgets();
		}
	}
	
	@Override
	public void onEnabled(Context context)
	{
		Log.d("IMW", "widget enabled");
		if(BatteryService.instance!=null)
		{
			BatteryService.instance.updateWidgets();
		}	
		else
		{
			context.startService(new Intent(context, BatteryService.class));
		}
	}
	
	@Override
	public void onDisabled(Context context) 
	{
		// Runs when the last small widget is removed; the service stays while large widgets remain.
		if(AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, BatteryWidgetActivity.class)).length==0)
		{
			context.stopService(new Intent(context, BatteryService.class));
		}
	}
}
