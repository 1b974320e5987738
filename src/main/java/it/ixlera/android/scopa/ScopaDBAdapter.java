package it.ixlera.android.scopa;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import it.ixlera.android.scopa.web.MessaggioData;
import it.ixlera.android.scopa.web.RemoteWebPlayer;

import java.util.Date;

/**
 * Wraps the SQLite file holding three tables: game history (storicoPartite), messages and friends.
 * Callers must call open() before any other method and close() afterwards, because every method
 * uses db directly.
 */
public class ScopaDBAdapter {

	public static String TAG = "ScopaDBAdapter";

	
	public static final String MESSAGGI_KEY_ID = "messaggi_id";
	public static final String MESSAGGI_KEY_DATA = "messaggi_data";
	public static final String MESSAGGI_KEY_TITOLO = "messaggi_titolo";
	public static final String MESSAGGI_KEY_MESSAGGIO = "messaggi_messaggio";
	
	/**
	 * These indexes follow the projection order in getAllMessaggi, so reordering either side
	 * breaks code that reads those cursors.
	 */
	public static final int MESSAGGI_INDEX_ID = 0;
	public static final int MESSAGGI_INDEX_DATA = 1;
	public static final int MESSAGGI_INDEX_TITOLO = 2;
	public static final int MESSAGGI_INDEX_MESSAGGIO = 3;
	
	
	public static final String AMICI_KEY_ANDROID_ID = "amici_android_id";
	public static final String AMICI_KEY_NAME = "amici_name";
	public static final String AMICI_KEY_BTNAME = "amici_btname";
	public static final String AMICI_KEY_RANKING = "amici_ranking";
	public static final String AMICI_KEY_PTI = "amici_pti";
	public static final String AMICI_KEY_STAT = "amici_stat";
	public static final String AMICI_KEY_COUNTRY = "amici_country";
	public static final String AMICI_KEY_MAZZO = "amici_mazzo";
	public static final String AMICI_KEY_STATO = "amici_stato";
	
	
	/**
	 * These indexes follow the projection order in getAllAmici and must change together with it.
	 */
	public static final int AMICI_INDEX_ANDROID_ID = 0;
	public static final int AMICI_INDEX_NAME = 1;
	public static final int AMICI_INDEX_BTNAME = 2;
	public static final int AMICI_INDEX_RANKING = 3;
	public static final int AMICI_INDEX_PTI = 4;
	public static final int AMICI_INDEX_STAT = 5;
	public static final int AMICI_INDEX_COUNTRY = 6;
	public static final int AMICI_INDEX_MAZZO = 7;
	public static final int AMICI_INDEX_STATO = 8;
	
	/**
	 * Each *_COLUMN index is the position of its key in the projections of getAllEntries,
	 * getAllEntriesPerTipo and getEntry.
	 */
	public static final String KEY_ID = "_id";
	public static final int KEY_COLUMN = 0;
	public static final String KEY_NOME = "nome";
	public static final int NOME_COLUMN = 1;
	public static final String KEY_PUNTI = "punti";
	public static final int PUNTI_COLUMN = 2;
	public static final String KEY_PUNTI_AVV = "punti_avversario";
	public static final int PUNTI_AVV_COLUMN = 3;
	public static final String KEY_DURATA = "tempo";
	public static final int DURATA_COLUMN = 4;
	public static final String KEY_GIORNO = "giorno";
	public static final int GIORNO_COLUMN = 5;
	public static final String KEY_AVVERSARIO = "avversario";
	public static final int AVVERSARIO_COLUMN = 6;
	public static final String KEY_TIPOPARTITA = "tipo_partita";
	public static final int TIPOPARTITA_COLUMN = 7;
	
	private static final String DATABASE_NAME = "scopa_partite.db";
	private static final String TABLE_STORICO = "storicoPartite";
	private static final String TABLE_MESSAGGI = "messaggi";
	private static final String TABLE_AMICI = "amici";
	private static final int DATABASE_VERSION = 1;
	
	/**
	 * SQLite gives the declared type "long" numeric affinity, so the millisecond values for tempo
	 * and giorno are stored as integers.
	 */
	private static final String CREATE_TABLE_STORICO =
	    "create table " + TABLE_STORICO + " (" + KEY_ID + " integer primary key autoincrement, "
		    + KEY_NOME + " text not null," + KEY_PUNTI + " integer,"
		    + KEY_PUNTI_AVV + " integer," + KEY_DURATA + " long," + KEY_GIORNO + " long,"
		    + KEY_AVVERSARIO + " text not null," + KEY_TIPOPARTITA + " integer);";

