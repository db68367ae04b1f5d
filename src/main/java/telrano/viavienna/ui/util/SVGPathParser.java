/*
 * Turns SVG path-data text into an android Path in one left-to-right pass, mapping each command to
 * moveTo, lineTo, cubicTo, quadTo or close. parse keeps the current point, the last control point
 * and the subpath start between commands, so that relative commands, smooth curves and Z can be
 * resolved. When numbers appear without a letter before them, the previous command is repeated.
 * The private ParserHelper owns the read position, and every read advances it. A read past the end
 * of the text, or an unknown command letter, throws a RuntimeException that carries that position.
 */
package telrano.viavienna.ui.util;

import android.graphics.Path;

/**
 * Parses SVG path data into an android {@link Path}.
 */
public class SVGPathParser {

    /**
     * The private constructor keeps the class from being instantiated, so all work goes through
     * the static parse.
     */
    private SVGPathParser() {}

    /**
     * Numbers may be separated by commas or whitespace. An empty string returns an empty Path
     * because the loop never runs, and a null string fails in the ParserHelper constructor.
     */
    public static Path parse(String pathData) {
        Path p = new Path();
        ParserHelper ph = new ParserHelper(pathData);

        // Zero means no command has been read yet; it makes the first lowercase m absolute and
        // makes data that opens with a number fall into the default branch and throw.
        char prevCmd = 0;
        float prevX = 0f;
        float prevY = 0f;
        // The last control point: the second control point of a cubic or the control point of a
        // quadratic, which S and T reflect.
        float prevX1 = 0f;
        float prevY1 = 0f;
        // This holds the start of the current subpath. Z returns the current point to it.
        float startX = 0f;
        float startY = 0f;

        ph.skipWhitespace();

        while (ph.hasMoreData()) {
            char cmd = 0;
            if (ph.isLetter()) {
                cmd = ph.readChar();
                ph.skipWhitespace();
            } else {
                // This is an implicit repeat: in "L0 0 10 10" the pair 10 10 is handled as a
                // second L.
                cmd = prevCmd;
            }

            boolean lower = Character.isLowerCase(cmd);

            switch (cmd) {
                case 'M':
                case 'm':
                {
                    float x = ph.readFloat();
                    ph.skipCommaWhitespace();
                    float y = ph.readFloat();
                    ph.skipCommaWhitespace();
                    // The first m of a path is taken as absolute, so "m5 5" at the start moves to
                    // (5,5); a later m is offset from the current point.
                    if (lower && prevCmd != 0) {
                        x += prevX;
                        y += prevY;
                    }
                    p.moveTo(x, y);
                    prevX = x;
                    prevY = y;
                    startX = x;
                    startY = y;
                    // After a moveto, any extra coordinate pairs are lines, so the repeated
                    // command becomes L or l.
                    cmd = lower ? 'l' : 'L';
                    break;
                }
                case 'L':
                case 'l':
                {
                    float x = ph.readFloat();
                    ph.skipCommaWhitespace();
                    float y = ph.readFloat();
                    ph.skipCommaWhitespace();
                    // Relative form: with the current point at (10,20), "l5 -5" draws to (15,15).
                    if (lower) {
                        x += prevX;
                        y += prevY;
                    }
                    p.lineTo(x, y);
                    prevX = x;
                    prevY = y;
                    break;
                }
                case 'H':
                case 'h':
                {
                    float x = ph.readFloat();
                    ph.skipCommaWhitespace();
                    if (lower) {
                        x += prevX;
                    }
                    p.lineTo(x, prevY);
                    prevX = x;
                    break;
                }
                case 'V':
                case 'v':
                {
                    float y = ph.readFloat();
                    ph.skipCommaWhitespace();
                    if (lower) {
                        y += prevY;
                    }
                    p.lineTo(prevX, y);
                    prevY = y;
                    break;
                }
                case 'C':
                case 'c':
                {
                    float x1 = ph.readFloat();
                    ph.skipCommaWhitespace();
                    float y1 = ph.readFloat();
                    ph.skipCommaWhitespace();
                    float x2 = ph.readFloat();
                    ph.skipCommaWhitespace();
                    float y2 = ph.readFloat();
                    ph.skipCommaWhitespace();
                    float x = ph.readFloat();
                    ph.skipCommaWhitespace();
                    float y = ph.readFloat();
                    ph.skipCommaWhitespace();
                    if (lower) {
                        x1 += prevX;
                        y1 += prevY;
                        x2 += prevX;
                        y2 += prevY;
                        x += prevX;
                        y += prevY;
                    }
                    p.cubicTo(x1, y1, x2, y2, x, y);
                    prevX = x;
                    prevY = y;
                    // The second control point is saved so that a following S can mirror it.
                    prevX1 = x2;
                    prevY1 = y2;
                    break;
                }
                case 'S':
                case 's':
                {
                    // Only a cubic before S has a control point to mirror; otherwise the first
                    // control point is the current point itself.
                    boolean curve = (prevCmd == 'S' || prevCmd == 's' || prevCmd == 'C' || prevCmd == 'c');
                    // The mirror is 2*prev - control: a cubic ending at (10,0) with second control
                    // (8,2) gives (12,-2). Because the result is already absolute, the relative
                    // branch below leaves x1 and y1 alone.
                    float x1 = curve ? (prevX - (prevX1 - prevX)) : prevX;
                    float y1 = curve ? (prevY - (prevY1 - prevY)) : prevY;
                    float x2 = ph.readFloat();
                    ph.skipCommaWhitespace();
                    float y2 = ph.readFloat();
                    ph.skipCommaWhitespace();
                    float x = ph.readFloat();
                    ph.skipCommaWhitespace();
                    float y = ph.readFloat();
                    ph.skipCommaWhitespace();
                    if (lower) {
                        x2 += prevX;
                        y2 += prevY;
                        x += prevX;
                        y += prevY;
                    }
                    p.cubicTo(x1, y1, x2, y2, x, y);
                    prevX = x;
                    prevY = y;
                    prevX1 = x2;
                    prevY1 = y2;
                    break;
                }
                case 'Q':
                case 'q':
                {
                    float x1 = ph.readFloat();
                    ph.skipCommaWhitespace();
                    float y1 = ph.readFloat();
                    ph.skipCommaWhitespace();
                    float x = ph.readFloat();
                    ph.skipCommaWhitespace();
                    float y = ph.readFloat();
                    ph.skipCommaWhitespace();
                    if (lower) {
                        x1 += prevX;
                        y1 += prevY;
                        x += prevX;
                        y += prevY;
                    }
                    p.quadTo(x1, y1, x, y);
                    prevX = x;
                    prevY = y;
                    prevX1 = x1;
                    prevY1 = y1;
                    break;
                }
                case 'T':
                case 't':
                {
                    // Mirroring for T works only after Q or T, and the mirrored point is stored in
                    // prevX1 and prevY1 so that a chain of T commands keeps reflecting.
                    boolean curve = (prevCmd == 'Q' || prevCmd == 'q' || prevCmd == 'T' || prevCmd == 't');
                    float x1 = curve ? (prevX - (prevX1 - prevX)) : prevX;
                    float y1 = curve ? (prevY - (prevY1 - prevY)) : prevY;
                    float x = ph.readFloat();
                    ph.skipCommaWhitespace();
                    float y = ph.readFloat();
                    ph.skipCommaWhitespace();
                    if (lower) {
                        x += prevX;
                        y += prevY;
                    }
                    p.quadTo(x1, y1, x, y);
                    prevX = x;
                    prevY = y;
                    prevX1 = x1;
                    prevY1 = y1;
                    break;
                }
                case 'Z':
                case 'z':
                {
                    // The current point returns to the start of the subpath, so a relative command
                    // after Z is measured from there.
                    p.close();
                    prevX = startX;
                    prevY = startY;
                    break;
                }
                default:
                    // unknown command
                    throw new RuntimeException(ERROR_AT_POS + ph.pos);
            }

            // This is the command just handled, with M already turned into L; it serves both as
            // the implicit repeat and as the test for smooth curves.
            prevCmd = cmd;
        }

        return p;
    }

