/*
 * Draws a circular colour picker of concentric rings, each split into equal angular partitions,
 * with one colour per cell from a ring-by-partition grid. onDraw lays out every cell with
 * drawArcSegment and outlines the cell whose colour equals the current colour. onTouchEvent maps a
 * press back to a cell by its angle and distance from the centre, stores that cell's colour and
 * notifies the listener. Ring 0 is the outermost band and partition 0 starts at twelve o'clock,
 * going clockwise; the centre's y is also taken from the width.
 */
package de.galdeto.boxtogo.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Xfermode;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ArcSegment extends View {
  private Paint paintFill = new Paint();
  private Paint paintStroke = new Paint();
  private Paint paintSelection = new Paint();
  /**
   * SRC_OUT with a fully transparent stroke colour gives zero alpha wherever the stroke lands, so
   * segment borders erase pixels and leave gaps between cells.
   */
  private Xfermode xfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT);
  private int[][] colors;
  private int selectionColor = 0xFF000000;
  /**
   * The selected colour, 0 until set; onDraw outlines the last cell in drawing order whose colour
   * equals it.
   */
  private int color = 0;

  private static final float CIRCLE_LIMIT = 359.9999F;

  public interface OnColorSelectListener {
    void onColorSelect(int color, int x, int y);
  }

  private OnColorSelectListener onColorSelectListener;

  public void setOnColorSelectListener(OnColorSelectListener onColorSelectListener) {
    this.onColorSelectListener = onColorSelectListener;
  }

  public ArcSegment(Context context, AttributeSet attrs) {
    super(context, attrs);
    // Draws into a software layer so the clearing stroke in onDraw erases only this view's own
    // pixels.
    setLayerType(LAYER_TYPE_SOFTWARE, null);
  }

  /**
   * Expects a non-empty array of rings with at least one partition; onDraw and onTouchEvent take
   * the partition count from row 0.
   */
  public void setColors(int[][] colors) {
    this.colors = colors;
    invalidate();
  }

  public int getColor() {
    return color;
  }

  public void setColor(int color) {
    this.color = color;
    invalidate();
  }

  public void setSelectionColor(int selectionColor) {
    this.selectionColor = selectionColor;
    invalidate();
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    if (event.getAction() == MotionEvent.ACTION_DOWN && isEnabled()) {
      if (colors == null) return super.onTouchEvent(event);
      int rings = colors.length;
      int partitions = colors[0].length;
      float x = event.getX();
      float y = event.getY();
      // Offsets from the centre with y pointing up; the centre's y is half the width, as in
      // onDraw.
      float deltaY = (float)getWidth() / 2f - y;
      float deltaX = x - (float)getWidth() / 2f;
      // Converts to degrees clockwise from twelve o'clock: 90 minus the slope angle on the right
      // half, 270 minus it on the left, so straight right gives 90, straight left 270 and just
      // left of the top nearly 360.
      double rot = x >= getWidth() / 2f ? 90 : 270;
      rot -= Math.atan(deltaY / deltaX) / Math.PI * 180;
      double distance = Math.sqrt(Math.pow(deltaY, 2) + Math.pow(deltaX, 2));
      float partWidth = (float)360 / (float)partitions;
      // With 4 partitions of 90° each, a touch at 100° gives round(55 / 90) = 1, the cell spanning
      // 90° to 180°; rounding after subtracting half a cell acts as flooring.
      int r = (int)Math.round((rot - partWidth / 2f) / partWidth);
      // Band width uses integer division, so width 400 with 3 rings gives 200 / 4 = 50; a touch
      // 120 from the centre is band 2 counted outward, which becomes ring 3 - 2 = 1, the cell
      // drawn between radii 100 and 150.
      int ring = (int)(distance / ((getWidth() / 2) / (rings + 1)));
      ring = rings - ring;
      // Presses in the central hole (band 0 becomes index rings) or beyond the outer ring fall
      // through to the default handling.
      if (ring < 0 || ring > rings - 1 || r < 0 || r > partitions - 1) return super.onTouchEvent(event);
      color = colors[ring][r];
      invalidate();
      // The listener receives the ring and partition indices in its x and y parameters.
      if (onColorSelectListener != null) onColorSelectListener.onColorSelect(color, ring, r);
      return true;
    }
    return super.onTouchEvent(event);
  }

  /**
   * Builds a closed annular sector: a radial line out at the start angle, the outer arc, a radial
   * line back in at the end angle, then the inner arc run backwards; angles are in degrees
   * clockwise from three o'clock, as Path.arcTo takes them, and either paint may be null to skip
   * that pass.
   */
  private void drawArcSegment(Canvas canvas, float centerX, float centerY, float innerRadius, float outerRadius, float startAngle, float arcAngle, Paint fillPaint, Paint borderPaint) {
    // Limits
    if (arcAngle > CIRCLE_LIMIT) arcAngle = CIRCLE_LIMIT;
    if (arcAngle < -CIRCLE_LIMIT) arcAngle = -CIRCLE_LIMIT;

    // Prepare Rects
    RectF outerRect = new RectF(
      centerX - outerRadius,
      centerY - outerRadius,
      centerX + outerRadius,
      centerY + outerRadius
    );

    RectF innerRect = new RectF(
      centerX - innerRadius,
      centerY - innerRadius,
      centerX + innerRadius,
      centerY + innerRadius
    );

    // Path
    Path path = new Path();

    // Line from inner radius to outer radius (start)
    double startAngleR = Math.toRadians(startAngle);
    path.moveTo((float) (centerX + (Math.cos(startAngleR) * innerRadius)), (float) (centerY + (Math.sin(startAngleR) * innerRadius)));
    path.lineTo((float) (centerX + (Math.cos(startAngleR) * outerRadius)), (float) (centerY + (Math.sin(startAngleR) * outerRadius)));

    // Arc from start angle till end angle
    path.arcTo(outerRect, startAngle, arcAngle);

    // Line from outer radius to inner radius (end)
    startAngleR = Math.toRadians(startAngle + arcAngle);
    path.lineTo((float) (centerX + (Math.cos(startAngleR) * innerRadius)), (float) (centerY + (Math.sin(startAngleR) * innerRadius)));
    // Sweeping by -arcAngle runs the inner arc back to the start angle, ending where the path
    // began.
    path.arcTo(innerRect, startAngle + arcAngle, -arcAngle);

    // Draw the described segment
    if (fillPaint != null) canvas.drawPath(path, fillPaint);
    if (borderPaint != null) canvas.drawPath(path, borderPaint);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    if (colors == null) return;
    int rings = colors.length;
    int partitions = colors[0].length;
    int color;

    // The half-width is split into rings + 1 bands, and the innermost band is left empty as a
    // hole.
    float ringHeight = (float)getWidth() / 2f / (rings + 1);
    float partWidth = (float)360 / (float)partitions;
    int selectedStart = -1;
    int selectedInnerRadius = -1;
    // Border is 1% of the width; every radius below is pulled in by it so the outer stroke stays
    // inside the view.
    float borderWidth = (float)getWidth() / 100f;

    paintFill.setStyle(Paint.Style.FILL);
    paintFill.setAntiAlias(true);
    paintStroke.setStyle(Paint.Style.STROKE);
    paintStroke.setStrokeWidth(borderWidth);
    paintStroke.setColor(0x00000000);
    paintStroke.setXfermode(xfermode);
    paintStroke.setAntiAlias(true);

    for (int ring = 0; ring < rings; ring++) {
      for (int r = 0; r < partitions; r++) {
        color = colors[ring][r];
        // A disabled view shows every cell grey but still locates the selected cell.
        paintFill.setColor(isEnabled() ? color : 0xFFCCCCCC);
        if (color == this.color) {
          selectedInnerRadius = ring;
          selectedStart = r;
        }
        // Ring 0 gets the largest radii: with 3 rings it spans 3 to 4 band heights and ring 2
        // spans 1 to 2; partition r starts at r * partWidth - 90, so partition 0 starts at twelve
        // o'clock.
        drawArcSegment(
            canvas,
            (float) getWidth() / 2,
            (float) getWidth() / 2,
            (rings - ring) * ringHeight - borderWidth,
            (rings - ring + 1) * ringHeight - borderWidth,
            r * partWidth - 90,
            partWidth,
            paintFill,
            paintStroke
        );
      }
    }

    // The outline is drawn after all cells with an ordinary stroke, over the cleared gaps, and
    // only when some cell matched and the view is enabled.
    if (selectedStart >= 0 && isEnabled()) {
      paintSelection.setStyle(Paint.Style.STROKE);
      paintSelection.setStrokeWidth(borderWidth);
      paintSelection.setColor(selectionColor);
      drawArcSegment(
        canvas,
        (float) getWidth() / 2,
        (float) getWidth() / 2,
        (rings - selectedInnerRadius) * ringHeight - borderWidth,
        (rings - selectedInnerRadius + 1) * ringHeight - borderWidth,
        selectedStart * partWidth - 90,
        partWidth,
        null,
        paintSelection
      );
    }
  }
}
