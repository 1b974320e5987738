/*
 * Talks to the game server over HTTP for login data, rankings, match start and end, interruptions,
 * logout, ads settings and avatar. The constructor fixes the device's identity once: the id,
 * player name, Bluetooth name and country code. It also starts a background check of network type
 * whose flags later feed the login parameters. Each send or get method builds its POST fields on
 * the caller's thread and hands them to a short-lived worker thread. That worker calls
 * executeHttpPost or executeHttpGet on one shared thread-safe client. The shared idPartita is set
 * by the match-start worker and zeroed by the end, interruption and logout workers, so it must be
 * read before those workers run.
 */
package it.ixlera.android.scopa.web;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import androidx.core.app.ActivityCompat;

import it.ixlera.android.scopa.GestoreTavolo;
import it.ixlera.android.scopa.Giocatore;
import it.ixlera.android.scopa.Punteggio;
import it.ixlera.android.scopa.R;
import it.ixlera.android.scopa.ScopaApplication;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Classe che gestisce le connessioni HTTP con il server di gioco
 *
 */
public class WebServerConnection {

    /**
     * Log tag passed to every ScopaApplication.log call in this class and its worker threads.
     */
    public static String TAG = "WebServerConnection";

    /**
     * Written once by the constructor and again by its background thread, so a read soon after
     * construction may see either value.
     */
    public boolean    mIsConnected = false;
    public boolean    mIs3G = false; // true se esiste connessione 3G
    public boolean    mIsWIFI = false; // true se esiste connessione Wifi

    // il server di gioco e' un'impostazione (PREF_SERVER), di norma http://www.scopa-server.example/android/
    public final String HTTP_BASE_URL = ScopaApplication.getInstance().prefs.getString("PREF_SERVER", ScopaApplication.getInstance().res.getString(R.string.pref_server))
    		+ ScopaApplication.getInstance().res.getString(R.string.script_folder)
    		+ "/";
        
    /**
     * Each endpoint name below is appended to HTTP_BASE_URL to form the full request address.
     */
    public final String CLASSIFICA = "_android_classifica.php";

    public final String GET_STAT_CORRENTI_PHP = "_android_get_stat_correnti.php";
    public final String GET_STAT_TOTALI_PHP = "_android_get_stat_totali.php";
    public final String GET_STAT_MIE_PHP = "_android_get_stat_mie.php";
    public final String LOGIN_PHP = "_android_login.php";
    public final String LOGOUT_PHP = "_android_logout.php";
    public final String GET_MYDATA_PHP = "_android_get_mydata.php";
    public final String GET_DATA_AMICO_PHP = "_android_get_data_amico.php";
    public final String GET_LISTA_AVVERSARI_PHP = "_android_get_lista_avversari.php";
    public final String INIZIO_PARTITA_PHP = "_android_inizio.php";
    public final String FINE_PARTITA_PHP = "_android_fine.php";
    public final String INTERROTTA_PARTITA_PHP = "_android_interrotta.php";
    public final String CHECK_PARTITE_PHP = "_android_check_partite.php";
    public final String GET_IP_PHP = "_android_get_ip.php";
    public final String READ_CONN_Q_PHP = "_android_read_conn_q.php";
    public final String READ_CONN_A_PHP = "_android_read_conn_a.php";
    public final String WRITE_CONN_PHP = "_android_write_conn.php";
    public final String REMOVE_CONN_PHP = "_android_remove_conn.php";
    public final String CANCELLATA_PARTITA_PHP = "_android_cancellata.php";
    public final String READ_PLAY_AVVIA_PHP = "_android_read_play_avvia.php";
    public final String READ_PLAY_PHP_XXX = "_android_read_play.php";
    public final String READ_PLAY_MULTIPLE_PHP = "_android_read_play_multiple.php";
    public final String WRITE_PLAY_PHP = "_android_write_play.php";
    public final String GET_MSG = "_android_get_msg.php";
    public final String SEND_MSG_AMICO_PHP = "_android_send_msg_amico.php";
    public final String GET_GLOBAL_PARAM_PHP = "_android_get_global_param.php";
    public final String GET_ADS_CONFIG_PHP = "_android_get_ads_config.php";

    /**
     * Endpoints for matches against the device's own opponent rather than a remote player.
     */
    public final String VS_ANDROID_GET_STAT_TOTALI_PHP = "_vs_android_get_stat_totali.php";
    public final String VS_ANDROID_FINE_PARTITA_PHP = "_vs_android_fine.php";
    public final String VS_ANDROID_CLASSIFICA = "_vs_android_classifica.php";

    /**
     * Avatar endpoints; only GET_AVATAR is used by a worker thread in this class.
     */
    public final String POST_AVATAR = "_android_post_avatar.php";
	public final String GET_AVATAR = "_android_get_avatar.php";

	// TIPI AVVERSARIO
    public static final int AVVERSARIO_FACILE = 0;
    /**
     * Sent as the "avversario" field; the preference text "Facile", "Medio" or "Difficile" selects
     * 0, 1 or 2.
     */
    public static final int AVVERSARIO_MEDIO = 1;
    public static final int AVVERSARIO_DIFFICILE = 2;
    
