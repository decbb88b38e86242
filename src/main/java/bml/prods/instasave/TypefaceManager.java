/*
 * Loads font.ttf from the app assets once and applies it to text views, either to a single view or
 * by walking a view tree recursively. If loading throws, the typeface stays null and both
 * setTypeface methods do nothing.
 */
package bml.prods.instasave;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Manages fonts
 */
public class TypefaceManager {

    private Typeface typeface;
    public TypefaceManager(Context context){
        try {
            typeface = Typeface.createFromAsset(context.getAssets(), "font.ttf");
        } catch (Throwable ignore) {
            typeface = null;
        }
    }


    /**
     * Nested ViewGroups are searched depth-first; a ViewGroup that is also a TextView is treated
     * only as a group.
     */
    public void setTypeface(ViewGroup parent){
        if (typeface != null) {
            for (int i = 0; i < parent.getChildCount(); ++i) {
                View c = parent.getChildAt(i);

                if (c instanceof ViewGroup) {
                    setTypeface((ViewGroup) c);
                } else if (c instanceof TextView) {
                    setTypeface((TextView)c);
                }
            }
        }
    }


    public void setTypeface(TextView text) {
        if (typeface != null) {
            text.setTypeface(typeface);
            // The subpixel flag is OR-ed in so that existing paint flags are kept.
            text.setPaintFlags(text.getPaintFlags() |
                    Paint.SUBPIXEL_TEXT_FLAG);
        }
    }
}
