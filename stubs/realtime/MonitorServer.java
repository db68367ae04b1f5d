// Stand-in for the realtime departures server that GetDeparturesThread asks: a small HTTP server on
// the loopback address that answers GET ...?sender=...&rbl=N&rbl=M with the departures JSON that
// RTParser reads. The departures come from the timetable in the network data for the current time.
// Start: mvn -q compile exec:java -Dexec.mainClass=realtime.MonitorServer -Dexec.args="PORT [vienna.dat]"
package realtime;

import com.google.gson.stream.JsonWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import telrano.viavienna.data.Network;

public class MonitorServer implements HttpHandler {
    private static final int Countdowns = 3;

    private final Network network;
    private final HttpServer server;

    public MonitorServer(Network network, int port) throws IOException {
        this.network = network;
        // Bound to the loopback address only, so unlike the public server it answers requests from
        // this machine alone.
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        this.server.createContext("/", this);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        try (InputStream is = new FileInputStream(args.length > 1 ? args[1] : "src/main/assets/vienna.dat")) {
            new MonitorServer(new Network(is), port).start();
        }
        System.out.println("Realtime stand-in listening on http://127.0.0.1:" + port + "/monitor");
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        List<Integer> rbls = new ArrayList<>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String param : query.split("&")) {
                if (param.startsWith("rbl=")) {
                    try {
                        rbls.add(Integer.parseInt(param.substring(4)));
                    } catch (NumberFormatException ignore) {
                    }
                }
            }
        }
        byte[] body = answer(rbls, Calendar.getInstance()).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }

    /**
     * One monitor for each station that holds a requested stop number, listing every line that leaves
     * it with its next departures at the given time.
     */
    String answer(List<Integer> rbls, Calendar now) throws IOException {
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.ROOT);
        StringWriter out = new StringWriter();
        JsonWriter json = new JsonWriter(out);
        json.beginObject().name("data").beginObject().name("monitors").beginArray();
        for (int rbl : rbls) {
            for (int s = 0; s < network.stationCount; s++) {
                if (!holds(network.getStationRBLs(s), rbl)) continue;
                json.beginObject();
                json.name("locationStop").beginObject().name("properties").beginObject()
                    .name("title").value(network.getStationName(s)).name("attributes").beginObject()
                    .name("rbl").value(rbl).endObject().endObject().endObject();
                json.name("lines").beginArray();
                int[] lineIxs = network.getStationOutgoingLineIxs(s);
                int[] delays = network.getStationOutgoingLineDelays(s);
                for (int l = 0; l < lineIxs.length; l++) {
                    String name = network.getLineName(lineIxs[l]);
                    json.beginObject().name("name").value(name)
                        .name("towards").value(network.getLineDestination(lineIxs[l]))
                        .name("type").value(type(network.getLineType(lineIxs[l]), name));
                    json.name("departures").beginObject().name("departure").beginArray();
                    for (int countdown : countdowns(lineIxs[l], delays[l], now)) {
                        Calendar time = (Calendar) now.clone();
                        time.add(Calendar.MINUTE, countdown);
                        json.beginObject().name("departureTime").beginObject()
                            .name("timePlanned").value(iso.format(time.getTime()))
                            .name("timeReal").value(iso.format(time.getTime()))
                            .name("countdown").value(countdown).endObject().endObject();
                    }
                    json.endArray().endObject().endObject();
                }
                json.endArray().endObject();
            }
        }
        json.endArray().endObject().endObject();
        json.close();
        return out.toString();
    }

    private static boolean holds(int[] rbls, int rbl) {
        if (rbls != null) for (int r : rbls) if (r == rbl) return true;
        return false;
    }

    private static String type(int lineType, String name) {
        switch (lineType) {
            case Network.LineTypeUnderground: return "ptMetro";
            case Network.LineTypeTram: return "ptTram";
            case Network.LineTypeBus: return name.startsWith("N") ? "ptBusNight" : "ptBusCity";
            case Network.LineTypeTrain: return "ptTrainS";
            default: return null;
        }
    }

    /**
     * Minutes from now until the next departures at the station, which the line reaches delay minutes
     * after leaving its first station; looks one day ahead.
     */
    private List<Integer> countdowns(int lineIx, int delay, Calendar now) {
        List<Integer> result = new ArrayList<>();
        int from = 0;
        while (result.size() < Countdowns && from < 1440) {
            Calendar time = (Calendar) now.clone();
            time.add(Calendar.MINUTE, from - delay);
            int wait = network.getLineWaitingMinutes(lineIx, time, 1440 - from);
            if (wait < 0) break;
            result.add(from + wait);
            from += wait + 1;
        }
        return result;
    }
}
