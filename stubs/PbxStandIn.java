/*
 * Stand-in for the VoIP provider's server, which this project does not have: it speaks the app's
 * GSL messages (key=value pairs joined by "&", URL-encoded, one message a line) over TCP on
 * 127.0.0.1, keeps one live call and a balance, and takes the call itself instead of reaching a
 * phone. Run alone: java stubs/PbxStandIn.java PORT BALANCE RATE, then type "ring NUMBER [NAME]"
 * or "hangup". The tests start it in-process on a free port.
 */
package stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runs an accept thread that starts one daemon reader thread per client; each line is decoded into
 * a key/value map and handled under the instance lock, so handle, ring and hangup share the
 * single-call state (liveId, flags, connectedAt, balance) without racing. Replies go only to the
 * requesting client and echo the whole request, URL-encoded, as Seq, while ring and hangup
 * broadcast to every connected client. An incoming call connects only on ANSWER, and a new CALL or
 * ring replaces the live call without ending it. BYE bills a connected outgoing call per started
 * minute: 90 s at rate 0.5 gives 90000/60000 + 1 = 2 minutes, so 1.0 is deducted.
 */
public class PbxStandIn {
    private final ServerSocket server;
    private final List<PrintWriter> clients = new CopyOnWriteArrayList<>();
    private final double rate;
    private double balance;
    private String liveId;
    private boolean liveOutgoing, liveConnected;
    private long connectedAt;
    private int incomingCount;

    public PbxStandIn(int port, double balance, double rate) throws IOException {
        this.balance = balance;
        this.rate = rate;
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::accept, "pbx-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public static void main(String[] args) throws IOException {
        PbxStandIn pbx = new PbxStandIn(Integer.parseInt(args[0]), Double.parseDouble(args[1]), Double.parseDouble(args[2]));
        System.out.println("stand-in PBX on 127.0.0.1:" + pbx.getPort());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            String[] words = line.trim().split(" ", 3);
            if (words[0].equals("ring") && words.length > 1)
                pbx.ring(words[1], words.length > 2 ? words[2] : "");
            else if (words[0].equals("hangup"))
                pbx.hangup();
        }
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void close() throws IOException {
        server.close();
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                Thread reader = new Thread(() -> serve(socket), "pbx-client");
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            PrintWriter out = new PrintWriter(new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8), true);
            clients.add(out);
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            for (String line; (line = in.readLine()) != null; )
                handle(line, out);
            clients.remove(out);
        } catch (IOException e) {
            // the client went away
        }
    }

    synchronized void handle(String line, PrintWriter out) {
        Map<String, String> p = parse(line);
        String method = p.getOrDefault("Method", ""), id = p.getOrDefault("CallId", "");
        boolean live = id.equals(liveId);
        switch (method) {
            case "CALL":
                if (!p.getOrDefault("number", "").matches(".*[0-9].*")) {
                    reply(out, line, 400, "Invalid number");
                } else if (balance <= 0) {
                    reply(out, line, 600, "Insufficient balance");
                } else {
                    liveId = id;
                    liveOutgoing = true;
                    liveConnected = false;
                    reply(out, line, 180, "Ringing");
                    connect();
                    reply(out, line, 200, "Connected");
                }
                break;
            case "ANSWER":
                if (live)
                    connect();
                reply(out, line, live ? 200 : 404, live ? "Connected" : "No such call");
                break;
            case "BYE":
                if (live && liveConnected && liveOutgoing)
                    balance -= rate * ((System.currentTimeMillis() - connectedAt) / 60000 + 1);
                if (live)
                    liveId = null;
                reply(out, line, live ? 200 : 404, live ? "Call ended" : "No such call");
                break;
            case "BALANCE":
                reply(out, line, 200, String.format(Locale.US, "TOASTBalance : %.2f", balance));
                break;
            case "MHOLD":
            case "MUNHOLD":
            case "DTMF":
                reply(out, line, live ? 200 : 404, live ? "OK" : "No such call");
                break;
            default:
                reply(out, line, 500, "Unknown request");
        }
    }

    private void connect() {
        liveConnected = true;
        connectedAt = System.currentTimeMillis();
    }

    /** Sends INCOMING for a new call from number to every connected client. */
    public synchronized void ring(String number, String name) {
        liveId = "in" + (++incomingCount);
        liveOutgoing = false;
        liveConnected = false;
        send("Method=INCOMING&CallId=" + liveId + "&num=" + enc(number) + "&name=" + enc(name) + "&uid=" + enc(number)
                + "&IsPbx=false&msg=" + enc("Incoming call"));
    }

    /** The other side ends the live call: 900 once connected, 901 while it rings. */
    public synchronized void hangup() {
        if (liveId == null)
            return;
        int code = liveConnected ? 900 : 901;
        send("Method=CALLSTATE&CallId=" + liveId + "&code=" + code + "&msg=" + enc(code == 900 ? "Call ended" : "Caller hung up"));
        liveId = null;
    }

    private void send(String line) {
        for (PrintWriter out : clients)
            out.println(line);
    }

    private static void reply(PrintWriter out, String request, int code, String msg) {
        out.println("Seq=" + enc(request) + "&ResCode=" + code + "&msg=" + enc(msg));
    }

    private static Map<String, String> parse(String line) {
        Map<String, String> p = new HashMap<>();
        for (String pair : line.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                p.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return p;
    }

    private static String enc(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }
}
