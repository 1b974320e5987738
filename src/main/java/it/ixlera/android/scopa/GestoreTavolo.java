/*
 * Runs one Scopa match on a dedicated thread as a state machine over the shared Tavolo, and
 * updates the graphic view through TavoloGraficoActivity.updateGUI. avvia() stores the table and
 * starts run(). run() reads the current FSM state, does that state's step (deal, computer move,
 * check a play, prepare the next hand, score), then waits on the Tavolo monitor until the state
 * changes. The mHandler turns opponent messages (Bluetooth or web) into moves and state changes on
 * the table. The remote handshake is split between the two: the server deals and sends the cards,
 * while both sides wait for MSG_AVVIA_PARTITA or MSG_NUOVE_CARTE before moving to DI_MANO.
 * verificaPunti closes the match by saving results to the database and SharedPreferences.
 */
package it.ixlera.android.scopa;

import static it.ixlera.android.scopa.ScopaApplication.log;

import android.content.SharedPreferences;
import android.database.SQLException;
import android.os.Handler;
import android.os.Message;

import it.ixlera.android.scopa.Tavolo.FSM;
import it.ixlera.android.scopa.vsandroid.ManageVsAndroidActivity;
import it.ixlera.android.scopa.web.RemoteWebPlayer;
import it.ixlera.android.scopa.web.WebServerConnection;

import java.util.ArrayList;
import java.util.Date;

/**
 * <p>
 * Gestore principale della logica della partita: esegue in un thread dedicato
 * la Finite State Machine che modella lo stato di ogni singola partita e
 * aggiorna l'interfaccia grafica.
 * </p>
 */
public class GestoreTavolo implements Runnable {

    /**
     * TAG di riconoscimento per i messaggi del LOG
     */
    public static String TAG = "GestoreTavolo";

    /**
     * Web server connection set by setWebServerConnection. It is used directly, with no null
     * check, for internet matches, for the VS_ANDROID end-of-match report and for interruptions,
     * so it must be set before those paths run.
     */
    WebServerConnection mWSC;

    /**
     * Riferimento all'oggetto tavolo,
     */
    Tavolo tavolo;

    /**
     * Thread che esegue la macchina a stati della partita
     */
    Thread controllerTavolo;

    /**
     * Riferimento all'istanza della classe per la visualizzazione grafica
     */
    TavoloGraficoActivity viewTavoloGrafico;

    /**
     * Riferimento all'applicazione principale, per accedere alle informazioni
     * globali
     */
    ScopaApplication app;
    /**
     * Wall-clock milliseconds recorded in avvia() after the thread starts; verificaPunti subtracts
     * it from the end time to get durataPartita.
     */
    long timeInizioPartita;

    /**
     * Takes the application singleton and starts with no view attached. Until setView is called,
     * every GUI update is skipped by the null checks.
     */
    public GestoreTavolo() {
        super();
        app = ScopaApplication.getInstance();
        viewTavoloGrafico = null;
    }

