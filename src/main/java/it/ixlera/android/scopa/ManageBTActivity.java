package it.ixlera.android.scopa;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.UUID;

public class ManageBTActivity extends Activity {

	// Debugging
	public static String TAG = ManageBTActivity.class.getSimpleName();

	// Applicazione
	protected ScopaApplication app;

	// Dichiarazione delle view
	// Dialog
	Dialog dialogListening;
	ProgressDialog dialogConnecting;

	// UI Bluetooth
	LinearLayout layoutBT;
	ImageView imgBTHelp;
	TextView tvElenco;
	ProgressBar progressBT;
	ProgressBar progressElenco;
	ListView listGiocatori;

	private BluetoothAdapter bluetooth; // Bluetooth locale

	// Variabili globali
	private ArrayList<BluetoothDevice> devicesList; // Lista elementi nella ListView
	private ManageBTAdapter mDevicesListAdapter;
	private Comparator<BluetoothDevice> devicesComparator = new DeviceComparator();

	private AcceptThread socketListener;
	protected RemotePlayer activeRP;
	private String toastText;

	private String btName="BriscolaS";

	/**
	 * The server socket below registers its service record under this UUID, so a connecting device
	 * must look for the same value.
	 */
	protected static UUID uuid = UUID.fromString("79ae3b10-0011-2233-4455-ab9018475bec");

	// Stati di gioco
	public static final int STATE_NONE = 0; // Nulla in corso
	public static final int STATE_LISTEN = 1; // Server in ascolto
	public static final int STATE_CONNECTING = 2; // Client rivolto ad un server
	public static final int STATE_CONNECTED = 3; // Gia' in linea con un server
	public static final int STATE_PLAYING = 4; // Connessione esistente ed attiva
	private int mState; // Stato corrente

	// Tipi dialogs
	private static int DIALOG_NUOVA_PARTITA = 0;
	private static int DIALOG_BT_HELP = 1;

	// Messaggi
	public static final int MESSAGE_CONNECTION_FAILED = 1;
	public static final int MESSAGE_CONNECTION_ESTABLISHED = 2;
	public static final int MESSAGE_CONNECTION_LOST = 3;
	public static final int MESSAGE_WRITE = 4;
	public static final int MESSAGE_DEVICE_NAME = 5;
	public static final int MESSAGE_RICHIEDI_NUOVA_PARTITA = 6;
	public static final int MESSAGE_NUOVA_PARTITA = 7;
	public static final int MESSAGE_NUOVA_PARTITA_SI = 8;
	public static final int MESSAGE_NUOVA_PARTITA_NO = 9;

	private static int REQUEST_DISCOVERABLE = 0;

	private boolean clickOnCerca = false;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		ScopaApplication.log(TAG, "+++onCreate()");
		setContentView(R.layout.elenco_bt); // Chiama la classe  per inizializzare l'elenco delle componenti di questa View

		app = ScopaApplication.getInstance();

		// Cerco l'adapter del device
		bluetooth = BluetoothAdapter.getDefaultAdapter();
		// setBTVisibile looks up views, so it needs setContentView to have run first.
		setBTVisibile(bluetooth.isEnabled());

		setState(STATE_NONE);

		inizializzaUI();

