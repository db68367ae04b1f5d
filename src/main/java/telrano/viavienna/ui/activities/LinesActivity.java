package telrano.viavienna.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import telrano.viavienna.R;
import telrano.viavienna.ViaViennaApplication;
import telrano.viavienna.data.Network;
import telrano.viavienna.ui.adapters.LineAdapter;
import telrano.viavienna.ui.util.Formatter;

/**
 * Activity that displays the lines of the network, featuring:
 * - Names of the lines
 * - Type of lines, with a header per type
 * - Colors of the lines based on its type
 * User can tap on lines to view their details.
 */
public class LinesActivity extends Activity {

    /**
     * Same string as LineDetailsActivity.KEY_STATIONIX, so the extra forwarded from the details
     * screen can be read under either constant.
     */
    public static final String KEY_STATIONIX = "StationIndex";

    /**
     * Must match the case in onActivityResult, or returned stations are ignored.
     */
    private static final int REQ_LINESTATION = 5001; // intent request code for line details

    // Network model (read-only)
    private Network network = null;

    // Activity UI
    private ImageView uiBackBtn = null;
    private ListView uiList = null;

    // Data adapter
    private LineAdapter uiAdapter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Obtain application data
        ViaViennaApplication application = (ViaViennaApplication) this.getApplication();
        this.network = application.network;

        // Set content layout
        LinesActivity.super.setContentView(R.layout.activity_lines);

        // Capture UI components
        this.uiBackBtn = this.findViewById(R.id.linesBackBtn);
        this.uiList = this.findViewById(R.id.linesList);

        // Attach event handlers
        this.uiBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Inform caller that no action has been performed
                LinesActivity.this.setResult(RESULT_CANCELED);
                // Finish activity
                LinesActivity.this.finish();
            }
        });

        // Create adapter with empty list
        this.uiAdapter = new LineAdapter(this);

        // Populate list of lines
        String lineNameG = null; // grouped by consecutive lines
        // Groups only consecutive lines with equal names. The same name appearing again after a
        // different one starts a separate group.
        int lineFirstIxG = 0; // index of leftmost line matching grouped line name
        int lineLastIxG = 0; // index of rightmost line matching grouped line name
        int lineTypeG = 0;
        String lineTypeName = null;
        for (int lineIx=0; lineIx < network.lineCount; lineIx++) {
            String lineName = network.getLineName(lineIx);
            // Only true on the first iteration; it also emits the first header.
            if (lineNameG == null) {
                // Initialize grouped line
                lineNameG = lineName;
                lineFirstIxG = lineIx;
                lineLastIxG = lineIx;
                lineTypeG = network.getLineType(lineIx);
                lineTypeName = Formatter.formatLineType(this, lineTypeG, lineNameG);

                // Create and display line group header
                LineAdapter.HeaderItem item = uiAdapter.new HeaderItem(lineTypeName);
                this.uiAdapter.add(item);
            }
            else if (lineNameG.equals(lineName)) {
                // Line belongs to current group - adjust right-most line index of group
                lineLastIxG = lineIx;
            }
            else {
                // New line group encountered - add current one to view
                int lineColorG = Formatter.getLineBackgroundColor(this.getResources(), lineTypeG, lineNameG);
                int lineTextColorG = Formatter.getLineLabelColor(this.getResources(), lineTypeG, lineNameG);
                LineAdapter.LineItem item = uiAdapter.new LineItem(lineFirstIxG, lineLastIxG, lineNameG, lineTypeName, lineColorG, lineTextColorG);
                this.uiAdapter.add(item);

                // Reset current group
                String lastLineTypeName = lineTypeName;
                lineNameG = lineName;
                lineFirstIxG = lineIx;
                lineLastIxG = lineIx;
                lineTypeG = network.getLineType(lineIx);
                lineTypeName = Formatter.formatLineType(this, lineTypeG, lineNameG);

                // If line belongs to different group, add header to view
                if ( ! lineTypeName.equals(lastLineTypeName)) {
                    // Create and display line group header
                    LineAdapter.HeaderItem itemHeader = uiAdapter.new HeaderItem(lineTypeName);
                    this.uiAdapter.add(itemHeader);
                }
            } // if new lineNameG encountered
        } // for each line of network

        // Add last line group to view if it's not empty
        if (lineNameG != null) {
            lineTypeName = Formatter.formatLineType(this, lineTypeG, lineNameG);
            int lineColorG = Formatter.getLineBackgroundColor(this.getResources(), lineTypeG, lineNameG);
            int lineTextColorG = Formatter.getLineLabelColor(this.getResources(), lineTypeG, lineNameG);
            LineAdapter.LineItem item = uiAdapter.new LineItem(lineFirstIxG, lineLastIxG, lineNameG, lineTypeName, lineColorG, lineTextColorG);
            this.uiAdapter.add(item);
        }

        // Assign adapter and event handler to activity's list
        this.uiList.setAdapter(this.uiAdapter);
        this.uiList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> p, View v, int pos, long id) {
                // Obtain item on which user has clicked
                LineAdapter.Item item = (LineAdapter.Item) p.getItemAtPosition(pos);
                // Determine if header or line
                if (item instanceof LineAdapter.LineItem) {
                    LineAdapter.LineItem lineItem = (LineAdapter.LineItem) item;
                    // Launch line details activity
                    Intent intent = new Intent(LinesActivity.this, LineDetailsActivity.class);
                    intent.putExtra(LineDetailsActivity.KEY_FIRSTLINEIX, lineItem.firstLineIx);
                    intent.putExtra(LineDetailsActivity.KEY_LASTLINEIX, lineItem.lastLineIx);
                    LinesActivity.this.startActivityForResult(intent, LinesActivity.REQ_LINESTATION);
                }
            }
        });

    }

    @Override
    protected void onResume() {
        // Activity is current
        super.onResume();

        // Track screen view
        ((ViaViennaApplication) this.getApplication()).trackScreen(this.getClass().getSimpleName());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or data-less return keeps this list open.
        if (resultCode == RESULT_OK && data != null) {
            // Activity launched for result left with OK (selected stop)
            switch (requestCode) {
                case REQ_LINESTATION:
                    // Station index specified in intent
                    int stationIx = data.getIntExtra(LineDetailsActivity.KEY_STATIONIX, -1);
                    // A missing extra yields -1, and the list stays open.
                    if (stationIx >= 0) {
                        // Build intent for return to main activity
                        Intent intent = new Intent();
                        intent.putExtra(LinesActivity.KEY_STATIONIX, stationIx);
                        // Inform caller that the selected station has to be displayed
                        LinesActivity.this.setResult(RESULT_OK, data);
                        // Finish activity
                        LinesActivity.this.finish();
                    }
                    break;
            }
        }
    }

}
