package telrano.viavienna.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import telrano.viavienna.R;
import telrano.viavienna.ViaViennaApplication;
import telrano.viavienna.data.Network;
import telrano.viavienna.ui.adapters.LineDetailsAdapter;
import telrano.viavienna.ui.util.Formatter;

/**
 * Activity that displays the selected line featuring:
 * - Line icon and its destination
 * - Name of currently displayed line
 * - Letters of weekdays showing whether it's in service (bright colors) or not (darkened)
 * - Index of current line within the selected line group
 * - One or multiple names of connected network lines per station (can be empty if none)
 * - All stations of given line asc ordered (first station to last station)
 * Line list can be scrolled over. User can step between multiple lines of the same group.
 * Stations in line list can be tapped to return the station to the caller.
 */
public class LineDetailsActivity extends Activity {

    /**
     * Together with KEY_LASTLINEIX this gives an inclusive range of Network line indices that form
     * one group, and the directions button steps through that range.
     */
    public static final String KEY_FIRSTLINEIX = "FirstLineIndex"; // int
    public static final String KEY_LASTLINEIX = "LastLineIndex"; // int
    /**
     * Result extra set on RESULT_OK. It holds the index of the first station in a run of
     * same-named stations, not necessarily the station the line itself lists.
     */
    public static final String KEY_STATIONIX = "StationIndex"; // int

    // Network model (read-only)
    private Network network = null;

    // Triggering intent
    private int firstLineIx = 0;
    /**
     * Inclusive upper bound; lineIx always stays within firstLineIx..lastLineIx.
     */
    private int lastLineIx = 0;

    // Current state
    private int lineIx = 0; // to be displayed

    // Activity UI
    private TextView uiTitle = null;
    private ImageView uiBackBtn = null;
    private ImageView uiDirectionsBtn = null;
    private View uiIconBackground = null;
    private TextView uiIconText = null;
    private TextView uiDirection = null;
    private TextView uiMonday = null;
    private TextView uiTuesday = null;
    private TextView uiWednesday = null;
    private TextView uiThursday = null;
    private TextView uiFriday = null;
    private TextView uiSaturday = null;
    private TextView uiSunday = null;
    private TextView uiPage = null;
    private ListView uiList = null;

    // Data adapter
    private LineDetailsAdapter uiAdapter = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Locked to portrait.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Obtain application data
        ViaViennaApplication application = (ViaViennaApplication) this.getApplication();
        this.network = application.network;

        // Obtain intent inputs
        Bundle intentInputs = this.getIntent().getExtras();
        this.firstLineIx = (intentInputs != null) ? intentInputs.getInt(LineDetailsActivity.KEY_FIRSTLINEIX, 0) : 0;
        this.lastLineIx = (intentInputs != null) ? intentInputs.getInt(LineDetailsActivity.KEY_LASTLINEIX, this.firstLineIx) : this.firstLineIx;

        // Initialize current state
        this.lineIx = this.firstLineIx;

        // Set content layout
        LineDetailsActivity.super.setContentView(R.layout.activity_linedetails);

        // Capture UI components
        this.uiTitle = this.findViewById(R.id.linedetailsTitle);
        this.uiBackBtn = this.findViewById(R.id.linedetailsBackBtn);
        this.uiDirectionsBtn = this.findViewById(R.id.linedetailsDirectionsBtn);
        this.uiIconBackground = this.findViewById(R.id.linedetailsIconBackground);
        this.uiIconText = this.findViewById(R.id.linedetailsIconText);
        this.uiDirection = this.findViewById(R.id.linedetailsDirection);
        this.uiMonday = this.findViewById(R.id.linedetailsMonday);
        this.uiTuesday = this.findViewById(R.id.linedetailsTuesday);
        this.uiWednesday = this.findViewById(R.id.linedetailsWednesday);
        this.uiThursday = this.findViewById(R.id.linedetailsThursday);
        this.uiFriday = this.findViewById(R.id.linedetailsFriday);
        this.uiSaturday = this.findViewById(R.id.linedetailsSaturday);
        this.uiSunday = this.findViewById(R.id.linedetailsSunday);
        this.uiPage = this.findViewById(R.id.linedetailsPage);
        this.uiList = this.findViewById(R.id.linedetailsList);