	/**
	 * msgId is used directly as the integer primary key, so inserting a message whose id is
	 * already stored makes insert return -1.
	 */
	private static final String CREATE_TABLE_MESSAGGI =
	    "create table " + TABLE_MESSAGGI + " (" + MESSAGGI_KEY_ID + " integer primary key, "
		    + MESSAGGI_KEY_DATA + " long,"
		    + MESSAGGI_KEY_TITOLO + " text,"
		    + MESSAGGI_KEY_MESSAGGIO + " text);";

	/**
	 * The android id is the primary key, so at most one row exists per remote device.
	 */
	private static final String CREATE_TABLE_AMICI =
	    "create table " + TABLE_AMICI + " (" + AMICI_KEY_ANDROID_ID + " text not null primary key, "
		    + AMICI_KEY_NAME + " text not null,"
		    + AMICI_KEY_BTNAME + " text not null,"
		    + AMICI_KEY_RANKING + " integer,"
		    + AMICI_KEY_PTI + " integer,"
		    + AMICI_KEY_STAT + " text not null,"
		    + AMICI_KEY_COUNTRY + " text not null,"
		    + AMICI_KEY_MAZZO + " text not null,"
		    + AMICI_KEY_STATO + " text not null);";

	private final Context context;
	private ScopaDBOpenHelper dbHelper;
	private SQLiteDatabase db;

	public ScopaDBAdapter(Context _context) {
		ScopaApplication.log(TAG, "constructor()");
		this.context = _context;
		dbHelper = new ScopaDBOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * If a writable handle cannot be had, this falls back to a read-only one so queries still
	 * work. Write methods then cannot succeed.
	 */
	public void open() throws SQLException {
		try {
			db = dbHelper.getWritableDatabase();
		} catch (SQLiteException ex) {
			db = dbHelper.getReadableDatabase();
		}
	}

	/**
	 * Does nothing if open() never produced a handle.
	 */
	public void close() {
		if (db != null) {
			db.close();
		}
	}

	/**
	 * Insert a new entry in the database.
	 * 
	 * @param giocatore
	 * @param avversario
	 * @param durata
	 * @param tipoPartita
	 * @return the row ID of the inserted row, or -1 if an error occurred
	 */
	public long insertEntry(Giocatore giocatore, Giocatore avversario, long durata, int tipoPartita) {
		// Remote players get their device name appended. For example, nome "Luca" on device "tab"
		// is stored as "Luca (tab)".
		String nomeGiocatore = giocatore.nome;
		if (giocatore instanceof RemotePlayer) {
			nomeGiocatore += " (" + ((RemotePlayer) giocatore).getDeviceName() + ")";
		}
		String nomeAvversario = avversario.nome;
		if (avversario instanceof RemotePlayer) {
			nomeAvversario += " (" + ((RemotePlayer) avversario).getDeviceName() + ")";
		}

		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_NOME, nomeGiocatore);
		initialValues.put(KEY_PUNTI, giocatore.punteggio.getPunti());
		initialValues.put(KEY_PUNTI_AVV, avversario.punteggio.getPunti());
		initialValues.put(KEY_DURATA, durata);
		// giorno is the time of saving in milliseconds since the epoch, taken when the entry is
		// inserted.
		Date date = new Date();
		initialValues.put(KEY_GIORNO, date.getTime());
		initialValues.put(KEY_AVVERSARIO, nomeAvversario);
		initialValues.put(KEY_TIPOPARTITA, tipoPartita);
		// Insert it into the database.
		return db.insert(TABLE_STORICO, null, initialValues);
	}

	/**
	 * Update RemoteWebPlayer data in DB
	 * 
	 * @param amico
	 * @return the number of rows affected
	 */
	public long updateAmico(RemoteWebPlayer amico) {
		ScopaApplication.log(TAG, "updateAmico() - " + amico);

		ContentValues initialValues = new ContentValues();
		initialValues.put(AMICI_KEY_NAME, amico.nome);
		initialValues.put(AMICI_KEY_BTNAME, amico.mRemoteBTName);
		initialValues.put(AMICI_KEY_RANKING, amico.mRemoteRankingInt);
		initialValues.put(AMICI_KEY_PTI, amico.mRemotePtiInt);
		initialValues.put(AMICI_KEY_STAT, amico.mRemoteStat);
		initialValues.put(AMICI_KEY_COUNTRY, amico.mRemoteCountryCode);
		initialValues.put(AMICI_KEY_MAZZO, amico.mRemoteMazzo);
		initialValues.put(AMICI_KEY_STATO, amico.mRemoteStato);

		// Matches only on android id. It returns 0 and inserts nothing if the friend is not stored
		// yet.
		return db.update(TABLE_AMICI, initialValues, AMICI_KEY_ANDROID_ID + " = ?",
		    new String[] { String.valueOf(amico.mRemoteAndroidId) });
	}

