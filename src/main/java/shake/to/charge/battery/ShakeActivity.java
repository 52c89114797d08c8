/*
 * Runs a portrait, full-screen shake meter. An orientation listener counts each tilt from one
 * angle range into the other: it raises the shaking bar and starts a frame animation. Two
 * background threads meanwhile drain that bar when shaking stops and feed the battery bar from it.
 * At startup a delayed worker thread fetches a remote text and image and posts a promo dialog back
 * through mHandler. The "zmasowany" flag in "zmasowanySett" lets that dialog run once: ShowAd sets
 * it to "1", and Back or Home resets it to "0" before launching GoBack and exiting. Both loops run
 * until onDestroy sets destroyed.
 */
package shake.to.charge.battery;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import torromex.FeedbackLib.GoBack;

import com.pad.android.xappad.AdController;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.StringTokenizer;

public class ShakeActivity extends Activity {
	private ImageView imgView;
	private ImageView imgAnim;
	private AnimationDrawable animation;

	private Handler handler = new Handler();

	private OrientationEventListener orientation;
	/**
	 * 1 after a tilt into (20, 90] degrees, 2 after a tilt into (270, 340); other angles leave it
	 * unchanged.
	 */
	private int orient;
	private int lastOrient;
	/**
	 * Count of decay ticks in which shaking did not pass maxShake; it is capped at 2, and 2 starts
	 * the drain.
	 */
	private int shakeCounter;
	private int maxShake;
	/**
	 * Volatile so the two worker loops see the write made by onDestroy on the UI thread.
	 */
	private volatile boolean destroyed;

	public static final String PREFS_NAME = "ChargePrefs";

	private ProgressBar shaking;
	private ProgressBar battery;
	
