package it.ixlera.android.scopa;

import java.util.ArrayList;
import java.util.Collections;

/**
 * This class represent match for SCOPA LISCIA variant
 */
public class TavoloScopaLiscia extends Tavolo {
	public static String TAG = "TavoloScopaLiscia";

	/**
	 * @param giocatoreIniziale
	 * @param avversarioRealeIniziale
	 */
	public TavoloScopaLiscia(Giocatore giocatoreIniziale,
			Giocatore avversarioRealeIniziale, ScopaApplication app) {
		super(giocatoreIniziale, avversarioRealeIniziale, app);
		ScopaApplication.log(TAG,"new()");
	}
	
	/**
	 * Trova tutte le possibili combinazioni di prese con la carta giocata data:
	 * prima le prese di una sola carta, poi, se non ce ne sono, quelle di piu carte.
	 * @return lista contenente le possibili prese
	 */
	public static ArrayList<PresaScopaLiscia> trovaPossibiliPrese(Carta cartaGiocata,
			ArrayList<Carta> carteRimesteInTavolo) {
		ScopaApplication.log(TAG,"trovaPossibiliPrese() - carteSulTavolo:"+carteRimesteInTavolo.size());
		// pool: possibili combinazioni
		ArrayList<PresaScopaLiscia> possibilita = new ArrayList<PresaScopaLiscia>(0);
		// da queste carte prendo spunto
		ArrayList<Carta> carteResidue = new ArrayList<Carta>(0);
		for( Carta carta : carteRimesteInTavolo ){
			// The played card is already on the table and is skipped by identity. Nulls are the
			// empty slots.
			if(carta!= null && carta != cartaGiocata ){
				carteResidue.add(carta);
			}
		}
		// numero di carte sul tavolo, compresa la carta giocata
		int numCarteTavolo = 0;
		// This count includes the played card, so a group of numCarteTavolo-1 cards clears the
		// table.
		for( Carta carta : carteRimesteInTavolo ){
			if(carta!=null){
				numCarteTavolo++;
			}
		}

		// start algorithm
		// controllo se posso prendere una singola carta
		ArrayList<Carta> vuoto = new ArrayList<Carta>(0);
		int gruppo = 1;
		// A group of one is always searched alone first. Only when it finds nothing are groups of
		// 2 up to every residual card tried.
		creaPrese(numCarteTavolo, possibilita,cartaGiocata,gruppo,vuoto,carteResidue);

		// nessuna presa singola: provo con gruppi di piu carte
		if(possibilita.size()==0){
			// ora aggiungiamo insiemi di carte alla volta, da 2 a tutte le carte rimaste esclusa la carta appena giocata
			for(gruppo=2; gruppo <= carteResidue.size();gruppo++){
				creaPrese(numCarteTavolo, possibilita,cartaGiocata,gruppo,vuoto,carteResidue);
			}
		}
		// imposto le carte del tavolo su ogni presa trovata
		for(PresaScopaLiscia possibili : possibilita){
			possibili.setCarteResidue(carteRimesteInTavolo);
		}
		// final sort
		Collections.sort(possibilita);

		ScopaApplication.log(TAG,"Elenco possibili prese");
		for(int i=0; i<possibilita.size();i++){
			ScopaApplication.log(TAG,"Presa "+i+" "+possibilita.get(i).dump());
		}
		
		return possibilita;
	}

	/**
	 * Elenca le possibili prese di un gruppo da N carte, con la carta giocata data.
	 * @param numCarteNelTavolo necessario per determinare la 'scopa'
	 * @param possibilita prese a quel momento, cui appendere le prese trovate di questo gruppo
	 * @param carteRimaste carte del tavolo ancora da combinare, esclusa la cartaGiocata
	 */
	private static void creaPrese(int numCarteNelTavolo, ArrayList<PresaScopaLiscia> possibilita,
			Carta cartaGiocata, int gruppo, ArrayList<Carta> cartePrese,
			ArrayList<Carta> carteRimaste) {
		ScopaApplication.log(TAG,"creaPrese() - gruppo:"+gruppo+" cartePrese:"+cartePrese.size()+
				" carteResidue:"+carteRimaste.size());
		// se non ho piu le carte necessarie per creare il gruppo dato, mi fermo
		if(cartePrese.size()+carteRimaste.size() < gruppo){
			return;
		}
		// FASE OPERATIVA: calcolo prese se sono già al gruppo giusto
		int somma=0;
		for( Carta c : cartePrese ){
			somma+=c.num;
		}
		// The branch is cut once the partial sum passes the played card's value. For example, a 6
		// with 4 and 3 chosen gives 7. Sums at or below it still reach isValid.
		if(somma > cartaGiocata.num ){
			// il gruppo e' fuori misura, non posso prendere queste carte
			return;
		}
		// creo la presa con il mio gruppo attuale
		if(cartePrese.size()==gruppo){
			PresaScopaLiscia possibile = new PresaScopaLiscia(cartaGiocata, cartePrese);
			// *** SCOPA SPECIAL
			possibile.isScopa = cartePrese.size() == numCarteNelTavolo-1;
			ScopaApplication.log(TAG,"Presa creata:"+possibile.dump());
			// devo controllare se è una presa valida
			if(possibile.isValid()){
				ScopaApplication.log(TAG,"Presa valida!");
				possibilita.add(possibile);
			}
			return;
		}
		
		// FASE NON OPERATIVA: separo ogni volta la lista dei residui
		// itero sulle carte residue, di volta in volta crei la presa e valuto
		ArrayList<Carta> altreCarteResidue = new ArrayList<Carta>(carteRimaste);
		// A copy, so removing from it while iterating carteRimaste causes no
		// ConcurrentModificationException. Removing each card before recursing builds every subset
		// once. For example, A,B,C with gruppo 2 gives AB, AC, BC.
		for( Carta daInserire : carteRimaste ){
			final ArrayList<Carta> daInviareSotto = new ArrayList<Carta>(cartePrese);
			// mi chiamo ricorsivamente con 1 carta in piu
			daInviareSotto.add(daInserire);
			// cerco fra le altre carte
			altreCarteResidue.remove(daInserire);
			creaPrese(numCarteNelTavolo, possibilita, cartaGiocata, gruppo,
					daInviareSotto, altreCarteResidue);
		}
	}
}
