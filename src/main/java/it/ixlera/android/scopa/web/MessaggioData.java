/*
 * Holds one message: id, time, title, body and sender, with the strings starting empty.
 * setDataMessaggio keeps the raw time and its date-only text in step, and toString prints that
 * text, so it stays empty until the setter runs.
 */
package it.ixlera.android.scopa.web;

import android.text.format.DateUtils;

import it.ixlera.android.scopa.ScopaApplication;

/*
 * 1. msgId -> id del messaggio
 * 2. dataMessaggio -> data / ora
 * 3. titolo -> titolo del messaggio
 * 4. messaggio -> corpo del messaggio
 * 5. mittente
 */
public class MessaggioData {
	public int msgId;
	private long dataMessaggio;
	public String titolo, messaggio, mittente;
	private String dataMessaggioStr;
	
	public MessaggioData() {
		msgId = 0;
		dataMessaggio = 0;
		dataMessaggioStr = "";
		titolo = "";
		messaggio = "";
		mittente = "";
	}

	public long getDataMessaggio() {
		return dataMessaggio;
	}

	public void setDataMessaggio(long dataMessaggio) {
		this.dataMessaggio = dataMessaggio;
		dataMessaggioStr =  DateUtils.formatDateTime(ScopaApplication.getInstance().context, dataMessaggio, DateUtils.FORMAT_SHOW_DATE);
	}
	
	@Override
	public String toString() {
		return "(id="+msgId+"data="+dataMessaggioStr+"titolo="+titolo+"msg="+messaggio+"mittente="+mittente+")";
	}
}
