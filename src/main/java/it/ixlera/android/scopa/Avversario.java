package it.ixlera.android.scopa;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;

/**
 * Base for computer opponents. Subclasses supply the move logic, and giocatore is the player being
 * played against.
 */
public abstract class Avversario extends Giocatore {
	public static String TAG = "Avversario";
	
    Drawable imgAndroid = null;		// immagine del giocatore
    protected Giocatore giocatore; // giocatore contro cui si gioca
    
    public Avversario(String nomeAndroid, Drawable imgAndroid, Giocatore gioc) {
		super(nomeAndroid);
		this.imgAndroid = imgAndroid;
		this.giocatore = gioc;
	}

	/**
     * Implementa la "logica" dietro la giocata
     * 
     * @param carteTavolo
     * @param cartePrese
     * @return la carta da giocare
     */
    public Carta scegliCartaDaGiocare(ArrayList<Carta> carteTavolo, ArrayList<Carta> cartePrese) {
    	// An empty table (every slot null, so the sum is 0) goes to primaMossa, which sees only
    	// cartePrese. Otherwise secondaMossa gets both table and cartePrese.
    	Carta carta = null;
        if (sommaCarte(carteTavolo) == 0) {
        	ScopaApplication.log(TAG, "Ricerca prima mossa...");
        	carta = primaMossa(cartePrese);
        } else {
        	ScopaApplication.log(TAG, "Ricerca seconda mossa...");
        	carta = secondaMossa(carteTavolo, cartePrese);
        }
        return carta;    	
    }

    /**
     * Calcola il valore della prima mossa
     * 
     * @param cartePrese
     * @return la carta da giocare
     */
    public abstract Carta primaMossa(ArrayList<Carta> cartePrese);

    /**
     * Calcola il valore della seconda mossa
     * 
     * @param carteTavolo
     * @param cartePrese
     * @return la carta da giocare
     */
    public abstract Carta secondaMossa(ArrayList<Carta> carteTavolo, ArrayList<Carta> cartePrese);

    /**
     * Somma i valori delle carte
     * 
     * @param carte
     * @return la somma dei valori
     */
    protected int sommaCarte(ArrayList<Carta> carte) {
    	// Null entries are skipped and an empty list gives 0. For example, cards 3, 7 and null sum
    	// to 10.
    	int somma = 0;
    	for (Carta c : carte) {
    		if (c != null)
    			somma += c.num;
    	}
    	return somma;
    }
}
