/*
 * Shows an info screen with a randomly chosen sponsor app, a rate row, a mail row and a heart
 * image. onCreate inflates the layout, then inizializzaUI finds the views and picks the sponsor,
 * and only then impostaListener attaches click handlers. That order matters because the handlers
 * use the fields inizializzaUI sets. The rate and mail rows and the sponsor image fire view or
 * mail intents. The heart opens DonationActivity.
 */
package it.ixlera.android.scopa;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.Toast;

import java.util.Random;

public class InfoActivity extends Activity {
	public static String TAG = "InfoActivity";

	protected ScopaApplication app;
	
	private TableRow tableRowMarket;
	private TableRow tableRowMail;

	private String strUrlMarket;
	private ImageView imgAppSponsor;
	private ImageView imgCuore;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.info);
        // app must be set before inizializzaUI, which uses it to apply the background.
        app = ScopaApplication.getInstance();
        
        inizializzaUI();
        impostaListener();
    }	
	
	private void inizializzaUI() {
		View ll;

		ll = findViewById(R.id.layoutSfondoInfo);
		app.setSfondoView(ll);
		
		tableRowMarket = (TableRow) findViewById(R.id.tableRowMarket);
		tableRowMail = (TableRow) findViewById(R.id.tableRowMail);
		
		imgAppSponsor = (ImageView) findViewById(R.id.imgAppSponsor);
		imgCuore = (ImageView) findViewById(R.id.imgCuore);
		Resources stringResources = this.getResources();
		Random rand = new Random();				
		// The index is drawn from the length of sponsor_titolo but also indexes sponsor_icon and
		// sponsor_url, so the three arrays must share length and order; with three titles,
		// nextInt(3) yields 0, 1 or 2.
		int indexAppSponsor = rand.nextInt(stringResources.getStringArray(R.array.sponsor_titolo).length);     //Random function call
		ScopaApplication.log(TAG, "indexAppSponsor = " + indexAppSponsor);
		
		TypedArray arrIcon = stringResources.obtainTypedArray(R.array.sponsor_icon);
		imgAppSponsor.setImageDrawable(arrIcon.getDrawable(indexAppSponsor));
		// recycle frees the TypedArray once its one drawable is read, so the array must not be
		// touched after this.
		arrIcon.recycle();
		// Kept in a field so the sponsor image listener opens the same entry whose icon was shown.
		strUrlMarket = stringResources.getStringArray(R.array.sponsor_url)[indexAppSponsor];
	}

	private void impostaListener() {

		tableRowMarket.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ScopaApplication.log(TAG, "tableRowMarket.onClick()");
                try{
                    Intent rateIntent = new Intent(Intent.ACTION_VIEW);
                    // This needs a handler for the market: scheme. Without one, startActivity
                    // throws and a short toast says so.
                    rateIntent.setData(Uri.parse("market://details?id="+app.getPackageName()));
                    startActivity(rateIntent);
                }catch(Exception e){
                    Toast.makeText(InfoActivity.this, "Market not supported.", Toast.LENGTH_SHORT).show();
                }
			}
		});
		
		tableRowMail.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ScopaApplication.log(TAG, "tableRowMail.onClick()");
				String versionName = "";
				try {
					// Any failure reading the version leaves versionName empty, so the mail still
					// goes out with a subject like "Name ()" instead of aborting.
					versionName = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
				} catch (Exception ex) {				
				}
				String subject = getString(R.string.app_name);
				
			    // ACTION_SENDTO with a mailto: URI targets apps that handle mail, while the
			    // recipient travels in EXTRA_EMAIL rather than in the URI.
			    final Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO);
				    Uri uri = Uri.parse("mailto:");
				    

			    emailIntent.setData(uri);
			    emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"support@cardgame.example"});
			    // Example: app name N and version V give the subject "N (V)".
			    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject + " (" + versionName + ")");
			    
			    try
				{
					startActivity(emailIntent);
				}
				catch(ActivityNotFoundException ex)
				{
					Toast.makeText(InfoActivity.this, "Email not supported.", 
							   Toast.LENGTH_SHORT).show();
				}                
			}
		});
		
		imgAppSponsor.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
                try{
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // Uses the URL chosen in inizializzaUI; any failure to start the intent is
                    // swallowed with no toast, unlike the rate row.
                    intent.setData(Uri.parse(strUrlMarket));
                    startActivity(intent);
                }catch(Exception e){}
			}
		});
		
		imgCuore.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
                // Opens DonationActivity by explicit intent, without a try block.
                Intent donateIntent = new Intent(InfoActivity.this, DonationActivity.class);
                startActivity(donateIntent);                
				
			}
		});		
	}
	
}
