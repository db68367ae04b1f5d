/*
 * Loads a compact big-endian binary transit network and answers timetable and routing queries over
 * it. The constructor reads a fixed 58-byte header, then station, line, label, plan and RBL
 * blocks; station and line blocks stay as raw bytes and are decoded on each access through
 * per-record offset tables, while labels, hourly departure plans and RBL lists are unpacked into
 * arrays once. findRoutes runs a best-first search with a binary min-heap of Calculation labels,
 * pruning dominated labels per link bucket in processCalculation, and turns each label that
 * reaches the virtual end node into a Route through buildRoute. The heap array is an instance
 * field reused across searches, so concurrent findRoutes calls on one instance would share it.
 */
package telrano.viavienna.data;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class Network {
  /**
   * The header's first two uint16 fields must equal these exactly, or the constructor throws
   * before reading anything else.
   */
  private static final int DataKey = 42082;
  private static final int DataVersion = 9;

  /**
   * Values of the type byte at offset 0 of each line record; LineTypeNull is also used for walking
   * segments built in buildRoute.
   */
  public static final int LineTypeNull = 0;
  public static final int LineTypeUnderground = 1;
  public static final int LineTypeTram = 2;
  public static final int LineTypeBus = 3;
  public static final int LineTypeTrain = 4;

  /**
   * Bit flags, so getLineService can OR them together; a line with weekday and Sunday plans
   * reports 1 | 4 = 5.
   */
  public static final int LineServiceWeek = 1;
  public static final int LineServiceSaturday = 2;
  public static final int LineServiceSunday = 4;

  /**
   * Largest uint16; in the line block it marks a missing plan, and in Calculation.previousLineIx
   * it marks a label reached by walking rather than by a line.
   */
  private static final int NullIndex = 65535;
  /**
   * Twenty-four hourly masks with no bits set, so scanning it in getLineWaitingMinutes never finds
   * a departure.
   */
  private static final long[] EmptyPlan = new long[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

  /**
   * The heap array starts at this many slots and grows by this many whenever it is full.
   */
  private static final int HeapIncrementStep = 1024;

  /**
   * Projected distances at or below this count as being at the station, costing zero walking
   * minutes.
   */
  public static final double MaxRadiusOfStation = 50;
  /**
   * Distances are divided by this to get walking seconds, so 300 units give 270 seconds.
   */
  public static final double WalkingSpeed = 5 / 4.5;

  /**
   * Stations farther than this from the start or end location are not reachable on foot; start and
   * end within twice this distance also get a direct walking route.
   */
  public static final double MaxDistanceToStation = 750;
  public static final int MaxInitialWaitingMinutes = 60;
  /**
   * Once a first route is found, the search keeps popping labels only while their total stays
   * within this many minutes of that route's total.
   */
  public static final int MaxRouteRangeMinutes = 15;

  /**
   * Added to the search time before consulting a new line's plan, and again to the waiting time
   * charged for boarding it.
   */
  public static final int NewLineDelayMinutes = 3;
  /**
   * A label may board at most this many distinct lines; further new-line links are skipped.
   */
  public static final int MaxLines = 4;
  /**
   * Waiting limit for any boarding after the first; the first boarding may wait up to
   * MaxInitialWaitingMinutes.
   */
  public static final int MaxTransferWaitingMinutes = 30;

  /**
   * The search stops after this many routes reach the end node.
   */
  public static final int MaxRoutes = 3;

  /**
   * Starts with stationCount uint16 offsets; each record holds dLat int16 at +0, dLon int16 at +2,
   * name label uint16 at +4, link count at +6, transfer count at +7, then 5-byte links and 2-byte
   * transfers.
   */
  private final byte[] stationBlock;
  /**
   * Starts with lineCount uint16 offsets; each record holds type at +0, name label at +1, station
   * count at +3, weekday, Saturday and Sunday plan indices at +4, +6, +8, and uint16 station
   * indices from +10.
   */
  private final byte[] lineBlock;
  private final String[] labels;
  /**
   * One array of 24 longs per plan; bit m of entry h is set when a departure happens at h:m.
   */
  private final long[][] plans;
  /**
   * Per station the list of uint16 RBL values from the RBL block, or null when the station has
   * none.
   */
  private final int[][] rbls;

  /**
   * Shared min-heap ordered by Calculation.heapValue; heapSize counts live slots, and entries
   * beyond it may still hold old references.
   */
  private Calculation[] heapElements = null;
  private int heapSize = 0;

  public final String name;
  public final double latitude;
  public final double longitude;
  public final int stationCount;
  public final int lineCount;

  /**
   * The increment on the local copy of position has no effect for the caller, so every reader here
   * needs the caller to advance its own offset.
   */
  private int read_byte(byte[] buffer, int position) {
    return buffer[position++] & 0xFF;
  }

  /**
   * Big-endian: bytes 0x01 0x02 give 258.
   */
  private int read_uint16(byte[] buffer, int position) {
    return (0
      | ((buffer[position++] & 0xFF) << 8)
      | ((buffer[position++] & 0xFF) << 0));
  }

  /**
   * The high byte is not masked, so it keeps its sign: bytes 0xFF 0x38 give -200, which lets
   * station coordinates sit south or west of the center.
   */
  private int read_int16(byte[] buffer, int position) {
    return (0
      | ((buffer[position++]) << 8)
      | ((buffer[position++] & 0xFF) << 0));
  }

  /**
   * Big-endian; used for the center coordinates and the three larger block sizes.
   */
  private int read_int32(byte[] buffer, int position) {
    return (0
      | ((buffer[position++] & 0xFF) << 24)
      | ((buffer[position++] & 0xFF) << 16)
      | ((buffer[position++] & 0xFF) << 8)
      | ((buffer[position++] & 0xFF) << 0));
  }

  /**
   * Big-endian 64-bit read, used for one hour of a plan's minute mask.
   */
  private long read_long(byte[] buffer, int position) {
    return (0L
      | ((buffer[position++] & 0xFFL) << 56L)
      | ((buffer[position++] & 0xFFL) << 48L)
      | ((buffer[position++] & 0xFFL) << 40L)
      | ((buffer[position++] & 0xFFL) << 32L)
      | ((buffer[position++] & 0xFFL) << 24L)
      | ((buffer[position++] & 0xFFL) << 16L)
      | ((buffer[position++] & 0xFFL) << 8L)
      | ((buffer[position++] & 0xFFL) << 0L));
  }

  /**
   * Reads a length byte followed by that many UTF-8 bytes; a zero length gives an empty string
   * without touching the following bytes.
   */
  private String read_string(byte[] buffer, int position) {
    int length = read_byte(buffer, position);
    if (length <= 0) return "";
    byte[] bytes = new byte[length];
    System.arraycopy(buffer, position + 1, bytes, 0, length);
    try {
      return new String(bytes, "UTF-8");
    } catch (UnsupportedEncodingException ex) {
      // UTF-8 is always available on the Java platform, so this path turns a checked exception
      // into an unchecked one.
      throw new RuntimeException("unsupported encoding: " + ex.getMessage());
    }
  }

  /**
   * Reads the blocks in the fixed order station, line, label, plan, RBL; each block is fetched
   * with a single read call and a short read throws, so a stream that delivers data in pieces will
   * fail to load.
   */
  public Network(InputStream is) throws IOException {
    byte[] header = new byte[58];
    int bytesRead = is.read(header);
    if (bytesRead != header.length) throw new RuntimeException("invalid header");

    int offset = 0;
    int dataKey, dataVersion;
    int nameLabelIx, centerLatE5, centerLonE5;
    int stationCount, lineCount, labelCount, planCount;
    int stationBlockSize, lineBlockSize, labelBlockSize, planBlockSize, rblBlockSize;

    // The header holds the key and version, name label index, center latitude and longitude in
    // units of 1e-5 degrees, four counts, and five block sizes each preceded by four skipped
    // bytes, totalling 58 bytes.
    dataKey = read_uint16(header, offset);
    offset += 2;
    dataVersion = read_uint16(header, offset);
    offset += 2;

    if (dataKey != DataKey) throw new RuntimeException("invalid data key");
    if (dataVersion != DataVersion) throw new RuntimeException("unsupported data version");

    nameLabelIx = read_uint16(header, offset);
    offset += 2;
    centerLatE5 = read_int32(header, offset);
    offset += 4;
    centerLonE5 = read_int32(header, offset);
    offset += 4;

    stationCount = read_uint16(header, offset);
    offset += 2;
    lineCount = read_uint16(header, offset);
    offset += 2;
    labelCount = read_uint16(header, offset);
    offset += 2;
    planCount = read_uint16(header, offset);
    offset += 2;

    // The header fields between the sizes below are not used.
    offset += 4;
    stationBlockSize = read_uint16(header, offset);
    offset += 2;
    offset += 4;
    lineBlockSize = read_uint16(header, offset);
    offset += 2;
    offset += 4;
    labelBlockSize = read_int32(header, offset);
    offset += 4;
    offset += 4;
    planBlockSize = read_int32(header, offset);
    offset += 4;
    offset += 4;
    rblBlockSize = read_int32(header, offset);

    // Station and line blocks are kept raw because the getters decode their offset tables on
    // demand.
    this.stationBlock = new byte[stationBlockSize];
    if (stationBlockSize > 0) {
      bytesRead = is.read(this.stationBlock);
      if (bytesRead != this.stationBlock.length) throw new RuntimeException("invalid station block");
    }

    this.lineBlock = new byte[lineBlockSize];
    if (lineBlockSize > 0) {
      bytesRead = is.read(this.lineBlock);
      if (bytesRead != this.lineBlock.length) throw new RuntimeException("invalid line block");
    }

    byte[] labelBlock = new byte[labelBlockSize];
    if (labelBlockSize > 0) {
      bytesRead = is.read(labelBlock);
      if (bytesRead != labelBlock.length) throw new RuntimeException("invalid label block");
    }

    byte[] planBlock = new byte[planBlockSize];
    // The plan and RBL reads are gated by counts rather than block sizes, so a zero count leaves
    // those zero-filled arrays unread from the stream.
    if (planCount > 0) {
      bytesRead = is.read(planBlock);
      if (bytesRead != planBlock.length) throw new RuntimeException("invalid plan block");
    }

    byte[] rblBlock = new byte[rblBlockSize];
    if (stationCount > 0) {
      bytesRead = is.read(rblBlock);
      if (bytesRead != rblBlock.length) throw new RuntimeException("invalid rbl block");
    }

    // Labels are packed back to back as length byte plus text, so the offset advances by 1 +
    // length each time; label indices used elsewhere index this array.
    this.labels = new String[labelCount];
    offset = 0;
    for (int lix = 0; lix < labelCount; ++lix) {
      int length = read_byte(labelBlock, offset);
      this.labels[lix] = read_string(labelBlock, offset);
      offset += (1 + length);
    }

    // Plan p starts at byte p * 192, since each of its 24 hours takes 8 bytes.
    this.plans = new long[planCount][];
    for (int plan = 0; plan < planCount; ++plan) {
      this.plans[plan] = new long[24];
      for (int h = 0; h < 24; ++h) {
        this.plans[plan][h] = read_long(planBlock, (plan * 24 * 8) + (h * 8));
      }
    }

    // Each station's entry is a count byte followed by that many uint16 values, read in station
    // order with a running offset.
    this.rbls = new int[stationCount][];
    int blockOffset = 0;
    for (int s = 0; s < stationCount; ++s) {
      int rblCountAtStation = read_byte(rblBlock, blockOffset++);
      if (rblCountAtStation == 0) {
        this.rbls[s] = null;
      } else {
        this.rbls[s] = new int[rblCountAtStation];
        for (int rl = 0; rl < rblCountAtStation; ++rl) {
          int rbl = read_uint16(rblBlock, blockOffset);
          blockOffset += 2;
          this.rbls[s][rl] = rbl;
        }
      }
    }

    // The center stored as E5 integers becomes degrees here, e.g. 4820853 becomes 48.20853;
    // station coordinates are stored as offsets from it.
    this.name = this.labels[nameLabelIx];
    this.latitude = centerLatE5 / 100000.0;
    this.longitude = centerLonE5 / 100000.0;
    this.stationCount = stationCount;
    this.lineCount = lineCount;
  }

  /**
   * Looks up the record through the offset table at stationIx * 2 and adds the signed E5 offset to
   * the network center latitude.
   */
  public double getStationLatitude(int stationIx) {
    if (stationIx < 0 || stationIx >= this.stationCount) throw new RuntimeException("invalid station index");
    int blockOffset = read_uint16(this.stationBlock, stationIx * 2);
    int dLatE5 = read_int16(this.stationBlock, blockOffset);
    return this.latitude + dLatE5 / 100000.0;
  }

  /**
   * Same lookup as the latitude getter, with the longitude offset stored two bytes further into
   * the record.
   */
  public double getStationLongitude(int stationIx) {
    if (stationIx < 0 || stationIx >= this.stationCount) throw new RuntimeException("invalid station index");
    int blockOffset = read_uint16(this.stationBlock, stationIx * 2);
    int dLonE5 = read_int16(this.stationBlock, blockOffset + 2);
    return this.longitude + dLonE5 / 100000.0;
  }

  /**
   * The uint16 at +4 of the station record is an index into labels.
   */
  public String getStationName(int stationIx) {
    if (stationIx < 0 || stationIx >= this.stationCount) throw new RuntimeException("invalid station index");
    int blockOffset = read_uint16(this.stationBlock, stationIx * 2);
    int nameLabelIx = read_uint16(this.stationBlock, blockOffset + 4);
    return this.labels[nameLabelIx];
  }

  /**
   * Each 5-byte link stores its line index in the low nibble of byte 1 plus all of byte 2, a
   * 12-bit value; the result follows the link order in the record.
   */
  public int[] getStationOutgoingLineIxs(int stationIx) {
    if (stationIx < 0 || stationIx >= this.stationCount) throw new RuntimeException("invalid station index");
    int blockOffset = read_uint16(this.stationBlock, stationIx * 2);
    int linkCount = read_byte(this.stationBlock, blockOffset + 6);
    int[] outgoingLineIxs = new int[linkCount];
    for (int l = 0, offset = blockOffset + 8; l < linkCount; ++l, offset += 5) {
      int lineIx = 0;
      lineIx |= ((read_byte(this.stationBlock, offset + 1) & 0x0F) << 8);
      lineIx |= ((read_byte(this.stationBlock, offset + 2) & 0xFF) << 0);
      outgoingLineIxs[l] = lineIx;
    }
    return outgoingLineIxs;
  }

  /**
   * Returns byte 4 of each link in the same order as getStationOutgoingLineIxs, so the two arrays
   * pair up by position.
   */
  public int[] getStationOutgoingLineDelays(int stationIx) {
    if (stationIx < 0 || stationIx >= this.stationCount) throw new RuntimeException("invalid station index");
    int blockOffset = read_uint16(this.stationBlock, stationIx * 2);
    int linkCount = read_byte(this.stationBlock, blockOffset + 6);
    int[] outgoingLineDelays = new int[linkCount];
    for (int l = 0, offset = blockOffset + 8; l < linkCount; ++l, offset += 5) {
      outgoingLineDelays[l] = read_byte(this.stationBlock, offset + 4);
    }
    return outgoingLineDelays;
  }

  /**
   * Returns the internal array itself, or null for a station with no RBL values.
   */
  public int[] getStationRBLs(int stationIx) {
    if (stationIx < 0 || stationIx >= this.stationCount) throw new RuntimeException("invalid station index");
    return this.rbls[stationIx];
  }

  /**
   * Both points go through the same projection around the network center, so the result is
   * comparable with MaxRadiusOfStation and MaxDistanceToStation.
   */
  public double getStationDistance(int stationIx, double lat, double lon) {
    if (stationIx < 0 || stationIx >= this.stationCount) throw new RuntimeException("invalid station index");
    int blockOffset = read_uint16(this.stationBlock, stationIx * 2);
    int dLatE5 = read_int16(this.stationBlock, blockOffset);
    int dLonE5 = read_int16(this.stationBlock, blockOffset + 2);
    double stationLat = this.latitude + dLatE5 / 100000.0;
    double stationLon = this.longitude + dLonE5 / 100000.0;
    int stationX = projectX(stationLat, stationLon);
    int stationY = projectY(stationLat, stationLon);
    int x = projectX(lat, lon);
    int y = projectY(lat, lon);
    return distance(stationX, stationY, x, y);
  }

  /**
   * Returns the type byte, one of the LineType constants when the data holds valid values.
   */
  public int getLineType(int lineIx) {
    if (lineIx < 0 || lineIx >= this.lineCount) throw new RuntimeException("invalid line index");
    int blockOffset = read_uint16(this.lineBlock, lineIx * 2);
    return read_byte(this.lineBlock, blockOffset);
  }

  public String getLineName(int lineIx) {
    if (lineIx < 0 || lineIx >= this.lineCount) throw new RuntimeException("invalid line index");
    int blockOffset = read_uint16(this.lineBlock, lineIx * 2);
    int nameLabelIx = read_uint16(this.lineBlock, blockOffset + 1);
    return this.labels[nameLabelIx];
  }

  /**
   * The count is a single byte, so a line has at most 255 stations.
   */
  public int getLineStationCount(int lineIx) {
    if (lineIx < 0 || lineIx >= this.lineCount) throw new RuntimeException("invalid line index");
    int blockOffset = read_uint16(this.lineBlock, lineIx * 2);
    return read_byte(this.lineBlock, blockOffset + 3);
  }

  /**
   * Station indices of the line are stored as uint16 values starting ten bytes into the line
   * record, after the header fields.
   */
  public int getLineStationIx(int lineIx, int lineStationIx) {
    if (lineIx < 0 || lineIx >= this.lineCount) throw new RuntimeException("invalid line index");
    int blockOffset = read_uint16(this.lineBlock, lineIx * 2);
    int stationCount = read_byte(this.lineBlock, blockOffset + 3);
    if (lineStationIx < 0 || lineStationIx >= stationCount) throw new RuntimeException("invalid station index");
    return read_uint16(this.lineBlock, blockOffset + 10 + lineStationIx * 2);
  }

  /**
   * The destination is the name of the line's last station; a line with zero stations makes
   * getLineStationIx throw.
   */
  public String getLineDestination(int lineIx) {
    if (lineIx < 0 || lineIx >= this.lineCount) throw new RuntimeException("invalid line index");
    int lineStationCount = getLineStationCount(lineIx);
    int lastStationIx = getLineStationIx(lineIx, lineStationCount - 1);
    return getStationName(lastStationIx);
  }

  /**
   * Each plan index other than NullIndex sets its flag; a line with only a Saturday plan returns
   * 2.
   */
  public int getLineService(int lineIx) {
    if (lineIx < 0 || lineIx >= this.lineCount) throw new RuntimeException("invalid line index");
    int blockOffset = read_uint16(this.lineBlock, lineIx * 2);
    int planWeekIx = read_uint16(this.lineBlock, blockOffset + 4);
    int planSatIx = read_uint16(this.lineBlock, blockOffset + 6);
    int planSunIx = read_uint16(this.lineBlock, blockOffset + 8);
    int lineService = 0;
    if (planWeekIx != NullIndex) lineService |= LineServiceWeek;
    if (planSatIx != NullIndex) lineService |= LineServiceSaturday;
    if (planSunIx != NullIndex) lineService |= LineServiceSunday;
    return lineService;
  }

  /**
   * lineService must be exactly one flag; a combined value such as 3 matches no branch and returns
   * null, as does a missing plan.
   */
  public long[] getLinePlan(int lineIx, int lineService) {
    if (lineIx < 0 || lineIx >= this.lineCount) throw new RuntimeException("invalid line index");
    int blockOffset = read_uint16(this.lineBlock, lineIx * 2);
    int planIx = NullIndex;
    if (lineService == LineServiceWeek) {
      planIx = read_uint16(this.lineBlock, blockOffset + 4);
    } else if (lineService == LineServiceSaturday) {
      planIx = read_uint16(this.lineBlock, blockOffset + 6);
    } else if (lineService == LineServiceSunday) {
      planIx = read_uint16(this.lineBlock, blockOffset + 8);
    }
    return planIx == NullIndex ? null : this.plans[planIx];
  }

  /**
   * Returns minutes from time until the first departure within spanMinutes, or -1; example: at
   * 08:05 with bit 12 set in hour 8 and none earlier, the scan returns 7.
   */
  public int getLineWaitingMinutes(int lineIx, Calendar time, int spanMinutes) {
    if (lineIx < 0 || lineIx >= this.lineCount) throw new RuntimeException("invalid line index");
    int blockOffset = read_uint16(this.lineBlock, lineIx * 2);

    int timeDay = time.get(Calendar.DAY_OF_WEEK);
    int timeHour = time.get(Calendar.HOUR_OF_DAY);
    int timeMinute = time.get(Calendar.MINUTE);

    long[] plan, planNext;
    // The second plan is used once the scan passes midnight: Friday rolls into Saturday, Saturday
    // into Sunday, Sunday into the weekday plan, and Monday to Thursday stay on the weekday plan.
    if (timeDay == Calendar.MONDAY || timeDay == Calendar.TUESDAY || timeDay == Calendar.WEDNESDAY || timeDay == Calendar.THURSDAY) {
      int planWeekIx = read_uint16(this.lineBlock, blockOffset + 4);
      plan = (planWeekIx == NullIndex) ? EmptyPlan : this.plans[planWeekIx];
      planNext = plan;
    } else if (timeDay == Calendar.FRIDAY) {
      int planWeekIx = read_uint16(this.lineBlock, blockOffset + 4);
      int planSatIx = read_uint16(this.lineBlock, blockOffset + 6);
      plan = (planWeekIx == NullIndex) ? EmptyPlan : this.plans[planWeekIx];
      planNext = (planSatIx == NullIndex) ? EmptyPlan : this.plans[planSatIx];
    } else if (timeDay == Calendar.SATURDAY) {
      int planSatIx = read_uint16(this.lineBlock, blockOffset + 6);
      int planSunIx = read_uint16(this.lineBlock, blockOffset + 8);
      plan = (planSatIx == NullIndex) ? EmptyPlan : this.plans[planSatIx];
      planNext = (planSunIx == NullIndex) ? EmptyPlan : this.plans[planSunIx];
    } else if (timeDay == Calendar.SUNDAY) {
      int planSunIx = read_uint16(this.lineBlock, blockOffset + 8);
      int planWeekIx = read_uint16(this.lineBlock, blockOffset + 4);
      plan = (planSunIx == NullIndex) ? EmptyPlan : this.plans[planSunIx];
      planNext = (planWeekIx == NullIndex) ? EmptyPlan : this.plans[planWeekIx];
    } else {
      plan = EmptyPlan;
      planNext = EmptyPlan;
    }

    int h = timeHour, m = timeMinute;
    long mins = plan[h];
    // Capped at one day so the scan wraps past midnight at most once and never reads beyond
    // planNext.
    if (24*60 < spanMinutes) spanMinutes = 24*60;
    // Walks minute by minute, reloading the hour mask when the hour changes and switching to
    // planNext after 23:59.
    for (int waitingMins = 0; waitingMins < spanMinutes; ++waitingMins) {
      if (((mins >> m) & 1L) == 1L) return waitingMins;
      if (m < 59) {
        ++m;
      } else {
        m = 0;
        if (h < 23) {
          ++h;
        } else {
          h = 0;
          plan = planNext;
        }
        mins = plan[h];
      }
    }
    return -1;
  }

  /**
   * Best-first search over labels that carry total minutes, walking minutes and the ordered lines
   * used; returns up to MaxRoutes routes, possibly none, ordered by heapValue when popped.
   */
  public Route[] findRoutes(
    Calendar departureTime,
    Location startLocation,
    Location endLocation
  ) {
    if (departureTime == null) throw new IllegalArgumentException("departureTime is null");
    if (startLocation == null) throw new IllegalArgumentException("startLocation is null");
    if (endLocation == null) throw new IllegalArgumentException("endLocation is null");

    List<Route> routeList = new ArrayList<Route>();

    // Buckets per station plus one extra slot for the virtual end node; each bucket is split into
    // entries (entry 0 for arrivals on foot, entry 1 + l for taking link l) holding up to three
    // competing labels.
    Calculation[][][] calcs = new Calculation[this.stationCount + 1][][];
    for (int i = 0; i < calcs.length; ++i) calcs[i] = null;

    int[] endWalkingMinutes = new int[this.stationCount];
    for (int i = 0; i < this.stationCount; ++i) endWalkingMinutes[i] = Integer.MAX_VALUE;

    // Only resets the size, so results of an earlier search do not leak into this one.
    heapClear();

    int startX = projectX(startLocation.latitude, startLocation.longitude);
    int startY = projectY(startLocation.latitude, startLocation.longitude);
    int endX = projectX(endLocation.latitude, endLocation.longitude);
    int endY = projectY(endLocation.latitude, endLocation.longitude);
    for (int s = 0; s < this.stationCount; ++s) {
      int offset = read_uint16(this.stationBlock, s * 2);
      int dLatE5 = read_int16(this.stationBlock, offset + 0);
      int dLonE5 = read_int16(this.stationBlock, offset + 2);
      int stationLinkCount = read_byte(this.stationBlock, offset + 6);

      double stationLat = this.latitude + dLatE5 / 100000.0;
      double stationLon = this.longitude + dLonE5 / 100000.0;
      int stationX = projectX(stationLat, stationLon);
      int stationY = projectY(stationLat, stationLon);

      double startDistance = distance(startX, startY, stationX, stationY);
      // Stations inside the station radius are seeded with zero minutes; farther stations up to
      // MaxDistanceToStation are seeded with walking minutes counted as both total and walking
      // time.
      if (startDistance <= MaxRadiusOfStation) {
        processCalculation(calcs, s, 0, 1 + stationLinkCount, s,
          new int[0], 0, 0, null, NullIndex, 0);
      } else if (startDistance <= MaxDistanceToStation) {
        int walkingSecs = (int) (startDistance / WalkingSpeed);
        // Rounds seconds up to whole minutes: 300 units give 270 seconds and (270 + 59) / 60 = 5
        // minutes.
        int walkingMins = (walkingSecs + 59) / 60;
        processCalculation(calcs, s, 0, 1 + stationLinkCount, s,
          new int[0], walkingMins, walkingMins, null, NullIndex, 0);
      }

      // Stations that are not within reach of the end keep Integer.MAX_VALUE, which the end-walk
      // step below treats as unreachable.
      double endDistance = distance(stationX, stationY, endX, endY);
      if (endDistance <= MaxRadiusOfStation) {
        endWalkingMinutes[s] = 0;
      } else if (endDistance <= MaxDistanceToStation) {
        int walkingSecs = (int) (endDistance / WalkingSpeed);
        int walkingMins = (walkingSecs + 59) / 60;
        endWalkingMinutes[s] = walkingMins;
      }
    }

    // The end node uses index stationCount, one past the real stations, so it never collides with
    // a station bucket.
    int endStationIx = this.stationCount;
    double startEndDistance = distance(startX, startY, endX, endY);
    // A direct walking label goes straight to the end node; it has no previous calculation, which
    // buildRoute renders as a single walking segment.
    if (startEndDistance <= 2 * MaxDistanceToStation) {
      int startEndWalkingSecs = (int) (startEndDistance / WalkingSpeed);
      int startEndWalkingMins = (startEndWalkingSecs + 59) / 60;
      processCalculation(calcs, endStationIx, 0, 1, endStationIx,
        new int[0], startEndWalkingMins, startEndWalkingMins, null, NullIndex, 0);
    }

    int minRouteMinutes = -1;
    // One clone reused for every plan lookup, so departureTime itself is never modified.
    Calendar checkTime = ((Calendar) departureTime.clone());
    while (true) {
      Calculation minCalc = heapPop();
      if (minCalc == null) break;
      // Labels pop in heapValue order, so once the first route is found any label more than
      // MaxRouteRangeMinutes slower ends the search.
      if (minRouteMinutes >= 0 && minRouteMinutes + MaxRouteRangeMinutes < minCalc.totalMinutes) break;

      // End-node labels are only collected, never expanded, so the search keeps looking for
      // alternative routes.
      if (minCalc.stationIx == endStationIx) {
        if (minRouteMinutes == -1) minRouteMinutes = minCalc.totalMinutes;
        routeList.add(buildRoute(departureTime, startLocation, endLocation, minCalc));
        if (routeList.size() >= MaxRoutes) break;
        continue;
      }

      // Reads the popped station's record to expand its links, transfers and final walk.
      int offset = read_uint16(this.stationBlock, minCalc.stationIx * 2);
      int linkCount = read_byte(this.stationBlock, offset + 6);
      int transferCount = read_byte(this.stationBlock, offset + 7);

      for (int l = 0, linkOffset = offset + 8; l < linkCount; ++l, linkOffset += 5) {
        int byte0 = read_byte(this.stationBlock, linkOffset);
        int byte1 = read_byte(this.stationBlock, linkOffset + 1);
        int byte2 = read_byte(this.stationBlock, linkOffset + 2);

        // The 12-bit next station index is byte 0 shifted up plus the high nibble of byte 1; the
        // 12-bit line index is the low nibble of byte 1 plus byte 2.
        int linkNextStationIx = 0;
        linkNextStationIx |= ((byte0 & 0xFF) << 4);
        linkNextStationIx |= ((byte1 & 0xF0) >> 4);

        int linkLineIx = 0;
        linkLineIx |= ((byte1 & 0x0F) << 8);
        linkLineIx |= ((byte2 & 0xFF) << 0);

        int linkTravelMinutes = read_byte(this.stationBlock, linkOffset + 3);
        int linkDelayMinutes = read_byte(this.stationBlock, linkOffset + 4);

        // Staying on the same line carries no waiting time; changing line or boarding the first
        // one requires a timetable lookup.
        boolean isNewLine = (minCalc.previousLineIx != linkLineIx);

        // Skips links back to any station already on the label's chain, lines already ridden
        // earlier, and a fifth distinct line.
        if (isStationLoop(minCalc, linkNextStationIx)) continue;
        if (isNewLine && isLineLoop(minCalc, linkLineIx)) continue;
        if (isNewLine && minCalc.linesIx.length >= Network.MaxLines) continue;

        // Continuing on the same line adds only travel minutes and keeps the line list, so a ride
        // over several stops builds a chain of labels with the same previousLineIx.
        if (!isNewLine) {
          int newTotalMinutes = minCalc.totalMinutes + linkTravelMinutes;
          int newWalkingMinutes = minCalc.walkingMinutes;
          processCalculation(calcs, minCalc.stationIx, 1 + l, 1 + linkCount, linkNextStationIx,
            minCalc.linesIx, newTotalMinutes, newWalkingMinutes, minCalc, linkLineIx, 0);
          continue;
        }

        int delayMinutes = NewLineDelayMinutes;
        // Example: total 10, link delay 2 gives a lookup at departure plus 11 minutes; a departure
        // 4 minutes later yields waitingMinutes 4, then 7 after the delay is added.
        checkTime.setTimeInMillis(departureTime.getTimeInMillis() + 60 * 1000 * (minCalc.totalMinutes + delayMinutes - linkDelayMinutes));
        // The first boarding may wait up to an hour, later ones only up to
        // MaxTransferWaitingMinutes; no departure within that window drops the link.
        int maxWaitingMinutes = minCalc.linesIx.length == 0 ? MaxInitialWaitingMinutes : MaxTransferWaitingMinutes;
        int waitingMinutes = getLineWaitingMinutes(linkLineIx, checkTime, maxWaitingMinutes);
        if (waitingMinutes == -1) continue;
        // The boarding delay counts toward the label's total and is stored as its waiting time,
        // which buildRoute uses to place the ride's departure.
        waitingMinutes += delayMinutes;

        int[] newLinesIx = buildLinesIx(minCalc.linesIx, linkLineIx);
        int newTotalMinutes = minCalc.totalMinutes + waitingMinutes + linkTravelMinutes;
        int newWalkingMinutes = minCalc.walkingMinutes;
        processCalculation(calcs, minCalc.stationIx, 1 + l, 1 + linkCount, linkNextStationIx,
          newLinesIx, newTotalMinutes, newWalkingMinutes, minCalc, linkLineIx, waitingMinutes);
      }

      // Foot transfers are only offered after arriving by a line, so walks can never be chained
      // directly after another walk or the start.
      if (minCalc.previousLineIx != NullIndex) {
        for (int t = 0, transferOffset = offset + 8 + linkCount * 5; t < transferCount; ++t, transferOffset += 2) {
          int transferData = read_uint16(this.stationBlock, transferOffset);
          // Each 2-byte transfer packs the target station in bits 4 to 15 and walking minutes in
          // the low 4 bits, so a single transfer walk is at most 15 minutes.
          int transferNextStationIx = (transferData & 0x0FFF0) >> 4;
          int transferWalkingMinutes = (transferData & 0x000F);
          int transferNextStationOffset = read_uint16(this.stationBlock, transferNextStationIx * 2);
          int transferNextStationLinkCount = read_byte(this.stationBlock, transferNextStationOffset + 6);

          if (isStationLoop(minCalc, transferNextStationIx)) continue;
          int newTotalMinutes = minCalc.totalMinutes + transferWalkingMinutes;
          int newWalkingMinutes = minCalc.walkingMinutes + transferWalkingMinutes;
          // Transfer labels go into entry 0 of the target station's bucket with previousLineIx
          // NullIndex, marking a walk.
          processCalculation(calcs, transferNextStationIx, 0, 1 + transferNextStationLinkCount, transferNextStationIx,
            minCalc.linesIx, newTotalMinutes, newWalkingMinutes, minCalc, NullIndex, 0);
        }
      }

      // Walking to the end is likewise only allowed after a line arrival, so the only foot-only
      // route is the direct walk seeded above.
      if (minCalc.previousLineIx != NullIndex &&
          endWalkingMinutes[minCalc.stationIx] != Integer.MAX_VALUE) {
        int newTotalMinutes = minCalc.totalMinutes + endWalkingMinutes[minCalc.stationIx];
        int newWalkingMinutes = minCalc.walkingMinutes + endWalkingMinutes[minCalc.stationIx];
        processCalculation(calcs, endStationIx, 0, 1, endStationIx,
          minCalc.linesIx, newTotalMinutes, newWalkingMinutes, minCalc, NullIndex, 0);
      }
    }
    // Routes come out in the order they reached the end node, which is ascending heapValue.
    Route[] routes = new Route[routeList.size()];
    routeList.toArray(routes);
    return routes;
  }

  /**
   * Stores a new label in the bucket calcs[stationIx][entryIx] unless an existing label dominates
   * it, evicting labels it dominates; entryCount sizes a bucket only when it is created, so it
   * must be consistent for each stationIx.
   */
  private void processCalculation(
    Calculation[][][] calcs,
    int stationIx, int entryIx, int entryCount, int newStationIx,
    int[] newLinesIx, int newTotalMinutes, int newWalkingMinutes, Calculation prevCalc, int prevLineIx, int prevWaitingMinutes
  ) {
    // Station buckets are created lazily, sized once from the first call's entryCount.
    if (calcs[stationIx] == null) {
      calcs[stationIx] = new Calculation[entryCount][];
      for (int i = 0; i < calcs[stationIx].length; ++i) calcs[stationIx][i] = null;
    }
    if (calcs[stationIx][entryIx] != null) {
      Calculation[] stationCalcs = calcs[stationIx][entryIx];
      int newHeapValue = Calculation.calculateHeapValue(newTotalMinutes, newLinesIx.length, newWalkingMinutes);

      // Check if new calculation values are greater than existant calculation values
      // for the current station and set.
      for (int i = 0; i < stationCalcs.length; ++i) {
        Calculation stationCalc = stationCalcs[i];
        if (stationCalc == null) continue;
        // An existing label can only dominate when its heapValue is not larger than the new one.
        if (stationCalc.heapValue > newHeapValue) continue;
        // A label with no lines that walks longer than the new one is not allowed to dominate it,
        // so shorter walks survive.
        if (stationCalc.linesIx.length == 0 && stationCalc.walkingMinutes > newWalkingMinutes) continue;
        // The existing label dominates when its lines appear in order within the new line list,
        // e.g. {4, 9} within {4, 7, 9}.
        if (isSubset(newLinesIx, stationCalc.linesIx)) return;
      }

      // Find and delete all calculation values with higher values for the current station
      // and with a superset of the current set.
      for (int i = 0; i < stationCalcs.length; ++i) {
        Calculation stationCalc = stationCalcs[i];
        if (stationCalc == null) continue;
        // Only strictly worse labels are candidates for eviction.
        if (stationCalc.heapValue <= newHeapValue) continue;
        // A new line-free label that walks longer cannot evict anything.
        if (newLinesIx.length == 0 && newWalkingMinutes > stationCalc.walkingMinutes) continue;
        // Evicted labels are flagged in the heap and their slots freed, so they are skipped when
        // popped.
        if (isSubset(stationCalc.linesIx, newLinesIx)) {
          heapDelete(stationCalc);
          stationCalcs[i] = null;
        }
      }

      // Find an empty slot in the station calculations.
      for (int i = 0; i < stationCalcs.length; ++i) {
        Calculation stationCalc = stationCalcs[i];
        if (stationCalc != null) continue;
        // A free slot takes a fresh label, which enters the heap at once.
        Calculation newCalc = new Calculation(newStationIx, newLinesIx,
          newTotalMinutes, newWalkingMinutes, prevCalc, prevLineIx, prevWaitingMinutes);
        stationCalcs[i] = newCalc;
        heapAdd(newCalc);
        return;
      }

      // Find the calculation value for the current station with the highest cost value.
      int maxCalcIx = -1;
      // With all three slots full, the worst label is found by heapValue.
      for (int i = 0; i < stationCalcs.length; ++i) {
        Calculation stationCalc = stationCalcs[i];
        if (stationCalc == null) continue;
        if (maxCalcIx == -1 || stationCalc.heapValue > stationCalcs[maxCalcIx].heapValue) {
          maxCalcIx = i;
        }
      }

      // If the calculation value with the highest cost value has a higher
      // cost value than the current cost values, replace it.
      if (maxCalcIx != -1) {
        Calculation stationCalc = stationCalcs[maxCalcIx];
        // The replaced label only gets a lower heapValue, so moving it toward the root restores
        // the heap order.
        if (stationCalc.heapValue > newHeapValue) {
          stationCalc.update(newLinesIx,
            newTotalMinutes, newWalkingMinutes, prevCalc, prevLineIx, prevWaitingMinutes);
          heapMoveUpwards(stationCalc);
          return;
        }
      }

      // The current calculation values are not better than any stored value for
      // the current station.
      return;
    } else {
      // A new entry holds at most three labels; the first one fills slot 0.
      Calculation[] stationCalcs = new Calculation[3];
      for (int i = 0; i < stationCalcs.length; ++i) stationCalcs[i] = null;
      calcs[stationIx][entryIx] = stationCalcs;

      Calculation newCalc = new Calculation(newStationIx, newLinesIx,
        newTotalMinutes, newWalkingMinutes, prevCalc, prevLineIx, prevWaitingMinutes);
      heapAdd(newCalc);
      stationCalcs[0] = newCalc;
      return;
    }
  }

  /**
   * Follows previousCalculation links back from an end-node label and builds segments in reverse,
   * then flips them so the route reads from start to end; a null endCalc returns null.
   */
  private Route buildRoute(
    Calendar departureTime,
    Location startLocation,
    Location endLocation,
    Calculation endCalc
  ) {
    if (endCalc == null) {
    } else if (endCalc.previousCalculation == null) {
      Route.Segment segment = new Route.Segment(departureTime, endCalc.totalMinutes,
        LineTypeNull, null, null,
        new String[] {startLocation.label, endLocation.label},
        new double[] {startLocation.latitude, endLocation.latitude},
        new double[] {startLocation.longitude, endLocation.longitude});
      Route.Segment[] segments = new Route.Segment[] {segment};
      return new Route(departureTime, startLocation, endLocation, endCalc.totalMinutes, segments);
    } else {
      List<Route.Segment> segmentList = new ArrayList<Route.Segment>();
      Calculation currentCalc = endCalc;
      // An end label with a predecessor was reached by the final walk; a walk of zero minutes,
      // from a station inside the radius, gets no segment.
      if (currentCalc.previousLineIx == NullIndex) {
        if (currentCalc.totalMinutes - currentCalc.previousCalculation.totalMinutes > 0) {
          Calendar segmentDepartureTime = ((Calendar) departureTime.clone());
          segmentDepartureTime.add(Calendar.MINUTE, currentCalc.previousCalculation.totalMinutes);

          double prevLat = getStationLatitude(currentCalc.previousCalculation.stationIx);
          double prevLon = getStationLongitude(currentCalc.previousCalculation.stationIx);

          Route.Segment segment = new Route.Segment(segmentDepartureTime,
            currentCalc.totalMinutes - currentCalc.previousCalculation.totalMinutes, LineTypeNull, null, null,
            new String[] {getStationName(currentCalc.previousCalculation.stationIx), endLocation.label},
            new double[] {prevLat, endLocation.latitude},
            new double[] {prevLon, endLocation.longitude});
          segmentList.add(segment);
        }
        currentCalc = currentCalc.previousCalculation;
      }
      // Stops at the seeded label, whose predecessor is null.
      while (currentCalc.previousCalculation != null) {
        // NullIndex here means a foot transfer between two stations, shown as a walking segment
        // from the earlier station.
        if (currentCalc.previousLineIx == NullIndex) {
          Calendar segmentDepartureTime = ((Calendar) departureTime.clone());
          segmentDepartureTime.add(Calendar.MINUTE, currentCalc.previousCalculation.totalMinutes);

          double prevLat = getStationLatitude(currentCalc.previousCalculation.stationIx);
          double prevLon = getStationLongitude(currentCalc.previousCalculation.stationIx);

          double currLat = getStationLatitude(currentCalc.stationIx);
          double currLon = getStationLongitude(currentCalc.stationIx);

          Route.Segment segment = new Route.Segment(segmentDepartureTime,
            currentCalc.totalMinutes - currentCalc.previousCalculation.totalMinutes, LineTypeNull, null, null,
            new String[] {getStationName(currentCalc.previousCalculation.stationIx), getStationName(currentCalc.stationIx)},
            new double[] {prevLat, currLat},
            new double[] {prevLon, currLon});
          segmentList.add(segment);
          currentCalc = currentCalc.previousCalculation;
        } else {
          // A ride segment collects the stations of consecutive labels sharing one previousLineIx,
          // so a trip A to B to C on one line becomes one segment.
          int lineIx = currentCalc.previousLineIx;

          List<Integer> stationsIx = new ArrayList<Integer>();
          stationsIx.add(currentCalc.stationIx);
          stationsIx.add(currentCalc.previousCalculation.stationIx);

          int lastTravelMins = currentCalc.totalMinutes;
          int waitingMinutes = currentCalc.previousWaitingMinutes;
          int firstTravelMins = currentCalc.previousCalculation.totalMinutes;

          currentCalc = currentCalc.previousCalculation;
          // Each step back records the earlier station and the earlier boarding data, so after the
          // loop firstTravelMins and waitingMinutes belong to the label that boarded the line.
          while (currentCalc.previousCalculation != null && currentCalc.previousLineIx == lineIx) {
            stationsIx.add(currentCalc.previousCalculation.stationIx);
            waitingMinutes = currentCalc.previousWaitingMinutes;
            firstTravelMins = currentCalc.previousCalculation.totalMinutes;
            currentCalc = currentCalc.previousCalculation;
          }

          Calendar segmentDepartureTime = ((Calendar) departureTime.clone());
          // The ride departs at the boarding label's total plus its waiting time; example:
          // boarding at 10 minutes with 7 minutes waiting starts at departure plus 17.
          segmentDepartureTime.add(Calendar.MINUTE, firstTravelMins + waitingMinutes);

          Collections.reverse(stationsIx);
          String[] stationNames = new String[stationsIx.size()];
          double[] stationLatitudes = new double[stationsIx.size()];
          double[] stationLongitudes = new double[stationsIx.size()];
          for (int i = 0; i < stationsIx.size(); ++i) {
            int stationIx = stationsIx.get(i);
            stationNames[i] = getStationName(stationIx);
            stationLatitudes[i] = getStationLatitude(stationIx);
            stationLongitudes[i] = getStationLongitude(stationIx);
          }

          // Duration excludes the waiting time; with last 30, first 10 and waiting 7 the ride
          // lasts 13 minutes.
          Route.Segment segment = new Route.Segment(segmentDepartureTime,
            lastTravelMins - firstTravelMins - waitingMinutes, getLineType(lineIx), getLineName(lineIx), getLineDestination(lineIx), stationNames, stationLatitudes, stationLongitudes);
          segmentList.add(segment);
        }
      }
      // The first station label's total is the walk from the start location, so a station inside
      // the radius gets no opening segment.
      if (currentCalc.totalMinutes > 0) {
        double currLat = getStationLatitude(currentCalc.stationIx);
        double currLon = getStationLongitude(currentCalc.stationIx);
        Route.Segment segment = new Route.Segment(departureTime, currentCalc.totalMinutes, LineTypeNull, null, null,
          new String[] {startLocation.label, getStationName(currentCalc.stationIx)},
          new double[] {startLocation.latitude, currLat},
          new double[] {startLocation.longitude, currLon});
        segmentList.add(segment);
      }
      // Segments were gathered from the end backwards, so reversing puts them in travel order.
      Collections.reverse(segmentList);
      Route.Segment[] segments = new Route.Segment[segmentList.size()];
      segmentList.toArray(segments);
      return new Route(departureTime, startLocation, endLocation, endCalc.totalMinutes, segments);
    }
    return null;
  }

  /**
   * Projects around the network center, with x scaled by the cosine of the center latitude;
   * results are truncated to int in the units of GeoUtil.EARTH_RADIUS.
   */
  private int projectX(double latitude, double longitude) {
    return (int) (GeoUtil.EARTH_RADIUS * Math.cos(toRadians(this.latitude)) * Math.sin(toRadians(longitude - this.longitude)));
  }

  private int projectY(double latitude, double longitude) {
    return (int) (GeoUtil.EARTH_RADIUS * Math.sin(toRadians(latitude - this.latitude)));
  }

  private double toRadians(double degrees) {
    return Math.PI * degrees / 180;
  }

  /**
   * Plain Euclidean distance between projected points.
   */
  private double distance(int x0, int y0, int x1, int y1) {
    double dX = x1 - x0;
    double dY = y1 - y0;
    return Math.sqrt(dX * dX + dY * dY);
  }

  /**
   * Walks the whole predecessor chain, so its cost grows with the route length.
   */
  private boolean isStationLoop(Calculation calc, int nextStationIx) {
    while (calc != null) {
      if (calc.stationIx == nextStationIx) return true;
      calc = calc.previousCalculation;
    }
    return false;
  }

  /**
   * Checks the label's ordered list of boarded lines.
   */
  private boolean isLineLoop(Calculation calc, int nextLineIx) {
    for (int i = 0; i < calc.linesIx.length; ++i) {
      if (calc.linesIx[i] == nextLineIx) return true;
    }
    return false;
  }

  /**
   * Returns a new array, leaving the old one unchanged because other labels may share it.
   */
  private int[] buildLinesIx(int[] linesIx, int nextLineIx) {
    int[] result = new int[linesIx.length + 1];
    for (int i = 0; i < linesIx.length; ++i) result[i] = linesIx[i];
    result[result.length - 1] = nextLineIx;
    return result;
  }

  /**
   * True when subsetIx appears in linesIx in the same order, with gaps allowed; {4, 9} in {4, 7,
   * 9} is true, {9, 4} is false, an empty subsetIx is always true.
   */
  private boolean isSubset(int[] linesIx, int[] subsetIx) {
    int i = 0;
    int j = 0;
    for (; i < subsetIx.length && j < linesIx.length; ++i, ++j) {
      while (j < linesIx.length && subsetIx[i] != linesIx[j]) ++j;
      if (j >= linesIx.length) break;
    }
    return (i == subsetIx.length);
  }

  /**
   * The array and any references left in it stay allocated for the next search.
   */
  private void heapClear() {
    this.heapSize = 0;
  }

  /**
   * Grows by copying into an array HeapIncrementStep slots larger, then appends the element and
   * sifts it up.
   */
  private void heapAdd(Calculation element) {
    if (this.heapElements == null) {
      this.heapElements = new Calculation[HeapIncrementStep];
    } else if (this.heapElements.length == this.heapSize) {
      Calculation[] newElements = new Calculation[this.heapElements.length + HeapIncrementStep];
      for (int index = 0; index < this.heapElements.length; ++index) newElements[index] = this.heapElements[index];
      this.heapElements = newElements;
    }

    this.heapElements[this.heapSize] = element;
    this.heapElements[this.heapSize].heapIndex = this.heapSize;
    this.heapElements[this.heapSize].heapDeleted = false;
    ++this.heapSize;

    heapMoveUpwards(element);
  }

  /**
   * Standard sift-up; the element must currently sit at its recorded heapIndex, or the method
   * throws.
   */
  private void heapMoveUpwards(Calculation element) {
    if (element.heapIndex < 0 || element.heapIndex >= this.heapSize) throw new IllegalArgumentException("invalid element index");
    if (this.heapElements[element.heapIndex] != element) throw new IllegalArgumentException("invalid element");

    int elementIndex = element.heapIndex;
    while (true) {
      if (element.heapIndex <= 0) break;
      int parentIndex = ((elementIndex - 1) >> 1);

      if (this.heapElements[parentIndex].heapValue <= this.heapElements[elementIndex].heapValue) break;
      Calculation tempElement = this.heapElements[elementIndex];
      this.heapElements[elementIndex] = this.heapElements[parentIndex];
      this.heapElements[elementIndex].heapIndex = elementIndex;
      this.heapElements[parentIndex] = tempElement;
      this.heapElements[parentIndex].heapIndex = parentIndex;
      elementIndex = parentIndex;
    }
  }

  /**
   * Lazy deletion: the element stays in the heap with a flag and is discarded when heapPop reaches
   * it.
   */
  private void heapDelete(Calculation element) {
    if (element.heapIndex < 0 || element.heapIndex >= this.heapSize) throw new IllegalArgumentException("invalid element index");
    if (this.heapElements[element.heapIndex] != element) throw new IllegalArgumentException("invalid element");

    this.heapElements[element.heapIndex].heapDeleted = true;
  }

  /**
   * Moves the last element to the root and sifts it down, swapping with the smaller child until
   * both children are larger.
   */
  private Calculation heapPop() {
    if (this.heapSize == 0) return null;

    Calculation rootElement = this.heapElements[0];
    --this.heapSize;
    this.heapElements[0] = this.heapElements[this.heapSize];
    this.heapElements[0].heapIndex = 0;
    this.heapElements[this.heapSize] = null;

    int elementIndex = 0;
    while (true) {
      int childIndex = -1;
      int child1Index = ((elementIndex << 1) + 1);
      int child2Index = ((elementIndex << 1) + 2);
      // With two children the smaller one is compared; on a tie the second child is chosen.
      if (child2Index < this.heapSize) {
        if (this.heapElements[child1Index].heapValue < this.heapElements[child2Index].heapValue) {
          if (this.heapElements[elementIndex].heapValue < this.heapElements[child1Index].heapValue) break;
          childIndex = child1Index;
        } else {
          if (this.heapElements[elementIndex].heapValue < this.heapElements[child2Index].heapValue) break;
          childIndex = child2Index;
        }
      } else if (child1Index < this.heapSize) {
        if (this.heapElements[elementIndex].heapValue < this.heapElements[child1Index].heapValue) break;
        childIndex = child1Index;
      } else {
        break;
      }

      Calculation tempElement = this.heapElements[elementIndex];
      this.heapElements[elementIndex] = this.heapElements[childIndex];
      this.heapElements[elementIndex].heapIndex = elementIndex;
      this.heapElements[childIndex] = tempElement;
      this.heapElements[childIndex].heapIndex = childIndex;
      elementIndex = childIndex;
    }
    // A flagged root is discarded by popping again, so callers only ever see live labels or null.
    if (rootElement.heapDeleted) rootElement = heapPop();
    return rootElement;
  }

  /**
   * One search label: the station reached, the ordered lines boarded, the totals and a link to the
   * predecessor label, plus its heap position and deletion flag.
   */
  private static class Calculation {
    final int stationIx;
    /**
     * Lists lines in boarding order; arrays are shared between a label and its same-line
     * successors.
     */
    int[] linesIx;
    int totalMinutes;
    int walkingMinutes;
    Calculation previousCalculation;
    /**
     * The line ridden to reach this station, or NullIndex when the label was reached on foot or is
     * a seed.
     */
    int previousLineIx;
    int previousWaitingMinutes;

    /**
     * heapValue caches calculateHeapValue and must be recomputed whenever the totals change, as
     * update does.
     */
    int heapValue;
    int heapIndex;
    boolean heapDeleted;

    Calculation(
      int stationIx, int[] linesIx, int totalMinutes, int walkingMinutes,
      Calculation previousCalculation, int previousLineIx, int previousWaitingMinutes
    ) {
      this.stationIx = stationIx;
      this.linesIx = linesIx;
      this.totalMinutes = totalMinutes;
      this.walkingMinutes = walkingMinutes;
      this.previousCalculation = previousCalculation;
      this.previousLineIx = previousLineIx;
      this.previousWaitingMinutes = previousWaitingMinutes;
      this.heapValue = calculateHeapValue(this.totalMinutes, this.linesIx.length, this.walkingMinutes);
      this.heapIndex = -1;
      this.heapDeleted = false;
    }

    /**
     * Rewrites a stored label in place so its bucket slot and heap position stay valid; the caller
     * has to sift it up afterwards.
     */
    void update(
      int[] linesIx, int totalMinutes, int walkingMinutes,
      Calculation previousCalculation, int previousLineIx, int previousWaitingMinutes
    ) {
      this.linesIx = linesIx;
      this.totalMinutes = totalMinutes;
      this.walkingMinutes = walkingMinutes;
      this.previousCalculation = previousCalculation;
      this.previousLineIx = previousLineIx;
      this.previousWaitingMinutes = previousWaitingMinutes;
      this.heapValue = calculateHeapValue(this.totalMinutes, this.linesIx.length, this.walkingMinutes);
    }

    /**
     * Packs the criteria so one int compares minutes first, then lines, then walking: 25 minutes,
     * 2 lines and 7 walking minutes give 1638400 + 512 + 7 = 1638919.
     */
    static int calculateHeapValue(int totalMinutes, int totalLines, int walkingMinutes) {
      return (totalMinutes << 16)
           | (totalLines << 8)
           | (walkingMinutes << 0);
    }
  }

}