    /*
     * Gestore differito dei messaggi a seconda della tipologia di partita
     * giocata.
     */
    public Handler mHandler = new Handler() {

        // Runs on the thread whose Looper the no-argument Handler was bound to when this object
        // was built, so it is not the controllerTavolo thread, although both change the same
        // tavolo. msg.obj is always cast to String[]. Index 0 is never read as data, and payload
        // fields start at index 1.
        @Override
        public void handleMessage(Message msg) {

            log(TAG, "handleMessage()");
            // The cast fails with a ClassCastException if a sender puts anything other than a
            // String[] in obj. Every case reads result, so it must not be null.
            String[] result = (String[]) msg.obj;

            switch (msg.what) {

                case RemoteWebPlayer.MSG_EMOTICON:

                    log(TAG, "handleMessage() - MSG_EMOTICON");
                    // An emoticon or chat message with only one field carries no payload and is
                    // dropped. Otherwise result[1] is passed to the view as its only parameter.
                    if (viewTavoloGrafico != null && result.length > 1) {
                        ArrayList<Object> par = new ArrayList<>(0);
                        par.add(result[1]);
                        viewTavoloGrafico.updateGUI(TavoloGraficoActivity.GUI.SHOW_EMOTICON, par);
                    }
                    break;

                case RemoteWebPlayer.MSG_CHAT:

                    log(TAG, "handleMessage() - MSG_CHAT");
                    if (viewTavoloGrafico != null && result.length > 1) {
                        ArrayList<Object> par = new ArrayList<>(0);
                        par.add(result[1]);
                        viewTavoloGrafico.updateGUI(TavoloGraficoActivity.GUI.SHOW_CHAT, par);
                    }
                    break;

                case RemoteWebPlayer.MSG_INTERRUZIONE:

                    log(TAG, "handleMessage() - MSG_INTERRUZIONE");

                    // The quit is voluntary only for internet matches whose second field begins
                    // with "volontaria". A voluntary quit is reported together with the opponent,
                    // and any other quit is reported without one. In every mode, the view is then
                    // asked to show the interruption.
                    boolean isQuitVoluntary = false;
                    if (app.tipoPartita == ScopaApplication.GIOCA_VS_INTERNET) {
                        if (result.length > 1)
                            isQuitVoluntary = result[1].startsWith("volontaria");
                        if (isQuitVoluntary) {
                            mWSC.sendInterruzionePartita(tavolo.avversario, true);
                        } else {
                            mWSC.sendInterruzionePartita(false);
                        }
                    }
                    if (viewTavoloGrafico != null) {
                        viewTavoloGrafico.updateGUI(TavoloGraficoActivity.GUI.SHOW_INTERRUZIONE_PARTITA);
                    }
                    break;

                case RemoteWebPlayer.MSG_NUOVE_CARTE:

                    log(TAG, "handleMessage() - MSG_NUOVE_CARTE");
                    // chi ha giocato l'ultima carta e' ancora di mano: preparaManoSuccessiva non e'
                    // ancora stata eseguita (o la presa e' ancora animata), le nuove carte si gestiscono dopo
                    if (tavolo.giocatoreDiMano.getUltimaCartaGiocata() == tavolo.ultimaCartaGiocata
                            && !tavolo.isStato(FSM.FINE_PARTITA)) {
                        // The same result array is posted again after 100 ms. It is retried every
                        // 100 ms for as long as the opponent's last played card is still the
                        // table's last card and the match is not over.
                        sendMessageDelayed(obtainMessage(RemoteWebPlayer.MSG_NUOVE_CARTE, result), 100);
                        break;
                    }
                    // Any other length is ignored silently. The expected payload is three num/seme
                    // pairs at indices 1..6. For example,
                    // ["X","3","Spade","7","Coppe","1","Denari"] gives cards 3, 7 and 1.
                    if (result.length == 7) {
                        int[] numeri = new int[3];
                        try {
                            for (int i = 0; i < 3; i++) {
                                // All three numbers are parsed before any card is drawn, so a
                                // malformed number drops the whole message without changing the
                                // table.
                                numeri[i] = Integer.valueOf(result[2 * i + 1]);
                            }
                        } catch (NumberFormatException e) {
                            log(TAG, "handleMessage() - MSG_NUOVE_CARTE ... break (formato non valido)");
                            break;
                        }
                        // nuove carte pescate
                        for (int i = 0; i < 3; i++) {
                            int num = numeri[i];
                            String seme = result[2 * i + 2];
                            // Cards are looked up in this side's deck by number and suit. The
                            // local player gets the real card and the opponent gets a blank Carta,
                            // since its hand is not known here.
                            Carta nuovaCarta = tavolo.mazzo.getCarta(num, seme);
                            log(TAG, "handleMessage() - Carta pescata: " + nuovaCarta);
                            tavolo.giocatore.pescaCarta(nuovaCarta);
                            // Each loop draws up to two deck cards, one for each player, so three
                            // loops remove up to six cards. hasCarte guards each draw when fewer
                            // cards remain.
                            tavolo.avversario.pescaCarta(new Carta());
                            // pongo sotto le carte a terra di giocatore e
                            // avversario.
                            if (tavolo.mazzo.hasCarte())
                                tavolo.mazzo.pesca();
                            if (tavolo.mazzo.hasCarte())
                                tavolo.mazzo.pesca();
                            // ricordo che due carte di mazzo vanno sotto le
                            // carte dei due giocatori
                        }
                        if (viewTavoloGrafico != null)
                            viewTavoloGrafico.updateGUI(TavoloGraficoActivity.GUI.UPDATE_ALL);
                        // DI_MANO is set only after the view has been refreshed with the new
                        // hands.
                        tavolo.changeStato(FSM.DI_MANO);
                        // se il primo di mano è l'avversario, gli segnalo di
                        // avviare la partita
                        if (tavolo.giocatoreDiMano == tavolo.avversario) {
                            // This side is the receiver of the dealt cards. When the opponent is
                            // to play first, MSG_AVVIA_PARTITA tells it to move from PREPARA_MANO
                            // to DI_MANO, because the dealer holds back until then.
                            tavolo.avversario.send(RemoteWebPlayer.MSG_AVVIA_PARTITA, "");
                        }
                    }
                    break;

                case RemoteWebPlayer.MSG_AVVIA_PARTITA:

                    log(TAG, "handleMessage() - MSG_AVVIA_PARTITA");
                    // A start request is accepted only while the table is waiting in NUOVA_PARTITA
                    // or PREPARA_MANO. In any other state it is ignored, so a late or duplicate
                    // request cannot restart a hand.
                    if (tavolo.isStato(FSM.NUOVA_PARTITA)
                            || tavolo.isStato(FSM.PREPARA_MANO)) {
                        tavolo.changeStato(FSM.DI_MANO);
                    }
                    break;

                case RemoteWebPlayer.MSG_GIOCATA:

                    log(TAG, "handleMessage() - MSG_GIOCATA ... start");

                    // Layout: [1]=card number, [2]=suit, [3]=position, then num/seme pairs from
                    // index 4 for each captured card. Four fields is the minimum, which is a plain
                    // discard.
                    if (result.length < 4) {
                        log(TAG, "handleMessage() - MSG_GIOCATA ... break (result.length < 4)");
                        break;
                    }

                    // The guards accept a remote play only during DI_MANO, in a Bluetooth or
                    // internet match, and when the opponent is the player to move. Anything else
                    // is logged and dropped.
                    if (!tavolo.isStato(FSM.DI_MANO)) {
                        log(TAG, "handleMessage() - MSG_GIOCATA ... break non DI_MANO");
                        break;
                    }

                    if (app.tipoPartita != ScopaApplication.GIOCA_VS_BLUETOOTH
                            && app.tipoPartita != ScopaApplication.GIOCA_VS_INTERNET) {
                        log(TAG, "handleMessage() - MSG_GIOCATA ... break non BT e INTERNET");
                        break;
                    }

                    if (tavolo.giocatoreDiMano != tavolo.avversario) {
                        log(TAG, "handleMessage() - MSG_GIOCATA ... break (GioDiMano != avversario)");
                        break;
                    }

                    int nCarta;
                    int posizione;
                    // The number of captures is (length - 4) / 2, so a length of 8 gives 2
                    // captured cards, with numbers at indices 4 and 6. An odd trailing field is
                    // ignored.
                    int nPrese = (result.length - 4) / 2;
                    int[] numPrese = new int[nPrese];
                    try {
                        nCarta = Integer.valueOf(result[1]);
                        posizione = Integer.valueOf(result[3]);
                        for (int i = 0; i < nPrese; i++) {
                            // All numbers are parsed before any table change, so one bad field
                            // drops the whole play.
                            numPrese[i] = Integer.valueOf(result[2 * i + 4]);
                        }
                    } catch (NumberFormatException e) {
                        log(TAG, "handleMessage() - MSG_GIOCATA ... break (formato non valido)");
                        break;
                    }
                    String sCarta = result[2];
                    // A null result means the deck has no card with that number and suit. The play
                    // is then rejected before mossa changes the table.
                    Carta avvGioca = tavolo.mazzo.getCarta(nCarta, sCarta);

                    if (avvGioca == null) {
                        log(TAG, "handleMessage() - MSG_GIOCATA ... break (carta non valida)");
                        break;
                    }

                    // inverte le posizioni 0 e 2 ricevute dall'avversario
                    if (posizione == 0)
                        posizione = 2;
                    else if (posizione == 2)
                        posizione = 0;

                    // Position 1 passes through unchanged. For example, a received position 0 is
                    // applied here as 2.
                    tavolo.mossa(tavolo.avversario, avvGioca, posizione);

                    if (viewTavoloGrafico != null) {
                        viewTavoloGrafico.updateGUI(TavoloGraficoActivity.GUI.UPDATE_ALL);
                    }

                    // Captured cards are looked up after mossa. The suits sit at odd indices 5, 7
                    // and so on, each pairing with the number read earlier.
                    ArrayList<Carta> listPrese = new ArrayList<>(0);
                    for (int i = 0; i < nPrese; i++) {
                        int n = numPrese[i];
                        String s = result[2 * i + 5];
                        Carta presa = tavolo.mazzo.getCarta(n, s);
                        listPrese.add(presa);
                    }

                    // With no captures, the play is a discard unless the ScopaAssi rules are
                    // active and an ace was played. In that case an empty Presa is still passed to
                    // effettuaPresa.
                    if (listPrese.size() == 0) {
                        // scarto una carta oppure Asso Piglia Tutto
                        if (!app.isAppScopaAssi() || 1 != avvGioca.num) {
                            // scarto una carta
                            tavolo.changeStato(FSM.PREPARA_MANO);
                        } else {
                            // In this branch the list is empty, so the later listPrese.size() > 0
                            // block does not run again for the same play.
                            Presa prAV = new Presa(avvGioca, listPrese);
                            effettuaPresa(prAV);
                        }
                    }

                    // This is computed after the opponent's card has been placed. It is true when
                    // the player not to move has no cards and the deck is empty, meaning this play
                    // closes the match and cannot score a scopa.
                    boolean isUltimaMano = (
                            tavolo.giocatoreNonDiMano.numCarte() == 0
                                    && !tavolo.mazzo.hasCarte());

                    // A capture is a scopa when it takes every card counted on the table except
                    // one. For example, with numCarteSulTavolo() at 4, taking 3 cards is a scopa.
                    if (listPrese.size() > 0) {
                        Presa p = new Presa(avvGioca, listPrese);

                        if (app.isAppScopaAssi()) {
                            // check di scopa con regole presa dall'applicazione
                            // "ScopaAssi"
                            if (1 != avvGioca.num) {
                                // se avv non ha giocato un asso ...
                                p.isScopa = (listPrese.size() == tavolo.numCarteSulTavolo() - 1);
                            } else {
                                // se avv ha giocato un asso ... se restava un solo
                                // asso sul tavolo
                                if (2 == tavolo.numCarteSulTavolo()) {
                                    // Under ScopaAssi, an ace scores a scopa only when the table
                                    // count is 2 and the single captured card is itself an ace.
                                    // Any other ace capture keeps the default isScopa.
                                    p.isScopa = (1 == listPrese.get(0).num);
                                }
                            }
                        } else {
                            // check di scopa con regole classiche
                            p.isScopa = (listPrese.size() == tavolo.numCarteSulTavolo() - 1);
                        }
                        // all'ultima mano non c'e' scopa, con ogni regola (come in verificaGiocata)
                        if (isUltimaMano)
                            p.isScopa = false;
                        effettuaPresa(p);
                    }
                    log(TAG, "handleMessage() - MSG_GIOCATA ... end");
                    break;

                case RemoteWebPlayer.MSG_DATI_PRIMA_MANO:

                    log(TAG, "handleMessage() - MSG_DATI_PRIMA_MANO");
                    // Layout: [1]=who starts ("CLIENT" means this side), [2..7]=three num/seme
                    // pairs for this side's hand, then from index 8 pairs for the table cards. For
                    // example, a length of 16 gives (16-8)/2 = 4 table cards.
                    if (result.length >= 8) {
                        int size = (result.length - 8) / 2;
                        int[] numeri = new int[3 + size];
                        try {
                            for (int i = 0; i < 3; i++) {
                                numeri[i] = Integer.valueOf(result[2 * i + 2]);
                            }
                            for (int i = 0; i < size; i++) {
                                numeri[3 + i] = Integer.valueOf(result[2 * i + 8]);
                            }
                        } catch (NumberFormatException e) {
                            log(TAG, "handleMessage() - MSG_DATI_PRIMA_MANO ... break (formato non valido)");
                            break;
                        }
                        // mescolo il mazzo
                        tavolo.mazzo.mischia();
                        // nuove carte pescate
                        for (int i = 0; i < 3; i++) {
                            int num = numeri[i];
                            // The suit for hand card i is at 2*i+3, next to its number at 2*i+2.
                            String seme = result[2 * i + 3];
                            Carta nuovaCarta = tavolo.mazzo.getCarta(num, seme);
                            log(TAG, "handleMessage() - Carta pescata: " + nuovaCarta);
                            tavolo.giocatore.pescaCarta(nuovaCarta);
                            tavolo.avversario.pescaCarta(new Carta());
                            // pongo sotto le carte a terra di giocatore e avversario.
                            if (tavolo.mazzo.hasCarte())
                                tavolo.mazzo.pesca();
                            if (tavolo.mazzo.hasCarte())
                                tavolo.mazzo.pesca();
                            // ricordo che due carte di mazzo vanno sotto le
                            // carte dei due giocatori
                        }
                        // carte del banco
                        for (int i = 0; i < size; i++) {
                            int num = numeri[3 + i];
                            String seme = result[2 * i + 9];
                            // A number of -1 marks a table slot to skip, so no card is added and
                            // no deck card is drawn for it.
                            if (num != -1) {
                                Carta nuovaCarta = tavolo.mazzo.getCarta(num, seme);
                                log(TAG, "handleMessage() - Carta banco: " + nuovaCarta);
                                tavolo.aggiungiAlBanco(null, nuovaCarta);
                                // pesco una carta dal mazzo allineato alla stessa
                                // mescolata
                                if (tavolo.mazzo.hasCarte())
                                    tavolo.mazzo.pesca();
                            }
                        }
                        // The sender writes "CLIENT" when the receiver starts. Otherwise the
                        // opponent starts, and MSG_AVVIA_PARTITA is sent back so the dealer can
                        // leave NUOVA_PARTITA.
                        if (result[1].equals("CLIENT")) {
                            tavolo.iniziaNuovaMano(tavolo.giocatore);
                        } else {
                            tavolo.iniziaNuovaMano(tavolo.avversario);
                            tavolo.avversario.send(RemoteWebPlayer.MSG_AVVIA_PARTITA, "");
                        }
                        if (viewTavoloGrafico != null)
                            viewTavoloGrafico.updateGUI(TavoloGraficoActivity.GUI.UPDATE_ALL);
                        // This side moves to DI_MANO right away. The dealer waits for
                        // MSG_AVVIA_PARTITA only when it is not the first to play.
                        tavolo.changeStato(FSM.DI_MANO);
                    }
                    break;

                case RemoteWebPlayer.MSG_LONG_WAITING_GIO:

                    log(TAG, "handleMessage() - MSG_LONG_WAITING_GIO");
                    // The reminder to play is shown only in internet matches and only when the
                    // local player is the one enabled to move.
                    if (app.tipoPartita == ScopaApplication.GIOCA_VS_INTERNET
                            && tavolo.isAbilitato(tavolo.giocatore)) {
                        if (viewTavoloGrafico != null) {
                            viewTavoloGrafico.updateGUI(TavoloGraficoActivity.GUI.SHOW_ALERT_PLAY);
                        }
                    }
                    break;

                case RemoteWebPlayer.MSG_LONG_WAITING_AVV:

                    log(TAG, "handleMessage() - MSG_LONG_WAITING_AVV");
                    // The quit-or-wait prompt is shown only when the opponent is the one whose
                    // move is overdue.
                    if (app.tipoPartita == ScopaApplication.GIOCA_VS_INTERNET
                            && tavolo.isAbilitato(tavolo.avversario)) {
                        if (viewTavoloGrafico != null) {
                            viewTavoloGrafico.updateGUI(TavoloGraficoActivity.GUI.SHOW_QUIT_OR_WAIT);
                        }
                    }
                    break;

                case RemoteWebPlayer.MSG_CONNECTION_LOST:

                    log(TAG, "handleMessage() - MSG_CONNECTION_LOST");
                    if (app.tipoPartita == ScopaApplication.GIOCA_VS_INTERNET) {
                        // avvisa il giocatore locale che c'è stato un errore
                        // nel collegamento con l'avversario
                        if (viewTavoloGrafico != null) {
                            viewTavoloGrafico.updateGUI(TavoloGraficoActivity.GUI.SHOW_CONNECTION_LOST);
                        }
                    }
                    break;
            }

        }
    };

