/*
 * Represents the opponent on a Bluetooth link as a Giocatore whose moves arrive as text lines. The
 * client side calls richiediConnessione, which starts ConnectThread to open an RFCOMM socket to
 * the device. The other side hands an already accepted socket to attivaConnessione. Either way a
 * ConnectedThread owns the socket: send writes "id:payload" lines, and parseMessage turns incoming
 * lines into messages for mHandler (connection and new-game events) or mHandlerTavolo (table
 * events). Both thread fields are guarded by this object's lock, and cancel or a new connection
 * closes whatever was running before.
 */
package it.ixlera.android.scopa;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class RemotePlayer extends Giocatore
{
	/**
	 * The peer's identity; getDeviceName is the only method that tolerates a null device, while
	 * richiediConnessione, equals and toString dereference it directly.
	 */
	private final BluetoothDevice device;

	// costanti per il Protocollo
	public static final int MSG_NUOVA_PARTITA = 0;
	public static final int MSG_NUOVA_PARTITA_SI = 1;
	public static final int MSG_NUOVA_PARTITA_NO = 2;
	public static final int MSG_AVVIA_PARTITA = 3;
	public static final int MSG_DATI_PRIMA_MANO = 4;
	public static final int MSG_GIOCATA = 5;
	public static final int MSG_NUOVE_CARTE = 6;
	public static final int MSG_CARTA_BRISCOLA_xxx = 7;
	public static final int MSG_CARTA_PESCATA_xxx = 4;
	public static final int MSG_CARTA_BANCO_xxx = 10;
	public static final int MSG_GIOCATOREDIMANO_xxx = 6;
	public static final int MSG_EMOTICON = 8;
	public static final int MSG_CHAT = 9;


	/**
	 * Receives connection and new-game events as empty messages carrying ManageBTActivity codes.
	 */
	private final Handler mHandler;

	private ConnectThread mConnectThread;
	private ConnectedThread mConnectedThread;

	private final BluetoothAdapter mAdapter;

	private ScopaApplication app;

	public static String TAG = "RemotePlayer";

	/**
	 * Receives table and chat messages from parseMessage, which dereferences it, so it must be set
	 * before any such message arrives.
	 */
	protected Handler mHandlerTavolo;

	public RemotePlayer(BluetoothDevice device, Handler handler)
	{
		super("");

		app=ScopaApplication.getInstance();
		// Placeholder name until a MSG_NUOVA_PARTITA or MSG_NUOVA_PARTITA_SI message from the peer
		// replaces it.
		nome=app.res.getString(R.string.bt_sconosciuto);

		ScopaApplication.log(TAG, "constructor()");
		mAdapter = BluetoothAdapter.getDefaultAdapter();
		mHandler = handler;
		this.device=device;
	}

	public boolean equals(RemotePlayer rp)
	{
		// Compares only the underlying devices, so two instances for the same peer match whatever
		// their connection state; it overloads rather than overrides Object.equals, so collections
		// calling equals(Object) do not use it.
		return this.device.equals(rp.getDevice());
	}

	public BluetoothDevice getDevice()
	{
		return this.device;
	}

	public String getDeviceName()
	{
		if (device!=null)
			return device.getName();
		else
			return "";
	}

	// il client chiama per attivare la connessione
	public synchronized void richiediConnessione()
	{
		// Any earlier attempt or open link is closed first so only one socket is in use; the
		// blocking connect then runs on ConnectThread rather than on the caller's thread.
		ScopaApplication.log(TAG, "richiediConnessione() - "+device.getName());
		if (mConnectThread!=null)
		{
			mConnectThread.cancel();
			mConnectThread=null;
		}
		if (mConnectedThread!=null)
		{
			mConnectedThread.cancel();
			mConnectedThread=null;
		}

		mConnectThread=new ConnectThread();
		mConnectThread.start();
	}

	public synchronized void attivaConnessione(BluetoothSocket socket)
	{
		// Called with a socket accepted on the server side, and by ConnectThread after a
		// successful connect; in both cases the new socket replaces any pending attempt or older
		// link.
		ScopaApplication.log(TAG, "attivaConnessione() - "+device.getName());
		if (mConnectThread!=null)
		{
			mConnectThread.cancel();
			mConnectThread=null;
		}
		if (mConnectedThread!=null)
		{
			mConnectedThread.cancel();
			mConnectedThread=null;
		}

		mConnectedThread=new ConnectedThread(socket);
		mConnectedThread.start();
	}

	public void richiediNuovaPartita()
	{
		// Announces the configured local name to the peer, then tells the screen a request is
		// pending; if no link is up, the send is silently dropped.
		ScopaApplication.log(TAG, "richiediNuovaPartita()");
		ScopaApplication app=ScopaApplication.getInstance();
		send(MSG_NUOVA_PARTITA, app.prefs.getString("PREF_NOME_G1", app.res.getString(R.string.pref_nome_g1)));
		mHandler.sendEmptyMessage(ManageBTActivity.MESSAGE_RICHIEDI_NUOVA_PARTITA);
	}

	// manda un messaggio all'altro player
	@Override
	public void send(int what, String string)
	{
		ScopaApplication.log(TAG, "send()");
		if (mConnectedThread!=null)
		{
			// For example send(MSG_CHAT, "ciao: a") writes the line "9:ciao: a", and the receiver
			// splits chat only once, so the payload keeps its colon.
			String m=what+":"+string;
			ScopaApplication.log(TAG, "send() - "+m);
			mConnectedThread.write(m);
		}
	}

	// CONNESSSIONE
	private void connessioneFallita()
	{
		// Runs on ConnectThread's own thread; the cancel that follows closes the socket that just
		// failed and clears both fields.
		ScopaApplication.log(TAG, "connessioneFallita()");
		mHandler.sendEmptyMessage(ManageBTActivity.MESSAGE_CONNECTION_FAILED);
		cancel();
	}

	private void connessioneStabilita()
	{
		ScopaApplication.log(TAG, "connessioneStabilita()");
		mHandler.sendEmptyMessage(ManageBTActivity.MESSAGE_CONNECTION_ESTABLISHED);
	}

	private synchronized void connessionePersa(ConnectedThread t)
	{
		ScopaApplication.log(TAG, "connessionePersa()");
		// the end of a connection that a newer one, or a new attempt, replaced is not reported
		if (t != mConnectedThread && (mConnectedThread != null || mConnectThread != null))
			return;
		mHandler.sendEmptyMessage(ManageBTActivity.MESSAGE_CONNECTION_LOST);
		cancel();
	}

	public synchronized void cancel()
	{
		// If closing the link makes the reader's readLine fail, its connessionePersa call finds
		// both fields already null and still reports MESSAGE_CONNECTION_LOST.
		ScopaApplication.log(TAG, "cancel()");

		// pulizia!
		if (mConnectThread!= null)
		{
			mConnectThread.cancel();
			mConnectThread= null;
		}

		if (mConnectedThread!= null)
		{
			mConnectedThread.cancel();
			mConnectedThread= null;
		}
	}

	@Override
	public String toString()
	{
		String stato="";

		// For example a bonded, connected device named "Phone" gives "Phone [B] [C]", and an
		// unbonded idle one gives "Phone [-] [-]".
		String s=device.getName();

		if (device.getBondState()==BluetoothDevice.BOND_BONDED)
			stato="[B]"; // Bonded
		else
			stato="[-]";
		s+=" "+stato;

		if (mConnectedThread!=null)
			stato="[C]"; // Connected
		else
			stato="[-]";


		s+=" "+stato;

		return s;
	}

	public String getStat()
	{
		return "";
	}

	// THREAD GESTIONCECONNESSIONE
	private class ConnectThread extends Thread
	{
		/**
		 * Null when creating the socket failed; run then reports it as a failed connection.
		 */
		private final BluetoothSocket mmSocket;

		public ConnectThread()
		{
			ScopaApplication.log(TAG, "ConnectThread.constructor()"+this);

			BluetoothSocket tmp = null;

			// creo socket sul device con il browser service UUID
			try
			{
				tmp = device.createRfcommSocketToServiceRecord(ManageBTActivity.uuid);
			}
			catch (IOException e)
			{
				ScopaApplication.log(TAG, "ConnectThread.constructor() - IOException");
			}
			mmSocket = tmp;
		}

		@Override
		public void run()
		{
			// Discovery is cancelled because an ongoing scan slows down the connect.
			ScopaApplication.log(TAG, "ConnectThread.run()");

			// cancello la ricerca
			mAdapter.cancelDiscovery();

			// effettuo la connessione
			try
			{
				// a socket that could not be created fails as the connection does
				if (mmSocket == null)
					throw new IOException("no socket");
				// blocking (e lungo)
				mmSocket.connect();
			}
			catch (IOException e)
			{
				ScopaApplication.log(TAG, "ConnectThread.run() - IOException "+e);
				connessioneFallita();
				return;
			}

			// resetto il mConnectThread
			synchronized (RemotePlayer.this)
			{
				// Clearing the field under the lock before calling attivaConnessione keeps that
				// call from cancelling this thread and closing the socket it just connected; a
				// field already null means cancel ran meanwhile, so no link is started.
				if (mConnectThread == null)
					return;
				else
					mConnectThread = null;
			}

			ScopaApplication.log(TAG, "ConnectThread.run() - Connessione creata");

			// lancio la connessione di data transfer
			connessioneStabilita();
			// The new-game request follows attivaConnessione because send writes only once a
			// ConnectedThread exists.
			RemotePlayer.this.attivaConnessione(mmSocket);

			// Chiedo una partita
			RemotePlayer.this.richiediNuovaPartita();
		}

		public void cancel()
		{
			ScopaApplication.log(TAG, "ConnectThread.cancel() "+this);
			try
			{
				if (mmSocket != null)
					mmSocket.close();
			}
			catch (IOException e)
			{
				ScopaApplication.log(TAG, "ConnectThread.cancel() - IOException");
			}
		}
	}

	private class ConnectedThread extends Thread
	{
		private final BluetoothSocket mmSocket;
		private final BufferedReader mmInStream;
		private final BufferedWriter mmOutStream;

		public ConnectedThread(BluetoothSocket socket)
		{
			ScopaApplication.log(TAG, "ConnectedThread.constructor() "+this);
			mmSocket = socket;
			BufferedReader tmpIn = null;
			BufferedWriter tmpOut = null;
			// Get the input and output streams, using temp objects
			// because member streams are final
			try
			{
				tmpIn = new BufferedReader(new InputStreamReader(socket.getInputStream()));
				tmpOut = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
			}
			catch (IOException e)
			{
				ScopaApplication.log(TAG, "ConnectedThread.constructor() - IOException");
			}

			mmInStream =tmpIn;
			mmOutStream=tmpOut;
		}

		@Override
		public void run()
		{
			ScopaApplication.log(TAG, "ConnectedThread.run()");
			String msg;
			// Keep listening to the InputStream while connected
			while (true)
			{
				try
				{
					// Lines are read until end of stream or an I/O error; either one reports
					// through connessionePersa(this), which ignores a thread that has already been
					// replaced.
					msg=mmInStream.readLine();
					// fine dello stream: l'altro player ha chiuso
					if (msg==null)
					{
						connessionePersa(this);
						break;
					}
					parseMessage(msg);
				}
				catch (IOException e)
				{
					ScopaApplication.log(TAG, "ConnectedThread.run() - IOException");
					connessionePersa(this);
					break;
				}
			}
		}

		private void parseMessage(String s)
		{
			ScopaApplication.log(TAG, "ConnectedThread.parseMessage() - "+s);
			// Splits at every colon, which card messages need; chat and names are split once below,
			// so their ':' stay in ss[1]. An empty line gives ss[0] == "", which fails to parse and
			// is ignored.
			String[] ss=s.split(":");
			if (ss.length==0)
				return;
			int msg_id;
			try
			{
				msg_id=Integer.valueOf(ss[0].trim());
			}
			catch (NumberFormatException e)
			{
				ScopaApplication.log(TAG, "ConnectedThread.parseMessage() - NumberFormatException");
				return;
			}
			if (ss.length>1 && (msg_id==MSG_NUOVA_PARTITA || msg_id==MSG_NUOVA_PARTITA_SI || msg_id==MSG_CHAT))
				ss=s.split(":", 2);
			switch (msg_id)
			{
				// messaggi di protocollo
				case MSG_NUOVA_PARTITA:
				{
					if (ss.length>1 && ss[1]!=null) nome=ss[1];
					mHandler.sendEmptyMessage(ManageBTActivity.MESSAGE_NUOVA_PARTITA);
					break;
				}

				case MSG_NUOVA_PARTITA_SI:
				{
					if (ss.length>1 && ss[1]!=null) nome=ss[1];
					mHandler.sendEmptyMessage(ManageBTActivity.MESSAGE_NUOVA_PARTITA_SI);
					break;
				}

				case MSG_NUOVA_PARTITA_NO:
				{
					mHandler.sendEmptyMessage(ManageBTActivity.MESSAGE_NUOVA_PARTITA_NO);
					break;
				}

				// messaggi da tavolo
				case MSG_AVVIA_PARTITA:
				case MSG_DATI_PRIMA_MANO:
				case MSG_GIOCATA:
				case MSG_NUOVE_CARTE:

				case MSG_EMOTICON:
				case MSG_CHAT:
				{
					// Table messages go out with the id as what and the split array as obj; for
					// example "5:3:7" gives {"5","3","7"}.
					mHandlerTavolo.obtainMessage(msg_id, ss).sendToTarget();
					break;
				}
			}
		}

		/* Scrive una riga sull'OutStream connesso. */
		public void write(String s)
		{
			ScopaApplication.log(TAG, "ConnectedThread.write()");
			try
			{
				// Runs on the caller's thread, not the reader's; the flush sends each line at
				// once, and errors are only logged, so the caller never learns that a line was
				// lost.
				mmOutStream.write(s);
				mmOutStream.newLine();
				mmOutStream.flush();
			}
			catch (IOException e)
			{
				ScopaApplication.log(TAG, "ConnectedThread.write() - IOException");
			}
		}

		/* Chiude la connessione */
		public void cancel()
		{
			ScopaApplication.log(TAG, "ConnectedSocket.cancel() "+this);
			try
			{
				mmSocket.close();
			}
			catch (IOException e)
			{
				ScopaApplication.log(TAG, "ConnectedSocket.cancel() - IOException");
			}
		}
	}
}