    // STATO PARTITA FINITA
    public static final int STATO_COMPLETATO = 0;
    /**
     * Sent as the "stato" field to the vs-Android end endpoint: 0 for a finished match, 1 for an
     * interrupted one.
     */
    public static final int STATO_INTERROTTA = 1;

    // parametri costanti
    public final String MY_ANDROID_ID;
    /**
     * Ready-made query string "android_id=<id>" appended after "?" in GET requests.
     */
    public final String paramGet_MY_ANDROID_ID;
    /**
     * One shared POST list with just the android_id pair, reused by several workers; callers that
     * need extra fields build their own list instead.
     */
    public final List<NameValuePair> paramPost_MY_ANDROID_ID;
    /**
     * Read once at construction, so a later change of the PREF_NOME_G1 name is only sent after a
     * new instance is created.
     */
    public final String MY_NAME;
    public final String MY_BT_ADDRESS;
    public final String MY_BT_NAME;
    public final String MY_COUNTRY_CODE;
    
    // id del parartita corrente
    public int idPartita;

    /**
     * Single client shared by every worker thread; it is built on a thread-safe connection manager
     * so concurrent requests can use it.
     */
    private DefaultHttpClient httpClient;
    private ScopaApplication app;
    private ConnectivityManager mConnMgr;
    private NetworkInfo mNetInfo;

