package it.ixlera.android.scopa.web;

import android.os.Handler;

import it.ixlera.android.scopa.Giocatore;
import it.ixlera.android.scopa.R;
import it.ixlera.android.scopa.ScopaApplication;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;

@SuppressWarnings("unused")
public class RemoteWebPlayer extends Giocatore {
	
	
	public static String TAG = "RemoteWebPlayer";
	
	public static final int MSG_NUOVA_PARTITA = 0; //richiedi inizio partita
	public static final int MSG_NUOVA_PARTITA_SI = 1; //accetta partita
	public static final int MSG_NUOVA_PARTITA_NO = 2; //rifiuta partita
	public static final int MSG_AVVIA_PARTITA = 3;
	
	public static final int MSG_DATI_PRIMA_MANO = 4;
	public static final int MSG_GIOCATA = 5;
	public static final int MSG_NUOVE_CARTE = 6;
	
	public static final int MSG_EMOTICON = 8;
	public static final int MSG_CHAT = 9;
	public static final int MSG_INTERRUZIONE = 10;
	
	public static final int MSG_CHAT_START = 11;
	public static final int MSG_CHAT_END = 12;
	

	
	public static final int MSG_CONNECTION_LOST = 9003; //generato internamente quando l'invio dei messaggi fallisce
	
	public static final String STATO_OFFLINE = "offline";
	public static final String STATO_ONLINE = "online";
	public static final String STATO_PLAYING = "playing";
	
	private ConnectThread mConnectThread;
	private ConnectedThread mConnectedThread;
	
	private ScopaApplication app = ScopaApplication.getInstance();
	
	protected Handler handlerWebActivity;
	private Handler handlerTavolo;
	
	public RemoteWebPlayer(Handler h) {
		super("");
		ScopaApplication.log(TAG,"constructor()");
		
		handlerWebActivity=h;
		resetRWP();
	}
	
	public String mAvatarID="NO AVATAR";

	public String mRemoteAndroidId;
	public String mRemoteRanking;
	public int mRemoteRankingInt;
	public String mRemotePti;
	public int mRemotePtiInt;
	public String mRemoteStat;
	public String mRemoteStato;
	public String mRemoteMazzo;
	
	public String mRemoteBTName;
	public String mRemoteCountryCode;
	public String mRemoteIpAddress;
	
	private int mRemoteConnType;

	
	/**
	 * Restores the placeholder values shown before any remote data arrives; the state returns to
	 * offline.
	 */
	public void resetRWP() {
		nome=app.res.getString(R.string.bt_sconosciuto);
		mRemoteBTName="";
		mRemoteAndroidId="";
		mRemoteCountryCode="";
		mRemoteIpAddress="";
		mRemoteRanking="--.";
		mRemoteRankingInt=0;
		mRemotePti="-";
		mRemotePtiInt=0;
		mRemoteStat="(-/-/-/-)";
		mRemoteMazzo="-";
		mRemoteStato=STATO_OFFLINE;
		setRemoteConnType(0);
	}
	
	protected void setHandlerTavolo(Handler handlerTavolo) {
		ScopaApplication.log(TAG,"setHandlerTavolo() - Giocatore:"+this.nome);
		this.handlerTavolo = handlerTavolo;
	}
	
