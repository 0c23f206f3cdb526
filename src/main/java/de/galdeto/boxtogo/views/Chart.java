/*
 * Draws a value chart: a background, an optional grid, then either stacked bars
 * (MODE_STACKED_AREA) or polylines (MODE_LINES) from a list of series, with 0 at the bottom edge
 * and maxValue at the top. Index 0 of each series sits at the right edge and later indices move
 * left, while selectedPosition counts from the left. When selectable, touches pick a position
 * through showSelection, which reads rawData, notifies listeners, keeps the text they return for a
 * tooltip that onDraw places above the selection, and clears the selection after ten seconds. Most
 * setters only store values and do not redraw; only the two selection setters invalidate.
 */
package de.galdeto.boxtogo.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.utils.Log;
import de.galdeto.boxtogo.utils.Tools;

import java.util.ArrayList;
import java.util.List;

public class Chart extends View implements View.OnTouchListener, View.OnClickListener {
  public static int MODE_STACKED_AREA = 0;
  public static int MODE_LINES = 1;
  private Context context;
  private final int DEFAULT_BACKGROUND_COLOR = 0xAACCCCCC;
  private final int DEFAULT_SELECTED_COLOR = 0xFFFFFFFF;
  private int gridX;
  private int gridY;
  private float gridStrokeWidth;
  private final Paint paint = new Paint();
  /**
   * Series to draw, each a list of values per position; null or empty series and null values are
   * skipped when drawing.
   */
  private List<List<Long>> data;
  /**
   * Values handed to listeners on selection; only the first series is read, at the same index as
   * data.
   */
  private List<List<Long>> rawData;
  private List<Integer> colors;
  /**
   * Value mapped to the top edge; onDraw divides by it.
   */
  private long maxValue;
  private int gridColor;
  private int backgroundColor = DEFAULT_BACKGROUND_COLOR;
  private int lineColor;
  private int mode = MODE_STACKED_AREA;
  private boolean selectable = false;
  /**
   * Position counted from the left edge, -1 for none.
   */
  private int selectedPosition = -1;
  private int selectedColor = DEFAULT_SELECTED_COLOR;
  /**
   * Coordinates of the last touch handled by showSelection, which onTouch compares against to tell
   * whether a move is mostly horizontal.
   */
  private float lastX = 0;
  private float lastY = 0;
  /**
   * Tooltip text returned by the last listener on the latest selection; drawn only while a
   * position is selected.
   */
  private String text;
  private final List<OnSelectedListener> listener = new ArrayList<>();
  private CountDownTimer timer;
  private float strokeWidth;
  private int type;

  public Chart(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.context = context;
  }

  public void addOnSelectedListener(OnSelectedListener l) {
    listener.add(l);
  }

  public void removeOnSelectedListener(OnSelectedListener l) {
    listener.remove(l);
  }

  public int getType() {
    return type;
  }

  public Chart setType(int type) {
    this.type = type;
    return this;
  }

  /**
   * @return If selectable with touch an click
   */
  public boolean isSelectable() {
    return this.selectable;
  }

  /**
   * Choose if the chart should be selectable with touch an click
   *
   * @param selectable true = selectable
   * @return The Chart object to chain this methode with other methods
   */
  public Chart setSelectable(boolean selectable) {
    // Registering the click listener also makes the view clickable, which keeps the later events
    // of a gesture coming to onTouch.
    this.selectable = selectable;
    if (selectable) {
      this.setOnTouchListener(this);
      this.setOnClickListener(this);
    } else {
      this.setOnTouchListener(null);
      this.setOnClickListener(null);
    }
    return this;
  }

  /**
   * @return The chart display mode
   */
  public int getMode() {
    return mode;
  }

  /**
   * Set the chart display mode
   *
   * @param mode Chart.MODE_STACKED_AREA or Chart.MODE_LINES
   */
  public void setMode(int mode) {
    this.mode = mode;
  }

  /**
   * Set the data to display
   *
   * @param data List(lines, List(values, ..), ..)
   */
  public void setData(List<List<Long>> data) {
    // Does not redraw; invalidate after setting data, colours or scale.
    this.data = data;
    Log.d("Chart.setData: data = " + data);
  }

