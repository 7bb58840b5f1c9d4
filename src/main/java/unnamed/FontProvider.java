package unnamed;

import android.graphics.Typeface;

import java.util.Arrays;
import java.util.List;

/**
 * The fonts of the text panel: system font families, each typeface looked up by its name.
 */
public class FontProvider {

    public List<String> getFontNames() {
        return Arrays.asList("sans-serif", "serif", "monospace", "sans-serif-condensed", "cursive");
    }

    public Typeface getTypeface(String name) {
        return Typeface.create(name, Typeface.NORMAL);
    }
}