	/**
	 * Players are matched only by remote Android id. Two players still holding the empty id set by
	 * resetRWP() count as equal.
	 */
	public boolean equals(RemoteWebPlayer o) {
		if(o!=null && this.mRemoteAndroidId.equals(o.mRemoteAndroidId))
			return true;
		return false;
	}
	
	
	/**
	 * Cancelling first keeps at most one of the two threads alive at a time.
	 */
	public synchronized void richiediConnessione(WebServerConnection wsc) {
		ScopaApplication.log(TAG, "richiediConnessione()");
		
		cancelThreads();
		
		mConnectThread = new ConnectThread(wsc);
		mConnectThread.start();
	}
	
	
	/**
	 * Any search thread or earlier game thread is stopped before the new game thread starts.
	 */
	public synchronized void attivaConnessione(WebServerConnection wsc, String msgFromConstructor) {
		ScopaApplication.log(TAG, "attivaConnessione() - WIFI");
		
		cancelThreads();
		
		mConnectedThread = new ConnectedThread(wsc, msgFromConstructor);
        mConnectedThread.start();

	}
	
	
	public void richiediNuovaPartita(WebServerConnection wsc) {
		ScopaApplication.log(TAG, "richiediNuovaPartita()");
		
		// Tab-separated fields, in the order that parseMessage() reads back for MSG_NUOVA_PARTITA.
		this.send(MSG_NUOVA_PARTITA, wsc.MY_NAME+"\t"+wsc.MY_BT_NAME+"\t"+wsc.MY_ANDROID_ID+"\t"+wsc.MY_COUNTRY_CODE);
		handlerWebActivity.sendEmptyMessage(ManageWebActivity.MESSAGE_RICHIEDI_NUOVA_PARTITA);
	}
	
	
	@Override
	public void send(int MSG_ID, String msg) {
		ScopaApplication.log(TAG,"send()");
		
		// Anything sent before attivaConnessione() has run is silently dropped.
		if(mConnectedThread!=null)
			mConnectedThread.write(MSG_ID, msg);
	}
	
	
	private void msgCheckPartiteFallito() { //WEB - manda messaggio al ManageWebActivity - controllo partite fallito
		ScopaApplication.log(TAG, "msgCheckPartiteFallito()");
		
		cancelThreads();
		handlerWebActivity.sendEmptyMessage(ManageWebActivity.MESSAGE_CHECK_PARTITE_FALLITO);
	}
	

	private void msgConnessionePersa() { //WEB - manda messaggio a entrambi gli Activity mentre è in corso una connessione attiva
		ScopaApplication.log(TAG, "msgConnessionePersa()");
		
		cancelThreads();
		handlerWebActivity.sendEmptyMessage(ManageWebActivity.MESSAGE_CONNECTION_LOST);
		if(handlerTavolo!=null) handlerTavolo.sendEmptyMessage(MSG_CONNECTION_LOST);
	}
	
	
	private void msgSearchFallita() { //WEB - manda messaggio al ManageWebActivity per comunicare che la ricerca dell'avversario è fallita
		ScopaApplication.log(TAG, "msgSearchFallita()");
		
		cancelThreads();
		handlerWebActivity.obtainMessage(ManageWebActivity.MESSAGE_SEARCH_FALLITA, this).sendToTarget();
	}
	
	
	private void msgWifi_SI() { //WEB - manda subito a ManageWebActivity - verrà inviato al chiamante di richiediConnessione()
		ScopaApplication.log(TAG, "msgWifi_SI()");
		
		handlerWebActivity.obtainMessage(ManageWebActivity.MESSAGE_WIFI_SI, this).sendToTarget();
	}
	
	
	private void msgWifi_NO() { //WEB - manda subito a ManageWebActivity - verrà inviato al chiamante di richiediConnessione()
		ScopaApplication.log(TAG, "msgWifi_NO()");
		cancelThreads();
		
		handlerWebActivity.obtainMessage(ManageWebActivity.MESSAGE_WIFI_NO, this).sendToTarget();
	}
	
	
	
	/**
	 * Synchronized with richiediConnessione(), attivaConnessione() and the handoff block in
	 * ConnectThread, so a handoff cannot start a game after a cancel.
	 */
	public synchronized void cancelThreads() {
		ScopaApplication.log(TAG, "cancelThreads()");
		
		if (mConnectThread != null ) {mConnectThread.cancel(); mConnectThread = null;}
		if (mConnectedThread != null) {mConnectedThread.cancel(); mConnectedThread = null;}
	}
	
	
	public boolean isActive() {
		if (mConnectThread != null || mConnectedThread != null) return true;
		else return false;
	}
	
	
	@Override
	public String toString() {
		return "(AndroidId="+mRemoteAndroidId+")"+
			   " (nome="+nome+")"+
			   " (BTName="+mRemoteBTName+")"+
			   " (RankingInt="+mRemoteRankingInt+")"+
			   " (PtiInt="+mRemotePtiInt+")"+
			   " (Stat="+mRemoteStat+")"+
			   " (Country="+mRemoteCountryCode+")"+
			   " (ConnType="+getRemoteConnType()+") ";
	}
	
	
	public int getRemoteConnType() {
		return mRemoteConnType;
	}
	
	
	/**
	 * -1 is not accepted and is stored as the default 0.
	 */
	public void setRemoteConnType(int mRemoteConnType) {
		if(mRemoteConnType!=-1)
			this.mRemoteConnType=mRemoteConnType;
		else
			this.mRemoteConnType=0; //-1 non valido, riporto al tipo di default
	}
	
	
	

	
	public static final int MSG_LONG_WAITING_AVV = 9001; //generato internamente
	public static final int MSG_LONG_WAITING_GIO = 9002; //generato internamente
	
	
				
