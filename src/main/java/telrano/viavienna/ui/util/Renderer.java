/*
 * Draws map and button graphics into ARGB_8888 bitmaps sized for the screen density: plain icons,
 * round floating buttons carrying an icon, location pins, and pins with a text label. Each method
 * builds its shapes in density-independent units, scales them by screenDensity with one Matrix,
 * and allocates a bitmap of the matching pixel size. Where a method draws a drop shadow, it draws
 * the shadowed shape first and clears the shadow layer before drawing the foreground. Icon shapes
 * arrive as SVG path strings, which SVGPathParser turns into Paths. The class exposes three such
 * strings as constants.
 */
package telrano.viavienna.ui.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;

public class Renderer {
    /**
     * Path data strings to pass as iconPathData to createIcon or createFAB. Both methods reserve a
     * 24-unit square for the icon.
     */
    public static final String SVGPATHDATA_MYLOCATION = "M12 8c-2.21 0-4 1.79-4 4s1.79 4 4 4 4-1.79 4-4-1.79-4-4-4zm8.94 3c-.46-4.17-3.77-7.48-7.94-7.94V1h-2v2.06C6.83 3.52 3.52 6.83 3.06 11H1v2h2.06c.46 4.17 3.77 7.48 7.94 7.94V23h2v-2.06c4.17-.46 7.48-3.77 7.94-7.94H23v-2h-2.06zM12 19c-3.87 0-7-3.13-7-7s3.13-7 7-7 7 3.13 7 7-3.13 7-7 7z";
    public static final String SVGPATHDATA_SEARCH = "M15.5 14h-.79l-.28-.27C15.41 12.59 16 11.11 16 9.5 16 5.91 13.09 3 9.5 3S3 5.91 3 9.5 5.91 16 9.5 16c1.61 0 3.09-.59 4.23-1.57l.27.28v.79l5 4.99L20.49 19l-4.99-5zm-6 0C7.01 14 5 11.99 5 9.5S7.01 5 9.5 5 14 7.01 14 9.5 11.99 14 9.5 14z";
    public static final String SVGPATHDATA_DIRECTIONS = "M21.71 11.29l-9-9c-.39-.39-1.02-.39-1.41 0l-9 9c-.39.39-.39 1.02 0 1.41l9 9c.39.39 1.02.39 1.41 0l9-9c.39-.38.39-1.01 0-1.41zM14 14.5V12h-4v3H8v-4c0-.55.45-1 1-1h5V7.5l3.5 3.5-3.5 3.5z";


    /**
     * The class has only static members, and the private constructor prevents instantiation.
     */
    private Renderer() {}

    /**
     * Fills the parsed path into a square of 24 units per side. At density 2, the bitmap is 48 by
     * 48 pixels and every path coordinate is doubled.
     */
    public static Bitmap createIcon(
            float screenDensity,
            String iconPathData, int iconColor) {

        Matrix mx = new Matrix();
        mx.setScale(screenDensity, screenDensity);

        Path iconPath = SVGPathParser.parse(iconPathData);
        iconPath.transform(mx);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);

        // The cast truncates, so a density of 1.33 gives (int) 31.92, which is 31 pixels.
        Bitmap b = Bitmap.createBitmap((int)(24.0f*screenDensity), (int)(24.0f*screenDensity), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);

        paint.setColor(iconColor);
        c.drawPath(iconPath, paint);

