/*
 * Runs a background loop that, while active, periodically produces departure lists for one
 * selected station and posts them as messages to the main activity's handler. Callers drive it
 * through activate/deactivate, requestUpdates and terminate, each of which touches shared fields
 * under one of two locks; run() copies the request fields under requestLock on each pass. For a
 * realtime station it sends a sync message and starts a GetDeparturesThread tagged with the
 * request id, whose outcome comes back through the two complete methods. For a planned station it
 * builds the list from the Network timetable on the loop thread itself.
 */
package telrano.viavienna.threads;

import android.os.Bundle;
import android.os.Message;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import telrano.viavienna.data.Network;
import telrano.viavienna.rtmon.RTParser;
import telrano.viavienna.ui.activities.MainActivity;

public class MonitorLoop extends Thread
{
    /**
     * Sleep between loop passes, so a requestUpdates call is picked up within about this delay.
     */
    private final static long TickIntervalMS = 100;
    /**
     * Gap between realtime fetches for an unchanged station; a new request starts a fetch earlier.
     */
    private final static long RequestRealtimeDeparturesIntervalMS = 15000;

    private final Network network;
    private final MainActivity.MonitorLoopHandler handler;
    private final AtomicBoolean terminated;
    /**
     * Guards active and is the monitor that run() waits on while deactivated; terminate() and
     * activate() notify it.
     */
    private final Object activeLock;
    private volatile boolean active;
    /**
     * Guards requestID, requestNew, stationIndex, stationRealtime and nextID so run() copies a
     * consistent set in one step.
     */
    private final Object requestLock;
    /**
     * Incremented on every requestUpdates call, so each request gets a distinct id.
     */
    private int nextID;
    /**
     * Id of the latest request; -1 until requestUpdates is first called.
     */
    private volatile int requestID;
    private volatile boolean requestNew;
    /**
     * -1 means no station is selected, and run() then does nothing but tick.
     */
    private volatile int stationIndex;
    private volatile boolean stationRealtime;

    public MonitorLoop(MainActivity.MonitorLoopHandler handler, Network network)
    {
        this.network = network;
        this.handler = handler;
        terminated = new AtomicBoolean(false);
        activeLock = new Object();
        active = false;
        requestLock = new Object();
        requestID = -1;
        requestNew = false;
        stationIndex = -1;
        stationRealtime = false;
        nextID = 0;
    }

    /**
     * Sets the flag under activeLock and wakes a waiting run(); an active loop stops after
     * finishing its current pass.
     */
    public void terminate()
    {
        synchronized (activeLock)
        {
            terminated.set(true);
            activeLock.notifyAll();
        }
    }

    public void activate()
    {
        synchronized (activeLock)
        {
            active = true;
            activeLock.notifyAll();
        }
    }

    /**
     * Does not notify: a pass already running completes, and the loop blocks at its next activity
     * check.
     */
    public void deactivate()
    {
        synchronized (activeLock)
        {
            active = false;
        }
    }

    /**
     * Replaces the current station and marks the request as new, so the next pass fetches at once
     * instead of waiting for the timer.
     */
    public void requestUpdates(boolean stationRealtime, int stationIndex)
    {
        synchronized (requestLock)
        {
            requestID = nextID;
            requestNew = true;
            this.stationIndex = stationIndex;
            this.stationRealtime = stationRealtime;
            nextID++;
        }
    }