  /**
   * Set color for each line
   *
   * @param colors List(Integer, ..)
   *               index 0 is the first displayed line, index 1 the second displayed, ...
   */
  public void setColors(List<Integer> colors) {
    this.colors = colors;
  }

  /**
   * Set the maximum value to display.
   *
   * @param maxValue values with higher numbers will be clipped
   */
  public void setMaxValue(long maxValue) {
    this.maxValue = maxValue;
  }

  /**
   * Set how many vertical lines

   * @param gridX Number of vertical lines
   */
  public void setGridX(int gridX) {
    this.gridX = gridX;
  }

  /**
   * Set how many horizontal lines

   * @param gridY Number of horizontal lines
   */
  public void setGridY(int gridY) {
    this.gridY = gridY;
  }

  /**
   * The grid color
   *
   * @param gridColor
   */
  public void setGridColor(int gridColor) {
    this.gridColor = gridColor;
  }

  /**
   * The width of the grid lines
   *
   * @param gridStrokeWidth
   */
  public void setGridStrokeWidth(float gridStrokeWidth) {
    this.gridStrokeWidth = gridStrokeWidth;
  }

  @Override
  public void setBackgroundColor(int backgroundColor) {
    // Stores the colour for onDraw's background rectangle without calling the View implementation,
    // so the view's own background is left as it was.
    this.backgroundColor = backgroundColor;
  }

  /**
   * The color of the display lines
   *
   * @param lineColor
   */
  public void setLineColor(int lineColor) {
    this.lineColor = lineColor;
  }

  /**
   * Current position to hightlight, rights displayed index.
   *
   * @return the curren selected position
   */
  public int getSelectedPosition() {
    return selectedPosition;
  }

  /**
   * Current position to hightlight, rights displayed index.
   *
   * @param selectedPosition
   *           the position to hightlight
   */
  public void setSelectedPosition(int selectedPosition) {
    this.selectedPosition = selectedPosition;
    invalidate();
  }

  /**
   * The color to hightlight the wanted position
   *
   * @param selectedColor
   */
  public Chart setSelectedColor(int selectedColor) {
    this.selectedColor = selectedColor;
    invalidate();
    return this;
  }

  /**
   * Set raw data for display on click.
   *
   * @param rawData
   */
  public Chart setRawData(List<List<Long>> rawData) {
    this.rawData = rawData;
    return this;
  }

