package it.ixlera.android.scopa;

import java.util.ArrayList;
import java.util.Date;

/**
 * Classe base con lo stato condiviso del tavolo di gioco
 */
public abstract class Tavolo{
	public static String TAG = "Tavolo";
	
	public enum FSM{
		/** nuova partita in corso */
		NUOVA_PARTITA,
		/** pronto all'invio della prossima mano */
		PREPARA_MANO,
		/** stato di gioco normale durante la mano */
		DI_MANO,
		/** in attesa della verifica iniziale */
		VERIFICA_MANO,
		/** in attesa della verifica dopo che uno dei due giocatori ha guardato le carte */
		VERIFICA_MANO_VS_1,
		VERIFICA_PUNTI,
		/** interrompo la partita */
		INTERRUZIONE,
		/** fine della partita */
		FINE_PARTITA
	}

	/** giocatore dell'utente loggato */
	public Giocatore giocatore=null;
	Giocatore avversario=null;
	/** quantita' di posizioni possibili sul banco */
	public static int POSIZIONI_BANCO = 10;
	/** memorizza istante iniziale pensata */
	long timeInizioGiocata;
	
	/** carte presenti sul tavolo, in qualsiasi momento */
	private ArrayList<Carta> carteSulTavolo;
	ArrayList<Presa> maniPrese;
	Mazzo mazzo;
	/** nome giocatore che guarda le carte */
	String giocatoreCheGuarda;
	/** durata partita in millisec */
	long durataPartita;
	
	/** giocatore che ha preso le carte sul tavolo per ultimo */
	Giocatore giocatoreUltimaPresa;
	Giocatore giocatoreDiMano;
	Giocatore giocatoreNonDiMano;
	Carta ultimaCartaGiocata;
	int ultimaPosizioneGiocata;
	/** memorizza le posizioni di ogni carta sul tavolo in ordine di inserimento */
	public ArrayList<Integer> posizioneCarteInOrdineDiInserimento;
	/** Reference to app */
	ScopaApplication app;
	
    /**
     * Prima inizializzazione del tavolo
     * @param giocatoreIniziale
     * @param avversarioRealeIniziale
     */
	public Tavolo(Giocatore giocatoreIniziale, Giocatore avversarioRealeIniziale, ScopaApplication app){
		ScopaApplication.log(TAG,"new()");
		giocatore = giocatoreIniziale;
		avversario = avversarioRealeIniziale;
		this.app = app;
		reset();
	}

	/**
	 * Resetta la mano attuale.
	 * I valori indicati su Giocatore, es giocatore.punteggio, invece non vengono toccati
	 */
	public synchronized void reset() {
		ScopaApplication.log(TAG,"reset()");
		durataPartita = 0;
		giocatoreCheGuarda = null;
		mazzo = new Mazzo();
		// The list always has exactly POSIZIONI_BANCO slots, with null for an empty one. Positions
		// are fixed indexes, so size() is never the card count.
		carteSulTavolo = new ArrayList<Carta>(POSIZIONI_BANCO);
		for(int i=0;i<POSIZIONI_BANCO;i++){
			carteSulTavolo.add(i,null);
		}
		posizioneCarteInOrdineDiInserimento = new ArrayList<Integer>(0);
		maniPrese = new ArrayList<Presa>(0);
		giocatoreUltimaPresa = null;
		ultimaCartaGiocata = null;
		ultimaPosizioneGiocata = -1;
		giocatoreDiMano = null;
		giocatoreNonDiMano = null;
		changeStato(FSM.NUOVA_PARTITA);
	}

	private FSM mStato;
	/**
	 * Every state change wakes all threads waiting on this table's monitor. The method must stay
	 * synchronized because notifyAll needs the lock.
	 */
	public synchronized void changeStato(FSM nuovo){
		ScopaApplication.log(TAG,"STATO: old("+mStato+") new("+nuovo+")");
		mStato = nuovo;
		notifyAll();
	}
	public synchronized boolean isStato(FSM stato){
		return mStato==stato;
	}
	public synchronized FSM getStato(){
		return mStato;
	}
	