	//WEB - riceve l'esito dell'invio richiesta di partita
	private class ConnectThread extends Thread {

		private WebServerConnection mWSC;
		private String pageConnAnswerMsg;

		private boolean connectionInProgress;
		
		public ConnectThread(WebServerConnection wsc) {
			ScopaApplication.log(TAG, "ConnectThread.constructor()"+this);
			
			// The URL for reading the answer is built once, because the local Android id does not
			// change while the search runs.
			mWSC = wsc;
			pageConnAnswerMsg = mWSC.HTTP_BASE_URL+"_android_read_conn_a.php?"+mWSC.paramGet_MY_ANDROID_ID;
			connectionInProgress=true;
		}

		
		@Override
		public void run() {
			ScopaApplication.log(TAG, ">>ConnectThread.run()");
			
			int tentativi=0;
			long DELAY_NEXT_REQUEST=ManageWebActivity.DELAY_NEXT_READ_MSG;

			ScopaApplication.log(TAG, ">>ConnectThread.run() - WIFI");
			writeWIFI_Conn_RequestToPlay(); //manda la richiesta di inizio partita all'avversario
			
			while (connectionInProgress) {
				
				tentativi++;
				// The limit is checked before the sleep, so the search gives up after 15
				// sleep-and-poll rounds. For example, a 2000 ms delay gives about 30 s plus HTTP
				// time.
				if(tentativi>15) { //dopo 15 tentativi faccio scadere la richiesta
					ScopaApplication.log(TAG, "<<ConnectThread.run() - WIFI TIMEOUT");
					
					// Cleared before msgSearchFallita() so that isActive() reports false and its
					// cancelThreads() has no connect thread left to stop.
					mConnectThread = null;
					msgSearchFallita();
					return;
				}

				try {
	    			Thread.sleep(DELAY_NEXT_REQUEST);
				}
				catch (Exception e) {}
				
				
				
				//Se l'utente ha interrotto la ricerca avversario, fermo tutto
				if(!connectionInProgress) {
					ScopaApplication.log(TAG, "<<ConnectThread.run() - connectionInProgress INTERROTTA");
					
					mConnectThread = null;
					msgSearchFallita();
					return;
				}
				
				
				

				// Equality, not >=, so the popup is shown only once, on the third round.
				if(tentativi==3) {
					handlerWebActivity.obtainMessage(ManageWebActivity.MESSAGE_DIALOG_CONN_INCORSO, nome).sendToTarget(); //3 tentativi, faccio comparire il popup con la possibilità di interrompere la ricerca
				}
				
				
				String resStringaFormattata;
				ScopaApplication.log(TAG, "ConnectThread.run() - ("+tentativi+")");
				String response = mWSC.executeHttpGet(pageConnAnswerMsg).toString();
				resStringaFormattata=URLDecoder.decode(response);
				ScopaApplication.log(TAG, "ConnectThread.run() - ("+tentativi+") "+"response: "+resStringaFormattata);
				String[] words = resStringaFormattata.split("\\t");
				// Stays -1 when the reply is empty or its first field is not a number, so the loop
				// keeps polling.
				int resAnswerRequest=-1;
				try {
					resAnswerRequest = Integer.valueOf(words[0]);					
				}
				catch(Exception e) {}
				
				// A reply of MSG_NUOVA_PARTITA_SI leads to msgWifi_SI() and leaves the loop to start
				// the game; a reply of MSG_NUOVA_PARTITA_NO leads to msgWifi_NO() and ends the thread.
				if(resAnswerRequest==MSG_NUOVA_PARTITA_SI) {
					// Removes the pending request on the server before the activity is told the
					// request was accepted.
					mWSC.sendRemoveRequestToPlay();
					msgWifi_SI();
					break;
				}
				else if(resAnswerRequest==MSG_NUOVA_PARTITA_NO) {
					msgWifi_NO(); //chiude le connessioni e avvisa l'activity del rifiuto
					return;
				}
				else {
				//devo rideterminare il flag perché a causa della connessione lenta potrebbe essere cambiato nel frattempo
					if(connectionInProgress==false) {
						ScopaApplication.log(TAG, "<<ConnectThread.run() - connectionInProgress INTERROTTA");
						
						cancelThreads();
						return;
					}
					else
						ScopaApplication.log(TAG, "ConnectThread.run() - Connessione WIFI creata");
				}
				
			} //while(connectionInProgress)
			
			// After a random search the table is attached only when the activity handles
			// MESSAGE_WIFI_SI: until then the game is not read, or its first hand would be dropped.
			while(handlerTavolo==null && connectionInProgress) {
				try {
					Thread.sleep(50);
				}
				catch (Exception e) {}
			}
			
			//se mConnectThread è ancora attivo avvio la partita, altrimenti è stato azzerato da cancelThreads()
			synchronized (RemoteWebPlayer.this) { 
				// Only start the game if mConnectThread is still set; cancelThreads() nulls it, so
				// a null here means the search was cancelled while the last poll was running, or its
				// request was not confirmed (msgSearchFallita() cancelled it). It
				// is cleared before attivaConnessione(), so the cancelThreads() call in there
				// finds no connect thread and only the new ConnectedThread stays active.
				if(mConnectThread!=null) {
					mConnectThread=null;
					attivaConnessione(mWSC, "");
				}
				else {
					return;
				}
			}
			ScopaApplication.log(TAG, "<<ConnectThread.run()");
		}

		
		private void writeWIFI_Conn_RequestToPlay() { //invia all'avversario la richiesta di inizio partita
			String msg=mWSC.MY_NAME+"\t"+mWSC.MY_BT_NAME+"\t"+mWSC.MY_ANDROID_ID+"\t"+mWSC.MY_COUNTRY_CODE;
			// The leading MSG_NUOVA_PARTITA gives the same id-tab-fields layout that write()
			// produces and that parseMessage() expects.
			String strWrite = MSG_NUOVA_PARTITA+"\t"+msg;

			String HTTP_PAGE = mWSC.HTTP_BASE_URL+"_android_write_conn.php?"+"android_id_dest="+mRemoteAndroidId+"&android_id_mitt="+mWSC.MY_ANDROID_ID+"&msg="+URLEncoder.encode(strWrite);
			ScopaApplication.log(TAG, "ConnectedThread.writeWIFI_Conn_RequestToPlay() - "+HTTP_PAGE);
			String response = mWSC.executeHttpGet(HTTP_PAGE).toString();
			ScopaApplication.log(TAG, "ConnectedThread.writeWIFI_Conn_RequestToPlay() - "+response);

			if(response.trim().endsWith("OK")) {
			//Ok la richiesta è stata scritta con successo
			}
			else {
				connectionInProgress=false;
				msgSearchFallita(); //richiesta non confermata: la ricerca fallisce e nessuna partita viene avviata
			}
		}
		
		
		public void cancel() {
			ScopaApplication.log(TAG, "ConnectThread.cancel() "+this);
			connectionInProgress = false;
		}
	}
	

