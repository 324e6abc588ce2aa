/*
 * Loads the regular and bold Manrope typefaces once per process, using double-checked locking on
 * the class lock. If a font resource cannot be loaded, it falls back to the system sans-serif face
 * in the matching style.
 */
package id.dalrevia.guru;

import android.content.Context;
import android.graphics.Typeface;

import androidx.core.content.res.ResourcesCompat;

final class DalreviaTypography {
    private static Typeface regular;
    private static Typeface bold;

    private DalreviaTypography() {}

    static Typeface regular(Context context) {
        if (regular == null) {
            synchronized (DalreviaTypography.class) {
                if (regular == null) {
                    // Uses the application context because the result is kept in a static field
                    // for the life of the process.
                    regular = ResourcesCompat.getFont(context.getApplicationContext(), R.font.manrope_regular);
                    if (regular == null) regular = Typeface.create("sans-serif", Typeface.NORMAL);
                }
            }
        }
        return regular;
    }

    static Typeface bold(Context context) {
        if (bold == null) {
            synchronized (DalreviaTypography.class) {
                if (bold == null) {
                    bold = ResourcesCompat.getFont(context.getApplicationContext(), R.font.manrope_bold);
                    if (bold == null) bold = Typeface.create("sans-serif", Typeface.BOLD);
                }
            }
        }
        return bold;
    }
}
