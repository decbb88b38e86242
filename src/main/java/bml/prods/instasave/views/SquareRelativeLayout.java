/*
 * Relative layout made square by measuring with the width spec for both dimensions.
 */
package bml.prods.instasave.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class SquareRelativeLayout extends RelativeLayout {

    public SquareRelativeLayout(Context context) {
        super(context);
    }

    public SquareRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Replaces the height spec with the width spec, so children are measured inside a square
        // whose side follows the width.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
