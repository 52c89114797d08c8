/*
 * Shows a title-less screen of four image buttons, fed by the url, urlpro and prefs extras that
 * onCreate copies into fields for the click listeners. Two buttons open a market page for a
 * package id, one closes the screen, and one stores show=1 in the named preferences before
 * closing.
 */
package torromex.FeedbackLib;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;

/** Asks a leaving user to rate the app, get its pro version, come back later or never again. */
public class GoBack extends Activity {
	private String url;
	private String urlpro;
	private String prefs;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must come before setContentView, because Android throws when a window feature is
		// requested after the content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.goback);

		// The intent must carry extras: with none, getExtras returns null and this line throws.
		Bundle extras = getIntent().getExtras();
		url = extras.getString("url");
		urlpro = extras.getString("urlpro");
		prefs = extras.getString("prefs");

		findViewById(R.id.rate_imageView).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				openMarket(url);
			}
		});
		findViewById(R.id.getpro_imageView).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				openMarket(urlpro);
			}
		});
		findViewById(R.id.later_imageView).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.donotshow_imageView).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				SharedPreferences.Editor editor = getSharedPreferences(prefs, Activity.MODE_PRIVATE).edit();
				editor.putInt("show", 1);
				editor.commit();
				finish();
			}
		});
	}

	private void openMarket(String id) {
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + id)));
		} catch (ActivityNotFoundException e) {
		}
	}
}