    /**
     * Must be called before avvia for internet matches, otherwise the country code becomes
     * "error", and before any path that calls mWSC.
     */
    public void setWebServerConnection(WebServerConnection wsc) {
        log(TAG, "setWebServerConnection()");
        mWSC = wsc;
    }

    /**
     * Prepara il Tavolo per iniziare una nuova partita e avvia il thread
     * della macchina a stati.
     */
    public void avvia(Tavolo tavolo) {
        // Stores the table shared by run(), mHandler and the view callbacks. It must be set before
        // the thread starts.
        log(TAG, "avviaPartita()");

        this.tavolo = tavolo;

        // For internet matches, the local player's country code comes from the web connection. If
        // no connection was set, it is "error".
        if (app.tipoPartita == ScopaApplication.GIOCA_VS_INTERNET) {

            if (mWSC != null) {
                tavolo.giocatore.mCountryCode = mWSC.MY_COUNTRY_CODE;
            } else {
                tavolo.giocatore.mCountryCode = "error";
            }
        }

        // The deck is shuffled here only when app.isServer is false. The MSG_DATI_PRIMA_MANO
        // handler shuffles again before drawing.
        if (!app.isServer)
            tavolo.mazzo.mischia();
        // il server distribuisce le carte
        controllerTavolo = new Thread(this);
        // The FSM thread starts before timeInizioPartita is set, so the match duration is measured
        // from just after the start.
        controllerTavolo.start();

        // new Date().getTime() gives epoch milliseconds, the same unit verificaPunti uses for
        // timeFine.
        timeInizioPartita = new Date().getTime();

    }

