/*
 * Checks end-of-game scoring on hand-built captures. Each test splits the forty cards of one Mazzo
 * between two Giocatore objects through Presa captures and scores each side with calcolaPunteggio.
 * confronta then feeds each Punteggio the other's primiera value and the maratona flag. Points are
 * read only after that.
 */
package it.ixlera.android.scopa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Scoring at the end of a game, as GestoreTavolo.verificaPunti does it: calcolaPunteggio of each
 * side, then setPrimiera against the other's value, then setMaratona.
 */
@RunWith(RobolectricTestRunner.class)
public class PunteggioTest {

	/**
	 * One deck supplies every card, so captures hold that deck's own Carta objects.
	 */
	private final Mazzo mazzo = new Mazzo();

	private ArrayList<Carta> carte(String seme, int... numeri) {
		ArrayList<Carta> l = new ArrayList<Carta>();
		for (int n : numeri)
			l.add(mazzo.getCarta(n, seme));
		return l;
	}

	/**
	 * Both sides must already be scored, since each side's setPrimiera takes the other's
	 * getValPrimiera.
	 */
	private void confronta(Punteggio a, Punteggio b, boolean maratona) {
		a.setPrimiera(b.getValPrimiera());
		b.setPrimiera(a.getValPrimiera());
		a.setMaratona(maratona);
		b.setMaratona(maratona);
	}

	@Test
	public void carteOriSettebelloPrimieraScopeMaratona() {
		Giocatore a = new Giocatore("A"), b = new Giocatore("B");
		// A: ori 1-7, every bastoni, coppe 1-3, the ace of spade (21 cards); one capture is a scopa
		ArrayList<Carta> resto = carte("ori", 1, 2, 3, 4, 5, 6);
		resto.addAll(carte("bastoni", 1, 2, 3, 4, 5, 6, 8, 9, 10));
		resto.addAll(carte("coppe", 1, 2, 3));
		resto.addAll(carte("spade", 1));
		// The trailing true on this capture is what the single scopa counted below rests on; the 7
		// of ori here is the settebello.
		a.prendiMano(new Presa(mazzo.getCarta(7, "ori"), carte("bastoni", 7), new ArrayList<Carta>(), true));
		a.prendiMano(new Presa(null, resto));
		// B: the other 19, no bastoni
		ArrayList<Carta> altre = carte("ori", 8, 9, 10);
		altre.addAll(carte("coppe", 4, 5, 6, 7, 8, 9, 10));
		altre.addAll(carte("spade", 2, 3, 4, 5, 6, 7, 8, 9, 10));
		b.prendiMano(new Presa(null, altre));

		Punteggio pa = a.calcolaPunteggio(), pb = b.calcolaPunteggio();
		confronta(pa, pb, true);
		assertEquals(21, pa.nCarte);
		assertEquals(7, pa.nOri);
		assertTrue(pa.hasSettebello);
		assertEquals(1, pa.nScope);
		assertEquals(73, pa.getValPrimiera());
		assertTrue(pa.hasPrimiera);
		assertEquals(7, pa.maratona);
		// One point each for most cards (21 against 19), most ori, the settebello, primiera and
		// the one scopa, plus the 7 of maratona.
		assertEquals(1 + 1 + 1 + 1 + 1 + 7, pa.getPunti());
		assertEquals(19, pb.nCarte);
		assertEquals(0, pb.getPunti());

		// without the maratona (scopa liscia)
		pa = a.calcolaPunteggio();
		// calcolaPunteggio gives fresh Punteggio objects, so the earlier maratona setting does not
		// carry over and the total drops from 12 to 5.
		confronta(pa, b.calcolaPunteggio(), false);
		assertEquals(0, pa.maratona);
		assertEquals(5, pa.getPunti());
	}

	@Test
	public void primieraConUnSemeMancanteNonSiVince() {
		Giocatore a = new Giocatore("A"), b = new Giocatore("B");
		// A: the four fives (15 each); B: three sevens (21 each) but no ori
		ArrayList<Carta> cinque = carte("bastoni", 5);
		cinque.addAll(carte("coppe", 5));
		cinque.addAll(carte("ori", 5));
		cinque.addAll(carte("spade", 5));
		a.prendiMano(new Presa(null, cinque));
		ArrayList<Carta> sette = carte("bastoni", 7);
		sette.addAll(carte("coppe", 7));
		sette.addAll(carte("spade", 7));
		b.prendiMano(new Presa(null, sette));

		Punteggio pa = a.calcolaPunteggio(), pb = b.calcolaPunteggio();
		confronta(pa, pb, false);
		assertEquals(59, pa.getValPrimiera());
		// The side with no ori gets a primiera value of -1, and so no primiera, even though its
		// sevens are worth more than the fives.
		assertEquals(-1, pb.getValPrimiera());
		assertTrue(pa.hasPrimiera);
		assertFalse(pb.hasPrimiera);
	}
}
