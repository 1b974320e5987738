/*
 * Runs the online lobby of the card game: it logs in to a web server, lists remote opponents and
 * stored friends, pages a ranking shown in a WebView and starts matches. The StatoConnWeb field,
 * changed only under the activity's monitor, decides which actions are allowed. Outgoing requests
 * move it to SEARCHING or CONNECTING, an incoming request found by polling moves it to CONNECTED,
 * and an accepted game moves it to PLAYING. Network work runs in AsyncTask subclasses that update
 * the views on completion, while RemoteWebPlayer objects report connection events to mHandler,
 * which shows dialogs, changes state and opens TavoloGraficoActivity. After a game, a cancel or a
 * failure the state falls back to NONE, and avviaServerSocket starts a new round of polls.
 */
package it.ixlera.android.scopa.web;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.google.android.gms.ads.AdView;

import it.ixlera.android.scopa.AppSponsorActivity;
import it.ixlera.android.scopa.GestoreTavolo;
import it.ixlera.android.scopa.GlobalParam;
import it.ixlera.android.scopa.R;
import it.ixlera.android.scopa.ScopaApplication;
import it.ixlera.android.scopa.TavoloGraficoActivity;
import it.ixlera.android.scopa.ads.AdsConfig;
import it.ixlera.android.scopa.ads.MyAdManager;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ManageWebActivity extends Activity {
    public static String TAG = "ManageWebActivity";
    /**
     * Timing values copied from GlobalParam by setGlobalParam in onCreate. They are static, so
     * every instance of the activity sees the last copy made.
     */
    public static int CONVERT_WIFI;
    public static int WAIT_AVVIA_PARTITA;
    public static int DELAY_NEXT_LOGIN;
    public static int DELAY_NEXT_SEARCH_WIFI;
    public static int DELAY_NEXT_SEARCH_3G;
    public static int DELAY_NEXT_READ_MSG;
    public static int DELAY_CHECK_REQUEST_TO_PLAY;
    // DECLARE
    public static final int MAX_WAITING_TIME_AVV=30000;
    public static final int MAX_WAITING_TIME_GIO=10000;
    public static final int DELAY_HEART_BEAT = 5000;
    public static final int SOCKET_TIMEOUT = 10000;
    public static final int PORT_PING = 9128;
    public static final int PORT_PARTITA = 2303;
    // BLUETOOTH
    public static final int MESSAGE_WRITE = 4;
    public static final int MESSAGE_CONNECTION_FAILED = 1;
    public static final int MESSAGE_CONNECTION_ESTABLISHED = 2;
    public static final int MESSAGE_CONNECTION_LOST = 3;
    public static final int MESSAGE_DEVICE_NAME = 5;
    // BLUETOOTH SOCKET
	public static final int MESSAGE_RICHIEDI_NUOVA_PARTITA = 6;
    public static final int MESSAGE_NUOVA_PARTITA = 7;
    public static final int MESSAGE_NUOVA_PARTITA_SI = 8;
    public static final int MESSAGE_NUOVA_PARTITA_NO = 9;
    // WEB
    public static final int MESSAGE_SEARCH_FALLITA = 10;
    public static final int MESSAGE_SEARCH_OK = 11;
    public static final int MESSAGE_CHECK_PARTITE_FALLITO = 12;
    public static final int MESSAGE_DIALOG_CONN_INCORSO = 13;
    public static final int MESSAGE_WIFI_SI = 15;
    public static final int MESSAGE_WIFI_NO = 16;
    // AMICI
    public static final int AMICO_DELETE = 200;
    public static final int AMICO_RICHIEDI_CONNESSIONE = 201;
    public static final int AMICO_INVIA_MESSAGGIO = 202;
    // DIALOG
    private static final int DIALOG_NUOVA_PARTITA = 0;
    private static final int DIALOG_WEB_HELP1 = 1;
    private static final int DIALOG_WEB_HELP2 = 2;
    private static final int DIALOG_WEB_HELP3 = 3;
    private static final int DIALOG_DELETE_AMICO = 4;
    private static final int DIALOG_CHECK_PARTITE = 5;
    private static final int DIALOG_DIRECT_MATCH = 6;
    private static final int DIALOG_BETA_VERSION = 7;
    private static final int DIALOG_MSG = 8;
    private static final int DIALOG_INVIA_MESSAGGIO = 9;
    // ACTIVITY INTENT
    private static final int SHOW_TAVOLO_GRAFICO = 1;
	// PREFERENCES
	public static final String PREF_MY_WEB_COUNTRY = "MY_WEB_COUNTRY";
	public static final String PREF_MY_WEB_RANKING = "MY_WEB_RANKING";
	public static final String PREF_MY_WEB_PTI = "MY_WEB_PTI";
	public static final String PREF_MY_WEB_STAT = "MY_WEB_STAT";
	public static final String PREF_MY_WEB_NUM_PARTITE = "MY_WEB_NUM_PARTITE";
	public static final String PREF_MY_WEB_VITTORIE = "MY_WEB_VITTORIE";
	public static final String PREF_MY_WEB_PAREGGI = "MY_WEB_PAREGGI";
	public static final String PREF_MY_WEB_SCONFITTE = "MY_WEB_SCONFITTE";
	public static final String PREF_MY_WEB_INTERRUZIONI = "MY_WEB_INTERRUZIONI";
	// VARIABLES
	protected ScopaApplication app;
	private WebServerConnection mWSC;
	private SharedPreferences.Editor mEditor;
	/**
	 * Opponent of the current or pending match. Replace it only through setActiveRWP, so that the
	 * previous opponent's threads get cancelled.
	 */
	protected RemoteWebPlayer activeRWP;
	/**
	 * True between onStart and onStop. mHandler drops every message while it is false.
	 */
	private boolean isActive = false;
	private String mToastText;
	/**
	 * Android id carried by the last AMICO_DELETE message, kept until the delete dialog's Yes
	 * button uses it.
	 */
	private String mAmicoDaCancellare;
	/**
	 * Friend chosen for DIALOG_INVIA_MESSAGGIO. It is read when the dialog title is prepared and
	 * again when the text is sent.
	 */
	private RemoteWebPlayer mAmicoMessaggio;
	/**
	 * Message shown by DIALOG_MSG. A click on the message icon fills it from the first database
	 * row, and the object is reused across clicks.
	 */
	MessaggioData mMessaggio;
	// ASYNC TASKS
	private SearchRandomPlayerTask mSearchRandomPlayerTask;	
	private ReadListAvversariTask mReadListAvversariTask;
	private ReadListAmiciFromDBTask mReadListAmiciFromDBTask;
	private ReadAmiciDataTask mReadAmiciDataTask;
	// UI
	private ProgressDialog dialogConnecting;
	ProgressBar progressAvversari;
	ProgressBar progressAmici;
	ProgressBar progressClassifica;
	ImageView imgRefreshAvversari;
	ImageView imgRefreshAmici;
	ImageView imgMyCountry;
	ImageView imgMyMessaggi;
	TextView tvElenco;
	ListView listGiocatori;
	TextView tvNumGiocatoriTot;
	TextView tvNumPartiteTot;
	TextView tvNumPartite;
	TextView tvNumDisponibili;
	TextView tvElencoAmici;
	ListView listAmici;
	TextView tvNumAmici;
	TextView tvMyName;
	TextView tvMyRanking;
	TextView tvMyPti;
	TextView tvMyStat;
	TextView tvNumPartiteMie;
	TextView tvMyVittorie;
	TextView tvMyPareggi;
    TextView tvMySconfitte;
    TextView tvMyInterruzioni;
    private ViewFlipper viewFlipper;
    private ArrayList<RemoteWebPlayer> mAvversariList;
    private AvversariAdapter mAvversariListAdapter;
    private ArrayList<RemoteWebPlayer> mAmiciList;
    private AmiciAdapter mAmiciAdapter;
    // WEBVIEW
    private WebView wvClassifica;
    /**
     * Rows per ranking page. The offset sent to the server is (page - 1) times this value.
     */
    private final int mClassificaSize = 20;
    /**
     * Current ranking page, counted from 1 and saved across recreation in onSaveInstanceState.
     */
    private int mClassificaPage = 1;
    /**
     * Highest page the next button may reach. It stays 1 until ReadStatTotaliTask reads the player
     * total.
     */
    private int mClassificaMaxPage = 1;
	// ADS
	private MyAdManager mAdManager;
    // -------- Variabili di stato --------
    public static final String EMPTY_PTI = "-";
    public static final String EMPTY_STAT = "-";
    public static final String EMPTY_POSIZIONE = "--.";
    /**
     * The code sets LISTEN on the first poll, SEARCHING while a random search runs, CONNECTING
     * when this side asks an opponent, CONNECTED when an incoming request is taken, and PLAYING
     * when the game screen opens.
     */
    public enum StatoConnWeb { STATE_NONE, STATE_LISTEN, STATE_SEARCHING, STATE_CONNECTING, STATE_CONNECTED, STATE_PLAYING }
    /**
     * Read on both the UI thread and background threads; changed only through the synchronized
     * setState.
     */
    private StatoConnWeb mState;
    /**
     * Index of the ViewFlipper child shown: 0 is the ranking, 1 the online opponents and 2 the
     * friends. It starts at 1 and is saved across recreation.
     */
    private int mFlipPage = 1;
    // constructor
    public ManageWebActivity() {
	}

	/**
	 * Inserts three fixed sample friends into the local database through app.db, each with a rank,
	 * points, statistic and country. An SQLException is only logged, and any rows inserted before
	 * it stay.
	 */
	private void creaTestDB() {
		ScopaApplication.log(TAG, "creaTestDB()");
		RemoteWebPlayer giocatore = new RemoteWebPlayer(mHandler);
		giocatore.mRemoteAndroidId = "Android2";
		giocatore.nome = "Test Amico UNO";
		giocatore.mRemoteBTName = "BT1";
		giocatore.mRemoteRanking = "7.";
		giocatore.mRemoteRankingInt = 7;
		giocatore.mRemotePti = "24";
		giocatore.mRemotePtiInt = 24;
		giocatore.mRemoteStat = "(12/1/8/0)";
		giocatore.mRemoteCountryCode = "es";
		RemoteWebPlayer giocatore2 = new RemoteWebPlayer(mHandler);
		giocatore2.mRemoteAndroidId = "id2";
		giocatore2.nome = "Test Amico DUE";
		giocatore2.mRemoteBTName = "BT2";
		giocatore2.mRemoteRanking = "5.";
		giocatore2.mRemoteRankingInt = 5;
		giocatore2.mRemotePti = "133";
		giocatore2.mRemotePtiInt = 133;
		giocatore2.mRemoteStat = "(215/10/88/4)";
		giocatore2.mRemoteCountryCode = "us";
		RemoteWebPlayer giocatore3 = new RemoteWebPlayer(mHandler);
		giocatore3.mRemoteAndroidId = "id3";
		giocatore3.nome = "Test Amico TRE";
		giocatore3.mRemoteBTName = "BT3";
		giocatore3.mRemoteRanking = "124.";
		giocatore3.mRemoteRankingInt = 124;
		giocatore3.mRemotePti = "2";
		giocatore3.mRemotePtiInt = 2;
		giocatore3.mRemoteStat = "(3/1/1/0)";
		giocatore3.mRemoteCountryCode = "it";
		try {
			app.db.open();
			app.db.insertAmico(giocatore);
			app.db.insertAmico(giocatore2);
			app.db.insertAmico(giocatore3);
			app.db.close();
		} catch (SQLException e) {
			ScopaApplication.log(TAG, "creaTestDB() - SQLException");
		}
	}
	
    /**
     * Gives the refresh button its enabled look. The padding reset is needed because setting a
     * background drawable can apply that drawable's own padding to the view.
     */
    private void activateImgRefresh(ImageView imageView) {
    	imageView.setBackgroundResource(R.drawable.bottone_home_selector);
    	imageView.setPadding(0, 0, 0, 0);
	}

    /**
     * Grey look used while a task on the same list runs. Only the drawable changes, so clicks
     * still reach the listener.
     */
    private void deactivateImgRefresh(ImageView imageView) {
    	imageView.setBackgroundResource(R.drawable.bottone_home_disabled);
    	imageView.setPadding(0, 0, 0, 0);
	}

	/**
	 * Copies the server-tunable values from the GlobalParam singleton into the static fields. It
	 * runs only in onCreate, so values that ReadGlobalParamTask stores later take effect at the
	 * next onCreate.
	 */
	private void setGlobalParam() {
		ScopaApplication.log(TAG, "setGlobalParam()");
    	GlobalParam param = GlobalParam.getInstance();
    	CONVERT_WIFI = param.getInt(GlobalParam.GBL_INT_CONVERT_WIFI);
    	WAIT_AVVIA_PARTITA =param.getInt(GlobalParam.GBL_INT_WAIT_AVVIA_PARTITA);
		DELAY_NEXT_LOGIN = param.getInt(GlobalParam.GBL_INT_DELAY_NEXT_LOGIN);
		DELAY_NEXT_SEARCH_WIFI =  param.getInt(GlobalParam.GBL_INT_DELAY_NEXT_SEARCH_WIFI);
		DELAY_NEXT_SEARCH_3G = param.getInt(GlobalParam.GBL_INT_DELAY_NEXT_SEARCH_3G);
		DELAY_NEXT_READ_MSG = param.getInt(GlobalParam.GBL_INT_DELAY_NEXT_READ_MSG);
		DELAY_CHECK_REQUEST_TO_PLAY = param.getInt(GlobalParam.GBL_INT_DELAY_CHECK_REQUEST_TO_PLAY);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		ScopaApplication.log(TAG, "+++onCreate()");
		setContentView(R.layout.web_list);
        app = ScopaApplication.getInstance();
        // Must run before any polling or search, because those read the static delays set here.
        setGlobalParam();
		// Other code reads mWSC's connectivity flag, names and base URL, so it must exist before
		// the UI and any task.
		mWSC = new WebServerConnection(this);
		mEditor = app.prefs.edit();
		setState(StatoConnWeb.STATE_NONE);
        // carica stato
        if (savedInstanceState != null) {
            mFlipPage = savedInstanceState.getInt("mFlipPage");
			mClassificaPage = savedInstanceState.getInt("mClassificaPage");
        }
        // The views must be found before setupListView and the button setup attach adapters and
        // listeners to them.
        inizializzaUI();
        setupListView();
        setupButtons();
        setupButtonsViewFlipper();
		setupButtonsClassifica();
		// Removing first means only one login stays pending, even if doLogin was already queued.
		mHandler.removeCallbacks(doLogin);
		mHandler.post(doLogin);
		// A fresh start shows only the not-available page; after recreation the saved ranking page
		// is loaded again.
		if (savedInstanceState == null) {
			wvClassifica.loadData(getWebPage(R.string.web_ranking_not_available),
					"text/html", "utf-8");
		} else {
			loadClassifica();
		}
		// These four calls need a network, so offline they are skipped. The connectivity receiver
		// later queues login and stats, but not these calls.
		if (mWSC.mIsConnected) {
			new ReadMessaggiTask().execute();
			new ReadGlobalParamTask().execute();
			// aggiorna configurazione ads
			mWSC.getAdsConfig();
			mWSC.getAvatar();
		}
		// ADS
		mAdManager = new MyAdManager(this);
		mAdManager.setView((AdView) findViewById(R.id.adBottom));
		// Banner
		double value = Math.random();
		if (value < app.adsConfig.hashAdsPercentage.get(AdsConfig.MANAGEWEB_BANNER).floatValue()) {
			mAdManager.showBanner();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		ScopaApplication.log(TAG, "onActivityResult()");
		// Only the game screen is started for a result here, so only its code is handled.
		switch (requestCode) {
			case SHOW_TAVOLO_GRAFICO:
				if (resultCode == Activity.RESULT_OK) {
					// La partita è terminata correttamente
					ScopaApplication.log(TAG, "onActivityResult() - RESULT_OK");
					// Ads after a game appear only when the game returned RESULT_OK and tipoApp is
					// 1.
					if (app.tipoApp == 1) {
						showAds();
					}
				}
				// Whatever the result, the lobby goes back to NONE and starts a new polling round,
				// so new requests can arrive.
				setState(StatoConnWeb.STATE_NONE);
				avviaServerSocket();
				if (dialogConnecting != null) {
					dialogConnecting.dismiss();
				}
				// Carica i dati
				new SendLoginTask(mWSC.getLoginParams()).execute();
				break;
		}
	}

	/**
	 * Picks one of three outcomes from a single random number by walking cumulative ranges. With
	 * interstitial, sponsor and no-ad chances of 0.3, 0.2 and 0.1, a value of 0.45 fails the first
	 * test, becomes 0.15 and opens the sponsor screen. A value of 0.65 becomes 0.35 and then 0.15,
	 * and matches none. The result says whether an outcome was taken; the no-ad outcome also
	 * returns true.
	 */
	private boolean showAds() {
		ScopaApplication.log(TAG, "showAds()");
		boolean isShowed = false;
		double staticChance = app.adsConfig.hashAdsPercentage.get(AdsConfig.FINE_WEB_INTERST);
		double sponsorChance = app.adsConfig.hashAdsPercentage.get(AdsConfig.FINE_WEB_SPONSOR);
		double noAdChance = app.adsConfig.hashAdsPercentage.get(AdsConfig.FINE_WEB_DONAZ);
		double value = Math.random();
		if (value < staticChance) {
			// Interstitial
			isShowed = mAdManager.showInterstitial();
		} else {
			// Subtracting moves value so that the next test covers the following range.
			value -= staticChance;
			if (value < sponsorChance) {
				// App sponsor
				startActivity(new Intent(this, AppSponsorActivity.class));
				isShowed = true;
			} else {
				value -= sponsorChance;
				if (value < noAdChance) {
					// No ads
					isShowed = true;
				}
			}
		}
		return isShowed;
	}

	@Override
    protected void onStart() {
        super.onStart();
		ScopaApplication.log(TAG, "++onStart()");
		isActive = true;
        // Returning from a game, the state is still PLAYING here. onActivityResult, which Android
        // calls before onResume, resets it and restarts polling instead.
        if (mState == StatoConnWeb.STATE_NONE) {
            avviaServerSocket();
        }
        setNetworkAvailability();
		// One immediate read of the online counts; ReadStatOnlineTask does not schedule itself
		// again.
		mHandler.removeCallbacks(doReadStatOnline);
		mHandler.post(doReadStatOnline);
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		// Registered here and unregistered in onStop, so connectivity changes are seen only while
		// the activity is started.
		registerReceiver(mReceiver, filter);
		if (mAdManager != null) {
			mAdManager.loadInterstitial();
		}
    }

	@Override
	protected void onResume() {
		super.onResume();
		ScopaApplication.log(TAG, "+onResume()");
		if (mAdManager != null) {
			mAdManager.resume();
		}
	}

    @Override
	protected void onPause() {
		super.onPause();
		ScopaApplication.log(TAG, "-onPause()");
		mAdManager.pause();
	}

    // Oggetti
    private synchronized void setState(StatoConnWeb state) {
    	ScopaApplication.log(TAG, "setState() " + mState + " -> " + state);
        mState = state;
    }
 
	/**
	 * Cancels the previous opponent's threads only when a different object replaces it. Passing
	 * the player that is already active keeps its connection.
	 */
	private synchronized void setActiveRWP(RemoteWebPlayer rwp) {
    	if(activeRWP != null && !activeRWP.equals(rwp)) {
    		activeRWP.cancelThreads();
    		activeRWP = null;
    	}
    	activeRWP = rwp;
    }
 
    // GESTIONE THREAD SULLE CONNESSIONI WEB
    public synchronized void avviaServerSocket() {
		ScopaApplication.log(TAG, "avviaServerSocket()");
		// Interrompi eventuali thread in esecuzione
    	interrompiThread();
		// Ripeti controllo
		mHandler.removeCallbacks(doCheckRequestToPlay);
		mHandler.postDelayed(doCheckRequestToPlay, 0);
		mHandler.postDelayed(doCheckRequestToPlay, DELAY_CHECK_REQUEST_TO_PLAY*1);
  		mHandler.postDelayed(doCheckRequestToPlay, DELAY_CHECK_REQUEST_TO_PLAY*2);
  		mHandler.postDelayed(doCheckRequestToPlay, DELAY_CHECK_REQUEST_TO_PLAY*3);
  		mHandler.postDelayed(doCheckRequestToPlay, DELAY_CHECK_REQUEST_TO_PLAY*4);
		mHandler.postDelayed(doCheckRequestToPlay, DELAY_CHECK_REQUEST_TO_PLAY*5);
		mHandler.postDelayed(doCheckRequestToPlay, DELAY_CHECK_REQUEST_TO_PLAY*6);
		mHandler.postDelayed(doCheckRequestToPlay, DELAY_CHECK_REQUEST_TO_PLAY*7);
		mHandler.postDelayed(doCheckRequestToPlay, DELAY_CHECK_REQUEST_TO_PLAY*8);
		mHandler.postDelayed(doCheckRequestToPlay, DELAY_CHECK_REQUEST_TO_PLAY*9);
    }

    /**
     * Keeps activeRWP while a connection is being made or used (CONNECTING, CONNECTED or PLAYING)
     * and cancels it in any other state. It also withdraws the request to play on the server,
     * cancels the threads of every listed opponent except activeRWP, drops queued polls and closes
     * the progress dialog. Callers that need polling again must call avviaServerSocket afterwards.
     */
    private synchronized void interrompiThread(){
		ScopaApplication.log(TAG, "interrompiThread()");
		// Interrompi tutti i thread correnti
    	 if (mState != StatoConnWeb.STATE_PLAYING && mState != StatoConnWeb.STATE_CONNECTED && mState != StatoConnWeb.STATE_CONNECTING && activeRWP != null) {
    		activeRWP.cancelThreads();
    		activeRWP = null;
    	}
    	mWSC.sendRemoveRequestToPlay();
    	// The comparison is by reference, so the chosen opponent keeps its threads even though it
    	// is also in the list.
    	for(RemoteWebPlayer giocatore : mAvversariList) {
    		if(giocatore != activeRWP) {
    			giocatore.cancelThreads();
    		}
    	}
		mHandler.removeCallbacks(doCheckRequestToPlay);
		// Chiudi eventuali dialog
		if(dialogConnecting != null) dialogConnecting.dismiss();
    }

	/**
	 * Drops the queued login and stats runnables and cancels the four tracked tasks with
	 * interruption. Tasks started without a stored handle, such as login, stats, messages and
	 * polls, are not cancelled here.
	 */
	public synchronized void interrompiTask(){
		ScopaApplication.log(TAG, "interrompiTask()");
		// Interrompi tutti i task correnti
		mHandler.removeCallbacks(doLogin);
		mHandler.removeCallbacks(doReadStatOnline);
    	if (mSearchRandomPlayerTask != null) {
    		mSearchRandomPlayerTask.cancel(true);
    		mSearchRandomPlayerTask = null;
    	}
		if (mReadListAvversariTask != null) {
			mReadListAvversariTask.cancel(true);
			mReadListAvversariTask = null;
		}
		if (mReadListAmiciFromDBTask != null) {
			mReadListAmiciFromDBTask.cancel(true);
			mReadListAmiciFromDBTask = null;
		}
		if (mReadAmiciDataTask != null) {
			mReadAmiciDataTask.cancel(true);
			mReadAmiciDataTask = null;
		}
	}

    public synchronized void richiediConnessione(RemoteWebPlayer giocatore) {
		ScopaApplication.log(TAG, "richiediConnessione() - " + giocatore);
		// Verifica lo stato/esegui
    	if (mState != StatoConnWeb.STATE_NONE && mState != StatoConnWeb.STATE_LISTEN && mState != StatoConnWeb.STATE_SEARCHING) { return; }
    	// Controlla connettività
		if (!mWSC.mIsConnected) {
			mToastText = app.res.getString(R.string.web_non_disponibile);
			Toast.makeText(getApplicationContext(), mToastText, Toast.LENGTH_SHORT).show();
			return;
		}
		// Esegui
    	setState(StatoConnWeb.STATE_CONNECTING);
		setActiveRWP(giocatore);
    	// cancel(false) does not interrupt the search thread. It stops at its next isCancelled
    	// check, and onCancelled then stops the other players it asked.
    	if (mSearchRandomPlayerTask != null) {
    		mSearchRandomPlayerTask.cancel(false);
    	}
    	// Interrompi eventuali thread in esecuzione
    	interrompiThread();
    	interrompiTask();
		// Visualizza Dialog
    	String dialogText = app.res.getString(R.string.bt_conn_incorso1) + " " + activeRWP.nome + " " + app.res.getString(R.string.bt_conn_incorso2);
    	if (dialogConnecting != null) {
    		dialogConnecting.dismiss();
    	}
    	// Cancelling the dialog with back withdraws the request, stops a search and returns to
    	// NONE with a new polling round.
    	dialogConnecting = ProgressDialog.show(this, "", dialogText, true, true, 
    			new DialogInterface.OnCancelListener() {
    				@Override
    				public void onCancel(DialogInterface dialog) {
        				ScopaApplication.log(TAG, "dialogConnecting.onCancel()");
    					mWSC.sendRemoveRequestToPlay();
    					if (mSearchRandomPlayerTask != null) {
    			    		mSearchRandomPlayerTask.cancel(false);
    			    	}
    					setState(StatoConnWeb.STATE_NONE);
    			        // Riavvia server socket
    					avviaServerSocket();
    				}
    			});
		// Avvia gestore del tavolo di gioco
		// crea nuovo tavolo
		app.vittorieWebgiocatore = 0;
		app.vittorieWebavversario = 0;
		app.creaNuovoTavolo(activeRWP);
		// The previous controller is cancelled before it is replaced, so it does not keep running
		// beside the new one.
		if (app.controllerTavolo != null) {
			app.controllerTavolo.cancel();
			app.controllerTavolo = null;
		}
		app.isServer = false;
		app.controllerTavolo = new GestoreTavolo();
		app.controllerTavolo.setWebServerConnection(mWSC);
		app.controllerTavolo.avvia(app.tavolo);
		activeRWP.setHandlerTavolo(app.controllerTavolo.mHandler);
		// richiedi connessione
		activeRWP.richiediConnessione(mWSC);
    }

    // USER INTERFACE
    public void inizializzaUI() {
		// Finds every view and fills it from cached preferences or placeholders. Counters that
		// depend on the network start as '-' until their tasks answer.
		View layoutSfondo = findViewById(R.id.layoutSfondoWeb);
    	app.setSfondoView(layoutSfondo);
        // DATI PERSONALI
        tvMyName = (TextView) findViewById(R.id.tvMyName);
        tvMyName.setText(mWSC.MY_NAME);
        TextView tvMyBTName = (TextView) findViewById(R.id.tvMyBTName);
        tvMyBTName.setText(mWSC.MY_BT_NAME);
        // Rank, points, country and counters come from the last ReadMyDataTask; on a first run the
        // defaults show placeholders.
        String ranking = app.prefs.getString(PREF_MY_WEB_RANKING, EMPTY_POSIZIONE);
        tvMyRanking = (TextView) findViewById(R.id.tvMyRanking);
        tvMyRanking.setText(ranking);
        String pti = app.prefs.getString(PREF_MY_WEB_PTI, EMPTY_PTI);
        tvMyPti = (TextView) findViewById(R.id.tvMyPti);
        tvMyPti.setText(pti);
        String countryCode = app.prefs.getString(PREF_MY_WEB_COUNTRY, "");
        imgMyCountry = (ImageView) findViewById(R.id.imgMyCountry);
        imgMyCountry.setImageDrawable(getFlag(countryCode));
        // STAT
        String stat = app.prefs.getString(PREF_MY_WEB_STAT, "(-/-/-/-)");
        tvMyStat = (TextView) findViewById(R.id.tvMyStat);
		tvMyStat.setText(stat);
		// The combined statistic string is kept up to date but not shown; the separate counters
		// are displayed instead.
		tvMyStat.setVisibility(View.GONE);
        String numPartiteMie = app.prefs.getString(PREF_MY_WEB_NUM_PARTITE, "-");
        tvNumPartiteMie = (TextView) findViewById(R.id.tvNumPartiteMie);
		tvNumPartiteMie.setText(numPartiteMie);
		String vittorieMie = app.prefs.getString(PREF_MY_WEB_VITTORIE, "-");
		tvMyVittorie = (TextView) findViewById(R.id.tvMyVittorie);
		tvMyVittorie.setText(vittorieMie);
		String pareggiMie = app.prefs.getString(PREF_MY_WEB_PAREGGI, "-");
		tvMyPareggi = (TextView) findViewById(R.id.tvMyPareggi);
		tvMyPareggi.setText(pareggiMie);
		String sconfitteMie = app.prefs.getString(PREF_MY_WEB_SCONFITTE, "-");
		tvMySconfitte = (TextView) findViewById(R.id.tvMySconfitte);
		tvMySconfitte.setText(sconfitteMie);		
		String interruzioniMie = app.prefs.getString(PREF_MY_WEB_INTERRUZIONI, "-");
		tvMyInterruzioni = (TextView) findViewById(R.id.tvMyInterruzioni);
		tvMyInterruzioni.setText(interruzioniMie);
		imgMyMessaggi = (ImageView) findViewById(R.id.imgMyMessaggi);
		imgMyMessaggi.setVisibility(View.GONE);
		// The message icon appears only if the local database holds at least one message.
		checkMessaggi();
		// Internet
        tvNumPartiteTot = (TextView) findViewById(R.id.tvNumPartiteTot);
        tvNumPartiteTot.setText("-");
        tvNumGiocatoriTot = (TextView) findViewById(R.id.tvNumGiocatoriTot);
        tvNumGiocatoriTot.setText("-");
        tvNumPartite = (TextView) findViewById(R.id.tvNumPartite);
    	tvNumPartite.setText("-");
    	tvNumDisponibili = (TextView) findViewById(R.id.tvNumDisponibili);
    	tvNumDisponibili.setText("-");
		tvNumAmici = (TextView) findViewById(R.id.tvNumAmici);
		tvNumAmici.setText("-");
    	// LISTA AVVERSARI
		tvElenco = (TextView) findViewById(R.id.tvElenco);
    	tvElenco.setVisibility(View.INVISIBLE);
    	tvElencoAmici = (TextView) findViewById(R.id.tvElencoAmici);
		tvElencoAmici.setVisibility(View.INVISIBLE);
		listGiocatori = (ListView) findViewById(R.id.listGiocatoriWeb);
		listAmici = (ListView) findViewById(R.id.listAmiciWeb);
    	imgRefreshAvversari = (ImageView) findViewById(R.id.imgRefreshAvversari);
		activateImgRefresh(imgRefreshAvversari);
		progressAvversari = (ProgressBar) findViewById(R.id.progressAvversari);
		progressAvversari.setVisibility(View.INVISIBLE);
		imgRefreshAmici = (ImageView) findViewById(R.id.imgRefreshAmici);
		activateImgRefresh(imgRefreshAmici);
		progressAmici = (ProgressBar) findViewById(R.id.progressAmici);
		progressAmici.setVisibility(View.GONE);
		progressClassifica = (ProgressBar) findViewById(R.id.progressClassifica);
		progressClassifica.setVisibility(View.INVISIBLE);
		// VIEW FLIPPER
		viewFlipper = (ViewFlipper) findViewById(R.id.viewFlipper);
		// Restores the saved flipper page. Only pages 1 and 2 have a refresh button, and only the
		// shown page's button is made visible.
		viewFlipper.setDisplayedChild(mFlipPage);
    	imgRefreshAvversari.setVisibility(View.GONE);
    	imgRefreshAmici.setVisibility(View.GONE);
    	if (mFlipPage == 1) {imgRefreshAvversari.setVisibility(View.VISIBLE);}
    	if (mFlipPage == 2) {imgRefreshAmici.setVisibility(View.VISIBLE);}
    	// WEBVIEW CLASSIFICA
    	wvClassifica = (WebView) findViewById(R.id.wvClassifica);
    	// Only the server ranking loads from an http URL. Placeholder pages set with loadData do
    	// not, so the spinner stays until the real page finishes.
    	wvClassifica.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
    			ScopaApplication.log(TAG, "wvClassifica.onPageFinished() - URL: " + url);
    			if (url.startsWith("http")) {
    				progressClassifica.setVisibility(View.INVISIBLE);
    			}
            }
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
    			ScopaApplication.log(TAG, "wvClassifica.onReceivedError() - Url:" + failingUrl + " Desc:" + description);
    			// On any load error the WebView shows the not-available page instead of the
    			// browser's error page.
    			view.loadData(getWebPage(R.string.web_ranking_not_available), "text/html", "utf-8");
            }
        });
    }

	/**
	 * Wraps a string resource in the same black page that getWebPage(String) builds.
	 */
	private String getWebPage(int resId) {
		return getWebPage(app.res.getString(resId));
	}
	/**
	 * Builds a minimal page for loadData, with white text on black and a viewport sized to the
	 * device.
	 */
	private String getWebPage(String msg) {
		return "<html><head><meta name='viewport' content='target-densitydpi=high-dpi, width=device-width, height=device-height'></head>" +
				"<body bgcolor='#000000' text='#FFFFFF'>" + msg + "</body></html>";
	}

	/**
	 * Looks up a drawable whose name equals the country code. When no drawable matches,
	 * getIdentifier returns 0, getDrawable throws NotFoundException and the generic noflag image
	 * is used instead.
	 */
	public Drawable getFlag(String countryCode) {
        Drawable drawable;
        try {
            int resId = app.res.getIdentifier(countryCode, "drawable", app.getPackageName());
            drawable = app.res.getDrawable(resId);
        } catch (Resources.NotFoundException e) {
            drawable = app.res.getDrawable(R.drawable.noflag);
        }
        return drawable;
    }

    /**
     * Both adapters wrap the lists directly. Every change to mAvversariList or mAmiciList must
     * therefore be followed by notifyDataSetChanged on the main thread.
     */
    private void setupListView() {
		ScopaApplication.log(TAG, "setupListView()");
		mAvversariList = new ArrayList<RemoteWebPlayer>();
		mAvversariListAdapter = new AvversariAdapter(this, R.layout.web_row, R.id.tvName, mAvversariList);
		listGiocatori.setAdapter(mAvversariListAdapter);
		listGiocatori.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Tapping an opponent stops the refresh spinner and asks that player for a match;
				// richiediConnessione ignores the tap unless the state allows it.
				ScopaApplication.log(TAG, "listGiocatori.onItemClick()");
				progressAvversari.setVisibility(View.INVISIBLE);
				activateImgRefresh(imgRefreshAvversari);
				richiediConnessione(mAvversariList.get(position));
			}			
		});
		mAmiciList = new ArrayList<RemoteWebPlayer>();
		// The friends adapter receives mHandler, which handles the AMICO_ codes.
		mAmiciAdapter = new AmiciAdapter(this, mHandler, R.layout.web_row_amici ,R.id.tvNameAmico, mAmiciList);
		listAmici.setAdapter(mAmiciAdapter);
	}

    private void setupButtons() {
		ScopaApplication.log(TAG, "setupButtons()");
		// REFRESH
		imgRefreshAvversari.setOnClickListener(new View.OnClickListener() {
        	@Override
			public void onClick(View v) {
        		// Reloads the opponents and reads the counts 1.5 s later. It then schedules four
        		// polls, one now and three at 1 to 3 times the check delay, fewer than the ten of
        		// avviaServerSocket.
        		ScopaApplication.log(TAG, "imgRefreshAvversari.onClick()");
				loadListAvversari();
				mHandler.removeCallbacks(doReadStatOnline);
				mHandler.postDelayed(doReadStatOnline, 1500);
				mHandler.removeCallbacks(doCheckRequestToPlay);
				mHandler.postDelayed(doCheckRequestToPlay, 0);
				mHandler.postDelayed(doCheckRequestToPlay, DELAY_CHECK_REQUEST_TO_PLAY*1);
				mHandler.postDelayed(doCheckRequestToPlay, DELAY_CHECK_REQUEST_TO_PLAY*2);
				mHandler.postDelayed(doCheckRequestToPlay, DELAY_CHECK_REQUEST_TO_PLAY*3);
			}       	
        });
		imgRefreshAmici.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ScopaApplication.log(TAG, "imgRefreshAmici.onClick()");
				updateDataAmici();
			}
		});
        // RANDOM
		((TextView) findViewById(R.id.tvRandomButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				ScopaApplication.log(TAG, "tvRandomButton.onClick()");
                // With no opponents listed, a tap only loads the list, so a second tap is needed
                // to start a search.
                if(mAvversariList.isEmpty()) {
                	tvElenco.setVisibility(View.VISIBLE);
					loadListAvversari();
					return;
                }
            	// A random search starts only from NONE or LISTEN, never while another search or a
            	// connection is under way.
            	if (mState != StatoConnWeb.STATE_NONE && mState != StatoConnWeb.STATE_LISTEN) { return; }
        		// Controlla connettività
        		if (!mWSC.mIsConnected) {
        			mToastText = app.res.getString(R.string.web_non_disponibile);
        			Toast.makeText(getApplicationContext(), mToastText, Toast.LENGTH_SHORT).show();
        			return;
        		}
        		// Esegui
        		interrompiTask();
            	// Visualizza Dialog
            	if (dialogConnecting != null) {
            		dialogConnecting.dismiss();
            	}
            	dialogConnecting = ProgressDialog.show(ManageWebActivity.this, "", app.res.getString(R.string.web_search_in_progress), true, true, 
            			new DialogInterface.OnCancelListener() {
            				@Override
            				public void onCancel(DialogInterface dialog) {
    	        				ScopaApplication.log(TAG, "dialogConnecting.onCancel()");
            					mWSC.sendRemoveRequestToPlay();
            					if (mSearchRandomPlayerTask != null) {
            			    		mSearchRandomPlayerTask.cancel(false);
            			    	}
            					setState(StatoConnWeb.STATE_NONE);
            					avviaServerSocket();
            				}
            			});
        		// Ricerca avversario random
            	setState(StatoConnWeb.STATE_SEARCHING);
            	mSearchRandomPlayerTask = new SearchRandomPlayerTask();
            	mSearchRandomPlayerTask.execute();
            }
        });
		// HELP
		((LinearLayout) findViewById(R.id.layoutHelp)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ScopaApplication.log(TAG, "layoutHelp.onClick()");
				// The help dialog matches the flipper page: 0 is the ranking, 1 online and 2
				// friends.
				int currentChild = viewFlipper.getDisplayedChild();
				switch (currentChild) {
				case 0:
					showDialog(DIALOG_WEB_HELP1);
					break;
				case 1:
					showDialog(DIALOG_WEB_HELP2);
					break;
				case 2:
					showDialog(DIALOG_WEB_HELP3);
					break;
				}
			}
		});
		// MY MESSAGE
		imgMyMessaggi.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ScopaApplication.log(TAG, "imgMyMessaggi.onClick()");
				// Shows the first row returned by getAllMessaggi, reading columns 0 to 3 as id,
				// date, title and text. With no rows nothing is shown.
				app.db.open();
				Cursor c = app.db.getAllMessaggi();
				if (c.moveToFirst()) {
					if (mMessaggio == null) {
						mMessaggio = new MessaggioData();
					}
					mMessaggio.msgId = c.getInt(0);
					mMessaggio.setDataMessaggio(c.getLong(1));
					mMessaggio.titolo = c.getString(2);
					mMessaggio.messaggio = c.getString(3);
					showDialog(DIALOG_MSG);
				}
				c.close();
				app.db.close();
			}
		});
    }

	private void setupButtonsViewFlipper() {
		// Each button reaches its page by calling showNext or showPrevious and changing mFlipPage
		// by the same count, so mFlipPage keeps matching getDisplayedChild. Going from page 0 to
		// page 2 takes two steps, with mFlipPage moving 0, 1, 2.
		ScopaApplication.log(TAG, "setupButtonsViewFlipper()");
		((LinearLayout) findViewById(R.id.layoutNext1)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ScopaApplication.log(TAG, "imgNext1.onClick() - ONLINE");
				// Avvia task lettura conteggio giocatori
				mHandler.removeCallbacks(doReadStatOnline);
				mHandler.postDelayed(doReadStatOnline, DELAY_HEART_BEAT);
				avviaServerSocket();
				imgRefreshAvversari.setVisibility(View.GONE);
				imgRefreshAmici.setVisibility(View.GONE);
				int currentChild = viewFlipper.getDisplayedChild();
				switch (currentChild) {
				case 0:
					imgRefreshAvversari.setVisibility(View.VISIBLE);
					mFlipPage++;
					vfGotoLeft();
					break;
				case 1:
					break;
				case 2:
					imgRefreshAvversari.setVisibility(View.VISIBLE);
					mFlipPage--;
					vfGotoRight();
					break;
				}
			}
		});
		((LinearLayout) findViewById(R.id.layoutNext2)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ScopaApplication.log(TAG, "layoutNext2.onClick() - AMICI");
				// Carica lista amici
				mHandler.removeCallbacks(doReadStatOnline);
				interrompiThread();
				if (viewFlipper.getDisplayedChild() != 2) { loadListAmici(); }
				imgRefreshAvversari.setVisibility(View.GONE);
				imgRefreshAmici.setVisibility(View.GONE);
				int currentChild = viewFlipper.getDisplayedChild();
				switch (currentChild) {
				case 0:
					imgRefreshAmici.setVisibility(View.VISIBLE);
					mFlipPage++;
					vfGotoLeft();
					mFlipPage++;
					vfGotoLeft();
					break;
				case 1:
					imgRefreshAmici.setVisibility(View.VISIBLE);
					mFlipPage++;
					vfGotoLeft();
					break;
				case 2:
					break;
				}
			}
		});
		((LinearLayout) findViewById(R.id.layoutPrevious2)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ScopaApplication.log(TAG, "layoutPrevious2.onClick() - CLASSIFICA");
				// Entering the ranking page stops online work and, unless already there, reloads
				// the totals and the current ranking page.
				mHandler.removeCallbacks(doReadStatOnline);
				interrompiThread();
				if (viewFlipper.getDisplayedChild() != 0) {
					new ReadStatTotaliTask().execute();
					loadClassifica();
				}
				imgRefreshAvversari.setVisibility(View.GONE);
				imgRefreshAmici.setVisibility(View.GONE);
				int currentChild = viewFlipper.getDisplayedChild();
				switch (currentChild) {
				case 0:
					break;
				case 1:
					mFlipPage--;
					vfGotoRight();
					break;
				case 2:
					mFlipPage--;
					vfGotoRight();
					mFlipPage--;
					vfGotoRight();
					break;
				}
			}
		});
		((LinearLayout) findViewById(R.id.layoutPrevious3)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ScopaApplication.log(TAG, "imgPrevious3.onClick() - ONLINE");
				// Avvia task lettura conteggio giocatori
				mHandler.removeCallbacks(doReadStatOnline);
				mHandler.postDelayed(doReadStatOnline, DELAY_HEART_BEAT);
				avviaServerSocket();
				imgRefreshAvversari.setVisibility(View.VISIBLE);
				imgRefreshAmici.setVisibility(View.GONE);
				// Steps back one page without checking the current child. Pressed on the friends
				// page (2), it lands on the online page (1).
				mFlipPage--;
				vfGotoRight();
			}
		});
	}

	private void setupButtonsClassifica() {
		// Home, previous and next keep mClassificaPage within 1 to mClassificaMaxPage and reload
		// only when the page changes. With 45 players, next goes 1, 2, 3 and then does nothing.
		ScopaApplication.log(TAG, "setupButtonsClassifica()");
		// Imposta bottone home
		ImageView imgHome = (ImageView) findViewById(R.id.imgClassificaHome);
		imgHome.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mClassificaPage != 1) {
					mClassificaPage = 1;
					loadClassifica();
				}
				ScopaApplication.log(TAG, "imgClassificaHome.onClick() - mClassificaPage=" + mClassificaPage);
			}
		});
		// Imposta bottone previous
		ImageView imgPrevious = (ImageView) findViewById(R.id.imgClassificaPrevious);
		imgPrevious.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mClassificaPage > 1) {
					mClassificaPage--;
					loadClassifica();
				}
				ScopaApplication.log(TAG, "imgClassificaPrevious.onClick() - mClassificaPage=" + mClassificaPage);
			}
		});
		// Imposta bottone next
		ImageView imgNext = (ImageView) findViewById(R.id.imgClassificaNext);
		imgNext.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mClassificaPage < mClassificaMaxPage) {
					mClassificaPage++;
					loadClassifica();
				}
				ScopaApplication.log(TAG, "imgClassificaNext.onClick() - mClassificaPage=" + mClassificaPage);
			}
		});
	}

	/**
	 * Offline, it shows the not-available page and stops. Online, it shows a loading page and
	 * waits 350 ms on the calling thread. It then loads the server ranking for the current page.
	 */
	private void loadClassifica() {
		if (!mWSC.mIsConnected) {
			wvClassifica.loadData(getWebPage(R.string.web_ranking_not_available),
					"text/html", "utf-8");
			return;
		}
		progressClassifica.setVisibility(View.VISIBLE);
		wvClassifica.loadData(getWebPage(R.string.web_loading), "text/html", "utf-8");
		try {
			Thread.sleep(350);
		} catch (Exception e) {}
		// Page 3 with 20 rows per page gives offset 40.
		int offset = (mClassificaPage - 1) * mClassificaSize;
		String url = mWSC.getUrlClassifica(offset, mClassificaSize);
		ScopaApplication.log(TAG, "loadClassifica() - " + url);
		wvClassifica.loadUrl(url);
	}

	private void loadListAvversari() {
		ScopaApplication.log(TAG, "loadListAvversari()");
		// Starts a load only when none is pending or running, so repeated taps are ignored. The
		// shown list is emptied first and refilled when the task completes.
		if (mReadListAvversariTask == null || mReadListAvversariTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
			mAvversariList.clear();
			mAvversariListAdapter.notifyDataSetChanged();
			mReadListAvversariTask = new ReadListAvversariTask();
			mReadListAvversariTask.execute();
		}
	}

	private void loadListAmici() {
		ScopaApplication.log(TAG, "loadListAmici()");
		// Same guard as loadListAvversari. The list is replaced when the task completes rather
		// than emptied here, so the old rows stay visible while reading.
		if (mReadListAmiciFromDBTask == null || mReadListAmiciFromDBTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
			mReadListAmiciFromDBTask = new ReadListAmiciFromDBTask();
			mReadListAmiciFromDBTask.execute();
		}
	}

	private void updateDataAmici() {
		ScopaApplication.log(TAG, "updateDataAmici()");
		// Restarts the friends refresh. A running copy is cancelled, and its onCancelled reloads
		// the list from the database. A new copy runs only when online.
		if (mReadAmiciDataTask != null) {
			mReadAmiciDataTask.cancel(true);
			mReadAmiciDataTask = null;
		}
		if (mWSC.mIsConnected) {
			mReadAmiciDataTask = new ReadAmiciDataTask();
			mReadAmiciDataTask.execute();
		}
	}

	/**
	 * Shows or hides the message icon by the number of stored messages; it opens and closes the
	 * database itself.
	 */
	private void checkMessaggi() {
		ScopaApplication.log(TAG, "checkMessaggi()");
		app.db.open();
		Cursor c = app.db.getAllMessaggi();
		int nMessaggi = c.getCount();
		if (nMessaggi > 0) {
			imgMyMessaggi.setVisibility(View.VISIBLE);
			ScopaApplication.log(TAG, "checkMessaggi() - visible");
		} else {
			imgMyMessaggi.setVisibility(View.GONE);
			ScopaApplication.log(TAG, "checkMessaggi() - gone");
		}
		c.close();
		app.db.close();
	}

	/**
	 * ViewFlipper wraps around at its ends, so mFlipPage matches the shown child only while
	 * callers step within pages 0 to 2.
	 */
	private void vfGotoRight() {
		viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_right));
    	viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_right_out));
    	viewFlipper.showPrevious();
	}

	private void vfGotoLeft() {
		viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_left));
    	viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_out));
    	viewFlipper.showNext();
	}

	// Gestisci dati connessione
	private void setNetworkAvailability() {
	    TextView textViewSi = (TextView) findViewById(R.id.tvSi);
	    TextView textViewNo = (TextView) findViewById(R.id.tvNo);
	    if (mWSC.checkNetwork()) {
	    	textViewSi.setBackgroundColor(Color.BLUE);
			textViewSi.setTextColor(Color.WHITE);
			textViewNo.setBackgroundColor(0xFF555555);
			textViewNo.setTextColor(0xFF555555);
	    } else {
	    	textViewSi.setBackgroundColor(0xFF555555);
	    	textViewSi.setTextColor(0xFF555555);
			textViewNo.setBackgroundColor(0xFF999999);
			textViewNo.setTextColor(0xFF555555);
	    }
	    ImageView imageView = (ImageView) findViewById(R.id.imgConnection);
	    if (mWSC.checkWifi()) {
	    	imageView.setImageResource(R.drawable.device_access_network_wifi);
	    } else {
	    	imageView.setImageResource(R.drawable.location_web_site);
	    }
	}

	@Override
	public Dialog onCreateDialog(int dialogId) {
		ScopaApplication.log(TAG, "onCreateDialog()");
		switch (dialogId) {
		// Incoming-request dialog. Yes makes this device the server side (isServer true), sends
		// the accept message and opens the game screen. No sends the refusal and returns to NONE
		// with a new polling round.
		case DIALOG_NUOVA_PARTITA:
			LayoutInflater factory = LayoutInflater.from(this);
			final View view = factory.inflate(R.layout.dialog_nuovapartita_web, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.bt_vuoi_giocare);
			builder.setIcon(R.mipmap.ic_launcher);
			builder.setView(view);
			builder.setCancelable(false);
			builder.setPositiveButton(R.string.si, new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int whichButton) {
		    		ScopaApplication.log(TAG, "onCreateDialog() - Yes");
		    		// activeRWP is set by CheckRequestToPlayTask when the request arrives. If it
		    		// is null, the click only closes the dialog.
		    		if (activeRWP != null) {
		    			activeRWP.send(RemoteWebPlayer.MSG_NUOVA_PARTITA_SI, "");
		        		setState(StatoConnWeb.STATE_PLAYING);
		        		app.vittorieWebgiocatore = 0;
		    			app.vittorieWebavversario = 0;
		    			ScopaApplication.log(TAG, "MSG_NUOVA_PARTITA_SI - android_id_client=" + activeRWP.mRemoteAndroidId);
						ScopaApplication.log(TAG, "MSG_NUOVA_PARTITA_SI - ip_client=" + activeRWP.mRemoteIpAddress);
						// crea nuovo tavolo
						app.creaNuovoTavolo(activeRWP);
						if (app.controllerTavolo != null) {
							app.controllerTavolo.cancel();
							app.controllerTavolo = null;
						}
						app.isServer = true;
						app.controllerTavolo = new GestoreTavolo();
						app.controllerTavolo.setWebServerConnection(mWSC);
						// The opponent's game messages reach the new controller through this
						// handler.
						activeRWP.setHandlerTavolo(app.controllerTavolo.mHandler);
						// Apri activity
						Intent intent = new Intent(ManageWebActivity.this, TavoloGraficoActivity.class);
		            	// Opened for a result, so that onActivityResult can reset the lobby when
		            	// the game ends.
		            	startActivityForResult(intent, SHOW_TAVOLO_GRAFICO);
		    		} else {
		    			ScopaApplication.log(TAG, "onCreateDialog() - Yes - ERROR activeRWP==null");
		    		}
		    		dialog.dismiss();
		        }
		    });
		    builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int whichButton) {
		    		ScopaApplication.log(TAG, "onCreateDialog() - No");
		    		if (activeRWP != null) {
		    			activeRWP.send(RemoteWebPlayer.MSG_NUOVA_PARTITA_NO, "");
		    			setState(StatoConnWeb.STATE_NONE);
		    			avviaServerSocket();
		    		}
		    		dialog.dismiss();
		        }
		    });
			return builder.create();
		case DIALOG_WEB_HELP1:
		case DIALOG_WEB_HELP2:
		case DIALOG_WEB_HELP3:
	        LayoutInflater factoryHelp = LayoutInflater.from(this);
	        View viewHelp = null;
			// One builder serves all three help ids, and this inner switch picks the layout.
			switch (dialogId) {
		        case DIALOG_WEB_HELP1:
		        	viewHelp = factoryHelp.inflate(R.layout.dialog_help_web1, null);
		        	break;
		        case DIALOG_WEB_HELP2:
		        	viewHelp = factoryHelp.inflate(R.layout.dialog_help_web2, null);
		        	break;
		        case DIALOG_WEB_HELP3:
		        	viewHelp = factoryHelp.inflate(R.layout.dialog_help_web3, null);
		        	break;
		        default:
		        	viewHelp = factoryHelp.inflate(R.layout.dialog_help_web2, null);
		        	break;
			}
	        AlertDialog.Builder builderHelp = new AlertDialog.Builder(this);
	        builderHelp.setTitle(R.string.istruzioni);
	        builderHelp.setView(viewHelp);
	        builderHelp.setIcon(android.R.drawable.ic_menu_help);
            builderHelp.setCancelable(false);
            builderHelp.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	dialog.dismiss();
                }
            });
            return builderHelp.create();
		// Deletes the friend whose id came with AMICO_DELETE, then reloads the friends list from
		// the database.
		case DIALOG_DELETE_AMICO: {
			AlertDialog.Builder builderDelete = new AlertDialog.Builder(this);
			builderDelete.setMessage(R.string.web_delete_amico);
			builderDelete.setCancelable(false);
			builderDelete.setPositiveButton(R.string.si, new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int whichButton) {
		    		ScopaApplication.log(TAG, "DIALOG_DELETE_AMICO - onClick YES");
					try {
						app.db.open();
						app.db.removeAmico(mAmicoDaCancellare);
						app.db.close();
						loadListAmici();
					} catch (SQLException e) {
						ScopaApplication.log(TAG, "DIALOG_DELETE_AMICO - SQLException");
					}
					dialog.dismiss();
		        }
		    });
			builderDelete.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int whichButton) {
		    		ScopaApplication.log(TAG, "DIALOG_DELETE_AMICO - onClick NO");
					dialog.dismiss();
		        }
		    });
			return builderDelete.create();
		}
			// Shown after MESSAGE_CHECK_PARTITE_FALLITO, once the device has been logged out.
			case DIALOG_CHECK_PARTITE: {
				AlertDialog.Builder builderCompatibilita = new AlertDialog.Builder(this);
				builderCompatibilita.setIcon(R.mipmap.ic_launcher);
				builderCompatibilita.setTitle(R.string.web_check_partite1);
				builderCompatibilita.setMessage(R.string.web_check_partite2);
				builderCompatibilita.setCancelable(false);
				builderCompatibilita.setPositiveButton("Ok",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								ScopaApplication.log(TAG, "DIALOG_CHECK_PARTITE - onClick OK");
								dialog.dismiss();
							}
						});
				return builderCompatibilita.create();
			}
			// Shown instead of connecting when a friend is challenged and tipoApp is 1. The second
			// button opens a store page, and a failure to open it is ignored.
			case DIALOG_DIRECT_MATCH: {
				AlertDialog.Builder builderDirectMatch = new AlertDialog.Builder(this);
				builderDirectMatch.setIcon(R.mipmap.ic_launcher);
				builderDirectMatch.setTitle(R.string.web_check_partite1);
				builderDirectMatch.setMessage(R.string.web_partita_diretta);
				builderDirectMatch.setCancelable(false);
				builderDirectMatch.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						ScopaApplication.log(TAG, "DIALOG_DIRECT_MATCH - onClick OK");
						dialog.dismiss();
					}
				});
				builderDirectMatch.setNegativeButton(R.string.info_market_dialog4, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						ScopaApplication.log(TAG, "DIALOG_DIRECT_MATCH - onClick ACQUISTA");
						dialog.dismiss();
						try {
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setData(Uri.parse("market://details?id=it.ixlera.android.briscola.paid"));
							startActivity(intent);
						} catch (Exception e) {}
					}
				});
				return builderDirectMatch.create();
			}
			// Message to a friend. The text is limited to 100 characters and is sent only when
			// online and not empty. The EditText gets id 1111 so that onPrepareDialog can find it
			// and clear it.
			case DIALOG_INVIA_MESSAGGIO: {
				AlertDialog.Builder messageDialog = new AlertDialog.Builder(this);
				messageDialog.setIcon(android.R.drawable.ic_dialog_email);
				messageDialog.setTitle("-");
				LinearLayout layout = new LinearLayout(this);
				layout.setOrientation(LinearLayout.VERTICAL);
				TextView tvDialog = new TextView(this);
				tvDialog.setTextSize(10);
				tvDialog.setText(R.string.web_dialog_invia_messaggio);
				final EditText input = new EditText(this);
				input.setFilters(new InputFilter[] {new InputFilter.LengthFilter(100)});
				input.setId(1111);
				input.setLines(3);
				layout.addView(tvDialog);
				layout.addView(input);
				messageDialog.setView(layout);
				messageDialog.setPositiveButton(R.string.invia, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						ScopaApplication.log(TAG, "messageDialog.onClick INVIA");
						String value = input.getText().toString();
						if (mWSC.mIsConnected && value.length() > 0) {
							SendMessaggioTask sendMessaggioTask = new SendMessaggioTask(mAmicoMessaggio.mRemoteAndroidId, value);
							sendMessaggioTask.execute();
						}
					}
				});
				messageDialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				});
				return messageDialog.create();
			}
			case DIALOG_BETA_VERSION: {
				AlertDialog.Builder builderBeta = new AlertDialog.Builder(this);
				builderBeta.setIcon(android.R.drawable.ic_dialog_alert);
				builderBeta.setTitle(R.string.gioca4);
				builderBeta.setMessage(R.string.web_beta_version);
				builderBeta.setCancelable(false);
				builderBeta.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						ScopaApplication.log(TAG, "DIALOG_BETA_VERSION - onClick OK");
						dialog.dismiss();
					}
				});
				return builderBeta.create();
			}
			// The placeholder title and text are replaced by onPrepareDialog before each show. The
			// dismiss button deletes the message from the database and updates the icon.
			case DIALOG_MSG: {
				AlertDialog.Builder builderMsg = new AlertDialog.Builder(this);
				builderMsg.setIcon(R.drawable.content_unread);
				builderMsg.setTitle("-");
				builderMsg.setMessage("-");
				builderMsg.setCancelable(false);
				builderMsg.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						ScopaApplication.log(TAG, "DIALOG_MSG - onClick OK");
						dialog.dismiss();
					}
				});
				builderMsg.setNegativeButton(R.string.web_dialog_msg_dismiss, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						ScopaApplication.log(TAG, "DIALOG_MSG - onClick DISMISS");
						try {
							app.db.open();
							app.db.removeMessaggio(mMessaggio.msgId);
							app.db.close();
						} catch (SQLException e) {
							ScopaApplication.log(TAG, "DIALOG_MSG - SQLException");
						}
						dialog.dismiss();
                        checkMessaggi();
					}
				});
				return builderMsg.create();
			}
		}
		return null;
	}

	@Override
	public void onPrepareDialog(int dialogId, Dialog d) {
		ScopaApplication.log(TAG, "onPrepareDialog()");
		switch (dialogId) {
		case DIALOG_NUOVA_PARTITA: {
			AlertDialog alertDialog = (AlertDialog) d;
			TextView tvAvvNome = (TextView) alertDialog.findViewById(R.id.tvAvvNome);
			TextView tvAvvBtName = (TextView) alertDialog.findViewById(R.id.tvAvvBtName);
			ImageView imgAvvCountry = (ImageView) alertDialog.findViewById(R.id.imgAvvCountry);
			if (activeRWP != null) {
                tvAvvNome.setText(activeRWP.nome);
                tvAvvBtName.setText(activeRWP.mRemoteBTName);
                imgAvvCountry.setImageDrawable(getFlag(activeRWP.mRemoteCountryCode));
			}
			break;
		}
            case DIALOG_MSG: {
					AlertDialog alertDialog = (AlertDialog) d;
					if (mMessaggio != null) {
                        alertDialog.setTitle(mMessaggio.titolo);
                        alertDialog.setMessage(mMessaggio.messaggio);
					}
				}
            break;
            case DIALOG_INVIA_MESSAGGIO: {
		        AlertDialog alertDialog = (AlertDialog) d;
		        EditText editText = (EditText) alertDialog.findViewById(1111);
		        // Clears text left over from the previous message.
		        editText.setText("");
                if (mAmicoMessaggio != null) {
                    alertDialog.setTitle(mAmicoMessaggio.nome);
                }
            }
            break;
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		ScopaApplication.log(TAG, "--onStop()");
		if (mState != StatoConnWeb.STATE_PLAYING) {
			interrompiThread();
			interrompiTask();
			setState(StatoConnWeb.STATE_NONE);
		}
		mHandler.removeCallbacks(doReadStatOnline);
		// Pairs with the registration in onStart.
		unregisterReceiver(mReceiver);
		// From here on, mHandler discards the messages it receives.
		isActive = false;
	}

	@Override
    protected void onDestroy() {
		super.onDestroy();
		ScopaApplication.log(TAG, "---onDestroy()");
        interrompiThread();
        interrompiTask();
        setState(StatoConnWeb.STATE_NONE);
        // esci
		mWSC.sendLogout();
		mAdManager.destroy();
    }

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Salva lo stato della UI
		savedInstanceState.putInt("mFlipPage", mFlipPage);
		savedInstanceState.putInt("mClassificaPage", mClassificaPage);
		// Richiamare sempre la superclasse per salvare la gerarchia di view
		super.onSaveInstanceState(savedInstanceState);
	}

	// HANDLER
	private final Handler mHandler = new Handler() {
		// Scratch reference reused by several cases.
		RemoteWebPlayer aPlayer;
		@Override
        public void handleMessage(Message msg) {
    		ScopaApplication.log(TAG, "BroadcastReceiver.handleMessage()");
    		// Messages that arrive while the activity is stopped are lost, not delayed.
    		if (!isActive) { return; }
            switch (msg.what) {
	            // An incoming connection was taken; CheckRequestToPlayTask posts this before it
	            // activates the connection.
	            case MESSAGE_CONNECTION_ESTABLISHED:
	        		ScopaApplication.log(TAG, "BroadcastReceiver.handleMessage() - MESSAGE_CONNECTION_ESTABLISHED");
	        		setState(StatoConnWeb.STATE_CONNECTED);
	        		if(dialogConnecting != null) dialogConnecting.dismiss();
	                break;
	            // The opponent asks to play. The dialog takes its name and flag from activeRWP in
	            // onPrepareDialog.
	            case MESSAGE_NUOVA_PARTITA:
	        		ScopaApplication.log(TAG, "BroadcastReceiver.handleMessage() - MESSAGE_NUOVA_PARTITA");
					if(dialogConnecting != null) dialogConnecting.dismiss();
	        		showDialog(DIALOG_NUOVA_PARTITA);
	        		break;
	            case MESSAGE_RICHIEDI_NUOVA_PARTITA:
	        		ScopaApplication.log(TAG, "BroadcastReceiver.handleMessage() - MESSAGE_RICHIEDI_NUOVA_PARTITA");
	                // If activeRWP is null, the text from the previous toast or dialog is reused.
	                if (activeRWP != null) {
						mToastText = activeRWP.nome + " " + app.res.getString(R.string.bt_conn_incorso3);
					}
	                if(dialogConnecting != null) dialogConnecting.dismiss();
	        		dialogConnecting = ProgressDialog.show(ManageWebActivity.this, "", mToastText, true, true, 
	        			new DialogInterface.OnCancelListener() {
	        				@Override
	        				public void onCancel(DialogInterface dialog) {
	        	        		ScopaApplication.log(TAG, "dialogConnecting.onCancel()");
	        	        		mWSC.sendRemoveRequestToPlay();
	        					if (mSearchRandomPlayerTask != null) {
	        			    		mSearchRandomPlayerTask.cancel(false);
	        			    	}
	        					setState(StatoConnWeb.STATE_NONE);
	        					avviaServerSocket();
	        			    }
	        		    });
	                break;
	            // Failure and loss both return to NONE and restart polling.
	            case MESSAGE_CONNECTION_FAILED:
	        		ScopaApplication.log(TAG, "BroadcastReceiver.handleMessage() - MESSAGE_CONNECTION_FAILED");
	    	        setState(StatoConnWeb.STATE_NONE);
	    	        avviaServerSocket();
	                break;
	            case MESSAGE_CONNECTION_LOST:
	        		ScopaApplication.log(TAG, "BroadcastReceiver.handleMessage() - MESSAGE_CONNECTION_LOST");
	    	        setState(StatoConnWeb.STATE_NONE);
	    	        avviaServerSocket();
	                break;
	            case MESSAGE_WRITE:
	        		ScopaApplication.log(TAG, "BroadcastReceiver.handleMessage() - MESSAGE_WRITE");
	                break;
	            // The refusal is shown and then handled like a failed search for that opponent, by
	            // posting MESSAGE_SEARCH_FALLITA.
	            case MESSAGE_NUOVA_PARTITA_NO:
	        		ScopaApplication.log(TAG, "BroadcastReceiver.handleMessage() - MESSAGE_NUOVA_PARTITA_NO");
	                mToastText = activeRWP.nome + " " + app.res.getString(R.string.bt_no_partita);
	                Toast.makeText(getApplicationContext(), mToastText, Toast.LENGTH_LONG).show();
	                mHandler.obtainMessage(MESSAGE_SEARCH_FALLITA, activeRWP).sendToTarget();
	                break;
	            // The opponent accepted this side's request. richiediConnessione has already built
	            // the table, so only the game screen opens here.
	            case MESSAGE_NUOVA_PARTITA_SI:
	        		ScopaApplication.log(TAG, "BroadcastReceiver.handleMessage() - MESSAGE_NUOVA_PARTITA_SI");
				setState(StatoConnWeb.STATE_PLAYING);
				if(dialogConnecting != null) dialogConnecting.dismiss();
	        		Intent intent = new Intent(ManageWebActivity.this, TavoloGraficoActivity.class);
	            	startActivityForResult(intent, SHOW_TAVOLO_GRAFICO);
	                break;
	            // Ignored once a match is connected or playing. Otherwise the failed player leaves
	            // the list, and the search counts as over only when no listed player is active and
	            // no random search is running. For example, if three were asked and two failed
	            // while one is still active, the state becomes SEARCHING. When it is over, the
	            // state returns to NONE with a new polling round, unless it is LISTEN; the request
	            // is then withdrawn and the dialog closed.
	            case MESSAGE_SEARCH_FALLITA:
	        		ScopaApplication.log(TAG, "BroadcastReceiver.handleMessage() - MESSAGE_SEARCH_FALLITA - " + msg.obj);
	        		if (mState == StatoConnWeb.STATE_PLAYING || mState == StatoConnWeb.STATE_CONNECTED) { return; }
	                aPlayer = (RemoteWebPlayer) msg.obj;
	                mAvversariList.remove(aPlayer);
	                mAvversariListAdapter.notifyDataSetChanged();
	                boolean inProgress = false;
	                for(RemoteWebPlayer ele : mAvversariList) {
	                	if(ele.isActive()) {
	                		inProgress = true;
	                		break;
	                	}
	                }
	                // Se la ricerca random è ancora in corso la ricerca continua
	                if (mSearchRandomPlayerTask != null && !mSearchRandomPlayerTask.getStatus().equals(AsyncTask.Status.FINISHED)) { inProgress = true; }
	        		ScopaApplication.log(TAG, "BroadcastReceiver.handleMessage() - MESSAGE_SEARCH_FALLITA - Ricerca in corso: " + inProgress);
	                if(!inProgress) {
	                    if (mState != StatoConnWeb.STATE_LISTEN) {
	                    	setState(StatoConnWeb.STATE_NONE);
	                    	avviaServerSocket();
	                    }
	                    // Chiudi il popup
	                    mWSC.sendRemoveRequestToPlay();
						if(dialogConnecting != null) dialogConnecting.dismiss();
	                    // Controlla se la lista è vuota
	                    if(mAvversariList.isEmpty()) {
	                        tvElenco.setVisibility(View.VISIBLE);
	                    }
	                } else {
	                	setState(StatoConnWeb.STATE_SEARCHING);
	                }
	                break;
	            // A search found a willing opponent; richiediConnessione still applies its own
	            // state and connectivity checks.
	            case MESSAGE_SEARCH_OK:
	        		ScopaApplication.log(TAG, "BroadcastReceiver.handleMessage() - MESSAGE_SEARCH_OK - " + msg.obj);
	            	aPlayer = (RemoteWebPlayer) msg.obj;
	                richiediConnessione(aPlayer);
	                break;
	            // The server rejected the session: threads stop, the device logs out, the offline
	            // icon appears and a dialog explains.
	            case MESSAGE_CHECK_PARTITE_FALLITO:
	        		ScopaApplication.log(TAG, "BroadcastReceiver.handleMessage() - MESSAGE_CHECK_PARTITE_FALLITO");
	                interrompiThread();
		        	setState(StatoConnWeb.STATE_NONE);
					mWSC.sendLogout();
					tvMyName.setCompoundDrawablesWithIntrinsicBounds(0, 0, android.R.drawable.presence_offline, 0);
	        	    showDialog(DIALOG_CHECK_PARTITE);
	                break;
	            // Puts the name from msg.obj into the progress text, but only while the dialog is
	            // showing.
	            case MESSAGE_DIALOG_CONN_INCORSO:
	        		ScopaApplication.log(TAG, "BroadcastReceiver.handleMessage() - MESSAGE_DIALOG_CONN_INCORSO");
	                mToastText = app.res.getString(R.string.bt_conn_incorso1) + " " + msg.obj + " " + app.res.getString(R.string.bt_conn_incorso2);
	        	    if(dialogConnecting != null && dialogConnecting.isShowing()) dialogConnecting.setMessage(mToastText);
	                break;
	            case MESSAGE_DEVICE_NAME:
	        		ScopaApplication.log(TAG, "BroadcastReceiver.handleMessage() - MESSAGE_DEVICE_NAME");
	                break;
	            // While SEARCHING, the responding player becomes activeRWP and a client-side table
	            // is built. In every state the code then sets PLAYING and opens the game screen.
	            case MESSAGE_WIFI_SI:
	            	ScopaApplication.log(TAG, "BroadcastReceiver.handleMessage() - MESSAGE_WIFI_SI");
	            	if (mState == StatoConnWeb.STATE_SEARCHING) {
		            	setActiveRWP((RemoteWebPlayer) msg.obj);
		        		if (mSearchRandomPlayerTask != null) {
				    		mSearchRandomPlayerTask.cancel(false);
				    	}
		        		app.vittorieWebgiocatore = 0;
		        		app.vittorieWebavversario = 0;
		        		app.creaNuovoTavolo(activeRWP);
		        		if (app.controllerTavolo != null) {
		        			app.controllerTavolo.cancel();
		        			app.controllerTavolo = null;
		        		}
		        		app.isServer = false;
		        		app.controllerTavolo = new GestoreTavolo();
		        		app.controllerTavolo.setWebServerConnection(mWSC);
		        		app.controllerTavolo.avvia(app.tavolo);
		        		activeRWP.setHandlerTavolo(app.controllerTavolo.mHandler);
	            	}
	        		setState(StatoConnWeb.STATE_PLAYING);
	        		if(dialogConnecting != null) dialogConnecting.dismiss();
	        		Intent openGraficoActivity = new Intent(ManageWebActivity.this, TavoloGraficoActivity.class);
	            	startActivityForResult(openGraficoActivity, SHOW_TAVOLO_GRAFICO);
	                break;
	            // msg.obj carries the refusing player, so this case works without activeRWP before
	            // following the failed-search path.
	            case MESSAGE_WIFI_NO:
	        		ScopaApplication.log(TAG, "BroadcastReceiver.handleMessage() - MESSAGE_WIFI_NO");
	        		aPlayer = (RemoteWebPlayer) msg.obj;
	                mToastText = aPlayer.nome + " " + app.res.getString(R.string.bt_no_partita);
	                Toast.makeText(getApplicationContext(), mToastText, Toast.LENGTH_LONG).show();
	                mHandler.obtainMessage(MESSAGE_SEARCH_FALLITA, aPlayer).sendToTarget();
	                break;
	    		case AMICO_DELETE:
	        		ScopaApplication.log(TAG, "BroadcastReceiver.handleMessage() - AMICO_DELETE - " + msg.obj);
	        		mAmicoDaCancellare = (String) msg.obj;
	    			showDialog(DIALOG_DELETE_AMICO);
	    			break;
	    		case AMICO_INVIA_MESSAGGIO:
	        		ScopaApplication.log(TAG, "BroadcastReceiver.handleMessage() - AMICO_INVIA_MESSAGGIO - " + msg.obj);
	        		mAmicoMessaggio = (RemoteWebPlayer) msg.obj;
	    			showDialog(DIALOG_INVIA_MESSAGGIO);
	    			break;
	        	// When tipoApp is 1, the direct-match dialog appears instead of a connection
	        	// attempt.
	        	case AMICO_RICHIEDI_CONNESSIONE:
	        		ScopaApplication.log(TAG, "BroadcastReceiver.handleMessage() - AMICO_RICHIEDI_CONNESSIONE - " + msg.obj);
	        		if (app.tipoApp == 1) {
						showDialog(DIALOG_DIRECT_MATCH);
					} else {
						progressAmici.setVisibility(View.GONE);
						activateImgRefresh(imgRefreshAmici);
						richiediConnessione((RemoteWebPlayer) msg.obj);
					}
	    			break;
            }
        }
    };

	// BROADCASTRECEIVER
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			ScopaApplication.log(TAG, "BroadcastReceiver.onReceive()");
            String action = intent.getAction();
    		if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION) ) {            
    		   boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
    		   if (noConnectivity) {
    			   ScopaApplication.log(TAG, "BroadcastReceiver.onReceive() - NO CONNECTIVITY");
				   // The flag check means repeated loss broadcasts run the teardown only once.
				   if (mWSC.mIsConnected) {
					   mWSC.mIsConnected = false;
					   interrompiThread();
					   interrompiTask();
					   setState(StatoConnWeb.STATE_NONE);
					   mWSC.sendLogout();
					   tvMyName.setCompoundDrawablesWithIntrinsicBounds(0, 0, android.R.drawable.presence_offline, 0);
				   }
    		   }
    	       if (mWSC.checkNetwork()) {
				   ScopaApplication.log(TAG, "BroadcastReceiver.onReceive() - YES CONNECTIVITY");
				   if (!mWSC.mIsConnected) {
				       mWSC.mIsConnected = true;
					   // Riavvia server socket
					   avviaServerSocket();
					   // doLogin
					   mHandler.removeCallbacks(doLogin);
					   mHandler.postDelayed(doLogin, 2000);
					   // ReadStatOnlineTask
					   mHandler.removeCallbacks(doReadStatOnline);
					   mHandler.postDelayed(doReadStatOnline, 1500);
				   }
			   }
               setNetworkAvailability();
		    }
        }
    };

	/**
	 * Posted through the handler rather than called directly, so it can be delayed and removed. It
	 * does nothing while offline.
	 */
	private final Runnable doLogin = new Runnable() {
		public void run() {
			if (mWSC.mIsConnected) {
				SendLoginTask sendLoginTask = new SendLoginTask(mWSC.getLoginParams());
				sendLoginTask.execute();
			}
		}
    };

	/**
	 * One count read per run; callers post it again when they want another.
	 */
	private final Runnable doReadStatOnline = new Runnable() {
		public void run() {
			if (mWSC.mIsConnected) {
				new ReadStatOnlineTask().execute();
			}
		}
	};

	/**
	 * The state is checked again on each run because the poll may fire long after it was
	 * scheduled. Once a connection is being made or used, queued polls do nothing.
	 */
	private final Runnable doCheckRequestToPlay = new Runnable() {
		public void run() {
			if (mState != StatoConnWeb.STATE_SEARCHING && mState != StatoConnWeb.STATE_LISTEN && mState != StatoConnWeb.STATE_NONE) {
				return;
			}
			if (mWSC.mIsConnected) {
				new CheckRequestToPlayTask().execute();
			}
		}
	};
    
    /**
     * ASYNC TASKS
     */
    // SERVER CALL
	private class ReadGlobalParamTask extends AsyncTask<Void, Void, Void> {
    	private final String page;
		private String mText;
    	private String mTag;
		private ReadGlobalParamTask() {
			this.page = mWSC.HTTP_BASE_URL + "_android_get_global_param.php";
    	}
    	@Override
		protected void onPreExecute() {
    	}
		@Override
		protected Void doInBackground(Void... params) {
    		ScopaApplication.log(TAG, ">>ReadGlobalParamTask.doInBackground() - " + page);
			try {
				int eventType;
				String tipo = "";
				String nome = "";
				String valore = "";
				XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory.newInstance();
				XmlPullParser xpp = xmlFactoryObject.newPullParser();
				xpp.setInput(mWSC.getInputStreamHttpGet(page), null);
	            eventType = xpp.getEventType();
	            while (eventType != XmlPullParser.END_DOCUMENT){
	            	if (isCancelled()) {
			    		ScopaApplication.log(TAG, "<<ReadGlobalParamTask.doInBackground() - CANCELLED");
						return null;
					}
	            	if(eventType == XmlPullParser.START_DOCUMENT) {
	    				ScopaApplication.log(TAG, "ReadGlobalParamTask.doInBackground() - START_DOCUMENT");
	            	} else if(eventType == XmlPullParser.START_TAG) {
	            		mTag = xpp.getName();
	    				ScopaApplication.log(TAG, "ReadGlobalParamTask.doInBackground() - START_TAG " + mTag);
	            		// Clears the fields, so a param missing a child does not inherit the
	            		// previous param's value.
	            		if (mTag.equalsIgnoreCase("param")) {
	            			tipo = "";
	            			nome = "";
	            			valore = "";
	            		}
	            	} else if(eventType == XmlPullParser.END_TAG) {
	            		mTag = xpp.getName();
	    				ScopaApplication.log(TAG, "ReadGlobalParamTask.doInBackground() - END_TAG " + mTag);
	            		if (mTag.equalsIgnoreCase("param")) {
	            			if (tipo.equalsIgnoreCase("boolean")) { GlobalParam.getInstance().setBool(nome, Boolean.valueOf(valore)); }
	            			// A non-numeric int value throws, and through the outer catch it ends
	            			// the whole read.
	            			if (tipo.equalsIgnoreCase("int")) { GlobalParam.getInstance().setInt(nome, Integer.valueOf(valore)); }
	            		} else if (mTag.equalsIgnoreCase("nome")) {
							nome = mText;
	            		} else if (mTag.equalsIgnoreCase("valore")) {
							valore = mText;
	            		} else if (mTag.equalsIgnoreCase("tipo")) {
							tipo = mText;
	            		}
	            	} else if (eventType == XmlPullParser.TEXT) {
	            		// The latest text is kept and assigned at the next end tag.
	            		mText = xpp.getText();
	    				ScopaApplication.log(TAG, "ReadGlobalParamTask.doInBackground() - TEXT " + mText);
	        		}
					eventType = xpp.next();
	            }
	        } catch (XmlPullParserException e) {
				ScopaApplication.log(TAG, "ReadGlobalParamTask.doInBackground() - XmlPullParserException - " + e);
			} catch (IOException e) {
				ScopaApplication.log(TAG, "ReadGlobalParamTask.doInBackground() - IOException - " + e);
			} catch (Exception e) {
				ScopaApplication.log(TAG, "ReadGlobalParamTask.doInBackground() - Exception - " + e);
			}
    		ScopaApplication.log(TAG, "<<ReadGlobalParamTask.doInBackground()");
        	return null;
		}
    	@Override
		protected void onPostExecute(Void aVoid) {
    		ScopaApplication.log(TAG, "ReadGlobalParamTask.onPostExecute()");
		}
    	@Override
		protected void onCancelled(Void aVoid) {
    		ScopaApplication.log(TAG, "ReadGlobalParamTask.onCancelled()");
		}
    }

	/**
	 * Fetches at most one new message after the id remembered in preferences; with a stored id of
	 * 7 it sends last_msg=7. A message with an id above 0 is stored in the database and its id
	 * saved, so the same message is not fetched again. When the task completes it updates the
	 * message icon.
	 */
	private class ReadMessaggiTask extends AsyncTask<Void, Void, Void> {
    	private final String page;
    	private Element docEle;
    	private Element elem;
    	private String value;
    	private MessaggioData mTempMessaggio;
    	private ReadMessaggiTask() {
    		this.page = mWSC.HTTP_BASE_URL + "_android_get_msg.php";
    	}
    	@Override
		protected void onPreExecute() {
    	}
		@Override
		protected Void doInBackground(Void... params) {
    		ScopaApplication.log(TAG, "ReadMessaggiTask.doInBackground() - " + page);
			int lastMsgId = app.prefs.getInt(ScopaApplication.PREF_LAST_MSG_ID, 0);
			String url = page + "?" + mWSC.paramGet_MY_ANDROID_ID + "&last_msg=" + lastMsgId;
	   		String xml = mWSC.executeHttpGet(url);
    		ScopaApplication.log(TAG, "ReadMessaggiTask.doInBackground() - Response: " + xml);
    		// An empty response means no message. The task still completes and refreshes the icon.
    		if (xml.length() == 0) { return null; }
    		try {
				mTempMessaggio = new MessaggioData();
    			Document doc = mWSC.XMLfromString(xml);
    			docEle = doc.getDocumentElement();
    			parseXmlElement();
				// The id falls back to 0 when it is missing or not numeric, and that skips the
				// insert.
				if (mTempMessaggio.msgId > 0) {
					app.db.open();
					app.db.insertMessaggio(mTempMessaggio);
					app.db.close();
					mEditor.putInt(ScopaApplication.PREF_LAST_MSG_ID, mTempMessaggio.msgId);
					mEditor.commit();
				}
    			ScopaApplication.log(TAG, "ReadMessaggiTask.doInBackground() - INSERT DONE");
    		} catch (Exception e) {
    			ScopaApplication.log(TAG, "ReadMessaggiTask.doInBackground() - NO INSERT");
    		}
    		
    		return null;
		}

		/**
		 * Returns the first child text of the first element with this tag. A missing tag or an
		 * empty element throws, and the callers turn that into a default.
		 */
		private String readTagValue(String tag) throws Exception {
    		elem = (Element) docEle.getElementsByTagName(tag).item(0);
    		value = elem.getFirstChild().getNodeValue();
    		return value;
    	}

		private void parseXmlElement() throws Exception {
    		ScopaApplication.log(TAG, "ReadMessaggiTask.parseXmlElement()");
    		// Each field has its own fallback, so a missing tag blanks only that field. A missing
    		// date uses the current time.
    		try { mTempMessaggio.titolo = readTagValue("titolo"); } catch(Exception e) { mTempMessaggio.titolo = ""; }
    		try { mTempMessaggio.messaggio = readTagValue("messaggio"); } catch(Exception e) { mTempMessaggio.messaggio = ""; }
    		try { mTempMessaggio.mittente = readTagValue("mittente"); } catch(Exception e) { mTempMessaggio.mittente = ""; }
    		try { mTempMessaggio.msgId = Integer.valueOf(readTagValue("id")); } catch(Exception e) { mTempMessaggio.msgId = 0; }
    		try { mTempMessaggio.setDataMessaggio(Long.valueOf(readTagValue("data"))); } catch(Exception e) { mTempMessaggio.setDataMessaggio(new Date().getTime()); }
    	}

        @Override
        protected void onPostExecute(Void aVoid) {
    		ScopaApplication.log(TAG, "ReadMessaggiTask.onPostExecute()");
			checkMessaggi();
        }
        @Override
        protected void onCancelled(Void aVoid) {
    		ScopaApplication.log(TAG, "ReadMessaggiTask.onCancelled()");
        }
    }

    /**
     * Posts the sender id, recipient id and text to the server; the response is only logged.
     */
    private class SendMessaggioTask extends AsyncTask<Void, Void, Void> {
    	String page = mWSC.HTTP_BASE_URL + "_android_send_msg_amico.php";
    	String response = "";
    	List<NameValuePair> nameValuePairs;
    	public SendMessaggioTask(String dest, String msg) {
            nameValuePairs = new ArrayList<NameValuePair>(1);
            nameValuePairs.add(new BasicNameValuePair("android_id_mitt", mWSC.MY_ANDROID_ID));
            nameValuePairs.add(new BasicNameValuePair("android_id_dest", dest));
            nameValuePairs.add(new BasicNameValuePair("msg", msg));
    	}
		@Override
		protected Void doInBackground(Void... params) {
			ScopaApplication.log(TAG, "SendMessaggioTask.run() - " + page);
			response = mWSC.executeHttpPost(page, nameValuePairs);
			if(response.startsWith("OK")) {
			}
			ScopaApplication.log(TAG, "SendMessaggioTask.run() - Response: " + response);
			return null;
		}
    }

    /**
     * One poll of the server queue for requests addressed to this device. The first poll moves the
     * state from NONE to LISTEN. A non-empty, URL-decoded answer is a request. If the state is
     * still LISTEN or SEARCHING, the state becomes CONNECTED and a new RemoteWebPlayer becomes
     * activeRWP. A running search is then stopped, MESSAGE_CONNECTION_ESTABLISHED is posted, and
     * the connection is activated with the decoded answer.
     */
    private class CheckRequestToPlayTask extends AsyncTask<Void, Void, Void> {
    	String pageConnQuery = mWSC.HTTP_BASE_URL + "_android_read_conn_q.php?" + mWSC.paramGet_MY_ANDROID_ID;
    	String response;
		@Override
		protected Void doInBackground(Void... arg0) {
    		ScopaApplication.log(TAG, "CheckRequestToPlayTask.doInBackground()");
    		if (mState == StatoConnWeb.STATE_NONE) {
    			setState(StatoConnWeb.STATE_LISTEN);
    		}
    		// Leggi le richieste di connessione
			response = mWSC.executeHttpGet(pageConnQuery);
			ScopaApplication.log(TAG, "CheckRequestToPlayTask.doInBackground() - READ_CONN_PHP = " + response);
    		response = URLDecoder.decode(response);
        	if(response.length() > 0) {
        		// This is the same lock that richiediConnessione and setState use. An outgoing
        		// request started at the same moment either finishes first, leaving CONNECTING so
        		// this block skips, or waits until this block has claimed the connection.
        		synchronized (ManageWebActivity.this) {
        			if (mState == StatoConnWeb.STATE_LISTEN || mState == StatoConnWeb.STATE_SEARCHING) {
        				setState(StatoConnWeb.STATE_CONNECTED);
        				// Crea un nuovo giocatore attivo
        				setActiveRWP(new RemoteWebPlayer(mHandler));
        				if (mSearchRandomPlayerTask != null) {
				    		mSearchRandomPlayerTask.cancel(false);
				    	}
    					ScopaApplication.log(TAG, "CheckRequestToPlayTask.doInBackground() - Attiva la connessione");
        				// Notifica la connessione stabilita
						mHandler.sendEmptyMessage(MESSAGE_CONNECTION_ESTABLISHED);
        				// Attiva la connessione
        				activeRWP.attivaConnessione(mWSC,response);
        			}
        		}
        	}
			return null;
		}
		@Override
        protected void onPostExecute(Void result) {
    		ScopaApplication.log(TAG, "CheckRequestToPlayTask.onPostExecute()");
        }
    }
    
    /**
     * Outgoing random search. onPreExecute fires one poll and copies the opponent list. The
     * background part then asks up to five opponents picked at random, pausing between requests
     * for the wifi or mobile delay. With 3 opponents all 3 are asked; with 12, only 5. Replies go
     * to mHandler. On completion it polls once more on wifi; if cancelled, it withdraws the
     * request and stops the players it asked.
     */
    private class SearchRandomPlayerTask extends AsyncTask<Void, Void, Void> {
    	@Override
		protected void onPreExecute() {
    		ScopaApplication.log(TAG, "SearchRandomPlayerTask.onPreExecute()");
    		CheckRequestToPlayTask checkReqToPlayTask = new CheckRequestToPlayTask();
    		checkReqToPlayTask.execute();
    		// Prepara la lista totale
    		listGlobal = new ArrayList<RemoteWebPlayer>();
    		// A copy of the list is used, so removing picked players does not touch the list shown
    		// on screen. It is made here, on the main thread that changes mAvversariList.
    		for (RemoteWebPlayer giocatore : mAvversariList) {
    			listGlobal.add(giocatore);
    		}
		}
    	ArrayList<RemoteWebPlayer> listGlobal;
    	ArrayList<RemoteWebPlayer> avviaList;
		@Override
		protected Void doInBackground(Void... arg0) {
    		ScopaApplication.log(TAG, "SearchRandomPlayerTask.doInBackground()");
    		avviaList = new ArrayList<RemoteWebPlayer>();
    		if (!isCancelled()) {
    			cercaNellaLista(listGlobal);
    		}
			return null;
		}

		private void cercaNellaLista(ArrayList<RemoteWebPlayer> listGlobal) {
			Random rand = new Random();
	    	// Scorri a caso la lista e chiama un avversario alla volta
	    	RemoteWebPlayer giocatoreEstratto;
	    	// Stops after five requests or when the copy is empty. Each pick removes the player
	    	// from the copy, so nobody is asked twice.
	    	while (avviaList.size() < 5) {
				if (listGlobal.isEmpty()) {
					break;
		    	}
				// Cancellation is checked once per pick, so a cancel that arrives during the pause
				// takes effect at the next pick.
				if (isCancelled()) {
		    		ScopaApplication.log(TAG, "SearchRandomPlayerTask.cercaNellaLista() - CANCELLED");
		    		return;
				}
				giocatoreEstratto = listGlobal.remove(rand.nextInt(listGlobal.size()));
	    		ScopaApplication.log(TAG, "SearchRandomPlayerTask.cercaNellaLista() - CERCA AVVERSARIO n. " + (avviaList.size()+1) + giocatoreEstratto);
				giocatoreEstratto.richiediConnessione(mWSC);
				avviaList.add(giocatoreEstratto);
	    		// Aspetta un po' prima della prossima richiesta
	    		waitForNextSearch();
	    	}
		}
		private void waitForNextSearch() {
			try {
				// mIsWIFI chooses between the two delays read from GlobalParam.
				if (mWSC.mIsWIFI) { Thread.sleep(DELAY_NEXT_SEARCH_WIFI); }
				else { Thread.sleep(DELAY_NEXT_SEARCH_3G); }
			} catch (InterruptedException e) {}
		}
		@Override
        protected void onPostExecute(Void result) {
    		ScopaApplication.log(TAG, "SearchRandomPlayerTask.onPostExecute()");
    		if (mWSC.mIsWIFI) {
    			CheckRequestToPlayTask checkReqToPlayTask = new CheckRequestToPlayTask();
    			checkReqToPlayTask.execute();
    		}
        }
		@Override
        protected void onCancelled(Void result) {
    		ScopaApplication.log(TAG, "SearchRandomPlayerTask.onCancelled()");
    		mWSC.sendRemoveRequestToPlay();
    		// avviaList is still null if the task was cancelled before its background part
    		// started.
    		if (avviaList == null) { return; }
        	for(RemoteWebPlayer giocatore : avviaList) {
        		// Skips the opponent that won the connection, so only the others are stopped.
        		if(giocatore != activeRWP) {
        			giocatore.cancelThreads();
        		}
        	}
        }
    }

    /**
     * Downloads up to mBufferLength (20) opponents as XML and turns each avversario element into a
     * RemoteWebPlayer. The pull parser keeps the latest text and assigns it at each child's end
     * tag. The player is added at the avversario end tag unless its android id is this device's
     * own. A parse or network error keeps the players read so far, and the main thread appends
     * them to the shown list.
     */
    private class ReadListAvversariTask extends AsyncTask<Void, ArrayList<RemoteWebPlayer>, ArrayList<RemoteWebPlayer>> {
    	private int mBufferLength = 20;
    	private final String page;
    	private static final String TAG_NOME = "nome";
    	private static final String TAG_BT_NAME = "bt_name";
    	private static final String TAG_COUNTRY = "country_code";
    	private static final String TAG_AVVERSARIO = "avversario";
    	private static final String TAG_ANDROID_ID = "android_id";
    	private static final String TAG_IP = "ip";
    	private static final String TAG_RANKING = "ranking";
    	private static final String TAG_PTI = "pti";
    	private static final String TAG_VITTORIE = "vittorie";
    	private static final String TAG_PAREGGI = "pareggi";
    	private static final String TAG_SCONFITTE = "sconfitte";
    	private static final String TAG_INTERRUZIONI = "interruzioni";
    	private static final String TAG_CONN_TYPE = "conn_type";
		private static final String TAG_AVATAR_ID = "avatar_id";
		ArrayList<RemoteWebPlayer> mTempItems;
		RemoteWebPlayer mTempPlayer;
        private String mText;
		private String mTag;
    	private ReadListAvversariTask() {
    		this.page = mWSC.HTTP_BASE_URL + "_android_get_lista_avversari.php?num=" + mBufferLength + "&android_id=" + mWSC.MY_ANDROID_ID;
    	}
    	@Override
		protected void onPreExecute() {
    		deactivateImgRefresh(imgRefreshAvversari);
    		progressAvversari.setVisibility(View.VISIBLE);
			tvElenco.setVisibility(View.INVISIBLE);
    	}
		@Override
		protected ArrayList<RemoteWebPlayer> doInBackground(Void... arg0) {
    		ScopaApplication.log(TAG, ">>ReadListAvversariTask.doInBackground() - " + page);
			try {
	        	int eventType;
				String vittorie = "";
				String sconfitte = "";
				String pareggi = "";
				String interruzioni = "";
				XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory.newInstance();
				XmlPullParser xpp = xmlFactoryObject.newPullParser();
				xpp.setInput(mWSC.getInputStreamHttpGet(page), null);
	            eventType = xpp.getEventType();
	            while (eventType != XmlPullParser.END_DOCUMENT){
	            	if (isCancelled()) {
			    		ScopaApplication.log(TAG, "<<ReadListAvversariTask.doInBackground() - CANCELLED");
						return null;
					}
	            	if(eventType == XmlPullParser.START_DOCUMENT) {
	            		// The list exists only after START_DOCUMENT. A failure before any input
	            		// leaves it null, and the completion handlers skip a null result.
	            		mTempItems = new ArrayList<RemoteWebPlayer>();
	            	} else if(eventType == XmlPullParser.START_TAG) {
	            		mTag = xpp.getName();
	            		if (mTag.equalsIgnoreCase(TAG_AVVERSARIO)) {
	            			mTempPlayer = new RemoteWebPlayer(mHandler);
	                	}
	            	} else if(eventType == XmlPullParser.END_TAG) {
	            		mTag = xpp.getName();
	            		if (mTag.equalsIgnoreCase(TAG_AVVERSARIO)) {
	            			// Builds the statistic in the order
	            			// vittorie/sconfitte/pareggi/interruzioni; values 12, 8, 1 and 0 give
	            			// (12/8/1/0).
	            			mTempPlayer.mRemoteStat = "(" + vittorie +
	            					"/" + sconfitte +
	            					"/" + pareggi +
	            					"/" + interruzioni + ")";
	            			// Leaves this device's own entry out of the list.
	            			if (!mTempPlayer.mRemoteAndroidId.equals(mWSC.MY_ANDROID_ID)) {
								mTempItems.add(mTempPlayer);
							}
	            		} else if (mTag.equalsIgnoreCase(TAG_NOME)) {
	                        mTempPlayer.nome = mText;
	            		} else if (mTag.equalsIgnoreCase(TAG_ANDROID_ID)) {
	            			mTempPlayer.mRemoteAndroidId = mText;
	                    } else if (mTag.equalsIgnoreCase(TAG_BT_NAME)) {
	                    	// An empty bt_name is shown as '-'.
	                    	if (mText.length() == 0) { mText = "-"; }
	                    	mTempPlayer.mRemoteBTName = mText;
	                    } else if (mTag.equalsIgnoreCase(TAG_COUNTRY)) {
	                    	mTempPlayer.mRemoteCountryCode = mText;
	                    } else if (mTag.equalsIgnoreCase(TAG_IP)) {
	                    	mTempPlayer.mRemoteIpAddress = mText;
	                    } else if (mTag.equalsIgnoreCase(TAG_CONN_TYPE)) {
							try {
								// A non-numeric conn_type falls back to 0.
								mTempPlayer.setRemoteConnType(Integer.valueOf(mText));
							} catch (Exception e) {
								mTempPlayer.setRemoteConnType(0);
							}
	                    } else if (mTag.equalsIgnoreCase(TAG_RANKING)) {
	                    	try {
								// A rank of 7 is shown as '7.'; a non-numeric rank is shown as
								// '--.'.
								int ranking = Integer.valueOf(mText);
								mTempPlayer.mRemoteRanking = ranking + ".";
							} catch (Exception e) {
								mTempPlayer.mRemoteRanking = EMPTY_POSIZIONE;
							}
		            	} else if (mTag.equalsIgnoreCase(TAG_PTI)) {
		            		try {
								int pti = Integer.valueOf(mText);
								mTempPlayer.mRemotePti = "" + pti;
							} catch (Exception e) {
								mTempPlayer.mRemotePti = EMPTY_PTI;
							}
		            	} else if (mTag.equalsIgnoreCase(TAG_VITTORIE)) {
		            		vittorie = mText;
		            	} else if (mTag.equalsIgnoreCase(TAG_PAREGGI)) {
		            		pareggi = mText;
		            	} else if (mTag.equalsIgnoreCase(TAG_SCONFITTE)) {
		            		sconfitte = mText;
		            	} else if (mTag.equalsIgnoreCase(TAG_INTERRUZIONI)) {
		            		interruzioni = mText;
		            	} else if (mTag.equalsIgnoreCase(TAG_AVATAR_ID)) {
		            		mTempPlayer.mAvatarID = mText;
		            	}
	            	} else if (eventType == XmlPullParser.TEXT) {
						mText = xpp.getText();
					}
					eventType = xpp.next();
	            }
			} catch (XmlPullParserException e) {
				ScopaApplication.log(TAG, "ReadListAvversariTask.doInBackground() - XmlPullParserException - " + e);
			} catch (IOException e) {
				ScopaApplication.log(TAG, "ReadListAvversariTask.doInBackground() - IOException - " + e);
			} catch (Exception e) {
				ScopaApplication.log(TAG, "ReadListAvversariTask.doInBackground() - Exception - " + e);
			}
    		ScopaApplication.log(TAG, "<<ReadListAvversariTask.doInBackground()");
    		return mTempItems;
    	}
		@Override
        protected void onPostExecute(ArrayList<RemoteWebPlayer> items) {
    		ScopaApplication.log(TAG, "ReadListAvversariTask.onPostExecute()");
			if (items != null) {
				ScopaApplication.log(TAG, "ReadListAvversariTask.onPostExecute() - add n. " + items.size());
				mAvversariList.addAll(items);
				mAvversariListAdapter.notifyDataSetChanged();
			}
			progressAvversari.setVisibility(View.INVISIBLE);
			activateImgRefresh(imgRefreshAvversari);
			if(mAvversariList.isEmpty()) {
                tvElenco.setVisibility(View.VISIBLE);
            } else {
                tvElenco.setVisibility(View.INVISIBLE);
            }
        }
		@Override
	    protected void onCancelled(ArrayList<RemoteWebPlayer> items) {
    		ScopaApplication.log(TAG, "ReadListAvversariTask.onCancelled()");
			if (items != null) {
				ScopaApplication.log(TAG, "ReadListAvversariTask.onCancelled() - add n. " + items.size());
				mAvversariList.addAll(items);
				mAvversariListAdapter.notifyDataSetChanged();
			}
			progressAvversari.setVisibility(View.INVISIBLE);
			activateImgRefresh(imgRefreshAvversari);
			if(mAvversariList.isEmpty()) {
                tvElenco.setVisibility(View.VISIBLE);
            } else {
                tvElenco.setVisibility(View.INVISIBLE);
            }
        }
    }

	/**
	 * Reads every stored friend from the database into RemoteWebPlayer objects. Cursor columns 0
	 * to 8 are id, name, bt name, rank, points, statistic, country, mazzo and stato. It then
	 * replaces the shown list and count. A stored rank or points value of 0 shows as a
	 * placeholder: rank 0 gives '--.' and rank 4 gives '4.'.
	 */
	private class ReadListAmiciFromDBTask extends AsyncTask<Void, ArrayList<RemoteWebPlayer>, ArrayList<RemoteWebPlayer>> {
		ArrayList<RemoteWebPlayer> mTempItems;
		RemoteWebPlayer mTempPlayer;
		private int mNumAmici = 0;
		@Override
		protected void onPreExecute() {
			deactivateImgRefresh(imgRefreshAmici);
			progressAmici.setVisibility(View.VISIBLE);
		}
		@Override
		protected ArrayList<RemoteWebPlayer> doInBackground(Void... arg0) {
    		ScopaApplication.log(TAG, ">>ReadListAmiciFromDBTask.doInBackground()");
			// Recupera elementi da db
			mTempItems = new ArrayList<RemoteWebPlayer>();
			app.db.open();
			Cursor c = app.db.getAllAmici();
			// Holds the database count, which can exceed the rows read if the task is cancelled
			// partway.
			mNumAmici += c.getCount();
			ScopaApplication.log(TAG, "ReadListAmiciFromDBTask.doInBackground() - NUM AMICI=" + mNumAmici);
			if (c.moveToFirst()) {
      			do {
        			if (isCancelled()) {
        				break;
					}
					mTempPlayer = new RemoteWebPlayer(mHandler);
					mTempPlayer.mRemoteAndroidId = c.getString(0);
					mTempPlayer.nome = c.getString(1);
					mTempPlayer.mRemoteBTName = c.getString(2);
					mTempPlayer.mRemoteRankingInt = c.getInt(3);
					mTempPlayer.mRemotePtiInt = c.getInt(4);
					mTempPlayer.mRemoteStat = c.getString(5);
					mTempPlayer.mRemoteCountryCode = c.getString(6);
					mTempPlayer.mRemoteMazzo = c.getString(7);
					mTempPlayer.mRemoteStato = c.getString(8);
					if (mTempPlayer.mRemoteRankingInt == 0) {
						mTempPlayer.mRemoteRanking = EMPTY_POSIZIONE;
					} else {
						mTempPlayer.mRemoteRanking = mTempPlayer.mRemoteRankingInt + ".";
					}
					if (mTempPlayer.mRemotePtiInt == 0) {
						mTempPlayer.mRemotePti = EMPTY_PTI;
					} else {
						mTempPlayer.mRemotePti = "" + mTempPlayer.mRemotePtiInt;
					}
					mTempItems.add(mTempPlayer);
      			} while (c.moveToNext());
      		}
			c.close();
			app.db.close();
    		ScopaApplication.log(TAG, "<<ReadListAmiciTask.doInBackground()");
			return mTempItems;
		}
		@Override
		protected void onPostExecute(ArrayList<RemoteWebPlayer> items) {
    		ScopaApplication.log(TAG, "ReadListAmiciFromDBTask.onPostExecute()");
			if (items != null) {
				ScopaApplication.log(TAG, "ReadListAmiciFromDBTask.onPostExecute() - add n. " + items.size());
				mAmiciList.clear();
				mAmiciList.addAll(items);
				mAmiciAdapter.notifyDataSetChanged();
				tvNumAmici.setText("" + mNumAmici);
			}
			progressAmici.setVisibility(View.GONE);
			activateImgRefresh(imgRefreshAmici);
			if(mAmiciList.isEmpty()) {
				tvElencoAmici.setVisibility(View.VISIBLE);
			} else {
				tvElencoAmici.setVisibility(View.INVISIBLE);
			}
		}
		@Override
		protected void onCancelled(ArrayList<RemoteWebPlayer> items) {
			ScopaApplication.log(TAG, "ReadListAmiciFromDBTask.onCancelled()");
			if (items != null) {
				ScopaApplication.log(TAG, "ReadListAmiciFromDBTask.onCancelled() - add n. " + items.size());
				mAmiciList.clear();
				mAmiciList.addAll(items);
				mAmiciAdapter.notifyDataSetChanged();
				tvNumAmici.setText("" + mNumAmici);
			}
			progressAmici.setVisibility(View.GONE);
			activateImgRefresh(imgRefreshAmici);
			if(mAmiciList.isEmpty()) {
				tvElencoAmici.setVisibility(View.VISIBLE);
			} else {
				tvElencoAmici.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Posts the login parameters built by mWSC. If the response ends in OK after trimming, the
	 * task shows the online icon and starts ReadMyDataTask and the opponent list load. Anything
	 * else, including an empty response, shows the offline icon, empties the list and retries
	 * after DELAY_NEXT_LOGIN.
	 */
	private class SendLoginTask extends AsyncTask<Void, Void, Void> {
    	String page = mWSC.HTTP_BASE_URL + "_android_login.php";
    	String response = "";
    	List<NameValuePair> nameValuePairs;
    	public SendLoginTask(List<NameValuePair> nameValuePairs) {
            this.nameValuePairs = nameValuePairs;
    	}
    	@Override
		protected void onPreExecute() {
    		deactivateImgRefresh(imgRefreshAvversari);
    		progressAvversari.setVisibility(View.VISIBLE);
    	}
		@Override
		protected Void doInBackground(Void... params) {
			ScopaApplication.log(TAG, "SendLoginTask.run() - " + page);
			response = mWSC.executeHttpPost(page, nameValuePairs);
			ScopaApplication.log(TAG, "SendLoginTask.run() - Response: " + response);
			return null;
		}
		@Override
		protected void onPostExecute(Void aVoid) {
    		ScopaApplication.log(TAG, "SendLoginTask.onPostExecute()");
    		progressAvversari.setVisibility(View.INVISIBLE);
    		activateImgRefresh(imgRefreshAvversari);
    		if (response.trim().endsWith("OK")) {
	        	// LOGIN OK
        		ScopaApplication.log(TAG, "SendLoginTask.onPostExecute() - LOGIN OK");
        		tvMyName.setCompoundDrawablesWithIntrinsicBounds(0, 0, android.R.drawable.presence_online, 0);
        		// Visualizza i miei dati
				new ReadMyDataTask().execute();
        		// Prepara la lista avversari e richiedi partita
        		loadListAvversari();
	        } else {
	        	// LOGIN NON RIUSCITO
        		ScopaApplication.log(TAG, "SendLoginTask.onPostExecute() - LOGIN FALLITA");
        		tvMyName.setCompoundDrawablesWithIntrinsicBounds(0, 0, android.R.drawable.presence_offline, 0);
	        	mAvversariList.clear();
	        	mAvversariListAdapter.notifyDataSetChanged();
        		// Only one retry is kept queued.
        		mHandler.removeCallbacks(doLogin);
				mHandler.postDelayed(doLogin, DELAY_NEXT_LOGIN);
	        }
	    }		
		@Override
		protected void onCancelled(Void aVoid) {
    		ScopaApplication.log(TAG, "SendLoginTask.onCancelled()");
    		progressAvversari.setVisibility(View.INVISIBLE);
    		activateImgRefresh(imgRefreshAvversari);
		}
    }

	/**
	 * Reads this device's rank, points, country and counters from the server, using -1 for a
	 * missing or non-numeric value. On completion it shows them, saves them to preferences for the
	 * next start, and builds the total and the statistic string. With vittorie 10, pareggi 2,
	 * sconfitte 5 and interruzioni missing, the string is (10/2/5/-) and the total 17, since
	 * missing counters add nothing.
	 */
	private class ReadMyDataTask extends AsyncTask<Void, Void, Void> {
    	private final String page;
    	private ReadMyDataTask() {
    		this.page = mWSC.HTTP_BASE_URL + "_android_get_mydata.php";
    	}
    	private int posizione = -1;
    	private int punti = -1;
    	private String country = "";
    	private int vittorie = -1;
    	private int pareggi = -1;
    	private int sconfitte = -1;
    	private int interruzioni = -1;
		@Override
		protected Void doInBackground(Void... params) {
			ScopaApplication.log(TAG, "ReadMyDataTask.doInBackground() - " + page);
			String xml = mWSC.executeHttpPost(page, mWSC.paramPost_MY_ANDROID_ID);
			Document doc = mWSC.XMLfromString(xml);
			// With no document (an empty or invalid answer) it returns early with every value
			// still -1, so placeholders are shown and saved.
			if (doc == null) { return null; }
			Element docEle = doc.getDocumentElement();
			ScopaApplication.log(TAG, "ReadMyDataTask.doInBackground() - Root: " + docEle.getNodeName());
			try {
				Element elem = (Element) docEle.getElementsByTagName("posizione").item(0);
				String value = elem.getFirstChild().getNodeValue();
				ScopaApplication.log(TAG, "ReadMyDataTask.doInBackground() - Posizione: " + value);
				posizione = Integer.valueOf(value); 
	    	} catch (Exception e) {
				posizione = -1;
	    	}
	    	try {
				Element elem = (Element) docEle.getElementsByTagName("punti").item(0);
				String value = elem.getFirstChild().getNodeValue();
				ScopaApplication.log(TAG, "ReadMyDataTask.doInBackground() - Punti: " + value);
				punti = Integer.valueOf(value); 
	    	} catch (Exception e) {
				punti = -1;
	    	}
	    	try {
				Element elem = (Element) docEle.getElementsByTagName("country").item(0);
				country = elem.getFirstChild().getNodeValue();
				ScopaApplication.log(TAG, "ReadMyDataTask.doInBackground() - Country: " + country);
	    	} catch (Exception e) {
				country = "";
	    	}
	    	try {
				Element elem = (Element) docEle.getElementsByTagName("vittorie").item(0);
				String value = elem.getFirstChild().getNodeValue();
				ScopaApplication.log(TAG, "ReadMyDataTask.doInBackground() - Vittorie: " + value);
				vittorie = Integer.valueOf(value);
	    	} catch (Exception e) {
	    		vittorie = -1;
	    	}
	    	try {
				Element elem = (Element) docEle.getElementsByTagName("pareggi").item(0);
				String value = elem.getFirstChild().getNodeValue();
				ScopaApplication.log(TAG, "ReadMyDataTask.doInBackground() - Pareggi: " + value);
				pareggi = Integer.valueOf(value);
	    	} catch (Exception e) {
	    		pareggi = -1;
	    	}
	    	try {
				Element elem = (Element) docEle.getElementsByTagName("sconfitte").item(0);
				String value = elem.getFirstChild().getNodeValue();
				ScopaApplication.log(TAG, "ReadMyDataTask.doInBackground() - Sconfitte: " + value);
				sconfitte = Integer.valueOf(value);
	    	} catch (Exception e) {
				sconfitte = -1;
	    	}
	    	try {
				Element elem = (Element) docEle.getElementsByTagName("interruzioni").item(0);
				String value = elem.getFirstChild().getNodeValue();
				ScopaApplication.log(TAG, "ReadMyDataTask.doInBackground() - Interruzioni: " + value);
				interruzioni = Integer.valueOf(value);
	    	} catch (Exception e) {
				interruzioni = -1;
	    	}
			return null;
		}
		@Override
		protected void onPostExecute(Void aVoid) {
    		ScopaApplication.log(TAG, "ReadMyDataTask.onPostExecute()");
    		// POSIZIONE
    		String val = EMPTY_POSIZIONE;
    		if (posizione == -1) {
    			val = EMPTY_POSIZIONE;
    		} else {
    			val = posizione + ".";
    		}
    		mEditor.putString(PREF_MY_WEB_RANKING, val);
    		tvMyRanking.setText(val);
    		// PUNTI
    		val = EMPTY_PTI;
    		if (punti == -1) {
    			val = EMPTY_PTI;
    		} else {
    			val = "" + punti;
    		}
    		mEditor.putString(PREF_MY_WEB_PTI, val);
    		tvMyPti.setText(val);
    		// COUNTRY
    		mEditor.putString(PREF_MY_WEB_COUNTRY, country);
    		imgMyCountry.setImageDrawable(getFlag(country));
    		// STAT
    		int nPartite = 0;
    		StringBuilder sb = new StringBuilder();
    		// VITTORIE
    		val = "-";
    		if (vittorie == -1) {
    			val = "-";
    		} else {
    			val = "" + vittorie;
    			nPartite += vittorie;
    		}
    		mEditor.putString(PREF_MY_WEB_VITTORIE, val);
    		tvMyVittorie.setText(val);
    		sb.append("(" + val + "/");
    		// PAREGGI
    		val = "-";
    		if (pareggi == -1) {
    			val = "-";
    		} else {
    			val = "" + pareggi;
    			nPartite += pareggi;
    		}
    		mEditor.putString(PREF_MY_WEB_PAREGGI, val);
    		tvMyPareggi.setText(val);
    		sb.append(val + "/");
    		// SCONFITTE
    		val = "-";
    		if (sconfitte == -1) {
    			val = "-";
    		} else {
    			val = "" + sconfitte;
    			nPartite += sconfitte;
    		}
    		mEditor.putString(PREF_MY_WEB_SCONFITTE, val);
    		tvMySconfitte.setText(val);
    		sb.append(val + "/");
    		// INTERRUZIONI
    		val = "-";
    		if (interruzioni == -1) {
    			val = "-";
    		} else {
    			val = "" + interruzioni;
    			nPartite += interruzioni;
    		}
    		mEditor.putString(PREF_MY_WEB_INTERRUZIONI, val);
    		tvMyInterruzioni.setText(val);
    		sb.append(val + ")");
    		// NUM PARTITE
    		val = "" + nPartite;
    		mEditor.putString(PREF_MY_WEB_NUM_PARTITE, val);
    		tvNumPartiteMie.setText(val);
    		// STRING STAT
    		val = sb.toString();
    		mEditor.putString(PREF_MY_WEB_STAT, val);
    		tvMyStat.setText(val);
    		// SAVE
    		mEditor.commit();
		}
    }
    
    /**
     * Reads the total match and player counts; a missing value shows as '-'. Numbers are formatted
     * with the locale's grouping, so 12345 becomes 12,345 in an English locale. The player total
     * also sets how many ranking pages the next button can reach.
     */
    private class ReadStatTotaliTask extends AsyncTask<Void, Void, Void> {
    	String page = mWSC.HTTP_BASE_URL + "_android_get_stat_totali.php";
		private int partite = -1;
		private int giocatori = -1;
		@Override
		protected Void doInBackground(Void... params) {
			ScopaApplication.log(TAG, "ReadStatTotaliTask.doInBackground() - " + page);
			String xml = mWSC.executeHttpGet(page);
			Document doc = mWSC.XMLfromString(xml);
			if (doc == null) { return null; }
			Element docEle = doc.getDocumentElement();
			ScopaApplication.log(TAG, "ReadStatTotaliTask.doInBackground() - Root: " + docEle.getNodeName());
			try {
				Element elem = (Element) docEle.getElementsByTagName("partite").item(0);
				String value = elem.getFirstChild().getNodeValue();
				ScopaApplication.log(TAG, "ReadStatTotaliTask.doInBackground() - Partite: " + value);
				partite = Integer.valueOf(value); 
	    	} catch (Exception e) {
				partite = -1;
	    	}
	    	try {
				Element elem = (Element) docEle.getElementsByTagName("utenti").item(0);
				String value = elem.getFirstChild().getNodeValue();
				ScopaApplication.log(TAG, "ReadStatTotaliTask.doInBackground() - Giocatori: " + value);
				giocatori = Integer.valueOf(value);
	    	} catch (Exception e) {
	    		giocatori = -1;
	    	}
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			ScopaApplication.log(TAG, "ReadStatTotaliTask.onPostExecute()");
			if (partite == -1) {
				tvNumPartiteTot.setText("-");
			} else {
				tvNumPartiteTot.setText(String.format("%,d", partite));
			}
			if (giocatori == -1) {
				tvNumGiocatoriTot.setText("-");
				// With an unknown total, only page 1 can be reached.
				mClassificaMaxPage = 1;
			} else {
				tvNumGiocatoriTot.setText(String.format("%,d", giocatori));
				// One page per 20 players, rounded up. 45 players give 3 pages, at offsets 0, 20
				// and 40; 40 players give 2.
				mClassificaMaxPage = (giocatori + mClassificaSize - 1) / mClassificaSize;
			}
        }
    }
		
	/**
	 * Reads the current user and match counts, posting this device's id. A count of zero shows '-'
	 * just like a missing one.
	 */
	private class ReadStatOnlineTask extends AsyncTask<Void, Void, Void> {
    	String page = mWSC.HTTP_BASE_URL + "_android_get_stat_correnti.php";
    	int nPartite = 0, nAvversari = 0;
    	@Override
		protected Void doInBackground(Void... params) {
    		ScopaApplication.log(TAG, "ReadStatOnlineTask.doInBackground() - " + page);
    		String xml = mWSC.executeHttpPost(page, mWSC.paramPost_MY_ANDROID_ID);
    		Document doc = mWSC.XMLfromString(xml);
			if (doc == null) { return null; }
			Element docEle = doc.getDocumentElement();
			ScopaApplication.log(TAG, "ReadStatOnlineTask.doInBackground() - Root: " + docEle.getNodeName());
	    	try {
				Element elem = (Element) docEle.getElementsByTagName("utenti").item(0);
				String value = elem.getFirstChild().getNodeValue();
				ScopaApplication.log(TAG, "ReadStatOnlineTask.run() - Utenti: " + value);
				nAvversari = Integer.valueOf(value); 
	    	} catch (Exception e) {
	    		nAvversari = 0;
	    	}
	    	try {
				Element elem = (Element) docEle.getElementsByTagName("partite").item(0);
				String value = elem.getFirstChild().getNodeValue();
				ScopaApplication.log(TAG, "ReadStatOnlineTask.run() - Partite: " + value);
				nPartite = Integer.valueOf(value);
	    	} catch (Exception e) {
	    		nPartite = 0;
	    	}
    		return null;
    	}
    	@Override
        protected void onPostExecute(Void result) {
    		ScopaApplication.log(TAG, "ReadStatOnlineTask.onPostExecute()");
    		if (nPartite == 0) {
    			tvNumPartite.setText("-");
			} else {
				tvNumPartite.setText(String.format("%,d", nPartite));
			}
    		if (nAvversari == 0) {
    			tvNumDisponibili.setText("-");
			} else {
				tvNumDisponibili.setText(String.format("%,d", nAvversari));
			}
        }
    }

	/**
	 * Refreshes stored friends from the server one at a time. It reads the ids from the database
	 * and deletes friends past the twentieth. Each of the first twenty is fetched by android id,
	 * parsed into the shared mTempPlayer and written back with updateAmico. A friend whose answer
	 * lacks nome, bt_name or country_code is left unchanged. Afterwards, finished or cancelled,
	 * the list is reloaded from the database.
	 */
	private class ReadAmiciDataTask extends AsyncTask<Void, Void, Void> {
		private final String page;
		private RemoteWebPlayer mTempPlayer;
		private ReadAmiciDataTask() {
			this.page = mWSC.HTTP_BASE_URL + "_android_get_data_amico.php";
			// One player object is reused for every friend, and resetRWP clears it before each.
			mTempPlayer = new RemoteWebPlayer(mHandler);
		}
		@Override
		protected void onPreExecute() {
			deactivateImgRefresh(imgRefreshAmici);
			progressAmici.setVisibility(View.VISIBLE);
			tvElencoAmici.setVisibility(View.INVISIBLE);
		}
		@Override
		protected Void doInBackground(Void... params) {
			ScopaApplication.log(TAG, "ReadAmiciDataTask.doInBackground() - " + page);
			ArrayList<String> listaAmici = new ArrayList<String>();
			app.db.open();
			Cursor c = app.db.getAllAmici();
			if (c.moveToFirst()) {
				do {
					listaAmici.add(c.getString(0));
				} while (c.moveToNext());
			}
			c.close();
			app.db.close();
			ScopaApplication.log(TAG, "ReadAmiciDataTask.doInBackground() - NUM AMICI=" + c.getCount());
			int index = 0;
			for (String androidId : listaAmici) {
				if (isCancelled()) { break; }
				// Oltre i primi 20 amici vengono rimossi
				index++;
				// With 23 stored friends, the 21st to 23rd are removed and only the first 20 are
				// updated.
				if (index > 20) {
					app.db.open();
					app.db.removeAmico(androidId);
					app.db.close();
					continue;
				}
				// Recupera e aggiorna dati amico
				mTempPlayer.resetRWP();
				mTempPlayer.mRemoteAndroidId = androidId;
				ScopaApplication.log(TAG, "ReadAmiciDataTask.doInBackground() - Recupera amico (" + index + ") : " + listaAmici);
				// Chiama server
				String response = mWSC.executeHttpGet(page + "?" + mWSC.paramGetAndroidId(mTempPlayer.mRemoteAndroidId));
				try {
					Document doc = mWSC.XMLfromString(response);
					// An empty or invalid answer skips this friend.
					if (doc == null) { continue; }
					docEle = doc.getDocumentElement();
					parseXmlElement();
					app.db.open();
					app.db.updateAmico(mTempPlayer);
					app.db.close();
					ScopaApplication.log(TAG, "ReadAmiciDataTask.doInBackground() - UPDATE DONE");
				} catch (Exception e) {
					ScopaApplication.log(TAG, "ReadAmiciDataTask.doInBackground() - NO UPDATE " + mTempPlayer.mRemoteAndroidId);
				}
			}
			return null;
		}
		private Element docEle;
		private Element elem;
		private String value;
		private String readTagValue(String tag) throws Exception {
			elem = (Element) docEle.getElementsByTagName(tag).item(0);
			value = elem.getFirstChild().getNodeValue();
			return value;
		}
		private void parseXmlElement() throws Exception {
			ScopaApplication.log(TAG, "ReadAmiciDataTask.parseXmlElement()");
			// These three fields have no fallback. A missing one throws out of parseXmlElement,
			// and the update for that friend is skipped.
			mTempPlayer.nome = readTagValue("nome");
			mTempPlayer.mRemoteBTName = readTagValue("bt_name");
			mTempPlayer.mRemoteCountryCode = readTagValue("country_code");
			try {
				// mazzo and stato fall back together: if either one is missing, both get defaults.
				mTempPlayer.mRemoteMazzo = readTagValue("mazzo");
				mTempPlayer.mRemoteStato = readTagValue("stato");
			} catch (Exception e) {
				mTempPlayer.mRemoteMazzo = "-";
				mTempPlayer.mRemoteStato = "offline";
			}
			try {
				int ranking = Integer.valueOf(readTagValue("ranking"));
				mTempPlayer.mRemoteRanking = ranking + ".";
				mTempPlayer.mRemoteRankingInt = ranking;
			} catch (Exception e) {
				mTempPlayer.mRemoteRanking = EMPTY_POSIZIONE;
				mTempPlayer.mRemoteRankingInt = 0;
			}
			try {
				int pti = Integer.valueOf(readTagValue("pti"));
				mTempPlayer.mRemotePti = "" + pti;
				mTempPlayer.mRemotePtiInt = pti;
			} catch (Exception e) {
				mTempPlayer.mRemotePti = EMPTY_PTI;
				mTempPlayer.mRemotePtiInt = 0;
			}
			try {
				mTempPlayer.mRemoteIpAddress = readTagValue("ip");
			} catch (Exception e) {
				mTempPlayer.mRemoteIpAddress = "";
			}
			try {
				String p1 = readTagValue("vittorie");
				String p2 = readTagValue("pareggi");
				String p3 = readTagValue("sconfitte");
				String p4 = readTagValue("interruzioni");
				// Spaced statistic in the order vittorie / sconfitte / pareggi / interruzioni;
				// vittorie 12, pareggi 1, sconfitte 8 and interruzioni 0 give '( 12 / 8 / 1 / 0
				// )'.
				mTempPlayer.mRemoteStat = "( " + p1 + " / " + p3 + " / " + p2 + " / " + p4 + " )";
			} catch (Exception e) {
				mTempPlayer.mRemoteStat = "(-/-/-/-)";
			}
		}
		@Override
		protected void onPostExecute(Void result) {
			ScopaApplication.log(TAG, "ReadAmiciDataTask.onPostExecute()");
			progressAmici.setVisibility(View.GONE);
			activateImgRefresh(imgRefreshAmici);
			// Reloads the list from the database so the updated rows appear.
			loadListAmici();
		}
		@Override
		protected void onCancelled(Void result) {
			ScopaApplication.log(TAG, "ReadAmiciDataTask.onCancelled()");
			progressAmici.setVisibility(View.GONE);
			activateImgRefresh(imgRefreshAmici);
			loadListAmici();
		}
	}

}