	/**
	 * Created while the activity is constructed on the main thread, so the Runnable that ShowAd
	 * posts here builds the dialog on the UI thread.
	 */
	public Handler mHandler = new Handler();
	public String pakiet; 
	public String link; 
	public String czy; 
	public String obrazek; 
	public Dialog imageDialog;
	public String textSource = "http://promo.example/playMarket/zmasowany.txt";
	/**
	 * When the remote pakiet value equals this package name, no promo is shown.
	 */
	public String app_id = "shake.to.charge.battery";
	
	
	 /*
	  * Shows the promo dialog once, driven by a remote text of the form
	  * czy#..|obrazek#..|link#..|pakiet#..
	  */
	 public boolean ShowAd()
	    {	
		 // Without an active network it returns false and leaves the flag alone.
		 if(isNetworkAvailable()){
		 
		 SharedPreferences zmasowanySettings = getSharedPreferences("zmasowanySett", Activity.MODE_PRIVATE);
	     String promoShown = zmasowanySettings.getString("zmasowany", "0");
	     
	     // A missing or "0" flag is set to "1" before the download, so a later failure still
	     // blocks retries; "1" returns at once; any other value goes on without being changed.
	     if(promoShown.equalsIgnoreCase("0")){
	    	 SharedPreferences.Editor editor = zmasowanySettings.edit();
	    	 editor.putString("zmasowany","1");
	    	 editor.commit(); 
	     }else
	     if(promoShown.equalsIgnoreCase("1")){
	    	 return false;
	     }	     	     
		URL textUrl;
		try {
			textUrl = new URL(textSource);
			 // Blocking network read, which is why showad_runnable calls this from a new Thread.
			 BufferedReader bufferReader = new BufferedReader(new InputStreamReader(textUrl.openStream()));

		        String line = "";
		        String stringText = "";
		        // Lines are joined with no separator, so a record split over lines reads as one
		        // string.
		        while ((line = bufferReader.readLine()) != null) {
		                stringText += line;
		        }
		        bufferReader.close();
		     	
		        if (stringText != ""){
		        	
		        	 // Fields must come in the order czy, obrazek, link, pakiet; if a token is
		        	 // missing, nextToken throws, and the last catch returns false.
		        	 final StringTokenizer tokens = new StringTokenizer(stringText, "|");
			 		final String czyField = tokens.nextToken(); 
			 		final StringTokenizer czyParts = new StringTokenizer(czyField, "#");
			 		final String czyKey = czyParts.nextToken();  
	         		if (czyKey.equalsIgnoreCase("czy")){
	         			this.czy = czyParts.nextToken();
	         		}
	         		// Only "1" enables the promo; for example "czy#0|..." returns false here.
	         		if(!czy.equalsIgnoreCase("1")){
	         			return false;
	         		}
	         		final String obrazekField = tokens.nextToken(); 
	         	 	final StringTokenizer obrazekParts = new StringTokenizer(obrazekField, "#");
	         	 	final String obrazekKey = obrazekParts.nextToken();  
	         		if (obrazekKey.equalsIgnoreCase("obrazek")){
	         			this.obrazek = obrazekParts.nextToken();
	         		}
			     		
	         		final String linkField = tokens.nextToken(); 
			 		final StringTokenizer linkParts = new StringTokenizer(linkField, "#");
	         	 	final String linkKey = linkParts.nextToken();  
	         		if (linkKey.equalsIgnoreCase("link")){
	         			link = linkParts.nextToken();
	         		}

	         		final String pakietField = tokens.nextToken(); 
			 		final StringTokenizer pakietParts = new StringTokenizer(pakietField, "#");
	         	 	final String pakietKey = pakietParts.nextToken();  
	         		if (pakietKey.equalsIgnoreCase("pakiet")){
	         			pakiet = pakietParts.nextToken();
	         		}
		         		 // The promo is skipped when it advertises this same app.
		         		 if(pakiet.equalsIgnoreCase(app_id)){
		         			return false;
		         		 }		         			 

								// The image is fetched on this worker thread, so only the finished
								// Drawable is handed to the UI thread.
								InputStream content = (InputStream) new URL(obrazek).getContent();
								final Drawable drawable = Drawable.createFromStream( content , "src" );              
								content.close();
								// Views may only be built on the UI thread, so the dialog is
								// posted; ShowAd returns true once the post is queued, before the
								// dialog appears.
								mHandler.post(new Runnable() {
									public void run() {
								imageDialog = new Dialog(ShakeActivity.this);
								LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
								View layout = inflater.inflate(R.layout.ad_dialog, (ViewGroup)findViewById(R.id.layout_root));
								ImageView iv = (ImageView) layout.findViewById(R.id.picview);

								imageDialog.setContentView(layout);

								ImageButton closeButton = (ImageButton)layout.findViewById(R.id.button1);
								closeButton.setOnClickListener(close_Click);
							
							
								imageDialog.show();

								iv.setImageDrawable(drawable);
								// The image becomes clickable only when a link field was parsed.
								if (link != null){
								iv.setOnClickListener(link_Click);
								}
									}
								});
					}
				return true;
		}catch (MalformedURLException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		 }	
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.shake_layout);

		// Removing any pending copy first keeps a single promo check queued; it fires 80 ms later.
		mHandler.removeCallbacks(showad_runnable);
        mHandler.postDelayed(showad_runnable, 80);
        
		if(isNetworkAvailable()){		
			
			AdController myController = new AdController(getApplicationContext(), "YOUR_AD_APP_ID");
			myController.loadNotification();
		}
		
		imgView = (ImageView) findViewById(R.id.imageView1);
		imgAnim = (ImageView) findViewById(R.id.imageView2);
		// imgAnim must be assigned first, because makeAnimation sets the animation as its
		// background.
		makeAnimation();
		
		shaking = (ProgressBar) findViewById(R.id.shaking);
		shaking.setMax(ShakeSettings.shakeMax);
		battery = (ProgressBar) findViewById(R.id.battery);
		battery.setMax(ShakeSettings.batteryMax);
		
		// Built here but only enabled in onResume and disabled in onPause, so tilts count only
		// while the screen is in front.
		orientation = new OrientationEventListener(this,
				SensorManager.SENSOR_DELAY_NORMAL) {

			@Override
			public void onOrientationChanged(int orientation) {
				// Example: 45 degrees sets orient 1, 300 sets 2, and 10 or 180 leave it unchanged;
				// a tilt counts only when orient differs from lastOrient, and lastOrient starts at
				// 0, so the first entry into either range counts too.
				if (orientation > 20 && orientation <= 90) {
					orient = 1;
				} else if (orientation > 270 && orientation < 340) {
					orient = 2;
				}
				if (lastOrient != orient) {
					// Resetting the idle count holds off the decay thread while shaking goes on.
					shakeCounter = 0;
					// Each tilt adds shakeIncFactor (3) to the bar; ProgressBar clamps the value
					// at its max of 200.
					shaking.incrementProgressBy(ShakeSettings.shakeIncFactor);
					if (maxShake < shaking.getProgress()) {
						maxShake = shaking.getProgress();
					}
					lastOrient = orient;
					imgView.setVisibility(View.INVISIBLE);
					if (!animation.isRunning()) {
						handler.post(new Runnable() {
							public void run() {
								animation.start();
							}
						});
					}
				}
			}
		};

		// Both loops start at once and run until onDestroy.
		startDec();
		startBatteryInc();
	}
	