        // Attach event handlers
        this.uiBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Inform caller that no action has been performed
                LineDetailsActivity.this.setResult(RESULT_CANCELED);
                // Finish activity
                LineDetailsActivity.this.finish();
            }
        });
        this.uiDirectionsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switch to next line of the group, wrapping around to the first
                LineDetailsActivity.this.lineIx = (LineDetailsActivity.this.lineIx < LineDetailsActivity.this.lastLineIx) ? LineDetailsActivity.this.lineIx + 1 : LineDetailsActivity.this.firstLineIx;
                // Update the line details view
                LineDetailsActivity.this.updateLineDetails();
            }
        });

        // Create adapter with empty list
        this.uiAdapter = new LineDetailsAdapter(this);
        // Assign adapter and event handler to activity's list
        this.uiList.setAdapter(this.uiAdapter);
        this.uiList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> p, View v, int pos, long id) {
                // Obtain item on which user has clicked
                LineDetailsAdapter.Item item = (LineDetailsAdapter.Item) p.getItemAtPosition(pos);

                // Prepare intent for return to caller
                Intent intent = new Intent();
                // Because the index was normalised to the first same-named station, the caller
                // gets the same value whichever entry of a multi-entry station the line visits.
                intent.putExtra(LineDetailsActivity.KEY_STATIONIX, item.stationIx);

                // Inform caller that the selected station has to be displayed
                LineDetailsActivity.this.setResult(RESULT_OK, intent);
                // Finish activity
                LineDetailsActivity.this.finish();
            }
        });

        // Populate initial line details
        this.updateLineDetails();
    }


    @Override
    protected void onResume() {
        // Activity is current
        super.onResume();

        // Track screen view
        ((ViaViennaApplication) this.getApplication()).trackScreen(this.getClass().getSimpleName());
    }


    /**
     * Applies the data for the currently displayed line
     * to the activity and renders it.
     */
    private void updateLineDetails() {
        // Retrieve details on current line
        int lineType = this.network.getLineType(this.lineIx);
        String lineName = this.network.getLineName(this.lineIx);
        int lineColor = Formatter.getLineBackgroundColor(this.getResources(), lineType, lineName);
        int lineTextColor = Formatter.getLineLabelColor(this.getResources(), lineType, lineName);
        // A count of 0 leaves the station list empty.
        int lineStationCount = this.network.getLineStationCount(this.lineIx);

        // Apply data
        this.uiTitle.setText(this.getString(R.string.lbl_lineTitle) + " " + lineName);

        // Adjust day color according to line service days (1 = weekdays, 2 = Saturday, 4 = Sunday)
        int lineDays = this.network.getLineService(this.lineIx);
        // Bit 1 covers all five weekdays at once. For example, lineDays=3 lights Monday to
        // Saturday and darkens Sunday.
        this.uiMonday.setTextColor(this.getResources().getColor((lineDays & Network.LineServiceWeek) != 0 ? R.color.textDayWeek : R.color.textDayDisabled));
        this.uiTuesday.setTextColor(this.getResources().getColor((lineDays & Network.LineServiceWeek) != 0 ? R.color.textDayWeek : R.color.textDayDisabled));
        this.uiWednesday.setTextColor(this.getResources().getColor((lineDays & Network.LineServiceWeek) != 0 ? R.color.textDayWeek : R.color.textDayDisabled));
        this.uiThursday.setTextColor(this.getResources().getColor((lineDays & Network.LineServiceWeek) != 0 ? R.color.textDayWeek : R.color.textDayDisabled));
        this.uiFriday.setTextColor(this.getResources().getColor((lineDays & Network.LineServiceWeek) != 0 ? R.color.textDayWeek : R.color.textDayDisabled));
        this.uiSaturday.setTextColor(this.getResources().getColor((lineDays & Network.LineServiceSaturday) != 0 ? R.color.textDayWeekend : R.color.textDayDisabled));
        this.uiSunday.setTextColor(this.getResources().getColor((lineDays & Network.LineServiceSunday) != 0 ? R.color.textDayWeekend : R.color.textDayDisabled));

        // Position is relative to the group, e.g. first=4, current=5, last=6 gives "2/3".
        String pagePos = String.valueOf(this.lineIx + 1 - this.firstLineIx) + "/" + String.valueOf(this.lastLineIx + 1 - this.firstLineIx);
        this.uiPage.setText(pagePos);
        ((GradientDrawable) this.uiIconBackground.getBackground()).setColor(lineColor);
        this.uiIconText.setTextColor(lineTextColor);
        this.uiIconText.setText(lineName);
        this.uiDirection.setText(this.network.getLineDestination(this.lineIx));

        // Reset list and add line station objects
        this.uiAdapter.clear();
        for (int stationLineIx = 0; stationLineIx < lineStationCount; ++stationLineIx) {
            int stationIx = this.network.getLineStationIx(this.lineIx, stationLineIx);
            String stationName = this.network.getStationName(stationIx);

            // Find index of first station with that name
            int stationStartIx = stationIx;
            // Walks back while the preceding station index has the same name. It stops at index 0,
            // and it only finds all entries if same-named stations are stored adjacently. Stations
            // 10 to 12 sharing a name map 12 to 10.
            while (((stationStartIx - 1) >= 0) && stationName.equals(this.network.getStationName(stationStartIx - 1))) {
                --stationStartIx;
            }
            // Set name of first station (no subdivision into Aufgang)
            stationName = this.network.getStationName(stationStartIx);

            // Retrieve intermodal transportation
            String stationConnections = Formatter.formatConnections(this.network, stationStartIx, lineName);

            // Item kinds: 1 start, 2 intermediate, 3 end. Index 0 is tested first, so a
            // one-station line gets only a start item, and a two-station line gets a start and an
            // end item.
            if (stationLineIx == 0) {
                // Display as line start station
                LineDetailsAdapter.Item item = LineDetailsActivity.this.uiAdapter.new Item(LineDetailsAdapter.Item.STATION_FIRST, stationStartIx, stationName, stationConnections);
                this.uiAdapter.add(item);
            }
            else if (stationLineIx < (lineStationCount - 1)) {
                // Display as intermediate station
                LineDetailsAdapter.Item item = LineDetailsActivity.this.uiAdapter.new Item(LineDetailsAdapter.Item.STATION_MID, stationStartIx, stationName, stationConnections);
                this.uiAdapter.add(item);
            }
            else if (stationLineIx == (lineStationCount - 1)) {
                // Display as line end station
                LineDetailsAdapter.Item item = LineDetailsActivity.this.uiAdapter.new Item(LineDetailsAdapter.Item.STATION_LAST, stationStartIx, stationName, stationConnections);
                this.uiAdapter.add(item);
            }
        } // for each line station
        // Refresh view
        this.uiAdapter.notifyDataSetChanged();
        // Scroll list to its top
        this.uiList.setSelection(0);
    }


}
