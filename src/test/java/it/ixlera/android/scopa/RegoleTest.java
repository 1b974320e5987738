/*
 * Tests dealing, capture rules and scopa detection on real Tavolo and Mazzo objects. The vs-1 mode
 * is set on the application before each test, so every table comes from that mode. The static
 * trovaPossibiliPrese methods get a table list built by banco, with the played card placed after
 * the table cards. Their captures are compared as sets, so order inside one capture is ignored.
 * The order of the captures in the list is asserted where a variant ranks them.
 */
package it.ixlera.android.scopa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Dealing, the capture rules of each variant and scopa detection, through Tavolo and the static
 * trovaPossibiliPrese of TavoloScopaLiscia, TavoloScopaAssi and TavoloScopa15.
 */
@RunWith(RobolectricTestRunner.class)
public class RegoleTest {

	private ScopaApplication app;
	private Mazzo mazzo;

	@Before
	public void setUp() {
		app = ScopaApplication.getInstance();
		// The application object is shared across tests, so the mode is reset before any table is
		// created, whatever an earlier test left.
		app.tipoPartita = ScopaApplication.GIOCA_VS_1;
		mazzo = new Mazzo();
	}

	private Carta c(int num, String seme) {
		return mazzo.getCarta(num, seme);
	}

	/** The table as Tavolo keeps it: POSIZIONI_BANCO slots, null where empty, the played card on it. */
	private ArrayList<Carta> banco(Carta... carte) {
		// Slots past the given cards are null, and cards beyond POSIZIONI_BANCO are dropped.
		ArrayList<Carta> b = new ArrayList<Carta>();
		for (int i = 0; i < Tavolo.POSIZIONI_BANCO; i++)
			b.add(i < carte.length ? carte[i] : null);
		return b;
	}

	private Set<Carta> prese(Presa p) {
		return new HashSet<Carta>(p.cartePrese);
	}

	private Set<Carta> set(Carta... carte) {
		return new HashSet<Carta>(Arrays.asList(carte));
	}

	@Test
	public void distribuzioneTreTreQuattroConAlPiuTreDieciSulBanco() {
		Tavolo t = app.creaNuovoTavolo(null);
		// six cards for the hands, then the four tens on top of what goes to the table
		t.mazzo = new Mazzo() {
			@Override
			public void mischia() {
				ArrayList<Carta> dieci = new ArrayList<Carta>(), altre = new ArrayList<Carta>();
				for (Carta c : mazzoOriginale)
					(c.num == 10 ? dieci : altre).add(c);
				ArrayList<Carta> l = new ArrayList<Carta>(altre.subList(0, 6));
				l.addAll(dieci);
				l.addAll(altre.subList(6, altre.size()));
				mazzoPerPartita = Collections.synchronizedList(l);
			}
		};
		t.distribuisciCartePrimaMano();
		assertEquals(3, t.giocatore.numCarte());
		assertEquals(3, t.avversario.numCarte());
		assertEquals(4, t.numCarteSulTavolo());
		// 40 cards minus 6 in the hands and 4 on the table leaves 30.
		assertEquals(30, t.mazzo.size());
		int dieci = 0;
		// An identity set, so reaching 40 shows every card object sits in exactly one place, with
		// none lost or duplicated, however Carta defines equals.
		Set<Carta> tutte = Collections.newSetFromMap(new IdentityHashMap<Carta, Boolean>());
		for (Carta c : t.getCarteBanco())
			if (c != null) {
				tutte.add(c);
				if (c.num == 10) dieci++;
			}
		// Only three tens stay on the table while it still holds four cards, so one ten was
		// swapped for another card from the deck.
		assertEquals(3, dieci);
		// the fourth ten went back to the bottom of the deck
		assertEquals(10, t.mazzo.mazzoPerPartita.get(29).num);
		tutte.addAll(t.giocatore.getCarte());
		tutte.addAll(t.avversario.getCarte());
		tutte.addAll(t.mazzo.mazzoPerPartita);
		assertEquals(40, tutte.size());

		// the next hands: three cards each
		for (Giocatore g : new Giocatore[] { t.giocatore, t.avversario })
			for (Carta c : g.getCarte())
				g.giocaCarta(c, -1);
		t.distribuisciCarte();
		assertEquals(3, t.giocatore.numCarte());
		assertEquals(3, t.avversario.numCarte());
		assertEquals(24, t.mazzo.size());
	}

