/*
 * Stateless static helpers that turn model values into display text and colors. They cover
 * localized dates built from day and month string resources, zero-padded "HH:mm" times from a
 * Calendar or from a minute of the day, distances truncated into meter or kilometer text, a
 * station's connections as a comma-separated list of line names, coordinates with five decimals,
 * and badge background and label colors per line. The line type constants from Network choose the
 * branch in several methods. Bus lines whose name starts with "N" get their own label and colors.
 */
package telrano.viavienna.ui.util;

import android.content.Context;
import android.content.res.Resources;

import java.util.Calendar;
import java.util.Locale;

import telrano.viavienna.R;
import telrano.viavienna.data.Network;

public class Formatter {

    private Formatter() {}

    /**
     * A null context throws IllegalArgumentException, while a null date returns null. The result
     * has the form "<day>, <day of month> <month>", for example "<Friday>, 3 <May>", where each
     * bracketed part is a string resource.
     */
    public static String formatDate(Context context, Calendar date) {
        if (context == null) {
            throw new IllegalArgumentException();
        } else if (date == null) {
            return null;
        } else {
            StringBuilder sb = new StringBuilder();

            int dayOfWeek = date.get(Calendar.DAY_OF_WEEK);
            int dayOfMonth = date.get(Calendar.DAY_OF_MONTH);
            int month = date.get(Calendar.MONTH);

            // There is no default case, so a day-of-week value outside the seven constants adds no
            // day name. The ", " separator is still appended.
            switch (dayOfWeek) {
                case Calendar.MONDAY:
                    sb.append(context.getString(R.string.day_Monday));
                    break;
                case Calendar.TUESDAY:
                    sb.append(context.getString(R.string.day_Tuesday));
                    break;
                case Calendar.WEDNESDAY:
                    sb.append(context.getString(R.string.day_Wednesday));
                    break;
                case Calendar.THURSDAY:
                    sb.append(context.getString(R.string.day_Thursday));
                    break;
                case Calendar.FRIDAY:
                    sb.append(context.getString(R.string.day_Friday));
                    break;
                case Calendar.SATURDAY:
                    sb.append(context.getString(R.string.day_Saturday));
                    break;
                case Calendar.SUNDAY:
                    sb.append(context.getString(R.string.day_Sunday));
                    break;
            }

            sb.append(',').append(' ');
            sb.append(dayOfMonth).append(' ');

            switch (month) {
                case Calendar.JANUARY:
                    sb.append(context.getString(R.string.month_Jan));
                    break;
                case Calendar.FEBRUARY:
                    sb.append(context.getString(R.string.month_Feb));
                    break;
                case Calendar.MARCH:
                    sb.append(context.getString(R.string.month_Mar));
                    break;
                case Calendar.APRIL:
                    sb.append(context.getString(R.string.month_Apr));
                    break;
                case Calendar.MAY:
                    sb.append(context.getString(R.string.month_May));
                    break;
                case Calendar.JUNE:
                    sb.append(context.getString(R.string.month_Jun));
                    break;
                case Calendar.JULY:
                    sb.append(context.getString(R.string.month_Jul));
                    break;
                case Calendar.AUGUST:
                    sb.append(context.getString(R.string.month_Aug));
                    break;
                case Calendar.SEPTEMBER:
                    sb.append(context.getString(R.string.month_Sep));
                    break;
                case Calendar.OCTOBER:
                    sb.append(context.getString(R.string.month_Oct));
                    break;
                case Calendar.NOVEMBER:
                    sb.append(context.getString(R.string.month_Nov));
                    break;
                case Calendar.DECEMBER:
                    sb.append(context.getString(R.string.month_Dec));
                    break;
                // A month value outside the twelve constants throws instead of producing a partial
                // date.
                default:
                    throw new RuntimeException("invalid month: " + month);
            }

            // done
            return sb.toString();
        }
    }

    /**
     * The hour and minute are each zero-padded to two digits, so 7 h 5 min gives "07:05". A null
     * time returns null.
     */
    public static String formatTime(Calendar time) {
        if (time == null) {
            return null;
        } else {
            StringBuilder sb = new StringBuilder();

            int hr = time.get(Calendar.HOUR_OF_DAY);
            int min = time.get(Calendar.MINUTE);

            if (hr < 10) sb.append('0');
            sb.append(hr);
            sb.append(':');

            if (min < 10) sb.append('0');
            sb.append(min);

            return sb.toString();
        }
    }

    public static String formatTime(int minuteOfDay) {
        // Only 0 to 1439 are accepted, and anything else returns null. For example, 545 splits
        // into hour 9 and minute 5 and gives "09:05", while 1440 gives null.
        if (minuteOfDay < 0 || 24 * 60 <= minuteOfDay) {
            return null;
        } else {
            StringBuilder sb = new StringBuilder();

            int hr = minuteOfDay / 60;
            int min = minuteOfDay % 60;

            if (hr < 10) sb.append('0');
            sb.append(hr);
            sb.append(':');

            if (min < 10) sb.append('0');
            sb.append(min);

            return sb.toString();
        }
    }

