/*
 * Shows the same remote promo as ShakeActivity.ShowAd as a full activity rather than a dialog.
 * onCreate checks and sets the shared "zmasowany" flag, wires the close button, then starts a
 * worker thread. That thread downloads and parses the pipe-delimited text, fetches the image and
 * hands it to the UI thread with runOnUiThread. Any parse or network failure closes the activity.
 */
package shake.to.charge.battery;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.StringTokenizer;

/**
 * Written by the worker thread during parsing and read later by link_Click on the UI thread.
 */
public class zmasowany extends Activity {
	String link;
	 String obrazek;
	 String pakiet;
	 String czy;
	 ImageView iv ;
		/**
		 * Same source and format as ShakeActivity.textSource.
		 */
		final String textSource = "http://promo.example/playMarket/zmasowany.txt"; 	     

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.zmasowany);
			 
	     // Shares the prefs file and key with ShakeActivity, so whichever shows the promo first
	     // blocks the other until ShakeActivity's Back or Home handler resets the flag.
	     SharedPreferences zmasowanySettings = getSharedPreferences("zmasowanySett", Activity.MODE_PRIVATE);
	     String promoShown = zmasowanySettings.getString("zmasowany", "0");
	     
	     if(promoShown.equalsIgnoreCase("0")){
	    	 SharedPreferences.Editor editor = zmasowanySettings.edit();
	    	 editor.putString("zmasowany","1");
	    	 editor.commit(); 
	     }else
	     if(promoShown.equalsIgnoreCase("1")){
	    	 // finish() only schedules the close; the rest of onCreate still runs, including the
	    	 // download thread.
	    	 finish();
	     }

	     // Views are looked up before the thread starts, so iv is set when the UI callback uses
	     // it.
	     iv = (ImageView) this.findViewById(R.id.picview);
	     ImageButton closeButton = (ImageButton)findViewById(R.id.button1);
	     closeButton.setOnClickListener(close_Click);
	     
	     new Thread() {
	    	 public void run() {
	   	URL  textUrl;
		try {
			textUrl = new URL(textSource);
			 BufferedReader bufferReader = new BufferedReader(new InputStreamReader(textUrl.openStream()));

		        String line = "";
		        String stringText = "";
		        while ((line = bufferReader.readLine()) != null) {
		                stringText += line;
		        }
		        bufferReader.close();
		     
		        if (stringText != ""){
		        	
		         	 // Expects fields in the fixed order czy, obrazek, link, pakiet, as ShowAd
		         	 // does; a missing token throws and is caught below.
		         	 final StringTokenizer tokens = new StringTokenizer(stringText, "|");
		        	 		final String czyField = tokens.nextToken(); 
		         	 		final StringTokenizer czyParts = new StringTokenizer(czyField, "#");
			         	 	final String czyKey = czyParts.nextToken();  
			         		if (czyKey.equalsIgnoreCase("czy")){
			         			czy = czyParts.nextToken();
			         		}
			         		// Any value but "1" schedules a close, while parsing and the download
			         		// go on.
			         		if(!czy.equalsIgnoreCase("1"))
			         			finish();
			         		final String obrazekField = tokens.nextToken(); 
		         	 		final StringTokenizer obrazekParts = new StringTokenizer(obrazekField, "#");
			         	 	final String obrazekKey = obrazekParts.nextToken();  
			         		if (obrazekKey.equalsIgnoreCase("obrazek")){
			         			obrazek = obrazekParts.nextToken();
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
			         		// Compares with this app's package name, written out here rather than
			         		// taken from a field.
			         		if(pakiet.equalsIgnoreCase("shake.to.charge.battery"))
			         			finish();

	      			InputStream content = (InputStream) new URL(obrazek).getContent();
	      			final Drawable drawable = Drawable.createFromStream( content , "src" );              
	      			content.close();
	      			// The ImageView may only be touched on the UI thread.
	      			runOnUiThread(new Runnable() {
	      				public void run() {
	      			iv.setImageDrawable(drawable);

	      			if (link != null){
	      			iv.setOnClickListener(link_Click);
	      			}
	      				}
	      			});

			}						
		}catch (MalformedURLException e) {
			e.printStackTrace();
			finish();
		} catch (IOException e) {
			e.printStackTrace();
			finish();
		} catch (Exception e) {
			e.printStackTrace();
			finish();
		}	
	    	 }
	     }.start();
}	
	
	
	/**
	 * Opens link with any ACTION_VIEW handler and, unlike ShakeActivity, leaves this screen open;
	 * a missing handler is ignored.
	 */
	private OnClickListener link_Click = new OnClickListener() {
		public void onClick(View v) {
			Intent myIntent = new Intent(Intent.ACTION_VIEW);
			myIntent.setData(Uri.parse(link));
		    try
		    {
		    	startActivity(myIntent); 

		    }
		    catch(ActivityNotFoundException e)
		    {
		    }
		}
	};
	
	/**
	 * Closing the activity is the only way the close button dismisses the promo.
	 */
	private OnClickListener close_Click = new OnClickListener() {
		public void onClick(View v) {
			finish(); 
		      }
	};
}
