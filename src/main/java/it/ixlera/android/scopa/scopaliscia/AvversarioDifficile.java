/*
 * Hardest opponent, built on AvversarioMedio, with extra heuristics that each run with a 70%
 * chance before it hands over to the medium logic. The first move may prefer a card that is not
 * isOri() and whose num the human player does not hold, then a card whose num appears in
 * cartePrese. The second move plays a card equal to sommaCarte of the table, then the best first
 * take, and then possibly a card chosen so the player holds nothing equal to its num plus the
 * table sum.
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
import java.util.Random;

public class AvversarioDifficile extends AvversarioMedio {

    public static String TAG = "AvversarioDifficile";
    /**
     * Each nextFloat() < 0.7F test passes about 70% of the time, independently of the others, so
     * the same position can lead to different moves.
     */
    private Random randomGenerator = new Random();

    public AvversarioDifficile(String nome, Drawable immagine, Giocatore giocatore) {
        super(nome, immagine, giocatore);
    }

    @Override
    public Carta primaMossa(ArrayList<Carta> cartePrese) {

        ArrayList<Carta> carteAvversarioPuntata = this.getCarte();
        // Reading the opponent's hand, through the inherited giocatore, is what lets CASO 1 here
        // and CASO 3 below avoid values the player could answer.
        ArrayList<Carta> carteGiocatorePuntata = giocatore.getCarte();

        Carta cartaDaCalare = null, cartaCandidata;

        // Valutazione di carte che possano ricorrere per altri giochi a scopa!	(CASO 1)
        if (randomGenerator.nextFloat() < 0.7F) {
            // A candidate is rejected if any card in the player's hand has the same num, or if it
            // isOri(). With a hand of 4 and 6 against a player holding 6 and 2, the 4 is played.
            for (Iterator<Carta> iteratoriCarteAvv = carteAvversarioPuntata.iterator(); iteratoriCarteAvv.hasNext(); ) {
                cartaCandidata = iteratoriCarteAvv.next();
                boolean scartabile = true;
                for (Carta cartaGiocatore : carteGiocatorePuntata)
                    if (cartaCandidata.num == cartaGiocatore.num) scartabile = false;
                if (scartabile)
                    if (!cartaCandidata.isOri()) {
                        cartaDaCalare = cartaCandidata;
                        break;
                    }
            }
        }
        if (cartaDaCalare != null) {
            ScopaApplication.log(TAG, "... CASO 1 (primaMossa)");
            return cartaDaCalare; // Non è neanche il caso di verificare altri!
        }

        // Così al 70% (CASO 2)
        if (randomGenerator.nextFloat() < 0.7F) {

            cartaCandidata = null;

            // Every matching card overwrites cartaCandidata, so the last card in hand order with
            // at least one equal num in cartePrese wins, not the one with most matches. With a
            // hand of 3 and 5 and cartePrese holding both values, the 5 is chosen.
            for (Iterator<Carta> iteratoreMano = carteAvversarioPuntata.iterator();
                 iteratoreMano.hasNext(); ) {

                int contaMunizioni = 0;

                Carta cartaValutata = iteratoreMano.next();

                // Verifica se la carta in mano ha un valore simile a una carta sul tavolo
                for (Iterator<Carta> iteratorePrese = cartePrese.iterator();
                     iteratorePrese.hasNext(); ) {

                    Carta cartaVicina = iteratorePrese.next();

                    if (cartaValutata.num == cartaVicina.num) contaMunizioni++;
                }

                // Fornisce la garanzia che se ci siano munizioni ritorni una carta interessante
                if (contaMunizioni > 0) cartaCandidata = cartaValutata;

            }

            // When the draw fails this line is skipped, and cartaDaCalare is still null from CASO
            // 1.
            cartaDaCalare = cartaCandidata;

        }

        // Falls back to AvversarioMedio.primaMossa when both draws fail or find no card.
        if (cartaDaCalare != null) {
            ScopaApplication.log(TAG, "... CASO 2 (primaMossa)");
            return cartaDaCalare;
        } else
            return super.primaMossa(cartePrese); // Vale la valutazione del caso medio
    }

    @Override
    public Carta secondaMossa(ArrayList<Carta> carteTavolo,
                              ArrayList<Carta> cartePrese) {

        ArrayList<Carta> carteAvversarioPuntata = this.getCarte();
        ArrayList<Carta> carteGiocatorePuntata = giocatore.getCarte();

        //Valuta una scopa!!																(CASO 1)
        Iterator<Carta> iteratore;

        Carta cartaDaCalare = null, cartaCandidata;

        for (iteratore = carteAvversarioPuntata.iterator(); iteratore.hasNext(); ) {

            cartaCandidata = null;

            // There is no randomness here: a card equal to the table value is always played if the
            // hand has one.
            if ((cartaCandidata = iteratore.next()).num == sommaCarte(carteTavolo)) {
                cartaDaCalare = cartaCandidata;
                break;
            }

        }

        if (cartaDaCalare != null) {
            ScopaApplication.log(TAG, "... CASO 1 (secondaMossa)");
            return cartaDaCalare;
        }

        // Valutazione della più vantaggiosa partita semi punti!						(CASO 2)
        PresaScopaLiscia presaCandidata, migliorePresa = null;

        for (Iterator<Carta> iteratoreMano = carteAvversarioPuntata.iterator();
             iteratoreMano.hasNext(); ) {

            presaCandidata = null;

            Carta cartaMano = iteratoreMano.next();

            ArrayList<PresaScopaLiscia> presePossibili = TavoloScopaLiscia.trovaPossibiliPrese(cartaMano, carteTavolo);

            // Only the first take listed for each card is compared; a later card replaces the best
            // so far when migliorePresa.compareTo returns a positive value.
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

        // Valutazione per creare scope difficili da far ripescare      (CASO 3)

        cartaCandidata = null;

        // Reached only when trovaPossibiliPrese returned an empty list for every card in hand.
        if (randomGenerator.nextFloat() < 0.7F) {
            for (Iterator<Carta> iteratoreTerzo = carteAvversarioPuntata.iterator();
                 iteratoreTerzo.hasNext(); ) {

                cartaCandidata = iteratoreTerzo.next();
                boolean scartabile = true;

                // Scarta le carte che lascerebbero al giocatore una presa pari alla somma del tavolo
                for (Carta cartaGiocatore : carteGiocatorePuntata)
                    if (cartaGiocatore.num == (cartaCandidata.num + sommaCarte(carteTavolo)))
                        scartabile = false;
                // The break keeps cartaCandidata set, and each rejected card is reset to null. If
                // sommaCarte gives 4 and the player holds a 7, a 3 is rejected and a 5 that is not
                // isOri() is kept.
                if (scartabile) if (!cartaCandidata.isOri()) break;
                cartaCandidata = null;
            }
        }

        // Null when the draw failed or every card was rejected. The medium logic then repeats the
        // scopa and take checks before its random fallback.
        cartaDaCalare = cartaCandidata;

        if (cartaDaCalare != null) {
            ScopaApplication.log(TAG, "... CASO 3 (secondaMossa)");
            return cartaDaCalare;
        } else // non ci possiamo permettere conclusioni:
            return super.secondaMossa(carteTavolo, cartePrese); // Vale la valutazione del caso medio
    }
}