    @Override
    public void run()
    {
        int requestID;
        boolean requestNew;
        int stationIndex;
        boolean stationRealtime;
        // Starts at 0 so the first pass with a station is always due.
        long nextRequestTimeMS = 0;

        while (!terminated.get())
        {
            // Blocks here while deactivated. activate() and terminate() notify; a loop terminated
            // while deactivated ends here.
            synchronized (activeLock)
            {
                while (!active)
                {
                    if (terminated.get())
                        return;
                    try { activeLock.wait(); } catch (InterruptedException e) {}
                }
            }

            // An interrupt only ends the sleep early; the pass continues.
            try { Thread.sleep(TickIntervalMS); }
            catch (InterruptedException e) {}

            // Takes a snapshot and clears requestNew, so each request forces at most one immediate
            // fetch.
            synchronized (requestLock)
            {
                requestID = this.requestID;
                requestNew = this.requestNew;
                stationIndex = this.stationIndex;
                stationRealtime = this.stationRealtime;
                this.requestNew = false;
            }

            if (stationIndex >= 0)
            {
                long currentTimeMS = System.currentTimeMillis();

                if (requestNew || nextRequestTimeMS <= currentTimeMS)
                {
                    // Example for the planned branch: currentTimeMS % 60000 = 42000 gives 60000 -
                    // 42000 = 18000, so the next build is due at the next whole minute.
                    if (stationRealtime)
                    {
                        // The timer is set before the fetch starts, so a slow or failing fetch
                        // still waits the full interval before the next one.
                        nextRequestTimeMS = System.currentTimeMillis() + RequestRealtimeDeparturesIntervalMS;
                        // The sync message is posted before the fetch thread starts, so the
                        // handler sees it ahead of that fetch's result.
                        sendSync();
                        int[] rbls = network.getStationRBLs(stationIndex);
                        // The request id travels with the thread so its result can be matched
                        // against the latest request.
                        GetDeparturesThread thread = new GetDeparturesThread(this, requestID, rbls);
                        thread.start();
                    }
                    else
                    {
                        // Planned departures are refreshed at the start of the next minute
                        nextRequestTimeMS = currentTimeMS + (60000 - currentTimeMS % 60000);
                        sendPlanDepartures(stationIndex);
                    }
                }
            }
        }
    }

    /**
     * Results are forwarded only if requestID still equals the latest request id; a result from
     * before a station change is dropped.
     */
    public void completeRealtimeDeparturesRequestOK(int requestID, List<RTParser.Departure> jsonDepartures)
    {
        boolean isActive;

        synchronized (activeLock)
        {
            isActive = (this.requestID == requestID);
        }

        if (isActive)
            sendRealtimeDepartures(jsonDepartures);
    }

    /**
     * Same id check as the success path; an error from an older request posts nothing.
     */
    public void completeRealtimeDeparturesRequestError(int requestID)
    {
        boolean isActive;

        synchronized (activeLock)
        {
            isActive = (this.requestID == requestID);
        }

        if (isActive)
            sendError();
    }

    private void sendSync()
    {
        Bundle bundle = new Bundle();
        bundle.putInt(MainActivity.MonitorLoopHandler.KEY_CODE, MainActivity.MonitorLoopHandler.CODE_SYNC);
        Message message = handler.obtainMessage();
        message.setData(bundle);
        handler.sendMessage(message);
    }

