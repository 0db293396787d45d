/*
 * A TextView that widens the gaps between letters: it keeps the raw text, puts a non-breaking
 * space after every character but the last, and scales each inserted space horizontally by
 * (spacing + 1) / 10. Every setText and setSpacing call rebuilds the shown text from the kept raw
 * text, and the result reaches TextView through setSpannableText, which calls the TextView setter
 * directly so the override is not re-entered. getLetterText returns the raw text, getText the
 * spaced one.
 */
package com.cydelor.common.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ScaleXSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import com.cydelor.common.ui.R;

public class LetterSpacingTextView extends TextView {
    // No initialisers: they would run after TextView's constructor has set the text through setText.
    private float letterSpacing;
    private CharSequence letterText;

    public LetterSpacingTextView(Context context) {
        this(context, null);
    }

    public LetterSpacingTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LetterSpacingTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // TextView's constructor has already called setText, so letterText holds android:text
        // here; setSpacing then rebuilds with the read spacing, 0 by default.
        if (attrs != null) {
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.LetterSpacingTextView);
            // Without app:letterText, the android:text set above is kept.
            if (ta.hasValue(R.styleable.LetterSpacingTextView_letterText)) {
                letterText = ta.getString(R.styleable.LetterSpacingTextView_letterText);
            }
            float spacing = ta.getFloat(R.styleable.LetterSpacingTextView_textSpacing, 0f);
            setSpacing(spacing);
            ta.recycle();
        }
    }

    //在此处统一拼接空格，拼接后字符串“A B”
    private void applyLetterSpacing() {
        if (letterText == null) {
            // A null text clears the view, as TextView.setText(null) does.
            setSpannableText(new SpannableString(""), BufferType.SPANNABLE);
            return;
        }
        // "ABC" becomes A, space, B, space, C: characters at even indices, spaces at odd ones,
        // which the i += 2 loop relies on.
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < letterText.length(); i++) {
            builder.append(letterText.charAt(i));
            if (i + 1 < letterText.length()) {
                builder.append("\u00A0");
            }
        }
        SpannableString finalText = new SpannableString(builder.toString());
        if (builder.toString().length() > 1) {
            for (int i = 1; i < builder.toString().length(); i += 2) {
                // Spacing 0 scales each space to 0.1 of its width, 1.2 to 0.22, and 9 keeps it
                // full.
                finalText.setSpan(new ScaleXSpan((letterSpacing + 1) / 10), i, i + 1,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        //为android：text赋值
        setSpannableText(finalText, BufferType.SPANNABLE);
    }

    protected void setSpannableText(SpannableString spannableString, BufferType bufferType) {
        // Always uses SPANNABLE; calling super here instead of setText avoids the override spacing
        // the text a second time.
        super.setText(spannableString, BufferType.SPANNABLE);
    }

    public CharSequence getLetterText() {
        return letterText;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    public void setSpacing(float letterSpacing) {
        this.letterSpacing = letterSpacing;
        // Rebuilds from the raw text, so repeated calls do not stack spaces.
        applyLetterSpacing();
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // The unspaced text is kept for later setSpacing calls; type is not used.
        this.letterText = text;
        applyLetterSpacing();
    }
}
