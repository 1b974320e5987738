package it.ixlera.android.scopa;

import java.util.ArrayList;
import java.util.Collections;

/**
 * This class represent match for SCOPA ASSI variant
 */
public class TavoloScopaAssi extends Tavolo {
	public static String TAG = "TavoloScopaAssi";
	
	public TavoloScopaAssi(Giocatore giocatoreIniziale,
			Giocatore avversarioRealeIniziale, ScopaApplication app) {
		super(giocatoreIniziale, avversarioRealeIniziale, app);
		ScopaApplication.log(TAG,"new()");
	}
	
	/**
	 * Trova tutte le possibili combinazioni di prese con la carta giocata data
	 * @return lista contenente le possibili prese
	 */
	public static ArrayList<PresaScopaAssi> trovaPossibiliPrese(Carta cartaGiocata,
			ArrayList<Carta> carteRimesteInTavolo) {
		ScopaApplication.log(TAG,"trovaPossibiliPrese() - carteSulTavolo:"+carteRimesteInTavolo.size());
		// pool: possibili combinazioni
		ArrayList<PresaScopaAssi> possibiliPrese = new ArrayList<PresaScopaAssi>(0);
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
		// Single captures are searched first. Larger groups are tried only if none is found.
		creaPrese(numCarteTavolo, possibiliPrese,cartaGiocata,gruppo,vuoto,carteResidue);

		// nessuna presa singola: provo con gruppi di piu carte
		if(possibiliPrese.size()==0){
			// With no single capture, an ace passes all residual cards as already chosen.
			// creaPrese then builds one presa of the whole table at once.
			if(1==cartaGiocata.num){
				// se ho giocato asso prendo tutte le carte insieme, con un unico gruppo
				creaPrese(numCarteTavolo, possibiliPrese,cartaGiocata,carteResidue.size(),carteResidue,vuoto);
			} else {
				// ora aggiungiamo insiemi di carte alla volta, da 2 a tutte le carte rimaste esclusa la carta appena giocata
				for(gruppo=2; gruppo <= carteResidue.size();gruppo++){
					creaPrese(numCarteTavolo, possibiliPrese,cartaGiocata,gruppo,vuoto,carteResidue);
				}
			}
		}
		// imposto le carte del tavolo su ogni presa trovata
		for(PresaScopaAssi possibilita : possibiliPrese){
			possibilita.setCarteResidue(carteRimesteInTavolo);
		}
		// final sort
		Collections.sort(possibiliPrese);

		ScopaApplication.log(TAG,"Elenco possibili prese");
		for(int i=0; i<possibiliPrese.size();i++){
			ScopaApplication.log(TAG,"Presa "+i+" "+possibiliPrese.get(i).dump());
		}
		
		return possibiliPrese;
	}

	/**
	 * Elenca le possibili prese di un gruppo da N carte, con la carta giocata data.
	 * @param numCarteNelTavolo necessario per determinare la 'scopa'
	 * @param possibilita prese a quel momento, cui appendere le prese trovate di questo gruppo
	 * @param carteRimaste carte del tavolo ancora da combinare, esclusa la cartaGiocata
	 */
	private static void creaPrese(int numCarteNelTavolo, ArrayList<PresaScopaAssi> possibilita, Carta cartaGiocata,
			int gruppo, ArrayList<Carta> cartePrese, ArrayList<Carta> carteRimaste) {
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
		// An ace skips the sum limit. Any other card prunes groups whose partial sum already
		// exceeds its value, and full groups at or below it reach isValid.
		if(somma > cartaGiocata.num && 1!=cartaGiocata.num ){
			// il gruppo e' fuori misura, non posso prendere queste carte
			return;
		}
		// creo la presa con il mio gruppo attuale
		if(cartePrese.size()==gruppo){
			PresaScopaAssi possibile = new PresaScopaAssi(cartaGiocata, cartePrese);
			// For an ace, isScopa is set only when the table held the ace and one other card.
			// Otherwise it keeps the value PresaScopaAssi gave it.
			if(1!=cartaGiocata.num){
				// *** SCOPA SPECIAL
				possibile.isScopa = cartePrese.size() == numCarteNelTavolo-1;
			} else {
				// asso giocato con una sola altra carta sul tavolo: e' scopa se e' un asso
				if(2==numCarteNelTavolo){
					possibile.isScopa = 1==cartePrese.get(0).num;
				}
			}
			ScopaApplication.log(TAG,"Presa creata:"+possibile.dump());
			// devo controllare se è una presa valida
			if(possibile.isValid(numCarteNelTavolo)){
				ScopaApplication.log(TAG,"Presa valida!");
				possibilita.add(possibile);
			}
			return;
		}
		
		// FASE NON OPERATIVA: separo ogni volta la lista dei residui
		// itero sulle carte residue, di volta in volta crei la presa e valuto
		ArrayList<Carta> altreCarteResidue = new ArrayList<Carta>(carteRimaste);
		// Iterates the caller's list and removes from the copy, so each subset of cards is built
		// once.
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
