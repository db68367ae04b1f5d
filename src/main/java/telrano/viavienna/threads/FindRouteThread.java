/*
 * Runs a route search off the UI thread and hands the outcome back to MainActivity's handler as a
 * message. The network, time and both locations are fixed at construction. run calls
 * Network.findRoutes only when all four are non-null, then posts a message whose bundle holds the
 * routes under KEY_ROUTES, which is null when an input was missing.
 */
package telrano.viavienna.threads;

import android.os.Bundle;
import android.os.Message;

import java.util.Calendar;

import telrano.viavienna.data.Location;
import telrano.viavienna.data.Network;
import telrano.viavienna.data.Route;
import telrano.viavienna.ui.activities.MainActivity;

/**
 * This thread is responsible for requesting route infos from a background thread.
 */
public class FindRouteThread extends Thread {
    private final MainActivity.FindRouteHandler handler;
    private final Network network;
    private final Calendar dateTime;
    private final Location departure;
    private final Location arrival;

    public FindRouteThread(MainActivity.FindRouteHandler handler, Network network,
        Calendar dateTime, Location departure, Location arrival) {
        this.handler = handler;
        this.network = network;
        this.dateTime = dateTime;
        this.departure = departure;
        this.arrival = arrival;
    }

    @Override
    public void run() {
        // Stays null when an input is missing, so the handler must accept a null routes entry.
        Route[] routes = null;
        // handle the case that there is no valid location selected
        if (network != null && dateTime != null
            && departure != null && arrival != null)
            routes = network.findRoutes(dateTime, departure, arrival);

        Bundle bundle = new Bundle();
        bundle.putSerializable(MainActivity.FindRouteHandler.KEY_ROUTES, routes);
        // obtainMessage ties the message to this handler, so sendMessage delivers it on the
        // handler's own thread rather than this one.
        Message message = handler.obtainMessage();
        message.setData(bundle);
        handler.sendMessage(message);
    }
}
