package zalnovex.widget.battery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Starts the service after a boot, so that the widgets follow the battery again.
 */
public class BootReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) 
  {
    context.startService(new Intent(context, BatteryService.class));
  }
}
