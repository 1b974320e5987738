/*
 * A Presa whose validity rule requires the played card's number plus the taken cards' numbers to
 * make 15, and whose value scores the taken cards so plays can be ranked. compareTo puts higher
 * values first, so sorting a list of these leaves the best-valued play at index 0.
 */
package it.ixlera.android.scopa;

import java.util.ArrayList;

/**
 * una presa nella scopa15
 * @see Presa
 */
public class PresaScopa15 extends Presa implements Comparable<PresaScopa15> {
    public static String TAG = "PresaScopa15";

    public PresaScopa15() {
        super(null, new ArrayList<Carta>(0), new ArrayList<Carta>(0), false);
    }

    public PresaScopa15(Carta cg) {
        super(cg, new ArrayList<Carta>(0), new ArrayList<Carta>(0), false);
    }

    public PresaScopa15(Carta cg, ArrayList<Carta> cp) {
        super(cg, cp, new ArrayList<Carta>(0), false);
    }

    /**
     * The implicit no-argument Presa constructor runs first; the lists passed in then replace the
     * empty ones it created.
     */
    public PresaScopa15(Carta cg, ArrayList<Carta> cp, ArrayList<Carta> cr, boolean iS) {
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
        // Example: playing a 7 and taking a 5 and a 3 gives 7 + 8 = 15, so the play is valid.
        if (15 == cartaGiocatore.num + cumulo) {
            return true;
        }
        return false;
    }

    /**
     * il valore della presa
     */
    public int value() {
        // Only the taken cards are scored; the played card adds nothing.
        int vpp = 0;
        int carteValue[] = { 16, 12, 13, 14, 15, 18, 21, 10, 10, 10 };
        for (Carta c : cartePrese) {
            // The index is num - 1, so num must lie in 1 to 10 or the access throws; a 7 adds 21,
            // a 1 adds 16.
            vpp += carteValue[c.num - 1];
            if (c.isOri()) {
                // An ori card adds 15 more and the ori 7 another 21; taking the ori 7 alone scores
                // 21 + 15 + 21 = 57.
                vpp += 15;
                if (c.num == 7) {
                    vpp += 21;
                }
            }
        }
        return vpp;
    }

    @Override
    public int compareTo(PresaScopa15 presaDaConfrontare) {
        int valThis = this.value();
        int valOther = presaDaConfrontare.value();
        // Reversed subtraction sorts in descending order: against a play worth 16, a play worth 57
        // gets 16 - 57 < 0 and comes first.
        return (valOther - valThis);
    }    

}
