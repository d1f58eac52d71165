/*
 * Checks each job the app does under Robolectric: drawing the widget for the battery level and
 * lamp state, opening the popup on a tap, and updating the popup live. It also covers saving and
 * reloading the unplug time, the popup's buttons, and starting and stopping the service as widgets
 * come and go or the device boots. setUp installs the providers through Host, and both setUp and
 * tearDown clear the app's statics. Widgets are read back through the arm bitmap's recorded
 * operations and the lamp drawable's resource id. The last tests call the arm rotation and the
 * elapsed-time text directly.
 */
package zalnovex.widget.battery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

/**
 * One test a job, then the rules that they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class JobsTest
{
	@Before
	public void setUp() throws Exception
	{
		Host.reset();
		Host.install();
	}

	@After
	public void tearDown()
	{
		Host.reset();
	}

	/**
	 * Robolectric's shadow bitmap records its source drawable and operations such as "rotate 31.0"
	 * in its description, and the tests match on parts of that text.
	 */
	static String arm(int widgetId)
	{
		ImageView arm = (ImageView) Host.widgets().getViewFor(widgetId).findViewById(R.id.imageArm);
		return shadowOf(((BitmapDrawable) arm.getDrawable()).getBitmap()).getDescription();
	}

	/**
	 * Returns the resource id the lamp drawable was made from, which tells green_on apart from
	 * green_off without comparing pixels.
	 */
	static int lamp(int widgetId)
	{
		ImageView lamp = (ImageView) Host.widgets().getViewFor(widgetId).findViewById(R.id.imageView1);
		return shadowOf(lamp.getDrawable()).getCreatedFromResId();
	}

	static String text(Activity popup, int id)
	{
		return ((TextView) popup.findViewById(id)).getText().toString();
	}

	static PopupBlurred openPopup()
	{
		// Builds the popup without an intent; setup() runs it through create, start and resume, so
		// its views are filled in.
		return Robolectric.buildActivity(PopupBlurred.class).setup().get();
	}

	void checkWidget(AppWidgetProvider provider, String arm, int on, int off)
	{
		Host.battery(80, 287, 4123, 2, 1);
		int id = Host.place(provider, true);
		Host.startedService();
		// The trailing space in "drawable/arm " keeps "arm" from also matching "arms", the small
		// widget's arm. The angle works out as level minus 50 below 75 and level minus 49 from 75
		// up, so 80 gives 31.
		assertTrue(arm(id), arm(id).contains("drawable/" + arm + " ") && arm(id).contains("rotate 31.0"));
		assertEquals(on, lamp(id));
		Host.battery(20, 287, 4123, 2, 0);
		// At level 20, 20 − 50 = −30, and unplugging switches the lamp to its off drawable.
		assertTrue(arm(id), arm(id).contains("rotate -30.0"));
		assertEquals(off, lamp(id));

		Host.widgets().getViewFor(id).findViewById(R.id.relativeLayout1).performClick();
		Intent tap = shadowOf(Host.app()).getNextStartedActivity();
		assertEquals(PopupBlurred.class.getName(), tap.getComponent().getClassName());

		// A periodic update while the service runs keeps its redraw.
		Host.update(provider, id);
		assertTrue(arm(id), arm(id).contains("rotate -30.0"));
		assertEquals(off, lamp(id));
	}

	@Test
	public void largeWidgetShowsBatteryAndOpensPopup()
	{
		checkWidget(new BatteryWidgetActivity(), "arm", R.drawable.green_on, R.drawable.green_off);
	}

	@Test
	public void smallWidgetShowsBatteryAndOpensPopup()
	{
		checkWidget(new BatteryWidgetActivitySmall(), "arms", R.drawable.green_ons, R.drawable.green_offs);
	}

	@Test
	public void serviceFollowsLaterBroadcasts()
	{
		Host.battery(80, 287, 4123, 2, 1);
		int id = Host.place(new BatteryWidgetActivity(), true);
		BatteryService service = Host.startedService().get();
		PopupBlurred popup = openPopup();
		// The popup is opened once here and then follows later broadcasts without being reopened.
		assertEquals("80%", text(popup, R.id.textLevelValue));

		Host.battery(90, 300, 3900, 3, 1);
		// 90 ≥ 75 gives 90 − 49 = 41. Health 3 is BatteryManager's overheat value.
		assertEquals(90, service.level);
		assertTrue(arm(id), arm(id).contains("rotate 41.0"));
		assertEquals("90%", text(popup, R.id.textLevelValue));
		assertEquals("overheat", text(popup, R.id.TextHealthValue));
	}

	@Test
	public void unplugTimeIsSavedShownAndReadBack()
	{
		Host.battery(80, 287, 4123, 2, 1);
		Host.place(new BatteryWidgetActivity(), true);
		ServiceController<BatteryService> controller = Host.startedService();
		PopupBlurred popup = openPopup();
		Host.battery(80, 287, 4123, 2, 0);

		// Going from plugged 1 to 0 stores the time under "sLastUnplugged" in the default shared
		// preferences. A time within a minute of now shows it was just written.
		long saved = PreferenceManager.getDefaultSharedPreferences(Host.app()).getLong("sLastUnplugged", 0);
		assertTrue(Math.abs(System.currentTimeMillis() - saved) < 60000);
		// Only a short time has passed, so the text is just seconds with a trailing space, such as
		// "0s ".
		assertTrue(text(popup, R.id.TextUnpluggedValue), text(popup, R.id.TextUnpluggedValue).matches("\\d+s "));

		controller.destroy();
		// A fresh service built after the old one is destroyed must read the saved time back from
		// preferences.
		BatteryService later = Robolectric.buildService(BatteryService.class).create().get();
		assertEquals(saved, later.lastUnplugged.getTime());
	}

	@Test
	public void popupBeforeServiceWhileUnplugged()
	{
		Host.battery(57, 287, 4123, 2, 0);
		PopupBlurred popup = openPopup();
		Host.startedService();
		// The popup opens before the service exists and still shows 57%. No unplug was seen, so
		// the unplug text is "n/a".
		assertEquals("57%", text(popup, R.id.textLevelValue));
		assertEquals("n/a", text(popup, R.id.TextUnpluggedValue));
	}

	@Test
	public void popupShowsReadings()
	{
		Host.battery(57, 287, 4123, 2, 1);
		Host.place(new BatteryWidgetActivity(), true);
		Host.startedService();
		PopupBlurred popup = openPopup();
		assertEquals("57%", text(popup, R.id.textLevelValue));
		// 4123 is millivolts and shows as 4.123 V. Temperature 287 is tenths of a degree: Celsius
		// shows 28, while 28.7 × 1.8 + 32 = 83.66 shows as 84 °F.
		assertEquals("4.123 V", text(popup, R.id.TextVoltValue));
		assertEquals("28 \u00baC / 84 \u00baF", text(popup, R.id.TextTempValue));
		assertEquals("good", text(popup, R.id.TextHealthValue));
		assertEquals("charging", text(popup, R.id.TextUnpluggedValue));

		Host.battery(57, 287, 4123, 7, 1);
		// Health 7 is BatteryManager's cold value, which the popup shows as "n/a".
		assertEquals("n/a", text(popup, R.id.TextHealthValue));
	}

	@Test
	public void popupButtons()
	{
		PopupBlurred popup = openPopup();
		popup.findViewById(R.id.buttonClose).performClick();
		assertTrue(popup.isFinishing());

		popup = openPopup();
		popup.findViewById(R.id.batterySettings).performClick();
		assertEquals(Intent.ACTION_POWER_USAGE_SUMMARY, shadowOf(popup).getNextStartedActivity().getAction());
		assertTrue(popup.isFinishing());

		popup = openPopup();
		// With activity checking on, Robolectric throws when no activity resolves the intent. The
		// popup then stays open and writes a log under "BatteryWidget".
		shadowOf(Host.app()).checkActivities(true);
		popup.findViewById(R.id.batterySettings).performClick();
		assertFalse(popup.isFinishing());
		assertFalse(ShadowLog.getLogsForTag("BatteryWidget").isEmpty());
	}

	@Test
	public void serviceLivesWhileWidgetsArePlaced()
	{
		BatteryWidgetActivity provider = new BatteryWidgetActivity();
		Host.place(provider, true);
		ServiceController<BatteryService> controller = Host.startedService();

		provider.onReceive(Host.app(), new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
		// Takes the stop request that DISABLED sent. Destroying the service afterwards must clear
		// its static instance.
		Intent stopped = shadowOf(Host.app()).getNextStoppedService();
		assertEquals(BatteryService.class.getName(), stopped.getComponent().getClassName());
		controller.destroy();
		assertNull(BatteryService.instance);

		// Placing with first set sends ENABLED again, which must start a new service.
		Host.place(provider, true);
		assertNotNull(Host.startedService().get());

		// One size removed while the other stays placed keeps the shared service.
		BatteryWidgetActivitySmall small = new BatteryWidgetActivitySmall();
		Host.place(small, true);
		provider.onReceive(Host.app(), new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
		small.onReceive(Host.app(), new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
		// No widget is unbound here, and after both providers get DISABLED no stop request is
		// recorded. The earlier stop was already taken from the queue.
		assertNull(shadowOf(Host.app()).getNextStoppedService());
	}

	@Test
	public void bootStartsService()
	{
		Host.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// The broadcast reaches the app's receiver only once the main looper runs.
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(Host.startedService().get());
	}

	@Test
	public void armTurnsOneDegreeMoreFromLevel75()
	{
		// The service is built but not created; RotateArm needs only the bitmap and the level.
		BatteryService service = Robolectric.buildService(BatteryService.class).get();
		Bitmap arm = BitmapFactory.decodeResource(Host.app().getResources(), R.drawable.arm);
		// 74 gives 74 − 50 = 24, 75 gives 75 − 49 = 26, and 0 gives −50.
		assertTrue(shadowOf(service.RotateArm(arm, 74)).getDescription().contains("rotate 24.0"));
		assertTrue(shadowOf(service.RotateArm(arm, 75)).getDescription().contains("rotate 26.0"));
		assertTrue(shadowOf(service.RotateArm(arm, 0)).getDescription().contains("rotate -50.0"));
	}

	@Test
	public void elapsedTimeText()
	{
		PopupBlurred popup = openPopup();
		// 65000 ms is 1m 5s. For two days the hours count on past 24 to 48h, and zero minutes are
		// left out while zero seconds stay. Six days minus one second is 143h 59m 59s, and exactly
		// six days is shown as "n/a".
		assertEquals("1m 5s ", popup.MillisToTime(65000));
		assertEquals("48h 0s ", popup.MillisToTime(2 * 86400000L));
		assertEquals("143h 59m 59s ", popup.MillisToTime(6 * 86400000L - 1000));
		assertEquals("n/a", popup.MillisToTime(6 * 86400000L));
	}
}
