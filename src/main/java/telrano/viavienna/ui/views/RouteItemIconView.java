/*
 * A custom View that draws one vertical piece of a route as an icon: a station circle with
 * coloured lines above and below it, a dashed grey walk line, a solid coloured line, or a line
 * with a small transit circle. The constructor scales the dp constants by the display density and
 * prepares two shared paints. onSizeChanged caches the centre and the vertical bounds inside the
 * padding. The setters pick the style and colours and ask for a redraw and relayout, and onDraw
 * reads all of this state. Until a setter runs, the type is 0 and nothing is drawn.
 */
package telrano.viavienna.ui.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;

public class RouteItemIconView extends View {

	public static final int ColorStation = 0xFFFFFFFF;
	public static final int ColorStationOutline = 0xFF000000;
	public static final int ColorWalk = 0xFF808080;

	private static final float StationStrokeWidthDP = 2.0f;
	private static final float StationRadiusDP      = 5.0f;
	private static final float LineStrokeWidthDP    = 4.0f;
	private static final float TransitStrokeWidthDP = 1.5f;
	private static final float TransitRadiusDP      = 4.0f;

	/**
	 * Type codes checked by onDraw; the initial value 0 matches none of them.
	 */
	private static final int TypeStation = 1;
	private static final int TypeWalk    = 2;
	private static final int TypeLine    = 3;
	private static final int TypeTransit = 4;

	private final Paint fillPaint;
	private final Paint strokePaint;
	private final PathEffect dashEffect;
	private final float stationStrokeWidth;
	private final float stationRadius;
	private final float lineStrokeWidth;
	private final float transitStrokeWidth;
	private final float transitRadius;

	/**
	 * Stays false until onSizeChanged sees a content area with positive width and height; onDraw
	 * draws nothing while it is false.
	 */
	private boolean sized = false;
	private int type = 0;
	private int color1 = 0;
	private int color2 = 0;
	private float x, y;
	private float yTop, yBottom;

	public RouteItemIconView(Context context, AttributeSet attrs) {
		super(context, attrs);

        // The context must be an Activity, since it is cast to one to read the display metrics.
        Display display = ((Activity)context).getWindowManager().getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);

		// For example, a density of 2.0 gives a station radius of 10 px and a line width of 8 px.
		float density = dm.density;
		this.stationStrokeWidth = density * StationStrokeWidthDP;
		this.stationRadius      = density * StationRadiusDP;
		this.lineStrokeWidth    = density * LineStrokeWidthDP;
		this.transitStrokeWidth = density * TransitStrokeWidthDP;
		this.transitRadius      = density * TransitRadiusDP;

		// Dashes and gaps are each as long as the line is wide.
		dashEffect = new DashPathEffect(new float[]{lineStrokeWidth, lineStrokeWidth}, 0);
		fillPaint = new Paint();
		fillPaint.setAntiAlias(true);
		fillPaint.setStyle(Paint.Style.FILL);
		strokePaint = new Paint();
		strokePaint.setAntiAlias(true);
		strokePaint.setStyle(Paint.Style.STROKE);
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}

	/**
	 * color1 paints the half above the circle and color2 the half below it; a 0 leaves that half
	 * out.
	 */
	public void setStation(int color1, int color2) {
		this.type = TypeStation;
		this.color1 = color1;
		this.color2 = color2;
		invalidate();
		requestLayout();
	}

	public void setWalk() {
		this.type = TypeWalk;
		invalidate();
		requestLayout();
	}

	public void setLine(int color) {
		this.type = TypeLine;
		this.color1 = color;
		invalidate();
		requestLayout();
	}

	public void setTransit(int color) {
		this.type = TypeTransit;
		this.color1 = color;
		invalidate();
		requestLayout();
	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		final int l = getPaddingLeft();
		final int r = getPaddingRight();
		final int t = getPaddingTop();
		final int b = getPaddingBottom();
		final int width  = w - l - r;
		final int height = h - t - b;
		if (width > 0 && height > 0) {
			sized = true;
			x = l + width/2.0f;
			y = t + height/2.0f;
			yTop = t;
			yBottom = t + height;
		} else {
			sized = false;
		}
	}

	@Override
	public void onDraw(Canvas canvas) {
		if (sized) {
			if (type == TypeStation) {
				// Both paints are shared by every style, so each branch resets the path effect,
				// width and colour; otherwise the walk dash would carry over into later draws.
				strokePaint.setPathEffect(null);
				strokePaint.setStrokeWidth(lineStrokeWidth);
				if ((this.color1 != 0)) {
					strokePaint.setColor(color1);
					canvas.drawLine(x, yTop, x, y, strokePaint);
				}
				if ((this.color2 != 0)) {
					strokePaint.setColor(color2);
					canvas.drawLine(x, y, x, yBottom, strokePaint);
				}
				// The white disc is filled first so it covers where the lines meet, then the
				// outline is drawn on top of it.
				fillPaint.setColor(ColorStation);
				canvas.drawCircle(x, y, stationRadius, fillPaint);
				strokePaint.setStrokeWidth(stationStrokeWidth);
				strokePaint.setColor(ColorStationOutline);
				canvas.drawCircle(x, y, stationRadius, strokePaint);
			} else if (type == TypeWalk) {
				strokePaint.setPathEffect(dashEffect);
				strokePaint.setStrokeWidth(lineStrokeWidth);
				strokePaint.setColor(ColorWalk);
				canvas.drawLine(x, yTop, x, yBottom, strokePaint);
			} else if (type == TypeLine) {
				// A zero colour draws nothing for this type.
				if (this.color1 != 0) {
					strokePaint.setPathEffect(null);
					strokePaint.setStrokeWidth(lineStrokeWidth);
					strokePaint.setColor(this.color1);
					canvas.drawLine(x, yTop, x, yBottom, strokePaint);
				}
			} else if (type == TypeTransit) {
				if (this.color1 != 0) {
					strokePaint.setPathEffect(null);
					strokePaint.setStrokeWidth(lineStrokeWidth);
					strokePaint.setColor(this.color1);
					canvas.drawLine(x, yTop, x, yBottom, strokePaint);

					// The transit circle is white inside with a thinner outline in the line's
					// colour.
					fillPaint.setColor(ColorStation);
					canvas.drawCircle(x, y, transitRadius, fillPaint);
					strokePaint.setStrokeWidth(transitStrokeWidth);
					strokePaint.setColor(color1);
					canvas.drawCircle(x, y, transitRadius, strokePaint);
				}
			}
		}
	}
}