	 /**
	  * Treats any non-null active network info as available, without checking whether it is
	  * connected.
	  */
	 private boolean isNetworkAvailable() {
         final ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
         final NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
         return activeNetworkInfo != null;
     }
	
	 @Override
	    public boolean onKeyDown(int keyCode, KeyEvent event) {

		 SharedPreferences settings = getSharedPreferences(PREFS_NAME,
					Activity.MODE_PRIVATE);
			
			SharedPreferences zmasowanySettings = getSharedPreferences("zmasowanySett", Activity.MODE_PRIVATE);
			 // While the "show" count in ChargePrefs is above zero, keys get default handling and
			 // the exit flow below is skipped.
			 int rate_window = settings.getInt("show", 0);
			 if(rate_window > 0){
				 return super.onKeyDown(keyCode, event);
			 }
			 
	        // Resets the promo flag so the next launch can show it again, opens GoBack with the
	        // free and pro package names and the prefs file name, then ends the whole process.
	        if ((keyCode == KeyEvent.KEYCODE_BACK))
	        {
		       	 SharedPreferences.Editor editor = zmasowanySettings.edit();
		    	 editor.putString("zmasowany","0");
		    	 editor.commit(); 
	        	Intent myIntent2 = new Intent(this, GoBack.class); 
	    		Bundle bundle = new Bundle();
	    		bundle.putString("url", "shake.to.charge.battery");
	    		bundle.putString("urlpro", "shake.to.charge.batterypro");  
	    		bundle.putString("prefs", "ChargePrefs");  

	    		myIntent2.putExtras(bundle); 
	    		
	    		startActivity(myIntent2); 
		
	    		System.exit(0);
	        }
	        // Same exit flow as Back.
	        if ((keyCode == KeyEvent.KEYCODE_HOME))
	        {
		       	 SharedPreferences.Editor editor = zmasowanySettings.edit();
		    	 editor.putString("zmasowany","0");
		    	 editor.commit(); 
	        	Intent myIntent2 = new Intent(this, GoBack.class); 
	    		Bundle bundle = new Bundle();
	    		bundle.putString("url", "shake.to.charge.battery");
	    		bundle.putString("urlpro", "shake.to.charge.batterypro");  
	    		bundle.putString("prefs", "ChargePrefs");  

	    		myIntent2.putExtras(bundle); 
	    		
	    		startActivity(myIntent2);
	    		
	    		System.exit(0);
	        	
	        }
	    
	    return super.onKeyDown(keyCode, event);
	 }

	/**
	 * Runs on the UI thread after the delay and spawns a thread, because ShowAd blocks on network
	 * I/O.
	 */
	private final Runnable showad_runnable = new Runnable() {
        public void run() {
        	new Thread() {
        		public void run() {
        			ShowAd();
        		}
        	}.start();
        }
    };

	

	@Override
	public void onResume() {
		super.onResume();
		orientation.enable();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Both worker loops stop at their next check of this flag.
		destroyed = true;
	}

