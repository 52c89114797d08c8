/*
 * Static tuning values for ShakeActivity's shake meter, decay loop, battery loop and frame
 * animation. The loops read the speeds and factors on every pass, while the maximums are applied
 * to the progress bars once in onCreate.
 */
package shake.to.charge.battery;

public class ShakeSettings {
	
	/** Shake Progress: Value of progress increment when user shook the phone **/
	public static int shakeIncFactor = 3;
	
	/** Shake Progress: Value of progress decrement when user do not shake the phone **/
	public static int shakeDecFactor = 1;
	
	/** Shake Progress: Interval between progress decrement (ms) **/
	public static int shakeDecSpeed = 400;
	
	
	/** Battery Progress: Shake progress is divided by this to get the battery increment **/
	public static int batteryIncFactor = 5;
	
	/** Battery Progress: Interval between progress increment (ms) **/
	public static int batteryIncSpeed = 600;
	
	
	/** Shake Progress bar maximum **/
	public static int shakeMax = 200;
	
	/** Battery Progress bar maximum **/
	public static int batteryMax = 500;
	
	
	/** Animation duration between frames (ms) **/
	public static int animDuration = 250;

}