	@Test
	public void lisciaPrendeLaCartaSingolaPrimaDelleSomme() {
		Carta sette = c(7, Carta.SEME_ORI);
		// a 7 on the table: only that, not 3 + 4
		List<PresaScopaLiscia> prese = TavoloScopaLiscia.trovaPossibiliPrese(sette,
				banco(c(7, "coppe"), c(3, "spade"), c(4, "bastoni"), sette));
		// The played 7 is in the last slot but is never part of the capture.
		assertEquals(1, prese.size());
		assertEquals(set(c(7, "coppe")), prese(prese.get(0)));
		assertFalse(prese.get(0).isScopa);
		// no 7: every sum, the richest first (the 4 is ori)
		prese = TavoloScopaLiscia.trovaPossibiliPrese(sette,
				banco(c(3, "spade"), c(4, "ori"), c(2, "coppe"), c(5, "bastoni"), c(6, "coppe"), sette));
		// 3+4 and 2+5 make seven, while the 6 finds no partner; the pair holding the 4 of ori is
		// ranked first.
		assertEquals(2, prese.size());
		assertEquals(set(c(3, "spade"), c(4, "ori")), prese(prese.get(0)));
		assertEquals(set(c(2, "coppe"), c(5, "bastoni")), prese(prese.get(1)));
	}

	@Test
	public void assiLAssoPrendeTutto() {
		Carta asso = c(1, "ori");
		// no ace on the table: the ace takes every card, and that is no scopa
		List<PresaScopaAssi> prese = TavoloScopaAssi.trovaPossibiliPrese(asso,
				banco(c(5, "spade"), c(6, "coppe"), c(9, "bastoni"), asso));
		assertEquals(1, prese.size());
		assertEquals(set(c(5, "spade"), c(6, "coppe"), c(9, "bastoni")), prese(prese.get(0)));
		assertFalse(prese.get(0).isScopa);
		// an ace on the table: the single card first
		prese = TavoloScopaAssi.trovaPossibiliPrese(asso, banco(c(1, "coppe"), c(6, "coppe"), asso));
		assertEquals(1, prese.size());
		assertEquals(set(c(1, "coppe")), prese(prese.get(0)));
		assertFalse(prese.get(0).isScopa);
		// the last card on the table is an ace: scopa
		prese = TavoloScopaAssi.trovaPossibiliPrese(asso, banco(c(1, "coppe"), asso));
		assertTrue(prese.get(0).isScopa);
		// other cards take by sum, clearing the table is scopa
		Carta sette = c(7, "spade");
		// The 3 and 4 are the only other cards, so the sum capture leaves the table empty.
		prese = TavoloScopaAssi.trovaPossibiliPrese(sette, banco(c(3, "coppe"), c(4, "bastoni"), sette));
		assertEquals(1, prese.size());
		assertEquals(set(c(3, "coppe"), c(4, "bastoni")), prese(prese.get(0)));
		assertTrue(prese.get(0).isScopa);
	}

	@Test
	public void quindiciPrendeLeCarteCheFannoQuindici() {
		Carta sette = c(7, "ori");
		// 7 + 8 and 7 + 5 + 3; the 10 stays
		List<PresaScopa15> prese = TavoloScopa15.trovaPossibiliPrese(sette,
				banco(c(8, "spade"), c(5, "coppe"), c(3, "bastoni"), c(10, "coppe"), sette));
		assertEquals(2, prese.size());
		// 7+5+3 and 7+8 make fifteen, and the 10 can't reach it with the 7; the capture with more
		// cards is listed first.
		assertEquals(set(c(5, "coppe"), c(3, "bastoni")), prese(prese.get(0)));
		assertEquals(set(c(8, "spade")), prese(prese.get(1)));
		assertFalse(prese.get(0).isScopa || prese.get(1).isScopa);
		prese = TavoloScopa15.trovaPossibiliPrese(sette, banco(c(8, "spade"), sette));
		assertEquals(1, prese.size());
		// Only the 8 lies beside the played 7, so the capture clears the table.
		assertTrue(prese.get(0).isScopa);
	}

	@Test
	public void scopaSulTavoloSvuotaIlBancoEContaPerChiLaFa() {
		Tavolo t = app.creaNuovoTavolo(null);
		t.aggiungiAlBanco(null, c(3, "spade"));
		t.aggiungiAlBanco(null, c(4, "coppe"));
		Carta sette = c(7, "ori");
		t.giocatore.pescaCarta(sette);
		t.iniziaNuovaMano(t.giocatore);
		// After the move, trovaPossibiliPrese works on the played card; 3+4 is the only way to
		// make seven and it takes everything, so it is a scopa.
		t.mossa(t.giocatore, sette, 0);
		List<? extends Presa> prese = t.trovaPossibiliPrese();
		assertEquals(1, prese.size());
		assertTrue(prese.get(0).isScopa);
		t.effettuaPresa(prese.get(0));
		assertEquals(0, t.numCarteSulTavolo());
		assertEquals(1, t.giocatore.punteggio.nScope);
		Punteggio p = t.giocatore.calcolaPunteggio();
		assertEquals(1, p.nScope);
		// Three cards: the 3 and 4 taken plus the played 7.
		assertEquals(3, p.nCarte);
	}
}
