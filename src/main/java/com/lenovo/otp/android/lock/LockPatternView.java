/*
 * Records a touch drawn across a 3x3 dot grid. onTouchEvent starts a pattern on down, extends it
 * on move through addHit and hit, and reports it to OnPatternListener on up. onDraw renders the
 * shared pattern list plus the live finger position. The caller colours the result with
 * setDisplayMode. The next touch-down, or clearPattern, resets the mode to Correct.
 */
package com.lenovo.otp.android.lock;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A 3x3 grid of dots; the user draws a pattern by touching and moving through them.
 */
public class LockPatternView extends View {

    public interface OnPatternListener {
        void onPatternStart();

        void onPatternCleared();

        void onPatternCellAdded(List<Cell> pattern);

        void onPatternDetected(List<Cell> pattern);
    }

    public enum DisplayMode {
        Correct, Wrong
    }

    /**
     * Cells compare by value, so the fresh instances from Cell.of work with pattern.contains.
     * hashCode gives the same 0 to 8 index that patternToString writes.
     */
    public static final class Cell {
        final int row;
        final int column;

        private Cell(int row, int column) {
            this.row = row;
            this.column = column;
        }

        public static Cell of(int row, int column) {
            return new Cell(row, column);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Cell && ((Cell) o).row == row && ((Cell) o).column == column;
        }

        @Override
        public int hashCode() {
            return row * 3 + column;
        }

        @Override
        public String toString() {
            return "(" + row + "," + column + ")";
        }
    }

    /**
     * Holds the cells in the order they were touched. A cell appears at most once, because hit
     * refuses cells already in the list.
     */
    private final List<Cell> pattern = new ArrayList<>();
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnPatternListener listener;
    private DisplayMode displayMode = DisplayMode.Correct;
    private boolean inputEnabled = true;
    /**
     * True only between a touch-down and its up or cancel. Moves and the trailing line to the
     * finger depend on it.
     */
    private boolean drawing;
    private float touchX;
    private float touchY;

    public LockPatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
    }

    /**
     * The cells as digits 0 to 8, row by row: the top row is 0, 1, 2.
     */
    public static String patternToString(List<Cell> pattern) {
        // A null pattern gives "", the same as an empty one. Example: (0,0), (1,1), (2,2) gives
        // "048".
        if (pattern == null) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        for (Cell cell : pattern) {
            out.append(cell.row * 3 + cell.column);
        }
        return out.toString();
    }

    public void setOnPatternListener(OnPatternListener listener) {
        this.listener = listener;
    }

    public void setDisplayMode(DisplayMode displayMode) {
        this.displayMode = displayMode;
        invalidate();
    }

    public void clearPattern() {
        pattern.clear();
        displayMode = DisplayMode.Correct;
        drawing = false;
        invalidate();
    }

    public void enableInput() {
        inputEnabled = true;
    }

    private float cellSize() {
        // The grid is the largest square that fits, centred in the view. Example: 300 by 450 gives
        // 100-pixel cells, with the first dot centre at (50, 125).
        return Math.min(getWidth(), getHeight()) / 3f;
    }

    private float centerX(int column) {
        return (getWidth() - cellSize() * 3) / 2 + cellSize() * (column + 0.5f);
    }

    private float centerY(int row) {
        return (getHeight() - cellSize() * 3) / 2 + cellSize() * (row + 0.5f);
    }

    private Cell hit(float x, float y) {
        // A touch counts within a third of a cell from a dot centre (33 pixels for 100-pixel
        // cells). The first dot in range decides the result: it gives null if that dot is already
        // used.
        float radius = cellSize() / 3;
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                if (Math.hypot(x - centerX(column), y - centerY(row)) <= radius) {
                    Cell cell = Cell.of(row, column);
                    return pattern.contains(cell) ? null : cell;
                }
            }
        }
        return null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When input is off or the view is disabled, returning false leaves the touch unconsumed.
        if (!inputEnabled || !isEnabled()) {
            return false;
        }
        touchX = event.getX();
        touchY = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // clearPattern also puts displayMode back to Correct, so a new attempt never
                // starts shown as Wrong.
                clearPattern();
                drawing = true;
                if (listener != null) {
                    listener.onPatternStart();
                }
                addHit();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (drawing) {
                    addHit();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (!drawing) {
                    return true;
                }
                drawing = false;
                invalidate();
                if (listener != null) {
                    if (pattern.isEmpty()) {
                        listener.onPatternCleared();
                    } else {
                        // The listener gets an unmodifiable copy, so a later clearPattern does not
                        // empty the list it received.
                        listener.onPatternDetected(Collections.unmodifiableList(new ArrayList<>(pattern)));
                    }
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture discards everything drawn so far and reports it as cleared
                // rather than detected.
                clearPattern();
                if (listener != null) {
                    listener.onPatternCleared();
                }
                return true;
            default:
                return false;
        }
    }

    private void addHit() {
        Cell cell = hit(touchX, touchY);
        if (cell != null) {
            pattern.add(cell);
            if (listener != null) {
                // A fresh copy goes out on each added cell, so the listener can keep it while the
                // pattern grows.
                listener.onPatternCellAdded(new ArrayList<>(pattern));
            }
        }
        // Invalidating on every call, even without a new cell, keeps the trailing line following
        // the finger.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int color = displayMode == DisplayMode.Wrong ? Color.rgb(0xD3, 0x2F, 0x2F) : Color.rgb(0x15, 0x65, 0xC0);
        float size = cellSize();
        linePaint.setColor(color);
        linePaint.setStrokeWidth(size / 12);
        // The path joins dot centres in touch order. While drawing, it extends to the current
        // finger position.
        Path path = new Path();
        for (int i = 0; i < pattern.size(); i++) {
            Cell cell = pattern.get(i);
            if (i == 0) {
                path.moveTo(centerX(cell.column), centerY(cell.row));
            } else {
                path.lineTo(centerX(cell.column), centerY(cell.row));
            }
        }
        if (drawing && !pattern.isEmpty()) {
            path.lineTo(touchX, touchY);
        }
        canvas.drawPath(path, linePaint);
        // The dots are drawn after the path so they sit on top of the lines. Used dots take the
        // mode colour and a radius of a sixth of a cell; the rest are grey at a tenth.
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                boolean selected = pattern.contains(Cell.of(row, column));
                dotPaint.setColor(selected ? color : Color.GRAY);
                canvas.drawCircle(centerX(column), centerY(row), selected ? size / 6 : size / 10, dotPaint);
            }
        }
    }
}
