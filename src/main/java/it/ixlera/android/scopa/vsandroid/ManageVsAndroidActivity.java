/*
 * Android screen for setting up a match against the computer opponent: the player picks one of
 * three opponent levels, sees their own saved win and loss counts, server-wide totals and a web
 * ranking, and starts a game. onCreate builds the UI from saved state, wires the click handlers
 * and creates the ad manager. The play handler fills app-wide fields on ScopaApplication and
 * launches TavoloGraficoActivity for a result; onActivityResult then refreshes the counters and
 * picks one ad action at random. The chosen level lives in the shared preference
 * PREF_TIPO_AVVERSARIO, which the selection handlers write and the ranking, ad and UI code read. A
 * two-page ViewFlipper keeps its page index in mFlipPage across recreation, and a connectivity
 * receiver, registered from onStart to onStop, keeps WebServerConnection.mIsConnected and the
 * network indicators current.
 */
package it.ixlera.android.scopa.vsandroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.android.gms.ads.AdView;

import it.ixlera.android.scopa.AppSponsorActivity;
import it.ixlera.android.scopa.GestoreTavolo;
import it.ixlera.android.scopa.R;
import it.ixlera.android.scopa.ScopaApplication;
import it.ixlera.android.scopa.TavoloGraficoActivity;
import it.ixlera.android.scopa.ads.AdsConfig;
import it.ixlera.android.scopa.ads.MyAdManager;
import it.ixlera.android.scopa.web.MessaggioData;
import it.ixlera.android.scopa.web.WebServerConnection;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ManageVsAndroidActivity extends Activity {

	public static String TAG = ManageVsAndroidActivity.class.getSimpleName();
	/**
	 * Request code passed to startActivityForResult by the play handler and matched in
	 * onActivityResult; any other code is ignored there.
	 */
	private static final int SHOW_TAVOLO_GRAFICO = 1;

    
	/**
	 * Created in onCreate and driven by the lifecycle methods below (resume, pause, destroy), so
	 * it must exist before onResume runs.
	 */
	private MyAdManager mAdManager;

	protected ScopaApplication app;
	
	TextView tvMyName;
	TextView  tvMyVitt0, tvMyVitt1, tvMyVitt2;
	TextView tvMySconf0, tvMySconf1, tvMySconf2;
	
	TextView tvPartiteEasy, tvPartiteMedium, tvPartiteDifficult;
	TextView tvGiocatoriEasy, tvGiocatoriMedium, tvGiocatoriDifficult;
	ImageView imgMyMessaggi;
	
	MessaggioData mMessaggio;
	
	ProgressBar progressClassifica;
	private WebView wvClassifica;
	private ViewFlipper viewFlipper;
	/**
	 * Index of the ViewFlipper page to show, starting at page 1. It is saved in
	 * onSaveInstanceState, restored in onCreate before inizializzaUI applies it, and moved up or
	 * down by the flipper's page buttons.
	 */
	private int mFlipPage = 1;
	
	private View linearAvv0, linearAvv1, linearAvv2;
	private RadioButton radioAvv0, radioAvv1, radioAvv2;
	
	private WebServerConnection mWSC;
	private SharedPreferences.Editor mEditor;
	
	/**
	 * Preference keys for the player's per-level counters in app.prefs. Of these, only the wins
	 * (VITTORIE) and losses (SCONFITTE) are read on this screen.
	 */
	public static final String PREF_MY_EASY_VITTORIE = "MY_EASY_VITTORIE";
	public static final String PREF_MY_EASY_PAREGGI = "MY_EASY_PAREGGI";
	public static final String PREF_MY_EASY_SCONFITTE = "MY_EASY_SCONFITTE";
	public static final String PREF_MY_EASY_INTERRUZIONI = "MY_EASY_INTERRUZIONI";
	public static final String PREF_MY_MEDIUM_VITTORIE = "MY_MEDIUM_VITTORIE";
	public static final String PREF_MY_MEDIUM_PAREGGI = "MY_MEDIUM_PAREGGI";
	public static final String PREF_MY_MEDIUM_SCONFITTE = "MY_MEDIUM_SCONFITTE";
	public static final String PREF_MY_MEDIUM_INTERRUZIONI = "MY_MEDIUM_INTERRUZIONI";
	public static final String PREF_MY_DIFFICULT_VITTORIE = "MY_DIFFICULT_VITTORIE";
	public static final String PREF_MY_DIFFICULT_PAREGGI = "MY_DIFFICULT_PAREGGI";
	public static final String PREF_MY_DIFFICULT_SCONFITTE = "MY_DIFFICULT_SCONFITTE";
	public static final String PREF_MY_DIFFICULT_INTERRUZIONI = "MY_DIFFICULT_INTERRUZIONI";
	
	private static final int DIALOG_VSANDROID_HELP1 = 1;
	private static final int DIALOG_VSANDROID_HELP2 = 2;
	private static final int DIALOG_AVV_DIFFICILE = 3;
	
	/**
	 * Placeholder shown in the server-total fields until ReadStatTotaliTask fills them.
	 */
	public static final String EMPTY_STAT = "-";

	public static final int DELAY_NEXT_READ_MSG = 2000;
	
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		ScopaApplication.log(TAG, "+++onCreate()");
		
		// The order below matters. mWSC must exist before inizializzaUI, because the UI reads
		// mWSC.MY_NAME. inizializzaUI must run before setupButtons, because the listeners are
		// attached to views it looks up.
		setContentView(R.layout.vsandroid_list);
		app = ScopaApplication.getInstance();
		mWSC = new WebServerConnection(this);	
		mEditor = app.prefs.edit();
		
		// mFlipPage
		if (savedInstanceState != null) {
			// Read before inizializzaUI so the flipper opens on the page the user last had.
			mFlipPage = savedInstanceState.getInt("mFlipPage");
		}
		
		inizializzaUI();
		setupButtons();
		setupButtonsViewFlipper();
		
		// A fresh launch only shows the "not available" page; a recreated activity fetches the
		// ranking straight away.
		if (savedInstanceState == null) {
			wvClassifica.loadData(getWebPage(R.string.web_ranking_not_available), "text/html", "utf-8");
		} else {
			loadClassifica();
		}
		
		if (mWSC.mIsConnected) { 
		    mWSC.getAdsConfig();
            mWSC.getAvatar(); 
        }
		
		// caricamento pubblicità
        mWSC.getAdsConfig();
        mAdManager = new MyAdManager(this);
        mAdManager.setView((AdView)findViewById(R.id.adBottom));
        // The banner appears only on a fraction of launches, set by config key VSANDROID_BANNER.
        if (Math.random() < app.adsConfig.hashAdsPercentage.get(AdsConfig.VSANDROID_BANNER)) {mAdManager.showBanner();}	
		
	}
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		ScopaApplication.log(TAG, "onActivityResult()");

		// Only RESULT_OK from the game screen is handled; other result codes leave the screen
		// unchanged.
		if (requestCode == SHOW_TAVOLO_GRAFICO) {
			ScopaApplication.log(TAG, "onActivityResult() - SHOW_TAVOLO_GRAFICO");
			switch (resultCode) {
				case RESULT_OK:
					ScopaApplication.log(TAG, "onActivityResult() - RESULT_OK");
					// Reload the counters first, since the finished game may have updated them in
					// the preferences.
					leggiMyData();
					// The ad draw below runs only when app.tipoApp is 1.
					if (app.tipoApp != 1) {return;}
					String tipo_avversario = app.prefs.getString("PREF_TIPO_AVVERSARIO", "Medio");
					ScopaApplication.log(TAG, "onActivityResult() - tipo_avversario = " + tipo_avversario);
					// Any value other than Difficile or Medio, including an unexpected one, takes
					// the easy-level percentages.
					if (tipo_avversario.equals("Difficile")) {	
						showAdsDifficile();
					} else if (tipo_avversario.equals("Medio")) {
						showAdsMedio();
					} else {
						showAdsFacile();
					}
			}
		}
	}

	
	/**
	 * Each level method passes showAds its three configured probabilities, read from app.adsConfig
	 * under that level's keys.
	 */
	private boolean showAdsDifficile() {
		ScopaApplication.log(TAG, "showAdsDifficile() - nPartiteGiocate " + app.nPartiteGiocate);
    	return showAds(app.adsConfig.hashAdsPercentage.get(AdsConfig.FINE_DIF_INTERST),
    			app.adsConfig.hashAdsPercentage.get(AdsConfig.FINE_DIF_SPONSOR),
    			app.adsConfig.hashAdsPercentage.get(AdsConfig.FINE_DIF_DONAZ));
    }
    
	private boolean showAdsMedio() {
		ScopaApplication.log(TAG, "showAdsMedio()");
		return showAds(app.adsConfig.hashAdsPercentage.get(AdsConfig.FINE_MED_INTERST),
    			app.adsConfig.hashAdsPercentage.get(AdsConfig.FINE_MED_SPONSOR),
    			app.adsConfig.hashAdsPercentage.get(AdsConfig.FINE_MED_DONAZ));
	}
	
	private boolean showAdsFacile() {
    	ScopaApplication.log(TAG, "showAdsFacileMedio() - nPartiteGiocate " + app.nPartiteGiocate);
		return showAds(app.adsConfig.hashAdsPercentage.get(AdsConfig.FINE_FAC_INTERST),
    			app.adsConfig.hashAdsPercentage.get(AdsConfig.FINE_FAC_SPONSOR),
    			app.adsConfig.hashAdsPercentage.get(AdsConfig.FINE_FAC_DONAZ));
	}
	
	/**
	 * The probabilities are stacked on one random draw in [0,1): each branch subtracts the
	 * previous share before testing the next. For example, with 0.2, 0.1 and 0.05, a draw of 0.25
	 * misses the interstitial, becomes 0.05 after the first subtraction and falls under 0.1, so
	 * the sponsor screen opens. Draws at or above 0.35 trigger nothing.
	 */
	private boolean showAds(float pInterstitial, float pSponsor, float pVideo) {
		boolean interstitialVisualizzato = false;
		double caso = Math.random();
		if (caso < pInterstitial) {
    		// Interstitial
    		interstitialVisualizzato = mAdManager.showInterstitial();
    	} else if ((caso -= pInterstitial) < pSponsor) {
    		// App sponsorizzate
    		startActivity(new Intent(this, AppSponsorActivity.class));
    		// Opening the sponsor screen counts as a shown ad in the returned flag.
    		interstitialVisualizzato = true;
    	} else if ((caso -= pSponsor) < pVideo) {
    		// VideoTv
    		interstitialVisualizzato = true;
    	}
		// True when an interstitial was shown, the sponsor activity was started or the third share
		// was drawn; false otherwise.
		return interstitialVisualizzato;
	}
	
	
	@Override
    protected void onStart() {
		super.onStart();
		ScopaApplication.log(TAG, "++onStart()");
		// aggiorno la situazione dell'accesso alla Rete
		setNetworkAvailability();
        // *** INIZIO CONNECTIVITY INTENTS ***
        IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		// Paired with unregisterReceiver in onStop. Both the registration and its release happen
		// each time the activity becomes visible or hidden.
		registerReceiver(mReceiver, filter);
		// *** FINE CONNECTIVITY INTENTS ***
		
		
    }
	
	@Override
	protected void onResume() {
		super.onResume();
		ScopaApplication.log(TAG, "+onResume()");
		mAdManager.resume();
	}
	
	
	@Override
	protected void onPause() {
		super.onPause();
		ScopaApplication.log(TAG, "-onPause()");
		mAdManager.pause();
	}
	
	public synchronized void interrompiTask() {
		ScopaApplication.log(TAG, "interrompiTask()");
	}

	
	/**
	 * Copies the win and loss counts for the three levels from app.prefs into the six text views;
	 * a missing key shows 0.
	 */
	private void leggiMyData() {
		int val = app.prefs.getInt(PREF_MY_EASY_VITTORIE, 0);
		tvMyVitt0.setText("" + val);
		val = app.prefs.getInt(PREF_MY_MEDIUM_VITTORIE, 0);
		tvMyVitt1.setText("" + val);
		val = app.prefs.getInt(PREF_MY_DIFFICULT_VITTORIE, 0);
		tvMyVitt2.setText("" + val);
		val = app.prefs.getInt(PREF_MY_EASY_SCONFITTE, 0);
		tvMySconf0.setText("" + val);
		val = app.prefs.getInt(PREF_MY_MEDIUM_SCONFITTE, 0);
		tvMySconf1.setText("" + val);
		val = app.prefs.getInt(PREF_MY_DIFFICULT_SCONFITTE, 0);
		tvMySconf2.setText("" + val);
	}

	public void inizializzaUI() {
		// Looks up and initializes every view field. The later setup methods and handlers depend
		// on these fields being non-null.
		app.setSfondoView(findViewById(R.id.layoutSfondoWeb));
		
        tvMyName = (TextView) findViewById(R.id.tvMyName);
        tvMyName.setText(mWSC.MY_NAME);
 
        tvMyVitt0 = (TextView) findViewById(R.id.tvVitt0);
        tvMyVitt1 = (TextView) findViewById(R.id.tvVitt1);
        tvMyVitt2 = (TextView) findViewById(R.id.tvVitt2);
        tvMySconf0 = (TextView) findViewById(R.id.tvSconf0);
        tvMySconf1 = (TextView) findViewById(R.id.tvSconf1);
        tvMySconf2 = (TextView) findViewById(R.id.tvSconf2);
        
        leggiMyData();
        
        imgMyMessaggi = (ImageView) findViewById(R.id.imgMyMessaggi);
        // Message icon starts hidden; no shown code makes it visible.
        imgMyMessaggi.setVisibility(View.GONE);
        
        tvPartiteEasy = (TextView) findViewById(R.id.tvPartiteEasy);
        tvPartiteMedium = (TextView) findViewById(R.id.tvPartiteMedium);
        tvPartiteDifficult = (TextView) findViewById(R.id.tvPartiteDifficult);
        tvPartiteEasy.setText(EMPTY_STAT);
        tvPartiteMedium.setText(EMPTY_STAT);
        tvPartiteDifficult.setText(EMPTY_STAT);
        tvGiocatoriEasy = (TextView) findViewById(R.id.tvGiocatoriEasy);
        tvGiocatoriMedium = (TextView) findViewById(R.id.tvGiocatoriMedium);
        tvGiocatoriDifficult = (TextView) findViewById(R.id.tvGiocatoriDifficult);
        tvGiocatoriEasy.setText(EMPTY_STAT);
        tvGiocatoriMedium.setText(EMPTY_STAT);
        tvGiocatoriDifficult.setText(EMPTY_STAT);
        
        progressClassifica = (ProgressBar) findViewById(R.id.progressClassifica);
        progressClassifica.setVisibility(View.INVISIBLE);
        
        viewFlipper = (ViewFlipper) findViewById(R.id.viewFlipper);
        // Shows the page held in mFlipPage (page 1 on a fresh launch) without animation.
        viewFlipper.setDisplayedChild(mFlipPage);
    
        linearAvv0 = findViewById(R.id.linearAvv0);
        linearAvv1 = findViewById(R.id.linearAvv1);
        linearAvv2 = findViewById(R.id.linearAvv2);
        linearAvv0.setBackgroundResource(R.drawable.btn_default_holo_dark);
        linearAvv1.setBackgroundResource(R.drawable.btn_default_holo_dark);
        linearAvv2.setBackgroundResource(R.drawable.btn_default_holo_dark);
        radioAvv0 = (RadioButton) findViewById(R.id.radioAvv0);
        radioAvv1 = (RadioButton) findViewById(R.id.radioAvv1);
        radioAvv2 = (RadioButton) findViewById(R.id.radioAvv2);
        radioAvv0.setChecked(false);
        radioAvv1.setChecked(false);
        radioAvv2.setChecked(false);
        // Only one row is highlighted, and its radio checked. Facile and Medio select the first
        // two rows; any other value, including Difficile, selects the third.
        String tipoAvv = app.prefs.getString("PREF_TIPO_AVVERSARIO", "Medio");
        ScopaApplication.log(TAG, "Tipo Avversario: " + tipoAvv);
        if (tipoAvv.equals("Facile")) {
        	linearAvv0.setBackgroundResource(R.color.vsandroid_highlight);
        	radioAvv0.setChecked(true);
        } else if (tipoAvv.equals("Medio")) {
        	linearAvv1.setBackgroundResource(R.color.vsandroid_highlight);
        	radioAvv1.setChecked(true);
        } else {
        	linearAvv2.setBackgroundResource(R.color.vsandroid_highlight);
        	radioAvv2.setChecked(true);
        }
        
        // The page-finished handler hides the spinner only for http URLs. Pages loaded with
        // loadData do not have an http URL, so they leave the spinner visible until the remote
        // ranking completes.
        wvClassifica = (WebView) findViewById(R.id.wvClassifica);
        wvClassifica.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				ScopaApplication.log(TAG, "wvClassifica.onPageFinished() - URL: " + url);
				if (!url.startsWith("http")) {return;}
				progressClassifica.setVisibility(View.INVISIBLE);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				ScopaApplication.log(TAG, "wvClassifica.onReceivedError() - Url:" + failingUrl + " Desc:" + description);
				// Any load error swaps in the local "not available" page. Because that page is not
				// an http page, the spinner stays as it was.
				view.loadData(getWebPage(R.string.web_ranking_not_available), "text/html", "utf-8");
			}
        	
        });
        
        
    }
    
    private String getWebPage(int idStringRes) {
    	return getWebPage(this.app.res.getString(idStringRes));
    }
    
    /**
     * Wraps text in a minimal HTML page with white text on black, so the WebView blends with the
     * dark layout; callers pass the result to loadData as UTF-8.
     */
    private String getWebPage(String text) {
		return "<html><head><meta name='viewport' content='target-densitydpi=high-dpi, width=device-width, height=device-height'></head>" +
				"<body bgcolor='#000000' text='#FFFFFF'>" + text + "</body></html>"; 
	}
    
    /**
     * Looks up a drawable whose resource name equals the given string. An unknown name gives id 0,
     * and getDrawable(0) throws Resources.NotFoundException, which selects the noflag image.
     */
    public Drawable getFlag(String nazione) {
		Drawable icon;
    	try {
			int resid = 0;
			resid = app.res.getIdentifier(nazione, "drawable", this.app.getPackageName());
			icon = app.res.getDrawable(resid);
		} catch (Resources.NotFoundException NFExc) {
			icon = app.res.getDrawable(R.drawable.noflag);
		}
		return icon;
	}
	
    
    private void setupButtons() {
    	ScopaApplication.log(TAG, "setupButtons()");
		
		// Each of the three level rows stores its level with a synchronous commit, so later reads
		// of PREF_TIPO_AVVERSARIO see it at once. It then highlights its own row and checks its
		// radio while clearing the other two.
		linearAvv0.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ScopaApplication.log(TAG, "linearAvv0.onClick()");
				mEditor.putString("PREF_TIPO_AVVERSARIO", "Facile");
				mEditor.commit();
				linearAvv0.setBackgroundResource(R.color.vsandroid_highlight);
				linearAvv1.setBackgroundResource(R.drawable.btn_default_holo_dark);
				linearAvv2.setBackgroundResource(R.drawable.btn_default_holo_dark);
				radioAvv0.setChecked(true);
				radioAvv1.setChecked(false);
				radioAvv2.setChecked(false);
			}
		});
        linearAvv1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ScopaApplication.log(TAG, "linearAvv1.onClick()");
				mEditor.putString("PREF_TIPO_AVVERSARIO", "Medio");
				mEditor.commit();
				linearAvv0.setBackgroundResource(R.drawable.btn_default_holo_dark);
				linearAvv1.setBackgroundResource(R.color.vsandroid_highlight);
				linearAvv2.setBackgroundResource(R.drawable.btn_default_holo_dark);
				radioAvv0.setChecked(false);
				radioAvv1.setChecked(true);
				radioAvv2.setChecked(false);
			}
		});
        linearAvv2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ScopaApplication.log(TAG, "linearAvv2.onClick()");
				mEditor.putString("PREF_TIPO_AVVERSARIO", "Difficile");
				mEditor.commit();
				linearAvv0.setBackgroundResource(R.drawable.btn_default_holo_dark);
				linearAvv1.setBackgroundResource(R.drawable.btn_default_holo_dark);
				linearAvv2.setBackgroundResource(R.color.vsandroid_highlight);
				radioAvv0.setChecked(false);
				radioAvv1.setChecked(false);
				radioAvv2.setChecked(true);
			}
		});

    	((TextView)findViewById(R.id.tvPlay)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ScopaApplication.log(TAG, "tvPlay.onClick()");
				
				// Sets the shared game state on the application object before the game screen
				// starts, since TavoloGraficoActivity reads it from there.
				app.tipoPartita = ScopaApplication.GIOCA_VS_ANDROID;
				app.isServer = false;
				app.creaNuovoTavolo(null);
				app.controllerTavolo = new GestoreTavolo();
				app.controllerTavolo.setWebServerConnection(mWSC);
				// caricamento interstitial
				mAdManager.loadInterstitial();
				Intent intent = new Intent(ManageVsAndroidActivity.this, TavoloGraficoActivity.class);
				startActivityForResult(intent, SHOW_TAVOLO_GRAFICO);

			}
		});    	
    	
    	((LinearLayout)findViewById(R.id.layoutHelp)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ScopaApplication.log(TAG, "layoutHelp.onClick()");
				// Picks the help dialog by the visible page; any page other than 0 or 1 opens
				// nothing.
				switch (viewFlipper.getDisplayedChild()) {
				case 0:
					showDialog(DIALOG_VSANDROID_HELP1);
					break;
				case 1:
					showDialog(DIALOG_VSANDROID_HELP2);
					break;
					
				}    		
			}
		});

        
    }
    
    private void setupButtonsViewFlipper() {
    	ScopaApplication.log(TAG, "setupButtonsViewFlipper()");
    	((LinearLayout)findViewById(R.id.layoutNext1)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ScopaApplication.log(TAG, "imgNext1.onClick() - ONLINE");
				// Advances only from page 0, so repeated taps cannot push mFlipPage past the pages
				// that exist.
				if (viewFlipper.getDisplayedChild() == 0) {
					mFlipPage++;
					vfGotoLeft();
				}   	
			}
		});
        
        
    	((LinearLayout)findViewById(R.id.layoutPrevious2)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ScopaApplication.log(TAG, "layoutPrevious2.onClick() - CLASSIFICA");
				// Leaving a page other than 0 refreshes the server totals and the ranking.
				if (viewFlipper.getDisplayedChild() != 0) {
					new ReadStatTotaliTask().execute();
					loadClassifica();
				}
				// Going back only from page 1 keeps mFlipPage in step with the flipper,
				// decrementing it as the page changes.
				if (viewFlipper.getDisplayedChild() == 1) {
					mFlipPage--;
					vfGotoRight();
				}
				
			}
		});
        
    }
    
       
    /**
     * Builds the ranking URL from the base URL, the device id parameter and a numeric level code
     * taken from the stored level, then loads it. Anything other than Difficile or Medio maps to
     * the easy code. When offline, the "not available" page is shown and no request is made.
     */
    private void loadClassifica() {
    	String tipo_avversario = app.prefs.getString("PREF_TIPO_AVVERSARIO", "Medio");
		String url;
    	int avv_pos;
		if (!mWSC.mIsConnected) {wvClassifica.loadData(getWebPage(R.string.web_ranking_not_available), "text/html", "utf-8"); return;}
    	progressClassifica.setVisibility(View.VISIBLE);
		wvClassifica.loadData(getWebPage(R.string.web_loading), "text/html", "utf-8");
		// Pauses the calling thread for 350 ms after queuing the loading page; any exception is
		// ignored.
		try {Thread.sleep(350);} catch (Exception e) {}
    	if ("Difficile".equals(tipo_avversario)) {avv_pos = WebServerConnection.AVVERSARIO_DIFFICILE;}
    	else if ("Medio".equals(tipo_avversario)) {avv_pos = WebServerConnection.AVVERSARIO_MEDIO;}
    	else {avv_pos = WebServerConnection.AVVERSARIO_FACILE;}
    	url = mWSC.HTTP_BASE_URL + "_vs_android_classifica.php?" + mWSC.paramGet_MY_ANDROID_ID + "&avversario=" + avv_pos;
    	ScopaApplication.log(TAG, "loadClassifica() - " + url);
		wvClassifica.loadUrl(url);
    }
    
    private void vfGotoRight() {
    	// Animations are set before the page change, because the flipper applies whatever in/out
    	// animations it holds at that moment.
    	viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_right));
		viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_right_out));
		viewFlipper.showPrevious();
    }
    
    private void vfGotoLeft() {
    	viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_left));
    	viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_out));
    	viewFlipper.showNext();
    }
    
    
	
	// *** INIZIO CONNECTIVITY INTENTS ***
	private void setNetworkAvailability() {
		TextView si = (TextView) findViewById(R.id.tvSi);
		TextView no = (TextView) findViewById(R.id.tvNo);
		ImageView imgConn = (ImageView) findViewById(R.id.imgConnection);
		// The active label is drawn white on blue. The inactive one gets text the same color as
		// its background, so its word does not show.
		if (mWSC.checkNetwork()) {
			si.setBackgroundColor(Color.BLUE);
			si.setTextColor(Color.WHITE);
			no.setBackgroundColor(0xFF555555);
			no.setTextColor(0xFF555555);
		} else {
			si.setBackgroundColor(0xFF555555);
			si.setTextColor(0xFF555555);
			no.setBackgroundColor(0xFF999999);
			no.setTextColor(0xFF555555);
		}
		// The icon shows either Wi-Fi or a general web connection, depending on checkWifi.
		if (mWSC.checkWifi()) {
			imgConn.setImageResource(R.drawable.device_access_network_wifi);
		} else {
			imgConn.setImageResource(R.drawable.location_web_site);
		}
		
	}
    
    /**
     * Keeps mWSC.mIsConnected in step with system connectivity broadcasts. A no-connectivity extra
     * clears the flag first; a positive checkNetwork then sets it again, so the live check wins
     * when both apply.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			ScopaApplication.log(TAG, "BroadcastReceiver.onReceive()");
	        final String action = intent.getAction();
	        if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
	            if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, Boolean.FALSE)) {
	                ScopaApplication.log(TAG, "BroadcastReceiver.onReceive() - NO CONNECTIVITY");
	                if (mWSC.mIsConnected) {
	                	mWSC.mIsConnected = false;
	                }
	            } 
	            if (mWSC.checkNetwork()) {
	            	ScopaApplication.log(TAG, "BroadcastReceiver.onReceive() - YES CONNECTIVITY");
		    		if (!mWSC.mIsConnected) {
		    			mWSC.mIsConnected = true;
		    		}
		    	}
	            setNetworkAvailability();
	        }
		}
    	
    };
	// *** FINE CONNECTIVITY INTENTS ***
	
	@Override
	public Dialog onCreateDialog(int id) {
		ScopaApplication.log(TAG, "onCreateDialog()");
		
		AlertDialog.Builder builder;
		LayoutInflater inflater;
		View layout;
        
        // Legacy managed dialogs. The activity calls this once per id and keeps the dialog for
        // later showDialog calls; an unknown id returns null.
        switch (id) {
	        case DIALOG_VSANDROID_HELP1:
	        case DIALOG_VSANDROID_HELP2:
	        	inflater = LayoutInflater.from(this);
	        	// Both help ids share the same builder setup and differ only in the inflated
	        	// layout.
	        	switch (id) {
	        		case DIALOG_VSANDROID_HELP1:
	        			layout = inflater.inflate(R.layout.dialog_help_web1, null);
	        			break;
	        		
	        		case DIALOG_VSANDROID_HELP2:
	        			layout = inflater.inflate(R.layout.dialog_help_vsandroid2, null);
	        			break;
	        		
	        		default:
	        			layout = inflater.inflate(R.layout.dialog_help_vsandroid2, null);
	        	
	        	}
			    builder = new AlertDialog.Builder(this);
			    builder.setTitle(R.string.istruzioni);
			    builder.setView(layout);
			    builder.setIcon(android.R.drawable.ic_menu_help);
			    builder.setCancelable(false);
			    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						
					}
				});
			    AlertDialog alert = builder.create();
			    return alert;	
	        case DIALOG_AVV_DIFFICILE:
	        	builder = new AlertDialog.Builder(this);
				builder.setIcon(R.mipmap.ic_launcher);
				builder.setTitle(R.string.web_check_partite1);
				builder.setMessage(R.string.vsandroid_avv_difficile);
				builder.setCancelable(false);
				builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ScopaApplication.log(TAG, "DIALOG_AVV_DIFFICILE - onClick OK");
						dialog.dismiss();
						
					}
				});
				// The negative button opens a store listing through a market URI; if no app can
				// handle it, the exception is swallowed and nothing happens.
				builder.setNegativeButton(R.string.info_market_dialog4, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ScopaApplication.log(TAG, "DIALOG_AVV_DIFFICILE - onClick ACQUISTA");
						dialog.dismiss();
						try {
							// Start the Google Play market
							Intent marketIntent = new Intent(Intent.ACTION_VIEW);
							marketIntent.setData(Uri.parse("market://details?id=it.ixlera.android.briscola.paid"));
							startActivity(marketIntent);
						} catch (Exception ex) {}						
					}
				});
				alert = builder.create();
				return alert;
        }
        return null;
    }
	
	@Override
	public void onPrepareDialog(int id, Dialog dialog) {
		ScopaApplication.log(TAG, "onPrepareDialog()");
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		ScopaApplication.log(TAG, "--onStop()");
		// Matches the registration in onStart; skipping this would leave the receiver registered
		// after the activity stops.
		unregisterReceiver(mReceiver);
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ScopaApplication.log(TAG, "---onDestroy()");
        mAdManager.destroy();
	}	
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Saves the flipper page index so onCreate can restore it after recreation.
		savedInstanceState.putInt("mFlipPage", mFlipPage);
		super.onSaveInstanceState(savedInstanceState);
	}
	
	
	/**
	 * Fetches server-wide game and player totals as XML off the UI thread, parses six tags into
	 * strings, then writes the formatted values to the six total fields in onPostExecute on the UI
	 * thread.
	 */
	private class ReadStatTotaliTask extends AsyncTask<Void, Void, Void> {

		/**
		 * Built when the task is created, from the connection's base URL.
		 */
		private String page = mWSC.HTTP_BASE_URL + "_vs_android_get_stat_totali.php";

		private String strPartEasy, strPartMedium, strPartDifficult;
		private String strGiocEasy, strGiocMedium, strGiocDifficult;
		
		private Element element, docEle;
		private String value;		

		@Override
		protected Void doInBackground(Void... params) {
			String strXML;
			
			ScopaApplication.log(TAG, "ReadStatTotaliTask.doInBackground() - " + page);
			strXML = mWSC.executeHttpGet(page);
			
			Document doc = mWSC.XMLfromString(strXML);
			// When the response cannot be parsed, the fields stay null; format then turns null
			// into 0 in onPostExecute.
			if (doc == null) {return null;}

			this.docEle = doc.getDocumentElement();
			parseXmlElement();
			return null;
		}

		private String readTagValue(String tagName) throws Exception {
			// Takes the first element with the tag and its first child's text. A missing tag or
			// empty element throws NullPointerException, which readValue catches.
			this.element = (Element) this.docEle.getElementsByTagName(tagName).item(0);
			this.value = this.element.getFirstChild().getNodeValue();
			return this.value;
		}
		
		private String readValue(String tagName) {
			String s;
			try {s = readTagValue(tagName);
			} catch (Exception e) {
				// Any failure reading a tag yields "-", which format later shows as 0 because it
				// is not a number.
				s = "-";
			}
			return s;
		}
		
		private void parseXmlElement() {
			ScopaApplication.log(TAG, "ReadStatTotaliTask.parseXmlElement()");
			this.strPartEasy = readValue("p_easy");
			this.strPartMedium = readValue("p_medium");
			this.strPartDifficult = readValue("p_difficult");
			this.strGiocEasy = readValue("g_easy");
			this.strGiocMedium = readValue("g_medium");
			this.strGiocDifficult = readValue("g_difficult");
		}

		@Override
		protected void onPostExecute(Void param) {
			ScopaApplication.log(TAG, "ReadStatTotaliTask.onPostExecute()");
			
			tvPartiteEasy.setText(format(this.strPartEasy));
			tvPartiteMedium.setText(format(this.strPartMedium));
			tvPartiteDifficult.setText(format(this.strPartDifficult));
			tvGiocatoriEasy.setText(format(this.strGiocEasy));
			tvGiocatoriMedium.setText(format(this.strGiocMedium));
			tvGiocatoriDifficult.setText(format(this.strGiocDifficult));
			
		}
		
		/**
		 * Parses the string as an integer and prints it with locale grouping; a null or
		 * non-numeric input shows as 0. For example, "1234567" becomes 1,234,567 under an English
		 * locale or 1.234.567 under an Italian one.
		 */
		private String format(String s) {
			int i;
			try {i = Integer.valueOf(s);
			} catch (NumberFormatException E) {i = 0;}
			return String.format("%,d", i);
		}

	}
	
}
