/*
 * Rebuilds a circular clip path from the view's current size on every draw, then lets ImageView
 * paint the image inside that clip.
 */
package ua.fenromex.taxi.Common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that draws its image clipped to the largest circle centred in the view.
 */
public class RoundedImageView extends ImageView {

    /**
     * Kept as a field and reset on each draw, so a size change never leaves an old circle in the
     * path.
     */
    private Path clipPath = new Path();

    public RoundedImageView(Context context) {
        super(context);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundedImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        clipPath.reset();
        // The radius is half the shorter side: a 200x120 view gets centre (100,60) and radius 60.
        clipPath.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
    }
}
