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
 * Provider for the large widget. It sets the tap that opens the popup; the battery images come
 * from the service.
 */
public class BatteryWidgetActivity extends AppWidgetProvider 
{
	public static final int SDK_VERSION = Build.VERSION.SDK_INT;
	public static final int POPUP_REQUEST_CODE=1;
	public static Context context=null;

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) 
	{	
		BatteryWidgetActivity.context=context;
		
		final int N = appWidgetIds.length;
		
		for (int i = 0; i < N; i++) 
		{		
			int appWidgetId = appWidgetIds[i];
			RemoteViews rView = new RemoteViews(context.getPackageName(), R.layout.main); 
			
			try 
			{
				Intent popupIntent = new Intent(context, PopupBlurred.class); 
				popupIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// The request code and intent are fixed, so every widget of both providers shares
				// one PendingIntent.
				PendingIntent popupPendingIntent = PendingIntent.getActivity(BatteryWidgetActivity.context, POPUP_REQUEST_CODE, popupIntent, 0);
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
			// The service's onCreate registers the battery receiver, whose sticky first broadcast
			// draws the widgets.
			context.startService(new Intent(context, BatteryService.class));
		}
	}
	
	@Override
	public void onDisabled(Context context) 
	{
		// Runs when the last large widget is removed; the service stays while small widgets remain.
		if(AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, BatteryWidgetActivitySmall.class)).length==0)
		{
			context.stopService(new Intent(context, BatteryService.class));
		}
	}
}