    private static final String ERROR_AT_POS = "SVGParser error at pos ";
    // max number of fractional digits read for floats
    private static final int FLOAT_PRECISION = 3;

    /**
     * A cursor over the path text. Every reader leaves pos on the first character it did not
     * consume, which is where the next skip or read begins.
     */
    private static class ParserHelper {
        private final String data;
        private final int len;
        
        private int pos;
        
        ParserHelper(String data) {
            this.data = data;
            len = data.length();
            pos = 0;
        }
        
        boolean hasMoreData() {
            return pos < len;
        }
        
        boolean isLetter() {
            // Checking the bounds first turns reading past the end into the parser's own error,
            // with the position, instead of an index exception from charAt.
            validate();
            return Character.isLetter(data.charAt(pos));
        }

        char readChar() {
            validate();
            return data.charAt(pos++);
        }
        
        /**
         * Reads an optional sign and then digits, stopping at the first non-digit; with no digits
         * it returns 0. Only readFloat calls it, for the exponent.
         */
        int readInt() {
            int val = 0;
            boolean neg = false;

            validate();
            
            if (data.charAt(pos) == '-') {
                neg = true;
                pos++;
            } else if (data.charAt(pos) == '+') {
                pos++;
            }

            for ( ; pos < len; pos++) {
                char c = data.charAt(pos);
                if (Character.isDigit(c)) {
                    val *= 10;
                    val += c - '0';
                } else {
                    break;
                }
            }

            if (neg) {
                val = -val;
            }

            return val;
        }

