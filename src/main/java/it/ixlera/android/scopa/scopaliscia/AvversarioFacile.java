/*
 * Easiest opponent: the first move plays a random card from the hand, and the second move plays a
 * card equal to sommaCarte of the table when one exists, otherwise again a random card.
 */
package it.ixlera.android.scopa.scopaliscia;

import android.graphics.drawable.Drawable;

import it.ixlera.android.scopa.Avversario;
import it.ixlera.android.scopa.Carta;
import it.ixlera.android.scopa.Giocatore;
import it.ixlera.android.scopa.ScopaApplication;

import java.util.ArrayList;
import java.util.Iterator;

public class AvversarioFacile extends Avversario {
    public static String TAG = "AvversarioFacile";

    public AvversarioFacile(String nome, Drawable immagine, Giocatore giocatore) {
        super(nome, immagine, giocatore);
    }

    @Override
    public Carta primaMossa(ArrayList<Carta> cartePrese) {
        // Math.random() is below 1, so the index stays in 0..size-1; with 3 cards a roll of 0.9
        // gives index 2. The hand must not be empty, since get(0) on an empty list throws.
        return this.getCarte().get((int) (Math.random() * this.getCarte().size()));
    }

    @Override
    public Carta secondaMossa(ArrayList<Carta> carteTavolo, ArrayList<Carta> cartePrese) {

        ArrayList<Carta> carteAvversario = this.getCarte();

        Iterator<Carta> iteratoreCarte = carteAvversario.iterator();

        // Valuta una scopa!															(CASO 1)
        Carta cartaCandidata = null;

        while (iteratoreCarte.hasNext()) {
            cartaCandidata = iteratoreCarte.next();
            // sommaCarte is evaluated again for each card, and the first card in hand order whose
            // num equals it is played.
            if (cartaCandidata.num == sommaCarte(carteTavolo)) break;
            else cartaCandidata = null;
        }

        if (cartaCandidata != null) {
            ScopaApplication.log(TAG, "... CASO 1 (secondaMossa)");
            return cartaCandidata; // Non è neanche il caso di verificare altri!
        }

        // The random pick has the same non-empty hand precondition as primaMossa.
        return carteAvversario.get((int) (Math.random() * carteAvversario.size()));

    }
}