	/**
	 * Distribuisci le carte della prima mano: 3 carte a testa e 4 sul banco.
	 * Se sul banco ci sono gia' troppi dieci, la carta pescata viene rimessa
	 * in fondo al mazzo finche' non esce una carta diversa da dieci.
	 */
	public synchronized void distribuisciCartePrimaMano(){
		mazzo.mischia();
		
		// tre carte a testa
		int i;
		// Cards are dealt alternately, one to giocatore and then one to avversario.
		for(i=1;i<=3;i++){
			Carta carta = mazzo.pesca();
			giocatore.pescaCarta(carta);
			Carta carta2 = mazzo.pesca();
			avversario.pescaCarta(carta2);
		}
		// il numero di 10 sul banco
		int count10 = 0;
		// aggiungiamo il banco
		for(i=1;i<=4;i++){
			Carta carta = mazzo.pesca();
			// Once three tens are on the board, a drawn ten goes back to the bottom. Only the
			// fourth board card can hit this, so the board gets at most three tens.
			if(count10>2){
				// ho troppi 10 sul tavolo lo faccio ripescare
				while(carta.num==10){
					mazzo.aggiungiInFondo(carta);
					carta = mazzo.pesca();
				}				
			}
			if(carta.num==10){
				count10++;
			}
			// A null player selects the plain 1..10 slot order.
			aggiungiAlBanco(null,carta);
		}
	}
	
	/**
	 * Distribuisci le carte delle mani successive: 3 carte per ognuno
	 */
	public synchronized void distribuisciCarte(){
		int i;
		for(i=1;i<=3;i++){
			Carta carta = mazzo.pesca();
			giocatore.pescaCarta(carta);
			Carta carta2 = mazzo.pesca();
			avversario.pescaCarta(carta2);
		}
	}
	
	/**
	 * Aggiungi una carta alla prima posizione libera; l'ordine delle posizioni
	 * dipende da chi ha giocato la carta, cosi' le carte finiscono sempre dalla
	 * stessa parte rispetto al giocatore
	 */
	public void aggiungiAlBanco(Giocatore giocatore, Carta carta){
		ScopaApplication.log(TAG,"aggiungiAlBanco()");
		int[] posizioniDisponibiliDefault = new int[]{1,2,3,4,5,6,7,8,9,10};
		/** lista piu lunga per il giocatore, da sinistra a destra su due file */
		int[] posizioniDisponibiliGiocatore = new int[]{1,4,5,7,8,  2,3,6,9,10};
		/** lista piu lunga per l'avversario, da sinistra a destra su due file */
		int[] posizioniDisponibiliAvversario = new int[]{2,3,6,9,10,  1,4,5,7,8};

		int[] posizioniDisponibili = posizioniDisponibiliDefault;
		
		// carico la posizione in base all'utente loggato
		if(giocatore==this.giocatore){
			posizioniDisponibili = posizioniDisponibiliGiocatore;
		}
		// carico la posizione in base all'avversario non loggato
		if(giocatore==this.avversario){
			posizioniDisponibili = posizioniDisponibiliAvversario;
		}

		// cerco la posizione successiva adatta
		int posizioneNelTavolo = 0;
		for(int i : posizioniDisponibili){
			// The lists hold 1-based slot numbers, while the table list is 0-based.
			int posizione = i-1;
			if(carteSulTavolo.get(posizione) ==null){
				posizioneNelTavolo = posizione;
				break;
			}
		}
		// aggiungo la carta
		carteSulTavolo.set(posizioneNelTavolo, carta);
		// mi ricordo l'ordine in cui sono state inserite le carte sul tavolo
		posizioneCarteInOrdineDiInserimento.add(posizioneNelTavolo);
	}
	public void rimuoviDalBanco(Carta carta){
		ScopaApplication.log(TAG,"rimuoviDalBanco()");
		// A card that is not on the table is ignored.
		int indiceCarta = carteSulTavolo.indexOf(carta);
		if( indiceCarta!=-1 ){
			carteSulTavolo.set(indiceCarta, null);
			// Boxing selects remove(Object), which drops the slot number by value. remove(int)
			// would drop by list index instead.
			posizioneCarteInOrdineDiInserimento.remove(new Integer(indiceCarta));
		}
	}
	
	/** Il gioco e' iniziato, iniziamo la mano */
	public synchronized void iniziaNuovaMano(Giocatore g){
		// Starts the thinking-time clock. Every mossa in this hand measures from this instant.
		ScopaApplication.log(TAG,"iniziaNuovaMano() "+g.nome);
		
		// memorizzo l'istante iniziale per countdown
		timeInizioGiocata = new Date().getTime();
		
		// imposto chi e' di mano, se il giocatore o il suo avversario
		giocatoreDiMano = g;
		// Any g other than giocatore makes giocatore the one not di mano.
		if(g==giocatore){
			giocatoreNonDiMano = avversario;
		} else {
			giocatoreNonDiMano = giocatore;
		}
	}
	