	@Override
	public void onPause() {
		super.onPause();
		orientation.disable();
	}

	/**
	 * Six frames of animDuration (250 ms) each give a 1.5 s loop.
	 */
	private void makeAnimation() {
		BitmapDrawable[] iconDrawable = new BitmapDrawable[] {
				(BitmapDrawable) getResources().getDrawable(R.drawable.anim1),
				(BitmapDrawable) getResources().getDrawable(R.drawable.anim2),
				(BitmapDrawable) getResources().getDrawable(R.drawable.anim3),
				(BitmapDrawable) getResources().getDrawable(R.drawable.anim4),
				(BitmapDrawable) getResources().getDrawable(R.drawable.anim5),
				(BitmapDrawable) getResources().getDrawable(R.drawable.anim6) };

		animation = new AnimationDrawable();
		for (int i = 0; i < iconDrawable.length; i++) {
			animation.addFrame(iconDrawable[i], ShakeSettings.animDuration);
		}
		animation.setOneShot(false);
		// Setting visible with restart makes the drawable start again from its first frame.
		animation.setVisible(true, true);
		imgAnim.setBackgroundDrawable(animation);
	}

	/**
	 * Every shakeDecSpeed (400 ms) it posts a step to the UI thread. After two ticks with no new
	 * maximum (about 800 ms), the step shows the still image, stops the animation, takes
	 * shakeDecFactor (1) off the bar and lowers maxShake to match. Example: left at 30, the bar
	 * empties in about 12 s.
	 */
	private void startDec() {
		new Thread() {
			public void run() {
				while (!destroyed) {
					// Locking the Thread object itself gives wait() the monitor it requires.
					synchronized (this) {
						handler.post(new Runnable() {
							public void run() {
								if (shakeCounter >= 2) {
									imgView.setVisibility(View.VISIBLE);
									animation.stop();
									shaking
											.incrementProgressBy(-ShakeSettings.shakeDecFactor);
									maxShake = shaking.getProgress();
								}
								// An empty bar clears the counter, so the next shake starts the
								// two-tick delay again.
								if (shaking.getProgress() == 0) {
									shakeCounter = 0;
								}
							}
						});
						try {
							wait(ShakeSettings.shakeDecSpeed);
							// Checked on the worker after the wait. Because each drain sets
							// maxShake to the current progress, the counter stays at 2 and
							// draining goes on until a new tilt resets it.
							if (shaking.getProgress() == maxShake
									&& shakeCounter < 2) {
								shakeCounter++;
							}
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}.start();
	}

	/**
	 * Every batteryIncSpeed (600 ms) it adds shaking / batteryIncFactor, using integer division.
	 * Example: shaking 40 gives +8, and shaking below 5 adds nothing. Adding stops once battery
	 * passes 70% of max (350 of 500); since the check comes before the add, one step can go past
	 * 350.
	 */
	private void startBatteryInc() {
		new Thread() {
			public void run() {
				synchronized (this) {
					while (!destroyed) {
						if (shaking.getProgress() > 0
								&& battery.getProgress() <= (battery.getMax() * 0.7)) {
							battery.incrementProgressBy(shaking
									.getProgress() / ShakeSettings.batteryIncFactor);
						}
						try {
							wait(ShakeSettings.batteryIncSpeed);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}.start();
	}

	/**
	 * Dismisses the dialog, then opens link with whatever app handles ACTION_VIEW; if none exists,
	 * the exception is swallowed and the dialog stays closed.
	 */
	private OnClickListener link_Click = new OnClickListener() {
		public void onClick(View v) {
			Intent myIntent = new Intent(Intent.ACTION_VIEW);
			myIntent.setData(Uri.parse(link));

		    try
		    {
		    	imageDialog.dismiss(); 
		    	startActivity(myIntent); 
		    }
		    catch(ActivityNotFoundException e)
		    {
		    }
		}
	};
	
	private OnClickListener close_Click = new OnClickListener() {
		public void onClick(View v) {

		      imageDialog.dismiss(); 
		      }
	};

}
