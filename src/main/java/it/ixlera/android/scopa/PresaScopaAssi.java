/*
 * A Presa valid when the taken cards sum to the played card's number, or when a card numbered 1
 * takes exactly nCarte - 1 cards. Its value scores the taken cards with an extra bonus for low ori
 * cards. compareTo puts higher values first, so sorting leaves the best play at index 0.
 */
package it.ixlera.android.scopa;

import java.util.ArrayList;

/**
 * una presa nella scopa d'assi
 * @see Presa
 */
public class PresaScopaAssi extends Presa implements Comparable<PresaScopaAssi> {
	public static String TAG = "PresaScopaAssi";

    public PresaScopaAssi() {
        super(null, new ArrayList<Carta>(0), new ArrayList<Carta>(0), false);
    }

    public PresaScopaAssi(Carta cg) {
        super(cg, new ArrayList<Carta>(0), new ArrayList<Carta>(0), false);
    }

    public PresaScopaAssi(Carta cg, ArrayList<Carta> cp) {
        super(cg, cp, new ArrayList<Carta>(0), false);
    }

    /**
     * The implicit Presa constructor runs first; these assignments replace the empty lists it
     * made.
     */
    public PresaScopaAssi(Carta cg, ArrayList<Carta> cp, ArrayList<Carta> cr, boolean iS) {
        cartaGiocatore = cg;
        cartePrese = cp;
        carteResidue = cr;
        isScopa = iS;
    }    
	
	/**
	 * The sum rule is tested first, so a 1 taking a single 1 is valid whatever nCarte is;
	 * otherwise a 1 is valid only when it takes exactly nCarte - 1 cards, e.g. nCarte 5 needs 4
	 * taken cards.
	 */
	public boolean isValid(int nCarte) {
	    if (cartaGiocatore == null || cartePrese == null) {
	        return false;
	    }
	    int cumulo = 0;
	    for (Carta c : cartePrese) {
	        cumulo += c.num;
	    }
	    // Example: a 6 taking a 2 and a 4 sums to 6 and is valid.
	    if (cartaGiocatore.num == cumulo) {
	        return true;
	    } else if (1 == cartaGiocatore.num) {
	        if (cartePrese.size() == (nCarte-1)) {        
	            return true;
	        } else {
	            return false;
	        }
	    }
	    return false;
	}
	

    /**
     * il valore della presa
     */
    public int value() {
        // Only taken cards are scored, indexed by num - 1, so num must be 1 to 10.
        int vpp = 0;
        int carteValue[] = { 16, 12, 13, 14, 15, 18, 21, 10, 10, 10 };
        for (Carta c : cartePrese) {
            vpp += carteValue[c.num - 1];
            if (c.isOri()) {
                vpp += 15;
                if (c.num == 7) {
                    vpp += 21;
                }
                // Only in this class do ori 1, 2 and 3 earn 10 more; the ori 1 scores 16 + 15 + 10
                // = 41 and the ori 7 scores 21 + 15 + 21 = 57.
                if (c.num >= 1 && c.num <= 3) {
                    vpp += 10;
                }
            }
        }
        return vpp;
    }

    @Override
    public int compareTo(PresaScopaAssi presaDaConfrontare) {
        int valThis = this.value();
        int valOther = presaDaConfrontare.value();
        // Reversed subtraction gives descending order, the higher value first.
        return (valOther - valThis);
    }	
	
}
