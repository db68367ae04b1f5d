/*
 * Fetches real-time departures for a set of rbl values over HTTP on a background thread, parses
 * the JSON with RTParser and reports to a MonitorLoop, tagged with the request id. A null or empty
 * rbl list completes at once with an empty list and makes no network call. Otherwise any exception
 * while building the URL, connecting, getting a non-200 status, reading or parsing is reported as
 * an error for that request id instead of escaping the thread.
 */
package telrano.viavienna.threads;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.List;

import telrano.viavienna.rtmon.RTParser;
import telrano.viavienna.rtmon.RTParser.Departure;

/**
 * This thread is responsible for downloading and parsing realtime departure infos from a background thread.
 */
public class GetDeparturesThread extends Thread {
	/**
	 * The base URL can be overridden through a system property; the sender parameter is already in
	 * the query, so every added parameter starts with '&'.
	 */
	private static final String BACKEND_URL = System.getProperty("viavienna.backendUrl", "http://www.wienerlinien.at/ogd_realtime/monitor") + "?sender=YOUR_SENDER_ID";
	private static final String SENDER_ID = "YOUR_SENDER_ID";
	/**
	 * Both timeouts are 10 seconds, bounding how long a stalled request waits before failing.
	 */
	private static final int CONNECT_TIME_MS = 10 * 1000;
	private static final int READ_TIME_MS = 10 * 1000;

	private final int requestID;
	private final int[] rbls;
	private final RTParser rtParser;
	private final MonitorLoop monitorLoop;

	/**
	 * monitorLoop is required because every outcome is reported to it; rbls may be null.
	 */
	public GetDeparturesThread(MonitorLoop monitorLoop, int requestID, int[] rbls) {
		if (monitorLoop == null)
			throw new IllegalArgumentException();

		this.monitorLoop = monitorLoop;
		this.requestID = requestID;
		this.rbls = rbls;
		// Each thread owns its parser, so RTParser's field state is never shared between requests.
		rtParser = new RTParser();
	}

	@Override
	public void run() {
		if (rbls == null || rbls.length == 0) {
			monitorLoop.completeRealtimeDeparturesRequestOK(requestID,
				Collections.<Departure>emptyList());
		} else {
			try {
				List<Departure> jsonDepartures = queryRealtimeDepartures(rbls);
				monitorLoop.completeRealtimeDeparturesRequestOK(requestID,
					jsonDepartures);
			} catch (Exception e) {
				monitorLoop.completeRealtimeDeparturesRequestError(requestID);
			}
		}
	}

	private List<Departure> queryRealtimeDepartures(int[] rbls)
		throws UnsupportedEncodingException, IOException {
		StringBuilder builderURL = new StringBuilder(BACKEND_URL);

		for (int rbl : rbls) {
			// Example: rbls {4201, 4205} gives BACKEND_URL + "&rbl=4201&rbl=4205".
			builderURL.append("&rbl=").append(rbl);
		}

		URL url = new URL(builderURL.toString());

		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setConnectTimeout(CONNECT_TIME_MS);
		conn.setReadTimeout(READ_TIME_MS);
		conn.setRequestMethod("GET");
		conn.setDoInput(true);
		conn.connect();
		int responseCode = conn.getResponseCode();
		// A non-200 status disconnects and throws, which run turns into an error callback.
		if (responseCode != HttpURLConnection.HTTP_OK) {
			conn.disconnect();
			throw new RuntimeException("HTTP Error, response code "
				+ responseCode);
		}

		InputStream is = conn.getInputStream();
		String json;
		// finally closes the stream and connection even if reading fails.
		try {
			json = readAsString(is, "UTF-8");
		} finally {
			is.close();
			conn.disconnect();
		}

		return rtParser.parse(json);
	}

	private String readAsString(InputStream is, String charsetName)
		throws IOException {
		InputStreamReader isr = new InputStreamReader(is, charsetName);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];

		while (true) {
			// Raw bytes are collected and decoded once at the end, so a multi-byte UTF-8 character
			// split across two reads still decodes correctly.
			int bytesRead = is.read(buffer);
			// read returns -1 at end of stream; a zero-byte read also ends the loop.
			if (bytesRead <= 0) {
				break;
			}

			baos.write(buffer, 0, bytesRead);
		}

		isr.close();
		baos.close();

		return baos.toString(charsetName);
	}
}
