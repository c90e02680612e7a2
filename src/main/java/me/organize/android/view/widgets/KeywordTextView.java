/*
 * Shows a search keyword's title with a clear icon in the right compound-drawable slot. The view
 * registers itself as its own touch listener. Touches on the icon strip are consumed, and on
 * release they are reported to Listener.onClearClick. Other touches go to a listener given through
 * setOnTouchListener, which is stored instead of replacing the internal one.
 */
package me.organize.android.view.widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import me.organize.android.view.adapters.search.SearchKeyword;

public class KeywordTextView extends TextView implements View.OnTouchListener {

    private Drawable clearIcon;
    private SearchKeyword keyword;
    private Listener listener;
    private View.OnTouchListener touchListener;
    private View.OnFocusChangeListener focusChangeListener;

    // Constructors and Initialization

    public KeywordTextView(Context context) {
        super(context);
        init();
    }

    public KeywordTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public KeywordTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private int getDefaultClearIconId() {
        // Look up the platform clear icon, falling back to presence_offline
        int id = getResources().getIdentifier("ic_clear", "drawable", "android");
        if (id == 0) {
            id = android.R.drawable.presence_offline;
        }
        return id;
    }

    private void init() {
        // Index 2 is the right-hand slot, so an icon set there in XML is kept as the clear icon.
        clearIcon = getCompoundDrawables()[2];
        if (clearIcon == null) {
            clearIcon = getResources().getDrawable(getDefaultClearIconId());
        }
        // setCompoundDrawables uses the drawable's existing bounds, so they must be set here or
        // the icon gets empty bounds.
        clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());
        setClearIconVisible(true);
        // Calls super because the overridden setOnTouchListener only stores the listener.
        super.setOnTouchListener(this); // if we use global setOnTouchListener we will lose clear icon listener
    }

    public SearchKeyword getKeyword() {
        return keyword;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // When the icon is hidden, the right slot is null and the hit test is skipped.
        if (getCompoundDrawables()[2] != null) {
            // The hit test uses x only, within a strip of icon width just inside the right
            // padding. Example: width 400, right padding 16 and icon 48 mean any x above 336
            // counts.
            boolean clearTapped = event.getX() > getWidth() - getPaddingRight() - clearIcon.getIntrinsicWidth();
            if (clearTapped) {
                if (event.getAction() == MotionEvent.ACTION_UP && listener != null) {
                    listener.onClearClick(this);
                }
                // Down and move events are consumed too, so a tap on the icon never reaches
                // touchListener.
                return true; // consume every touch on the clear icon
            }
        }

        if (touchListener != null) {
            return touchListener.onTouch(v, event);
        }
        return false;
    }

    protected void setClearIconVisible(boolean visible) {
        setCompoundDrawables(getCompoundDrawables()[0], getCompoundDrawables()[1],
                             visible ? clearIcon : null, getCompoundDrawables()[3]);
    }

    public void setKeyword(SearchKeyword keyword) {
        this.keyword = keyword;
        // The keyword must be non-null because its title is read at once.
        setText(keyword.title);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void setOnFocusChangeListener(View.OnFocusChangeListener focusListener) {
        this.focusChangeListener = focusListener;
        super.setOnFocusChangeListener(focusListener);
    }

    @Override
    public void setOnTouchListener(View.OnTouchListener onTouchListener) {
        // super is not called; this listener runs from onTouch only after the clear-icon check.
        this.touchListener = onTouchListener;
    }

    public interface Listener {
        public void onClearClick(KeywordTextView keywordTextView);
    }
}