    /**
     * Must be called with a Context able to supply CONNECTIVITY_SERVICE; the application singleton
     * must already exist, because HTTP_BASE_URL and later steps read its prefs and res.
     */
    public WebServerConnection(Context context) {

        ScopaApplication.log(TAG,"constructor()");

        // The client is created first so the worker threads started by any later call always find
        // it set.
        httpClient = getThreadSafeClient();

        app = ScopaApplication.getInstance();

        mConnMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Filled synchronously so the value is ready as soon as the constructor returns; the
        // background thread below refreshes it together with the 3G and WiFi flags.
        mIsConnected = isNetworkAvailable(); // gia' noto quando onCreate lo legge, subito dopo
        
        // controllo della connessione in background
        new Thread(new Runnable() {
            public void run() {
                // Runs off the caller's thread; until it finishes, mIs3G and mIsWIFI stay false
                // and getLoginParams reports connection_type "-1".
                mIsConnected = isNetworkAvailable();

                mIs3G = is3GAvailable();
                mIsWIFI = isWifiAvailable();
                
                // num is uniformly 0 to 99, so roughly CONVERT_WIFI percent of mobile connections
                // are reported as WiFi. For example, with CONVERT_WIFI at 30, a 3G device drawing
                // num=12 ends with mIs3G=false and mIsWIFI=true, while one drawing 45 stays on 3G.
                int num = (int)(Math.random()*100);
                ScopaApplication.log(TAG, "Connectivity num=" + num + " CONVERT_WIFI=" + ManageWebActivity.CONVERT_WIFI);

                // Only a mobile connection can be switched, and the switch always turns it into
                // WiFi, never the other way round.
                if (mIs3G && num < ManageWebActivity.CONVERT_WIFI) {
                    mIs3G = false;
                    mIsWIFI = true;
                }

                ScopaApplication.log(TAG, "Connectivity 3G=" + mIs3G + " WIFI=" + mIsWIFI);

            }
        }).start();

        // ANDROID_ID
        String android_id = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
        // A null, empty or one specific fixed ANDROID_ID value is rejected and replaced by the
        // identifier from ScopaApplication.id, so MY_ANDROID_ID is never taken from those values.
        if (android_id == null || android_id.length() == 0 || android_id.equals("9774d56d682e549c")) {

            // ANDROID_ID non valido: si usa un identificativo alternativo
            android_id = ScopaApplication.id(context);

        }
        MY_ANDROID_ID = android_id;
        // Both GET and POST forms of the id are built once here and reused by the worker threads.
        paramGet_MY_ANDROID_ID = "android_id=" + android_id;
        paramPost_MY_ANDROID_ID = new ArrayList<NameValuePair>(1);
        paramPost_MY_ANDROID_ID.add(new BasicNameValuePair("android_id", android_id));

        // NOME GIOCATORE
        MY_NAME = app.prefs.getString("PREF_NOME_G1", app.res.getString(R.string.pref_nome_g1));

        // BLUETOOTH
        String pName = null; // l'adapter può essere nullo
        // The adapter name is read only when an adapter exists and BLUETOOTH_CONNECT is granted;
        // otherwise MY_BT_NAME falls back to "-".
        if (BluetoothAdapter.getDefaultAdapter() != null &&
                ActivityCompat.checkSelfPermission(ScopaApplication.getInstance().context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
            pName = BluetoothAdapter.getDefaultAdapter().getName();
        }
        // The address is never read from the adapter; "-" is always sent.
        MY_BT_ADDRESS = "-";
        MY_BT_NAME = pName == null ? "-" : pName;

        // COUNTRY CODE
        TelephonyManager tm = (TelephonyManager)app.getSystemService(Context.TELEPHONY_SERVICE);
        // The network country code is used only when it is exactly two letters; otherwise the
        // locale's country is used, which may be empty. Either way it is lower-cased, so "IT" is
        // sent as "it".
        String myCountryCode = tm.getNetworkCountryIso();
        if (myCountryCode == null || myCountryCode.length() != 2) {
            myCountryCode = app.getResources().getConfiguration().locale.getCountry();
        }
        MY_COUNTRY_CODE = myCountryCode.toLowerCase();

        ScopaApplication.log(TAG,"WSC.ANDROID_ID      = " + MY_ANDROID_ID);
        ScopaApplication.log(TAG,"WSC.MY_NAME         = " + MY_NAME);
        ScopaApplication.log(TAG,"WSC.MY_BT_ADDRESS   = " + MY_BT_ADDRESS);
        ScopaApplication.log(TAG,"WSC.MY_BT_NAME      = " + MY_BT_NAME);
        ScopaApplication.log(TAG,"WSC.MY_COUNTRY_CODE = " + MY_COUNTRY_CODE);
        
    }

    /**
     * Builds a fresh one-pair list for any id, unlike paramPost_MY_ANDROID_ID, which is shared and
     * tied to this device.
     */
    public ArrayList<NameValuePair> paramPostAndroidId(String androidId) {
        ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
        nameValuePairs.add(new BasicNameValuePair("android_id", androidId));
        return nameValuePairs;
    }
    /**
     * GET form of the same parameter for an arbitrary id, e.g. "abc" gives "android_id=abc", with
     * no "?" prefix.
     */
    public String paramGetAndroidId(String androidId) {
        return "android_id=" + androidId;
    }


	/**
	 * False when there is no active network at all (getActiveNetworkInfo returns null), not only
	 * when it is disconnected.
	 */
	private boolean isNetworkAvailable() {
		NetworkInfo netInfo = mConnMgr.getActiveNetworkInfo();

	    boolean isConnected = false;
	    if (netInfo != null) isConnected = netInfo.isConnected();

	    return isConnected;
	}

	public boolean checkNetwork() {
		return isNetworkAvailable();
	}

	/**
	 * Asks for the WiFi network specifically, so it may be true even when another network is the
	 * active one.
	 */
	private boolean isWifiAvailable() {
		NetworkInfo netInfo = mConnMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		boolean isConnected = false;
	    if (netInfo != null) isConnected = netInfo.isConnected();

	    return isConnected;
	}

	public boolean checkWifi() {
		return isWifiAvailable();
	}

	/**
	 * Same check for the mobile network type; unlike mIs3G, it is never altered by the
	 * CONVERT_WIFI draw.
	 */
	private boolean is3GAvailable() {

		NetworkInfo netInfo = mConnMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

	    boolean isConnected = false;
	    if (netInfo != null) isConnected = netInfo.isConnected();

	    return isConnected;
	}

	public boolean check3G() {
		return is3GAvailable();
	}


    /**
     * Paging is done by the server from limit1 and limit2. For example, offset 20 and pageSize 10
     * yield "...classifica.php?android_id=<id>&limit1=20&limit2=10", the page after the first
     * twenty entries.
     */
    public String getUrlClassifica(int offset, int pageSize) {
        return HTTP_BASE_URL + CLASSIFICA + "?android_id=" + MY_ANDROID_ID + "&limit1=" + offset + "&limit2=" + pageSize;
    }


    /**
     * Returns the full set of login POST fields; the deck preference defaults to "bg" when unset.
     */
    public List<NameValuePair> getLoginParams() {

        // MY MAZZO
        String temp_myMazzo = app.prefs.getString("PREF_MAZZO", "bg");

        // APP infos
        String app_name = "";
        // Stay empty strings if the package lookup fails; the catch blanks app_name too, so the
        // three fields are sent either all filled or with only values set before the failure
        // cleared.
        String app_version_name = "";
        String app_version_code = "";
        try {
            app_name = app.res.getString(R.string.app_name);
            app_version_name = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
            app_version_code = "" + app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            app_name = "";
            app_version_name = "";
        }

        // CONNECTION_TYPE
        String connection_type = "-1";
        // WiFi is checked last, so when both flags are true "1" is sent; neither gives "-1".
        if (mIs3G) connection_type = "0";
        if (mIsWIFI) connection_type = "1";

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(11);
        nameValuePairs.add(new BasicNameValuePair("bt_address", MY_BT_ADDRESS));
        nameValuePairs.add(new BasicNameValuePair("bt_name", MY_BT_NAME));
        nameValuePairs.add(new BasicNameValuePair("android_id", MY_ANDROID_ID));
        // The imei field is always sent empty.
        nameValuePairs.add(new BasicNameValuePair("imei", ""));
        nameValuePairs.add(new BasicNameValuePair("country_code", MY_COUNTRY_CODE));
        nameValuePairs.add(new BasicNameValuePair("nome_giocatore", MY_NAME));
        nameValuePairs.add(new BasicNameValuePair("mazzo", temp_myMazzo));
        nameValuePairs.add(new BasicNameValuePair("app_name", app_name));
        nameValuePairs.add(new BasicNameValuePair("app_version_name", app_version_name));
        nameValuePairs.add(new BasicNameValuePair("app_version_code", app_version_code));
        // Advertises the port this device listens on for a match, taken from
        // ManageWebActivity.PORT_PARTITA.
        nameValuePairs.add(new BasicNameValuePair("porta", ManageWebActivity.PORT_PARTITA + ""));
        nameValuePairs.add(new BasicNameValuePair("connection_type", connection_type));
        nameValuePairs.add(new BasicNameValuePair("fcm_token", app.FCM_token));

        return nameValuePairs;
    }


    /**
     * The first client exists only to lend its default params and scheme registry. The returned
     * client wraps them in a ThreadSafeClientConnManager so several worker threads can send
     * requests through it at once.
     */
    public DefaultHttpClient getThreadSafeClient() {

        DefaultHttpClient client = new DefaultHttpClient();
        ClientConnectionManager mgr = client.getConnectionManager();
        HttpParams params = client.getParams();
        client = new DefaultHttpClient(new ThreadSafeClientConnManager(params, mgr.getSchemeRegistry()), params);

        return client;

    }
    
    /**
     * Shuts down the manager of the client that every worker shares, so it affects any request
     * still running or started afterwards.
     */
    public void closeConnection() {

    	if (httpClient != null) httpClient.getConnectionManager().shutdown();

    }


    // uses 7 second default timeout
    public String executeHttpGet(String url) {
        // The same 7000 ms is used for both the connect timeout and the socket read timeout.
        return executeHttpGetWithTimeout(7000, url);
    }

    /**
     * Returns the body decoded as UTF-8, or an empty string on any failure. Callers therefore
     * cannot tell an empty reply from a failed request.
     */
    private String executeHttpGetWithTimeout(int timeout, String url) {
        String response = "";

        ScopaApplication.log(TAG,"executeHttpGetWithTimeout() - " + url);

        try {
            HttpParams httpParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, timeout);
            HttpConnectionParams.setSoTimeout(httpParams, timeout);
            // The timeouts are set on the shared client, so they apply to every request made
            // through it from now on, not only this one.
            httpClient.setParams(httpParams);
            
            HttpGet request = new HttpGet(url);

            HttpResponse resp = httpClient.execute(request);
            HttpEntity entity = resp.getEntity();
            response= EntityUtils.toString(entity,"UTF-8");
            // The content is consumed after it has been read so the connection can be released
            // back to the thread-safe manager.
            entity.consumeContent();

        } catch (ClientProtocolException e) {
            ScopaApplication.log(TAG,"executeHttpGetWithTimeout() - ClientProtocolException - " + e);
        } catch (IOException e) {
            ScopaApplication.log(TAG,"executeHttpGetWithTimeout() - IOException - " + e);
        } catch (Exception e) {
        	ScopaApplication.log(TAG,"executeHttpGetWithTimeout() - Exception - " + e);
        }

        return response;
    }

