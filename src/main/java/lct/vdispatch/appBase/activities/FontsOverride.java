package lct.vdispatch.appBase.activities;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.lang.reflect.Field;

/**
 * Replaces one of Typeface's static system faces (e.g. "MONOSPACE") with a font from the assets.
 */
public final class FontsOverride {

    /**
     * The field name must be a static Typeface field. Any failure (missing asset, missing or final
     * field) is logged and leaves the face as it was.
     */
    public static void setDefaultFont(Context context, String staticTypefaceFieldName, String fontAssetName) {
        try {
            Typeface regular = Typeface.createFromAsset(context.getAssets(), fontAssetName);
            Field field = Typeface.class.getDeclaredField(staticTypefaceFieldName);
            field.setAccessible(true);
            // Null target because the field is static.
            field.set(null, regular);
        } catch (Exception e) {
            // a platform whose face is final keeps its own
            Log.w("FontsOverride", "setDefaultFont " + staticTypefaceFieldName, e);
        }
    }
}