	public synchronized void effettuaUltimaPresa(){
		ScopaApplication.log(TAG,"effettuaUltimaPresa()");
		
		if(carteSulTavolo.size()>0){
			ArrayList<Carta> carteRimaste = new ArrayList<Carta>(0);
			
			for( Carta c : carteSulTavolo ){
				if(c!=null){
					carteRimaste.add(c);
				}
			}
			// presa senza carta giocata con tutte le carte rimaste sul tavolo
			Presa presa = new Presa(null, carteRimaste);
			maniPrese.add(presa);
			// Needs an effettuaPresa since the last reset, because giocatoreUltimaPresa is null
			// until then.
			giocatoreUltimaPresa.prendiMano(presa);
			for( Carta c : presa.cartePrese ){
				rimuoviDalBanco(c);
			}
		}
	}
	
	public synchronized boolean isAbilitato(Giocatore g) {
		// Only the player di mano may act, and only in DI_MANO.
		return mStato==FSM.DI_MANO && giocatoreDiMano==g;
	}

	public boolean isMazzoFinito() {
		return !mazzo.hasCarte();
	}
	
	/** imposta il giocatore che sta guardando le sue carte (null se nessuno) */
	public synchronized void setGiocatoreCheGuarda(String g) {
		ScopaApplication.log(TAG,"setGiocatoreCheGuarda() -> "+( g==null ? "null" : g) );
		// imposto giocatore che sta guardando le carte
		giocatoreCheGuarda = g;

		// un giocatore ha finito di vedere le sue carte iniziali, rinfresco lo stato
		if(mStato==FSM.VERIFICA_MANO && g==null){
			// The first player done looking moves VERIFICA_MANO to VERIFICA_MANO_VS_1. A non-null
			// name only records who is looking.
			changeStato(FSM.VERIFICA_MANO_VS_1);
			// risveglio i thread in attesa
			notifyAll();
		}
	}

	/**
	 * Effettua una mossa qualunque
	 */
	public synchronized void mossa(Giocatore g, Carta cartaGiocata,int posizioneCarta){
		ScopaApplication.log(TAG,"mossa() - "+g.nome+" - "+cartaGiocata);
		// aggiorna giocatore
		g.giocaCarta(cartaGiocata,posizioneCarta);
		// aggiorna tavolo
		ultimaCartaGiocata = cartaGiocata;
		// The played card goes onto the table here. trovaPossibiliPrese then counts it, and
		// effettuaPresa removes it.
		ultimaPosizioneGiocata = posizioneCarta;
		// aggiorna banco-tavolo
		aggiungiAlBanco(g,cartaGiocata);
		// aggiorno tempo pensato dal giocatore
		long nowMillisec = new Date().getTime();
		// Adds the milliseconds since iniziaNuovaMano to g.tempo.
		g.tempo += (nowMillisec - timeInizioGiocata);
	}

	/**
	 * Metodo generale per effettuare una presa qualunque
	 * Operazioni eseguite:
	 * <ul>
	 * <li> aggiunge la presa alle prese totali
	 * <li> assegna la presa al giocatore di mano
	 * <li> elimina le carte catturate dal banco/tavolo
	 * </ul>
	 */
	public synchronized void effettuaPresa(Presa presa) {
		ScopaApplication.log(TAG,"effettuaPresa() - "+presa.dump());
		// aggiorno maniPrese
		maniPrese.add(presa);
		
		// conteggio di debug delle carte prese finora
		int debugNcarte = 0;
		// Counts the played card and the captured cards of every presa, for the log only.
		for(Presa s : maniPrese){
			if(s.cartaGiocatore!=null){
				debugNcarte++;
			}
			for(Carta carta : s.cartePrese){
				if(carta!=null){
					debugNcarte++;
				}
			}
		}
		ScopaApplication.log(TAG,"N. carte prese totali: "+debugNcarte);
		
		// aggiorno campi utilizzati per calcolare punteggi a fine mano
		giocatoreDiMano.prendiMano(presa);
		// The taker becomes giocatoreUltimaPresa and later receives the leftover cards in
		// effettuaUltimaPresa.
		ScopaApplication.log(TAG,"Giocatore di mano-->"+giocatoreDiMano.dumpManiPrese());
		// aggiorno il giocatore che conserva l'ultima presa, per l'ultima presa finale
		giocatoreUltimaPresa = giocatoreDiMano;
		// * 1/2 rimuovo carta giocata dal tavolo
		rimuoviDalBanco(presa.cartaGiocatore);
		// * 2/2 rimuovo le carte prese dal tavolo
		for( Carta carta : presa.cartePrese ){
			rimuoviDalBanco(carta);
		}
	}
	
