/*
 * Holds one playing card: its numeric value, a suit matched against the SEME constants, and an
 * image. The no-argument form gives value 0, an empty suit and no image.
 */
package it.ixlera.android.scopa;

import android.graphics.drawable.Drawable;

public class Carta {
	public static String TAG = "Carta";

    public static final String SEME_BASTONI = "bastoni";
    public static final String SEME_COPPE = "coppe";
    public static final String SEME_ORI = "ori";
    public static final String SEME_SPADE = "spade";
    
    public int num;
    public String seme;
    public Drawable img;

    public Carta(int num, String seme, Drawable img) {
        this.num = num;
        this.seme = seme;
        this.img = img;
    }
    
    public Carta() {
    	this.num = 0;
        this.seme = "";
        this.img = null;    	
    }
    
    public boolean isOri() {
    	// Calling equals on the constant makes a null seme return false instead of throwing.
    	return SEME_ORI.equals(this.seme);
    }
    
    // per il debug
    @Override
    public String toString() {
    	// For example, value 7 in suit ori prints as "7-ori".
    	return num + "-" + seme;
    }
    
    
}