	//WEB - esegue la partita
	private class ConnectedThread extends Thread {

		private WebServerConnection mWSC=null;
		
		private String pageReadMsg=null;
		
		private boolean readingMsg;
		
		private WriteWIFI_Play writePlay;
		private WriteWIFI_Conn writeConn;
		
		private long lastMsgValido_AVV; //conterrà il tempo dell'ultimo messaggio ricevuto dall'avversario
		private long lastMsgValido_GIO;
		private String msgFromConstructor; //quando viene richiamato attivaConnessione() è possibile che il msg cercato da READ_MSG sia già presente

		public ConnectedThread(WebServerConnection wsc, String msgFromConstructor) {
			ScopaApplication.log(TAG, "ConnectedThread.constructor() "+this);

			mWSC = wsc;
			this.msgFromConstructor=msgFromConstructor;
			pageReadMsg = mWSC.HTTP_BASE_URL+"_android_read_play_multiple.php?android_id_dest="+mWSC.MY_ANDROID_ID+"&android_id_mitt="+mRemoteAndroidId;
			readingMsg=true; //qui e non in run(): un cancel() arrivato prima che il thread parta resta valido
		}

				
		public void verificaTempoAttesaAvversario() {
			long diff=new Date().getTime()-lastMsgValido_AVV;
			ScopaApplication.log(TAG, "ConnectedThread.verificaTempoAttesaAvversario() = "+diff);
			
			// 30000 ms: 30 s with no message of any kind from the opponent.
			if(diff>ManageWebActivity.MAX_WAITING_TIME_AVV) {
				if(handlerTavolo!=null) {
					ScopaApplication.log(TAG, "ConnectedThread.verificaTempoAttesa() - DELAY_MAX_WAITING_TIME_AVV");
					handlerTavolo.sendEmptyMessage(MSG_LONG_WAITING_AVV);
				
					// Restarting the timer after it fires means the warning repeats every 30 s
					// instead of on every empty poll. It is only restarted when handlerTavolo is
					// set, so with no table attached the check keeps failing until a table is
					// attached.
					lastMsgValido_AVV=new Date().getTime(); //l'ho usato, quindi lo riporto a zero
				}
			}
		}
		
		
		public void verificaTempoAttesaGiocatore() {
			long diff=new Date().getTime()-lastMsgValido_GIO;
			ScopaApplication.log(TAG, "ConnectedThread.verificaTempoAttesaGiocatore() = "+diff);
			
			// 10000 ms: 10 s without a play being sent or received.
			if(diff>ManageWebActivity.MAX_WAITING_TIME_GIO) {
				if(handlerTavolo!=null) {
					ScopaApplication.log(TAG, "ConnectedThread.verificaTempoAttesa() - DELAY_MAX_WAITING_TIME_GIO");
					handlerTavolo.sendEmptyMessage(MSG_LONG_WAITING_GIO);
				
					lastMsgValido_GIO=new Date().getTime(); //l'ho usato, quindi lo riporto a zero
				}
			}
		}
		