    @Override
    public void run() {

        log(TAG, ">>run()");
        // il tavolo di questo thread: avvia() della partita successiva cambia il campo
        Tavolo tavolo = this.tavolo;

        // Each pass runs the step for the current state once. The loop also ends through the break
        // below when the state becomes INTERRUZIONE.
        while (Thread.currentThread() != null
                && !tavolo.isStato(FSM.FINE_PARTITA)) {

            FSM stato = tavolo.getStato();
            log(TAG, "stato iniziale = " + stato);
            switch (stato) {

                case NUOVA_PARTITA:

                    // Local matches always deal here. Bluetooth and internet matches deal only on
                    // the server, and the client stays in NUOVA_PARTITA until MSG_DATI_PRIMA_MANO
                    // arrives.
                    if (app.tipoPartita == ScopaApplication.GIOCA_VS_ANDROID ||
                            app.tipoPartita == ScopaApplication.GIOCA_VS_1)
                        preparaNuovaPartita();
                    if (app.tipoPartita == ScopaApplication.GIOCA_VS_BLUETOOTH
                            || app.tipoPartita == ScopaApplication.GIOCA_VS_INTERNET) {
                        // controllo che sono il server
                        if (app.isServer) {
                            preparaNuovaPartita();
                        }
                    }
                    break;

                case DI_MANO:

                    // Only the computer opponent moves from this thread. In other modes, DI_MANO
                    // does nothing here and waits for the view or mHandler to change the state.
                    if (app.tipoPartita == ScopaApplication.GIOCA_VS_ANDROID) {
                        // controllo che sono nella partita con 1 solo gioc.
                        if (tavolo.giocatoreDiMano == tavolo.avversario) {
                            mossaAvversario();
                            tavolo.changeStato(FSM.VERIFICA_MANO);
                        }
                    }
                    break;

                case VERIFICA_MANO_VS_1:

                    // VERIFICA_MANO_VS_1 checks the play only when giocatoreCheGuarda is null.
                    // Otherwise the loop waits for the state to change.
                    if (tavolo.giocatoreCheGuarda == null) {
                        verificaGiocata();
                    }
                    break;

                case VERIFICA_MANO:
                    // VS_1 matches skip the check in plain VERIFICA_MANO and use
                    // VERIFICA_MANO_VS_1 instead.
                    if (app.tipoPartita != ScopaApplication.GIOCA_VS_1) {
                        verificaGiocata();
                    }
                    break;

                case PREPARA_MANO:

                    // Either passes the turn, deals a new round or makes the final capture,
                    // depending on hands and deck.
                    preparaManoSuccessiva();
                    break;

                case VERIFICA_PUNTI:

                    verificaPunti();
                    break;

                case INTERRUZIONE:

                    cancel();
                    break;

                case FINE_PARTITA:

                    cancel();
                    break;
            }

            // INTERRUZIONE and FINE_PARTITA both go through cancel(), and both end the loop here
            // without waiting.
            if (tavolo.isStato(FSM.INTERRUZIONE) || tavolo.isStato(FSM.FINE_PARTITA)) {
                break;
            }

            log(TAG, "++run() (inizio wait)");
            try {
                synchronized (tavolo) {
                    // The state is checked inside the monitor before waiting, so a change made
                    // while the step was running does not leave the thread blocked. wait() returns
                    // only on notify or notifyAll on tavolo, on an interrupt (swallowed here) or
                    // on a spurious wakeup, and then the loop reads the state again.
                    if (tavolo.isStato(stato)) {
                        tavolo.wait();
                    }
                }
            } catch (InterruptedException e) {
            }
            log(TAG, "--run() (fine wait)");
        }

        log(TAG, "<<run()");
    }

