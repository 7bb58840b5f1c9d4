package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.TypedValue;

/**
 * A sticker of text (one or more lines) drawn with its typeface, colour, alpha and shadow over a
 * background drawable stretched to the text's box. resizeText fits the box to the text.
 */
public class TextSticker extends Sticker {

    private final TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final float padding;
    private String text = "";
    private int textColor = Color.BLACK;
    private int alpha = 255;
    private Drawable drawable;
    private int width;
    private int height;

    public TextSticker(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 24,
                context.getResources().getDisplayMetrics()));
        padding = 8 * density;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Typeface getTypeface() {
        return paint.getTypeface();
    }

    public void setTypeface(Typeface typeface) {
        paint.setTypeface(typeface);
        resizeText();
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int color) {
        textColor = color;
    }

    public int getAlpha() {
        return alpha;
    }

    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    /** The background, stretched to the text box. */
    public void setDrawable(Drawable drawable) {
        this.drawable = drawable;
    }

    public void setShadowLayer(float radius, float dx, float dy, int color) {
        paint.setShadowLayer(radius, dx, dy, color);
    }

    /** Fits the box to the text: the widest line and all lines, plus padding on each side. */
    public void resizeText() {
        String[] lines = text.split("\n", -1);
        float textWidth = 0;
        for (String line : lines) {
            textWidth = Math.max(textWidth, paint.measureText(line));
        }
        width = Math.round(textWidth + 2 * padding);
        height = Math.round(lines.length * paint.getFontSpacing() + 2 * padding);
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    protected void drawContent(Canvas canvas) {
        if (drawable != null) {
            drawable.setBounds(0, 0, width, height);
            drawable.draw(canvas);
        }
        paint.setColor(textColor);
        paint.setAlpha(alpha);
        float y = padding - paint.ascent();
        for (String line : text.split("\n", -1)) {
            canvas.drawText(line, padding, y, paint);
            y += paint.getFontSpacing();
        }
    }
}
