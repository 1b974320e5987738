/*
 * Holds one player's round state: a three-slot hand, the cards played, the captures taken and the
 * running score. Drawn cards fill the first empty slot. Playing a card records it and empties its
 * slot, chosen either by position or by identity. Captures are stored, and each one updates the
 * score. calcolaPunteggio rebuilds the score from every capture. reset clears all of this for a
 * new game.
 */
package it.ixlera.android.scopa;

import java.util.ArrayList;

public class Giocatore {
	public static String TAG = "Giocatore";
	public String nome;
	public String mCountryCode;
	/**
	 * Fixed three slots, where null marks an empty slot.
	 */
	private Carta[] carteInMano;
	private ArrayList<Carta> carteGiocate;
	private ArrayList<Presa> maniPrese;
	public Punteggio punteggio;
	/**
	 * A loop counter kept as a field and reused by every method that scans the hand.
	 */
	private int index;
	int tempo;

	public Giocatore(final String argName) {
		nome = argName;
		reset();
	}

	public void reset() {
		tempo = 0;
		punteggio = new Punteggio();
		carteInMano = new Carta[3];
		for (index = 0; index < 3; index++)
			carteInMano[index] = null;
		maniPrese = new ArrayList<Presa>();
		carteGiocate = new ArrayList<Carta>();
	}

	/**
	 * Stores the card in the lowest empty slot. When all three slots are filled, the card is not
	 * kept.
	 */
	public synchronized void pescaCarta(final Carta c) {
		for (index = 0; index < 3; index++) {
			if (carteInMano[index] == null) {
				carteInMano[index] = c;
				break;
			}
		}
	}

	/**
	 * Replaces the running score with one computed from all captures.
	 */
	public Punteggio calcolaPunteggio() {
		punteggio = new Punteggio(maniPrese);

        return punteggio;
	}

	public void giocaCarta(final Carta carta, final int posizione) {
		// The card is recorded as played before the slot is cleared, whatever the position.
		carteGiocate.add(carta);
		// A position outside 0..2, such as -1, means "find the card": the slot holding that same
		// object reference (==) is cleared.
		if (posizione < 0 || posizione >= 3) {
			for (index = 0; index < 3; index++) {
				if (carteInMano[index] == carta) {
					carteInMano[index] = null;
					break;
				}
			}
		} else {
			carteInMano[posizione] = null;
		}
	}

	public void prendiMano(final Presa manoDaPrendere) {
		maniPrese.add(manoDaPrendere);
		// Keeps the running score current after each capture, without a full recompute.
		punteggio.ricalcolaScope(manoDaPrendere);
	}

	public ArrayList<Presa> getManiPrese() {
		return maniPrese;
	}

	public Carta getCarta(final int argIndex) {
		// Any index of 3 or more returns null. A negative index throws
		// ArrayIndexOutOfBoundsException.
		if (argIndex < 3) {
			return carteInMano[argIndex];
		} else {
			return null;
		}
	}

	public Carta getUltimaCartaGiocata() {
		final int s = carteGiocate.size();
		if (s > 0) {
			return carteGiocate.get(s - 1);
		} else {
			return null;
		}
	}

	public int numCarte() {
		int c = 0;
		for (index = 0; index < 3; index++)
			if (carteInMano[index] != null)
				c++;
		return c;
	}

	public ArrayList<Carta> getCarte() {
		final ArrayList<Carta> l = new ArrayList<Carta>();
		for (index = 0; index < 3; index++)
			if (carteInMano[index] != null)
				l.add(carteInMano[index]);
		return l;
	}

	public String dumpNomePunti() {
		return "Giocatore: " + nome + " (P=" + punteggio + ")\n";
	}

	public String dumpManiPrese() {
		String dump = "Giocatore: " + nome + " \n";
		for (Presa myPresa : maniPrese) {
			dump += myPresa.dumpGiocataEPrese() + "\n";
		}
		return dump;
	}

	public String dumpNomePuntiCarte() {
		String dump = "Giocatore: " + nome + " (P=" + punteggio + ")\n";
		dump = dump + "Carte: ";
		for (index = 0; index < 3; index++)
			dump = dump + carteInMano[index] + ", ";
		dump = dump + "\n";
		return dump;
	}

	public void send(int what, String command) {
		return;
	}
}
