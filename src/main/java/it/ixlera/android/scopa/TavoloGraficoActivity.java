/*
 * Draws a two-player scopa table and turns the player's touches into moves on the shared Tavolo
 * held by ScopaApplication. onCreate picks the layout and speed from the game type, binds the
 * views and listeners, registers itself as the view of the GestoreTavolo controller and, on a
 * fresh launch, starts the game. The controller reaches the screen through updateGUI, which posts
 * each request to the main-thread Handler. updateResultsInUi redraws everything from the current
 * Tavolo state, and animPrendiCarte plays a capture and then advances the table's state machine.
 * In same-device play an accelerometer poll decides whose cards face up, and when the second
 * person looks the table view is flipped for them.
 */
package it.ixlera.android.scopa;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

import it.ixlera.android.scopa.Tavolo.FSM;
import it.ixlera.android.scopa.ads.MyAdManager;
import it.ixlera.android.scopa.vsandroid.ManageVsAndroidActivity;
import it.ixlera.android.scopa.web.RemoteWebPlayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Activity di rappresentazione del tavolo da gioco in versione grafica
 *  
 * @see {@link ScopaApplication.getTavolo()}
 */
public class TavoloGraficoActivity extends Activity implements SensorEventListener {
	
	public static String TAG = "TavoloGraficoActivity";

	// tipoPartita: 1 vs Android, 2 vs amico (stesso dispositivo), 3 Bluetooth, 4 Web
	protected ScopaApplication app;
	
	/**
	 * Requests accepted by updateGUI. SHOW_CHAT, SHOW_EMOTICON and ANIM_PRENDI_CARTE read the
	 * params list; the others ignore it.
	 */
	public static enum GUI { UPDATE_ALL, SHOW_FINE_PARTITA, SHOW_INTERRUZIONE_PARTITA, SHOW_CHAT, SHOW_EMOTICON, SHOW_QUIT_OR_WAIT, SHOW_ALERT_PLAY, SHOW_CONNECTION_LOST, SHOW_CLIENT_LOST, ANIM_PRENDI_CARTE  }
	
	/**
	 * Ids passed to showDialog. onCreateDialog builds each dialog, and onPrepareDialog refreshes
	 * the end-of-game and chat dialogs every time they are shown.
	 */
	private static final int 
	      DIALOG_FINEPARTITA = 1,
	      DIALOG_VS1_HELP = 2,
	      DIALOG_CHAT = 3,
	      DIALOG_INTERRUZIONE = 4,
	      DIALOG_QUIT_OR_WAIT = 5,
	      DIALOG_CLIENT_LOST = 6,
	      DIALOG_CONNECTION_LOST = 7;
	
	/**
	 * Count of selectable emoticons, emo01 to emo06. Index 0 is the idle face, so idDrawableEmo is
	 * sized 7 in impostaListener; raising this count needs that size raised too.
	 */
	private static final int NUM_EMOTICONS = 6;
	
	/**
	 * Resting rotation in degrees for each of the ten bank slots, applied by resetCarteBanco when
	 * card rotation is enabled. For example, slot 3 rests at 20 degrees and slot 4 at -20.
	 */
	private static final int[] CARTE_ROTATION_YES = { 5, 0, -5, 20, -20, 30, -30, -30, 40, -40 };
	/**
	 * All-zero rotations, used when PREF_ROTAZIONE_CARTE is off so the bank cards lie straight.
	 */
	private static final int[] CARTE_ROTATION_NO =   { 0, 0, 0,  0, 0,   0, 0,   0, 0, 0};
	/**
	 * Left-to-right rank of each bank slot, indexed by slot. Slot 8 has rank 0 and is leftmost,
	 * and slot 3 has rank 9. animPrendiCarte sorts the captured slots by this rank.
	 */
	private static final int[] ORDINE_SX_DX = { 5, 7, 3, 9, 1, 4, 2, 6, 0, 8 };
	
	/**
	 * PREF_ROTAZIONE_CARTE cached in onCreate. It chooses which rotation table resetCarteBanco
	 * uses.
	 */
	private boolean prefRotazioneCarte;
	/**
	 * Horizontal offset in pixels for each bank slot, read once from the traslation_carte
	 * dimension array. It is the resting translationX of the slot and also the X target when a
	 * captured card rises.
	 */
	private float[] traslation_carte;

	/**
	 * Created along with the activity on the main thread, so posted Runnables touch views on that
	 * thread. onDestroy sets it to null, after which updateGUI drops requests.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Set only in same-device games (GIOCA_VS_1). onResume and onStop use it only in that mode.
	 */
	private SensorManager sensorManager;
	
	/**
	 * Local reference to app.tavolo. creaNuovoTavolo and the Bluetooth restart paths replace it
	 * with a new table.
	 */
	private Tavolo tavolo;
	/**
	 * The app-wide controller. This activity registers itself as the controller's view.
	 */
	private GestoreTavolo controllerTavolo;
	private TextView tvChat, tvMsgDown, tvMsgUp;
	
	/** Immagine dell'avversario */
	private ImageView imgAndroid;
	/** Bandiera del paese dell'avversario */
	private ImageView imgAvvCountry;
	
	/** Avatar del giocatore */
	private ImageView imgAvatar;
	
	/** Mazzo */
	private ImageView imgMazzo;
	/** RadioButton (scopetta) accanto al nome del giocatore con la mano */
	private RadioButton rbGiocatore;
	/** RadioButton (scopetta) accanto al nome dell'avversario con la mano */
	private RadioButton rbAvversario;
	/** TextView con nome del giocatore umano */
	private TextView tvNomeGiocatore;
	/** TextView con nome dell'avversario */
	private TextView tvNomeAvversario;
	/** TextView con i punti parziali del giocatore umano */
	private TextView tvPuntiParzialiGiocatore;
	/** TextView con i punti parziali del giocatore avversario */
	private TextView tvPuntiParzialiAvversario;
	/** TextView con numero di scope del giocatore umano */
	private TextView tvPuntiTotaliGiocatore;
	/** TextView con numero di scope del giocatore avversario */
	private TextView tvPuntiTotaliAvversario;	
	/** Layout che contiene le carte */
	private RelativeLayout layoutCarte;
	/** Carte mostrate a terra */
	private ImageView[] imgBanco;
	/** Carte mostrate al giocatore avversario */
	private ImageView[] imgCartaAvversario;
	/** Carte mostrate al giocatore umano, reali pulsanti */
	private ImageButton[] imgCartaGiocatore;
	/** TextView che indica il numero di carte rimanenti da distribuire nel mazzo */
	private TextView tvCarteResidue;
	
	/**
	 * Card backs and the empty-deck outline, loaded by name from the chosen deck style in
	 * inizializzaUI.
	 */
	private Drawable drawDorso, drawDorsoAvversario;
	private Drawable drawBordo;
	/**
	 * Reused for each 180-degree flip in updateResultsInUi and rebuilt before each group of views.
	 */
	private Animation animRotate;
	/**
	 * Blinks a player's partial-score text after a scopa. Alpha runs from 0.5 to 1 over 200 ms,
	 * repeated 5 times and reversing each time.
	 */
	private Animation animFadePunti;
	
	private ImageView imgEmoButton;
	private ImageView imgEmoBT;
	private View emoView;
	private LinearLayout emoLayout;
	private LinearLayout emoLayoutBT;
	private ImageView imgChatButton;
	private ImageView imgVS1Help;
	
	/**
	 * Drawable ids of the emoticons by index. Slot 0 is the idle face, and slots 1 to
	 * NUM_EMOTICONS are filled in impostaListener.
	 */
	private int[] idDrawableEmo;
	
	/**
	 * The opponent's emoticon bubble. It is added to emoLayoutBT while an emoticon is shown and
	 * removed by stopShowingEmoticon.
	 */
	private View emoViewBT;
	
	/**
	 * Created only outside same-device games, so the lifecycle methods check it for null.
	 */
	private MyAdManager mAdManager;
	
	/**
	 * Builds the screen for the game type held in app.tipoPartita and binds this activity to the
	 * shared table and controller. The steps run in order: views first, then the first redraw,
	 * then listeners, then the controller link, then the game start.
	 */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		ScopaApplication.log(TAG, "+++onCreate()");

		app = ScopaApplication.getInstance();
		// Same-device play is locked to landscape and reads the accelerometer, which decides whose
		// hand is shown face up.
		if (app.tipoPartita == ScopaApplication.GIOCA_VS_1) {
			super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		}
		// Same-device play has its own layout with the help icon and clickable opponent cards.
		// Every other mode shares tavolo_grafico.
		if (app.tipoPartita == ScopaApplication.GIOCA_VS_1) {
			super.setContentView(R.layout.tavolo_grafico_vs1);
		} else {
			super.setContentView(R.layout.tavolo_grafico);
		}

		// Card rotation defaults to on when the preference was never saved.
		prefRotazioneCarte = app.prefs.getBoolean("PREF_ROTAZIONE_CARTE", true);
		
		// app speed
		app.speedFactor = 1f;
		// Only games against the computer honour the speed preference. speedFactor multiplies
		// every animation duration and delay: V1 gives 2, so 500 ms becomes 1000 ms; V3 gives 0.5,
		// so it becomes 250 ms; any other value keeps 1.
		if (app.tipoPartita == ScopaApplication.GIOCA_VS_ANDROID) {
			String prefSpeed = app.prefs.getString("PREF_VELOCITA", "V2");
			if (prefSpeed.equals("V1")) app.speedFactor = 2f;
			if (prefSpeed.equals("V3")) app.speedFactor = 0.5f;
			ScopaApplication.log(TAG, "Velocit\u00e0 = " + prefSpeed);
		}
		
		//restore App reference to Tavolo
		this.tavolo = app.tavolo;
		// In same-device play nobody looks until the device is tilted. In every other mode the
		// local player G1 always sees their own hand.
		if (app.tipoPartita == ScopaApplication.GIOCA_VS_1) {
			tavolo.giocatoreCheGuarda = null;
		} else {
		   tavolo.setGiocatoreCheGuarda("G1");
		}
		
		//initialize UI
		inizializzaUI();
		// inizializzaUI must run first, because it binds the views and loads the drawables that
		// this redraw uses.
		updateResultsInUi();		
		
		//initialize UI listeners
		impostaListener();
		
		//retrieve controller
		controllerTavolo = app.controllerTavolo;
		// Once registered as the view, the controller can drive this screen through updateGUI.
		if (controllerTavolo != null) {
			controllerTavolo.setView(this);
		}
		
		// A saved state means the activity is being recreated for a game already in progress, so
		// the game is started only on a fresh launch.
		if (icicle == null) { //nessuno stato salvato da ripristinare
			if (app.tipoPartita == ScopaApplication.GIOCA_VS_ANDROID ||
				app.tipoPartita == ScopaApplication.GIOCA_VS_1) {
				//start game automatically for 1vs... games
				controllerTavolo.avvia(tavolo);
			} else if (app.tipoPartita == ScopaApplication.GIOCA_VS_BLUETOOTH ||
					   app.tipoPartita == ScopaApplication.GIOCA_VS_INTERNET ) {
				// In Bluetooth and Internet games only the server deals, after a 500 ms pause. The
				// client waits for the server to start.
				if (app.isServer) { // if server, start game
					try { Thread.sleep(500); } catch (InterruptedException e) {}
				    controllerTavolo.avvia(tavolo);
				}
			}
		}
		
