/*
 * Writes debug log messages through Log.d, but only while the static debug flag is true.
 */
package shake.to.charge.battery;

import android.util.Log;

public class Debug {
	private static boolean debug = true;
	public static void LOGD(String tag,String mesg){
		if(debug) Log.d(tag, mesg);
	}
}