		public void runWIFI() {
			ScopaApplication.log(TAG, ">>ConnectedThread.runWIFI()");

			// Must not be null; "" means no message is waiting. ConnectThread always passes "".
			if(msgFromConstructor.length()>0) {
				parseMessage(msgFromConstructor);
				// Rebuilt because parsing a pending MSG_NUOVA_PARTITA can replace
				// mRemoteAndroidId, and the read URL must name the current sender.
				pageReadMsg = mWSC.HTTP_BASE_URL+"_android_read_play_multiple.php?android_id_dest="+mWSC.MY_ANDROID_ID+"&android_id_mitt="+mRemoteAndroidId;
			}
			
			// Both wait timers start from the moment the connection becomes active, not from zero.
			lastMsgValido_GIO=new Date().getTime(); //azzero i controlli tempistici di verificaTempoAttesaGiocatore() verificaTempoAttesaAvversario()
			lastMsgValido_AVV=new Date().getTime();
			
			while(readingMsg) {
				long currentTime=new Date().getTime();
				ScopaApplication.log(TAG, "ConnectedThread.runWIFI() - readingMsg START");

				String msgOfficial = mWSC.executeHttpGet(pageReadMsg).toString();		
				
				ScopaApplication.log(TAG, "ConnectedThread.runWIFI() - readingMsg END= "+ msgOfficial);

				// An empty reply means the opponent has sent nothing since the last poll.
				if(msgOfficial.length()>0) { //se ricevo qualcosa esco dal controllo tempistiche di verificaTempoAttesaGiocatore()
					// One poll can return several messages joined by "<>"; they are parsed in the
					// order received.
					String[] msgArray = msgOfficial.split("<>");
					for(String sMessage : msgArray) {
						parseMessage(sMessage);
						// Only play messages (id 5, MSG_GIOCATA) reset the player wait timer; any
						// non-empty reply resets the opponent timer below.
						if(sMessage.startsWith("5"))
							lastMsgValido_GIO=new Date().getTime(); //qui svuoto il contatore di verificaTempoAttesaGiocatore()
					}
					lastMsgValido_AVV=new Date().getTime(); //qui svuoto il contatore di verificaTempoAttesaAvversario()
				}
				else { //nessun msg dall'avversario, eseguo i controlli sui tempi di attesa
					verificaTempoAttesaAvversario();
					verificaTempoAttesaGiocatore(); //devo comunque proseguire con la lettura dei msg, ma ogni tanto effettuo il controllo tempistiche
				}
				
				try {
					// Subtracts the time spent on the HTTP call, so each cycle lasts about
					// DELAY_NEXT_READ_MSG. For example, with a 2000 ms delay and a 700 ms request
					// it sleeps 1300 ms; if the request took longer than the delay, it does not
					// sleep at all.
					long DELAY_SLEEP=ManageWebActivity.DELAY_NEXT_READ_MSG-(new Date().getTime()-currentTime);
					if(DELAY_SLEEP>0) {
						ScopaApplication.log(TAG, "ConnectedThread.runWIFI() - SLEEP "+DELAY_SLEEP);
			    		Thread.sleep(DELAY_SLEEP);
					}
				}
				catch (Exception e) {}
				
			}//while(readingMsg)
			
			// Clearing the reference lets isActive() report false once reading stops; a newer
			// thread that attivaConnessione() set meanwhile keeps its reference.
			synchronized (RemoteWebPlayer.this) {
				if(mConnectedThread==this) mConnectedThread = null;
			}
			
			ScopaApplication.log(TAG, "<<ConnectedThread.runWIFI()");
		}
		
		

