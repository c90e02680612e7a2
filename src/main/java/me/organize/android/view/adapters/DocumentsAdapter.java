/*
 * Shows documents from a greenDAO LazyList as either grid or list cells. It is also the delegate
 * that cells consult for layout, scrolling state and image-loading delay. Image loading is held
 * back for the first 500 ms after construction and while the list scrolls; when scrolling stops,
 * the visible cells are told to resume. A search keyword can be set so that each bound cell
 * highlights its matches without regard to case.
 */
package me.organize.android.view.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import de.greenrobot.dao.query.LazyList;

import java.util.regex.Pattern;

import me.organize.android.model.dao.Document;
import me.organize.android.model.manager.OrganizeManager;
import me.organize.android.utils.Utils;
import me.organize.android.view.adapters.cells.DocumentCell;

public class DocumentsAdapter extends LazyListAdapter<Document> implements DocumentCell.Delegate {

    private static final int GRID_VIEW_TYPE = 0;
    private static final int LIST_VIEW_TYPE = 1;
    /**
     * Cells read this through getDelayBeforeImageLoading; it drops to 0 once the first delay has
     * passed.
     */
    private static final int DELAY_TO_AVOID_IMAGE_LOADING_LAGS_ON_LIST_VIEW_CREATION_MS = 500;

    private boolean scrolling;
    private boolean isGrid;
    private int listResId;
    private int gridResId;
    private int delayBeforeImageLoading;
    private Pattern selectedPattern;
    private String selectedString;

    public DocumentsAdapter(Context context, LazyList<Document> lazyList, boolean isGrid, int gridResId, int listResId) {
        super(context, lazyList);
        this.isGrid = isGrid;
        this.gridResId = gridResId;
        this.listResId = listResId;
        this.delayBeforeImageLoading = DELAY_TO_AVOID_IMAGE_LOADING_LAGS_ON_LIST_VIEW_CREATION_MS;

        // After the delay, cells bound later get no extra wait.
        Utils.runWithDelay(delayBeforeImageLoading, new Runnable() {
            @Override
            public void run() {
                DocumentsAdapter.this.delayBeforeImageLoading = 0;
            }
        });
    }

    @Override
    public void bindView(View view, Context context, Document document) {
        if (view instanceof DocumentCell) {
            DocumentCell documentCell = (DocumentCell)view;

            documentCell.setDocument(document);

            if (selectedPattern != null && Utils.notEmpty(selectedString)) {
                documentCell.setSelectedText(selectedPattern, selectedString);
            }
        }
    }

    @Override
    public int getViewTypeCount() {
        // two types of views
        return Math.max(GRID_VIEW_TYPE, LIST_VIEW_TYPE) + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Every position shares one type at a time. Switching isGrid changes that type, so cells
        // of the old layout are not handed back as convertView.
        int type = LIST_VIEW_TYPE;

        if (isGrid) {
            type = GRID_VIEW_TYPE;
        }

        return type;
    }

    @Override
    public boolean isGrid() {
        return isGrid;
    }

    @Override
    public boolean isScrolling() {
        return scrolling;
    }

    @Override
    public int getDelayBeforeImageLoading() {
        return delayBeforeImageLoading;
    }

    @Override
    public int layoutResId() {
        if (isGrid) {
            return gridResId;
        } else {
            return listResId;
        }
    }

    @Override
    public View newView(Context context, Document document, ViewGroup parent) {
        return new DocumentCell(context, this);
    }

    /**
     * Refreshes so every position is rebuilt with the other view type and layout.
     */
    public void setGrid(boolean isGrid) {
        this.isGrid = isGrid;
        notifyDataSetChanged();
    }

    public void setLazyList(LazyList<Document> lazyList) {
        // The old list is closed, which releases its cursor, before it is replaced; passing the
        // same list again is ignored so it stays open.
        if(lazyList != this.lazyList) {
            if(this.lazyList != null) {
                this.lazyList.close();
                final LazyList<Document> currentDocumentsList = OrganizeManager.getInstance().getCurrentDocumentsList();

                if(this.lazyList.equals(currentDocumentsList)) {
                    // The organize manager still refers to the list that was just closed,
                    // so hand it the new one instead
                    OrganizeManager.getInstance().setCurrentDocumentsList(lazyList);
                }
            }
            this.lazyList = lazyList;
            // A null list marks the data invalid.
            dataValid = this.lazyList != null;
            notifyDataSetChanged();
        }
    }

    public void setScrolling(boolean scrolling, AbsListView absListView) {
        this.scrolling = scrolling;

        if (!scrolling) {
            // Example: first 10 and last 14 give 4, and the loop visits children 0 through 4,
            // because getChildAt counts from the first visible child.
            int visibleCount = absListView.getLastVisiblePosition() - absListView.getFirstVisiblePosition();

            for (int i = 0; i <= visibleCount; i++) {
                View view = absListView.getChildAt(i);

                if (view instanceof DocumentCell) {
                    ((DocumentCell) view).resumeLoadingAfterScroll();
                }
            }
        }
    }

    public void setSelectedString(String keyword) {
        // The keyword is quoted so characters such as '.' or '*' match literally; a null or empty
        // keyword turns highlighting off in bindView. Bound cells change only when they are bound
        // again.
        selectedPattern = Utils.notEmpty(keyword) ? Pattern.compile(Pattern.quote(keyword), Pattern.CASE_INSENSITIVE) : null;
        selectedString = keyword;
    }
}
