package stubs;

import com.adventnet.wms.common.HttpDataWraper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the CRM and WMS servers, for running and testing the adapter on this machine. It is
 * not those servers: one plain HTTP server with one user (crm.authtoken, crm.zuid) and the users'
 * extensions of stubs/standin.properties. It stands for the licence server too and refuses every
 * licence. Events of any other opr are printed, one line each, and answered "true". WMS messages
 * for the adapter's session are queued by queue(line), one line each on standard input:
 * <pre>
 * 600 ztievent protocol [name=value ...] [@attachment=value ...]
 * 602 protocol
 * 603 [reason]
 * -1
 * </pre>
 */
public class CrmWmsServer {
    private Properties settings;
    private HttpServer server;
    /** The users' extensions, extension to zuid, as getextensions answers them. */
    public final Hashtable<String, String> extensions = new Hashtable<String, String>();
    /** Every event of an opr other than verifylicense and getextensions, as it came. */
    public final BlockingQueue<Hashtable> received = new LinkedBlockingQueue<Hashtable>();
    private Map<String, BlockingQueue<Hashtable>> sessions = new ConcurrentHashMap<String, BlockingQueue<Hashtable>>();

    public CrmWmsServer(Properties settings) {
        this.settings = settings;
        for (String pair : settings.getProperty("crm.extensions", "").split(",")) {
            if (pair.contains(":")) {
                extensions.put(pair.split(":")[0].trim(), pair.split(":")[1].trim());
            }
        }
    }

    public static void main(String[] args) throws Exception {
        Properties settings = new Properties();
        settings.load(new FileInputStream(args.length > 0 ? args[0] : "stubs/standin.properties"));
        CrmWmsServer crm = new CrmWmsServer(settings);
        crm.start();
        System.out.println("CRM/WMS stand-in on port " + settings.getProperty("crm.port") + ". Queue WMS messages, one a line: "
            + "600 ztievent protocol [name=value ...] [@attachment=value ...] | 602 protocol | 603 [reason] | -1");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            if (!line.isBlank()) {
                crm.queue(line);
            }
        }
    }

    public void start() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(settings.getProperty("crm.port"))), 0);
        server.createContext("/", this::handle);
        // long polls hold their threads
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Queues one WMS message, in the form that the class comment gives, for every session.
     */
    public void queue(String line) {
        String[] words = line.trim().split("\\s+");
        Hashtable msg = new Hashtable();
        Hashtable data = new Hashtable();
        Hashtable attachments = new Hashtable();
        int named = words[0].equals("600") ? 3 : words[0].equals("602") ? 2 : 1;
        if (named > 1) {
            msg.put("protocol", words[named - 1]);
        }
        if (named > 2) {
            msg.put("ztievent", words[1]);
        }
        for (int i = named; i < words.length; i++) {
            String[] nv = words[i].split("=", 2);
            if (nv.length == 2) {
                (nv[0].startsWith("@") ? attachments : data).put(nv[0].replaceFirst("^@", ""), nv[1]);
            }
        }
        if (words[0].equals("603") && words.length > 1) {
            msg.put("reason", line.trim().substring(3).trim());
        }
        msg.put("data", data);
        msg.put("attachments", attachments);
        Hashtable message = new Hashtable();
        message.put("mtype", words[0]);
        message.put("msg", msg);
        for (BlockingQueue<Hashtable> session : sessions.values()) {
            session.add(message);
        }
        System.out.println("Queued for " + sessions.size() + " session(s): " + message);
    }

    private void handle(HttpExchange exchange) {
        try {
            Hashtable<String, String> query = new Hashtable<String, String>();
            String raw = exchange.getRequestURI().getRawQuery();
            for (String param : raw == null ? new String[0] : raw.split("&")) {
                String[] nv = param.split("=", 2);
                // the event stays encoded: HttpDataWraper decodes it
                query.put(nv[0], nv.length < 2 ? "" : nv[0].equals("event") ? nv[1] : URLDecoder.decode(nv[1], StandardCharsets.UTF_8));
            }
            String token = query.get(query.containsKey("ticket") ? "ticket" : "authtoken");
            boolean known = settings.getProperty("crm.authtoken").equals(token);
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/wms/getzuid.do") && known) {
                answer(exchange, 200, settings.getProperty("crm.zuid"));
            } else if (path.equals("/wms/ztilistener.do") && known) {
                answer(exchange, 200, listener((Hashtable) HttpDataWraper.getObject(query.get("event"))));
            } else if (path.equals("/register")) {
                answer(exchange, 200, HttpDataWraper.getString(register(known)));
            } else if (path.equals("/wmsevent")) {
                answer(exchange, 200, HttpDataWraper.getString(poll(query.get("i"))));
            } else {
                answer(exchange, known ? 404 : 401, known ? "Unknown path" : "Invalid authtoken");
            }
        } catch (Exception exp) {
            exp.printStackTrace();
            answer(exchange, 500, "" + exp);
        }
    }

    private String listener(Hashtable event) {
        String opr = "" + event.get("opr");
        if (opr.equals("verifylicense")) {
            System.out.println("Licence check for zuid " + event.get("zuid") + ": refused");
            return "false";
        }
        if (opr.equals("getextensions")) {
            return HttpDataWraper.getString(extensions);
        }
        System.out.println("CRM got opr=" + opr + " zuid=" + event.get("zuid") + " data=" + event.get("data") + " attachments=" + event.get("attachments"));
        received.add(event);
        return "true";
    }

    private ArrayList register(boolean known) {
        Hashtable message = new Hashtable();
        if (known) {
            String sid = UUID.randomUUID().toString();
            sessions.put(sid, new LinkedBlockingQueue<Hashtable>());
            Hashtable details = new Hashtable();
            details.put("uid", settings.getProperty("crm.zuid"));
            details.put("zuid", settings.getProperty("crm.zuid"));
            details.put("nname", "zti");
            details.put("sid", sid);
            details.put("xa", UUID.randomUUID().toString());
            message.put("mtype", "0");
            message.put("msg", details);
            System.out.println("Registered WMS session " + sid);
        } else {
            message.put("mtype", "-2");
        }
        ArrayList list = new ArrayList();
        list.add(message);
        return list;
    }

    /**
     * Holds the poll for up to 20 s; an unknown session gets mtype -1.
     */
    private ArrayList poll(String sid) throws InterruptedException {
        ArrayList list = new ArrayList();
        BlockingQueue<Hashtable> session = sid == null ? null : sessions.get(sid);
        if (session == null) {
            Hashtable message = new Hashtable();
            message.put("mtype", "-1");
            list.add(message);
            return list;
        }
        Hashtable first = session.poll(20, TimeUnit.SECONDS);
        if (first != null) {
            list.add(first);
            session.drainTo(list);
        }
        return list;
    }

    private void answer(HttpExchange exchange, int status, String body) {
        try (OutputStream out = exchange.getResponseBody()) {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            out.write(bytes);
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }
}