	/** calcola il numero di carte sul tavolo.
	 * <p><b>Execution time:</b> Most of the cases it is a small array, so it cost nothing to perform the operation. */
	public int numCarteSulTavolo(){
		// Counts non-null slots, because the list always has POSIZIONI_BANCO entries.
		int numCarte = 0;
		for(Carta c : carteSulTavolo ){
			if(c!=null){
				numCarte++;
			}
		}
		return numCarte;
	}
	
	/**
	 * @see TavoloScopaLiscia#trovaPossibiliPrese
	 * @see TavoloScopaAssi#trovaPossibiliPrese
	 * @see TavoloScopa15#trovaPossibiliPrese
	 */
	public ArrayList<? extends Presa> trovaPossibiliPrese(){
		// Reads ultimaCartaGiocata, so the result is meaningful only after mossa. An app matching
		// no variant gets an empty list.
		if(app.isAppScopaLiscia()){
			return TavoloScopaLiscia.trovaPossibiliPrese(ultimaCartaGiocata, carteSulTavolo);
		}
		if(app.isAppScopaAssi()){
			return TavoloScopaAssi.trovaPossibiliPrese(ultimaCartaGiocata, carteSulTavolo);
		}
		if(app.isAppScopa15()){
			return TavoloScopa15.trovaPossibiliPrese(ultimaCartaGiocata, carteSulTavolo);
		}
		return new ArrayList<Presa>(0);
	}

	/**
	 * Restituisce la carta del giocatore.
	 * @return null se non c'e' carta in quella posizione.
	 */
	public Carta getCarta(Giocatore g, int posizione){
		return g.getCarta(posizione);
	}
	/**
	 * Come getCarta()
	 */
	public Carta getCartaGiocatore(int posizione){
		return getCarta(giocatore, posizione);
	}
	/**
	 * Come getCarta()
	 */
	public Carta getCartaAvversario(int posizione){
		return getCarta(avversario, posizione);
	}
	/**
	 * Restituisce la carta del banco.
	 * @return null se la posizione e' vuota.
	 */
	public Carta getCartaBanco(int posizione){
		// The index is 0-based, from 0 to POSIZIONI_BANCO-1.
		return carteSulTavolo.get(posizione);
	}

	/**
	 * Restituisce una lista di carte.
	 * SI POSSONO AVERE NULL ALL'INTERNO !!!
	 */
	public ArrayList<Carta> getCarteBanco(){
		// Returns the table's own list, not a copy, so changes to it change the table.
		return carteSulTavolo;
	}

	private String dumpCarta(Giocatore g, int posizione){
		if(g.getCarta(posizione)!=null){
			return g.getCarta(posizione).toString();
		} else {
			// casella vuota perche' l'ho giocata, dunque e' perfettamente normale
			return "";
		}
	}
	public String dumpCartaGiocatore(int posizione){
		return dumpCarta(giocatore, posizione);
	}
	public String dumpCartaAvversario(int posizione){
		return dumpCarta(avversario, posizione);
	}
	
	public String dumpTavolo() {
		String s = "---------------------------------\n";
		s+=giocatore.dumpNomePunti();
		s+=avversario.dumpNomePuntiCarte();
		s+="Mazzo "+mazzo.dumpMazzoPerPartita(false);
		s+="Mano: "+giocatoreDiMano.nome+"\n";
		if(mStato == FSM.FINE_PARTITA){
			s+="==FINE PARTITA==\n";
			Giocatore vincitore;
			if(giocatore.punteggio.getPunti() > avversario.punteggio.getPunti()){
				vincitore = giocatore;
			} else {
				vincitore = avversario;
			}
			// On equal points the vincitore chosen above is not printed.
			if(giocatore.punteggio.getPunti() == avversario.punteggio.getPunti()){
				s+="Pareggio !!";
			} else {
				s+="Vince: "+vincitore.nome+"\n";
			}
		}
		return s;
	}
	
}
