/*
 * Shows a fullscreen, portrait, title-less main screen whose shake button opens ShakeActivity.
 */
package shake.to.charge.battery;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

public class MainActivity extends Activity {
	private Button bShake;
	private Button bBrightness;
	private Button bCamera;
	private Button bDetector;
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// Window features must be requested before setContentView, so this call has to come ahead
		// of the layout being set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
		        WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// The layout has to be set before makeShakeButton runs, because findViewById returns null
		// until the content view exists.
		setContentView(R.layout.main);
		makeShakeButton();		
	}
	
	private void makeShakeButton()
	{
		bShake = (Button) findViewById(R.id.bShake);
		bShake.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The Intent is built with the application context, and the activity's own
				// startActivity launches it.
				startActivity(new Intent(getApplicationContext(), ShakeActivity.class));
				
			}
		});
	}

}
