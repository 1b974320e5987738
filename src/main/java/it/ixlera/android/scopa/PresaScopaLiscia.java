/*
 * A Presa valid when the taken cards' numbers add up exactly to the played card's number, with a
 * value that scores the taken cards so plays can be ranked. compareTo puts higher values first, so
 * sorting a list of these leaves the best-valued play at index 0.
 */
package it.ixlera.android.scopa;

import java.util.ArrayList;

/**
 * una presa nella scopa liscia
 * @see Presa
 */
public class PresaScopaLiscia extends Presa implements Comparable<PresaScopaLiscia> {
    public static String TAG = "PresaScopaLiscia";

    public PresaScopaLiscia() {
        super(null, new ArrayList<Carta>(0), new ArrayList<Carta>(0), false);
    }

    public PresaScopaLiscia(Carta cg) {
        super(cg, new ArrayList<Carta>(0), new ArrayList<Carta>(0), false);
    }

    public PresaScopaLiscia(Carta cg, ArrayList<Carta> cp) {
        super(cg, cp, new ArrayList<Carta>(0), false);
    }

    /**
     * The implicit Presa constructor runs first; these assignments replace the empty lists it
     * made.
     */
    public PresaScopaLiscia(Carta cg, ArrayList<Carta> cp, ArrayList<Carta> cr, boolean iS) {
        cartaGiocatore = cg;
        cartePrese = cp;
        carteResidue = cr;
        isScopa = iS;
    }    

    public boolean isValid() {
        if (cartaGiocatore == null || cartePrese == null) {
            return false;
        }
        int cumulo = 0;
        for (Carta c : cartePrese) {
            cumulo += c.num;
        }
        // Example: a 9 taking a 4 and a 5 sums to 9 and is valid, while a 9 taking only a 4 sums
        // to 4 and is not.
        if (cartaGiocatore.num == cumulo) {
            return true;
        }
        return false;
    }

    /**
     * il valore della presa
     */
    public int value() {
        // Only taken cards are scored; the played card adds nothing.
        int vpp = 0;
        int carteValue[] = { 16, 12, 13, 14, 15, 18, 21, 10, 10, 10 };
        for (Carta c : cartePrese) {
            // Index num - 1 requires num from 1 to 10; a plain 7 adds 21.
            vpp += carteValue[c.num - 1];
            if (c.isOri()) {
                // Ori add 15 and the ori 7 another 21, so the ori 7 scores 57 against 21 for any
                // other 7.
                vpp += 15;
                if (c.num == 7) {
                    vpp += 21;
                }
            }
        }
        return vpp;
    }

    @Override
    public int compareTo(PresaScopaLiscia presaDaConfrontare) {
        int valThis = this.value();
        int valOther = presaDaConfrontare.value();
        // Reversed subtraction gives descending order, so the higher-valued play sorts first.
        return (valOther - valThis);
    }    
    
}