		@Override
		public void run() {
			ScopaApplication.log(TAG, ">>ConnectedThread.run()");
			
			runWIFI();
			
			ScopaApplication.log(TAG, "<<ConnectedThread.run()");
		}
		
		
		
		private void parseMessage(String messageFullString) {
			ScopaApplication.log(TAG, "ConnectedThread.parseMessage() - "+messageFullString);

			

			String[] words = messageFullString.split("\\t");
			
			int messageID=0;
			try {
				// An empty or non-numeric first field ends parsing, and the message is ignored.
				messageID = Integer.valueOf(words[0]);
			}
			catch(Exception e) {
				return;
			}

			// Ids not listed below are dropped without notice.
			switch(messageID) {
			case MSG_NUOVA_PARTITA:
				// Needs exactly the id plus the four fields sent by richiediNuovaPartita(): name,
				// BT name, Android id, country code.
				if(words.length!=5) //lunghezza errata il messaggio, solo cinque elementi
					return;
				
				if(words[1]!=null) nome=words[1];
				if(words[2]!=null) mRemoteBTName=words[2];
				if(words[3]!=null) mRemoteAndroidId=words[3];
				if(words[4]!=null) mRemoteCountryCode=words[4];

				ScopaApplication.log(TAG, "ConnectedThread.parseMessage() - nome="+nome);
				ScopaApplication.log(TAG, "ConnectedThread.parseMessage() - mRemoteBTName="+mRemoteBTName);
				ScopaApplication.log(TAG, "ConnectedThread.parseMessage() - mRemoteAndroidId="+mRemoteAndroidId);
				ScopaApplication.log(TAG, "ConnectedThread.parseMessage() - mRemoteCountryCode="+mRemoteCountryCode);
				handlerWebActivity.sendEmptyMessage(ManageWebActivity.MESSAGE_NUOVA_PARTITA);
				break;
			case MSG_NUOVA_PARTITA_SI: //messaggio de controparte, ritrasmesso al ManageWebActivity
				handlerWebActivity.sendEmptyMessage(ManageWebActivity.MESSAGE_NUOVA_PARTITA_SI);
				break;
			case MSG_NUOVA_PARTITA_NO: //messaggio de controparte, ritrasmesso al ManageWebActivity
				handlerWebActivity.sendEmptyMessage(ManageWebActivity.MESSAGE_NUOVA_PARTITA_NO);
				break;
			case MSG_GIOCATA:
				if(handlerTavolo!=null)
					handlerTavolo.obtainMessage(messageID, words).sendToTarget();
				break;
			case MSG_AVVIA_PARTITA:
			case MSG_EMOTICON:
			case MSG_CHAT:
			case MSG_INTERRUZIONE:
			case MSG_DATI_PRIMA_MANO:
			case MSG_NUOVE_CARTE:
			case MSG_CHAT_START:
			case MSG_CHAT_END:
				if(handlerTavolo!=null)
					handlerTavolo.obtainMessage(messageID, words).sendToTarget();
				break;
			} //switch
			
		}
		
		
		
