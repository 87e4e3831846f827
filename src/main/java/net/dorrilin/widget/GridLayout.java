/*
 * Places the visible children in a fixed grid, filling left to right and then down. The column and
 * row counts come from XML attributes and default to 3 each. onMeasure derives one cell size and
 * one gap size from the full available area and stores them in fields. onLayout then reads those
 * fields, so it depends on a measure pass having run first.
 */
package net.dorrilin.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.security.InvalidParameterException;

import net.dorrilin.ardsleyschools.R;

/**
 * Lays out any number of {@link View} objects in a grid layout,
 * spacing them evenly vertically and horizontally.
 */
public class GridLayout extends ViewGroup {

    /**
     * Cell size and gap size, written by onMeasure and read by onLayout.
     */
    private int mChildMaxWidth, mChildMaxHeight;
    private int mChildHSpacing, mChildVSpacing;
    int columns, rows;

    public GridLayout(Context context) {
        this(context, null);
    }

    public GridLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GridLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.GridLayout);
        columns = a.getInt(R.styleable.GridLayout_columns, 3);
        rows = a.getInt(R.styleable.GridLayout_rows, 3);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        // The grid takes the full spec sizes as its own size, whatever the spec mode.
        setMeasuredDimension(w, h);

        // Assess every child in this layout to determine the maximum child size
        int numChildren = this.getChildCount();
        int maxChildWidth = 0;
        int maxChildHeight = 0;
        // AT_MOST lets each child report its natural size, up to the whole grid.
        int childWidthSpec = MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST);
        int childHeightSpec = MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST);
        for (int i = 0; i < numChildren; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != View.GONE) {
                measureChild(child, childWidthSpec, childHeightSpec);

                maxChildHeight = Math.max(maxChildHeight, child.getMeasuredHeight());
                maxChildWidth = Math.max(maxChildWidth, child.getMeasuredWidth());
            }
        }

        // Cap the child size at the space available per row and column
        mChildMaxHeight = (maxChildHeight > (h / (rows))) ? h / (rows) : maxChildHeight;
        mChildMaxWidth = (maxChildWidth > (w / (columns))) ? w / (columns)
                : (int) Math.ceil(w / (columns + 1.0));

        // The leftover height is split into rows+1 equal gaps: (900-3*250)/4 = 37.
        mChildVSpacing = ((h - (mChildMaxHeight * rows)) / (rows + 1));

        mChildHSpacing = (w - (mChildMaxWidth * columns)) / (columns + 1);

        childHeightSpec = MeasureSpec.makeMeasureSpec(mChildMaxHeight, MeasureSpec.EXACTLY);
        childWidthSpec = MeasureSpec.makeMeasureSpec(mChildMaxWidth, MeasureSpec.EXACTLY);
        // Measures every child at exactly the cell size, including GONE children.
        measureChildren(childWidthSpec, childHeightSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        //add children in rows
        int numChildren = this.getChildCount();

        for (int i = 0, j = 0; i < numChildren; i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() != View.GONE) {
                // j counts only visible children, so gone children leave no hole; with 3 columns,
                // the fifth visible child (j=4) lands in row 1, column 1.
                int row = j / columns;
                int column = j % columns;

                // Each cell is preceded by one more gap than its index: column 1 with cell 250 and
                // gap 62 starts at 250+124=374.
                int left = ( mChildMaxWidth * column ) + (mChildHSpacing * (column + 1) );
                int top = ( mChildMaxHeight * row ) + (mChildVSpacing * (row +1 ));

                child.layout(left,top,
                        left + child.getMeasuredWidth(),
                        top + child.getMeasuredHeight());

                j++;
            }
        } // for
    } // layout

    /**
     * The new count takes effect at the next measure pass; this setter does not request one.
     */
    public void setColumns(int columns) {
        if (columns < 1) {
            throw new InvalidParameterException("Columns must be greater than 0.");
        }
        this.columns = columns;
    }

    public void setRows(int rows) {
        if (rows < 1) {
            throw new InvalidParameterException("Rows must be greater than 0.");
        }
        this.rows = rows;
    }

}
