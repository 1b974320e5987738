/*
 * Holds app-wide state in a singleton that onCreate sets: resources, context, preferences,
 * database adapter, ad config, match type, scores, billing lists and analytics trackers.
 * getInstance returns null until onCreate has run. creaNuovoTavolo builds the two players from
 * tipoPartita and the preferences, loading computer opponents by reflection through
 * creaAvversario, and getTavolo picks the table variant from the app_code string resource. The
 * class also provides a per-installation id kept in a file and a log helper switched by a debug
 * resource.
 */
package it.ixlera.android.scopa;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import it.ixlera.android.scopa.ads.AdsConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class ScopaApplication extends Application
{
	public enum TrackerName
	{
		APP_TRACKER,
		GLOBAL_TRACKER,
		ECOMMERCE_TRACKER,
	}

	/**
	 * True until onCreate reads R.bool.debug, so log calls made before that point always print.
	 */
	private static boolean DEBUG = true;
	private static ScopaApplication singleton;
	public Context context; public Resources res;

	public AdsConfig adsConfig;

	// CARICO SHARED PREFERENCES
	public SharedPreferences prefs;

	private static final String INSTALLATION = "INSTALLATION";

	public static final int GIOCA_VS_ANDROID=1;
	public static final int GIOCA_VS_1=2;
	public static final int GIOCA_VS_BLUETOOTH=3;
	public static final int GIOCA_VS_INTERNET=4;

	public static final int FREE=1;
	public static final int PAID=2;

	/**
	 * Chooses the branch in creaNuovoTavolo; any value other than the GIOCA_VS constants leaves
	 * both players null.
	 */
	public int tipoPartita = GIOCA_VS_ANDROID;

	public GestoreTavolo controllerTavolo;
	public Tavolo tavolo;

	public int tipoApp=FREE;

	public byte chiIniziaPartita;

	public ScopaDBAdapter db;

	public String FCM_token = "TBD-app"; // utilizzo FCM

	public float speedFactor=1.0f;
	public int tempoDiRagionamentoGiocata=500;
	public int tempoDiVerifica=500;

	public boolean mShowNonPersonalizedAdRequests = false;

	// MIE COSTANTI PREFERENCES
	public static final String PREF_VITTORIE="PREF_VITTORIE";
	public static final String PREF_PAREGGI="PREF_PAREGGI";
	public static final String PREF_SCONFITTE="PREF_SCONFITTE";
	public static final String PREF_LAST_MSG_ID="PREF_LAST_MSG_ID";

	public BillingClient billingClient=null;

	public List<SkuDetails> product1List=new ArrayList<SkuDetails>();
	public List<SkuDetails> product2List=new ArrayList<SkuDetails>();
	public List<SkuDetails> product3List=new ArrayList<SkuDetails>();

	public String myAvaterID="NO AVATAR";

	public boolean isServer=true;

	public int nPartiteGiocate = 0;
	public int vittorieBTgiocatore = 0;
	public int vittorieBTavversario = 0;
	public int vittorieWebgiocatore = 0;
	public int vittorieWebavversario = 0;
	public static String TAG="ScopaApplication";

	public static ScopaApplication getInstance()
	{
		return singleton;
	}

	@Override
	public final void onCreate()
	{
		super.onCreate();
		// Set before the remaining setup so that code run from those steps can already call
		// getInstance.
		singleton = this;

		res=getResources(); // Mi tengo i riferimenti alle risorse
		context=getApplicationContext(); // Mi tengo il riferimento al Context

		// CARICO SHARED PREFERENCES
		prefs=PreferenceManager.getDefaultSharedPreferences(context);

		// Creo l'adapter del database.
		db=new ScopaDBAdapter(context);

		// CARICO LE CONFIGURAZIONI
		adsConfig=new AdsConfig();

		DEBUG=res.getBoolean(R.bool.debug);

		tipoApp=1;

		log(TAG, "Tipo App: "+tipoApp);
	}

	public void setSfondoView(View v)
	{
		// The drawable name comes from the table colour preference, e.g. the default "verde" gives
		// "sfondo_home_verde"; getIdentifier returns 0 when no drawable has that name.
		String s="sfondo_home_";
		String c=prefs.getString("PREF_COL_TAVOLO", "verde");
		s=s+c;
		int res_id=res.getIdentifier(s, "drawable", getPackageName());
		v.setBackgroundResource(res_id);
	}

	public void setSfondoBTView(View v)
	{
		// Same lookup as setSfondoView, with the "sfondo_bt_" prefix.
		String s="sfondo_bt_";
		String c=prefs.getString("PREF_COL_TAVOLO", "verde");
		s=s+c;
		int res_id=res.getIdentifier(s, "drawable", getPackageName());
		v.setBackgroundResource(res_id);
	}

	/**
	 * Funzione che crea l'istanza di un avversario
	 * @param classe nome della classe, relativo al package dell'app
	 * @param nome nome dell'avversario
	 * @param pic immagine dell'avversario
	 * @param allied giocatore passato al costruttore
	 * @return l'avversario, oppure null se non si riesce a crearlo
	 */
	public Giocatore creaAvversario(String classe, String nome, Drawable pic, Giocatore allied)
	{
		String package_name=getApplicationContext().getPackageName();
		Constructor<?> costruttore;

		Giocatore g;
		try
		{
			// classe is appended directly to the package name, so it must start with '.', as in
			// ".AvversarioMedio", and the class needs a public (String, Drawable, Giocatore)
			// constructor; any failure yields null and the cause is discarded.
			Class<?> nuovaClasse = Class.forName(package_name+classe);
			costruttore=nuovaClasse.getConstructor(String.class, Drawable.class, Giocatore.class);
			Object[] args={nome, pic, allied};
			g=(Giocatore)costruttore.newInstance(args);
		}
		catch (Exception e)
		{
			g=null;
		}
		return g;
	}

	public Tavolo creaNuovoTavolo(Giocatore rp)
	{
		log(TAG, "ScopaApplication.creaTavolo()");
		Giocatore g1;
		Giocatore g2;

		g2=null;
		switch (tipoPartita)
		{
			case GIOCA_VS_ANDROID:
			{
				g1=new Giocatore(prefs.getString("PREF_NOME_G1", res.getString(R.string.pref_nome_g1)));

				// Any value other than "Facile" or "Difficile", including the default, gives the
				// medium opponent; the human g1 is passed as the allied argument.
				String tipo_avversario=prefs.getString("PREF_TIPO_AVVERSARIO", "Medio");

				if (tipo_avversario.equals("Facile"))
				{
					g2=creaAvversario(".AvversarioFacile", res.getString(R.string.android_facile),
									  res.getDrawable(R.drawable.android_facile), g1);
				}
				else if (tipo_avversario.equals("Difficile"))
				{
					g2=creaAvversario(".AvversarioDifficile", res.getString(R.string.android_difficile),
									  res.getDrawable(R.drawable.android_difficile), g1);
				}
				else // Medio
				{
					g2=creaAvversario(".AvversarioMedio", res.getString(R.string.android_medio),
									  res.getDrawable(R.drawable.android_medio), g1);
				}

				break;
			}

			case GIOCA_VS_1:
			{

				g1=new Giocatore(prefs.getString("PREF_NOME_G1", res.getString(R.string.pref_nome_g1)));
				g2=new Giocatore(prefs.getString("PREF_NOME_G2", res.getString(R.string.pref_nome_g2)));
				break;
			}

			case GIOCA_VS_BLUETOOTH:
			{
				g1=new Giocatore(prefs.getString("PREF_NOME_G1", res.getString(R.string.pref_nome_g1)));
				// Bluetooth and internet play use the passed remote player as g2 after resetting
				// it, so rp must not be null in these two branches.
				g2=rp;
				rp.reset();
				break;
			}

			case GIOCA_VS_INTERNET:
			{
				g1=new Giocatore(prefs.getString("PREF_NOME_G1", res.getString(R.string.pref_nome_g1)));
				g2=rp;
				rp.reset();
				break;
			}

			default:
			{
				g1=null;
				g2=null;
				break;
			}
		}

		// When app_code matches no variant, getTavolo returns null and tavolo becomes null too.
		tavolo=getTavolo(g1, g2);
		return tavolo;
	}

	public Tavolo getTavolo(Giocatore g1, Giocatore g2)
	{
		// The variant is fixed per build by the app_code resource: "L", "A" or "15".
		if (isAppScopaLiscia())
			return new TavoloScopaLiscia(g1, g2, this);
		else if (isAppScopaAssi())
			return new TavoloScopaAssi(g1, g2, this);
		else if (isAppScopa15())
			return new TavoloScopa15(g1, g2, this);
		else
			return null;
	}

	public boolean isAppScopaLiscia()
	{
		return "L".equals(res.getString(R.string.app_code));
	}

	public boolean isAppScopaAssi()
	{
		return "A".equals(res.getString(R.string.app_code));
	}

	public boolean isAppScopa15()
	{
		return "15".equals(res.getString(R.string.app_code));
	}

	public static void log(String TAG, String msg)
	{
		if (DEBUG)
			Log.v(TAG, msg);
	}

	private static String sID=null;

	public synchronized static String id(Context context)
	{
		// The first call creates the file with a random UUID if needed and caches its text in sID,
		// so the id stays the same across launches; the method is synchronized so two first calls
		// cannot both write, and I/O errors are rethrown unchecked.
		if (sID== null)
		{
			File installation=new File(context.getFilesDir(), INSTALLATION);
			try
			{
				if (!installation.exists()) writeInstallationFile(installation);
				sID=readInstallationFile(installation);
			}
			catch (Exception e)
			{
				throw new RuntimeException(e);
			}
		}
		return sID;
	}

	private static String readInstallationFile(File installation) throws IOException
	{
		RandomAccessFile f=new RandomAccessFile(installation, "r");
		// Reads the whole file as one string; the file holds only the UUID text that
		// writeInstallationFile writes, using the default charset both ways.
		byte[] bytes=new byte[(int)f.length()];
		f.readFully(bytes);
		f.close();
		return new String(bytes);
	}

	private static void writeInstallationFile(File installation) throws IOException
	{
		FileOutputStream out=new FileOutputStream(installation);
		try
		{
			String id=UUID.randomUUID().toString();
			out.write(id.getBytes());
		}
		finally
		{
			out.close();
		}
	}

	HashMap<TrackerName, Tracker> mTrackers=new HashMap<TrackerName, Tracker>();

	synchronized Tracker getTracker(TrackerName trackerName)
	{
		// Each tracker name gets its own tracker on first request, all built from the same
		// R.xml.app_tracker configuration; later calls return the cached instance.
		if (!mTrackers.containsKey(trackerName))
		{
			GoogleAnalytics analytics=GoogleAnalytics.getInstance(this);
			Tracker t=analytics.newTracker(R.xml.app_tracker);
			mTrackers.put(trackerName, t);
		}
		return mTrackers.get(trackerName);
	}
}
