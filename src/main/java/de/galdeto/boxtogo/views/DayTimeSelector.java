/*
 * Draws a grid of on/off cells from a list of columns and edits it by touch. onDraw and
 * onTouchEvent share one geometry: columns of equal width, and rows each one (rows + 1)th of the
 * height, shifted down half a row so that half a row stays empty above and below the grid.
 * onTouchEvent records the cell under each press and release inside the grid, and a plain tap
 * toggles the released cell. The long-click handler instead fills a rectangle and sets
 * downClicked, so the release that ends the long press does not toggle again.
 */
package de.galdeto.boxtogo.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.utils.Log;

import java.util.List;

/**
 * Grid of boolean cells. A tap toggles a cell. A long click copies the value of the last released cell
 * to all cells in the rectangle between the last pressed and the last released cell.
 */
public class DayTimeSelector extends View {

	private Paint paint = new Paint();
	/**
	 * The outer list holds columns (x), each inner list the cells of one column (y); true cells
	 * are drawn in activatedColor.
	 */
	private List<List<Boolean>> data;
	private int activatedColor = Color.GREEN;
	private int deactivatedColor = Color.RED;

	/**
	 * These are the cells of the latest press and release inside the grid; touches outside leave
	 * them unchanged, and they start at cell 0,0.
	 */
	private int lastActionUpPositionX = 0;
	private int lastActionUpPositionY = 0;
	private int lastActionDownPositionX = 0;
	private int lastActionDownPositionY = 0;
	/**
	 * A long click sets this, and every press and every release inside the grid clears it, so it
	 * marks the current gesture as already handled.
	 */
	private boolean downClicked = false;

	/**
	 * Only the attribute constructor below installs the long-click handler, so a view built here
	 * just toggles cells on tap.
	 */
	public DayTimeSelector(final Context context) {
		super(context);
	}

	public DayTimeSelector(final Context context, final AttributeSet attrs) {
		super(context, attrs);

		TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.DayTimeSelector);
		activatedColor = a.getColor(R.styleable.DayTimeSelector_activated_color, activatedColor);
		deactivatedColor = a.getColor(R.styleable.DayTimeSelector_deactivated_color, deactivatedColor);
		a.recycle();
		Log.d("DayTimeSelector.Constructor: activatedColor = " + activatedColor + ", deactivatedColor = " + deactivatedColor);

		// A long click fires while the finger is still down, so the release cell is the one from
		// the earlier gesture and the press cell is the current one. Their rectangle, with bounds
		// sorted per axis, takes the released cell's value. Example: release at 1,2, then a long
		// press at 3,0 fills columns 1 to 3, rows 0 to 2.
		setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(final View v) {
				Log.d("DayTimeSelector.Constructor.onLongClick: " + lastActionUpPositionX + ", " + lastActionUpPositionY + ", " + lastActionDownPositionX + ", " + lastActionDownPositionY);
				int x1, x2;
				if(lastActionUpPositionX < lastActionDownPositionX) {
					x1 = lastActionUpPositionX;
					x2 = lastActionDownPositionX;
				} else {
					x1 = lastActionDownPositionX;
					x2 = lastActionUpPositionX;
				}
				int y1, y2;
				if(lastActionUpPositionY < lastActionDownPositionY) {
					y1 = lastActionUpPositionY;
					y2 = lastActionDownPositionY;
				} else {
					y1 = lastActionDownPositionY;
					y2 = lastActionUpPositionY;
				}

				Log.d("DayTimeSelector.Constructor.onLongClick: " + x1 + ", " + y1 + ", " + x2 + ", " + y2);

				if(lastActionUpPositionX >= 0 && lastActionUpPositionX < data.size()) {
					if(lastActionUpPositionY >= 0 && lastActionUpPositionY < data.get(lastActionUpPositionX).size()) {
						Boolean value1 = data.get(lastActionUpPositionX).get(lastActionUpPositionY);
						Log.d("DayTimeSelector.Constructor.onLongClick: value1 = " + value1.booleanValue());
						for(int x = x1; x <= x2; x++) {
							for(int y = y1; y <= y2; y++) {
								data.get(x).set(y, value1);
							}
						}

						invalidate();
					}
				}

				downClicked = true;

				return true;
			}
		});
	}

	/**
	 * The lists are kept as given, so touches change the caller's lists in place and those lists
	 * must allow set; getData returns the same lists.
	 */
	public void setData(final List<List<Boolean>> data) {
		this.data = data;
	}

	public List<List<Boolean>> getData() {
		return data;
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		float viewWidth = getWidth();
		float viewHeight = getHeight();

		RectF rectF = new RectF(0, 0, viewWidth, viewHeight);

		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.TRANSPARENT);
		canvas.drawRect(rectF, paint);

		if(data == null || data.isEmpty()) {
			return;
		}

		for(int x = 0; x < data.size(); x++) {
			List<Boolean> yList = data.get(x);

			for(int y = 0; y < yList.size(); y++) {
				Boolean value = yList.get(y);

				paint.setColor(value ? activatedColor : deactivatedColor);

				// Example: a width of 800 with 8 columns gives 100 per column, and column 1 is
				// drawn from 105 to 195 after the 5% margins.
				float width = viewWidth / data.size();
				float xStart = x * width;
				float xEnd = (x + 1) * width;

				float margin = width * 0.05f;

				xStart += margin;
				xEnd -= margin;

				// Example: a height of 900 with 8 rows gives 100 per row; row 0 starts half a row
				// down and is drawn from 55 to 145.
				float height = viewHeight / (yList.size() + 1f);
				float yStart = y * height + height / 2f;
				float yEnd = (y + 1) * height + height / 2f;

				margin = height * 0.05f;

				yStart += margin;
				yEnd -= margin;

				canvas.drawRect(xStart, yStart, xEnd, yEnd, paint);
			}
		}
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		// Without cells there is nothing to map a touch to, but the base touch handling still
		// runs.
		if(data == null || data.size() <= 0 || data.get(0).size() <= 0) {
			return super.onTouchEvent(event);
		}

		// Row height comes from the first column, so every column is mapped as if it had that
		// length.
		float height = Float.valueOf(getHeight()).floatValue() / (data.get(0).size() + 1);

		int x = (int) ((event.getX() / getWidth()) * data.size());
		// This undoes the half-row shift of onDraw. With a height of 900 and 8 rows, a touch at
		// 160 gives (110 / 900) * 9 = 1.1, which is row 1; touches in the top gap give negative
		// rows and are ignored below.
		int y = (int) Math.floor(((event.getY() - height / 2f) / getHeight()) * (data.get(0).size() + 1));

		if(event.getAction() == MotionEvent.ACTION_DOWN) {
			downClicked = false;
		}

		if(x >= 0 && x < data.size()) {
			if(y >= 0 && y < data.get(x).size()) {
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					lastActionDownPositionX = x;
					lastActionDownPositionY = y;
					Log.d("DayTimeSelector: onTouchEvent.ACTION_DOWN: x = " + x + ", y = " + y);
				}
				if(event.getAction() == MotionEvent.ACTION_UP) {
					lastActionUpPositionX = x;
					lastActionUpPositionY = y;
					Log.d("DayTimeSelector: onTouchEvent.ACTION_UP: x = " + x + ", y = " + y);
					// A release that ends a long press was already handled by the long click, so
					// only plain taps toggle.
					if(!downClicked) {
						data.get(x).set(y, !data.get(x).get(y));
						invalidate();
					}
					downClicked = false;
				}
			}
		}

		// Passing every event on to View lets it detect the long press that triggers the handler
		// above.
		return super.onTouchEvent(event);
	}

}
