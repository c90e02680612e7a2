package me.organize.android.view.widgets;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import me.organize.android.R;
import me.organize.android.model.dao.Tag;
import me.organize.android.utils.Utils;
import me.organize.android.view.adapters.search.SearchKeyword;

/**
 * Flow layout whose children are, in order, the search button, one chip per visible keyword, then
 * the edit text. onMeasure and onLayout place them in child order and wrap to a new row when one
 * does not fit.
 */
public class SearchCriteriaView extends RelativeLayout implements TextWatcher, KeywordTextView.Listener {
    private List<SearchKeyword> keywords = new ArrayList<>();
    private EditText searchEditText;
    private ImageButton searchButton;
    private int imeAction;
    private boolean isSearch;

    private WeakReference<Listener> listenerWeakReference;

    public interface Listener {
        void onSearchCriteriaChanged(SearchCriteriaView searchCriteriaView, List<SearchKeyword> keywords, String searchText);
        void onAction(SearchCriteriaView searchCriteriaView, List<SearchKeyword> keywords, String searchText);
    }

    public SearchCriteriaView(Context context) {
        super(context);
        initView();
    }

    public SearchCriteriaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public SearchCriteriaView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The button is added first so it stays at index 0, ahead of every keyword chip.
        searchButton = (ImageButton) inflater.inflate(R.layout.search_criteria_image_button, this, false);
        addView(searchButton);

        searchEditText = (EditText) inflater.inflate(R.layout.search_criteria_edit_text, this, false);
        addView(searchEditText);

