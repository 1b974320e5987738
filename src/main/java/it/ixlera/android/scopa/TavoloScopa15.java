package it.ixlera.android.scopa;

import java.util.ArrayList;
import java.util.Collections;

/**
 * This class represent match for SCOPA15 variant
 */
public class TavoloScopa15 extends Tavolo{
	public static String TAG = "TavoloScopa15";
	
	public TavoloScopa15(Giocatore giocatoreIniziale, Giocatore avversarioRealeIniziale,
			ScopaApplication app) {
		super(giocatoreIniziale, avversarioRealeIniziale, app);
		ScopaApplication.log(TAG,"new()");
	}
	
	/**
	 * Trova tutte le possibili combinazioni di prese con la carta giocata data
	 * @return lista delle possibili prese, ordinata
	 */
	public static ArrayList<PresaScopa15> trovaPossibiliPrese(Carta cartaGiocata,
			ArrayList<Carta> carteRimesteInTavolo) {
		ScopaApplication.log(TAG,"trovaPossibiliPrese() - carteSulTavolo:"+carteRimesteInTavolo.size());
		// pool: possibili combinazioni
		ArrayList<PresaScopa15> possibiliPrese = new ArrayList<PresaScopa15>(0);
		// da queste carte prendo spunto
		ArrayList<Carta> carteResidue = new ArrayList<Carta>(0);
		for( Carta carta : carteRimesteInTavolo ){
			// The played card is already on the table, so it is skipped by identity. Nulls are the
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
		// ora aggiungiamo insiemi di carte alla volta, da 1 a tutte le carte rimaste esclusa la carta appena giocata
		for(int gruppo=1; gruppo <= carteResidue.size();gruppo++){
			ArrayList<Carta> vuoto = new ArrayList<Carta>(0);
			creaPrese(numCarteTavolo, possibiliPrese,cartaGiocata,gruppo,vuoto,carteResidue);
		}
		
		// imposto le carte del tavolo su ogni presa trovata
		for(PresaScopa15 possibilita : possibiliPrese){
			// Each presa gets the whole slot list, including the nulls and the played card.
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
	private static void creaPrese(int numCarteNelTavolo, ArrayList<PresaScopa15> possibilita, Carta cartaGiocata,
			int gruppo, ArrayList<Carta> cartePrese, ArrayList<Carta> carteRimaste) {
		ScopaApplication.log(TAG,"creaPrese() - gruppo:"+gruppo+" cartePrese:"+cartePrese.size()+
				" carteResidue:"+carteRimaste.size());
		// se non ho piu le carte necessarie per creare il gruppo dato, mi fermo
		if(cartePrese.size()+carteRimaste.size() < gruppo){
			return;
		}
		// ***VALIDO: la somma delle carte formano 15
		// FASE OPERATIVA: calcolo prese se sono già al gruppo giusto
		int somma=0;
		for( Carta c : cartePrese ){
			somma+=c.num;
		}
		// The branch is cut once the partial sum plus the played card passes 15. For example, a 7
		// with 5 and 4 chosen gives 16. Totals of 15 or less go on, and full groups reach isValid.
		if(somma+cartaGiocata.num > 15 ){
			// il gruppo e' fuori misura, non posso prendere queste carte
			return;
		}
		// creo la presa con il mio gruppo attuale
		if(cartePrese.size()==gruppo){
			PresaScopa15 possibile = new PresaScopa15(cartaGiocata, cartePrese);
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
