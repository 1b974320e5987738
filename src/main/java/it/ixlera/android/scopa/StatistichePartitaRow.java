/*
 * Holds one match's data for the statistics list and formats its duration and match time as
 * display text. giornoToString reads context and resources from the ScopaApplication singleton,
 * which must already exist.
 */
package it.ixlera.android.scopa;

import android.text.format.DateUtils;

import java.util.Date;

/**
 * This is the model for a single row on the Statistiche page screen.
 */
public class StatistichePartitaRow {
	public static String TAG = "StatistichePartitaRow";
	
	// params
	int rank=0;
	String nome="";
	int punti=0;
	int punti_avv=0;
	long durata=0; // in milliseconds
	long giorno=0; // timestamp in milliseconds
	String avversario="";
	int tipo_partita=ScopaApplication.GIOCA_VS_ANDROID;
	
	@Override
	public String toString() {
		return "";
	}
	
	public String tempoToString(){
		return tempoToString(durata);
	}
	/**
	 * Splits milliseconds into minutes and zero-padded seconds: 125000 gives min 2, s 5, then "2'
	 * 05\"".
	 */
	public static String tempoToString(long duration){
		long min = duration/60000;
		long s = (duration - 60000*min)/1000;
		String str = min +"' ";
		if(s<10){
			str+="0";
		}
		str += s+"\"";
		return str;
	}
	
	public String giornoToString(){
		ScopaApplication app = ScopaApplication.getInstance();
		Date now = new Date();
		Date matchDate = new Date(giorno);
		String strDate = DateUtils.formatDateTime(app.context, giorno, DateUtils.FORMAT_ABBREV_ALL);
		// Compares calendar fields in the default time zone; a match played today shows the
		// "today" string instead of the date.
		if(now.getYear()==matchDate.getYear() && now.getMonth() == matchDate.getMonth() && now.getDate()==matchDate.getDate()){
			strDate = app.res.getString(R.string.stat_oggi);
		}
		return strDate;
	}
}