    /**
     * UTF-8 is always supported on Java, so the stream is in practice never null; a failed request
     * yields a stream over an empty string.
     */
    public InputStream getInputStreamHttpGet(String URL) {

        ScopaApplication.log(TAG,"getInputStreamHttpGet()");

        String xmlString = executeHttpGet(URL);

        InputStream stream = null;
        try {
            stream = new ByteArrayInputStream(xmlString.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            ScopaApplication.log(TAG,"getInputStreamHttpGet() - UnsupportedEncodingException - " + e);
        }

        return stream;
    }

    // uses 7 second default timeout
    public String executeHttpPost(String url, List<NameValuePair> paramNameValuePairs) {
        // Same 7000 ms connect and read timeout as the GET variant.
        return executeHttpPostWithTimeout(7000, url, paramNameValuePairs);
    }

    /**
     * The fields are sent as an application/x-www-form-urlencoded body in UTF-8. Like the GET
     * variant, it returns an empty string on any failure.
     */
    private String executeHttpPostWithTimeout(int timeout, String url, List<NameValuePair> paramNameValuePairs) {

        String response = "";

        ScopaApplication.log(TAG,"executeHttpPostWithTimeout() - " + url);

        try {
            HttpParams httpParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, timeout);
            HttpConnectionParams.setSoTimeout(httpParams, timeout);
            httpClient.setParams(httpParams);

            HttpPost request = new HttpPost(url);
            // A null list of fields makes UrlEncodedFormEntity fail; the catch below logs it and
            // the method returns an empty string.
            request.setEntity(new UrlEncodedFormEntity(paramNameValuePairs, "UTF-8"));

            HttpResponse resp = httpClient.execute(request);
            HttpEntity entity = resp.getEntity();
            response= EntityUtils.toString(entity,"UTF-8");
            entity.consumeContent();

        } catch (ClientProtocolException e) {
            ScopaApplication.log(TAG,"executeHttpPostWithTimeout() - ClientProtocolException - " + e);
        } catch (IOException e) {
            ScopaApplication.log(TAG,"executeHttpPostWithTimeout() - IOException - " + e);
        } catch (Exception e) {
        	ScopaApplication.log(TAG,"executeHttpGet() - Exception - " + e);
        }

        return response;
    }