	/**
	 * Insert RemoteWebPlayer in DB
	 * 
	 * @param amico
	 * @return the row ID of the inserted row, or -1 if an error occurred
	 */
	public long insertAmico(RemoteWebPlayer amico) {
		ScopaApplication.log(TAG, "insertAmico() - " + amico);

		ContentValues initialValues = new ContentValues();
		initialValues.put(AMICI_KEY_ANDROID_ID, amico.mRemoteAndroidId);
		initialValues.put(AMICI_KEY_NAME, amico.nome);
		initialValues.put(AMICI_KEY_BTNAME, amico.mRemoteBTName);
		initialValues.put(AMICI_KEY_RANKING, amico.mRemoteRankingInt);
		initialValues.put(AMICI_KEY_PTI, amico.mRemotePtiInt);
		initialValues.put(AMICI_KEY_STAT, amico.mRemoteStat);
		initialValues.put(AMICI_KEY_COUNTRY, amico.mRemoteCountryCode);
		initialValues.put(AMICI_KEY_MAZZO, amico.mRemoteMazzo);
		initialValues.put(AMICI_KEY_STATO, amico.mRemoteStato);

		Cursor amici = getAllAmici();
		int nAmici = amici.getCount();
		amici.close();
		// limite massimo di amici; chi e' gia' tra gli amici viene solo reinserito
		if (nAmici >= 20 && !existsAmico(amico.mRemoteAndroidId)) {
			ScopaApplication.log(TAG, "insertAmico() - NO INSERT: limite raggiunto");
			return -1;
		} else {
			// se c'e' gia' lo tolgo, e lo inserisco ex-novo
			removeAmico(amico.mRemoteAndroidId);

			// ora lo inserisco ex-novo come amico
			return db.insert(TABLE_AMICI, null, initialValues);
		}
	}

	/**
	 * Check if there's already someone else with this android_id
	 * 
	 * @param amico_id
	 * @return TRUE is someone with same id already exists
	 */
	public boolean existsAmico(String amico_id) {
		ScopaApplication.log(TAG, "existsAmico() - " + amico_id);

		// Only whether a row exists matters, so a constant is selected.
		String sql = "select 1 "
		    + " from " + TABLE_AMICI
		    + " where " + AMICI_KEY_ANDROID_ID + " = ? ";

		Cursor cursor = db.rawQuery(sql , new String[] {
			amico_id
		});
		boolean ex = cursor.getCount() > 0;
		cursor.close();
		return ex;
	}

	/**
	 * Insert a new messaggio in the database.
	 * 
	 * @param messaggio
	 * @return the row ID of the inserted row, or -1 if an error occurred
	 */
	public long insertMessaggio(MessaggioData messaggio) {
		ScopaApplication.log(TAG, "insertMessaggio() - " + messaggio);

		long ret = -1;

		// accetto il messaggio solo se proviene dal server (mittente che
		// inizia con "-") o da un amico
		if ((messaggio.mittente != null)
		    && (messaggio.mittente.startsWith("-")
		    || existsAmico(messaggio.mittente))) {

			ContentValues initialValues = new ContentValues();
			initialValues.put(MESSAGGI_KEY_ID, messaggio.msgId);
			initialValues.put(MESSAGGI_KEY_DATA, messaggio.getDataMessaggio());
			initialValues.put(MESSAGGI_KEY_TITOLO, messaggio.titolo);
			initialValues.put(MESSAGGI_KEY_MESSAGGIO, messaggio.messaggio);

			ret = db.insert(TABLE_MESSAGGI, null, initialValues);
		}
		return ret;
	}

	/**
	 * Delete an amico from the database, by android_id (primary key)
	 * 
	 * @param amico_id
	 * @return
	 */
	public boolean removeAmico(String amico_id) {
		// A null id becomes the text "null" here through String.valueOf.
		return db.delete(TABLE_AMICI, AMICI_KEY_ANDROID_ID + " = ?",
		    new String[] { String.valueOf(amico_id) }) > 0;
	}

	/**
	 * Delete a messaggio from the database, by id (primary key)
	 * 
	 * @param id
	 * @return
	 */
	public boolean removeMessaggio(int id) {
		return db.delete(TABLE_MESSAGGI, MESSAGGI_KEY_ID + " = '" + id + "'", null) > 0;
	}

	/**
	 * Return a Cursor over all rows in the database. We don't need any other
	 * info here
	 * 
	 * @return Cursor over all messaggi
	 */
	public Cursor getAllMessaggi() {
		// Newest messages come first, by stored message date.
		return db.query(TABLE_MESSAGGI, new String[] {
		    MESSAGGI_KEY_ID,
		    MESSAGGI_KEY_DATA,
		    MESSAGGI_KEY_TITOLO,
		    MESSAGGI_KEY_MESSAGGIO
		}, "", null, null, null, MESSAGGI_KEY_DATA + " desc");
	}

