/*
 * Medium opponent that adds simple preferences to the easy one. Its first move plays the first
 * card that is neither isOri() nor a 7, and otherwise uses the inherited random pick. Its second
 * move tries, in order, a card equal to sommaCarte of the table, then the card whose first take
 * from TavoloScopaLiscia.trovaPossibiliPrese wins the comparison below, and then the easy
 * opponent's logic.
 */
package it.ixlera.android.scopa.scopaliscia;

import android.graphics.drawable.Drawable;

import it.ixlera.android.scopa.Carta;
import it.ixlera.android.scopa.Giocatore;
import it.ixlera.android.scopa.PresaScopaLiscia;
import it.ixlera.android.scopa.ScopaApplication;
import it.ixlera.android.scopa.TavoloScopaLiscia;

import java.util.ArrayList;
import java.util.Iterator;

public class AvversarioMedio extends AvversarioFacile {

    public static String TAG = "AvversarioMedio";

    public AvversarioMedio(String nome, Drawable immagine, Giocatore giocatore) {
        super(nome, immagine, giocatore);
    }

    @Override
    public Carta primaMossa(ArrayList<Carta> cartePrese) {

        Iterator<Carta> iteratoreCarte = this.getCarte().iterator();

        // Valutazione di carte che possano ricorrere per altri giochi a scopa!
        Carta cartaDaCalare = null, cartaCandidata = null;


        while (iteratoreCarte.hasNext()) {
            // Skips isOri() cards and 7s; the first remaining card in getCarte() order is played,
            // so hand order settles ties.
            if ((cartaCandidata = iteratoreCarte.next()).isOri() || cartaCandidata.num == 7)
                cartaCandidata = null;
            else {
                cartaDaCalare = cartaCandidata;
                break;
            }
        }

        if (cartaDaCalare != null) {
            ScopaApplication.log(TAG, "... CASO 1 (primaMossa)");
            return cartaDaCalare;
        } else // Non possiamo permetterci considerazioni, meglio mantenere la totale casualità
            return super.primaMossa(cartePrese);
    }

    @Override
    public Carta secondaMossa(ArrayList<Carta> carteTavolo,
                              ArrayList<Carta> cartePrese) {

        ArrayList<Carta> carteAvversarioPuntata = this.getCarte();
        Iterator<Carta> iteratore = carteAvversarioPuntata.iterator();

        //Valuta una scopa!
        Carta cartaDaCalare = null, cartaCandidata = null;

        while (iteratore.hasNext()) {
            // The first card in hand order whose num equals the table value is played at once.
            if ((cartaCandidata = iteratore.next()).num == sommaCarte(carteTavolo)) {
                cartaDaCalare = cartaCandidata;
                break;
            }
        }

        if (cartaDaCalare != null) {
            ScopaApplication.log(TAG, "... CASO 1 (secondaMossa)");
            return cartaDaCalare;
        }

        // Valutazione della più vantaggiosa partita semi punti!	(CASO 2)
        PresaScopaLiscia presaCandidata, migliorePresa = null;
        for (Iterator<Carta> iteratoreMano = carteAvversarioPuntata.iterator();
             iteratoreMano.hasNext(); ) {
            presaCandidata = null;
            Carta cartaMano = iteratoreMano.next();
            // Only the first entry of each list takes part in the comparison; any other takes for
            // the same card are ignored.
            ArrayList<PresaScopaLiscia> presePossibili = TavoloScopaLiscia.trovaPossibiliPrese(cartaMano, carteTavolo);
            if (presePossibili.size() > 0) {
                if (migliorePresa == null) {
                    presaCandidata = presePossibili.get(0);
                    migliorePresa = presaCandidata;
                    cartaDaCalare = cartaMano;
                } else if (migliorePresa.compareTo(presePossibili.get(0)) > 0) {
                    presaCandidata = presePossibili.get(0);
                    migliorePresa = presaCandidata;
                    cartaDaCalare = cartaMano;
                }
            }
        }

        if (cartaDaCalare != null) {
            ScopaApplication.log(TAG, "... CASO 2 (secondaMossa)");
            return cartaDaCalare;
        }

        // When no card matches the table value and none can take, control reaches
        // AvversarioFacile.secondaMossa, which checks the table value again and otherwise plays a
        // random card.
        if (cartaDaCalare != null) {
            ScopaApplication.log(TAG, "... CASO 3 (secondaMossa)");
            return cartaDaCalare;
        } else // non ci possiamo permettere conclusioni:
            return super.secondaMossa(carteTavolo, cartePrese);
    }
}
