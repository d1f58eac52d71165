/*
 * Stands in for the home screen and the system inside Robolectric, through one shared
 * AppWidgetManager shadow. Call install() first, because its providers and layouts are what
 * place() binds and update() inflates into. battery() and startedService() then supply what the
 * system would send: a sticky battery broadcast and the service creation from the app's own start
 * request. Each step sends or registers state and then returns, so a caller can read widget views
 * or the popup as soon as a call comes back.
 */
package zalnovex.widget.battery;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.os.BatteryManager;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.xmlpull.v1.XmlPullParser;

/**
 * Does the home screen's and the system's part for the tests and the start: installs the
 * providers from the manifest's meta-data, places widgets, sends battery state and creates the
 * service that the app started.
 */
class Host
{
	/**
	 * Ids start at 1, and reset() never clears this field, so ids keep growing for as long as the
	 * class stays loaded.
	 */
	static int nextWidgetId = 1;

	static Application app()
	{
		return RuntimeEnvironment.getApplication();
	}

	static ShadowAppWidgetManager widgets()
	{
		return shadowOf(AppWidgetManager.getInstance(app()));
	}

	/** Clears what a test left in the app's static fields. */
	static void reset()
	{
		// Nulling these fields means a service or popup left over from an earlier test is not seen
		// as still running.
		BatteryService.instance = null;
		PopupBlurred.instance = null;
	}

	/**
	 * Installs both providers with the info that their meta-data names. Each update is inflated
	 * afresh, as a restarted home screen does, so a widget shows only what its last views carry.
	 */
	static void install() throws Exception
	{
		widgets().setAlwaysRecreateViewsDuringUpdate(true);
		for(Class<?> provider : new Class<?>[] {BatteryWidgetActivity.class, BatteryWidgetActivitySmall.class})
		{
			AppWidgetProviderInfo info = new AppWidgetProviderInfo();
			info.provider = new ComponentName(app(), provider);
			PackageManager pm = app().getPackageManager();
			// GET_META_DATA is needed here; without it, loadXmlMetaData has no meta-data to read
			// the provider XML from.
			ActivityInfo receiver = pm.getReceiverInfo(info.provider, PackageManager.GET_META_DATA);
			XmlResourceParser xml = receiver.loadXmlMetaData(pm, AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
			// Skips the document start and anything else up to the first start tag, the root
			// element whose attributes are read next.
			while(xml.next() != XmlPullParser.START_TAG)
			{
			}
			// If the attribute is missing this gives 0. initialLayout is the layout the shadow
			// manager inflates for each bound widget.
			info.initialLayout = xml.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "initialLayout", 0);
			widgets().addInstalledProvider(info);
		}
	}

	/** Places a widget as the home screen does: binds it, then enables (if first) and updates it. */
	static int place(AppWidgetProvider provider, boolean first)
	{
		// Post-increment: the first widget gets id 1 and the counter moves to 2.
		int id = nextWidgetId++;
		widgets().bindAppWidgetId(id, new ComponentName(app(), provider.getClass()));
		// ENABLED is what the first instance of a provider receives. Passing true again after a
		// DISABLED lets a test re-enable that provider.
		if(first)
		{
			provider.onReceive(app(), new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));
		}
		update(provider, id);
		return id;
	}

	/** Sends a placed widget the update that the home screen sends on placing or periodically. */
	static void update(AppWidgetProvider provider, int id)
	{
		// Sends an update that names only this one widget, as an array of one id.
		provider.onReceive(app(), new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
	}

	/** Sends the battery state as the sticky broadcast that the system keeps. */
	static void battery(int level, int temperature, int voltage, int health, int plugged)
	{
		// Because the broadcast is sticky, a receiver registered later still gets this latest
		// state straight away.
		app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, level)
				.putExtra(BatteryManager.EXTRA_TEMPERATURE, temperature)
				.putExtra(BatteryManager.EXTRA_VOLTAGE, voltage)
				.putExtra(BatteryManager.EXTRA_HEALTH, health)
				.putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
		// Runs the receivers queued on the main looper, so widget redraws and popup updates have
		// finished before this returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Creates the service from the intent the app last started it with. */
	static ServiceController<BatteryService> startedService()
	{
		// Takes the oldest start request not yet consumed, which removes it. If nothing was
		// started, the result is null.
		Intent started = shadowOf(app()).getNextStartedService();
		if(started == null || !started.getComponent().getClassName().equals(BatteryService.class.getName()))
		{
			throw new AssertionError("BatteryService was not started: " + started);
		}
		// Creates the service and then delivers the start request, with flags 0 and start id 1.
		return Robolectric.buildService(BatteryService.class, started).create().startCommand(0, 1);
	}
}