        return b;
    }

    /**
     * Draws a button 56 units across. A circle centered at 28 with radius 26 leaves a 2-unit
     * margin for the shadow, and the 24-unit icon is shifted by 16 so that it sits centered (16 +
     * 24 + 16 = 56).
     */
    public static Bitmap createFAB(
            float screenDensity,
            int buttonColor, String iconPathData, int iconColor) {

        Matrix mx = new Matrix();
        mx.setScale(screenDensity, screenDensity);

        Path fabPath = new Path();
        fabPath.addCircle(28.0f, 28.0f, 26.0f, Path.Direction.CW);
        fabPath.transform(mx);

        Path iconPath = SVGPathParser.parse(iconPathData);
        // The offset is applied before scaling, so it is in units and is scaled along with the
        // icon.
        iconPath.offset(16.0f, 16.0f);
        iconPath.transform(mx);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);

        Bitmap b = Bitmap.createBitmap((int)(56.0f*screenDensity), (int)(56.0f*screenDensity), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);

        // render button background
        paint.setColor(buttonColor);
        // A translucent black shadow with a blur of 1 unit, offset 1 unit downward. It is scaled
        // by the density like the shapes.
        paint.setShadowLayer(1.0f*screenDensity, 0.0f*screenDensity, 1.0f*screenDensity, 0x60000000);
        c.drawPath(fabPath, paint);

        // render icon
        paint.setColor(iconColor);
        // The shadow is cleared so that the icon is drawn flat on top of the button.
        paint.clearShadowLayer();
        c.drawPath(iconPath, paint);

        return b;
    }

    /**
     * Draws a 32 by 48 unit pin. The tip is at the bottom center (16, 48), and a circle of radius
     * 8 centered at (16, 16) is painted in circleColor.
     */
    public static Bitmap createPin(
            float screenDensity,
            int pinColor, int circleColor) {

        Matrix mx = new Matrix();
        mx.setScale(screenDensity, screenDensity);

        Path pinPath = new Path();
        // The outline starts at the tip, runs up to the right shoulder at y 24, curves over the
        // top through (16, 0) to the left shoulder, and close() returns it to the tip.
        pinPath.moveTo(16.0f, 48.0f);
        pinPath.lineTo(28.0f, 24.0f);
        pinPath.cubicTo(34.0f, 12.0f, 28.0f, 0.0f, 16.0f, 0.0f);
        pinPath.cubicTo(4.0f, 0.0f, -2.0f, 12.0f, 4.0f, 24.0f);
        pinPath.close();
        pinPath.transform(mx);

        Path circlePath = new Path();
        circlePath.addCircle(16.0f, 16.0f, 8.0f, Path.Direction.CW);
        circlePath.transform(mx);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);

        Bitmap b = Bitmap.createBitmap((int)(32.0f*screenDensity), (int)(48.0f*screenDensity), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);

        // render pin background
        paint.setColor(pinColor);
        paint.setShadowLayer(1.0f*screenDensity, 0.0f*screenDensity, 1.0f*screenDensity, 0x60000000);
        c.drawPath(pinPath, paint);

        // render circle
        paint.setColor(circleColor);
        paint.clearShadowLayer();
        c.drawPath(circlePath, paint);

        return b;
    }

    /**
     * Draws a rounded label box sized to the text, with a pointer below it ending in a tip at the
     * bottom center. The bitmap height is always 48 units, and its width depends on labelText.
     */
    public static Bitmap createPinWithLabel(
            float screenDensity,
            int pinColor, int labelColor, String labelText) {

        Matrix mx = new Matrix();
        mx.setScale(screenDensity, screenDensity);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        // An unscaled text size of 14 measures the label in units. The size is raised to 14 times
        // the density just before drawing.
        paint.setTextSize(14.0f);

        float labelWidth = paint.measureText(labelText);
        // The box has 8 units of padding on each side of the text. For example, a label 20 units
        // wide gives a box 36 units wide.
        float pinWidth = 8.0f+labelWidth+8.0f;

        // Two units of margin are added on each side and the result is truncated to whole units.
        // For example, 36.6 plus 4 gives 40, and the box is centered between 1.7 and 38.3.
        float pinRealWidth = (int)(2.0f + pinWidth + 2.0f);
        float pinRealHeight = 48.0f;
        float pinBoundsLeft = (pinRealWidth - pinWidth) / 2.0f;
        float pinBoundsRight = (pinRealWidth + pinWidth) / 2.0f;

        // label box with rounded corners of radius 2, pointer below
        Path pinPath = new Path();
        // The pointer is 16 units wide at its base. It runs from the tip at y 48 up to the bottom
        // edge of the box at y 24.
        pinPath.moveTo(pinRealWidth / 2.0f, 48.0f);
        pinPath.lineTo(pinRealWidth / 2.0f + 8.0f, 24.0f);
        pinPath.lineTo(pinBoundsRight - 2.0f, 24.0f);
        // Control points 0.47 units from each corner approximate the radius-2 rounded corners
        // named above.
        pinPath.cubicTo(pinBoundsRight - 0.47f, 24.0f, pinBoundsRight, 23.53f, pinBoundsRight, 22.0f);
        pinPath.lineTo(pinBoundsRight, 2.0f);
        pinPath.cubicTo(pinBoundsRight, 0.47f, pinBoundsRight - 0.47f, 0.0f, pinBoundsRight - 2.0f, 0.0f);
        pinPath.lineTo(pinBoundsLeft + 2.0f, 0.0f);
        pinPath.cubicTo(pinBoundsLeft + 0.47f, 0.0f, pinBoundsLeft, 0.47f, pinBoundsLeft, 2.0f);
        pinPath.lineTo(pinBoundsLeft, 22.0f);
        pinPath.cubicTo(pinBoundsLeft, 23.53f, pinBoundsLeft + 0.47f, 24.0f, pinBoundsLeft + 2.0f, 24.0f);
        pinPath.lineTo(pinRealWidth / 2.0f - 8.0f, 24.0f);
        pinPath.close();
        pinPath.transform(mx);

        Bitmap b = Bitmap.createBitmap((int)(pinRealWidth*screenDensity), (int)(pinRealHeight*screenDensity), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);

        // render pin background
        paint.setColor(pinColor);
        paint.setShadowLayer(1.0f*screenDensity, 0.0f*screenDensity, 1.0f*screenDensity, 0x60000000);
        c.drawPath(pinPath, paint);

        // render label text
        paint.setTextSize(14.0f*screenDensity);
        paint.setColor(labelColor);
        paint.clearShadowLayer();
        // With Align.CENTER the x value is the text's horizontal center, and 18 units is the
        // baseline inside the 24-unit box. Both are converted to pixels by multiplying by the
        // density.
        c.drawText(labelText, screenDensity * pinRealWidth / 2.0f, screenDensity * 18.0f, paint);

        return b;
    }
}