    /**
     * Builds up to three upcoming planned departures per line group from the timetable, converts
     * them to minutes of the day and posts them as a non-realtime list.
     */
    private void sendPlanDepartures(int stationIndex)
    {
        Calendar time = Calendar.getInstance();
        long requestTimeMS = time.getTimeInMillis();
        int requestTimeMins = time.get(Calendar.HOUR_OF_DAY) * 60 + time.get(Calendar.MINUTE);
        int[] outgoingLineIxs = network.getStationOutgoingLineIxs(stationIndex);
        int[] outgoingLineDelays = network.getStationOutgoingLineDelays(stationIndex);
        // The two per-station arrays are walked in step; any extra entries in the longer one are
        // ignored.
        int outgoingCount = Math.min(outgoingLineIxs.length, outgoingLineDelays.length);
        List<Departure> departures = new ArrayList<>();
        Departure departure = null;

        for (int outgoingIx = 0; outgoingIx < outgoingCount; outgoingIx++)
        {
            int lineIx = outgoingLineIxs[outgoingIx];
            int lineDelay = outgoingLineDelays[outgoingIx];
            int lineType = network.getLineType(lineIx);
            String lineName = network.getLineName(lineIx);
            String lineDestination = network.getLineDestination(lineIx);

            time.setTimeInMillis(requestTimeMS);
            // The query time is moved back by the line's delay for this station; the waiting
            // minutes returned are still used as minutes from now.
            time.add(Calendar.MINUTE, -lineDelay);

            // Searches at most one day ahead; a negative result means no departure in that window.
            int mins1 = network.getLineWaitingMinutes(lineIx, time, 1440);
            int mins2 = -1;

            // A second departure is searched from one minute after the first, with the window
            // shrunk so both together stay within 1440 minutes. Example: mins1 = 4 moves the time
            // on by 5 and searches 1435 minutes; m2 = 7 gives mins2 = 12.
            if (mins1 >= 0 && mins1 + 1 < 1440)
            {
                int m2;
                time.add(Calendar.MINUTE, mins1 + 1);
                m2 = network.getLineWaitingMinutes(lineIx, time, 1440 - (mins1 + 1));
                if (m2 >= 0)
                    mins2 = (mins1 + 1) + m2;
            }

            // Only consecutive entries with the same type, name and destination share a group; the
            // same line appearing again after a different one starts a new group.
            if (departure == null || departure.lineType != lineType || !departure.lineName.equals(lineName)
                    || !departure.lineDestination.equals(lineDestination))
            {
                departure = new Departure(false, lineType, lineName, lineDestination);
                departures.add(departure);
            }

            // Both times go through insertUnique, so duplicates collapse and each group keeps its
            // three earliest.
            if (mins1 >= 0)
                departure.insertUnique(mins1);

            if (mins2 >= 0)
                departure.insertUnique(mins2);
        }

        // Waiting minutes become minutes of the day
        for (Departure d: departures)
            for (int i = 0; i < d.mins.length; i++)
                if (d.mins[i] < Integer.MAX_VALUE)
                    d.mins[i] = (d.mins[i] + requestTimeMins) % 1440;

        // Sorted with Departure.compareTo: by line type, then name, then destination.
        Collections.sort(departures);
        sendDepartures(false, departures);
    }

    /**
     * Groups realtime countdowns by line type, name and destination, keeping up to three per
     * group, then sorts and posts them as a realtime list.
     */
    private void sendRealtimeDepartures(List<RTParser.Departure> jsonDepartures)
    {
        List<Departure> departures = new ArrayList<>();

        for (RTParser.Departure jsonDeparture: jsonDepartures)
        {
            // Entries missing a field or with a negative countdown are skipped.
            if (jsonDeparture.type == null || jsonDeparture.name == null || jsonDeparture.towards == null ||
                    jsonDeparture.countdown < 0)
                continue;

            int lineType;

            // Several feed type strings map to one line type; unknown types get Integer.MAX_VALUE.
            if ("ptMetro".equals(jsonDeparture.type))
                lineType = Network.LineTypeUnderground;
            else if ("ptTram".equals(jsonDeparture.type))
                lineType = Network.LineTypeTram;
            else if ("ptTramWLB".equals(jsonDeparture.type))
                lineType = Network.LineTypeTram;
            else if ("ptTramVRT".equals(jsonDeparture.type))
                lineType = Network.LineTypeTram;
            else if ("ptBusCity".equals(jsonDeparture.type))
                lineType = Network.LineTypeBus;
            else if ("ptBusNight".equals(jsonDeparture.type))
                lineType = Network.LineTypeBus;
            else if ("ptTrainS".equals(jsonDeparture.type))
                lineType = Network.LineTypeTrain;
            else
                lineType = Integer.MAX_VALUE;

            String lineName = jsonDeparture.name;
            String lineDestination = jsonDeparture.towards;
            int mins = jsonDeparture.countdown;
            Departure departure = null;

            // Unlike the planned path, the whole list is searched, so matching entries merge
            // wherever they appear.
            for (Departure d: departures)
            {
                if (lineType == d.lineType && lineName.equals(d.lineName) && lineDestination.equals(d.lineDestination))
                {
                    departure = d;
                    break;
                }
            }

            if (departure == null)
            {
                departure = new Departure(true, lineType, lineName, lineDestination);
                departures.add(departure);
            }

            departure.insertUnique(mins);
        }

        Collections.sort(departures);
        sendDepartures(true, departures);
    }