  /**
   * The width of the display lines
   *
   * @param strokeWidth
   */
  public void setStrokeWidth(float strokeWidth) {
    this.strokeWidth = strokeWidth;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    float width = (float) getWidth();
    float height = (float) getHeight();
    RectF background = new RectF(0, 0, width, height);

    paint.setColor(backgroundColor);
    canvas.drawRect(background, paint);

    // Draw grid
    paint.setAntiAlias(true);
    if (gridX > 0) {
      paint.setColor(gridColor);
      paint.setStrokeWidth(gridStrokeWidth);
      // Draws gridX - 1 inner lines that split the width into gridX columns; the edges get no
      // line.
      for (int i = 1; i < gridX; i++) {
        float x = i * width / gridX;
        canvas.drawLine(x, 0, x, height, paint);
      }
    }
    if (gridY > 0) {
      paint.setColor(gridColor);
      paint.setStrokeWidth(gridStrokeWidth);
      for (int i = 1; i < gridY; i++) {
        float y = i * height / gridY;
        canvas.drawLine(0, y, width, y, paint);
      }
    }

    // The grid still shows with no data; colors must be non-empty in both modes, although line
    // mode paints with lineColor.
    if (data == null || data.isEmpty() || colors == null || colors.isEmpty()) return;

    float selectedEndX = -1;
    float selectedStartY = -1;
    float selectedStartX = -1;

    if (mode == MODE_STACKED_AREA) {
      // Running stacked height per position, so each bar starts where the series drawn before it
      // ended.
      List<Long> total = new ArrayList<>();

      // Series are drawn from last to first, so the last series sits at the bottom of each stack
      // and the first on top.
      for (int n = data.size() - 1; n >= 0; n--) {
        List<Long> d = data.get(n);
        int color = colors.get(n % colors.size());
        Long l;
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        if (d == null || d.isEmpty()) continue;

        float numSplit = (float) d.size();
        for (int i = 0; i < d.size(); i++) {
          l = d.get(i);
          // Grows total before the null check so a missing value still holds its slot and later
          // positions stay aligned.
          if (total.size() < d.size()) total.add(0L);
          if (l == null) continue;
          long lastValue = 0;

          lastValue = total.get(i);

          // Leave a small gap between the bars
          float widthAdj = 0.1f * (width / numSplit);

          // With width 300 and 10 values each slot is 30 wide and widthAdj is 3, so position 0
          // runs from 270 to 297, the gap taken from the slot's right side.
          float xStart = width - i * (width / numSplit);
          xStart -= widthAdj;
          float xEnd = xStart - width / numSplit;
          xEnd += widthAdj;
          // With height 200 and maxValue 100, lastValue 20 and l 30 give a bar from y 100 down to
          // y 160.
          float yStart = height - ((float) (l + lastValue) / maxValue) * height;
          float yEnd = height - ((float) (lastValue) / maxValue) * height;

          RectF rectF = new RectF(xEnd, yStart, xStart, yEnd);

          canvas.drawRect(rectF, paint);

          // Maps the right-to-left index i to the left-based selectedPosition; the selected bar is
          // painted over in selectedColor and its bounds kept for the tooltip, the last series
          // drawn with a value there deciding them, so the tooltip sits above the stack.
          if (d.size() - i - 1 == selectedPosition) {
            selectedStartX = xEnd;
            selectedStartY = yStart;
            selectedEndX = xStart;
            paint.setColor(selectedColor);
            canvas.drawRect(rectF, paint);
            paint.setColor(color);
          }

          total.set(i, lastValue + l);
        }
      }
    } else {
      // Each segment joins value i - 1 at x = width - (i - 1) * slot to value i one slot further
      // left; every series uses lineColor and strokeWidth.
      for (int n = data.size() - 1; n >= 0; n--) {
        List<Long> d = data.get(n);
        if (d == null || d.isEmpty()) continue;
        Long l, lOld;
        paint.setStrokeWidth(strokeWidth);
        for (int i = 1; i < d.size(); i++) {
          l = d.get(i);
          lOld = d.get(i - 1);
          if (l == null || lOld == null) continue;
          float numSplit = (float) d.size();

          float xStart = width - i * (width / numSplit);
          float xEnd = width - (width / numSplit) * (i - 1);
          float yStart = height - (float) l / maxValue * height;
          float yEnd = height - (float) lOld / maxValue * height;

          paint.setColor(lineColor);
          canvas.drawLine(xStart, yStart, xEnd, yEnd, paint);

          // The marker is a 10-pixel circle at the segment's left end, point i.
          if (d.size() - i - 1 == selectedPosition) {
            paint.setColor(selectedColor);
            canvas.drawCircle(xStart, yStart, 10f, paint);
            paint.setColor(lineColor);
            selectedStartX = xStart;
            selectedStartY = yStart;
            selectedEndX = xEnd;
          }
        }
      }
    }

    // Draw tooltip and selection for chart.
    if (selectedStartX != -1 && Tools.isNotEmpty(text)) {
      // Inflates the tooltip layout on each draw that has a selection and paints it straight onto
      // this canvas rather than adding it to the view hierarchy.
      LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      View popupView = inflater.inflate(R.layout.chart_selected, null);
      TextView textView = popupView.findViewById(R.id.textView);
      textView.setText(text);

      // The popup has not been measured yet, so both sizes read 0 and both specs come out as 0,
      // which is UNSPECIFIED mode, letting the layout take its natural size.
      popupView.measure(MeasureSpec.getSize(popupView.getMeasuredWidth()),
              MeasureSpec.getSize(popupView.getMeasuredHeight()));

      int w = popupView.getMeasuredWidth(), h = popupView.getMeasuredHeight();
      popupView.layout(0, 0, w, h);
      // Centres the popup over the selection and clamps it to the width: a bar from 270 to 297
      // with w 60 gives 253.5, then 240 because 313.5 exceeds a width of 300.
      selectedStartX += ((selectedEndX - selectedStartX) - w) / 2;
      selectedStartX = selectedStartX < 0 ? 0 : selectedStartX;
      selectedStartX = selectedStartX + w > width ? width - w : selectedStartX;
      // Lifts it 10% of its height above the selection's top, but not past the top edge.
      selectedStartY -= h * 1.1f;
      selectedStartY = selectedStartY < 0 ? 0 : selectedStartY;

      canvas.save();
      canvas.translate(selectedStartX, selectedStartY);
      popupView.draw(canvas);
      canvas.restore();
    }
  }