    /**
     * Interrompe il thread del gestore di tavolo.
     */
    public void cancel() {

        log(TAG, "cancel()");
        // Clears the thread reference and moves the table to FINE_PARTITA, which makes run() leave
        // its loop.
        controllerTavolo = null;
        if (tavolo != null)
            tavolo.changeStato(FSM.FINE_PARTITA);
    }

    /**
     * Distribuisce le carte della prima mano e, a seconda del tipo di partita,
     * decide chi inizia e comunica i dati della prima mano all'avversario.
     */
    private void preparaNuovaPartita() {

        log(TAG, "nuovaPartita()");

        // The first hand is dealt on this side, and the view is refreshed before the starting
        // player is chosen.
        tavolo.distribuisciCartePrimaMano();
        if (viewTavoloGrafico != null) {
            viewTavoloGrafico.updateGUI(TavoloGraficoActivity.GUI.UPDATE_ALL);
        }

        Giocatore nuovoGiocatoreDiMano;

        // app.chiIniziaPartita outlives this object and alternates the first player across
        // matches: 0 or any value other than 1 gives the local player and stores 1, and 1 gives
        // the opponent and stores 2. So matches go local, opponent, local, and so on.
        if (app.chiIniziaPartita == 0) {
            app.chiIniziaPartita = 1;
            nuovoGiocatoreDiMano = tavolo.giocatore;
        } else {
            if (app.chiIniziaPartita == 1) {
                app.chiIniziaPartita = 2;
                nuovoGiocatoreDiMano = tavolo.avversario;
            } else {
                app.chiIniziaPartita = 1;
                nuovoGiocatoreDiMano = tavolo.giocatore;
            }
        }

        log(TAG, "Inizia la partita: " + nuovoGiocatoreDiMano.nome);

        // Local matches start straight away in DI_MANO. Remote matches first send the client its
        // hand and the table cards.
        switch (app.tipoPartita) {

            case ScopaApplication.GIOCA_VS_ANDROID:
            case ScopaApplication.GIOCA_VS_1:
                tavolo.iniziaNuovaMano(nuovoGiocatoreDiMano);
                if (viewTavoloGrafico != null)
                    viewTavoloGrafico.updateGUI(TavoloGraficoActivity.GUI.UPDATE_ALL);
                tavolo.changeStato(FSM.DI_MANO);
                break;

            case ScopaApplication.GIOCA_VS_BLUETOOTH:

                String strBluetooth = "";
                // Roles are named from the client's point of view: "SERVER" means this side, the
                // server, plays first, and "CLIENT" means the receiver plays first. This matches
                // the check on result[1] in MSG_DATI_PRIMA_MANO.
                if (nuovoGiocatoreDiMano == tavolo.giocatore) {
                    strBluetooth += "SERVER";
                } else {
                    strBluetooth += "CLIENT";
                }

                // The opponent's real hand is sent as num:seme pairs, followed by every non-null
                // table slot. For example, "SERVER:3:Spade:..." for a server start.
                for (Carta cartaAvv : tavolo.avversario.getCarte()) {
                    strBluetooth += ":" + cartaAvv.num + ":" + cartaAvv.seme;
                }

                for (int pos = 0; pos < Tavolo.POSIZIONI_BANCO; pos++) {
                    Carta cartaBanco = tavolo.getCartaBanco(pos);
                    if (cartaBanco != null) {
                        strBluetooth += ":" + cartaBanco.num + ":" + cartaBanco.seme;
                    }
                }
                // Sent before iniziaNuovaMano so the client can set up the same hand.
                tavolo.avversario.send(RemotePlayer.MSG_DATI_PRIMA_MANO, strBluetooth);

                tavolo.iniziaNuovaMano(nuovoGiocatoreDiMano);
                if (viewTavoloGrafico != null) {
                    viewTavoloGrafico.updateGUI(TavoloGraficoActivity.GUI.UPDATE_ALL);
                }

                // When the server plays first, the state stays NUOVA_PARTITA until the client's
                // MSG_AVVIA_PARTITA moves it to DI_MANO.
                if (nuovoGiocatoreDiMano == tavolo.avversario) {
                    // il server conosce le carte in mano al client. Se è il
                    // client a partire per
                    // primo ....
                    tavolo.changeStato(FSM.DI_MANO);
                }
                break;

            case ScopaApplication.GIOCA_VS_INTERNET:

                // The web server is told the match has started before the first-hand data goes to
                // the opponent.
                mWSC.sendInizioPartita(this, tavolo.avversario);

                String strInternet = "";
                if (nuovoGiocatoreDiMano == tavolo.giocatore) {
                    strInternet += "SERVER";
                } else {
                    strInternet += "CLIENT";
                }

                // Same payload as the Bluetooth case, but with tab separators, which the handler's
                // String[] result is expected to carry as separate fields.
                for (Carta cartaAvv : tavolo.avversario.getCarte()) {
                    strInternet += "\t" + cartaAvv.num + "\t" + cartaAvv.seme;
                }

                for (int pos = 0; pos < Tavolo.POSIZIONI_BANCO; pos++) {
                    Carta cartaBanco = tavolo.getCartaBanco(pos);
                    if (cartaBanco != null) {
                        strInternet += "\t" + cartaBanco.num + "\t" + cartaBanco.seme;
                    }
                }
                tavolo.avversario.send(RemoteWebPlayer.MSG_DATI_PRIMA_MANO, strInternet);

                tavolo.iniziaNuovaMano(nuovoGiocatoreDiMano);
                if (viewTavoloGrafico != null) {
                    viewTavoloGrafico.updateGUI(TavoloGraficoActivity.GUI.UPDATE_ALL);
                }

                // As for Bluetooth, the server moves to DI_MANO on its own only when the opponent
                // plays first.
                if (nuovoGiocatoreDiMano == tavolo.avversario) {
                    // il server conosce le carte in mano al client. Se è il
                    // client a partire per
                    // primo ....
                    tavolo.changeStato(FSM.DI_MANO);
                }
                break;
        }

    }

