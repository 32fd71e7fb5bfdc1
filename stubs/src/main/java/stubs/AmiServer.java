package stubs;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for an Asterisk server's manager interface (AMI), for running and testing the Asterisk
 * adapter on this machine. It is not a PBX: no SIP, no media, no dialplan. It logs a manager in
 * (MD5 challenge, ami.username and ami.secret of stubs/standin.properties), answers what a client
 * library sends while it initialises, and keeps channels named SIP/&lt;number&gt;-&lt;id&gt;, each
 * with its own party's number as caller id, sending the events of every change to them. Originate,
 * Hangup, Park and Redirect are printed and act on those channels; play(line), one line each on
 * standard input, plays a whole call: {@code call <from number> <to number>}.
 */
public class AmiServer {
    private Properties settings;
    private ServerSocket server;
    private List<Connection> connections = new CopyOnWriteArrayList<Connection>();
    private Map<String, Channel> channels = new ConcurrentHashMap<String, Channel>();
    private AtomicInteger ids = new AtomicInteger();
    /** Every line that the stand-in printed. */
    public final BlockingQueue<String> printed = new LinkedBlockingQueue<String>();

    static class Channel {
        String name;
        String id;
        String number;
        String callerName;
        Channel peer;
    }

    static class Connection {
        Socket socket;
        String challenge;
        boolean loggedIn;

        synchronized void send(String... nameValues) throws Exception {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i + 1 < nameValues.length; i += 2) {
                if (nameValues[i + 1] != null) {
                    sb.append(nameValues[i]).append(": ").append(nameValues[i + 1]).append("\r\n");
                }
            }
            OutputStream out = socket.getOutputStream();
            out.write(sb.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
    }

    public AmiServer(Properties settings) {
        this.settings = settings;
    }

    public static void main(String[] args) throws Exception {
        Properties settings = new Properties();
        settings.load(new FileInputStream(args.length > 0 ? args[0] : "stubs/standin.properties"));
        AmiServer ami = new AmiServer(settings);
        ami.start();
        System.out.println("AMI stand-in on port " + settings.getProperty("ami.port") + ". Play a call, one a line: call <from number> <to number>");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            if (!line.isBlank()) {
                ami.play(line);
            }
        }
    }