	/**
	 * Return a Cursor over all rows in the database
	 * 
	 * @return Cursor over all amici
	 */
	public Cursor getAllAmici() {
		// Friends are listed by ranking, ascending.
		return db.query(TABLE_AMICI, new String[] {
		    AMICI_KEY_ANDROID_ID,
		    AMICI_KEY_NAME,
		    AMICI_KEY_BTNAME,
		    AMICI_KEY_RANKING,
		    AMICI_KEY_PTI,
		    AMICI_KEY_STAT,
		    AMICI_KEY_COUNTRY,
		    AMICI_KEY_MAZZO,
		    AMICI_KEY_STATO
		}, "", null, null, null, AMICI_KEY_RANKING);
	}

	/**
	 * Return a Cursor over all rows in the database
	 * 
	 * @return Cursor over all entries
	 */
	public Cursor getAllEntries() {
		// Create a new cursor with all the rows:
		return db.query(TABLE_STORICO, new String[] {
		    KEY_ID,
		    KEY_NOME,
		    KEY_PUNTI,
		    KEY_PUNTI_AVV,
		    KEY_DURATA,
		    KEY_GIORNO,
		    KEY_AVVERSARIO,
		    KEY_TIPOPARTITA
		}, "", null, null, null, KEY_PUNTI + " desc," + KEY_DURATA);
	}
	/**
	 * Return a Cursor over the rows of the given tipo partita
	 * 
	 * @return Cursor over the matching entries
	 */
	public Cursor getAllEntriesPerTipo(int tipoPartita) {
		// The type values used by the statistics tabs are 1 vs Android, 2 vs amico, 3 Bluetooth
		// and 4 web.
		String where = KEY_TIPOPARTITA + "=" + tipoPartita;
		// Create a new cursor with all the rows:
		return db.query(TABLE_STORICO, new String[] {
		    KEY_ID,
		    KEY_NOME,
		    KEY_PUNTI,
		    KEY_PUNTI_AVV,
		    KEY_DURATA,
		    KEY_GIORNO,
		    KEY_AVVERSARIO,
		    KEY_TIPOPARTITA
		}, where, null, null, null, KEY_PUNTI + " desc," + KEY_DURATA);
	}

	/**
	 * Get a specific row (by rowId)
	 * 
	 * @param rowId
	 * @return the matching row, or null if not found
	 */
	public StatistichePartitaRow getEntry(long rowId) {
		StatistichePartitaRow row = new StatistichePartitaRow();
		String where = KEY_ID + "=" + rowId;

		Cursor c = db.query(true, TABLE_STORICO, new String[] {
		    KEY_ID,
		    KEY_NOME,
		    KEY_PUNTI,
		    KEY_PUNTI_AVV,
		    KEY_DURATA,
		    KEY_GIORNO,
		    KEY_AVVERSARIO,
		    KEY_TIPOPARTITA
		}, where, null, null, null, null, null);

		// Returns null when no row has this id. Otherwise only the first row is read.
		if ((c.getCount() == 0) || !c.moveToFirst()) {
			row = null;
		} else {
			row.nome = c.getString(NOME_COLUMN);
			row.punti = c.getInt(PUNTI_COLUMN);
			row.punti_avv = c.getInt(PUNTI_AVV_COLUMN);
			row.durata = c.getLong(DURATA_COLUMN);
			row.giorno = c.getLong(GIORNO_COLUMN);
			row.avversario = c.getString(AVVERSARIO_COLUMN);
			row.tipo_partita = c.getInt(TIPOPARTITA_COLUMN);
		}
		c.close();
		return row;
	}

	/**
	 * Update a StatistichePartitaRow (not implemented, always returns true)
	 * 
	 * @param rowId id of the row to update
	 * @param row value to set
	 * @return true
	 */
	public boolean updateEntry(long rowId, StatistichePartitaRow row) {
		return true;
	}

	/********************** INNER CLASS **********************/
	private static class ScopaDBOpenHelper extends SQLiteOpenHelper {
		public ScopaDBOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
			ScopaApplication.log(TAG, "ScopaDBOpenHelper.constructor()");
		}

		// Called when no database exists in disk and the helper class needs
		// to create a new one.
		@Override
		public void onCreate(SQLiteDatabase db) {
			ScopaApplication.log(TAG, "ScopaDBOpenHelper.onCreate()");
			// All three tables are created in the same onCreate, so an existing file never gains a
			// table added here later.
			db.execSQL(CREATE_TABLE_STORICO);
			db.execSQL(CREATE_TABLE_AMICI);
			db.execSQL(CREATE_TABLE_MESSAGGI);
		}

		// Called when there is a database version mismatch; only logs the
		// versions.
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			ScopaApplication.log(TAG, "ScopaDBOpenHelper.onUpgrade()");
			ScopaApplication.log(TAG, "old = " + oldVersion);
			ScopaApplication.log(TAG, "new = " + newVersion);
		}
	}
}