		// The list must be set up before setupButtons registers the receiver, because ACTION_FOUND
		// and the discovery events use devicesList and the list views.
		setupListView();
		setupButtons();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		ScopaApplication.log(TAG, "++onStart()");
	}

	@Override
	protected void onResume() {
		super.onResume();
		ScopaApplication.log(TAG, "+onResume()");
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		ScopaApplication.log(TAG, "-onPause()");
	}

	/**
	 * Imposto gli stati di partita gestiti
	 *
	 * @param newState da settare
	 */
	private synchronized void setState(int newState)
	{
		ScopaApplication.log(TAG, "setState() " + mState + " -> " + newState);
		mState = newState;
	}

	/**
	 * Stops any earlier listener and dialogs first, so only one server socket and one waiting
	 * dialog exist at a time.
	 */
	public synchronized void avviaServerSocket()
	{
		ScopaApplication.log(TAG, "avviaServerSocket()");
		// Non avvio se ho un socket in ascolto già aperto
		interrompiThread();
		// Avvio il socket di ascolto
		setState(STATE_LISTEN);
		socketListener = new AcceptThread();
		socketListener.start();

		// Apro il dialog di attesa in ascolto
		dialogListening = new Dialog(this);
		dialogListening.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialogListening.setContentView(R.layout.dialog_attesa_bt);
		dialogListening.setCancelable(true);
		dialogListening.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface arg0)
			{
				ScopaApplication.log(TAG, "list.onItemClick().onCancel()");
				// Reimposto dal parametro il 'mode' Non selezionabile
				setState(STATE_NONE);
				// Cancelling the wait closes the server socket, which also ends the accept thread.
				interrompiThread();
			}
		});
		dialogListening.show();
	}

	public synchronized void interrompiThread()
	{
		ScopaApplication.log(TAG, "interrompiThread()");
		// While a game is running the RemotePlayer connection is kept; only the listener and the
		// dialogs are torn down.
		if (mState != STATE_PLAYING)
		{
			if (activeRP != null)
			{
				activeRP.cancel();
				activeRP = null;
			}
		}
		if (socketListener != null)
		{
			socketListener.cancel();
			socketListener = null;
		}
		// These fields are never cleared, so dismiss may be called on a dialog that is already
		// closed.
		if (dialogConnecting != null)
		{
			dialogConnecting.dismiss();
		}
		if (dialogListening != null)
		{
			dialogListening.dismiss();
		}
	}

	/**
	 * Inizializza l'interfaccia
	 */
	public void inizializzaUI()
	{
		// Imposta il layout di sfondo dall'app
		View layout = findViewById(R.id.layoutSfondoBT);
		app.setSfondoView(layout);
		TextView tvDispositivo = (TextView) findViewById(R.id.tvMyDispositivo);
		TextView tvVittorie = (TextView) findViewById(R.id.tvMyVittorie);

		String name = bluetooth.getName();
		tvDispositivo.setText(name);

		int v = app.prefs.getInt(ScopaApplication.PREF_VITTORIE, 0);
		int p = app.prefs.getInt(ScopaApplication.PREF_PAREGGI, 0);
		int s = app.prefs.getInt(ScopaApplication.PREF_SCONFITTE, 0);
		int partite = v + p + s;
		// With no games recorded this is 0 / 0.0, which is NaN, and Math.round(NaN) gives 0, so
		// the label shows 0%. Example: 3 wins, 1 draw, 2 losses give 300 / 6.0 = 50.0, shown as "3
		// (50%)".
		double percVitt = (v*100) / (partite*1.0);
		tvVittorie.setText(" " + v + " (" + (int) Math.round(percVitt) + "%)");

		progressElenco = (ProgressBar) findViewById(R.id.progressElenco);
		progressElenco.setVisibility(View.INVISIBLE);

		// Progress del BT intanto lo nascondo
		progressBT = (ProgressBar) findViewById(R.id.progressBT);
		progressBT.setVisibility(View.INVISIBLE);

		tvElenco = (TextView) findViewById(R.id.tvElenco);

		listGiocatori = (ListView) findViewById(R.id.listGiocatoriBT);

	}

	/**
	 * Inizializza la lista dei device trovati.
	 * Collegamento tra la lista devicesList e la ListView.
	 */
	private void setupListView()
	{
		ScopaApplication.log(TAG, "setupListView()");

		// Inizializzo la lista vuota
		devicesList = new ArrayList<BluetoothDevice>();
		// Questa è un'istanza myAdapter di ManageBTAdapter che rappresenta il riempimento della lista
		mDevicesListAdapter = new ManageBTAdapter(this, R.layout.elenco_bt_row, R.id.tvBTDispositivo, devicesList);

		// Aggiungo la lista all'interfaccia Android
		listGiocatori.setAdapter(mDevicesListAdapter);

		// Aggiungo il click che avvia un tentativo di connessione attiva al device scelto
		listGiocatori.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(android.widget.AdapterView<?> a, View arg1, int position, long arg3)
			{
				ScopaApplication.log(TAG, "list.onItemClick()");
				progressElenco.setVisibility(View.INVISIBLE);
				// Same monitor as setState and interrompiThread; only a tap in STATE_NONE starts
				// an attempt, so taps while listening, connecting or playing are ignored.
				synchronized (ManageBTActivity.this)
				{
					if (mState == STATE_NONE)
					{
						setState(STATE_CONNECTING);
						final BluetoothDevice device = devicesList.get(position);
						String connTo = app.res.getString(R.string.bt_conn_incorso1)
								+ " " + device.getName() + " "
								+ app.res.getString(R.string.bt_conn_incorso2);
						dialogConnecting = ProgressDialog.show(ManageBTActivity.this, "", connTo, true, true,
								new DialogInterface.OnCancelListener() {
									public void onCancel(DialogInterface dialogInterface)
									{
										ScopaApplication.log(TAG, "list.onItemClick().onCancel()");
										setState(STATE_NONE);
										// the pending connection is cancelled with the dialog
										interrompiThread();
									}
								});
						app.vittorieBTgiocatore = 0;
						app.vittorieBTavversario = 0;
						activeRP = new RemotePlayer(device, mHandler);
						app.creaNuovoTavolo(activeRP);
						// The side that connects from the list is the client; the side that
						// accepts the request in DIALOG_NUOVA_PARTITA sets isServer to true.
						app.isServer = false;
						app.controllerTavolo = new GestoreTavolo();
						app.controllerTavolo.avvia(app.tavolo);
						activeRP.mHandlerTavolo = app.controllerTavolo.mHandler;
						activeRP.richiediConnessione();
					}
				}
			}
		});
	}

	private void addToList(BluetoothDevice device)
	{
		ScopaApplication.log(TAG, "addToList() - " + device.getName());
		boolean addDevice = true;

		// BluetoothDevice equality is by hardware address, and a scan can report the same device
		// more than once, so each one is listed only once.
		for (BluetoothDevice btd : devicesList)
		{
			if (btd.equals(device))
				addDevice = false;
		}

		if (addDevice)
		{
			devicesList.add(device);
			// Ordine alfabetico
			mDevicesListAdapter.sort(devicesComparator);
			mDevicesListAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Imposto e aggiungo i comandi di gioco
	 */
	public void setupButtons()
	{
		ScopaApplication.log(TAG, "setupButtons()");
		// Cerco i pulsanti relativi
		TextView startButton = (TextView) findViewById(R.id.tvStart);
		TextView joinButton = (TextView) findViewById(R.id.tvJoin);

		// Associo gli eventi ai pulsanti
		startButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View arg0)
			{
				ScopaApplication.log(TAG, "startButton.onClick()");
				interrompiThread();
				// Inizializziamo la discoverability (durata 60s)
				Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
				// Discoverable for 60 seconds; when it expires, ACTION_SCAN_MODE_CHANGED stops the
				// listener.
				discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 60);
				startActivityForResult(discoverableIntent, REQUEST_DISCOVERABLE);
			} // onClick()
		});

		joinButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View arg0)
			{
				ScopaApplication.log(TAG, "joinButton.onClick()");
				interrompiThread();
				// interrompiThread does not change the state, so a search is refused while
				// connecting, connected or playing.
				if (mState != STATE_NONE)
					return;
				if (!bluetooth.isDiscovering())
				{
					devicesList.clear();
					mDevicesListAdapter.notifyDataSetChanged();
					if (bluetooth.isEnabled())
						bluetooth.startDiscovery();
					else
					{
						// Discovery cannot start until the adapter is on; the ACTION_STATE_CHANGED
						// handler starts it when this flag is set.
						clickOnCerca = true;
						bluetooth.enable();
					}
				} // if
			} // onClick()
		});

		LinearLayout layoutHelp = (LinearLayout) findViewById(R.id.layoutHelp);
		layoutHelp.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View arg0)
			{
				ScopaApplication.log(TAG, "imgBTHelp.onClick()");
				showDialog(DIALOG_BT_HELP);
			}
		});

		layoutBT = (LinearLayout) findViewById(R.id.layoutBT);
		layoutBT.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ScopaApplication.log(TAG, "layoutBT.onClick()");
				if (bluetooth.isEnabled())
					bluetooth.disable();
				else
					bluetooth.enable();
			}
		});
		// Registro con un IntentFilter tutti gli scenari dei dispositivi
		IntentFilter filter = new IntentFilter();
		// Event ACTION_FOUND attivato quando è trovato un nuovo dispositivo
		filter.addAction(BluetoothDevice.ACTION_FOUND);
		// Event ACTION_DISCOVERY_STARTED attivato all'inizio della scansione (ritrovamento) dei dispositivi
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
		// Event ACTION_DISCOVERY_FINISHED attivato al termine della scansione
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		// Event ACTION_SCAN_MODE_CHANGED attivato quando cambia la modalità di connessione/scansione
		filter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
		// Event per cambiare lo stato del bluetooth
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		// Registered in onCreate and unregistered only in onDestroy, so events arrive even while
		// the activity is stopped.
		registerReceiver(mReceiver, filter);
	}

	@Override
	// Ritorno dal cambio di modalità di connessione/scansione
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		ScopaApplication.log(TAG, "onActivityResult()");
		if (requestCode == REQUEST_DISCOVERABLE)
		{
			// For a discoverability request the result code is the granted duration in seconds (60
			// here); a refusal returns RESULT_CANCELED, which is 0.
			if (resultCode > 0)
			{
				// Interrompo la progress di attesa
				progressElenco.setVisibility(View.INVISIBLE);
				avviaServerSocket();
			} else
			{
				// L'utente non ha cliccato il "Consenti" dell'apposito avviso "Sì, No" nell'acquisizione BT
				// Reimposto dal parametro il 'mode' Non selezionabile
				if (mState == STATE_LISTEN)
				{
					setState(STATE_NONE);
				}
				// Interrompo il SocketListener
				if (socketListener != null)
					socketListener.cancel();
			}
		}
	}

	/**
	 * Inizializza il color background in base allo stato di connessione BT del telefono.
	 *
	 * @param v indica la visibilità del BT
	 */
	private void setBTVisibile(boolean v)
	{
		TextView tvSi = (TextView) findViewById(R.id.tvSi);
		TextView tvNo = (TextView) findViewById(R.id.tvNo);
		if (v)
		{
			tvSi.setBackgroundColor(0xff0000ff);
			tvSi.setTextColor(0xffffffff);
			tvNo.setBackgroundColor(0xff555555);
			tvNo.setTextColor(0xff555555);
		} else
		{
			tvSi.setBackgroundColor(0xff555555);
			tvSi.setTextColor(0xff555555);
			tvNo.setBackgroundColor(0xff999999);
			tvNo.setTextColor(0xff555555);
		}
	}

	// Ricezione messaggi broadcast
	private final BroadcastReceiver mReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			ScopaApplication.log(TAG, "BroadcastReceiver.onReceive()");
			String action = intent.getAction();
			// Gestisco il cambio di stato del Bluetooth
			if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action))
			{
				ScopaApplication.log(TAG, "BroadcastReceiver.onReceive() - BluetoothAdapter.ACTION_SCAN_MODE_CHANGED");
				// Something changed
				int btMode = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
				switch (btMode)
				{
					case BluetoothAdapter.STATE_TURNING_ON:
					case BluetoothAdapter.STATE_TURNING_OFF:
						progressBT.setVisibility(View.VISIBLE);
						break;
					case BluetoothAdapter.STATE_ON:
					case BluetoothAdapter.STATE_OFF:
						progressBT.setVisibility(View.INVISIBLE);
						setBTVisibile(bluetooth.isEnabled());
						// Finishes a search requested by the join button while the adapter was
						// off; the flag is cleared so later adapter changes do not start another
						// scan.
						if (clickOnCerca && !bluetooth.isDiscovering())
						{
							bluetooth.startDiscovery();
							clickOnCerca = false;
						}
						break;
				}
			}
			if (BluetoothDevice.ACTION_FOUND.equals(action))
			{
				ScopaApplication.log(TAG, "BroadcastReceiver.onReceive() - BluetoothDevice.ACTION_FOUND");
				// Estraggo il BluetoothDevice e lo inserisco all'interno della lista
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				addToList(device);
			}
			if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action))
			{
				ScopaApplication.log(TAG, "BroadcastReceiver.onReceive() - BluetoothAdapter.ACTION_DISCOVERY_STARTED");
				// Imposto il layout di inizio scansione
				progressElenco.setVisibility(View.VISIBLE);
				listGiocatori.setVisibility(View.VISIBLE);
				tvElenco.setVisibility(View.INVISIBLE);
			}
			if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action))
			{
				ScopaApplication.log(TAG, "BroadcastReceiver.onReceive() - BluetoothAdapter.ACTION_DISCOVERY_FINISHED");
				// Imposto il layout di fine scansione
				progressElenco.setVisibility(View.INVISIBLE);
				// The "no devices" text replaces the list only when a scan ends with nothing
				// found.
				if (devicesList.isEmpty())
				{
					tvElenco.setVisibility(View.VISIBLE);
					listGiocatori.setVisibility(View.INVISIBLE);
				}
			}
			if (BluetoothAdapter.ACTION_SCAN_MODE_CHANGED.equals(action))
			{
				ScopaApplication.log(TAG, "BroadcastReceiver.onReceive() - BluetoothAdapter.ACTION_SCAN_MODE_CHANGED");
				// Something changed
				int btMode = intent.getIntExtra(BluetoothAdapter.EXTRA_SCAN_MODE, BluetoothAdapter.SCAN_MODE_NONE);
				// Discoverability was dropped, for example when the 60 s window ends, so remote
				// devices can no longer find this one and listening is stopped.
				if (btMode != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) // Non scanning
				{
					// Reimposto dal parametro il 'mode' Non selezionabile
					if (mState == STATE_LISTEN)
					{
						setState(STATE_NONE);
					}
					if (dialogListening != null)
						dialogListening.dismiss();
					// Interrompo il SocketListener; a peer connected, or being connected to, is kept
					if (mState == STATE_NONE)
						interrompiThread();
				}
			}
		}
	};

	// The Handler that gets information back from the other devices and from its Services
	private final Handler mHandler = new Handler()
	{
		// Created on the main thread, so messages from the accept thread and RemotePlayer are
		// handled where the UI can be touched.
		@Override
		public void handleMessage(Message msg)
		{
			ScopaApplication.log(TAG, "BroadcastReceiver.handleMessage()");
			switch (msg.what)
			{
				case MESSAGE_DEVICE_NAME:
					ScopaApplication.log(TAG, "BroadcastReceiver.handleMessage() - MESSAGE_DEVICE_NAME");
					break;
				case MESSAGE_WRITE:
					ScopaApplication.log(TAG, "BroadcastReceiver.handleMessage() - MESSAGE_WRITE");
					break;
				case MESSAGE_RICHIEDI_NUOVA_PARTITA:
					// Mostro l'attesa della risposta del remoto
					ScopaApplication.log(TAG, "BroadcastReceiver.handleMessage() - MESSAGE_RICHIEDI_NUOVA_PARTITA");
					// Relies on activeRP being set; the RemotePlayer instances created here are
					// the ones given mHandler.
					toastText = activeRP.getDeviceName() + " "
							+ app.res.getString(R.string.bt_conn_incorso3);
					dialogConnecting = ProgressDialog.show(ManageBTActivity.this, "", toastText, true, true, new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface arg0) {
							// Non blocca lo start di una nuova partita
						}
					}
					);
					break;
				case MESSAGE_NUOVA_PARTITA:
					// Richiede conferma per l'accettazione di una nuova partita
					ScopaApplication.log(TAG, "BroadcastReceiver.handleMessage() - MESSAGE_NUOVA_PARTITA");
					showDialog(DIALOG_NUOVA_PARTITA);
					break;
				case MESSAGE_NUOVA_PARTITA_SI:
					// Eseguo lo start della nuova partita e apro il Tavolografico
					ScopaApplication.log(TAG, "BroadcastReceiver.handleMessage() - MESSAGE_NUOVA_PARTITA_SI");
					// Imposto lo stato
					setState(STATE_PLAYING);
					// Chiudo il dialog bloccante attivato da MESSAGE_RICHIEDI_NUOVA_PARTITA
					if (dialogConnecting != null)
					{
						dialogConnecting.dismiss();
					}
					// Apro TavoloGrafico Activity
					Intent intent = new Intent(ManageBTActivity.this, TavoloGraficoActivity.class);
					// STATE_PLAYING was set before this launch, so the onStop it causes skips
					// interrompiThread and the RemotePlayer stays connected for the game.
					startActivity(intent);
					break;
				case MESSAGE_NUOVA_PARTITA_NO:
					// Notifico all'utente che il remoto ha scelto di non giocare
					ScopaApplication.log(TAG, "BroadcastReceiver.handleMessage() - MESSAGE_NUOVA_PARTITA_NO");
					toastText = activeRP.getDeviceName() + " " + app.res.getString(R.string.bt_no_partita);
					Toast.makeText(getApplicationContext(), toastText, Toast.LENGTH_LONG).show();
					setState(STATE_NONE);
					interrompiThread();
					break;
				case MESSAGE_CONNECTION_ESTABLISHED:
					// Chiudo il dialog progress in ascolto
					ScopaApplication.log(TAG, "BroadcastReceiver.handleMessage() - MESSAGE_CONNECTION_ESTABLISHED");
					setState(STATE_CONNECTED);
					if (dialogListening != null) {
						dialogListening.dismiss();
					}
					if (dialogConnecting != null) {
						dialogConnecting.dismiss();
					}
					break;
				case MESSAGE_CONNECTION_FAILED:
					ScopaApplication.log(TAG, "BroadcastReceiver.handleMessage() - MESSAGE_CONNECTION_FAILED");
					setState(STATE_NONE);
					// Interrompo il SocketListener
					interrompiThread();
					// Notifico all'utente di riprovare
					toastText = app.res.getString(R.string.bt_conn_fallita);
					Toast.makeText(getApplicationContext(), toastText, Toast.LENGTH_SHORT).show();
					break;
				case MESSAGE_CONNECTION_LOST:
					ScopaApplication.log(TAG, "BroadcastReceiver.handleMessage() - MESSAGE_CONNECTION_LOST");
					// The other device left the running game: its table says so and closes on OK
					if (mState == STATE_PLAYING)
						app.controllerTavolo.showClientLost();
					setState(STATE_NONE);
					// Interrompo il SocketListener
					interrompiThread();
					// Notifico all'utente di riprovare
					toastText = app.res.getString(R.string.bt_conn_persa);
					Toast.makeText(getApplicationContext(), toastText, Toast.LENGTH_LONG).show();
					break;
			}
		}
	};

	// Callback Dialog
	@Override
	public Dialog onCreateDialog(int id)
	{
		// showDialog builds each id only once and reuses it; the per-request remote names are
		// filled in by onPrepareDialog.
		if (id == DIALOG_NUOVA_PARTITA)
		{
			LayoutInflater factory = LayoutInflater.from(this);
			final View tView = factory.inflate(R.layout.dialog_nuovapartita_bt, null);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.bt_vuoi_giocare)
					.setIcon(R.mipmap.ic_launcher)
					.setView(tView)
					.setCancelable(false)
					.setPositiveButton(R.string.si, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)
						{
							ScopaApplication.log(TAG, "onCreateDialog() - Yes");
							if (activeRP != null)
							{
								// Nella richiesta di conferma invio il nome con cui chiamare i giocatori
								String nomeG1 = app.prefs.getString("PREF_NOME_G1"
										, app.res.getString(R.string.pref_nome_g1));
								activeRP.send(RemotePlayer.MSG_NUOVA_PARTITA_SI, nomeG1);
								// Imposto lo stato
								setState(STATE_PLAYING);
								app.vittorieBTgiocatore = 0;
								app.vittorieBTavversario = 0;
								app.creaNuovoTavolo(activeRP);
								app.controllerTavolo = new GestoreTavolo();
								activeRP.mHandlerTavolo = app.controllerTavolo.mHandler;
								app.isServer = true;
								// Apro l'Activity del Tavolo
								Intent intent = new Intent(ManageBTActivity.this, TavoloGraficoActivity.class);
								// As on the client side, the state is STATE_PLAYING before the
								// table activity starts, so onStop keeps activeRP alive.
								startActivity(intent);
							}
							// Chiudo il dialog e torno alla lista dei device presenti
							dialog.dismiss();
						}
					})
					.setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)
						{
							ScopaApplication.log(TAG, "onCreateDialog() - No");
							if (activeRP != null)
							{
								activeRP.send(RemotePlayer.MSG_NUOVA_PARTITA_NO, "");
								setState(STATE_NONE);
							}
							// Chiudo il dialog e torno alla lista dei device presenti
							dialog.dismiss();
						}
					});
			return builder.create();
		}
		if (id == DIALOG_BT_HELP)
		{
			LayoutInflater inflater = LayoutInflater.from(this);
			final View tView = inflater.inflate(R.layout.dialog_help_bt, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.istruzioni);
			builder.setView(tView);
			builder.setIcon(android.R.drawable.ic_menu_help);
			builder.setCancelable(false);
			builder.setPositiveButton("Ok", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					// Chiudo il dialog e torno alla lista dei device presenti
					dialog.dismiss();
				}
			});
			return builder.create();
		}
		return null;
	}

	@Override
	public void onPrepareDialog(int id, Dialog dialog)
	{
		// Impongo i valori ricevuti in arrivo dal device remoto
		if (id == DIALOG_NUOVA_PARTITA)
		{
			// Runs on every showDialog, so the names shown are those of the current activeRP, or
			// "-" if there is none.
			String dispositivo = "-";
			String nome = "-";
			TextView tvAvvDispositivo;
			TextView tvAvvNome;
			if (activeRP != null)
			{
				dispositivo = activeRP.getDeviceName();
				nome = activeRP.nome;
			}
			AlertDialog alertDialog = (AlertDialog) dialog;
			tvAvvDispositivo = (TextView) alertDialog.findViewById(R.id.tvAvvDispositivo);
			tvAvvNome = (TextView) alertDialog.findViewById(R.id.tvAvvNome);
			tvAvvDispositivo.setText(dispositivo);
			tvAvvNome.setText(nome);
		}
	}


	@Override
	protected void onStop()
	{
		super.onStop();
		ScopaApplication.log(TAG, "--onStop()");
		// Interrompo i vari Thread di ascolto
		if (mState != STATE_PLAYING)
		{
			interrompiThread();
			setState(STATE_NONE);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ScopaApplication.log(TAG, "---onDestroy()");
		// Interrompo i vari Thread di ascolto
		interrompiThread();
		// interrompiThread runs while the state may still be STATE_PLAYING, so activeRP survives;
		// the state is reset only afterwards.
		setState(STATE_NONE);
		// Make sure we're not doing bluetooth
		if (bluetooth != null)
			bluetooth.cancelDiscovery();
		// Unregister broadcast listeners
		unregisterReceiver(mReceiver);
	}

	/**
	 * Listens for one incoming RFCOMM connection, hands it to a new RemotePlayer and then closes
	 * the server socket, so at most one peer is accepted per listen.
	 */
	private class AcceptThread extends Thread
	{
		private final BluetoothServerSocket mmServerSocket;

		public AcceptThread()
		{
			ScopaApplication.log(TAG, "AcceptThread.constructor()");
			// Use a temporary object that is later assigned to mmServerSocket,
			// because mmServerSocket is final
			BluetoothServerSocket tmp = null;
			try
			{
				// uuid identifica il servizio dell'app
				tmp = bluetooth.listenUsingRfcommWithServiceRecord(btName, uuid);
			}
			catch (IOException e)
			{
				ScopaApplication.log(TAG, "AcceptThread.constructor() - IOException");
				mHandler.sendEmptyMessage(MESSAGE_CONNECTION_FAILED);
			}
			// Stays null when listenUsingRfcommWithServiceRecord throws: the failure is reported
			// above and run() accepts nothing.
			mmServerSocket = tmp;
		}

		public void run()
		{
			ScopaApplication.log(TAG, "AcceptThread.run()");
			BluetoothSocket socket = null;
			// Keep listening until exception occurs or a socket is returned
			while (mmServerSocket != null && mState != STATE_CONNECTED)
			{
				try
				{
					ScopaApplication.log(TAG, "AcceptThread.run() - mmServerSocket.accept()");
					socket = mmServerSocket.accept();
				}
				catch (IOException e)
				{
					ScopaApplication.log(TAG, "AcceptThread.run() - IOException");
					// Il socketListener è stato interrotto dal chiamante
					break;
				}

				// If a connection was accepted
				if (socket != null)
				{
					ScopaApplication.log(TAG, "AcceptThread.run() - Connessione accettata");
					// Do work to manage the connection (in a separate thread)
					BluetoothDevice device = socket.getRemoteDevice();
					if (mState == STATE_LISTEN)
					{
						ScopaApplication.log(TAG, "AcceptThread.run() - Attiva la connessione");
						activeRP = new RemotePlayer(device, mHandler);
						// Set before posting the message and starting the connection, so the while
						// condition ends the loop and onItemClick's STATE_NONE check no longer
						// starts an outgoing attempt.
						setState(STATE_CONNECTED);
						// Posted through mHandler so the dialogs are dismissed on the main thread,
						// not on this accept thread.
						mHandler.sendEmptyMessage(MESSAGE_CONNECTION_ESTABLISHED);
						activeRP.attivaConnessione(socket);
						// Fermo il Thread
						cancel();
					} else
					{
						// Either not ready or already connected. Terminate new socket.
						try
						{
							socket.close();
						}
						catch (IOException e)
						{
							ScopaApplication.log(TAG, "AcceptThread.run() - IOException2");
						}
					}
				}
			}
			ScopaApplication.log(TAG, "<<AcceptThread.run()");
		}

		/**
		 * Will cancel the listening socket, and cause the thread to finish
		 */
		public void cancel()
		{
			ScopaApplication.log(TAG, "AcceptThread.cancel()");
			try
			{
				// Closing the server socket makes a blocked accept() throw IOException, which is
				// how run() leaves its loop when the listener is stopped from another thread.
				if (mmServerSocket != null)
					mmServerSocket.close();
			}
			catch (IOException e)
			{
				ScopaApplication.log(TAG, "AcceptThread.cancel() - IOException");
			}
		}
	}

}