		public void write(int MSG_ID, String msg) {
			ScopaApplication.log(TAG, "ConnectedThread.write() - MSG_ID: "+MSG_ID);
			
			String strWrite = MSG_ID+"\t"+msg;

			// Sending anything counts as player activity. Only a play also counts as contact with
			// the opponent.
			lastMsgValido_GIO=new Date().getTime(); //azzero i controlli tempistiche di verificaTempoAttesaGiocatore()
			
			if(MSG_ID==MSG_GIOCATA) {
				lastMsgValido_AVV=new Date().getTime(); //azzero anche i controlli tempistiche di verificaTempoAttesaAvversario()
			}

			// Accept and refuse replies go through the connection page. Every other message goes
			// through the play page, which also carries idPartita.
			if(MSG_ID==MSG_NUOVA_PARTITA_SI || MSG_ID==MSG_NUOVA_PARTITA_NO) {
				// Each writer thread is created on first use and then reused. Its queue keeps
				// messages of the same kind in send order.
				if(writeConn==null) {
					writeConn=new WriteWIFI_Conn();
					writeConn.start();
				}
				writeConn.send(strWrite);
			}
			else {
				if(writePlay==null) {
					writePlay=new WriteWIFI_Play();
					writePlay.start();
				}
				writePlay.send(strWrite);
			}

		}
		
		
		public void cancel() {
			ScopaApplication.log(TAG, "ConnectedSocket.cancel() "+this);

			this.readingMsg=false;
			// "end" goes to the back of each writer's queue: the writer still sends what was queued
			// before it, then takes "end" and exits without posting it to the server.
			if(writeConn!=null) writeConn.send("end");
			if(writePlay!=null) writePlay.send("end");
		}
		
		
		
		private class WriteWIFI_Conn extends Thread {

			private ArrayList<String> coda = new ArrayList<String>();
			
			private String response;
			private String page;
			
			public WriteWIFI_Conn() {}
			
			public synchronized void send(String msg) {
				coda.add(msg);
				notifyAll();
			}
			
			/**
			 * Waits only once. If it is woken with an empty queue it returns null, and the run
			 * loop goes round again.
			 */
			public synchronized String getLine() {
				if(coda.isEmpty())
					try {
						wait();
					} catch(InterruptedException ie) {}
				if(coda.size()>0)
					return coda.remove(0);
				else
					return null;
			}
			
			@Override
			public void run() {
				while(true) {
					String msg = getLine();
					// Only the "end" queued by cancel() stops the writer, so what was queued before
					// it, such as a refusal sent just before the connection closes, is still sent.
					if( "end".equals(msg) ) break;
					if( msg == null ) continue;
					
					page = mWSC.HTTP_BASE_URL+"_android_write_conn.php"+"?android_id_dest="+mRemoteAndroidId+"&android_id_mitt="+mWSC.MY_ANDROID_ID+"&msg="+URLEncoder.encode(msg);
					
					response = mWSC.executeHttpGet(page).toString();			
					ScopaApplication.log(TAG, "ConnectedThread.WriteWIFI_Conn() Tentativo1 - PAGE: "+page+" - RESPONSE: "+response);
					if(response.trim().endsWith("OK")) {
					//Ok la richiesta è stata scritta con successo
						continue;
					}
					
					//primo tentativo fallito
					response = mWSC.executeHttpGet(page).toString(); //secondo tentivo 		
					ScopaApplication.log(TAG, "ConnectedThread.WriteWIFI_Conn() Tentativo2 - PAGE: "+page+" - RESPONSE: "+response);
					if(response.trim().endsWith("OK")) {
					//Ok la richiesta è stata scritta con successo
						continue;
					}
					
					//secondo tentativo fallito
					response = mWSC.executeHttpGet(page).toString(); //terzo tentivo		
					ScopaApplication.log(TAG, "ConnectedThread.WriteWIFI_Conn() Tentativo3 - PAGE: "+page+" - RESPONSE: "+response);
					if(response.trim().endsWith("OK")) {
					//Ok la richiesta è stata scritta con successo
						continue;
					}

					//terzo tentativo fallito
					response = mWSC.executeHttpGet(page).toString(); //quarto tentivo		
					ScopaApplication.log(TAG, "ConnectedThread.WriteWIFI_Conn() Tentativo4 - PAGE: "+page+" - RESPONSE: "+response);
					if(response.trim().endsWith("OK")) {
					//Ok la richiesta è stata scritta con successo
						continue;
					}

					//quarto tentativo fallito
					response = mWSC.executeHttpGet(page).toString(); //quinto tentivo		
					ScopaApplication.log(TAG, "ConnectedThread.WriteWIFI_Conn() Tentativo5 - PAGE: "+page+" - RESPONSE: "+response);
					if(response.trim().endsWith("OK")) {
					//Ok la richiesta è stata scritta con successo
						continue;
					}

					//se è ancora in errore segnalo che la connessione non è più possibile
					ScopaApplication.log(TAG, "writeWIFI_Conn ERROR3");
					// After five failed attempts the message is dropped, msgConnessionePersa()
					// calls cancelThreads() and this loop ends.
					msgConnessionePersa(); //Se ancora non ho risposta cerco di terminare tutto!
					break;
				}
			} //run
		} //class WriteWIFI_Conn -------------------------------------------------------------------------
		
		
		private class WriteWIFI_Play extends Thread {

