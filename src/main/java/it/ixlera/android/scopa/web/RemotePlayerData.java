/*
 * Holds a remote player's identity, address, ranking, points and stats, with placeholder strings
 * until real values are set; nome has no default and starts null.
 */
package it.ixlera.android.scopa.web;

public class RemotePlayerData {

	public String mRemoteBTName = "";
	public String mRemoteAndroidId = "";
	public String nome;
	
	public String mRemoteCountryCode = "";
	public String mRemoteIpAddress = "";
	public String mRemoteRanking = "--.";
	public int mRemoteRankingInt = 0;
	public String mRemotePti = "-";
	public int mRemotePtiInt = 0;
	public String mRemoteStat = "(-/-/-/-)";	// vinti/perse//pareggi/totali
}