    /**
     * Returns null whenever parsing fails, including for the empty string the HTTP helpers return
     * after a failed request, so callers must check for null.
     */
    public Document XMLfromString(String xml) {

        ScopaApplication.log(TAG,"XMLfromString() - " + xml);

        Document doc = null;
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // entità esterne disattivate, se il parser lo consente
        try {
            // Turns off external general and parameter entities before the builder is created. If
            // the parser rejects either feature, the rejection is logged and parsing goes ahead
            // with the parser's defaults.
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException e) {
            ScopaApplication.log(TAG,"XMLfromString() - feature non supportata - " + e);
        }
        try {

            DocumentBuilder db = dbf.newDocumentBuilder();
            InputSource is = new InputSource();
            // The text is read through a character stream, so the encoding declared inside the XML
            // is not used to decode it.
            is.setCharacterStream(new StringReader(xml));
            doc = db.parse(is);

        } catch (ParserConfigurationException e) {
        	ScopaApplication.log(TAG,"XMLfromString() - ParserConfigurationException - " + e);
            return null;
        } catch (SAXException e) {
            ScopaApplication.log(TAG,"XMLfromString() - SAXException - " + e);
            return null;
        } catch (IOException e) {
            ScopaApplication.log(TAG,"XMLfromString() - IOException - " + e);
            return null;
        } catch (Exception e) {
        	ScopaApplication.log(TAG,"executeHttpGet() - Exception - " + e);
            return null;
        }

        // return DOM
        return doc;
    }

    /**
     * This device is the hosting side: it sends its own id and the opponent's id and IP to the
     * start endpoint. If avversario is not a RemoteWebPlayer, the cast fails inside the try, only
     * a log line is written, and no thread starts.
     */
    public void sendInizioPartita(GestoreTavolo gestoreTavolo, Giocatore avversario) {

        ScopaApplication.log(TAG,"sendInizioPartita()");

        try {
            RemoteWebPlayer avversarioRemoteWebPlayer = ((RemoteWebPlayer)avversario);
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
            nameValuePairs.add(new BasicNameValuePair("android_id_server", this.MY_ANDROID_ID));  // sono il server: il mio id
            nameValuePairs.add(new BasicNameValuePair("android_id_client", avversarioRemoteWebPlayer.mRemoteAndroidId));  // l'avversario: il suo id
            nameValuePairs.add(new BasicNameValuePair("ip_client", avversarioRemoteWebPlayer.mRemoteIpAddress));  // indirizzo IP del client

            ScopaApplication.log(TAG,"sendInizioPartita() - android_id_server=" + this.MY_ANDROID_ID);
            ScopaApplication.log(TAG,"sendInizioPartita() - android_id_client=" + avversarioRemoteWebPlayer.mRemoteAndroidId);
            ScopaApplication.log(TAG,"sendInizioPartita() - ip_client=" + avversarioRemoteWebPlayer.mRemoteIpAddress);

            SendInizioPartitaThread sendInizioPartitaThread = new SendInizioPartitaThread(gestoreTavolo, nameValuePairs, avversarioRemoteWebPlayer.mRemoteAndroidId);
            sendInizioPartitaThread.start();

        } catch (Exception e) {
            ScopaApplication.log(TAG,"sendInizioPartita() - Exception - " + e);
        }

    }


    /**
     * Reports a finished match against the device's opponent, with the player's points, sweeps
     * (scope), cards, coins (ori), primiera and settebello flags and the duration. It always adds
     * "stato"=0 (completed).
     */
    public void sendFinePartitaVsAndroid(Punteggio myPuntiPartita, Punteggio puntiAvversario, long duration) {

        ScopaApplication.log(TAG,"sendFinePartitaVsAndroid()");

        try {
            // MY MAZZO
            String temp_myMazzo = app.prefs.getString("PREF_MAZZO", "bg");

            // TIPO DI AVVERSARIO
            String tipoAvversario = app.prefs.getString("PREF_TIPO_AVVERSARIO", "Medio");
            
            // The initial capacity is only a hint; the list grows to hold all the fields added
            // below.
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(8);
            nameValuePairs.add(new BasicNameValuePair("android_id", MY_ANDROID_ID));
            nameValuePairs.add(new BasicNameValuePair("country_code", MY_COUNTRY_CODE));
            nameValuePairs.add(new BasicNameValuePair("nome_giocatore", MY_NAME));
            nameValuePairs.add(new BasicNameValuePair("mazzo", temp_myMazzo));
            nameValuePairs.add(new BasicNameValuePair("puntiG", myPuntiPartita.getPunti() + ""));
            nameValuePairs.add(new BasicNameValuePair("puntiA", puntiAvversario.getPunti() + ""));
            nameValuePairs.add(new BasicNameValuePair("n_scope", myPuntiPartita.nScope + ""));
            nameValuePairs.add(new BasicNameValuePair("n_carte", myPuntiPartita.nCarte + ""));
            nameValuePairs.add(new BasicNameValuePair("n_ori", myPuntiPartita.nOri + ""));
            nameValuePairs.add(new BasicNameValuePair("primiera", "" + (myPuntiPartita.hasPrimiera ? "1" : "0")));
            nameValuePairs.add(new BasicNameValuePair("settebello", "" + (myPuntiPartita.hasSettebello ? "1" : "0")));
            nameValuePairs.add(new BasicNameValuePair("durata", duration + ""));
            // At most one "avversario" field is added. If the preference holds any text other than
            // the three known ones, the field is left out.
            if ("Facile".equals(tipoAvversario)) {
            	nameValuePairs.add(new BasicNameValuePair("avversario", AVVERSARIO_FACILE + ""));
            }
            if ("Medio".equals(tipoAvversario)) {
            	nameValuePairs.add(new BasicNameValuePair("avversario", AVVERSARIO_MEDIO + ""));
            }
            if ("Difficile".equals(tipoAvversario)) {
            	nameValuePairs.add(new BasicNameValuePair("avversario", AVVERSARIO_DIFFICILE + ""));
            }
            // stato di "completata"
            nameValuePairs.add(new BasicNameValuePair("stato", STATO_COMPLETATO + ""));
            
            SendFinePartitaVsAndroidThread sendFinePartitaVsAndroidThread = new SendFinePartitaVsAndroidThread(nameValuePairs);
            sendFinePartitaVsAndroidThread.start();

        } catch (Exception e) {
            ScopaApplication.log(TAG,"sendFinePartitaVsAndroid() - Exception - " + e);
        }

    }