    /**
     * The list is copied into an array because the bundle stores it as one serializable value.
     */
    private void sendDepartures(boolean realtime, List<Departure> departures)
    {
        Departure[] departuresArray = new Departure[departures.size()];

        for (int i = 0; i < departuresArray.length; i++)
            departuresArray[i] = departures.get(i);

        Bundle bundle = new Bundle();
        bundle.putInt(MainActivity.MonitorLoopHandler.KEY_CODE, MainActivity.MonitorLoopHandler.CODE_OK);
        bundle.putBoolean(MainActivity.MonitorLoopHandler.KEY_REALTIME, realtime);
        bundle.putSerializable(MainActivity.MonitorLoopHandler.KEY_DEPARTURES, departuresArray);
        Message message = handler.obtainMessage();
        message.setData(bundle);
        handler.sendMessage(message);
    }

    private void sendError()
    {
        Bundle bundle = new Bundle();
        bundle.putInt(MainActivity.MonitorLoopHandler.KEY_CODE, MainActivity.MonitorLoopHandler.CODE_ERROR);
        Message message = handler.obtainMessage();
        message.setData(bundle);
        handler.sendMessage(message);
    }

    /**
     * One line and destination with up to three departure times; mins holds minutes of the day for
     * planned lists and countdown minutes for realtime lists.
     */
    public static class Departure implements Serializable, Comparable<Departure>
    {
        public final static long serialVersionUID = 0L;
        /**
         * Fixed slot count; unused slots hold Integer.MAX_VALUE.
         */
        private final static int MinutesCount = 3;

        public final boolean realtime;
        public final int lineType;
        public final String lineName;
        public final String lineDestination;
        public int[] mins;

        private Departure(boolean realtime, int lineType, String lineName, String lineDestination)
        {
            this.realtime = realtime;
            this.lineType = lineType;
            this.lineName = lineName;
            this.lineDestination = lineDestination;
            mins = new int[MinutesCount];

            for (int i = 0; i < mins.length; i++)
                mins[i] = Integer.MAX_VALUE;
        }

        /**
         * Keeps mins ascending and distinct and drops values larger than all full slots. Example:
         * [2, 5, MAX] with 3 gives [2, 3, 5]; inserting 5 again changes nothing; inserting 9 into
         * [2, 3, 5] is dropped.
         */
        private void insertUnique(int mins)
        {
            int insertPos;

            for (insertPos = 0; insertPos < this.mins.length; insertPos++)
            {
                if (this.mins[insertPos] < mins)
                    continue;
                else
                    break;
            }

            // insertPos equals the length when every slot is smaller, and an equal value is not
            // inserted twice.
            if (insertPos < this.mins.length && mins < this.mins[insertPos])
            {
                // Shifts later entries right by one, discarding the last slot.
                for (int i = this.mins.length - 1; insertPos < i; i--)
                    this.mins[i] = this.mins[i - 1];

                this.mins[insertPos] = mins;
            }
        }

        @Override
        public int compareTo(Departure other)
        {
            int c1 = lineType - other.lineType;
            if (c1 == 0)
            {
                int c2 = lineName.compareTo(other.lineName);
                if (c2 != 0)
                    c1 = c2;
                else
                    c1 = lineDestination.compareTo(other.lineDestination);
            }
            return c1;
        }
    }
}
