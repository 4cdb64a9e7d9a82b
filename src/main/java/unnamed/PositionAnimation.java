/*
 * Animates a view's layout size by writing interpolated width and height into its LayoutParams on
 * each frame and requesting a new layout. The setters return this so they can be chained, and any
 * size left unset stays 0.
 */
package unnamed;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Resizes a view's layout from one width and height to another.
 */
public class PositionAnimation extends Animation {
    private final View view;
    private int fromWidth, toWidth, fromHeight, toHeight;

    public PositionAnimation(View view) {
        this.view = view;
        // 600 ms unless setDuration is called again afterwards.
        setDuration(600);
    }

    public PositionAnimation setFromWidth(int fromWidth) {
        this.fromWidth = fromWidth;
        return this;
    }

    public PositionAnimation setToWidth(int toWidth) {
        this.toWidth = toWidth;
        return this;
    }

    public PositionAnimation setFromHeight(int fromHeight) {
        this.fromHeight = fromHeight;
        return this;
    }

    public PositionAnimation setToHeight(int toHeight) {
        this.toHeight = toHeight;
        return this;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // Linear between the two ends and rounded: from 100 to 300 at 0.25 gives 150.
        params.width = Math.round(fromWidth + (toWidth - fromWidth) * interpolatedTime);
        params.height = Math.round(fromHeight + (toHeight - fromHeight) * interpolatedTime);
        view.requestLayout();
    }
}