        searchEditText.addTextChangedListener(this);
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent keyEvent) {
                // Only the action set through setImeAction is handled here. Any other action falls
                // through to the default editor behaviour.
                if (actionId == imeAction) {
                    onActionButtonClick();
                    return true;
                }

                return false;
            }
        });
        searchEditText.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // After a search action, the first touch on the field reports the current criteria
                // once. Returning false lets the EditText still handle the touch for focus and
                // cursor.
                if (isSearch) {
                    isSearch = false;
                    afterTextChanged(searchEditText.getText());
                }
                return false;
            }
        });
    }

    public void setListener(Listener listener) {
        // Held weakly, so this view does not keep the listener alive. The caller must hold it
        // elsewhere, or callbacks stop once it is collected.
        this.listenerWeakReference = new WeakReference<>(listener);
    }

    public Listener getListener() {
        return (listenerWeakReference != null) ? listenerWeakReference.get() : null;
    }

    public void addKeyword(SearchKeyword keyword) {
        keywords.add(keyword);

        boolean addKeywordToView = true;

        if (keyword.type == SearchKeyword.Type.TAG) {
            // System tags stay in keywords and still reach the listener, but get no chip, so the
            // user cannot clear them.
            if (Tag.isSystemTag(keyword.title)) {
                addKeywordToView = false;
            }
        }

        if (addKeywordToView) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            KeywordTextView keywordTextView = (KeywordTextView) inflater.inflate(R.layout.keyword_text_view, this, false);
            keywordTextView.setKeyword(keyword);
            keywordTextView.setListener(this);
            // Inserting before the last child keeps the edit text last, so it always fills the
            // remainder of the final row. Chips keep their add order.
            addView(keywordTextView, getChildCount() - 1);
        }

        // Clearing the field fires afterTextChanged, which reports the updated keyword list to the
        // listener.
        searchEditText.setText("");
    }

    public List<SearchKeyword> getKeywords() {
        // This is the backing list itself, so changes made through it are not mirrored by chips.
        return keywords;
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        Listener listener = getListener();

        if (listener != null)
            listener.onSearchCriteriaChanged(this, keywords, editable.toString());
    }

    public void setImeAction(int imeAction) {
        this.imeAction = imeAction;

        searchEditText.setImeOptions(imeAction);
    }

    public int getImeAction() {
        return imeAction;
    }

    public EditText getSearchEditText() {
        return searchEditText;
    }

    public ImageButton getSearchButton() {
        return searchButton;
    }

    public void onActionButtonClick() {
        // Only the search action hides the keyboard and arms isSearch, which the touch listener
        // consumes.
        if (imeAction == EditorInfo.IME_ACTION_SEARCH) {
            Utils.hideKeyboard(searchEditText);
            isSearch = true;
        }

        Listener listener = getListener();

        if (listener != null) {
            listener.onAction(this, keywords, searchEditText.getText().toString());
        }
    }

    @Override
    public void onClearClick(KeywordTextView view) {
        // Removes the first keyword equal to the chip's one, then re-reports the criteria with the
        // current text.
        keywords.remove(view.getKeyword());

        removeView(view);

        afterTextChanged(searchEditText.getText());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent pass measures the children first. The flow pass below reuses those sizes and
        // then overrides this view's own dimensions.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int maxWidth = MeasureSpec.getSize(widthMeasureSpec);
        int maxHeight = MeasureSpec.getSize(heightMeasureSpec);

        //variable to monitor the height used by the current row
        int rowHeight = 0;

        //variables to hold the measurements of the views
        int width;
        int height;

        //the first position for our row to start at
        int xPos = getPaddingLeft();
        int yPos = getPaddingTop();

        //the child view for loop
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);

            //skip the GONE views
            if (child.getVisibility() == GONE) continue;

            //get the measured width and height of the children
            width = child.getMeasuredWidth();
            height = child.getMeasuredHeight();

            //variables for margin defaulting them to zero so not affect our measurement
            int leftMargin = 0;
            int rightMargin = 0;
            int topMargin = 0;
            int bottomMargin = 0;

            //local variable for the margin layout params
            if (child.getLayoutParams() != null && child.getLayoutParams() instanceof MarginLayoutParams) {
                MarginLayoutParams marginLayoutParams = (MarginLayoutParams) child.getLayoutParams();
                //set the margins from the layout params
                leftMargin = marginLayoutParams.leftMargin;
                rightMargin = marginLayoutParams.rightMargin;
                topMargin = marginLayoutParams.topMargin;
                bottomMargin = marginLayoutParams.bottomMargin;

            }

            //calculate if the view will goes beyond the measured width of the container
            //if so we should add the row height to the 'yPos' and reset the 'xPos'
            //and then add this view to the next 'row'
            if (xPos + leftMargin + width + rightMargin + getPaddingRight() > maxWidth) {
                xPos = getPaddingLeft();
                yPos += rowHeight;

                rowHeight = topMargin + height + bottomMargin;
            } else {
                //otherwise let's see if this view should determine the row height
                //the height with margins will be determined by adding the top and bottom margins
                rowHeight = Math.max(rowHeight, topMargin + height + bottomMargin);
            }

            //advance 'xPos' past this view and its margins
            xPos += leftMargin + width + rightMargin;
        }

        //now that the children are measured, this is where we'll set the measured bounds of the layout
        //while we are at it, we will also set the measured width and height
        int resolvedWidth = maxWidth;
        int resolvedHeight = yPos + rowHeight + getPaddingBottom();
        // UNSPECIFIED uses the content height, AT_MOST caps it at the spec size, and EXACTLY takes
        // the spec size.
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            resolvedHeight = yPos + rowHeight + getPaddingBottom();
        } else if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
            if (yPos + rowHeight + getPaddingBottom() < maxHeight) {
                resolvedHeight = yPos + rowHeight + getPaddingBottom();
            } else {
                resolvedHeight = maxHeight;
            }
        } else {
            resolvedHeight = maxHeight;
        }

        setMeasuredDimension(resolvedWidth, resolvedHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        //the first position for our row to start at
        int xPos = getPaddingLeft();
        int yPos = getPaddingTop();

        //variable to monitor the height used by the current row
        int rowHeight = 0;

        //variables to hold the measurements of the views
        int width;
        int height;

        //the child view for loop
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);

            //skip the GONE views
            if (child.getVisibility() == GONE) continue;

            //get the measured width and height
            width = child.getMeasuredWidth();
            height = child.getMeasuredHeight();

            //variables for margin defaulting them to zero so not affect our measurement
            int leftMargin = 0;
            int rightMargin = 0;
            int topMargin = 0;
            int bottomMargin = 0;

            //local variable for the margin layout params
            if (child.getLayoutParams() != null && child.getLayoutParams() instanceof MarginLayoutParams) {
                MarginLayoutParams marginLayoutParams = (MarginLayoutParams) child.getLayoutParams();
                //set the margins from the layout params
                leftMargin = marginLayoutParams.leftMargin;
                rightMargin = marginLayoutParams.rightMargin;
                topMargin = marginLayoutParams.topMargin;
                bottomMargin = marginLayoutParams.bottomMargin;
            }

            //calculate if the view will goes beyond the measured width of the container
            //if so we should add the row height to the 'yPos' and reset the 'xPos'
            //and then add this view to the next 'row'
            if (xPos + leftMargin + width + rightMargin + getPaddingRight() > r - l) {
                xPos = getPaddingLeft();
                yPos += rowHeight;

                rowHeight = topMargin + height + bottomMargin;
            } else {
                //otherwise let's see if this view should determine the row height
                //the height with margins will be determined by adding the top and bottom margins
                rowHeight = Math.max(rowHeight, topMargin + height + bottomMargin);
            }

            //the edit text fills the rest of its row
            if (child.equals(searchEditText)) {
                // The wrap decision above used the edit text's measured width. Only after that is
                // it stretched. Example: r - l = 300, xPos 180, no margins, right padding 10 gives
                // 110.
                width = r - l - (xPos + leftMargin + rightMargin + getPaddingRight());
            }

            //now we are ready to layout the views
            //offset the top and left padding
            //we also add and margins to the desired position
            child.layout(xPos + leftMargin, yPos + topMargin, xPos + leftMargin + width, yPos + topMargin + height);

            //advance 'xPos' past this view and its margins
            xPos += leftMargin + width + rightMargin;
        }
    }
}