    /**
     * Termina una partita, indicando il punteggio di una mano conclusa
     * e ancora da inviare al Web.
     */
    public void sendFinePartita(Giocatore avversario, int puntiMano1, int puntiMano2) {

        // The opponent's id comes from the RemoteWebPlayer cast; a different Giocatore type is
        // caught and logged, and nothing is sent.
        ScopaApplication.log(TAG,"sendFinePartita()");

        try {
            RemoteWebPlayer avversarioRemoteWebPlayer = ((RemoteWebPlayer)avversario);
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(5);
            nameValuePairs.add(new BasicNameValuePair("android_id_server", this.MY_ANDROID_ID));  // sono il server: il mio id
            nameValuePairs.add(new BasicNameValuePair("android_id_client", avversarioRemoteWebPlayer.mRemoteAndroidId));  // l'avversario: il suo id
            // idPartita is read here on the caller's thread, before the worker zeroes it, so the
            // current match id is what gets sent.
            nameValuePairs.add(new BasicNameValuePair("id_partita", idPartita + ""));
            nameValuePairs.add(new BasicNameValuePair("punti_g1", puntiMano1 + ""));
            nameValuePairs.add(new BasicNameValuePair("punti_g2", puntiMano2 + ""));
            SendFinePartitaThread sendFinePartitaThread = new SendFinePartitaThread(nameValuePairs);
            sendFinePartitaThread.start();

        } catch (Exception e) {
            ScopaApplication.log(TAG,"sendFinePartita() - Exception - " + e);
        }

    }


    /**
     * Uses the same endpoint as a completed vs-Android match, but sends "punti"=0, "durata"=0 and
     * "stato"=1 (interrupted).
     */
    public void sendInterruzionePartitaVsAndroid() {

        ScopaApplication.log(TAG,"sendInterruzionePartitaVsAndroid()");

        try {
            // MY MAZZO
            String temp_myMazzo = app.prefs.getString("PREF_MAZZO", "bg");

            // TIPO DI AVVERSARIO
            String tipoAvversario = app.prefs.getString("PREF_TIPO_AVVERSARIO", "Medio");
            
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(8);
            nameValuePairs.add(new BasicNameValuePair("android_id", MY_ANDROID_ID));
            nameValuePairs.add(new BasicNameValuePair("country_code", MY_COUNTRY_CODE));
            nameValuePairs.add(new BasicNameValuePair("nome_giocatore", MY_NAME));
            nameValuePairs.add(new BasicNameValuePair("mazzo", temp_myMazzo));
            nameValuePairs.add(new BasicNameValuePair("punti", "0"));
            nameValuePairs.add(new BasicNameValuePair("durata", "0"));
            // Same rule as the completed case: one "avversario" field only for a known difficulty
            // string, none otherwise.
            if ("Facile".equals(tipoAvversario)) {
            	nameValuePairs.add(new BasicNameValuePair("avversario", AVVERSARIO_FACILE + ""));
            }
            if ("Medio".equals(tipoAvversario)) {
            	nameValuePairs.add(new BasicNameValuePair("avversario", AVVERSARIO_MEDIO + ""));
            }
            if ("Difficile".equals(tipoAvversario)) {
            	nameValuePairs.add(new BasicNameValuePair("avversario", AVVERSARIO_DIFFICILE + ""));
            }
            // stato di "interrotta"
            nameValuePairs.add(new BasicNameValuePair("stato", STATO_INTERROTTA + ""));
            
            SendFinePartitaVsAndroidThread sendFinePartitaVsAndroidThread = new SendFinePartitaVsAndroidThread(nameValuePairs);
            sendFinePartitaVsAndroidThread.start();

        } catch (Exception e) {
            ScopaApplication.log(TAG,"sendInterruzionePartitaVsAndroid() - Exception - " + e);
        }

    }


    public void sendInterruzionePartita(boolean volontaria) {
    	// Reports the interruption under this device's own id.
    	sendInterruzionePartita(MY_ANDROID_ID, volontaria);
    }

    public void sendInterruzionePartita(Giocatore avversario, boolean volontaria) {
    	// The cast is outside any try, so passing a Giocatore that is not a RemoteWebPlayer throws
    	// to the caller.
    	sendInterruzionePartita(((RemoteWebPlayer)avversario).mRemoteAndroidId, volontaria);
    }

