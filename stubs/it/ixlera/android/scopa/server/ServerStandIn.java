/*
 * STAND-IN for the game's own server, which cannot be had here. It is a plain HTTP server that
 * keeps everything in memory (players, connection requests and answers, play messages, friends'
 * data, messages and games) and answers each script the app calls in the form that the app's
 * parsers read (WebServerConnection, ManageWebActivity, RemoteWebPlayer, ManageVsAndroidActivity,
 * DonationActivity). It is no copy of the real server.
 *
 * The app reaches it through the PREF_SERVER setting, e.g. http://127.0.0.1:8080/android/ (the
 * script folder and the script name are appended by the app; only the last path segment is read).
 * Points are 3 per win and 1 per draw; the ranking is by points, then by wins.
 *
 * Start: java -cp target/classes it.ixlera.android.scopa.server.ServerStandIn 8080
 */
package it.ixlera.android.scopa.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ServerStandIn {

	/** A player, known by the android_id its device sends. */
	static class Giocatore {
		String androidId, nome = "", btName = "-", countryCode = "", mazzo = "bg", ip = "", connType = "-1", avatarId = "";
		boolean online, playing;
		int vittorie, pareggi, sconfitte, interruzioni;
		/** Games against Android per level (0 easy, 1 medium, 2 hard): wins, draws, losses, interruptions. */
		int[][] vsAndroid = new int[3][4];

		int punti() { return 3 * vittorie + pareggi; }
		int puntiVsAndroid(int livello) { return 3 * vsAndroid[livello][0] + vsAndroid[livello][1]; }
	}

	static class Messaggio {
		int id;
		String dest, titolo, testo, mittente;
		long data;
	}

	static class Partita {
		int id;
		String server, client;
	}

	private final Map<String, Giocatore> giocatori = new LinkedHashMap<>();
	private final List<Messaggio> messaggi = new ArrayList<>();
	private final List<Partita> partiteInCorso = new ArrayList<>();
	/** Connection channel: {mitt, dest, msg}; requests (code 0) and answers (codes 1, 2). */
	private final List<String[]> richieste = new ArrayList<>();
	private final List<String[]> risposte = new ArrayList<>();
	/** Play channel: "mitt\ndest" to the pending messages, in order. */
	private final Map<String, List<String>> play = new HashMap<>();
	/** Global parameters: name to {tipo, valore}. */
	private final Map<String, String[]> globalParams = new LinkedHashMap<>();
	private final Map<Integer, Float> adsConfig = new LinkedHashMap<>();
	private int ultimoMsgId, ultimaPartitaId, partiteFinite;

	private final int port;
	private HttpServer server;
	private ExecutorService executor;

	public ServerStandIn(int port) {
		this.port = port;
	}

	public static void main(String[] args) throws IOException {
		ServerStandIn s = new ServerStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		s.start();
		System.out.println("Game server stand-in on " + s.getBaseUrl() + " (set PREF_SERVER to it)");
	}

	public synchronized void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		executor = Executors.newCachedThreadPool();
		server.setExecutor(executor);
		server.createContext("/", this::gestisci);
		server.start();
	}

	public synchronized void stop() {
		if (server != null) server.stop(0);
		if (executor != null) executor.shutdownNow();
		server = null;
	}

	public int getPort() {
		return server != null ? server.getAddress().getPort() : port;
	}

	/** The value for the app's PREF_SERVER setting. */
	public String getBaseUrl() {
		return "http://127.0.0.1:" + getPort() + "/android/";
	}

	// What the server's operator sets
	public synchronized void setGlobalParam(String tipo, String nome, String valore) {
		globalParams.put(nome, new String[] { tipo, valore });
	}

	public synchronized void setAdsConfig(int id, float valore) {
		adsConfig.put(id, valore);
	}

	/** Whether a request or answer from mitt to dest is still on the connection channel (read by nobody). */
	public synchronized boolean inAttesa(String mitt, String dest) {
		for (List<String[]> coda : List.of(richieste, risposte))
			for (String[] v : coda)
				if (v[0].equals(mitt) && v[1].equals(dest)) return true;
		return false;
	}

	/** A message from the server (its sender starts with "-", which the app accepts from anyone). */
	public synchronized void inviaMessaggio(String androidIdDest, String titolo, String testo) {
		aggiungiMessaggio(androidIdDest, titolo, testo, "-server");
	}

	private void gestisci(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			String script = path.substring(path.lastIndexOf('/') + 1);
			Map<String, String> p = leggiParametri(ex.getRequestURI().getRawQuery(), "UTF-8");
			if ("POST".equals(ex.getRequestMethod())) {
				String charset = "ISO-8859-1"; // UrlEncodedFormEntity's default
				String ct = ex.getRequestHeaders().getFirst("Content-Type");
				if (ct != null && ct.toLowerCase().contains("charset="))
					charset = ct.substring(ct.toLowerCase().indexOf("charset=") + 8).trim();
				p.putAll(leggiParametri(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1), charset));
			}
			String ip = ex.getRemoteAddress().getAddress().getHostAddress();
			String[] risposta;
			synchronized (this) {
				risposta = rispondi(script, p, ip);
			}
			if (risposta == null) {
				ex.sendResponseHeaders(404, -1);
				return;
			}
			byte[] body = risposta[1].getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", risposta[0] + "; charset=utf-8");
			ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
			if (body.length > 0) {
				try (OutputStream out = ex.getResponseBody()) {
					out.write(body);
				}
			}
		} finally {
			ex.close();
		}
	}

	private String[] rispondi(String script, Map<String, String> p, String ip) throws UnsupportedEncodingException {
		Giocatore g;
		switch (script) {
		case "_android_login.php":
			if (vuoto(p.get("android_id"))) return testo("KO");
			g = giocatore(p.get("android_id"));
			g.nome = p.getOrDefault("nome_giocatore", g.nome);
			g.btName = vuoto(p.get("bt_name")) ? "-" : p.get("bt_name");
			g.countryCode = p.getOrDefault("country_code", g.countryCode);
			g.mazzo = p.getOrDefault("mazzo", g.mazzo);
			g.connType = p.getOrDefault("connection_type", g.connType);
			g.ip = ip;
			g.online = true;
			g.playing = false;
			return testo("OK");
		case "_android_logout.php":
			g = giocatori.get(p.get("android_id"));
			if (g != null) g.online = g.playing = false;
			return testo("OK");
		case "_android_get_mydata.php": {
			g = giocatori.get(p.get("android_id"));
			if (g == null) return testo("");
			StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><mydata>");
			tag(x, "posizione", "" + posizione(g));
			tag(x, "punti", "" + g.punti());
			tag(x, "country", g.countryCode);
			tag(x, "vittorie", "" + g.vittorie);
			tag(x, "pareggi", "" + g.pareggi);
			tag(x, "sconfitte", "" + g.sconfitte);
			tag(x, "interruzioni", "" + g.interruzioni);
			return xml(x.append("</mydata>"));
		}
		case "_android_get_stat_correnti.php": {
			int online = 0;
			for (Giocatore o : giocatori.values()) if (o.online) online++;
			return xml(new StringBuilder("<stat><utenti>" + online + "</utenti><partite>" + partiteInCorso.size() + "</partite></stat>"));
		}
		case "_android_get_stat_totali.php":
			return xml(new StringBuilder("<stat><partite>" + partiteFinite + "</partite><utenti>" + giocatori.size() + "</utenti></stat>"));
		case "_android_get_lista_avversari.php": {
			int num = intero(p.get("num"), 20);
			StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><avversari>");
			for (Giocatore o : giocatori.values()) {
				if (num <= 0) break;
				if (!o.online || o.playing) continue;
				num--;
				x.append("<avversario>");
				tag(x, "nome", o.nome);
				tag(x, "android_id", o.androidId);
				tag(x, "bt_name", o.btName);
				tag(x, "country_code", o.countryCode);
				tag(x, "ip", o.ip);
				tag(x, "conn_type", o.connType);
				tag(x, "ranking", "" + posizione(o));
				tag(x, "pti", "" + o.punti());
				tag(x, "vittorie", "" + o.vittorie);
				tag(x, "pareggi", "" + o.pareggi);
				tag(x, "sconfitte", "" + o.sconfitte);
				tag(x, "interruzioni", "" + o.interruzioni);
				if (o.avatarId.length() >= 5) tag(x, "avatar_id", o.avatarId);
				x.append("</avversario>");
			}
			return xml(x.append("</avversari>"));
		}
		case "_android_get_data_amico.php": {
			g = giocatori.get(p.get("android_id"));
			if (g == null) return testo("");
			StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><amico>");
			tag(x, "nome", g.nome);
			tag(x, "bt_name", g.btName);
			tag(x, "country_code", g.countryCode);
			tag(x, "mazzo", g.mazzo);
			tag(x, "stato", g.playing ? "playing" : g.online ? "online" : "offline");
			tag(x, "ranking", "" + posizione(g));
			tag(x, "pti", "" + g.punti());
			tag(x, "ip", g.ip);
			tag(x, "vittorie", "" + g.vittorie);
			tag(x, "pareggi", "" + g.pareggi);
			tag(x, "sconfitte", "" + g.sconfitte);
			tag(x, "interruzioni", "" + g.interruzioni);
			return xml(x.append("</amico>"));
		}
		case "_android_get_msg.php": {
			int last = intero(p.get("last_msg"), 0);
			for (Messaggio m : messaggi) {
				if (m.id <= last || !m.dest.equals(p.get("android_id"))) continue;
				StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><msg>");
				tag(x, "id", "" + m.id);
				tag(x, "titolo", m.titolo);
				tag(x, "messaggio", m.testo);
				tag(x, "mittente", m.mittente);
				tag(x, "data", "" + m.data);
				return xml(x.append("</msg>"));
			}
			return testo("");
		}
		case "_android_send_msg_amico.php":
			g = giocatori.get(p.get("android_id_mitt"));
			if (vuoto(p.get("android_id_dest")) || vuoto(p.get("msg"))) return testo("KO");
			aggiungiMessaggio(p.get("android_id_dest"), g != null ? g.nome : "-", p.get("msg"), p.get("android_id_mitt"));
			return testo("OK");
		case "_android_get_global_param.php": {
			StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><params>");
			for (Map.Entry<String, String[]> e : globalParams.entrySet()) {
				x.append("<param>");
				tag(x, "tipo", e.getValue()[0]);
				tag(x, "nome", e.getKey());
				tag(x, "valore", e.getValue()[1]);
				x.append("</param>");
			}
			return xml(x.append("</params>"));
		}
		case "_android_get_ads_config.php": {
			StringBuilder t = new StringBuilder();
			for (Map.Entry<Integer, Float> e : adsConfig.entrySet())
				t.append(t.length() > 0 ? ";" : "").append(e.getKey()).append('=').append(e.getValue());
			return testo(t.toString());
		}
		case "_android_get_avatar.php":
			g = giocatori.get(p.get("android_id"));
			return testo(g != null ? g.avatarId : "");
		case "_android_post_avatar.php":
			if (vuoto(p.get("android_id"))) return testo("KO");
			giocatore(p.get("android_id")).avatarId = p.getOrDefault("avatar_id", "");
			return testo("OK");
		case "_android_inizio.php": {
			Partita partita = new Partita();
			partita.id = ++ultimaPartitaId;
			partita.server = p.getOrDefault("android_id_server", "");
			partita.client = p.getOrDefault("android_id_client", "");
			partiteInCorso.add(partita);
			giocatore(partita.server).playing = true;
			giocatore(partita.client).playing = true;
			return testo("" + partita.id);
		}
		case "_android_fine.php": {
			String server = p.getOrDefault("android_id_server", ""), client = p.getOrDefault("android_id_client", "");
			int g1 = intero(p.get("punti_g1"), 0), g2 = intero(p.get("punti_g2"), 0);
			Giocatore gs = giocatore(server), gc = giocatore(client);
			if (g1 > g2) { gs.vittorie++; gc.sconfitte++; }
			else if (g1 < g2) { gs.sconfitte++; gc.vittorie++; }
			else { gs.pareggi++; gc.pareggi++; }
			partiteFinite++;
			chiudiPartite(server, client);
			return testo("OK");
		}
		case "_android_interrotta.php":
			if (vuoto(p.get("android_id"))) return testo("KO");
			g = giocatore(p.get("android_id"));
			g.interruzioni++;
			chiudiPartite(g.androidId, null);
			return testo("OK");
		case "_android_classifica.php": {
			List<Giocatore> lista = classifica(-1);
			int da = Math.max(0, intero(p.get("limit1"), 0)), quanti = intero(p.get("limit2"), 20);
			StringBuilder h = new StringBuilder("<html><body><table>");
			for (int i = da; i < lista.size() && i < da + quanti; i++)
				riga(h, i + 1, lista.get(i), lista.get(i).punti(), p.get("android_id"));
			return new String[] { "text/html", h.append("</table></body></html>").toString() };
		}
		case "_vs_android_fine.php": {
			if (vuoto(p.get("android_id"))) return testo("KO");
			g = giocatore(p.get("android_id"));
			g.nome = p.getOrDefault("nome_giocatore", g.nome);
			g.countryCode = p.getOrDefault("country_code", g.countryCode);
			int livello = intero(p.get("avversario"), -1);
			if (livello < 0 || livello > 2) return testo("KO");
			int puntiG = intero(p.get("puntiG"), 0), puntiA = intero(p.get("puntiA"), 0);
			int esito = "1".equals(p.get("stato")) ? 3 : puntiG > puntiA ? 0 : puntiG == puntiA ? 1 : 2;
			g.vsAndroid[livello][esito]++;
			return testo("OK");
		}
		case "_vs_android_get_stat_totali.php": {
			String[] livelli = { "easy", "medium", "difficult" };
			StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><stat>");
			for (int l = 0; l < 3; l++) {
				int partite = 0, giocatoriLivello = 0;
				for (Giocatore o : giocatori.values()) {
					int n = o.vsAndroid[l][0] + o.vsAndroid[l][1] + o.vsAndroid[l][2] + o.vsAndroid[l][3];
					partite += n;
					if (n > 0) giocatoriLivello++;
				}
				tag(x, "p_" + livelli[l], "" + partite);
				tag(x, "g_" + livelli[l], "" + giocatoriLivello);
			}
			return xml(x.append("</stat>"));
		}
		case "_vs_android_classifica.php": {
			int livello = Math.min(2, Math.max(0, intero(p.get("avversario"), 1)));
			StringBuilder h = new StringBuilder("<html><body><table>");
			int pos = 0;
			for (Giocatore o : classifica(livello))
				riga(h, ++pos, o, o.puntiVsAndroid(livello), p.get("android_id"));
			return new String[] { "text/html", h.append("</table></body></html>").toString() };
		}
		case "_android_write_conn.php": {
			String msg = p.getOrDefault("msg", "");
			String[] voce = { p.getOrDefault("android_id_mitt", ""), p.getOrDefault("android_id_dest", ""), msg };
			if (msg.startsWith("0\t")) richieste.add(voce);
			else risposte.add(voce);
			return testo("OK");
		}
		case "_android_read_conn_q.php":
			return testo(preleva(richieste, p.get("android_id")));
		case "_android_read_conn_a.php":
			return testo(preleva(risposte, p.get("android_id")));
		case "_android_remove_conn.php": {
			String id = p.getOrDefault("android_id", "");
			for (Iterator<String[]> it = richieste.iterator(); it.hasNext();) {
				String[] v = it.next();
				if (v[0].equals(id) || v[1].equals(id)) it.remove();
			}
			for (Iterator<String[]> it = risposte.iterator(); it.hasNext();)
				if (it.next()[1].equals(id)) it.remove();
			return testo("OK");
		}
		case "_android_write_play.php":
			play.computeIfAbsent(p.get("android_id_mitt") + "\n" + p.get("android_id_dest"), k -> new ArrayList<>())
					.add(p.getOrDefault("msg", ""));
			return testo("OK");
		case "_android_read_play_multiple.php": {
			List<String> coda = play.remove(p.get("android_id_mitt") + "\n" + p.get("android_id_dest"));
			return testo(coda == null ? "" : String.join("<>", coda));
		}
		}
		return null;
	}

	private Giocatore giocatore(String androidId) {
		Giocatore g = giocatori.get(androidId);
		if (g == null) {
			g = new Giocatore();
			g.androidId = androidId;
			giocatori.put(androidId, g);
		}
		return g;
	}

	/** Players by points then wins, all (livello -1) or those who played that level against Android. */
	private List<Giocatore> classifica(int livello) {
		List<Giocatore> lista = new ArrayList<>();
		for (Giocatore o : giocatori.values()) {
			if (livello >= 0 && o.vsAndroid[livello][0] + o.vsAndroid[livello][1] + o.vsAndroid[livello][2] + o.vsAndroid[livello][3] == 0)
				continue;
			lista.add(o);
		}
		lista.sort((a, b) -> livello < 0
				? (a.punti() != b.punti() ? b.punti() - a.punti() : b.vittorie - a.vittorie)
				: (a.puntiVsAndroid(livello) != b.puntiVsAndroid(livello) ? b.puntiVsAndroid(livello) - a.puntiVsAndroid(livello)
						: b.vsAndroid[livello][0] - a.vsAndroid[livello][0]));
		return lista;
	}

	private int posizione(Giocatore g) {
		return classifica(-1).indexOf(g) + 1;
	}

	private void riga(StringBuilder h, int pos, Giocatore g, int punti, String me) {
		boolean io = g.androidId.equals(me);
		h.append("<tr>").append(io ? "<td><b>" : "<td>").append(pos).append('.').append(io ? "</b></td>" : "</td>")
				.append("<td>").append(esc(g.nome)).append("</td><td>").append(esc(g.countryCode)).append("</td><td>")
				.append(punti).append("</td></tr>");
	}

	private void chiudiPartite(String a, String b) {
		for (Iterator<Partita> it = partiteInCorso.iterator(); it.hasNext();) {
			Partita partita = it.next();
			if (partita.server.equals(a) || partita.client.equals(a) || partita.server.equals(b) || partita.client.equals(b))
				it.remove();
		}
		for (String id : new String[] { a, b })
			if (id != null && giocatori.containsKey(id)) giocatori.get(id).playing = false;
	}

	private void aggiungiMessaggio(String dest, String titolo, String testo, String mittente) {
		Messaggio m = new Messaggio();
		m.id = ++ultimoMsgId;
		m.dest = dest;
		m.titolo = titolo;
		m.testo = testo;
		m.mittente = mittente;
		m.data = System.currentTimeMillis();
		messaggi.add(m);
	}

	/** Takes the first message addressed to dest off the queue, URL-encoded as the app decodes it. */
	private static String preleva(List<String[]> coda, String dest) throws UnsupportedEncodingException {
		for (Iterator<String[]> it = coda.iterator(); it.hasNext();) {
			String[] v = it.next();
			if (v[1].equals(dest)) {
				it.remove();
				return URLEncoder.encode(v[2], "UTF-8");
			}
		}
		return "";
	}

	/** Elements are written only with a value: the app's pull parsers take the last text before an end tag. */
	private static void tag(StringBuilder x, String nome, String valore) {
		if (valore != null && valore.length() > 0)
			x.append('<').append(nome).append('>').append(esc(valore)).append("</").append(nome).append('>');
	}

	private static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static String[] testo(String s) {
		return new String[] { "text/plain", s };
	}

	private static String[] xml(StringBuilder x) {
		return new String[] { "text/xml", x.toString() };
	}

	private static boolean vuoto(String s) {
		return s == null || s.isEmpty();
	}

	private static int intero(String s, int def) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return def;
		}
	}

	private static Map<String, String> leggiParametri(String s, String charset) throws UnsupportedEncodingException {
		Map<String, String> p = new HashMap<>();
		if (s == null) return p;
		for (String coppia : s.split("&")) {
			if (coppia.isEmpty()) continue;
			int i = coppia.indexOf('=');
			String k = i < 0 ? coppia : coppia.substring(0, i), v = i < 0 ? "" : coppia.substring(i + 1);
			p.put(URLDecoder.decode(k, charset), URLDecoder.decode(v, charset));
		}
		return p;
	}
}
