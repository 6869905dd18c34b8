package co.jalrizo.corelib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Image view that draws its image in a circle. With useBlf set, a ring in blfColor (the busy-lamp
 * state of a favourite) is drawn around it. Both fields are read at draw time.
 */
public class RoundedImageView extends ImageView {

    public boolean useBlf = false;
    public int blfColor;

    private Path mClip = new Path();
    private Paint mRing = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RoundedImageView(Context context) {
        super(context);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.min(cx, cy);
        // The ring takes the outer sixteenth of the width, and the image shrinks inside it.
        float ring = useBlf ? radius / 8f : 0;

        mClip.reset();
        mClip.addCircle(cx, cy, radius - ring, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(mClip);
        super.onDraw(canvas);
        canvas.restore();

        if (useBlf) {
            mRing.setStyle(Paint.Style.STROKE);
            mRing.setStrokeWidth(ring);
            mRing.setColor(blfColor);
            canvas.drawCircle(cx, cy, radius - ring / 2f, mRing);
        }
    }
}