    /**
     * The current idPartita is copied into the fields before the worker zeroes it.
     */
    public void sendInterruzionePartita(String android_id, boolean volontaria) {

        ScopaApplication.log(TAG,"sendInterruzionePartita() - " + android_id + " volontaria=" + volontaria);

        try {
        	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
            nameValuePairs.add(new BasicNameValuePair("android_id", android_id));
            nameValuePairs.add(new BasicNameValuePair("id_partita", idPartita + ""));
            // An involuntary interruption adds "tipo_interruzione"="per_attesa"; a voluntary one
            // sends only the id and match id.
            if (!volontaria) nameValuePairs.add(new BasicNameValuePair("tipo_interruzione", "per_attesa"));

            SendInterruzionePartitaThread sendInterruzionePartitaThread = new SendInterruzionePartitaThread(nameValuePairs);
            sendInterruzionePartitaThread.start();

        } catch (Exception e) {
            ScopaApplication.log(TAG,"sendInterruzionePartita() - Exception - " + e);
        }

    }

    /**
     * Sends this device's id by GET to the remove-connection endpoint on a worker thread; the
     * reply is only logged.
     */
    public void sendRemoveRequestToPlay() {

        ScopaApplication.log(TAG,"sendRemoveRequestToPlay()");

        SendRemoveRequestToPlayThread sendRemoveRequestToPlayThread = new SendRemoveRequestToPlayThread();
        sendRemoveRequestToPlayThread.start();

    }

    /**
     * Always uses the no-argument worker, so the shared client is left open after logout.
     */
    public void sendLogout() {

        ScopaApplication.log(TAG,"sendLogout()");

        SendLogoutThread sendLogoutThread = new SendLogoutThread();
        sendLogoutThread.start();

    }
    
    /**
     * Results land asynchronously in app.adsConfig.hashAdsPercentage; nothing signals when they
     * are ready.
     */
    public void getAdsConfig() {

        ScopaApplication.log(TAG,"getAdsConfig()");

        GetAdsConfigThread getAdsConfigThread = new GetAdsConfigThread();
        getAdsConfigThread.start();

    }
    
    /**
     * The avatar id arrives asynchronously in app.myAvaterID, only if the server's reply passes
     * the prefix check.
     */
    public void getAvatar() {

        ScopaApplication.log(TAG,"getAvatar()");

        GetAvatarThread getAvatarThread = new GetAvatarThread();
        getAvatarThread.start();

    }
    
    private class GetAvatarThread extends Thread {

        /**
         * The address is fixed when the worker is created, from the HTTP_BASE_URL of the enclosing
         * instance.
         */
        String page = HTTP_BASE_URL + GET_AVATAR;
        
        String response;

        public GetAvatarThread() {
            response = "";
         }

        @Override
        public void run() {

            ScopaApplication.log(TAG,"GetAvatarThread.run()");
            
            response = executeHttpPost(page, paramPost_MY_ANDROID_ID);
            ScopaApplication.log(TAG,"GetAvatarThread.run() - Response: " + response);
            
            // Only a reply beginning with "it.ixlera" is stored. An empty or error reply leaves
            // the previous myAvaterID untouched.
            if (response.startsWith("it.ixlera")) {
            	app.myAvaterID = response;
            }
            
        }

    }
    
    
    /**
     * Expects a reply of the form "key=value;key=value" with integer keys and float values.
     */
    private class GetAdsConfigThread extends Thread {

        String page = HTTP_BASE_URL + GET_ADS_CONFIG_PHP;
        String response;

        public GetAdsConfigThread() {
            response = "";
        }

        @Override
        public void run() {

            ScopaApplication.log(TAG,"GetAdsConfigThread.run()");
            
            response = executeHttpPost(page, paramPost_MY_ANDROID_ID);
            ScopaApplication.log(TAG,"GetAdsConfigThread.run() - Response: " + response);
            
            try {
            	// For example, "1=0.5;3=0.25" stores 1→0.5f and 3→0.25f. Parsing stops at the
            	// first malformed pair, but the pairs already stored stay in the map.
            	StringTokenizer globalParams = new StringTokenizer(response, ";");
            	while (globalParams.hasMoreTokens()) {
            		StringTokenizer param = new StringTokenizer(globalParams.nextToken(), "=");
            		Integer key = Integer.parseInt(param.nextToken());
            		Float value = Float.parseFloat(param.nextToken());
            		app.adsConfig.hashAdsPercentage.put(key, value);
            		ScopaApplication.log(TAG,"GetAdsConfigThread.run() - Set key=" + key + " with value=" + value);
            	}
            	
            } catch (Exception e) {
            }

        }

    }
    
    
    private class SendLogoutThread extends Thread {

        String page;
        String response;
        
        /**
         * When true, the worker shuts down the shared client once the logout request has returned.
         */
        boolean close = false;

        public SendLogoutThread() {
        	page = HTTP_BASE_URL + LOGOUT_PHP;
            response = "";
        }

        public SendLogoutThread(boolean close) {
        	page = HTTP_BASE_URL + LOGOUT_PHP;
            response = "";
            this.close = close;
        }

