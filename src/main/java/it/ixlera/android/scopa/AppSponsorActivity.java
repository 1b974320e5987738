/*
 * Shows a full-screen promotion for one randomly chosen app, filling its title, app name, icon and
 * store URL from parallel resource arrays at the same random index. onCreate loads the layout,
 * hides both ad views, picks the index, fills the views and then calls impostaListener to wire the
 * clicks. Tapping the promotion area opens strUrlMarket with a view intent. The close text stays
 * disabled for WAITING_TIME milliseconds, while the close image works at once. Back presses are
 * ignored, and the lifecycle callbacks log and forward resume, pause and destroy to whichever ad
 * view field is non-null.
 */
package it.ixlera.android.scopa;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import it.ixlera.android.scopa.ads.MyAdMobListener;

import java.util.Random;

public class AppSponsorActivity extends Activity {
    private AdView mAdViewTop = null;
    private AdView mAdViewBottom = null;

    public final static String TAG = "AppSponsorActivity";
    /**
     * Delay in milliseconds (1000 = one second) handed to postDelayed before tvClose becomes
     * clickable.
     */
    public final static int WAITING_TIME = 1000; // tempo di attesa prima di abilitare il pulsante per uscire
    
    // per app sponsorizzata
    public int indexAppSponsor = 0; // indice app sponsorizzata
    /**
     * Set at the end of onCreate and read only when the promotion layout is clicked.
     */
    public String strUrlMarket;
    private TextView tvTitolo;
    private TextView tvSottotitolo;
    private TextView tvInstalla;
    private TextView tvAppSponsor;
    private ImageView imgAppSponsor;
    
	// handler per il delay con cui far comparire il pulsante
	 private Handler delayShowHandler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScopaApplication.log(TAG, "+++AppSponsorActivity.onCreate");
        // The layout must be set before every findViewById below, or those lookups return null and
        // the later setText calls throw.
        setContentView(R.layout.app_sponsor);

        // Pubblicita' AdMob
        mAdViewTop = (AdView) findViewById(R.id.adTopAppSponsor);
        mAdViewBottom = (AdView) findViewById(R.id.adBottomAppSponsor);
        // The null checks cover a layout that lacks these ids; both views are hidden before the
        // fields are reset.
        if (mAdViewTop != null)
            mAdViewTop.setVisibility(View.GONE);
        if (mAdViewBottom != null)
            mAdViewBottom.setVisibility(View.GONE);
        // Resetto gli adview
        mAdViewTop = null;
        mAdViewBottom = null;
        if (Math.random() < 0.5) {
        	if (mAdViewTop != null) {
	            mAdViewTop.setAdListener(new MyAdMobListener(mAdViewTop));
	            AdRequest adRequest = new AdRequest.Builder().build();
	            mAdViewTop.loadAd(adRequest);
	        }
        	mAdViewBottom = null;
        	
        } else {
        	if (mAdViewBottom != null) {
	            mAdViewBottom.setAdListener(new MyAdMobListener(mAdViewBottom));
	            AdRequest adRequest = new AdRequest.Builder().build();
	            mAdViewBottom.loadAd(adRequest);
	        }
        	mAdViewTop = null;
        }        

        // Cerca un'app a caso di quelle da sponsorizzare
        Resources res = getResources();
        // The index is drawn from the title array's length and then reused on sponsor_appname,
        // sponsor_icon and sponsor_url, so each of them needs at least as many entries. With 3
        // titles, nextInt(3) yields 0, 1 or 2. An empty title array makes nextInt throw
        // IllegalArgumentException.
        indexAppSponsor = (new Random()).nextInt(res.getStringArray(R.array.sponsor_titolo).length);
        ScopaApplication.log(TAG, "indexAppSponsor = " + indexAppSponsor);
        
        // Cerco le view in cui inserire gli elementi
        tvTitolo = (TextView) findViewById(R.id.txtSponsor01);
        tvSottotitolo = (TextView) findViewById(R.id.txtSponsor02);
        tvInstalla  = (TextView) findViewById(R.id.tvInstalla);
        tvAppSponsor = (TextView) findViewById(R.id.tvAppSponsor);
        imgAppSponsor  = (ImageView) findViewById(R.id.imgAppSponsor);
               
