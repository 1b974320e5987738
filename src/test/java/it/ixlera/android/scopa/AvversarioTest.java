/*
 * Tests the three levels of computer opponent. One test plays a whole game at each level, chosen
 * through the stored preference, and checks that every card the opponent picks is in its hand. The
 * others give the medium and hard opponents small hands and tables built by hand and check single
 * choices: holding a seven on an empty table, holding a card of the third suit in R.array.semi,
 * and playing the card whose capture is richer.
 */
package it.ixlera.android.scopa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.ixlera.android.scopa.scopaliscia.AvversarioDifficile;
import it.ixlera.android.scopa.scopaliscia.AvversarioFacile;
import it.ixlera.android.scopa.scopaliscia.AvversarioMedio;

/**
 * The computer opponents, made as the app makes them (PREF_TIPO_AVVERSARIO, creaNuovoTavolo) and
 * asked for a card as GestoreTavolo.mossaAvversario asks.
 */
@RunWith(RobolectricTestRunner.class)
public class AvversarioTest {

	/**
	 * The level preference is written through this object's prefs, and creaNuovoTavolo builds the
	 * opponent from it.
	 */
	private final ScopaApplication app = ScopaApplication.getInstance();

	/** What mossaAvversario passes as the second list: every card taken so far. */
	private ArrayList<Carta> cartePrese(Tavolo t) {
		ArrayList<Carta> l = new ArrayList<Carta>();
		// Each capture adds the card that made it, when there is one, then the cards it took; a
		// null capturing card is skipped, not added.
		for (Presa p : t.maniPrese) {
			if (p.cartaGiocatore != null) l.add(p.cartaGiocatore);
			l.addAll(p.cartePrese);
		}
		return l;
	}

	@Test
	public void ogniLivelloGiocaUnaCartaDellaSuaManoPerTuttaLaPartita() {
		// Parallel arrays: the preference string at index i must yield the class at index i, e.g.
		// "Medio" gives AvversarioMedio.
		String[] livelli = { "Facile", "Medio", "Difficile" };
		Class<?>[] classi = { AvversarioFacile.class, AvversarioMedio.class, AvversarioDifficile.class };
		app.tipoPartita = ScopaApplication.GIOCA_VS_ANDROID;
		for (int i = 0; i < livelli.length; i++) {
			app.prefs.edit().putString("PREF_TIPO_AVVERSARIO", livelli[i]).commit();
			Tavolo t = app.creaNuovoTavolo(null);
			assertEquals(classi[i], t.avversario.getClass());
			Avversario avv = (Avversario) t.avversario;
			t.distribuisciCartePrimaMano();
			// Each round the player moves first, always with its first card, then the opponent
			// with the card it chooses; both start a hand with the same count, so they run out
			// together.
			while (avv.numCarte() > 0) {
				for (Giocatore g : new Giocatore[] { t.giocatore, avv }) {
					Carta carta = g.getCarte().get(0);
					if (g == avv) {
						carta = avv.scegliCartaDaGiocare(t.getCarteBanco(), cartePrese(t));
						assertTrue(livelli[i] + " played " + carta, avv.getCarte().contains(carta));
					}
					t.iniziaNuovaMano(g);
					t.mossa(g, carta, -1);
					ArrayList<? extends Presa> prese = t.trovaPossibiliPrese();
					// The first possible capture is taken, if any, so the table does not only
					// grow.
					if (prese.size() > 0) t.effettuaPresa(prese.get(0));
				}
				// A new deal comes only when both hands are empty and cards are left, so the loop
				// ends once the deck and the opponent's hand are both used up.
				if (avv.numCarte() == 0 && !t.isMazzoFinito()) t.distribuisciCarte();
			}
			// the whole deck was played
			assertTrue(t.isMazzoFinito() && t.giocatore.numCarte() == 0);
		}
	}

	@Test
	public void bancoVuotoPortaAllaPrimaMossa() {
		Giocatore g = new Giocatore("G");
		AvversarioMedio avv = new AvversarioMedio("M", null, g);
		Tavolo t = new TavoloScopaLiscia(g, avv, app);
		// Seven and five: with no table cards a seven can take nothing, and the medium level must
		// keep it.
		Carta sette = t.mazzo.getCarta(7, "coppe"), cinque = t.mazzo.getCarta(5, "spade");
		avv.pescaCarta(sette);
		avv.pescaCarta(cinque);
		// on an empty table the medium opponent keeps its seven (secondaMossa would pick at random)
		for (int i = 0; i < 20; i++)
			assertSame(cinque, avv.scegliCartaDaGiocare(t.getCarteBanco(), new ArrayList<Carta>()));
		// with a 7 on the table it sweeps
		t.aggiungiAlBanco(null, t.mazzo.getCarta(7, "spade"));
		// Seven in hand and a seven alone on the table: playing it clears the table.
		assertSame(sette, avv.scegliCartaDaGiocare(t.getCarteBanco(), new ArrayList<Carta>()));
	}

	@Test
	public void medioEDifficileTengonoGliOriDelMazzo() {
		Giocatore g = new Giocatore("G");
		Mazzo mazzo = new Mazzo();
		// the suit string comes from R.array.semi, not from a literal
		String ori = new String(app.res.getStringArray(R.array.semi)[2]);
		Carta cinqueOri = new Carta(5, ori, null), quattro = mazzo.getCarta(4, "spade");
		// Both levels get the same two cards, each asked 20 times so that a random choice would
		// show.
		for (Avversario avv : new Avversario[] { new AvversarioMedio("M", null, g), new AvversarioDifficile("D", null, g) }) {
			avv.pescaCarta(cinqueOri);
			avv.pescaCarta(quattro);
			for (int i = 0; i < 20; i++)
				assertSame(avv.nome, quattro, avv.primaMossa(new ArrayList<Carta>()));
		}
	}

	@Test
	public void medioEDifficilePrendonoLaPresaPiuRicca() {
		Giocatore g = new Giocatore("G");
		Mazzo mazzo = new Mazzo();
		Carta tre = mazzo.getCarta(3, "bastoni"), sette = mazzo.getCarta(7, "coppe");
		ArrayList<Carta> banco = new ArrayList<Carta>();
		banco.add(mazzo.getCarta(7, "ori"));
		banco.add(mazzo.getCarta(3, "coppe"));
		banco.add(mazzo.getCarta(2, "spade"));
		// no sweep (the table sums to 12): the 7 takes the settebello, the 3 only a 3
		for (Avversario avv : new Avversario[] { new AvversarioMedio("M", null, g), new AvversarioDifficile("D", null, g) }) {
			avv.pescaCarta(tre);
			avv.pescaCarta(sette);
			assertSame(avv.nome, sette, avv.scegliCartaDaGiocare(banco, new ArrayList<Carta>()));
		}
	}
}