		// ADS if not VS Friend
		if (app.tipoPartita != ScopaApplication.GIOCA_VS_1) {
			// The ad manager follows this activity's lifecycle in onResume, onPause and onDestroy.
			mAdManager = new MyAdManager(this);
			mAdManager.setView((AdView)findViewById(R.id.adBottom));
			// The banner is shown only when tipoApp is 1, but the manager is created either way.
			if (app.tipoApp == 1) {
				mAdManager.showBanner();
			}
		}
		
		// Redrawn again after the game may have started, so the cards just dealt appear on screen.
		updateResultsInUi();
	}
	
	/**
	 * Inizializza la UI del tavolo virtuale this.tavolo 
	 */
	public void inizializzaUI() {
		// Binds every view of the chosen layout, applies the saved chat and avatar settings, loads
		// the deck drawables and places the bank cards at their resting offsets. Listeners are
		// attached later, in impostaListener.
		ScopaApplication.log(TAG, "inizializzaUI()");
		
		emoLayout = (LinearLayout)findViewById(R.id.emoLayout);
		emoLayoutBT = (LinearLayout)findViewById(R.id.emoLayoutBT);
		imgEmoButton = (ImageView) findViewById(R.id.imgEmoButton);
		LayoutInflater li = LayoutInflater.from(this);
		// Both emoticon panels are inflated once and then added to or removed from their layouts
		// on demand, so the same views and their click listeners are reused.
		emoView = li.inflate(R.layout.dialog_smiley_down, null);
		emoViewBT = li.inflate(R.layout.dialog_smiley_up, null);
		
		imgEmoBT = (ImageView) emoViewBT.findViewById(R.id.imgEmoBT);

		tvChat = (TextView) findViewById(R.id.tvChat);
		imgChatButton = (ImageView) findViewById(R.id.imgChatButton);
		// chat enabled by default
		boolean isEnabled = app.prefs.getBoolean("PREF_CHAT_ENABLED", true);
		// Chat stays on unless PREF_CHAT_ENABLED is false. When it is off, the chat icon is not
		// clickable and is drawn greyed out.
		imgChatButton.setClickable(isEnabled);
		if (isEnabled) {
			imgChatButton.setImageResource(R.drawable.social_chat2);
			tvChat.setText(" ON");
			tvChat.setTextColor(Color.WHITE);
		} else {
			imgChatButton.setImageResource(R.drawable.social_chat2_off);
			tvChat.setText(" OFF");
			tvChat.setTextColor(Color.GRAY);
		}
		tvMsgDown = (TextView) findViewById(R.id.tvMsgDown);
		tvMsgUp = (TextView) findViewById(R.id.tvMsgUp);

		// Tapping anywhere on the background closes the player's emoticon panel.
		View myLayout = findViewById(R.id.layoutSfondo);
		app.setSfondoView(myLayout);
		myLayout.setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						// chiude il pannello delle emoticon
			            emoLayout.removeAllViews();
					}
				}
		);
		
		tvNomeAvversario = (TextView) findViewById(R.id.tvNomeA);
		tvPuntiParzialiAvversario = (TextView) findViewById(R.id.tvPtiParzialiA);
		tvPuntiTotaliAvversario = (TextView) findViewById(R.id.tvPtiTotaliA);
		imgAvvCountry = (ImageView) findViewById(R.id.imgAvvCountry);
		imgAvatar = (ImageView) findViewById(R.id.imgAvatar);

		// The avatar name is "avatar_" followed by the last five characters of myAvaterID, so the
		// id needs at least five characters. getIdentifier returns 0 for an unknown name, and the
		// layout's default image then stays.
		String myPicName = "@drawable/avatar_" + app.myAvaterID.substring(app.myAvaterID.length()-5);
		int myPicID = super.getResources().getIdentifier(myPicName, null, super.getPackageName());
		ScopaApplication.log(TAG, "imgAvatar uri = " + myPicName + " resource = " + myPicID);
		if ( myPicID > 0 ) {
			imgAvatar.setImageDrawable(super.getResources().getDrawable(myPicID));
		}
		
		// Only the Bluetooth, Internet and computer modes set the opponent picture. In same-device
		// play imgAndroid stays unset.
		switch (app.tipoPartita) {
		case ScopaApplication.GIOCA_VS_BLUETOOTH:
			imgAndroid = (ImageView) findViewById(R.id.imgAndroid);
			imgAndroid.setImageResource(R.drawable.android_bt);
			break;
		case ScopaApplication.GIOCA_VS_INTERNET:
			imgAndroid = (ImageView) findViewById(R.id.imgAndroid);
			imgAndroid.setImageResource(R.drawable.android_web);

			Drawable dr;
			// getIdentifier yields 0 for an unknown country code, and getDrawable(0) then throws
			// Resources.NotFoundException. The catch falls back to the noflag image.
			try {
				RemoteWebPlayer rwp = (RemoteWebPlayer)tavolo.avversario;
				ScopaApplication.log(TAG, "rwp.mRemoteCountryCode" + rwp.mRemoteCountryCode);
			    int aID = app.res.getIdentifier(rwp.mRemoteCountryCode, "drawable", app.getPackageName());
			    dr = app.res.getDrawable(aID);
			} catch (Resources.NotFoundException e) {
			    dr = app.res.getDrawable(R.drawable.noflag);
			}
			imgAvvCountry.setImageDrawable(dr);
			imgAvvCountry.setVisibility(View.VISIBLE);
			break;
		case ScopaApplication.GIOCA_VS_ANDROID:
			imgAndroid = (ImageView) findViewById(R.id.imgAndroid);
			// A computer opponent supplies its own picture.
			imgAndroid.setImageDrawable(((Avversario)tavolo.avversario).imgAndroid);
			break;
		}

		tvNomeGiocatore = (TextView) findViewById(R.id.tvNomeG);
		tvPuntiParzialiGiocatore = (TextView) findViewById(R.id.tvPtiParzialiG);
		tvPuntiTotaliGiocatore = (TextView) findViewById(R.id.tvPtiTotaliG);
		rbGiocatore = (RadioButton) findViewById(R.id.rbGiocatore);
		rbAvversario = (RadioButton) findViewById(R.id.rbAvversario);

		tvCarteResidue = (TextView) findViewById(R.id.tvCarteResidue);
		imgMazzo = (ImageView) findViewById(R.id.imgMazzo);
		layoutCarte = (RelativeLayout) findViewById(R.id.layoutCarte);
		
		// The partial scores start hidden; animFadePunti only makes them blink.
		tvPuntiParzialiAvversario.setVisibility(View.INVISIBLE);
		tvPuntiParzialiGiocatore.setVisibility(View.INVISIBLE);
		animFadePunti = new AlphaAnimation(0.5f, 1);
		animFadePunti.setDuration(200);
		animFadePunti.setRepeatCount(5);
		animFadePunti.setRepeatMode(Animation.REVERSE);
		
		// The deck style prefix comes from PREF_MAZZO and defaults to "bg", so the default back is
		// "bg_z_dorso_b". Each style must provide all three drawables, because getIdentifier gives
		// 0 for a missing name and getDrawable then throws.
		String mazzoSfondo = app.prefs.getString("PREF_MAZZO", "bg");
		String drawableName = mazzoSfondo + "_z_dorso_b";
		int resId = app.res.getIdentifier(drawableName, "drawable", app.getPackageName());
		ScopaApplication.log(TAG, "load img - " + drawableName + " - " + app.getPackageName());
		drawDorso = app.res.getDrawable(resId);
		
		drawableName = mazzoSfondo + "_z_dorso_b_avversario";
		resId = app.res.getIdentifier(drawableName, "drawable", app.getPackageName());
		ScopaApplication.log(TAG, "load img - " + drawableName + " - " + app.getPackageName());
		drawDorsoAvversario = app.res.getDrawable(resId);
		
		drawableName = mazzoSfondo + "_z_bordo";
		resId = app.res.getIdentifier(drawableName, "drawable", app.getPackageName());
		ScopaApplication.log(TAG, "load img - " + drawableName + " - " + app.getPackageName());
		drawBordo = app.res.getDrawable(resId);
		
		// Slot views are bound in index order. CARTE_ROTATION_YES, CARTE_ROTATION_NO, ORDINE_SX_DX
		// and the traslation_carte resource each need one entry per slot, which makes ten here.
		imgBanco = new ImageView[Tavolo.POSIZIONI_BANCO];
		imgBanco[0] = (ImageView) findViewById(R.id.imgCarta01);
		imgBanco[1] = (ImageView) findViewById(R.id.imgCarta02);
		imgBanco[2] = (ImageView) findViewById(R.id.imgCarta03);
		imgBanco[3] = (ImageView) findViewById(R.id.imgCarta04);
		imgBanco[4] = (ImageView) findViewById(R.id.imgCarta05);
		imgBanco[5] = (ImageView) findViewById(R.id.imgCarta06);
		imgBanco[6] = (ImageView) findViewById(R.id.imgCarta07);
		imgBanco[7] = (ImageView) findViewById(R.id.imgCarta08);
		imgBanco[8] = (ImageView) findViewById(R.id.imgCarta09);
		imgBanco[9] = (ImageView) findViewById(R.id.imgCarta10);
		
	    // load traslation from resource array
	    TypedArray traslationArray = app.res.obtainTypedArray(R.array.traslation_carte);
		// getDimension converts each entry to pixels for the current screen. An entry the array
		// lacks reads as 0.
		traslation_carte = new float[Tavolo.POSIZIONI_BANCO];
		for (int i = 0; i < Tavolo.POSIZIONI_BANCO; i++) {
			traslation_carte[i] = traslationArray.getDimension(i, 0);
			ScopaApplication.log(TAG, "Traslation " + i + " => " + traslationArray.getDimension(i, 0) + " ---> " + traslation_carte[i]);
		}
		// recycle hands the TypedArray back to the framework, so it has to come after the last
		// read.
		traslationArray.recycle();
		
		// Must follow the loading loop, because resetCarteBanco reads traslation_carte.
		resetCarteBanco();
		
		layoutCarte.requestLayout();
		layoutCarte.invalidate();
		
		// The opponent's three cards start face down with the opponent back.
		imgCartaAvversario = new ImageView[3];
		imgCartaAvversario[0] = (ImageView) findViewById(R.id.cAvversario1);
		imgCartaAvversario[1] = (ImageView) findViewById(R.id.cAvversario2);
		imgCartaAvversario[2] = (ImageView) findViewById(R.id.cAvversario3);
		imgCartaAvversario[0].setImageDrawable(drawDorsoAvversario);
		imgCartaAvversario[1].setImageDrawable(drawDorsoAvversario);
		imgCartaAvversario[2].setImageDrawable(drawDorsoAvversario);
		
		// The player's three cards are buttons; their clicks become moves through G1Click.
		imgCartaGiocatore = new ImageButton[3];
		imgCartaGiocatore[0] = (ImageButton) findViewById(R.id.cGiocatore1);
		imgCartaGiocatore[1] = (ImageButton) findViewById(R.id.cGiocatore2);
		imgCartaGiocatore[2] = (ImageButton) findViewById(R.id.cGiocatore3);

	}
		

	/**
	 * Imposta i listener (ascolta-clicks) alla UI
	 */
	public void impostaListener() {
		
		// The help icon exists only in the same-device layout, so the view may be missing.
		imgVS1Help = (ImageView)findViewById(R.id.imgVS1Help);
		if (imgVS1Help != null) {
			imgVS1Help.setOnClickListener(
					new ImageButton.OnClickListener() {
						public void onClick(View v) {
							showDialog(DIALOG_VS1_HELP);
						}
					}
			);
		}
		
		// Chat and emoticons are for a remote human, so the computer and same-device modes hide
		// them and attach no listeners.
		if (app.tipoPartita == ScopaApplication.GIOCA_VS_ANDROID || 
			app.tipoPartita == ScopaApplication.GIOCA_VS_1) {
			imgEmoButton.setVisibility(View.GONE);
			imgChatButton.setVisibility(View.GONE);
			tvChat.setVisibility(View.GONE);
		} else  if (app.tipoPartita == ScopaApplication.GIOCA_VS_BLUETOOTH || 
					app.tipoPartita == ScopaApplication.GIOCA_VS_INTERNET) {
		
			imgEmoButton.setOnClickListener(
					new ImageButton.OnClickListener() {
						public void onClick(View v) {
							ScopaApplication.log(TAG, "imgEmoButton.click()");
							// Toggles the panel: if it is open it closes, otherwise it opens.
							if (emoLayout.getChildCount() > 0) {
								emoLayout.removeAllViews();
							} else {
								emoLayout.addView(emoView);
							}
						}
					}
			);

			imgChatButton.setOnClickListener(
					new ImageButton.OnClickListener() {
						public void onClick(View v) {
							ScopaApplication.log(TAG, "imgChatButton.click()");
							showDialog(DIALOG_CHAT);
						}
					}
			);
			
			tvChat.setOnClickListener(
					new TextView.OnClickListener() {
						public void onClick(View v) {
							ScopaApplication.log(TAG, "tvChat.click()");
							  // ENABLE CHAT
							  boolean isEnabled = !app.prefs.getBoolean("PREF_CHAT_ENABLED", true);
							  // The new state is the stored one negated, so each tap toggles.
							  // commit writes it at once, so later reads in showChat see the new
							  // value.
							  imgChatButton.setClickable(isEnabled);
							  if (isEnabled) {
									imgChatButton.setImageResource(R.drawable.social_chat2);
									tvChat.setText(" ON");
									tvChat.setTextColor(Color.WHITE);
							  } else {
									imgChatButton.setImageResource(R.drawable.social_chat2_off);
									tvChat.setText(" OFF");
									tvChat.setTextColor(Color.GRAY);
							  }
							  // save in PREF
							  SharedPreferences.Editor ed = app.prefs.edit();
							  ed.putBoolean("PREF_CHAT_ENABLED", isEnabled);
							  ed.commit();
						}
					}
			);
		}

		int imgEmoId;
		// Seven slots: the idle face at 0 plus NUM_EMOTICONS entries.
		idDrawableEmo = new int[7];
		idDrawableEmo[0] = R.drawable.emo00;
		// Builds names from the index, so 1 gives view id "imgEmo01" and drawable "emo01"; the
		// else branch drops the leading zero for two-digit numbers. Each named view must exist in
		// the inflated emoticon panel.
		for (int idEmo = 1; idEmo <= NUM_EMOTICONS; idEmo++) {
			String strId, strEmo;
			if (idEmo < 10) {
				strId = "imgEmo0" + idEmo;
				strEmo= "emo0" + idEmo;
			} else {
				strId = "imgEmo" + idEmo;
				strEmo= "emo" + idEmo;
			}
			imgEmoId = app.res.getIdentifier(strId, "id", app.getPackageName());
			ImageView imgEmo = (ImageView)emoView.findViewById(imgEmoId);
			imgEmo.setOnClickListener(new EmoClick(idEmo));
            
			ScopaApplication.log(TAG, "load strEmo - " + strEmo);
		    // Stored at the same index that EmoClick sends, so showEmoticon on the other side can
		    // map the number back to a drawable.
		    idDrawableEmo[idEmo] = app.res.getIdentifier(strEmo, "drawable", app.getPackageName());
		}
		
		imgCartaGiocatore[0].setOnClickListener(new G1Click(0));
		imgCartaGiocatore[1].setOnClickListener(new G1Click(1));
		imgCartaGiocatore[2].setOnClickListener(new G1Click(2));
		
		// Opponent cards are clickable only in same-device play, where the second person plays
		// them.
		if (app.tipoPartita != ScopaApplication.GIOCA_VS_1) return;
		imgCartaAvversario[0].setOnClickListener(new G2Click(0));
		imgCartaAvversario[1].setOnClickListener(new G2Click(1));
		imgCartaAvversario[2].setOnClickListener(new G2Click(2));

	}
	
	/** Aggiorna i vari TextView del tavolo */
	public void updateResultsInUi() {
		// Rebuilds every table view from the current Tavolo: hand marker, scope counts, bank
		// cards, deck and both hands. When G2 looks in same-device play it also flips the views
		// 180 degrees for the person across the device. It is safe to call repeatedly, because the
		// one-time flips are guarded by lastGiocatoreCheGuarda.
		ScopaApplication.log(TAG, "updateResultsInUI()");

		Giocatore g1 = tavolo.giocatore;
		Giocatore g2 = tavolo.avversario;
		
		// lastGiocatoreCheGuarda records which player's orientation the views currently have. On
		// the first call, or when G1 looks after G2, the flip animations are cleared and the names
		// go back to left gravity. It holds Giocatore objects, whereas giocatoreCheGuarda holds
		// "G1", "G2" or null.
		if (tavolo.giocatoreCheGuarda == "G1" && lastGiocatoreCheGuarda != tavolo.giocatore) {
			tvNomeGiocatore.setAnimation(null);
			tvNomeGiocatore.setGravity(Gravity.LEFT);
			tvNomeAvversario.setAnimation(null);
			tvNomeAvversario.setGravity(Gravity.LEFT);
			tvPuntiTotaliGiocatore.setAnimation(null);
			tvPuntiTotaliAvversario.setAnimation(null);
			imgCartaAvversario[0].setAnimation(null);
			imgCartaAvversario[1].setAnimation(null);
			imgCartaAvversario[2].setAnimation(null);
			for (int posBanco = 0; posBanco < Tavolo.POSIZIONI_BANCO; posBanco++) {
				imgBanco[posBanco].setAnimation(null);
			}
			tvCarteResidue.setAnimation(null);
			lastGiocatoreCheGuarda = tavolo.giocatore;
		}
		// RadioBut Mano al Giocatore con la mano
		if (g1 == tavolo.giocatoreDiMano) {
			// The scopetta marker sits beside whoever is di mano. Neither marker shows when no
			// player is.
			rbGiocatore.setVisibility(View.VISIBLE);
			rbAvversario.setVisibility(View.INVISIBLE);
		} else if (g2 == tavolo.giocatoreDiMano) {
			rbGiocatore.setVisibility(View.INVISIBLE);
			rbAvversario.setVisibility(View.VISIBLE);		
		} else {
			rbGiocatore.setVisibility(View.INVISIBLE);
			rbAvversario.setVisibility(View.INVISIBLE);		
		}
		
		// scope
		tvPuntiTotaliAvversario.setText("" + g2.punteggio.nScope);
		// The "punti totali" views show each player's scope count.
		tvPuntiTotaliGiocatore.setText("" + g1.punteggio.nScope);
			
		// Carte sul Banco
		for (int posBanco = 0; posBanco < Tavolo.POSIZIONI_BANCO; posBanco++) {
			// Empty slots are hidden. Each slot's animation is cleared here, so an earlier flip
			// does not linger on a new card.
			Carta cBanco = tavolo.getCartaBanco(posBanco);
			if (cBanco == null) {
				imgBanco[posBanco].setVisibility(View.INVISIBLE);
			} else {
				imgBanco[posBanco].setImageDrawable(cBanco.img);
				imgBanco[posBanco].setVisibility(View.VISIBLE);
			}
			imgBanco[posBanco].setAnimation(null);
		}
		// posizioneCarteInOrdineDiInserimento lists slots in the order their cards were placed,
		// and the last slot is brought to the front so the newest card overlaps its neighbours.
		// For example, [2, 7, 4] puts slot 4 on top; an empty list leaves the order as it was.
		int ultimoSulBancoPosizione = -1;
		int ultimoSulBancoIndex = tavolo.posizioneCarteInOrdineDiInserimento.size();
		if (ultimoSulBancoIndex > 0) {
			ultimoSulBancoPosizione = tavolo.posizioneCarteInOrdineDiInserimento.get(ultimoSulBancoIndex-1);
			ScopaApplication.log(TAG, "bringToFront() - " + tavolo.getCartaBanco(ultimoSulBancoPosizione));
			imgBanco[ultimoSulBancoPosizione].bringToFront();
			layoutCarte.requestLayout();
			layoutCarte.invalidate();
		}
		
		// Carte nel mazzo
		if (tavolo.isMazzoFinito()) {
			// nessuna ombra
			imgMazzo.setBackgroundResource(0);
			// An empty deck shows only its outline, with no shadow.
			imgMazzo.setImageDrawable(drawBordo);
		} else {
			// The deck's shadow thins as it empties. At 30 cards it uses ombra_mazzo_8, at 20
			// ombra_mazzo_6, at 10 ombra_mazzo_4, and at 2 or fewer a single card's shadow.
			int numCarteMazzo = tavolo.mazzo.size();
			// SHADOW NORMAL
			int resID = R.drawable.ombra_mazzo_8;
			if (numCarteMazzo <= 24) resID = R.drawable.ombra_mazzo_6;
			if (numCarteMazzo <= 14) resID = R.drawable.ombra_mazzo_4;
			if (numCarteMazzo <= 2) resID = R.drawable.ombra_carta;
			imgMazzo.setBackgroundResource(resID);
			imgMazzo.setImageDrawable(drawDorso);
		}
				
		int carteRimanenti = tavolo.mazzo.size(); 
		// The remaining count is shown with a minus sign, so 12 appears as "-12", while zero
		// appears as plain "0".
		tvCarteResidue.setText(((carteRimanenti != 0) ? "-" : "") + carteRimanenti);

		// Carte Giocatore 1
		tvNomeGiocatore.setText(g1.nome);
		// The player's cards are face up only while G1 looks, and show the back otherwise. Empty
		// slots are hidden.
		for (int posGiocatore = 0; posGiocatore < 3; posGiocatore++) {
			Carta c = tavolo.getCarta(g1, posGiocatore);
			if (c == null) {
				imgCartaGiocatore[posGiocatore].setVisibility(View.INVISIBLE);
				imgCartaGiocatore[posGiocatore].setAnimation(null);
			} else {
				if (tavolo.giocatoreCheGuarda == "G1") {
					imgCartaGiocatore[posGiocatore].setImageDrawable(c.img);
				} else {
					imgCartaGiocatore[posGiocatore].setImageDrawable(drawDorso);
				}
				imgCartaGiocatore[posGiocatore].setVisibility(View.VISIBLE);
			}
		}

		// Carte Avversario
		tvNomeAvversario.setText(g2.nome);
		// The opponent's cards are face up only while G2 looks. In same-device play closed cards
		// use the player's back so both hands match; in other modes they use the opponent back.
		for (int posAvversario = 0; posAvversario < 3; posAvversario++) {
			Carta c = tavolo.getCarta(g2, posAvversario);
			if (c == null) {
				imgCartaAvversario[posAvversario].setVisibility(View.INVISIBLE);
				imgCartaAvversario[posAvversario].setAnimation(null);
			} else {
				if (tavolo.giocatoreCheGuarda == "G2") {
					//put RealImage
					imgCartaAvversario[posAvversario].setImageDrawable(c.img);
				} else if (app.tipoPartita == ScopaApplication.GIOCA_VS_1) {
					imgCartaAvversario[posAvversario].setImageDrawable(drawDorso);
				} else {
					imgCartaAvversario[posAvversario].setImageDrawable(drawDorsoAvversario);
				}
				imgCartaAvversario[posAvversario].setVisibility(View.VISIBLE);
			}
		}
		
		// When G2 looks, the table is shown upside down. A zero-length RotateAnimation with
		// fillAfter turns each view 180 degrees at once and leaves it turned.
		if (tavolo.giocatoreCheGuarda == "G2") {
			ScopaApplication.log(TAG, "Ruota il tavolo (avversario sta guardando)");
			// carte dell'avversario
			animRotate = new RotateAnimation(0f, 180f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			animRotate.setDuration(0);
			animRotate.setFillAfter(true);
			// Opponent cards are flipped on every redraw, but only the visible ones, because their
			// visibility changes from call to call.
			if (imgCartaAvversario[0].getVisibility() == View.VISIBLE) {
				imgCartaAvversario[0].startAnimation(animRotate);
			}
			if (imgCartaAvversario[1].getVisibility() == View.VISIBLE) {
				imgCartaAvversario[1].startAnimation(animRotate);
			}
			if (imgCartaAvversario[2].getVisibility() == View.VISIBLE) {
				imgCartaAvversario[2].startAnimation(animRotate);
			}
			// The remaining views are flipped only on the switch to G2, so the 50 ms polls do not
			// restart their animations.
			if (lastGiocatoreCheGuarda != tavolo.avversario) {
				animRotate = new RotateAnimation(0f, 180f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
				animRotate.setDuration(0);
				animRotate.setFillAfter(true);
				tvNomeGiocatore.startAnimation(animRotate);
				tvNomeGiocatore.setGravity(Gravity.RIGHT);
				tvNomeAvversario.startAnimation(animRotate);
				tvNomeAvversario.setGravity(Gravity.RIGHT);
				// punti
				animRotate = new RotateAnimation(0f, 180f, tvPuntiTotaliGiocatore.getMeasuredWidth()/2, tvPuntiTotaliGiocatore.getMeasuredHeight()/2);
				animRotate.setDuration(0);
				animRotate.setFillAfter(true);
				tvPuntiTotaliGiocatore.startAnimation(animRotate);
				tvPuntiTotaliAvversario.startAnimation(animRotate);
				// carte in tavola
				if (mAnimPrendeCarte == null || !mAnimPrendeCarte.isStarted()) {
					for (int posBanco = 0; posBanco < Tavolo.POSIZIONI_BANCO; posBanco++) {
						if (imgBanco[posBanco].getVisibility() == View.VISIBLE) {
							animRotate = new RotateAnimation(0f, 180f, imgBanco[posBanco].getMeasuredWidth()/2, imgBanco[posBanco].getMeasuredHeight()/2);
							animRotate.setDuration(0);
							animRotate.setFillAfter(true);
							imgBanco[posBanco].startAnimation(animRotate);
						}
					}
				}
				//mazzo
				animRotate = new RotateAnimation(0f, 180f, tvCarteResidue.getMeasuredWidth()/2, tvCarteResidue.getMeasuredHeight()/2);
				animRotate.setDuration(0);
				animRotate.setFillAfter(true);
				tvCarteResidue.startAnimation(animRotate);
				lastGiocatoreCheGuarda = tavolo.avversario;
			}
		}
	}
	

	/**
	 * The capture animation in progress, or null. A new capture cancels it, and both the end and
	 * cancel callbacks reset it.
	 */
	private Animator mAnimPrendeCarte;
	
	/**
	 * The Giocatore whose orientation the views currently show; null until the first redraw.
	 */
	private Giocatore lastGiocatoreCheGuarda = null;

	/**
	 * Visualizza le animazioni di prendere le carte. 
	 * 
	 * @param g Giocatore che ha fatto la presa
	 * @param posCartaGiocata posizione della carta giocata (-1 per verifica punti finita)
	 * @param posCartePrese ArrayList con le posizioni delle carte prese (-1 per verifica punti finita)
	 * @param isScopa true se e' stata fatta scopa
	 */
	public void animPrendiCarte(final Giocatore g, final int posCartaGiocata, final ArrayList<Integer> posCartePrese, final boolean isScopa) {
		// Builds one AnimatorSet in two phases. First the played card and the taken cards rise to
		// the centre line, straighten and grow to 1.1x over durata1. After delay2, they all slide
		// right and off toward the taker over durata2. At the end the views are hidden, put back,
		// and the table's state machine is advanced.
		ScopaApplication.log(TAG, "animPrendiCarte() >> start");
		
		// Any running capture is cancelled before a new one is built on the same slot views.
		if (mAnimPrendeCarte != null) {
			mAnimPrendeCarte.cancel();
		}
		
		// 1) restore carta giocata
		if (posCartaGiocata != -1) {
			// The played card's slot is redrawn with the player's last played card before it
			// animates, because a redraw may have changed what it shows. A value of -1 means no
			// card was played, so this step is skipped.
			Carta cGiocata = g.getUltimaCartaGiocata();
			if (cGiocata == null) {
				imgBanco[posCartaGiocata].setVisibility(View.INVISIBLE);
			} else {
				imgBanco[posCartaGiocata].setImageDrawable(cGiocata.img);
				imgBanco[posCartaGiocata].setVisibility(View.VISIBLE);
			}
			imgBanco[posCartaGiocata].setAnimation(null);
		}

		// 2) sort posCartePrese in ORDINE_SX_DX
		Collections.sort(posCartePrese, new Comparator<Integer>(){ @Override	public int compare(Integer pos1, Integer pos2) {
			if (pos1 == -1) return 0;
			if (pos2 == -1) return 0;
			return ((Integer)ORDINE_SX_DX[pos1]).compareTo(ORDINE_SX_DX[pos2]);
		}});

		// 3) capture animation
		float translSorDx = dipToPixels(50);
		float translSopGiu = g == tavolo.giocatore ? dipToPixels(300) : -dipToPixels(300);
		// The rise takes 500 ms, the slide starts 1000 ms after the set begins and lasts 500 ms,
		// and all three are scaled by speedFactor. At 0.5 they become 250, 500 and 250 ms.
		int durata1 = (int)(500  * app.speedFactor);
		int delay2  = (int)(1000 * app.speedFactor);
		int durata2 = (int)(500 * app.speedFactor);

		// Instant animators that put every touched property back to the value it had when this
		// method ran. They play once the set ends.
		List<Animator> backToNormal = new ArrayList<Animator>();
		AnimatorSet animSet = new AnimatorSet();
		
		Animator animCartaPresaX = null;
		Animator animCartaPresaY;
		Animator animCartaPresaR;
		Animator animCartaPresaScaleX, animCartaPresaScaleY;
		
		Animator animCartaGiocataX = null;
		Animator animCartaGiocataY;
		Animator animCartaGiocataR;
		Animator animCartaGiocataScaleX, animCartaGiocataScaleY;

		Animator animCartaGiocataSemplice;

		DecelerateInterpolator deceler = new DecelerateInterpolator();
		
		if (posCartaGiocata != -1) {
			float traslation = traslation_carte[posCartaGiocata];
			// halfSpace is half the vertical distance between slots 0 and 5, taken from their
			// current Y. Each rising card's translationY target is halfSpace minus that card's own
			// Y.
			float halfSpace = (imgBanco[0].getY() - imgBanco[5].getY()) / 2f;
			
			// Carta Giocata in centro (semplice)
			final View cGiocataView = imgBanco[posCartaGiocata];
			cGiocataView.setVisibility(View.VISIBLE);
			animCartaGiocataY = ObjectAnimator.ofFloat(cGiocataView, "translationY", halfSpace-cGiocataView.getY());
			animCartaGiocataR = ObjectAnimator.ofFloat(cGiocataView, "rotation", 0);
			animCartaGiocataScaleX = ObjectAnimator.ofFloat(cGiocataView, "scaleX", 1.1f);
			animCartaGiocataScaleY = ObjectAnimator.ofFloat(cGiocataView, "scaleY", 1.1f);
			animCartaGiocataR.setDuration(durata1);
			animCartaGiocataScaleX.setDuration(durata1);
			animCartaGiocataScaleY.setDuration(durata1);
			animCartaGiocataR.setInterpolator(deceler);
			animCartaGiocataScaleX.setInterpolator(deceler);
			animCartaGiocataScaleY.setInterpolator(deceler);
			// The played card's rise, straightening and growth all start together.
			animSet.play(animCartaGiocataR).with(animCartaGiocataScaleX).with(animCartaGiocataScaleY).with(animCartaGiocataY);

			// Records the played card's current translation and rotation now, before any animator
			// changes them, so backToNormal can restore them.
			backToNormal.add( ObjectAnimator.ofFloat(cGiocataView, "translationY", cGiocataView.getTranslationY()) );
			backToNormal.add( ObjectAnimator.ofFloat(cGiocataView, "rotation", cGiocataView.getRotation()) );
			backToNormal.add( ObjectAnimator.ofFloat(cGiocataView, "scaleX", 1f) );
			backToNormal.add( ObjectAnimator.ofFloat(cGiocataView, "scaleY", 1f) );

			// Carte Prese in centro sopra quella giocata
			for (Integer idCartaInBancoPresa : posCartePrese) {			
				// This value is the slot's horizontal offset from
				// traslation_carte. The taken card keeps its resting x while it straightens, grows
				// to 1.1x and rises to the centre line.
				traslation = traslation_carte[idCartaInBancoPresa];
				final View cPrendiView = imgBanco[idCartaInBancoPresa];
				cPrendiView.setVisibility(View.VISIBLE);
				// Each taken card is brought to the front so it draws above the cards that stay on
				// the bank.
				cPrendiView.bringToFront();
				animCartaPresaX = ObjectAnimator.ofFloat(cPrendiView, "translationX", traslation);
				animCartaPresaY = ObjectAnimator.ofFloat(cPrendiView, "translationY", halfSpace-cPrendiView.getY());
				animCartaPresaR = ObjectAnimator.ofFloat(cPrendiView, "rotation", 0);
				animCartaPresaScaleX = ObjectAnimator.ofFloat(cPrendiView, "scaleX", 1.1f);
				animCartaPresaScaleY = ObjectAnimator.ofFloat(cPrendiView, "scaleY", 1.1f);
				animCartaPresaX.setDuration(durata1);
				animCartaPresaY.setDuration(durata1);
				animCartaPresaR.setDuration(durata1);
				animCartaPresaScaleX.setDuration(durata1);
				animCartaPresaScaleY.setDuration(durata1);
				animCartaPresaX.setInterpolator(deceler);
				animCartaPresaY.setInterpolator(deceler);
				animCartaPresaR.setInterpolator(deceler);
				animCartaPresaScaleX.setInterpolator(deceler);
				animCartaPresaScaleY.setInterpolator(deceler);
				animSet.play(animCartaPresaX).with(animCartaPresaY).with(animCartaPresaR).with(animCartaPresaScaleX).with(animCartaPresaScaleY);

				ScopaApplication.log(TAG, "animPrendiCarte() >> anim1 set (CartaPresa)");
				// Ties each taken card's rise to the played card's rise, so the whole group moves
				// together.
				if (animCartaGiocataR != null) {
					animSet.play(animCartaGiocataR).with(animCartaPresaX);
				}

				backToNormal.add( ObjectAnimator.ofFloat(cPrendiView, "translationX", cPrendiView.getTranslationX()) );
				backToNormal.add( ObjectAnimator.ofFloat(cPrendiView, "translationY", cPrendiView.getTranslationY()) );
				backToNormal.add( ObjectAnimator.ofFloat(cPrendiView, "rotation", cPrendiView.getRotation()) );
				backToNormal.add( ObjectAnimator.ofFloat(cPrendiView, "scaleX", 1f) );
				backToNormal.add( ObjectAnimator.ofFloat(cPrendiView, "scaleY", 1f) );
			}
			
			// After the loop, the played card is moved back on top of the taken cards.
			imgBanco[posCartaGiocata].bringToFront();
		}

		// process - Carte Giocata (move Sx/Dx)
		if (posCartaGiocata != -1) {
			final View cGiocataView = imgBanco[posCartaGiocata];
			// Phase two for the played card starts after delay2.
			animCartaGiocataX = ObjectAnimator.ofFloat(cGiocataView, "translationX", translSorDx);
			animCartaGiocataSemplice = ObjectAnimator.ofFloat(cGiocataView, "translationY", translSopGiu);
			animCartaGiocataX.setDuration(durata2);
			animCartaGiocataSemplice.setDuration(durata2);
			animSet.play(animCartaGiocataX).with(animCartaGiocataSemplice).after(delay2);

			ScopaApplication.log(TAG, "animPrendiCarte() >> anim2 set (CartaGiocata)");
			// animCartaPresaX holds the last taken card's X animator, so the slide is also chained
			// to start after that rise finishes.
			if (animCartaPresaX != null) {
				ScopaApplication.log(TAG, "animPrendiCarte() >> anim1 before anim2");
				animSet.play(animCartaPresaX).before(animCartaGiocataX);
			}

			backToNormal.add( ObjectAnimator.ofFloat(cGiocataView, "translationX", cGiocataView.getTranslationX()) );
			backToNormal.add( ObjectAnimator.ofFloat(cGiocataView, "translationY", cGiocataView.getTranslationY()) );
		}
		// process - Carte Prese (move Sx/Dx)
		for (Integer idCartaInBancoPresa : posCartePrese) {
			// Entries of -1 (end-of-hand sweep) have no view and are skipped.
			if (idCartaInBancoPresa == -1) continue;
			final View cPrendiView = imgBanco[idCartaInBancoPresa];
			Animator animCartaBancoX = ObjectAnimator.ofFloat(cPrendiView, "translationX", translSorDx);
			Animator animCartaBancoY = ObjectAnimator.ofFloat(cPrendiView, "translationY", translSopGiu);
			animCartaBancoX.setDuration(durata2);
			animCartaBancoY.setDuration(durata2);
			// Each taken card slides with the played card and also waits for the last rise to
			// finish.
			animSet.play(animCartaBancoX).with(animCartaBancoY).after(delay2);

			if (animCartaPresaX != null) {
				animSet.play(animCartaPresaX).before(animCartaBancoX);
			}
			if (animCartaGiocataX != null) {
				animSet.play(animCartaBancoX).with(animCartaGiocataX);
			}
			backToNormal.add( ObjectAnimator.ofFloat(cPrendiView, "translationX", cPrendiView.getTranslationX()) );
			backToNormal.add( ObjectAnimator.ofFloat(cPrendiView, "translationY", cPrendiView.getTranslationY()) );
		}
		// Runs the cleanup and the state change once every animator in the set has finished.
		animSet.addListener(new AnimatorListenerAdapter() {
			@Override public void onAnimationEnd(Animator animation) {
				ScopaApplication.log(TAG, "animPrendiCarte() << end");
				mAnimPrendeCarte = null;
				// A scopa blinks the taker's partial score, except in same-device play.
				if (app.tipoPartita != ScopaApplication.GIOCA_VS_1 && isScopa) {
					if (g == tavolo.giocatore) {
						tvPuntiParzialiGiocatore.startAnimation(animFadePunti);
					}
					if (g == tavolo.avversario) {
						tvPuntiParzialiAvversario.startAnimation(animFadePunti);
					}
				}
				// Cards that moved are hidden; the next redraw shows what the bank really holds.
				if (posCartaGiocata != -1) {
					imgBanco[posCartaGiocata].setVisibility(View.INVISIBLE);
				}
				for (Integer idCartaInBancoPresa : posCartePrese) {			
					if (idCartaInBancoPresa != -1) {
						imgBanco[idCartaInBancoPresa].setVisibility(View.INVISIBLE);
					}
				}
				
				// The zero-duration set returns the views to their recorded values, and
				// resetCarteBanco then reapplies each slot's resting offset and rotation.
				AnimatorSet backToNormalSet = new AnimatorSet();
				backToNormalSet.playTogether(backToNormal);
				backToNormalSet.setDuration(0);
				backToNormalSet.start();
				
				// ripristina traslazione e rotazione delle carte sul banco
				resetCarteBanco();
				layoutCarte.requestLayout();
				layoutCarte.invalidate();
				
				// The state machine advances only here: PREPARA_MANO after a capture, or
				// VERIFICA_PUNTI after the end-of-hand sweep (-1).
				if (posCartaGiocata != -1) {
					tavolo.changeStato(FSM.PREPARA_MANO);
				} else {
					tavolo.changeStato(FSM.VERIFICA_PUNTI);
				}
			}
			// A cancelled capture only clears the reference; the cancelling call has already
			// started the next one.
			@Override public void onAnimationCancel(Animator animation) {
				ScopaApplication.log(TAG, "animPrendiCarte() << cancel");
				mAnimPrendeCarte = null;
			}
		});

		// The start delay is tempoDiVerifica scaled by speed, and half again longer in same-device
		// play. For example, 1000 at speed 1 gives 1500 ms. The int result truncates, so 333
		// becomes 499.
		int initialDelay = (int)(app.tempoDiVerifica*app.speedFactor);
		if (app.tipoPartita == ScopaApplication.GIOCA_VS_1) initialDelay *= 1.5; 
		layoutCarte.requestLayout();
		layoutCarte.invalidate();
		animSet.setStartDelay(initialDelay);
		animSet.start();
		mAnimPrendeCarte = animSet;		
	}	

	
	/**
	 * Shows the sent emoticon in the button for 2 s. Removing the pending reset first means each
	 * new emoticon restarts the 2 s.
	 */
	public void showMyEmoticon(int idEmo) {
		ScopaApplication.log(TAG, "showMyEmoticon " + idEmo);
		imgEmoButton.setImageResource(idDrawableEmo[idEmo]);
		mHandler.removeCallbacks(stopShowingMyEmoticon);
		mHandler.postDelayed(stopShowingMyEmoticon, 2000);
	}
	
	/**
	 * The player's own message stays 2 s plus 3 s for each full ten characters. So 9 characters
	 * last 2000 ms, 25 characters 8000 ms, and the 50-character maximum 17000 ms.
	 */
	public void showMyChat(String msg) {
		ScopaApplication.log(TAG, "showMyChat " + msg);
		tvMsgDown.setText(msg);
		tvMsgDown.setVisibility(View.VISIBLE);
		int msecs = 2000 + ((msg.length()/10)*3000);
		mHandler.removeCallbacks(stopShowingMyChat);
		mHandler.postDelayed(stopShowingMyChat, msecs);
	}

	/**
	 * An id outside idDrawableEmo shows the idle face at index 0. The bubble is added only if it
	 * is not already shown, since a view can have only one parent.
	 */
	public void showEmoticon(int id) {
		ScopaApplication.log(TAG, "showEmoticon() " + id);
		if (id < 0 || idDrawableEmo.length <= id) id = 0; // evita indici fuori dai limiti
		imgEmoBT.setImageResource(idDrawableEmo[id]);
		if (emoLayoutBT.getChildCount() == 0) 
			emoLayoutBT.addView(emoViewBT);
		mHandler.removeCallbacks(stopShowingEmoticon);
		mHandler.postDelayed(stopShowingEmoticon, 2000);
	}
	
	/**
	 * Incoming chat is ignored while the local player has chat turned off. It uses the same
	 * display time as showMyChat.
	 */
	public void showChat(String msg) {
		ScopaApplication.log(TAG, "showChat() " + msg);
	    boolean isEnabled = app.prefs.getBoolean("PREF_CHAT_ENABLED", true);
		if (!isEnabled) return;
		
		tvMsgUp.setText(msg);
		tvMsgUp.setVisibility(View.VISIBLE);
		int msecs = 2000 + ((msg.length()/10)*3000);
		mHandler.removeCallbacks(stopShowingChat);
		mHandler.postDelayed(stopShowingChat, msecs);
	}
	
	/**
	 * Each of these four Runnables undoes one timed display; the show methods post them with a
	 * delay.
	 */
	private Runnable stopShowingEmoticon = new Runnable() {
		public void run() {
			emoLayoutBT.removeAllViews();
		}
	};
	
	private Runnable stopShowingMyEmoticon = new Runnable() {
		public void run() {
			imgEmoButton.setImageResource(R.drawable.emo00);
		}
	};

	private Runnable stopShowingChat = new Runnable() {
		public void run() {
			tvMsgUp.setVisibility(View.GONE);
		}
	};

	private Runnable stopShowingMyChat = new Runnable() {
		public void run() {
			tvMsgDown.setVisibility(View.GONE);
		}
	};
	
	/**
	 * Shorthand for requests that carry no params.
	 */
	public void updateGUI(GUI gui) {
		updateGUI(gui, null);
	}
	
	/**
	 * Singola procedura che deve essere invocata per aggiornare la GUI
	 * 
	 * @param gui GUI.SHOW_FINE_PARTITA mostra il Dialog della fine della partita 
	 * @param params per ANIM_PRENDI_CARTE:
	 *               arg0 IN Giocatore
	 *               arg1 IN posizione della carta giocata
	 *               arg2 IN arraylist delle carte prese
	 *               arg3 IN boolean se è stata fatta scopa 
	 */
	public void updateGUI(GUI gui, final ArrayList<Object> params) {
		// Captured so the inner Runnables can call this activity's redraw.
		final TavoloGraficoActivity thisActivity = this;
		ScopaApplication.log(TAG, "updateGUI() - " + gui);

		// Each request is wrapped in a Runnable and posted to the main Handler, so the controller
		// may call from any thread; nothing touches the views directly here.
		Runnable runnable = null;
		switch (gui) {
		  case UPDATE_ALL: 
			  runnable = new Runnable() { public void run() {
				    thisActivity.updateResultsInUi();
			  }}; break;
		  case SHOW_FINE_PARTITA: 
			  runnable = new Runnable() { public void run() {
				    showDialog(DIALOG_FINEPARTITA);
			  }}; break;
		  case SHOW_INTERRUZIONE_PARTITA: 
			  runnable = new Runnable() { public void run() {
				    showDialog(DIALOG_INTERRUZIONE);
			  }}; break;
		  case SHOW_CHAT: 
			  runnable = new Runnable() { public void run() {
				  if (params != null && params.size() > 0) showChat( (String)params.get(0) );
			  }}; break;
		  case SHOW_EMOTICON: 
			  runnable = new Runnable() { public void run() {
				  // The emoticon id arrives as decimal text. Integer.valueOf throws
				  // NumberFormatException for any other text.
				  if (params != null && params.size() > 0) showEmoticon( Integer.valueOf( (String)params.get(0) ) );
			  }}; break;
		  case SHOW_QUIT_OR_WAIT: 
			  runnable = new Runnable() { public void run() {
				    showDialog(DIALOG_QUIT_OR_WAIT);
			  }}; break;
		  case SHOW_ALERT_PLAY: 
			  runnable = new Runnable() { public void run() {
				  String msg = app.res.getString(R.string.web_dialog_alert_play);
			      Toast toast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT);
			      toast.show();
			  }}; break;
		  case SHOW_CONNECTION_LOST: 
			  runnable = new Runnable() { public void run() {
				    showDialog(DIALOG_CONNECTION_LOST);
			  }}; break;
		  case SHOW_CLIENT_LOST: 
			  runnable = new Runnable() { public void run() {
				    showDialog(DIALOG_CLIENT_LOST);
			  }}; break;
		  case ANIM_PRENDI_CARTE:
			  runnable = new Runnable() { public void run() {
				  // Params order: the Giocatore, the played slot as an Integer (-1 for the
				  // end-of-hand sweep), an ArrayList<Integer> of taken slots, and a Boolean for
				  // scopa.
				  if (params == null || params.size() <= 0) return;
				  Giocatore g = (Giocatore)params.get(0);
				  int posCartaGiocata = (Integer)params.get(1);
				  ArrayList<Integer> posCartePrese = (ArrayList<Integer>)params.get(2);
				  boolean isScopa = (Boolean)params.get(3);
				  animPrendiCarte(g, posCartaGiocata, posCartePrese, isScopa);
			  }}; break;
		}

		if (runnable == null) return;
		if (mHandler == null) return; // dopo onDestroy()
		mHandler.post(runnable);
	}
	
	/**
	 * Each dialog is built on the first showDialog for its id and then reused. The non-cancelable
	 * ones can be left only through their buttons.
	 */
	@Override
	public Dialog onCreateDialog(int id) {
		if (id == DIALOG_FINEPARTITA) {
			View finePartitaView = LayoutInflater.from(this).inflate(R.layout.dialog_finepartita, null);
			AlertDialog.Builder finePartita = new AlertDialog.Builder(this);
			finePartita.setView(finePartitaView);
			finePartita.setIcon(R.mipmap.ic_launcher);
			finePartita.setCancelable(false);
			finePartita.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						public void onClick(
								DialogInterface dialog,
								int which) {
							ScopaApplication.log(TAG, "finePartitaDialog.onClick()");
							dialog.dismiss();
							// After a game, the computer mode returns to the menu with RESULT_OK
							// and the same-device mode starts a new table here. The Internet mode
							// also returns to the caller. A Bluetooth server resets both players,
							// builds and deals a fresh table, and then every Bluetooth side opens
							// AppSponsorActivity.
							switch (app.tipoPartita) {
							case ScopaApplication.GIOCA_VS_ANDROID :  
								tavolo.changeStato(FSM.FINE_PARTITA);
								//ANDROID concluse la partita: riporta al menu
								setResult(RESULT_OK, null); finish(); break;
							case ScopaApplication.GIOCA_VS_1 :
								tavolo.changeStato(FSM.FINE_PARTITA);
								//crea un nuovo tavolo
								creaNuovoTavolo();
								break;
							case ScopaApplication.GIOCA_VS_BLUETOOTH:
								if (app.isServer) {
									tavolo.changeStato(FSM.FINE_PARTITA);
									tavolo.giocatore.reset();
									tavolo.avversario.reset();
									tavolo = app.getTavolo(tavolo.giocatore, tavolo.avversario);
									tavolo.setGiocatoreCheGuarda("G1");
									app.controllerTavolo.avvia(tavolo);
									updateResultsInUi();
								}
								Intent intent = new Intent(TavoloGraficoActivity.this, AppSponsorActivity.class);
								TavoloGraficoActivity.this.startActivity(intent);
								break;
							case ScopaApplication.GIOCA_VS_INTERNET:
								tavolo.changeStato(FSM.FINE_PARTITA);
								setResult(RESULT_OK, null); finish(); break;
							default : break;
							}
						}
					});
			return finePartita.create();
		}
		
		if (id == DIALOG_VS1_HELP) {
			View helpView = LayoutInflater.from(this).inflate(R.layout.dialog_help_vs1, null);
			AlertDialog.Builder help = new AlertDialog.Builder(this);
			help.setTitle(R.string.istruzioni);
			help.setView(helpView);
			help.setIcon(android.R.drawable.ic_menu_help);
			help.setCancelable(false);
			help.setPositiveButton("Ok",
					new DialogInterface.OnClickListener() {
						public void onClick(
								DialogInterface dialog,
								int which) {
							dialog.dismiss();
						}
					});
			return help.create();
		}
		
		if (id == DIALOG_CHAT) {
			// CHAT
			AlertDialog.Builder chatDialog = new AlertDialog.Builder(this);
			chatDialog.setIcon(R.drawable.social_chat2);
			chatDialog.setTitle("Chat"); 
			// The EditText gets id 1234 so onPrepareDialog can find it and clear it. LengthFilter
			// caps messages at 50 characters.
			final EditText input = new EditText(this);
			chatDialog.setView(input);
			input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(50) });
			input.setId(1234);
			chatDialog.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(
								DialogInterface dialog,
								int which) {
							ScopaApplication.log(TAG, "chatDialog.onClick OK");
							String msg = input.getText().toString();
							// Empty messages are not sent; a sent message is also shown locally.
							if (msg.length() > 0) {
								tavolo.avversario.send(RemoteWebPlayer.MSG_CHAT, msg);
								showMyChat(msg);
							}
						}
					});
			chatDialog.setNegativeButton(android.R.string.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(
								DialogInterface dialog,
								int which) {
							dialog.dismiss();
						}
					});
			return chatDialog.create();
		}

		if (id == DIALOG_INTERRUZIONE) {
			AlertDialog.Builder interruDialog = new AlertDialog.Builder(this);
			interruDialog.setIcon(android.R.drawable.ic_dialog_alert);
			interruDialog.setTitle(R.string.web_dialog_interruption_title); 
			interruDialog.setMessage(R.string.web_dialog_interruption_message);
			interruDialog.setCancelable(false);
			interruDialog.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(
								DialogInterface dialog,
								int which) {
							ScopaApplication.log(TAG, "interruptDialog.onClick OK");
							dialog.dismiss();
							setResult(RESULT_CANCELED, null); finish();
						}
					});
			return interruDialog.create();
		}
		
		if (id == DIALOG_QUIT_OR_WAIT) {
			AlertDialog.Builder quitorwaitDialog = new AlertDialog.Builder(this);
			quitorwaitDialog.setIcon(android.R.drawable.ic_dialog_alert);
			quitorwaitDialog.setTitle(R.string.web_dialog_quitorwait_title); 
			quitorwaitDialog.setMessage(R.string.web_dialog_quitorwait_message);
			quitorwaitDialog.setCancelable(false);
			quitorwaitDialog.setNegativeButton(R.string.esci,
					new DialogInterface.OnClickListener() {
						public void onClick(
								DialogInterface dialog,
								int which) {
							ScopaApplication.log(TAG, "quitOrWaitDialog.onClick ESCI");
							// If any hand has been taken, the server reports the interruption to
							// the controller and the opponent is sent "per_attesa". Either way the
							// screen closes with RESULT_CANCELED.
							if (tavolo.maniPrese.size() > 0) {
								if (app.isServer) {
									controllerTavolo.interrompiPartitaWeb(tavolo.avversario, false);
								}
								tavolo.avversario.send(RemoteWebPlayer.MSG_INTERRUZIONE, "per_attesa");
							}
							dialog.dismiss();
							setResult(RESULT_CANCELED, null); finish();
						}
					});
			quitorwaitDialog.setPositiveButton(R.string.aspetta,
					new DialogInterface.OnClickListener() {
						public void onClick(
								DialogInterface dialog,
								int which) {
							ScopaApplication.log(TAG, "quitOrWaitDialog.onClick ASPETTA");
							dialog.dismiss();
						}
					});
			return quitorwaitDialog.create();
		}
		
		if (id == DIALOG_CLIENT_LOST) {
			AlertDialog.Builder clientLostDialog = new AlertDialog.Builder(this);
			clientLostDialog.setIcon(android.R.drawable.ic_dialog_alert);
			clientLostDialog.setTitle(R.string.web_dialog_clientlost_title); 
			clientLostDialog.setMessage(R.string.web_dialog_clientlost_message);
			clientLostDialog.setCancelable(false);
			clientLostDialog.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(
								DialogInterface dialog,
								int which) {
							ScopaApplication.log(TAG, "clientLostDialog.onClick OK");
							dialog.dismiss();
							setResult(RESULT_CANCELED, null); finish();
						}
					});
			return clientLostDialog.create();
		}
		
		if (id == DIALOG_CONNECTION_LOST) {
			AlertDialog.Builder connLostDialog = new AlertDialog.Builder(this);
			connLostDialog.setIcon(android.R.drawable.ic_dialog_alert);
			// Reuses the quit-or-wait title, with the Bluetooth connection-lost message.
			connLostDialog.setTitle(R.string.web_dialog_quitorwait_title); 
			connLostDialog.setMessage(R.string.bt_conn_persa);
			connLostDialog.setCancelable(false);
			connLostDialog.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(
								DialogInterface dialog,
								int which) {
							ScopaApplication.log(TAG, "connectionLostDialog.onClick OK");
							dialog.dismiss();
							setResult(RESULT_CANCELED, null); finish();
						}
					});
			return connLostDialog.create();
		}
		
		// Unknown ids produce no dialog.
		return null;
	}

	
	/**
	 * Data la richiesta di visualizzazione di una finestra di dialogo 
	 * si aggiornano i valori visualizzati nella finestra di dialogo
	 * 
	 * @param id identificativo della finestra di dialogo (1 = fine partita)
	 * @param d finestra di dialogo che sta per essere visualizzata
	 */
	@Override
	public void onPrepareDialog(int id, Dialog d) {
		// Runs each time the end-of-game dialog is shown, filling the scorecard from the current
		// Punteggio of both players.
		if (id == DIALOG_FINEPARTITA) {
			AlertDialog finePartita = (AlertDialog) d;
			
			TextView tvHaiVinto = (TextView) (finePartita.findViewById(R.id.tvHaiVinto));
			TextView tvPareggio = (TextView) (finePartita.findViewById(R.id.tvPareggio));
			TextView tvHaiPerso = (TextView) (finePartita.findViewById(R.id.tvHaiPerso));
			TextView tvG1 = (TextView) finePartita.findViewById(R.id.tvG1);
			TextView tvG2 = (TextView) finePartita.findViewById(R.id.tvG2);
			ImageView imgCountryG1 = (ImageView) finePartita.findViewById(R.id.imgCountryG1);
			ImageView imgCountryG2 = (ImageView) finePartita.findViewById(R.id.imgCountryG2);
			TextView tvPuntiG1 = (TextView) finePartita.findViewById(R.id.tvPuntiG1);
			TextView tvPuntiG2 = (TextView) finePartita.findViewById(R.id.tvPuntiG2);
			TextView tvDurata = (TextView) finePartita.findViewById(R.id.tvDurata);
			TextView tvScopeG1 = (TextView) finePartita.findViewById(R.id.tvScopeG1);
			TextView tvScopeG2 = (TextView) finePartita.findViewById(R.id.tvScopeG2);
			TextView tvCarteG1 = (TextView) finePartita.findViewById(R.id.tvCarteG1);
			TextView tvCarteG2 = (TextView) finePartita.findViewById(R.id.tvCarteG2);
			TextView tvOriG1 = (TextView) finePartita.findViewById(R.id.tvOriG1);
			TextView tvOriG2 = (TextView) finePartita.findViewById(R.id.tvOriG2);
			TextView tvPrimieraG1 = (TextView) finePartita.findViewById(R.id.tvPrimieraG1);
			TextView tvPrimieraG2 = (TextView) finePartita.findViewById(R.id.tvPrimieraG2);
			TextView tvSettebelloG1 = (TextView) finePartita.findViewById(R.id.tvSettebelloG1);
			TextView tvSettebelloG2 = (TextView) finePartita.findViewById(R.id.tvSettebelloG2);
			TextView tvMaratonaG1 = (TextView) finePartita.findViewById(R.id.tvMaratonaG1);
			TextView tvMaratonaG2 = (TextView) finePartita.findViewById(R.id.tvMaratonaG2);
			RelativeLayout maratonaLayout = (RelativeLayout) finePartita.findViewById(R.id.maratonaLayout);
			
			Punteggio pG1 = tavolo.giocatore.punteggio;
			Punteggio pG2 = tavolo.avversario.punteggio;
			int ptiG1 = pG1.getPunti();
			int ptiG2 = pG2.getPunti();

			tvG1.setText(tavolo.giocatore.nome);
			tvG2.setText(tavolo.avversario.nome);
			tvPuntiG1.setText("" + ptiG1);
			tvPuntiG2.setText("" + ptiG2);
			// Each row first sets both stars off, then lights only the strictly greater side, so a
			// tie shows no star. For example, 4 scope against 3 lights the left star.
			tvPuntiG1.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.star_off, 0, 0, 0);
			tvPuntiG2.setCompoundDrawablesWithIntrinsicBounds(0, 0, android.R.drawable.star_off, 0);
			if (ptiG1 > ptiG2) tvPuntiG1.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.star_on, 0, 0, 0);
			if (ptiG1 < ptiG2) tvPuntiG2.setCompoundDrawablesWithIntrinsicBounds(0, 0, android.R.drawable.star_on, 0);
			tvScopeG1.setText("" + pG1.nScope);
			tvScopeG2.setText("" + pG2.nScope);
			tvScopeG1.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.star_off, 0, 0, 0);
			tvScopeG2.setCompoundDrawablesWithIntrinsicBounds(0, 0, android.R.drawable.star_off, 0);
			if (pG1.nScope > pG2.nScope) tvScopeG1.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.star_on, 0, 0, 0);
			if (pG1.nScope < pG2.nScope) tvScopeG2.setCompoundDrawablesWithIntrinsicBounds(0, 0, android.R.drawable.star_on, 0);
			tvCarteG1.setText("" + pG1.nCarte);
			tvCarteG2.setText("" + pG2.nCarte);
			tvCarteG1.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.star_off, 0, 0, 0);
			tvCarteG2.setCompoundDrawablesWithIntrinsicBounds(0, 0, android.R.drawable.star_off, 0);
			if (pG1.nCarte > pG2.nCarte) tvCarteG1.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.star_on, 0, 0, 0);
			if (pG1.nCarte < pG2.nCarte) tvCarteG2.setCompoundDrawablesWithIntrinsicBounds(0, 0, android.R.drawable.star_on, 0);
			tvOriG1.setText("" + pG1.nOri);
			tvOriG2.setText("" + pG2.nOri);
			tvOriG1.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.star_off, 0, 0, 0);
			tvOriG2.setCompoundDrawablesWithIntrinsicBounds(0, 0, android.R.drawable.star_off, 0);
			if (pG1.nOri > pG2.nOri) tvOriG1.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.star_on, 0, 0, 0);
			if (pG1.nOri < pG2.nOri) tvOriG2.setCompoundDrawablesWithIntrinsicBounds(0, 0, android.R.drawable.star_on, 0);
			tvPrimieraG1.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.star_off, 0, 0, 0);
			tvPrimieraG2.setCompoundDrawablesWithIntrinsicBounds(0, 0, android.R.drawable.star_off, 0);
			// Primiera and settebello are flags, so each side's star depends only on its own flag.
			if (pG1.hasPrimiera) tvPrimieraG1.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.star_on, 0, 0, 0);
			if (pG2.hasPrimiera) tvPrimieraG2.setCompoundDrawablesWithIntrinsicBounds(0, 0, android.R.drawable.star_on, 0);
			tvSettebelloG1.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.star_off, 0, 0, 0);
			tvSettebelloG2.setCompoundDrawablesWithIntrinsicBounds(0, 0, android.R.drawable.star_off, 0);
			if (pG1.hasSettebello) tvSettebelloG1.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.star_on, 0, 0, 0);
			if (pG2.hasSettebello) tvSettebelloG2.setCompoundDrawablesWithIntrinsicBounds(0, 0, android.R.drawable.star_on, 0);
			tvMaratonaG1.setText("" + pG1.maratona);
			tvMaratonaG2.setText("" + pG2.maratona);
			tvMaratonaG1.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.star_off, 0, 0, 0);
			tvMaratonaG2.setCompoundDrawablesWithIntrinsicBounds(0, 0, android.R.drawable.star_off, 0);
			if (pG1.maratona > pG2.maratona) tvMaratonaG1.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.star_on, 0, 0, 0);
			if (pG1.maratona < pG2.maratona) tvMaratonaG2.setCompoundDrawablesWithIntrinsicBounds(0, 0, android.R.drawable.star_on, 0);
			
			// The maratona row is shown only when isAppScopaAssi is true.
			maratonaLayout.setVisibility(View.GONE);
			if (app.isAppScopaAssi()) {
				maratonaLayout.setVisibility(View.VISIBLE);
			}

			tvDurata.setText(app.res.getString(R.string.durata_partita) + " " + StatistichePartitaRow.tempoToString(tavolo.durataPartita));

			tvHaiVinto.setVisibility(View.GONE);
			tvPareggio.setVisibility(View.GONE);
			tvHaiPerso.setVisibility(View.GONE);
			// Exactly one outcome line shows, chosen by comparing total points.
			if (ptiG1 > ptiG2) tvHaiVinto.setVisibility(View.VISIBLE);
			if (ptiG1 == ptiG2) tvPareggio.setVisibility(View.VISIBLE);
			if (ptiG1 < ptiG2) tvHaiPerso.setVisibility(View.VISIBLE);
			
			// Internet games show both flags with the same noflag fallback. The other modes make
			// the duration line visible instead.
			if (app.tipoPartita == ScopaApplication.GIOCA_VS_INTERNET) {
				int resID;
				Drawable dr;
			    try {
				    resID = app.res.getIdentifier(tavolo.giocatore.mCountryCode, "drawable", app.getPackageName());
				    dr = app.res.getDrawable(resID);
			    } catch (Resources.NotFoundException e) {
				    dr = app.res.getDrawable(R.drawable.noflag);
			    }
			    imgCountryG1.setImageDrawable(dr);
				try {
					RemoteWebPlayer rwp = (RemoteWebPlayer)tavolo.avversario;
				    resID = app.res.getIdentifier(rwp.mRemoteCountryCode, "drawable", app.getPackageName());
					dr = app.res.getDrawable(resID);
			    } catch (Resources.NotFoundException e) {
			 	    dr = app.res.getDrawable(R.drawable.noflag);
				}
			    imgCountryG2.setImageDrawable(dr);
			    imgCountryG1.setVisibility(View.VISIBLE);
			    imgCountryG2.setVisibility(View.VISIBLE);
			} else {
				tvDurata.setVisibility(View.VISIBLE);
			}
			
			// A Bluetooth client restarts its own table as soon as the dialog appears, while the
			// server does so only on OK.
			if (app.tipoPartita == ScopaApplication.GIOCA_VS_BLUETOOTH && !app.isServer) {
				tavolo.changeStato(FSM.FINE_PARTITA);
				tavolo.giocatore.reset();
				tavolo.avversario.reset();
				tavolo = app.getTavolo(tavolo.giocatore, tavolo.avversario);
				tavolo.setGiocatoreCheGuarda("G1");
				app.controllerTavolo.avvia(tavolo);
				updateResultsInUi();
			}

		}
		
		// Clears the text from the previous message.
		if (id == DIALOG_CHAT) {
			EditText input = (EditText) d.findViewById(1234);
		    input.setText("");
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		ScopaApplication.log(TAG, "++onStart()");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		ScopaApplication.log(TAG, "+onResume()");
		// Starts the accelerometer and the viewer poll after 100 ms. Any pending poll is removed
		// first, so only one loop runs.
		if (app.tipoPartita == ScopaApplication.GIOCA_VS_1) {
			Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
			mHandler.removeCallbacks(updateTavoloVs1);
			mHandler.postDelayed(updateTavoloVs1, 100);
		}
		if (mAdManager != null) {
			mAdManager.resume();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		ScopaApplication.log(TAG, "-onPause()");
		if (mAdManager != null) {
			mAdManager.pause();
		}
	}

	@Override
	public void onBackPressed() {
		ScopaApplication.log(TAG, "onBackPressed()");
		// RESULT_OK by default. The computer and Internet modes override it with RESULT_CANCELED.
		setResult(RESULT_OK, null);
		if (app.tipoPartita == ScopaApplication.GIOCA_VS_ANDROID) {
			// With fewer than 25 cards left in the deck, leaving counts as an interruption. The
			// controller is told, and the counter for the chosen difficulty is incremented; for
			// example, "Facile" increments PREF_MY_EASY_INTERRUZIONI.
			if (tavolo.mazzo.size() < 25) {
				// do interruzione
				controllerTavolo.interrompiPartitaVsAndroid();
				SharedPreferences.Editor ed = app.prefs.edit();
				String difficolta = app.prefs.getString("PREF_TIPO_AVVERSARIO", "Medio");
				String key = "<empty>";
				if ("Facile".equals(difficolta)) key = ManageVsAndroidActivity.PREF_MY_EASY_INTERRUZIONI;
				if ("Medio".equals(difficolta)) key = ManageVsAndroidActivity.PREF_MY_MEDIUM_INTERRUZIONI;
				if ("Difficile".equals(difficolta)) key = ManageVsAndroidActivity.PREF_MY_DIFFICULT_INTERRUZIONI;
				int n = app.prefs.getInt(key, 0);
				ed.putInt(key, n+1);
				ed.commit();
			}
			setResult(RESULT_CANCELED, null);
		}
		if (app.tipoPartita == ScopaApplication.GIOCA_VS_BLUETOOTH) {
			// the table is left: the connection's end that follows is not the other device's
			controllerTavolo.setView(null);
			((RemotePlayer)tavolo.avversario).cancel();
		}
		if (app.tipoPartita == ScopaApplication.GIOCA_VS_INTERNET) {
			// With fewer than 25 cards left, the server informs its controller and the opponent is
			// sent "volontaria".
			if (tavolo.mazzo.size() < 25) {
				if (app.isServer) {
					controllerTavolo.interrompiPartitaWeb(true);
				}
				tavolo.avversario.send(RemoteWebPlayer.MSG_INTERRUZIONE, "volontaria");
			}
			setResult(RESULT_CANCELED, null);
			
		}
        finish();
	}

	@Override
	protected void onStop() {
		super.onStop();
		ScopaApplication.log(TAG, "--onStop()");
		// Stops the poll and the sensor, and releases the landscape lock taken in onCreate.
		if (app.tipoPartita == ScopaApplication.GIOCA_VS_1) {
			mHandler.removeCallbacks(updateTavoloVs1);
			sensorManager.unregisterListener(this);
			super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ScopaApplication.log(TAG, "---onDestroy()");
        // Once this is null, late updateGUI calls return without posting.
        mHandler = null;
		if (mAdManager != null) {
			mAdManager.destroy();
		}
	}
	

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		// Bluetooth and Internet games use their own menu.
		if (app.tipoPartita == ScopaApplication.GIOCA_VS_BLUETOOTH || 
			app.tipoPartita == ScopaApplication.GIOCA_VS_INTERNET) {
			inflater.inflate(R.menu.options_tavolo_bt, menu);
		} else {
			inflater.inflate(R.menu.options_tavolo, menu);
		}
		return true;
	}
  
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
	    switch (item.getItemId()) {
 	    case R.id.optRicomincia:
    		// The running game's controller stops and leaves this screen before the table is replaced.
    		controllerTavolo.setView(null);
    		// With the view detached first, the old controller has no screen to update while it
    		// stops.
    		controllerTavolo.cancel();
	    	creaNuovoTavolo();
    		return true;
	    case R.id.optStat:
            intent= new Intent(ScopaApplication.getInstance().context, StatisticheActivity.class);
	        startActivity(intent);
			return true;
	    case R.id.optInfo:
            intent= new Intent(ScopaApplication.getInstance().context, InfoActivity.class);
	        startActivity(intent);
			return true;
	    case R.id.optHome:
            intent= new Intent(ScopaApplication.getInstance().context, HomeActivity.class);
	        startActivity(intent);
	    	finish();
			return true;
	    }
	    return super.onOptionsItemSelected(item);
	}

	/**
	 * Replaces the table and the controller. The old controller's mWSC is copied before
	 * controllerTavolo is reassigned, which is why the reassignment comes after. The empty table
	 * is redrawn before avvia deals.
	 */
	public void creaNuovoTavolo() {
		ScopaApplication.log(TAG, "creaNuovoTavolo()");
    	tavolo = app.creaNuovoTavolo(null);
    	app.controllerTavolo = new GestoreTavolo();
    	app.controllerTavolo.setWebServerConnection(controllerTavolo.mWSC);
    	controllerTavolo = app.controllerTavolo;
    	controllerTavolo.setView(this);
		if (app.tipoPartita == ScopaApplication.GIOCA_VS_1) {
			tavolo.setGiocatoreCheGuarda(null);
		} else {
			tavolo.setGiocatoreCheGuarda("G1");
		}
        updateResultsInUi(); 
	  	controllerTavolo.avvia(tavolo);
	}
	
	/**
	 * The last accelerometer X reading in m/s², written by onSensorChanged and read by the poll.
	 */
	float valueX;
	/**
	 * Tilt threshold in m/s². longDelay and shortDelay are the poll intervals in ms when nobody
	 * looks and when someone looks.
	 */
	float valueSoglia = 8.0f;
	long longDelay = 1000;
	long shortDelay = 50;
	
	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			valueX = event.values[0];
		}
	}
	
	/**
	 * Maps tilt to viewer: X above 8 means G1, below -8 means G2, and strictly between means
	 * nobody; for example, 9.5 gives G1. A reading of exactly 8 or -8 keeps the previous viewer.
	 * The poll reschedules itself every 1000 ms while nobody looks and every 50 ms otherwise, and
	 * redraws only when the viewer changes.
	 */
	private Runnable updateTavoloVs1 = new Runnable() { public void run() {
		String giocatoreCheGuardava = tavolo.giocatoreCheGuarda;
		if (valueX < valueSoglia && valueX > -valueSoglia) {
			// nessuno sta guardando
			tavolo.setGiocatoreCheGuarda(null);
		}
		if (valueX > valueSoglia) {
			// G1 guarda le proprie carte
			tavolo.setGiocatoreCheGuarda("G1");
		}
		if (valueX < -valueSoglia) {
			// G2 guarda le proprie carte
			tavolo.setGiocatoreCheGuarda("G2");
		}
		// run delayed
		if (tavolo.giocatoreCheGuarda == null) {
			mHandler.postDelayed(this, longDelay);
		} else {
			mHandler.postDelayed(this, shortDelay);
		}
		if (tavolo.giocatoreCheGuarda != giocatoreCheGuardava) {
		    updateResultsInUi();
		}
	}
	};

	/**
	 * The second person's card tap in same-device play. It acts only while G2 looks and the table
	 * allows the opponent to play. The move is made, the screen redrawn, and then VERIFICA_MANO is
	 * set, so the played card is on screen before the table checks the hand.
	 */
	class G2Click implements ImageButton.OnClickListener {
		int pos;
		public G2Click(int i) {
			pos = i;
		}
		@Override
		public void onClick(View v) {
			if (tavolo.giocatoreCheGuarda != "G2") {
				ScopaApplication.log(TAG, "G2Click - giocatoreConFocus null"); 
				return;
			}
			if (tavolo.isAbilitato(tavolo.avversario)) {
				Carta c = tavolo.getCartaAvversario(pos);
				if (c != null) {
					tavolo.mossa(tavolo.avversario, c, pos);
					updateResultsInUi();
					tavolo.changeStato(FSM.VERIFICA_MANO);
				}
			} else {
				ScopaApplication.log(TAG, "G2Click - Non \u00e8 il tuo turno: aspetta!\n");
			}
		}
	}
	
	/**
	 * The player's card tap. It first closes the emoticon panel, then follows the same rule as
	 * G2Click for G1 and tavolo.giocatore.
	 */
	class G1Click implements ImageButton.OnClickListener {
		int pos;
		public G1Click(int i) {
			ScopaApplication.log(TAG, "G1Click.new() - " + i);
			pos = i;
		}
		@Override
		public void onClick(View v) {
			if (emoLayout != null) {
				emoLayout.removeAllViews();
			}
			if (tavolo.giocatoreCheGuarda != "G1") {
				ScopaApplication.log(TAG, "G1Click.onClick() - giocatoreCheGuarda != G1");
				return;
			}
			if (tavolo.isAbilitato(tavolo.giocatore)) {
				Carta c = tavolo.getCartaGiocatore(pos);
				if (c != null) {
					tavolo.mossa(tavolo.giocatore, c, pos);
					updateResultsInUi();
					tavolo.changeStato(FSM.VERIFICA_MANO);
				}
			} else {
				ScopaApplication.log(TAG, "Non \u00e8 il tuo turno: aspetta!\n");
			}
		}
	}
	
	/**
	 * Sends the emoticon index as text with MSG_EMOTICON, closes the panel and shows the emoticon
	 * locally.
	 */
	class EmoClick implements ImageButton.OnClickListener {

		int idEmo;
		
		public EmoClick(int id) {
			idEmo = id;
		}
		
		@Override
		public void onClick(View v) {
			ScopaApplication.log(TAG, "EmoClick.onClick - " + idEmo);
			if (emoLayout != null) {
				emoLayout.removeAllViews();
			}
			tavolo.avversario.send(RemoteWebPlayer.MSG_EMOTICON, "" + idEmo);
            showMyEmoticon(idEmo);
		}
		
	}


	/**
	 * Converte una dimensione da dip a pixel
	 * 
	 * @param dip valore in dip
	 * @return valore in pixel
	 */
	public float dipToPixels(float dip) {
		// Scales by the screen density; for example, 50 dp at density 2.0 gives 100 px.
		Resources r = getResources();
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, r.getDisplayMetrics());
	}
		
	/**
	 * Accuracy changes are ignored; only the X value is used.
	 */
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	/**
	 * Puts each bank slot back at its resting offset from traslation_carte and its rotation from
	 * the table chosen by prefRotazioneCarte. imgBanco and traslation_carte must already be
	 * filled.
	 */
	private void resetCarteBanco() {
		for (int posBanco = 0; posBanco < Tavolo.POSIZIONI_BANCO; posBanco++) {
			// reset traslazione e rotazione
			float traslation = traslation_carte[posBanco];
			float rotation = prefRotazioneCarte ? CARTE_ROTATION_YES[posBanco] : CARTE_ROTATION_NO[posBanco];
			imgBanco[posBanco].setTranslationX(traslation);
			imgBanco[posBanco].setRotation(rotation);
		}
	}

} //class
