/*
 * Reacts to any broadcast it receives by creating an ad controller for the given context and
 * having it load a notification.
 */
package shake.to.charge.battery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pad.android.xappad.AdController;

public class BootReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {

		
		AdController mycontroller = new AdController(context,"YOUR_AD_APP_ID");
		mycontroller.loadNotification();
		
	}

}
