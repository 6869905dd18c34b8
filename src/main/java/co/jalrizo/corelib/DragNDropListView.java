package co.jalrizo.corelib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * ListView whose rows can be reordered by dragging. A touch that starts in the right quarter of a
 * row (where the row's grab handle sits) drags a floating copy of the row; lifting the finger
 * over another row reports onDrop(from, to). Touches elsewhere, and touches a row's check box
 * takes, reach the rows and the list as usual.
 */
public class DragNDropListView extends ListView {

    boolean mDragMode;
    int mStartPosition = INVALID_POSITION;
    int mDragPointOffset;
    int mDragY;
    View mDragItem;
    Bitmap mDragBitmap;

    DropListener mDropListener;
    RemoveListener mRemoveListener;
    DragListener mDragListener;

    public DragNDropListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDropListener(DropListener l) {
        mDropListener = l;
    }

    /**
     * Kept for the caller; no gesture of this list removes a row.
     */
    public void setRemoveListener(RemoveListener l) {
        mRemoveListener = l;
    }

    public void setDragListener(DragListener l) {
        mDragListener = l;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        final int action = ev.getAction();
        final int x = (int) ev.getX();
        final int y = (int) ev.getY();

        // Integer math: a width of 1080 gives 810, so only a down right of x=810 can start a drag.
        if (action == MotionEvent.ACTION_DOWN && x > getWidth() * 3 / 4) {
            mStartPosition = pointToPosition(x, y);
            // A down on empty space gives INVALID_POSITION and no drag.
            mDragMode = mStartPosition != INVALID_POSITION;
        }
        // The mode lasts for the whole gesture, so the moves and the lift bypass the list's own
        // scrolling and clicks.
        if (!mDragMode)
            return super.onTouchEvent(ev);

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // getChildAt counts visible children only: first visible 10 and touched 12 gives
                // child 2.
                startDrag(getChildAt(mStartPosition - getFirstVisiblePosition()), y);
                break;
            case MotionEvent.ACTION_MOVE:
                mDragY = y;
                if (mDragListener != null)
                    mDragListener.onDrag(x, y, this);
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            // Any other action also ends the drag.
            default:
                mDragMode = false;
                // Read before stopDrag clears the drag state.
                int endPosition = pointToPosition(x, y);
                stopDrag();
                // Only a lift over a row drops. A cancel, or a lift off the rows, just ends the
                // drag. from and to may be equal.
                if (mDropListener != null && action == MotionEvent.ACTION_UP && endPosition != INVALID_POSITION)
                    mDropListener.onDrop(mStartPosition, endPosition);
                break;
        }
        return true;
    }

    private void startDrag(View item, int y) {
        mDragItem = item;
        // Keeps the grabbed point under the finger: row top 200 and touch at 230 gives an offset
        // of 30.
        mDragPointOffset = y - item.getTop();
        mDragY = y;
        // The copy is taken before the listener restyles or hides the row.
        mDragBitmap = Bitmap.createBitmap(Math.max(1, item.getWidth()), Math.max(1, item.getHeight()), Bitmap.Config.ARGB_8888);
        item.draw(new Canvas(mDragBitmap));
        if (mDragListener != null)
            mDragListener.onStartDrag(item);
        invalidate();
    }

    private void stopDrag() {
        if (mDragItem != null && mDragListener != null)
            mDragListener.onStopDrag(mDragItem);
        mDragItem = null;
        // Clearing the bitmap stops dispatchDraw from drawing the copy.
        mDragBitmap = null;
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mDragBitmap != null)
            canvas.drawBitmap(mDragBitmap, 0, mDragY - mDragPointOffset, null);
    }
}
