/*
 * Holds one play: the card played, the cards it takes from the table, the cards left there and
 * whether it clears the table. The four-argument constructor does all assignment, while the
 * shorter ones pass empty lists and false. setCarteResidue derives the leftovers from the whole
 * table, and the dump methods format the play for logging.
 */
package it.ixlera.android.scopa;

import java.util.ArrayList;

/**
 * classe padre che rappresenta una presa
 */
public class Presa {
    public static String TAG = "Presa";

    public Carta cartaGiocatore;
    public ArrayList<Carta> cartePrese;
    public ArrayList<Carta> carteResidue;
    public boolean isScopa;

    public Presa() {
        this(null, new ArrayList<Carta>(0), new ArrayList<Carta>(0), false);
    }

    public Presa(Carta cg) {
        this(cg, new ArrayList<Carta>(0), new ArrayList<Carta>(0), false);
    }

    public Presa(Carta cg, ArrayList<Carta> cp) {
        this(cg, cp, new ArrayList<Carta>(0), false);
    }

    /**
     * The lists are stored as given, not copied, so later changes by the caller show through here.
     */
    public Presa(Carta cg, ArrayList<Carta> cp, ArrayList<Carta> cr, boolean iS) {
        this.cartaGiocatore = cg;
        this.cartePrese = cp;
        this.carteResidue = cr;
        this.isScopa = iS;
    }

    /**
     * Adds to whatever the residue list already holds, so it is meant for one call on an empty
     * list; remove drops one equal occurrence per taken card. Example: table A, B, C with B taken
     * leaves A, C.
     */
    public void setCarteResidue(ArrayList<Carta> tutte) {
        carteResidue.addAll(tutte);
        for (Carta c : cartePrese) {
            carteResidue.remove(c);
        }
    }

    public String dump() {
        String s = (isScopa ? "[SCOPA !]" : "") + " - GIOCATA<" + cartaGiocatore + ">";

        s += " - PRESE DAL BANCO<";
        for (Carta c : cartePrese) {
            s += c + ", ";
        }
        s += ">";

        s += " - RESIDUE<";
        for (Carta c : carteResidue) {
            s += c + ", ";
        }
        s += ">";

        return s;
    }
    
    /**
     * Same text as dump but without the residue section.
     */
    public String dumpGiocataEPrese() {
        String s = (isScopa ? "[SCOPA !]" : "") + " - GIOCATA<" + cartaGiocatore + ">";
        
        s += " - PRESE DAL BANCO<";
        for (Carta c : cartePrese) {
            s += c + ", ";
        }
        s += ">";

        return s;
    }    
    
}
