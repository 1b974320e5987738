/*
 * Builds the full deck once from the suit names and the chosen card image set, then deals from a
 * shuffled copy. The constructor puts ten cards per suit into mazzoOriginale. mischia must run
 * before pesca or aggiungiInFondo, since it creates mazzoPerPartita, while size and hasCarte
 * report zero until then. getCarta searches the unshuffled deck and returns the very Carta objects
 * the dealt copy holds.
 */
package it.ixlera.android.scopa;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Mazzo {
	
    public static String TAG = "Mazzo";

    /**
     * Null until the first mischia call, then a synchronized list.
     */
    List<Carta> mazzoPerPartita;
    
    ArrayList<Carta> mazzoOriginale = new ArrayList<Carta>();

    public Mazzo() {
    	ScopaApplication app = ScopaApplication.getInstance();
        String semi[] = app.res.getStringArray(R.array.semi); 

        // The preference picks the image set prefix, "bg" when unset.
        String tipoMazzo = app.prefs.getString("PREF_MAZZO", "bg");
        
        for (int i = 0; i < semi.length; i++) {
            for (int j = 1; j <= 10; j++) {
            	// nome della drawable: <mazzo>_<seme>_<numero a due cifre>
            	String nomeImgCarta = tipoMazzo + "_" + semi[i] + "_";
            	
                if (j < 10) {
                    nomeImgCarta += "0";
                }
                nomeImgCarta += j;
                // Example: prefix bg, suit s and number 7 give the name bg_s_07, while 10 gives
                // bg_s_10 with no padding.
                int idImgCarta = app.res.getIdentifier(nomeImgCarta, "drawable", app.getPackageName());
                Carta c = new Carta(j, semi[i], app.res.getDrawable(idImgCarta));
                
                mazzoOriginale.add(c);
            }
        }
    }

    public void mischia() {
    	// The clone is shallow, so both lists share the same Carta objects; each call starts again
    	// from the full deck and discards what was left of the previous one.
    	mazzoPerPartita = Collections.synchronizedList ((ArrayList<Carta>) mazzoOriginale.clone());
    	// The lock spans all shuffles because a synchronized list does not make a sequence of
    	// operations atomic.
    	synchronized (mazzoPerPartita) {
	    	for (int i=0; i<100; ++i) {
				Collections.shuffle(mazzoPerPartita);
			}
    	}
    }

    public Carta pesca() {
        // Draws from the head; throws IndexOutOfBoundsException when empty and
        // NullPointerException before mischia, so callers should check hasCarte first.
        return mazzoPerPartita.remove(0);
    }

    public void aggiungiInFondo(Carta c) {
        // Appends at the tail, the end opposite to where pesca draws.
        mazzoPerPartita.add(c);
    }

    public int size() {
    	if(mazzoPerPartita != null){
    		return mazzoPerPartita.size();
    	}else{
    		return 0;
    	}
    }
    
    public boolean hasCarte() {
    	if(size() > 0){
    		return true;
    	}else{
    		return false;
    	}        
    }
    
    public Carta getCarta(int num, String seme){
    	ScopaApplication.log(TAG, "getCarta() - " + num + " " + seme);
    	for(Carta carta:mazzoOriginale){
    		// Matches number and exact seme string; returns null when no card in the original deck
    		// matches.
    		if(carta.num == num && carta.seme.equals(seme)){
    			return carta;
    		}
    	}
    	
    	return null;
    }
	
    private String dump(List<Carta> mazzoDaDumpare, boolean stampaDettagli) {
        String s = "N. carte: " + mazzoDaDumpare.size() + "\n";
        if (stampaDettagli) {
            for (Carta c : mazzoDaDumpare) {
                s += c + "\n";
            }
        }
        return s;
    }

    public String dumpMazzoOriginale(boolean stampaDettagli) {
        return dump(mazzoOriginale, stampaDettagli);
    }

    public String dumpMazzoPerPartita(boolean stampaDettagli) {
        return dump(mazzoPerPartita, stampaDettagli);
    }	
	
}
