package it.ixlera.android.scopa.ads;

import java.util.HashMap;
import java.util.Map;

/**
 * Ad slot ids grouped by hundreds: 1xx are template banners, 2xx are table banners per difficulty,
 * and 3xx are end-of-game shares per difficulty.
 */
public class AdsConfig {

    /* Id pareati al template */

    public static final int MANAGEWEB_BANNER = 100;
    public static final int VSANDROID_BANNER = 101;

    /* Id pareati all'ambiente di gioco */
    // livello facile, medio e difficile
    public static final int TAVOLO_FAC_BANNER = 200;
    public static final int TAVOLO_MED_BANNER = 201;
    public static final int TAVOLO_DIF_BANNER = 202;
    public static final int TAVOLO_WEB_BANNER = 203;

    /* Id pareati alle percentuali di comparsa degli interstitial, sponsor e annunci donazione */
    //livello facile medio e difficile
    public static final int FINE_FAC_INTERST = 300;
    public static final int FINE_MED_INTERST = 301;
    public static final int FINE_DIF_INTERST = 302;
    public static final int FINE_WEB_INTERST = 303;

    public static final int FINE_FAC_SPONSOR = 304;
    public static final int FINE_MED_SPONSOR = 305;
    public static final int FINE_DIF_SPONSOR = 306;
    public static final int FINE_WEB_SPONSOR = 307;

    public static final int FINE_FAC_DONAZ = 308;
    public static final int FINE_MED_DONAZ = 309;
    public static final int FINE_DIF_DONAZ = 310;
    public static final int FINE_WEB_DONAZ = 311;

    /**
     * Each id maps to a share from 0 to 1, so 0.7f means 70%. Every id declared above has an entry
     * here. A new id needs its own put, or get returns null for it.
     */
    public Map<Integer, Float> hashAdsPercentage = new HashMap<Integer, Float>() {{
        // Parti percentuali uguali per tutte le versioni
        put(MANAGEWEB_BANNER, 1f);
        put(VSANDROID_BANNER, 1f);
        // Parti percentuali mutanti tra le versioni

        // versione facile
        put(TAVOLO_FAC_BANNER, 0f);
        put(FINE_FAC_INTERST, 0f); // Interstitial ricorrente
        put(FINE_FAC_SPONSOR, 1f); // Sponsor card
        put(FINE_FAC_DONAZ, 0f); // Donazione

        // versione media
        put(TAVOLO_MED_BANNER, 0.7f);
        put(FINE_MED_INTERST, 0.7f);
        put(FINE_MED_SPONSOR, 0.3f);
        put(FINE_MED_DONAZ, 0f);

        // versione difficile
        put(TAVOLO_DIF_BANNER, 1f);
        put(FINE_DIF_INTERST, 0.7f);
        put(FINE_DIF_SPONSOR, 0.3f);
        put(FINE_DIF_DONAZ, 0f);

        // versione web
        put(TAVOLO_WEB_BANNER, 1f);
        put(FINE_WEB_INTERST, 0.7f);
        put(FINE_WEB_SPONSOR, 0.3f);
        put(FINE_WEB_DONAZ, 0f);
    }};

}