    public void mossaAvversario() {

        // Pause before the computer's move, in milliseconds: the product is truncated to int. For
        // example, 1000 × 1.5 gives 1500 ms. An interrupt only shortens the pause.
        long timeLaidDown = (int) (app.tempoDiRagionamentoGiocata * app.speedFactor);
        try {
            Thread.sleep(timeLaidDown);
        } catch (InterruptedException e) {
        }

        // tutte le carte prese in precedenza
        ArrayList<Carta> prese = new ArrayList<>();
        // Builds the computer's memory of every card already out of play: each trick's played
        // card, when it has one, plus the cards it took.
        for (Presa presa : tavolo.maniPrese) {
            if (presa.cartaGiocatore != null) {
                prese.add(presa.cartaGiocatore);
            }
            prese.addAll(presa.cartePrese);
        }

        // The cast assumes that in VS_ANDROID matches tavolo.avversario is an Avversario, and it
        // throws otherwise. The move is placed with position -1.
        Carta avvCarta = ((Avversario) tavolo.avversario).scegliCartaDaGiocare(
                tavolo.getCarteBanco(), prese);
        tavolo.mossa(tavolo.avversario, avvCarta, -1);
        if (viewTavoloGrafico != null)
            viewTavoloGrafico.updateGUI(TavoloGraficoActivity.GUI.UPDATE_ALL);
    }

    private void verificaGiocata() {

        log(TAG, "verificaGiocata()");

        // Finds the captures allowed by the last played card. On the match's final play, none of
        // them can be a scopa.
        ArrayList<? extends Presa> prese = tavolo.trovaPossibiliPrese();

        // se le carte in mano sono finite e nel mazzo non ce ne sono più
        boolean isUltimaMano = (
                tavolo.giocatoreNonDiMano.numCarte() == 0
                        && !tavolo.mazzo.hasCarte());

        // isUltimaMano is the same for every capture, so each one is cleared when it holds.
        for (Presa presa : prese) {
            if (isUltimaMano)
                presa.isScopa = false;
        }

        // With no capture the state goes to PREPARA_MANO, but the remote notification below still
        // runs, with prVS null.
        if (prese.size() == 0) {
            tavolo.changeStato(FSM.PREPARA_MANO);
        }

        Presa prVS = null;

        // With one or more candidates, only the first is applied. This happens when the player to
        // move is the local player or the opponent.
        if (prese.size() == 1) {
            prVS = prese.get(0);
            effettuaPresa(prVS);
        }

        if (prese.size() > 1) {

            prVS = prese.get(0);

            // con più prese possibili viene effettuata la prima
            if (tavolo.giocatoreDiMano == tavolo.giocatore) {

                prVS = prese.get(0);
                effettuaPresa(prVS);
            }

            if (tavolo.giocatoreDiMano == tavolo.avversario) {

                prVS = prese.get(0);
                effettuaPresa(prVS);
            }
        }

        switch (app.tipoPartita) {

            case ScopaApplication.GIOCA_VS_BLUETOOTH:

                Carta cartaGiocata = tavolo.ultimaCartaGiocata;
                // Payload num:seme:position, followed by num:seme for each captured card. This is
                // the order the MSG_GIOCATA case reads on the other side. For example,
                // "7:Coppe:1:3:Spade:4:Denari".
                String strMossa = "" + cartaGiocata.num + ":" + cartaGiocata.seme + ":" + tavolo.ultimaPosizioneGiocata;
                if (prVS != null) {
                    for (Carta cartaMulti : prVS.cartePrese) {
                        if (cartaMulti != null) {
                            strMossa += ":" + cartaMulti.num + ":" + cartaMulti.seme;
                        }
                    }
                }
                tavolo.avversario.send(RemotePlayer.MSG_GIOCATA, strMossa);
                break;

            case ScopaApplication.GIOCA_VS_INTERNET:

                Carta xCartaGiocata = tavolo.ultimaCartaGiocata;
                // Same layout as the Bluetooth string, with tab separators.
                String xStrMossa = "" + xCartaGiocata.num + "\t" + xCartaGiocata.seme + "\t" + tavolo.ultimaPosizioneGiocata;
                if (prVS != null) {
                    for (Carta cartaMulti : prVS.cartePrese) {
                        if (cartaMulti != null) {
                            xStrMossa += "\t" + cartaMulti.num + "\t" + cartaMulti.seme;
                        }
                    }
                }
                tavolo.avversario.send(RemoteWebPlayer.MSG_GIOCATA, xStrMossa);
                break;

        }
    }

    /**
     * Registra la presa sul tavolo e ne chiede l'animazione alla vista
     * grafica.
     */
    public void effettuaPresa(Presa presa) {

        log(TAG, "effettuaPresa() " + presa);

        ArrayList<Integer> prese = new ArrayList<>(0);
        // The table positions are read before tavolo.effettuaPresa changes the table, so they
        // describe where the cards were. indexOf gives -1 for a card not on the table, such as the
        // played card when it is not there.
        int giocatore = tavolo.getCarteBanco().indexOf(presa.cartaGiocatore);

        for (Carta c : presa.cartePrese) {
            prese.add(tavolo.getCarteBanco().indexOf(c));
        }
        // The view is given the player who made the capture, the played card's position, the
        // positions of the captured cards and the scopa flag. That is enough to animate the
        // capture.
        tavolo.effettuaPresa(presa);
        if (viewTavoloGrafico != null) {
            ArrayList<Object> par = new ArrayList<>(0);
            par.add(tavolo.giocatoreDiMano);
            par.add(giocatore);
            par.add(prese);
            par.add(presa.isScopa);
            viewTavoloGrafico.updateGUI(TavoloGraficoActivity.GUI.ANIM_PRENDI_CARTE, par);
        }
    }

    private void effettuaUltimaPresa() {

        log(TAG, "effettuaUltimaPresa()");

        ArrayList<Integer> prese = new ArrayList<>(0);
        // The positions of all non-null table cards are collected before
        // tavolo.effettuaUltimaPresa runs, for the same reason as in effettuaPresa.
        for (Carta c : tavolo.getCarteBanco()) {
            if (c != null)
                prese.add(tavolo.getCarteBanco().indexOf(c));
        }
        tavolo.effettuaUltimaPresa();
        // le carte sul tavolo potrebbero essere nulle, quindi controllare
        // lanimazione.
        if (!prese.isEmpty()) {
            if (viewTavoloGrafico != null) {
                ArrayList<Object> par = new ArrayList<>(0);
                par.add(tavolo.giocatoreUltimaPresa);
                par.add(-1);
                par.add(prese);
                par.add(false);
                viewTavoloGrafico.updateGUI(TavoloGraficoActivity.GUI.ANIM_PRENDI_CARTE, par);
            }
        } else {
            // With an empty table there is nothing to animate, so scoring starts directly. In the
            // other branch, this method itself sets no next state.
            tavolo.changeStato(FSM.VERIFICA_PUNTI);
        }
    }