    public void start() throws Exception {
        server = new ServerSocket(Integer.parseInt(settings.getProperty("ami.port")), 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Connection con = new Connection();
                    con.socket = server.accept();
                    new Thread(() -> serve(con), "AMI-connection").start();
                } catch (Exception exp) {
                }
            }
        }, "AMI-acceptor");
        acceptor.start();
    }

    public void stop() throws Exception {
        server.close();
        for (Connection con : connections) {
            con.socket.close();
        }
    }

    /**
     * Plays "call from to": from's channel rings to's, which answers; both are bridged and then
     * hung up.
     */
    public void play(String line) throws Exception {
        String[] words = line.trim().split("\\s+");
        if (words.length != 3 || !words[0].equals("call")) {
            print("Unknown request " + line + "; try: call <from number> <to number>");
            return;
        }
        print("Playing a call from " + words[1] + " to " + words[2]);
        Channel from = newChannel("SIP/" + words[1], words[1], null, 4);
        Channel to = dial(from, words[2]);
        hangup(from);
        hangup(to);
    }

    private void print(String line) {
        System.out.println(line);
        printed.add(line);
    }

    private void serve(Connection con) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(con.socket.getInputStream(), StandardCharsets.UTF_8))) {
            connections.add(con);
            con.socket.getOutputStream().write("Asterisk Call Manager/1.1\r\n".getBytes(StandardCharsets.UTF_8));
            Hashtable<String, String> action = new Hashtable<String, String>();
            String line;
            while ((line = in.readLine()) != null) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    action.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
                } else if (line.isEmpty() && action.containsKey("action")) {
                    act(con, action);
                    action = new Hashtable<String, String>();
                }
            }
        } catch (Exception exp) {
        } finally {
            connections.remove(con);
        }
    }

    private void act(Connection con, Hashtable<String, String> action) throws Exception {
        String name = action.get("action").toLowerCase();
        String id = action.get("actionid");
        if (name.equals("challenge")) {
            con.challenge = "" + System.nanoTime();
            con.send("Response", "Success", "ActionID", id, "Challenge", con.challenge);
        } else if (name.equals("login")) {
            // Only the MD5 challenge key is checked, so a Login sending a plain Secret and no Key
            // is refused; Asterisk also accepts the plain secret.
            String key = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest((con.challenge + settings.getProperty("ami.secret")).getBytes())));
            con.loggedIn = settings.getProperty("ami.username").equals(action.get("username")) && key.equals(action.get("key"));
            print("Login of " + action.get("username") + (con.loggedIn ? " accepted" : " refused"));
            con.send("Response", con.loggedIn ? "Success" : "Error", "ActionID", id, "Message", con.loggedIn ? "Authentication accepted" : "Authentication failed");
        } else if (!con.loggedIn) {
            con.send("Response", "Error", "ActionID", id, "Message", "Permission denied");
        } else if (name.equals("logoff")) {
            con.send("Response", "Goodbye", "ActionID", id, "Message", "Thanks for all the fish.");
            con.socket.close();
        } else if (name.equals("ping")) {
            con.send("Response", "Success", "ActionID", id, "Ping", "Pong");
        } else if (name.equals("command")) {
            String command = action.get("command");
            // Only core show version gives output; every other command gets the no-such-command
            // text, unlike Asterisk, which runs it.
            String output = command.equals("core show version") ? "Asterisk 1.6.2.24 (AMI stand-in)"
                : "No such command '" + command + "' (type 'core show help " + command + "' for other possible commands)";
            // the output ends the packet's last line, as Asterisk writes it
            con.send("Response", "Follows", "Privilege", "Command", "ActionID", id + "\r\n" + output + "\n--END COMMAND--");
        } else if (name.equals("status")) {
            con.send("Response", "Success", "ActionID", id, "Message", "Channel status will follow");
            for (Channel c : channels.values()) {
                // Every channel is reported with ChannelState 6, Up, whatever state it is in;
                // Asterisk reports each channel's actual state.
                con.send("Event", "Status", "ActionID", id, "Channel", c.name, "CallerIDNum", c.number, "CallerIDName", c.callerName, "Uniqueid", c.id, "ChannelState", "6", "Link", c.peer == null ? null : c.peer.name);
            }
            con.send("Event", "StatusComplete", "ActionID", id, "Items", "" + channels.size());
        } else if (name.equals("agents") || name.equals("queuestatus")) {
            // Agents and QueueStatus always answer with an empty list here; Asterisk lists the
            // configured agents and queues.
            con.send("Response", "Success", "ActionID", id, "Message", "Will follow");
            con.send("Event", name.equals("agents") ? "AgentsComplete" : "QueueStatusComplete", "ActionID", id);
        } else if (name.equals("originate")) {
            originate(con, action);
        } else if (name.equals("hangup") || name.equals("park") || name.equals("redirect")) {
            Channel c = channels.get(action.get("channel"));
            print(action.get("action") + " " + action.get("channel") + (name.equals("park") ? " announced to " + action.get("channel2") : "")
                + (name.equals("redirect") ? " to " + action.get("exten") + " in " + action.get("context") : ""));
            if (c == null) {
                con.send("Response", "Error", "ActionID", id, "Message", "No such channel");
                return;
            }
            con.send("Response", "Success", "ActionID", id, "Message", action.get("action") + " successful");
            Channel peer = c.peer;
            if (name.equals("hangup")) {
                hangup(c);
                if (peer != null) {
                    hangup(peer);
                }
            } else {
                unlink(c);
                if (name.equals("park")) {
                    // Parking always uses space 701 with a 45-second timeout, and the parked
                    // channel is never timed out or picked up here, unlike Asterisk.
                    event("Event", "ParkedCall", "Exten", "701", "Channel", c.name, "From", action.get("channel2"), "Timeout", "45", "CallerIDNum", c.number, "Uniqueid", c.id);
                } else {
                    // the party left behind is hung up, and the redirected one dials its new exten
                    if (peer != null) {
                        hangup(peer);
                    }
                    dial(c, action.get("exten"));
                }
            }
        } else {
            // Any other action that Asterisk supports, such as Setvar, gets this error here.
            con.send("Response", "Error", "ActionID", id, "Message", "Invalid/unknown command");
        }
    }

    /**
     * Brings up the channel of Originate with its caller id, answers, and then dials the exten from
     * it, as a dialplan would.
     */
    private void originate(Connection con, Hashtable<String, String> action) throws Exception {
        String callerId = action.getOrDefault("callerid", "");
        print("Originate " + action.get("channel") + " context=" + action.get("context") + " exten=" + action.get("exten") + " callerid=" + callerId);
        String number = callerId.contains("<") ? callerId.replaceAll(".*<(.*)>.*", "$1") : action.get("channel").replaceFirst(".*/", "");
        Channel c = newChannel(action.get("channel"), number, callerId.contains("\"") ? callerId.replaceAll("\"(.*)\".*", "$1") : null, 0);
        // Originate always succeeds and answers after 200 ms. The exten is then dialled as a
        // number on a new SIP channel, with no dialplan run for the context, whereas Asterisk may
        // fail the call or leave it ringing.
        con.send("Response", "Success", "ActionID", action.get("actionid"), "Message", "Originate successfully queued");
        // the phone takes a moment to answer
        Thread.sleep(200);
        state(c, 6, "Up");
        con.send("Event", "OriginateResponse", "ActionID", action.get("actionid"), "Response", "Success", "Channel", c.name, "Context", action.get("context"),
            "Exten", action.get("exten"), "Reason", "4", "Uniqueid", c.id, "CallerIDNum", c.number, "CallerIDName", c.callerName);
        dial(c, action.get("exten"));
    }

    private Channel newChannel(String spec, String number, String callerName, int state) throws Exception {
        int n = ids.incrementAndGet();
        Channel c = new Channel();
        c.number = number;
        c.callerName = callerName;
        c.name = spec + "-" + String.format("%08x", n);
        c.id = System.currentTimeMillis() / 1000 + "." + n;
        event("Event", "Newchannel", "Channel", c.name, "ChannelState", "" + state, "CallerIDNum", c.number, "CallerIDName", c.callerName, "Uniqueid", c.id);
        channels.put(c.name, c);
        return c;
    }

    /**
     * from dials the number: its channel rings, answers and is bridged with from.
     */
    private Channel dial(Channel from, String number) throws Exception {
        Channel to = newChannel("SIP/" + number, number, null, 0);
        event("Event", "Dial", "SubEvent", "Begin", "Channel", from.name, "Destination", to.name, "CallerIDNum", from.number,
            "UniqueID", from.id, "DestUniqueID", to.id, "Dialstring", number);
        state(to, 5, "Ringing");
        state(to, 6, "Up");
        state(from, 6, "Up");
        from.peer = to;
        to.peer = from;
        event("Event", "Bridge", "Bridgestate", "Link", "Bridgetype", "core", "Channel1", from.name, "Channel2", to.name,
            "Uniqueid1", from.id, "Uniqueid2", to.id, "CallerID1", from.number, "CallerID2", to.number);
        return to;
    }

    private void state(Channel c, int state, String desc) throws Exception {
        event("Event", "Newstate", "Channel", c.name, "ChannelState", "" + state, "ChannelStateDesc", desc, "Uniqueid", c.id);
    }

    private void unlink(Channel c) throws Exception {
        Channel peer = c.peer;
        if (peer != null) {
            c.peer = null;
            peer.peer = null;
            event("Event", "Bridge", "Bridgestate", "Unlink", "Bridgetype", "core", "Channel1", c.name, "Channel2", peer.name,
                "Uniqueid1", c.id, "Uniqueid2", peer.id, "CallerID1", c.number, "CallerID2", peer.number);
        }
    }

    private void hangup(Channel c) throws Exception {
        if (channels.remove(c.name) != null) {
            // Cause is always 16, Normal Clearing, where Asterisk gives the actual cause.
            event("Event", "Hangup", "Channel", c.name, "Uniqueid", c.id, "CallerIDNum", c.number, "Cause", "16", "Cause-txt", "Normal Clearing");
        }
    }

    private void event(String... nameValues) throws Exception {
        for (Connection con : connections) {
            if (con.loggedIn) {
                con.send(nameValues);
            }
        }
    }
}