  /**
   * Maps touch x to a left-based position using the first series' length, so x 150 of width 300
   * with 10 values gives 5, clamped to 0 to size - 1; needs data with a non-null first series.
   */
  private void showSelection(float x, float y) {
    int size = data.get(0).size();
    int _selectedPosition = (int)(size * (x / getWidth()));
    if (_selectedPosition < 0) _selectedPosition = 0;
    if (_selectedPosition > size - 1) _selectedPosition = size - 1;

    // Same position: only the touch point is updated, and the timer keeps running from the earlier
    // selection.
    if (_selectedPosition == selectedPosition) {
      lastX = x;
      lastY = y;
      return;
    }

    // A position without a raw value is not selected and the previous selection stays.
    if (rawData == null || rawData.get(0) == null) return;
    List<Long> rawData = this.rawData.get(0);
    if (rawData.get(size - _selectedPosition - 1) == null) return;

    selectedPosition = _selectedPosition;

    long data = rawData.get(size - selectedPosition - 1);
    invalidate();

    // Restarts the ten-second timeout whose onFinish clears the highlight.
    if (timer != null) timer.cancel();

    timer = new CountDownTimer(1000 * 10, 1000 * 10) {
      @Override
      public void onTick(long millisUntilFinished) {}

      @Override
      public void onFinish() {
        selectedPosition = -1;
        invalidate();
      }
    }.start();

    // Each listener's return value overwrites text, so the last registered listener decides the
    // tooltip; the redraw requested above runs after this, once text is set.
    for (OnSelectedListener l : listener) {
      text = l.onSelected(Chart.this, data);
    }

    lastX = x;
    lastY = y;
  }

  @Override
  public boolean onTouch(View view, MotionEvent event) {
    if (selectable) {
      if (event.getAction() == MotionEvent.ACTION_DOWN) {
        showSelection(event.getX(), event.getY());
      }
      if (event.getAction() == MotionEvent.ACTION_MOVE) {
        // Only the batched historical samples are checked, each against the last selected touch; a
        // mostly horizontal move selects and stops the parent from intercepting, so a scrolling
        // parent does not take over the drag.
        for (int x = 0; x < event.getHistorySize(); x++) {
          float newX = event.getHistoricalX(x);
          float newY = event.getHistoricalY(x);
          if (Math.abs(lastY - newY) < Math.abs(lastX - newX)) {
            showSelection(event.getHistoricalX(x), event.getHistoricalY(x));
            view.getParent().requestDisallowInterceptTouchEvent(true);
          }
        }
      }
      if (event.getAction() == MotionEvent.ACTION_UP) {
        // Lets the parent intercept again once the finger lifts.
        view.getParent().requestDisallowInterceptTouchEvent(false);
      }
    }
    // Returning false lets the view's own touch handling run as well.
    return false;
  }

  /**
   * Empty, but registering it in setSelectable makes the view clickable, so onTouchEvent takes
   * ACTION_DOWN and the gesture's later MOVE and UP events still reach onTouch.
   */
  @Override
  public void onClick(View v) {

  }

  public interface OnSelectedListener {
    /**
     * Returns the text shown in the tooltip for the selected raw value.
     */
    String onSelected(Chart chart, long data);
  }
}