    private void preparaManoSuccessiva() {

        log(TAG, "preparaManoSuccessiva()");

        // If the player who did not just play still holds cards, the turn passes to them and play
        // continues in DI_MANO.
        if (tavolo.giocatoreNonDiMano.numCarte() > 0) {
            // non sono finite le carte in mano al primo giocatore
            tavolo.iniziaNuovaMano(tavolo.giocatoreNonDiMano);
            if (viewTavoloGrafico != null) {
                viewTavoloGrafico.updateGUI(TavoloGraficoActivity.GUI.UPDATE_ALL);
            }
            tavolo.changeStato(FSM.DI_MANO);
        } else {
            // When both hands are empty and the deck still has cards, a new round is dealt. When
            // the deck is empty too, the last capture closes the match.
            if (tavolo.mazzo.hasCarte()) {

                // non sono più carte in mano a nessuno
                tavolo.iniziaNuovaMano(tavolo.giocatoreNonDiMano);

                switch (app.tipoPartita) {

                    case ScopaApplication.GIOCA_VS_ANDROID:
                    case ScopaApplication.GIOCA_VS_1:
                        tavolo.distribuisciCarte();
                        tavolo.changeStato(FSM.DI_MANO);
                        break;

                    case ScopaApplication.GIOCA_VS_BLUETOOTH:
                    case ScopaApplication.GIOCA_VS_INTERNET:

                        // Bluetooth payloads use ":" and internet payloads use tab, matching the
                        // separators of the other messages.
                        String cSep;
                        if (app.tipoPartita == ScopaApplication.GIOCA_VS_BLUETOOTH) {
                            cSep = ":";
                        } else {
                            cSep = "\t";
                        }

                        // il server controlla e distribuisce
                        if (app.isServer) {
                            // distribuisci carte
                            tavolo.distribuisciCarte();

                            // A separator goes before every card except the first. So three cards
                            // give six fields, which the receiver reads at indices 1..6 of its
                            // seven-field result.
                            String strDistribuzione = "";
                            for (Carta cartaAvv : tavolo.avversario.getCarte()) {
                                if (strDistribuzione != "") {
                                    strDistribuzione += cSep;
                                }
                                strDistribuzione += cartaAvv.num
                                        + cSep + cartaAvv.seme;
                            }
                            // Only the server deals and sends the opponent's new hand. The client
                            // stays in PREPARA_MANO until its MSG_NUOVE_CARTE handler moves it to
                            // DI_MANO.
                            tavolo.avversario.send(RemoteWebPlayer.MSG_NUOVE_CARTE,
                                    strDistribuzione);

                            // When the server plays first, it waits in PREPARA_MANO for the
                            // client's MSG_AVVIA_PARTITA.
                            if (tavolo.giocatoreDiMano == tavolo.avversario) {
                                tavolo.changeStato(FSM.DI_MANO);
                            }
                        }
                }
                // The view is refreshed after any deal, including on a client that has not
                // received its cards yet.
                if (viewTavoloGrafico != null) {
                    viewTavoloGrafico.updateGUI(TavoloGraficoActivity.GUI.UPDATE_ALL);
                }
            } else {
                // effettua presa di fine mano senza prima aver distribuito le
                // carte
                effettuaUltimaPresa();
            }
        }
    }