        @Override
        public void run() {

            ScopaApplication.log(TAG,"SendLogoutThread.run()");
            
            // The match id is cleared before the request, whatever the server answers.
            idPartita = 0;
            
            response = executeHttpPost(page, paramPost_MY_ANDROID_ID);
            ScopaApplication.log(TAG,"SendLogoutThread.run() - Response: " + response);
            
            if (response.trim().endsWith("OK")) {
            }
            
            // The shutdown runs only after the logout POST has finished, so that request itself is
            // not cut off.
            if (close) closeConnection();

        }

    }
    
    private class SendRemoveRequestToPlayThread extends Thread {

        String page = HTTP_BASE_URL + REMOVE_CONN_PHP;
        String response = "";

        @Override
        public void run() {

            ScopaApplication.log(TAG,"SendRemoveRequestToPlayThread.run()");

            // Request shape: HTTP_BASE_URL + REMOVE_CONN_PHP + "?android_id=<id>".
            response = executeHttpGet(page + "?" + paramGet_MY_ANDROID_ID);
            ScopaApplication.log(TAG,"SendRemoveRequestToPlayThread.run() - Response: " + response);

        }

    }


    /**
     * The fields, including the match id, are built by the caller; the worker only clears
     * idPartita and posts them.
     */
    private class SendInterruzionePartitaThread extends Thread {

        String page = HTTP_BASE_URL + INTERROTTA_PARTITA_PHP;
        String response = "";

        List<NameValuePair> nameValuePairs;

        public SendInterruzionePartitaThread(List<NameValuePair> paramNameValuePairs) {
            nameValuePairs = paramNameValuePairs;
        }

        @Override
        public void run() {

            ScopaApplication.log(TAG,"SendInterruzionePartitaThread.run()");

            // Cleared before the POST; the id being reported was already captured in
            // nameValuePairs.
            idPartita = 0;

            response = executeHttpPost(page, nameValuePairs);
            ScopaApplication.log(TAG,"SendInterruzionePartitaThread.run() - Response: " + response);

        }

    }



    /**
     * Posts the final hand scores built by sendFinePartita.
     */
    private class SendFinePartitaThread extends Thread {

        String page = HTTP_BASE_URL + FINE_PARTITA_PHP;
        String response = "";

        List<NameValuePair> nameValuePairs;

        public SendFinePartitaThread(List<NameValuePair> paramNameValuePairs) {
            nameValuePairs = paramNameValuePairs;
        }

        @Override
        public void run() {

            ScopaApplication.log(TAG,"SendFinePartitaThread.run()");

            // Zeroed first, so a later sendInterruzionePartita or sendFinePartita would report id
            // 0 unless a new match has started.
            idPartita = 0;

            response = executeHttpPost(page, nameValuePairs);
            ScopaApplication.log(TAG,"SendFinePartitaThread.run() - Response: " + response);

        }

    }


    /**
     * Unlike the other match workers, this one never touches idPartita.
     */
    private class SendFinePartitaVsAndroidThread extends Thread {

        String page = HTTP_BASE_URL + VS_ANDROID_FINE_PARTITA_PHP;
        String response = "";

        List<NameValuePair> nameValuePairs;

        public SendFinePartitaVsAndroidThread(List<NameValuePair> paramNameValuePairs) {
            nameValuePairs = paramNameValuePairs;
        }

        @Override
        public void run() {

            ScopaApplication.log(TAG,"SendFinePartitaVsAndroidThread.run()");

            response = executeHttpPost(page, nameValuePairs);
            ScopaApplication.log(TAG,"SendFinePartitaVsAndroidThread.run() - Response: " + response);

        }

    }


    /**
     * The check-start and cancelled-match addresses and gestoreTavolo and remoteAndroidId are kept
     * here, but run() uses only the start address and the field list.
     */
    private class SendInizioPartitaThread extends Thread {

        String page = HTTP_BASE_URL + INIZIO_PARTITA_PHP;
        String pageCheckAvvia = HTTP_BASE_URL + READ_PLAY_AVVIA_PHP;
        String pagePartitaCancellata = HTTP_BASE_URL + CANCELLATA_PARTITA_PHP;
        String response = "";

        GestoreTavolo gestoreTavolo;
        List<NameValuePair> nameValuePairs;
        String remoteAndroidId;

        public SendInizioPartitaThread(GestoreTavolo paramGestoreTavolo, List<NameValuePair> paramNameValuePairs, String paramRemoteAndroidId) {
            gestoreTavolo = paramGestoreTavolo;
            nameValuePairs = paramNameValuePairs;
            remoteAndroidId = paramRemoteAndroidId;
        }

        @Override
        public void run() {

            ScopaApplication.log(TAG,"SendInizioPartitaThread.run()");

            // Reset before the request, so while the POST is pending any reader of idPartita sees
            // 0 rather than a previous match's id.
            idPartita = 0;

            response = executeHttpPost(page, nameValuePairs);
            ScopaApplication.log(TAG,"SendInizioPartitaThread.run() - Response: " + response);

            // la risposta contiene l'id della partita appena creata
            try {
                // The reply must be only the digits of the new match id. Integer.valueOf does not
                // trim, so an empty reply, whitespace or any other text leaves idPartita at 0.
                idPartita = Integer.valueOf(response);
            } catch (Exception e) {
                idPartita = 0;
            }

        }

    }



}
