/*
 * Tallies one player's score from their list of plays. The list constructor counts scope and
 * gathers every played and taken card. It then counts cards and ori, notes the ori 7, keeps each
 * suit's best primiera card and measures the maratona run of ori from 1. setPrimiera needs the
 * opponent's getValPrimiera result, and setMaratona can reset the run. Both should be called
 * before getPunti adds up the points.
 */
package it.ixlera.android.scopa;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class Punteggio {
	
    public static String TAG = "Punteggio";
    
    public int nScope = 0;
    public int nOri = 0;
    public int nCarte = 0;
    public boolean hasSettebello = false;
    public boolean hasPrimiera = false;
    public int maratona = 0;    

    /**
     * Indexed by num - 1; the same table the Presa subclasses use for value.
     */
    private int valCartaPrimiera[] = {16,12,13,14,15,18,21,10,10,10};
    private Map<String,Carta> cartePrimiera = null;
    private Map<String,Integer> valPrimiera = null;

    public Punteggio() {
        // Every suit starts at 0, which getValPrimiera treats as no card of that suit.
        cartePrimiera = new HashMap<String,Carta>(4);
        valPrimiera = new HashMap<String,Integer>(4);
        valPrimiera.put(Carta.SEME_BASTONI, 0);
        valPrimiera.put(Carta.SEME_COPPE, 0);
        valPrimiera.put(Carta.SEME_ORI, 0);
        valPrimiera.put(Carta.SEME_SPADE, 0);
    }    
    
    public Punteggio(ArrayList<Presa> prese) {
    	this();
        ArrayList<Carta> carteTutte = new ArrayList<Carta>(0);
        // Slot num - 1 is set when the ori card of that number was collected.
        boolean carteM3A10presenti[] = {
            false, false, false, false, false, false, false, false, false, false
        };
        for (Presa p : prese) {
            if (p.isScopa) {
                nScope++;
            }
            if (p.cartaGiocatore != null) {
                // The played card and the taken cards both count among the player's cards.
                carteTutte.add(p.cartaGiocatore);
            }
            carteTutte.addAll(p.cartePrese);
        }
        
        // Sorting by suit then number fixes the log order; the counts do not depend on it, but
        // among equal-valued cards (8, 9 and 10 all give 10) cartePrimiera keeps the lowest
        // number.
        Collections.sort(carteTutte, new Comparator<Carta>() {
            @Override
            public int compare(Carta c1, Carta c2) {
                int cmpSeme = c1.seme.compareToIgnoreCase(c2.seme);
                return (cmpSeme != 0) ? cmpSeme : (c1.num - c2.num);
            } 
        });        
        
        ScopaApplication.log(TAG, "Elenco Carte Prese");
        for (Carta c : carteTutte) {
            // Null entries are skipped and not counted.
            if (c == null) {
                continue;
            }
            ScopaApplication.log(TAG, "=> " + c);
            nCarte++;
            if (c.isOri()) {
                nOri++;
                if (c.num == 7) {
                    hasSettebello = true;
                }
                carteM3A10presenti[c.num-1] = true;
            }
            // c.seme must be one of the four suit keys put in the constructor, or get returns null
            // and unboxing throws.
            int val = valPrimiera.get(c.seme).intValue();
            int valCarta = valCartaPrimiera[c.num-1];
            // Strict greater-than keeps the first card of the best value; in one suit a 6 (18)
            // then a 7 (21) leaves 21.
            if (valCarta > val){
                valPrimiera.put(c.seme, valCarta);
                cartePrimiera.put(c.seme, c);
            }
        }
        
        //calcola la maratona
        if(carteM3A10presenti[0] && carteM3A10presenti[1] && carteM3A10presenti[2]){
            // Counts only when ori 1, 2 and 3 are all present; each next number extends the run
            // until the first gap, so ori 1 to 5 plus 7 gives 5.
            maratona = 3;
            for(int i=3; i<10; i++){
                if(carteM3A10presenti[i]){
                    maratona++;
                }else{
                    break;
                }
            }
        }        
    }
    
    public void setMaratona(boolean flgMaratonaInPresa){
        // A false flag discards the computed run; true keeps it.
        if(!flgMaratonaInPresa){
            maratona = 0;
        }
    }

    public void ricalcolaScope(Presa p) {
        // Adds only this play's scopa; a play already passed to the constructor would be counted
        // twice.
        if (p.isScopa) {
            nScope++;
        }
    }

    public int getPunti() {
        int punti = 0;
        punti += nScope;
        // Example: 2 scope, 7 ori, 22 cards, the settebello, no primiera and a run of 0 give 2 + 1
        // + 1 + 1 = 5.
        if (nOri > 5) {
            punti++;
        }
        if (nCarte > 20) {
            punti++;
        }
        if (hasSettebello) {
            punti++;
        }
        if (hasPrimiera) {
            punti++;
        }
        punti += maratona;
        return punti;
    }

    /**
     * Sums the best value of each suit, starting from -1. Example: 21, 18, 16 and 15 gives 69.
     * A suit with no card gives -1.
     */
    public int getValPrimiera() {
    	int somma = -1;
		for(String key : valPrimiera.keySet()){
			if(valPrimiera.get(key) == 0){
				return -1;
			}
			somma += valPrimiera.get(key);
		}        
        return somma;
    }

    public void setPrimiera(int valPrimieraAvversario) {
        // Strictly greater wins, so equal values, including -1 against -1, give primiera to
        // neither side.
        if (getValPrimiera() > valPrimieraAvversario) {
            hasPrimiera = true;
        }
    }

    public String dump() {
        // cartePrimiera has no entry for a suit with no card, so get returns null and it prints as
        // "null".
        return "PUNTI: " + getPunti() + " - nScope: " + nScope + " - nOri: " + nOri
            + " - nCarte: " + nCarte + " - settebello: " + hasSettebello + " - primiera: "
            + getValPrimiera() + " - cartePrimiera: " 
            + cartePrimiera.get(Carta.SEME_BASTONI) + ", "
            + cartePrimiera.get(Carta.SEME_COPPE) + ", "
            + cartePrimiera.get(Carta.SEME_ORI) + ", "
            + cartePrimiera.get(Carta.SEME_SPADE) + " - maratona: "
            + maratona;
    }    
    
    
}
