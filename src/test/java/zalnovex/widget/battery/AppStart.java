/*
 * Places both widget sizes, sends a charging and then an unplugged battery state, taps the large
 * widget and closes the popup it opens, printing what it sees instead of asserting it. Every step
 * goes through Host, which plays the home screen and the system, and through the view readers in
 * JobsTest.
 */
package zalnovex.widget.battery;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start: runs the app in Robolectric, which stands in for Android. It places both
 * widgets, delivers battery broadcasts, taps the large widget and prints what each shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart
{
	/**
	 * Prints the arm bitmap's recorded description and the lamp drawable's resource entry name for
	 * each widget, in the order large then small.
	 */
	static void show(String when, int large, int small)
	{
		for(int id : new int[] {large, small})
		{
			System.out.println(when + ", widget " + id + ": arm " + JobsTest.arm(id)
					+ "; lamp " + Host.app().getResources().getResourceEntryName(JobsTest.lamp(id)));
		}
	}

	@Test
	public void run() throws Exception
	{
		// The app's static instances survive between runs in one process, so they are cleared
		// before anything is placed.
		Host.reset();
		Host.install();
		// The battery state is sent before any widget is placed, so the sticky broadcast is
		// already held when the service is created.
		Host.battery(80, 287, 4123, 2, 1);
		int large = Host.place(new BatteryWidgetActivity(), true);
		int small = Host.place(new BatteryWidgetActivitySmall(), true);
		Host.startedService();
		show("Charging at 80%", large, small);
		// A plugged value of 0 means on battery, so this moves the state from charging to
		// unplugged at 35%.
		Host.battery(35, 301, 3870, 2, 0);
		show("Unplugged at 35%", large, small);

		Host.widgets().getViewFor(large).findViewById(R.id.relativeLayout1).performClick();
		// The widget's click starts its activity through the application, so the intent is read
		// from the application's shadow and then used to build the popup.
		Intent tap = shadowOf(Host.app()).getNextStartedActivity();
		PopupBlurred popup = Robolectric.buildActivity(PopupBlurred.class, tap).setup().get();
		int[][] rows = {{R.id.TextLevel, R.id.textLevelValue}, {R.id.TextVoltage, R.id.TextVoltValue},
				{R.id.TextTemperature, R.id.TextTempValue}, {R.id.TextHealth, R.id.TextHealthValue},
				{R.id.TextUnplugged, R.id.TextUnpluggedValue}};
		System.out.println("Tap on the large widget opens the popup:");
		for(int[] row : rows)
		{
			System.out.println("  " + JobsTest.text(popup, row[0]) + JobsTest.text(popup, row[1]));
		}
		popup.findViewById(R.id.buttonClose).performClick();
		System.out.println("Close pressed, popup finishing: " + popup.isFinishing());
		// Clears the statics again so later tests start without this run's service or popup.
		Host.reset();
	}
}