			private ArrayList<String> coda = new ArrayList<String>();
			
			private String response;
			private String page;
			
			public WriteWIFI_Play() {}
			
			public synchronized void send(String msg) {
				coda.add(msg);
				notifyAll();
			}
			
			public synchronized String getLine() {
				if(coda.isEmpty())
					try {
						wait();
					} catch(InterruptedException ie) {}
				if(coda.size()>0)
					return coda.remove(0);
				else
					return null;
			}
			
			@Override
			public void run() {
				while(true) {
					String msg = getLine();
					if( "end".equals(msg) ) break;
					if( msg == null ) continue;
					
					page = mWSC.HTTP_BASE_URL+"_android_write_play.php"+"?android_id_dest="+mRemoteAndroidId+"&android_id_mitt="+mWSC.MY_ANDROID_ID+"&id_partita="+mWSC.idPartita+"&msg="+URLEncoder.encode(msg);
					
					response = mWSC.executeHttpGet(page).toString();			
					ScopaApplication.log(TAG, "ConnectedThread.WriteWIFI_Play() Tentavivo1 - PAGE: "+page+" - RESPONSE: "+response);
					if(response.trim().endsWith("OK")) {
					//Ok la richiesta è stata scritta con successo
						continue;
					}
					
					//primo tentativo fallito
					response = mWSC.executeHttpGet(page).toString(); //secondo tentivo 		
					ScopaApplication.log(TAG, "ConnectedThread.WriteWIFI_Play() Tentavivo2 - PAGE: "+page+" - RESPONSE: "+response);
					if(response.trim().endsWith("OK")) {
					//Ok la richiesta è stata scritta con successo
						continue;
					}
					
					//secondo tentativo fallito
					response = mWSC.executeHttpGet(page).toString(); //terzo tentivo		
					ScopaApplication.log(TAG, "ConnectedThread.WriteWIFI_Play() Tentavivo3 - PAGE: "+page+" - RESPONSE: "+response);
					if(response.trim().endsWith("OK")) {
					//Ok la richiesta è stata scritta con successo
						continue;
					}

					//terzo tentativo fallito
					response = mWSC.executeHttpGet(page).toString(); //quarto tentivo		
					ScopaApplication.log(TAG, "ConnectedThread.WriteWIFI_Play() Tentavivo4 - PAGE: "+page+" - RESPONSE: "+response);
					if(response.trim().endsWith("OK")) {
					//Ok la richiesta è stata scritta con successo
						continue;
					}

					//quarto tentativo fallito
					response = mWSC.executeHttpGet(page).toString(); //quinto tentivo		
					ScopaApplication.log(TAG, "ConnectedThread.WriteWIFI_Play() Tentavivo5 - PAGE: "+page+" - RESPONSE: "+response);
					if(response.trim().endsWith("OK")) {
					//Ok la richiesta è stata scritta con successo
						continue;
					}
					
					//quinto tentativo fallito
					response = mWSC.executeHttpGet(page).toString(); //sesto tentivo		
					ScopaApplication.log(TAG, "ConnectedThread.WriteWIFI_Play() Tentavivo6 - PAGE: "+page+" - RESPONSE: "+response);
					if(response.trim().endsWith("OK")) {
					//Ok la richiesta è stata scritta con successo
						continue;
					}
					
					//sesto tentativo fallito
					response = mWSC.executeHttpGet(page).toString(); //settimo tentivo		
					ScopaApplication.log(TAG, "ConnectedThread.WriteWIFI_Play() Tentavivo7 - PAGE: "+page+" - RESPONSE: "+response);
					if(response.trim().endsWith("OK")) {
					//Ok la richiesta è stata scritta con successo
						continue;
					}

					//se è ancora in errore segnalo che la connessione non è più possibile
					ScopaApplication.log(TAG, "writeWIFI_Play ERROR3");
					// Play messages get seven attempts before the connection is declared lost.
					msgConnessionePersa(); //Se ancora non ho risposta cerco di terminare tutto!
					break;
				}
			} //run
		} //class writeWIFI_Play -------------------------------------------------------------------------
		
	} //class ConnectedThread --------------------------------------------------------

}