    /**
     * Returns null for line types other than the four transit types, for example walking segments.
     */
    public static String formatLineType(Context context, int lineType, String lineName) {
        if (lineType == Network.LineTypeUnderground) {
            return context.getString(R.string.lbl_subway);
        } else if (lineType == Network.LineTypeTram) {
            return context.getString(R.string.lbl_tram);
        } else if (lineType == Network.LineTypeBus) {
            // A bus whose name starts with "N" is labeled as a night bus. A null name falls
            // through to the plain bus label.
            return lineName != null && lineName.startsWith("N") ? context.getString(R.string.lbl_nightbus) : context.getString(R.string.lbl_bus);
        } else if (lineType == Network.LineTypeTrain) {
            return context.getString(R.string.lbl_train);
        } else {
            return null;
        }
    }

    public static String formatDistance(double distance) {
        // Negative input is clamped to 0, and fractions are truncated. For example, 347.9 becomes
        // 347, which gives "340m". A value of 2468 gives "2.4km", and 12500 gives "12km", because
        // the tenths are dropped at and above 10000.
        int val = 0 <= distance ? (int) distance : 0;
        if (val < 1000) {
            // <1km
            return String.valueOf((val/10)*10) + "m";
        } else if (val < 10000) {
            // 1km..9.9km
            return String.valueOf(val/1000) + "." + String.valueOf((val/100)%10) + "km";
        } else {
            // >=10 km
            return String.valueOf(val/1000) + "km";
        }
    }

    /**
     * Builds the names in the order the network returns the outgoing line indices, leaving out
     * skipLineName. An empty array returns "".
     */
    public static String formatConnections(Network network, int stationIx, String skipLineName) {
        StringBuilder sb = new StringBuilder();

        String str;
        String lastLineName = null;
        int[] stationOutgoingLineIxs = network.getStationOutgoingLineIxs(stationIx);
        for (int lineIx : stationOutgoingLineIxs) {
            str = network.getLineName(lineIx);
            // no dups, filter out 'skipLineName'
            if ((lastLineName == null || !lastLineName.equals(str)) && !str.equals(skipLineName)) {
                lastLineName = str;

                // if something in buffer, separate with comma
                if (sb.length() > 0) {
                    sb.append(',').append(' ');
                }

                // connection to be shown in buffer
                sb.append(str);
            }
        }

        return sb.toString();
    }

    public static String formatCoordinate(double v) {
        // Locale.ROOT keeps '.' as the decimal separator on every device locale, so 16.37 gives
        // "16.37000".
        return String.format(Locale.ROOT, "%.5f", v);
    }

    /**
     * Underground lines get a color per listed name, and other underground names fall back to ink.
     * Trams share one color. Buses are split by the "N" prefix. The "CAT" train has its own color,
     * and every other train shares one.
     */
    public static int getLineBackgroundColor(Resources resources, int lineType, String lineName) {
        if (lineType == Network.LineTypeUnderground) {
            if ("U1".equals(lineName)) {
                return resources.getColor(R.color.lineU1);
            } else if ("U2".equals(lineName)) {
                return resources.getColor(R.color.lineU2);
            } else if ("U3".equals(lineName)) {
                return resources.getColor(R.color.lineU3);
            } else if ("U4".equals(lineName)) {
                return resources.getColor(R.color.lineU4);
            } else if ("U6".equals(lineName)) {
                return resources.getColor(R.color.lineU6);
            } else {
                return resources.getColor(R.color.ink);
            }
        } else if (lineType == Network.LineTypeTram) {
            return resources.getColor(R.color.lineTram);
        } else if (lineType == Network.LineTypeBus) {
            return lineName.startsWith("N") ? resources.getColor(R.color.lineNightBus) : resources.getColor(R.color.lineBus);
        } else if (lineType == Network.LineTypeTrain) {
            if ("CAT".equals(lineName)) {
                return resources.getColor(R.color.lineCAT);
            } else {
                return resources.getColor(R.color.lineTrain);
            }
        } else {
            // default color
            return resources.getColor(R.color.ink);
        }
    }

    /**
     * All underground, tram and train labels share one color. Night buses, whose names start with
     * "N", get their own color, and any other line type uses the theme color.
     */
    public static int getLineLabelColor(Resources resources, int lineType, String lineName) {
        if (lineType == Network.LineTypeUnderground || lineType == Network.LineTypeTram || lineType == Network.LineTypeTrain) {
            return resources.getColor(R.color.lineLabel);
        } else if (lineType == Network.LineTypeBus) {
            return lineName.startsWith("N") ? resources.getColor(R.color.lineLabelNightBus) : resources.getColor(R.color.lineLabel);
        } else {
            // default color
            return resources.getColor(R.color.theme);
        }
    }
}
