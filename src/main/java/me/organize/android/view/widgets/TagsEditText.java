/*
 * Edits a list of tags shown as chips. Text typed after the last chip becomes an image span when
 * Done or Enter is pressed, or when addTag is called. getTagStart and getTagEnd find the plain
 * text around the cursor, and createSpan renders it as a chip followed by a space. A text watcher
 * deletes a whole chip when the space after it is deleted, and reports the pending text to the
 * listener after each edit.
 */
package me.organize.android.view.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import me.organize.android.R;
import me.organize.android.utils.Utils;

public class TagsEditText extends EditText implements TextView.OnEditorActionListener {
    /**
     * Gets the pending plain text after each edit. When it is null, nothing is reported.
     */
    private Listener listener;

    public interface Listener {
        void onTagTextChanged(String tag);
    }

    public TagsEditText(Context context) {
        super(context);
        init(context);
    }

    public TagsEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TagsEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Trims the range and, if anything is left, replaces it with a chip. A blank range stays as
     * typed.
     */
    private void commitChip(int start, int end, Editable editable) {
        String text = editable.toString().substring(start, end).trim();

        if (text != null && text.length() > 0 && !text.equals(" ")) {
            CharSequence span = createSpan(text);

            editable.replace(start, end, span);
        }
    }

    /**
     * Inflates the tag layout, measures it with unconstrained specs and lays it out at that size
     * so it has a width and height. It then copies its drawing into a mutable bitmap for the
     * drawable.
     */
    private CharSequence createSpan(String text) {
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        TextView tagTextView = (TextView) layoutInflater.inflate(R.layout.tag_text_view, null);
        tagTextView.setText(text);

        // Render the tag view into a bitmap that is shown as an image span
        int measureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        tagTextView.measure(measureSpec, measureSpec);
        tagTextView.layout(0, 0, tagTextView.getMeasuredWidth(), tagTextView.getMeasuredHeight());

        Bitmap b = Bitmap.createBitmap(tagTextView.getWidth(), tagTextView.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.translate(-tagTextView.getScrollX(), -tagTextView.getScrollY());
        tagTextView.draw(c);
        tagTextView.setDrawingCacheEnabled(true);
        Bitmap cacheBmp = tagTextView.getDrawingCache();
        Bitmap viewBmp = cacheBmp.copy(Bitmap.Config.ARGB_8888, true);
        tagTextView.destroyDrawingCache();

        BitmapDrawable bitmapDrawable = new BitmapDrawable(viewBmp);
        bitmapDrawable.setBounds(0, 0, tagTextView.getWidth(), tagTextView.getHeight());

        // The span covers exactly the tag text, so getTags can read the title back. The space is
        // appended after setSpan, so it stays outside the span and separates this chip from the
        // next.
        SpannableStringBuilder span = new SpannableStringBuilder(text);
        ImageSpan imageSpan = new ImageSpan(bitmapDrawable);
        span.setSpan(imageSpan, 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        span.append(" ");

        return span;
    }

    /**
     * Takes the earliest start of any image span that getSpans reports from position onward, or
     * the text length if there is none. It then backs up over a space at that index.
     */
    private int getTagEnd(int position) {
        Editable text = getText();
        int end = text.length();
        ImageSpan[] spans = text.getSpans(position, text.length(), ImageSpan.class);
        // getSpans lists spans in the order they were added, not by position.
        for (ImageSpan span : spans) {
            end = Math.min(end, text.getSpanStart(span));
        }

        while (end > 0 && end < text.length() && text.charAt(end) == ' ') {
            end--;
        }

        return end;
    }

    /**
     * Takes the latest end of any span before position, or 0, then skips spaces. For a chip on
     * work, then a space and ne, with the cursor at 7: the span ends at 4, the space is skipped
     * and start is 5, so the pending text is ne.
     */
    private int getTagStart(int position) {
        Editable text = getText();
        ImageSpan[] spans = text.getSpans(0, position, ImageSpan.class);
        int start = 0;
        for (ImageSpan span : spans) {
            start = Math.max(start, text.getSpanEnd(span));
        }

        while (start < text.length() && text.charAt(start) == ' ') {
            start++;
        }

        return start;
    }

    private void init(Context context) {
        this.setOnEditorActionListener(this);
        this.addTextChangedListener(new TagsTextWatcher());
    }

    /**
     * Commits the text under the cursor as a chip. It does nothing when start is not before end.
     */
    public void addTag() {
        int position = getSelectionEnd();

        int start = getTagStart(position);
        int end = getTagEnd(position);

        if (start < end) {
            commitChip(start, end, getText());
        }
    }

    /**
     * Replaces the pending text with a chip for tagTitle. When no text is pending, the chip is
     * appended at the end instead.
     */
    public void addTag(String tagTitle) {
        int position = getSelectionEnd();

        int start = getTagStart(position);
        int end = getTagEnd(position);

        if (start < end) {
            getText().replace(start, end, createSpan(tagTitle));
        } else {
            getText().append(createSpan(tagTitle));
        }
    }

    public Listener getListener() {
        return listener;
    }

    /**
     * Collects the trimmed text under every image span and skips empty results.
     */
    public List<String> getTags() {
        List<String> tags = new ArrayList<>();

        Editable text = getText();
        ImageSpan[] allTags = text.getSpans(0, text.length(), ImageSpan.class);
        for (ImageSpan tag : allTags) {
            String tagText = text.subSequence(text.getSpanStart(tag), text.getSpanEnd(tag)).toString().trim();
            if (Utils.notEmpty(tagText)) {
                tags.add(tagText);
            }
        }

        return tags;
    }

    /**
     * Done, or an Enter key press, commits the pending text. Returning true marks the action as
     * handled.
     */
    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        if (actionId == EditorInfo.IME_ACTION_DONE || (keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
            addTag();
            return true;
        }

        return false;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    private class TagsTextWatcher implements TextWatcher {
        /**
         * Set when the coming edit shrinks the text by exactly one character and the first
         * character replaced is a space.
         */
        private boolean spaceDeleted;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            spaceDeleted = (count - after == 1 && s.charAt(start) == ' ');
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Deleting the space after a tag removes the whole tag
            if (before - count == 1 && spaceDeleted) {
                int position = TagsEditText.this.getSelectionStart();

                ImageSpan[] spans = TagsEditText.this.getText().getSpans(0, position, ImageSpan.class);

                // The tag is the one that ended where the deleted space was; the space itself is
                // already gone.
                for (ImageSpan span : spans) {
                    Editable text = TagsEditText.this.getText();
                    int spanStart = text.getSpanStart(span);
                    int spanEnd = text.getSpanEnd(span);

                    // A match deletes the chip text and drops its span. The delete is itself an
                    // edit that runs this watcher again, so the loop stops at the first chip.
                    if (spanEnd == start) {
                        text.delete(spanStart, spanEnd);

                        TagsEditText.this.getText().removeSpan(span);
                        break;
                    }
                }
            }

            // After every edit, reports the text between start and end, which is empty when they
            // are equal. The start parameter is reused here.
            int position = TagsEditText.this.getSelectionEnd();

            start = getTagStart(position);
            int end = getTagEnd(position);

            if (start <= end) {
                String text = TagsEditText.this.getText().subSequence(start, end).toString();

                if (TagsEditText.this.listener != null) {
                    TagsEditText.this.listener.onTagTextChanged(text);
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }
}