        /**
         * Builds an integer mantissa and a power-of-ten exponent. For "-12.5e2", mant is 125 and
         * exp is -1; the e adds 2, giving exp 1, and the sign makes the result -1250. A second '.'
         * or a sign ends the number, so "1.5.5" reads as 1.5 and then .5, and "10-5" reads as 10
         * and then -5.
         */
        float readFloat() {
            int mant = 0;
            int exp = 0;
            boolean neg = false;
            boolean frac = false;

            validate();

            if (data.charAt(pos) == '-') {
                neg = true;
                pos++;
            } else if (data.charAt(pos) == '+') {
                pos++;
            }

            for ( ; pos < len; pos++) {
                char c = data.charAt(pos);
                if (Character.isDigit(c)) {
                    if (!frac) {
                        mant *= 10;
                        mant += c - '0';
                    } else {
                        int precision = -exp;
                        if (precision < FLOAT_PRECISION) {
                            mant *= 10;
                            mant += c - '0';
                            exp--;
                        }
                    }
                } else if (frac == false && c == '.') {
                    frac = true;
                } else if (c == 'E' || c == 'e') {
                    pos++;
                    exp += readInt();
                    break;
                } else {
                    break;
                }
            }

            if (neg) {
                mant = -mant;
            }

            // The scaling is done in double and only then narrowed to float.
            double fval = mant * Math.pow(10, exp);
            return (float)fval;
        }
        
        void skipWhitespace() {
            // Only tab, newline, carriage return and space are skipped.
            for ( ; pos < len && (data.charAt(pos) == '\t' || data.charAt(pos) == '\n' || data.charAt(pos) == '\r' || data.charAt(pos) == ' '); pos++)
                ;
        }
        
        void skipCommaWhitespace() {
            // This also skips any run of commas, so "1,,2" reads as two numbers.
            for ( ; pos < len && (data.charAt(pos) == ',' || data.charAt(pos) == '\t' || data.charAt(pos) == '\n' || data.charAt(pos) == '\r' || data.charAt(pos) == ' '); pos++)
                ;
        }
        
        private void validate() {
            if (len <= pos) {
                throw new RuntimeException(ERROR_AT_POS + pos);
            }
        }
    }
}