        // Popolo gli elementi
        tvTitolo.setText(res.getStringArray(R.array.sponsor_titolo)[indexAppSponsor]);
        tvSottotitolo.setText(R.string.sponsor_sottotitolo);
        tvInstalla.setText(R.string.sponsor_installa);
        tvAppSponsor.setText(res.getStringArray(R.array.sponsor_appname)[indexAppSponsor]);
        
        // The TypedArray is recycled right after the one drawable is read, as the API requires
        // once a TypedArray is no longer needed.
        TypedArray arrIcon = res.obtainTypedArray(R.array.sponsor_icon);
        imgAppSponsor.setImageDrawable(arrIcon.getDrawable(indexAppSponsor));
        arrIcon.recycle();
        
        strUrlMarket = res.getStringArray(R.array.sponsor_url)[indexAppSponsor];

        
        // Imposto i click-listener sugli elementi
        impostaListener();
    }
    
    
    /**
     * Looks views up by id, so it must run after setContentView. It wires the two close controls
     * and the promotion click, and it schedules the enabling of tvClose.
     */
    private void impostaListener() {
        // Al click su imgClose o su tvClose si esce dall'activity
        ImageView imgClose = (ImageView) findViewById(R.id.imgClose);
        // The close image finishes the activity immediately, without the delay applied to tvClose.
        imgClose.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        
        final TextView tvClose = (TextView) findViewById(R.id.tvClose);
        // tvClose starts with the disabled background and setEnabled(false), so its clicks are
        // ignored until the runnable swaps in the selector and enables it.
        tvClose.setBackgroundResource(R.drawable.bottone_home_disabled);
        tvClose.setEnabled(false);
        
		// rendo il pulsante di chiusura non cliccabile per un certo tempo
        		Runnable enableCloseRunnable = new Runnable() {
        			public void run() {
        				if (tvClose != null) {
        					tvClose.setBackgroundResource(R.drawable.bottone_home_selector);
        		            tvClose.setEnabled(true);
        				}
        			}
        		};
        		// delayShowHandler was built with the no-argument constructor while the activity
        		// was created on the main thread. The runnable therefore runs on the main thread,
        		// where views may be changed.
        		delayShowHandler.postDelayed(enableCloseRunnable, WAITING_TIME);
        
        tvClose.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });        
        
        // Al click sull'intero layout apro la pagina dell'app sul market
        LinearLayout layeroutAppSponsor = (LinearLayout) findViewById(R.id.layoutAppSponsor);
	    // startActivity throws ActivityNotFoundException when no installed app handles the parsed
	    // URL, and the surrounding catch takes that exception.
	    layeroutAppSponsor.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					Intent i = new Intent(Intent.ACTION_VIEW);
	                i.setData(Uri.parse(strUrlMarket));
	                startActivity(i);
				} catch (Exception e) {
                	
                }
			}});
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        ScopaApplication.log(TAG, "++AppSponsorActivity.onStart");
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        ScopaApplication.log(TAG, "+AppSponsorActivity.onResume");
        // Only ad view fields still non-null are resumed here; onPause and onDestroy use the same
        // checks for pause and destroy.
        if (mAdViewTop != null)
            mAdViewTop.resume();
        if (mAdViewBottom != null)
            mAdViewBottom.resume();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        ScopaApplication.log(TAG, "-AppSponsorActivity.onPause");
        if (mAdViewTop != null)
            mAdViewTop.pause();
        if (mAdViewBottom != null)
            mAdViewBottom.pause();
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        ScopaApplication.log(TAG, "--AppSponsorActivity.onStop");
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        ScopaApplication.log(TAG, "---AppSponsorActivity.onDestroy");
        if (mAdViewTop != null)
            mAdViewTop.destroy();
        if (mAdViewBottom != null)
            mAdViewBottom.destroy();
    }

    // non permetto l'uscita premendo il pulsante back
    @Override
    public void onBackPressed() {
        
    }
}
