/*
 * Draws a TextView's text justified when the two-argument setText turned justify on, reusing the
 * line breaks of the Layout that TextView already built. For each line that does not end a
 * paragraph, onDraw measures its words and spreads the leftover width evenly over the gaps between
 * them. Every other line, and the whole view when justify is off or no layout exists yet, is drawn
 * the normal way.
 */
package it.telvelia.promox.customer.custom.view;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView that can draw its text fully justified: every line but the last of a paragraph is
 * stretched to the full width by widening the gaps between its words.
 */
public class TextViewEx extends TextView {

    private boolean justify = false;

    public TextViewEx(Context context) {
        super(context);
    }

    public TextViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextViewEx(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setText(String text, boolean justify) {
        this.justify = justify;
        setText(text);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Layout layout = getLayout();
        // getLayout is null before the first measure, so super draws until a layout exists.
        if (!justify || layout == null) {
            super.onDraw(canvas);
            return;
        }
        TextPaint paint = getPaint();
        // Text is drawn straight onto the canvas, so the paint has to be given the current colour
        // and state by hand.
        paint.setColor(getCurrentTextColor());
        paint.drawableState = getDrawableState();

        CharSequence text = getText();
        float left = getTotalPaddingLeft();
        float width = getWidth() - left - getTotalPaddingRight();
        for (int i = 0; i < layout.getLineCount(); i++) {
            String line = text.subSequence(layout.getLineStart(i), layout.getLineEnd(i)).toString();
            float y = getTotalPaddingTop() + layout.getLineBaseline(i);
            // The last line of a paragraph keeps its normal spacing.
            boolean paragraphEnd = i == layout.getLineCount() - 1 || line.endsWith("\n");
            String[] words = line.trim().split("\\s+");
            // A one-word line has no gap to widen, and dividing by words.length - 1 would divide
            // by zero.
            if (paragraphEnd || words.length < 2) {
                canvas.drawText(line.trim(), left, y, paint);
                continue;
            }
            float wordsWidth = 0;
            for (String word : words) {
                wordsWidth += paint.measureText(word);
            }
            // Example: width 300 and words measuring 240 in total over 4 words give 3 gaps of 20
            // each.
            float gap = (width - wordsWidth) / (words.length - 1);
            float x = left;
            for (String word : words) {
                canvas.drawText(word, x, y, paint);
                x += paint.measureText(word) + gap;
            }
        }
    }
}