    private void verificaPunti() {

        log(TAG, "verificaPunti()");

        // Each score is given the other player's primiera value before the totals are read, so
        // getPunti can compare them. The maratona flag follows the ScopaAssi setting.
        Punteggio puntGio = tavolo.giocatore.calcolaPunteggio();
        Punteggio puntAVV = tavolo.avversario.calcolaPunteggio();
        puntGio.setPrimiera(puntAVV.getValPrimiera());
        puntAVV.setPrimiera(puntGio.getValPrimiera());
        // impostare la maratona
        puntGio.setMaratona(app.isAppScopaAssi());
        // Both scores use the same maratona setting, so the totals are comparable.
        puntAVV.setMaratona(app.isAppScopaAssi());

        log(TAG, "Punteggio Giocatore => " + puntGio.dump());
        log(TAG, "Punteggio Avversario => " + puntAVV.dump());

        // Equal totals leave vincitore and perdente null, which is recorded as a draw.
        int tgGocatore = puntGio.getPunti();
        int tgAvversario = puntAVV.getPunti();

        Giocatore vincitore = null, perdente = null;

        if (tgGocatore > tgAvversario) {
            vincitore = tavolo.giocatore;
            perdente = tavolo.avversario;
        }

        if (tgGocatore < tgAvversario) {
            vincitore = tavolo.avversario;
            perdente = tavolo.giocatore;
        }

        // calcola tempo in millisecondi impiegato per questa partita
        Date dateFine = new Date();
        long timeFine = dateFine.getTime();
        // Stored on the table as well, so it is available to the database insert and the
        // VS_ANDROID report below.
        tavolo.durataPartita = timeFine - timeInizioPartita;

        // salva informazioni sulla partita nel database del gioco
        try {

            // On a draw, one row is written with the local player first.
            app.db.open();

            if (vincitore != null) {
                app.db.insertEntry(vincitore, perdente,
                        tavolo.durataPartita, app.tipoPartita);
            } else {
                //  duplico per gestire anche il pareggio
                app.db.insertEntry(tavolo.giocatore, tavolo.avversario,
                        tavolo.durataPartita, app.tipoPartita);
            }

            if (app.tipoPartita == ScopaApplication.GIOCA_VS_INTERNET) {
                // salva i dati dell'avversario
                try {
                    // The opponent is saved as a friend. A failed cast or insert is logged and
                    // does not stop the database from being closed.
                    RemoteWebPlayer pw = (RemoteWebPlayer) tavolo.avversario;
                    app.db.insertAmico(pw);
                } catch (Exception xE) {
                    log(TAG, "verificaPunti() - Exception salva amico");
                }
            }

            app.db.close();

        } catch (SQLException sqle) {
            log(TAG, "verificaPunti() - SQLException");
        }

        // ottieni shared preferences
        SharedPreferences.Editor edit = app.prefs.edit();

        // The overall wins, draws and losses counters are read before the single increment chosen
        // below.
        int vCurr = app.prefs.getInt(ScopaApplication.PREF_VITTORIE, 0);
        int pCurr = app.prefs.getInt(ScopaApplication.PREF_PAREGGI, 0);
        int sCurr = app.prefs.getInt(ScopaApplication.PREF_SCONFITTE, 0);

        if (vincitore == null) {

            // Pareggio
            edit.putInt(ScopaApplication.PREF_PAREGGI, pCurr + 1);

            // A draw counts as a win for both sides in the Bluetooth and web session tallies.
            app.vittorieBTgiocatore++;
            app.vittorieBTavversario++;
            app.vittorieWebgiocatore++;
            app.vittorieWebavversario++;

        } else {
            if (vincitore == tavolo.giocatore) {
                // Vittoria
                edit.putInt(ScopaApplication.PREF_VITTORIE, vCurr + 1);

                app.vittorieBTgiocatore++;
                app.vittorieWebgiocatore++;
            } else {
                // Sconfitta
                edit.putInt(ScopaApplication.PREF_SCONFITTE, sCurr + 1);

                app.vittorieBTavversario++;
                app.vittorieWebavversario++;
            }
        }
        // The overall counters are committed before the VS_ANDROID counters are written. Those are
        // committed with a second commit on the same editor.
        edit.commit();

        // Counts every match that reaches scoring, whatever its mode or result.
        app.nPartiteGiocate++;

        if (app.tipoPartita == ScopaApplication.GIOCA_VS_ANDROID) {

            // vs android
            mWSC.sendFinePartitaVsAndroid(puntGio, puntAVV, tavolo.durataPartita);

            // aggiorna valori sulla partita precedente contro android
            String strVittorie = "<empty>";
            String strPareggi = "<empty>";
            String strSconfitte = "<empty>";

            // recupera tipo avversario virtuale della partita appena
            // terminata
            String curTipoAvv = app.prefs.getString("PREF_TIPO_AVVERSARIO",
                    "Medio");

            // The difficulty read from PREF_TIPO_AVVERSARIO, with "Medio" as the default, chooses
            // which set of keys is incremented.
            if ("Facile".equals(curTipoAvv)) {
                strVittorie = ManageVsAndroidActivity.PREF_MY_EASY_VITTORIE;
                strPareggi = ManageVsAndroidActivity.PREF_MY_EASY_PAREGGI;
                strSconfitte = ManageVsAndroidActivity.PREF_MY_EASY_SCONFITTE;
            }

            if ("Medio".equals(curTipoAvv)) {
                strVittorie = ManageVsAndroidActivity.PREF_MY_MEDIUM_VITTORIE;
                strPareggi = ManageVsAndroidActivity.PREF_MY_MEDIUM_PAREGGI;
                strSconfitte = ManageVsAndroidActivity.PREF_MY_MEDIUM_SCONFITTE;
            }

            if ("Difficile".equals(curTipoAvv)) {
                strVittorie = ManageVsAndroidActivity.PREF_MY_DIFFICULT_VITTORIE;
                strPareggi = ManageVsAndroidActivity.PREF_MY_DIFFICULT_PAREGGI;
                strSconfitte = ManageVsAndroidActivity.PREF_MY_DIFFICULT_SCONFITTE;
            }

            // ottieni shared preferences
            int currPareggi = app.prefs.getInt(strPareggi, 0);
            // All three counters for the chosen difficulty are read, and only the one matching the
            // result is increased.
            int currVittorie = app.prefs.getInt(strVittorie, 0);
            int currSconfitte = app.prefs.getInt(strSconfitte, 0);

            if (vincitore == null) {

                // Pareggio (controlla sempre il pareggio per primo)
                edit.putInt(strPareggi, currPareggi + 1);
            } else {
                if (vincitore == tavolo.giocatore) {
                    // Vittoria
                    edit.putInt(strVittorie, currVittorie + 1);
                } else {
                    // Sconfitta
                    edit.putInt(strSconfitte, currSconfitte + 1);
                }
            }
            // Commits the difficulty-specific counter.
            edit.commit();
        }

        if (app.tipoPartita == ScopaApplication.GIOCA_VS_INTERNET) {

            // comunica i punti all'avversario
            if (app.isServer)
                mWSC.sendFinePartita(tavolo.avversario, tgGocatore, tgAvversario);

            // In internet matches only the server sends the final scores, and both sides pause 500
            // ms before the end screen is shown.
            try {
                // rallenta intenzionalmente
                Thread.sleep(500);
            } catch (Exception e) {
            }

        }

        // The end-of-match screen is the last step. After it, run() is left waiting in
        // VERIFICA_PUNTI unless something else changes the state.
        if (viewTavoloGrafico != null) {
            viewTavoloGrafico.updateGUI(TavoloGraficoActivity.GUI.SHOW_FINE_PARTITA);
        }
    }

    /**
     * The web server is told about an abandoned computer match only in VS_ANDROID mode.
     */
    public void interrompiPartitaVsAndroid() {

        log(TAG, "interrompiPartitaVsAndroid()");

        if (app.tipoPartita == ScopaApplication.GIOCA_VS_ANDROID) {
            mWSC.sendInterruzionePartitaVsAndroid();
        }
    }

    /**
     * Sends the quit without naming the opponent, and only in internet matches.
     */
    public void interrompiPartitaWeb(boolean isQuitVoluntary) {

        log(TAG, "interrompiPartitaWeb()");

        if (app.tipoPartita == ScopaApplication.GIOCA_VS_INTERNET) {
            mWSC.sendInterruzionePartita(isQuitVoluntary);
        }
    }

    /**
     * Sends the quit together with the given player, and only in internet matches. This is the
     * form mHandler uses for voluntary quits.
     */
    public void interrompiPartitaWeb(Giocatore g, boolean isQuitVoluntary) {

        log(TAG, "interrompiPartitaWeb()");

        if (app.tipoPartita == ScopaApplication.GIOCA_VS_INTERNET) {
            mWSC.sendInterruzionePartita(g, isQuitVoluntary);
        }
    }

    /**
     * Attaches or, when passed null, detaches the view. Every GUI update in this class checks this
     * field first.
     */
    public void setView(TavoloGraficoActivity val) {
        viewTavoloGrafico = val;
    }

    /**
     * Asks the view, if one is attached, to show that the client was lost.
     */
    public void showClientLost() {
        if (viewTavoloGrafico != null) {
            viewTavoloGrafico.updateGUI(TavoloGraficoActivity.GUI.SHOW_CLIENT_LOST);
        }
    }
}
