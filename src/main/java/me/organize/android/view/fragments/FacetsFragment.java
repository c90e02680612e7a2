/*
 * Lists the facets of one type from the database and opens DocsActivity with the tapped facet's
 * title, query and id. The type comes from the newInstance arguments and defaults to base
 * categories. Facets are sorted in natural order, except years, which are reversed. When the host
 * activity supplies a QuickReturnViewHolder, the list gets top padding equal to that header's
 * height after its first layout, and scroll offsets and touch events drive the header's movement
 * and settling. A reload broadcast refreshes the facets through runWhenActive.
 */
package me.organize.android.view.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.Collections;
import java.util.List;

import me.organize.android.R;
import me.organize.android.model.dao.Facet;
import me.organize.android.model.manager.DatabaseManager;
import me.organize.android.model.manager.OrganizeManager;
import me.organize.android.utils.ListViewScrollTracker;
import me.organize.android.utils.QuickReturnViewHolder;
import me.organize.android.view.activities.DocsActivity;
import me.organize.android.view.adapters.FacetsAdapter;
import me.organize.android.view.adapters.cells.FacetCell;
import me.organize.android.view.widgets.InformationView;

@SuppressLint("NewApi")
public class FacetsFragment extends BaseFragment implements AdapterView.OnItemClickListener, View.OnTouchListener, ViewTreeObserver.OnGlobalLayoutListener, AbsListView.OnScrollListener {
	
	public static final String TAG = FacetsFragment.class.getName()+".archive";
	
	protected FacetsAdapter facetsAdapter;
	private ListViewScrollTracker scrollTracker;
	private ListView quickReturnListView;
	private QuickReturnViewHolder quickReturnViewHolder;
	private static final String TYPE_KEY = FacetsFragment.class.getName()+".TYPE_KEY";
	/**
	 * Used as the query type when the fragment has no arguments.
	 */
	private String currentFacetsType = "base_categories";
	private ReloadFacetsReceiver reloadFacetsReceiver = new ReloadFacetsReceiver();
	private InformationView noDocumentsView;
	/**
	 * Last state reported to onScrollStateChanged, read by stopScrolling.
	 */
	private int scrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
	
	/**
	 * Height of the host's quick-return header, or 0 when the activity provides none, in which
	 * case the list gets no extra padding.
	 */
	private int getPaddingTop() {
		if (quickReturnViewHolder != null) {
			return quickReturnViewHolder.getQuickReturnViewHeight();
		}
		return 0;
	}
	
	/**
	 * Does nothing until onCreate has built the adapter. Year facets are sorted in reverse natural
	 * order and every other type in natural order.
	 */
	private void loadFacets() {
		if (facetsAdapter != null) {
			List<Facet> facets = DatabaseManager.getInstance().getFacets(currentFacetsType);
			if ("document_year".equals(currentFacetsType)) {
				Collections.sort(facets, Collections.reverseOrder());
			} else {
				Collections.sort(facets);
			}
			facetsAdapter.setFacets(facets);
			// The empty view exists only after onCreateView, so the first load from onCreate skips
			// it.
			if (noDocumentsView != null) {
				noDocumentsView.setVisibility(facetsAdapter.isEmpty() ? View.VISIBLE : View.GONE);
			}
		}
	}
	
	public static FacetsFragment newInstance(String type) {
		FacetsFragment ff = new FacetsFragment();
		Bundle args = new Bundle();
		args.putString(TYPE_KEY, type);
        ff.setArguments(args);
        return ff;
	}
	
	private void scrollQuickReturnView(float delta) {
		if (quickReturnViewHolder != null) {
			quickReturnViewHolder.scrollQuickReturnView(delta);
		}
	}
	
	private void setSettleQuickReturnViewEnabled(boolean enabled) {
		if (quickReturnViewHolder != null) {
			quickReturnViewHolder.setSettleQuickReturnViewEnabled(enabled);
		}
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The holder comes only from an activity that implements the delegate. Otherwise it stays
		// null and each quick-return helper does nothing.
		if (activity instanceof QuickReturnViewHolder.Delegate) {
			quickReturnViewHolder = ((QuickReturnViewHolder.Delegate) activity).getQuickReturnViewHolder();
        }
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        getActivity().registerReceiver(reloadFacetsReceiver, new IntentFilter(OrganizeManager.RELOAD_DOCUMENTS_NOTIFICATION));
        Bundle args = getArguments();
        if (args != null) {
        	currentFacetsType = args.getString(TYPE_KEY);
        }
        facetsAdapter = new FacetsAdapter(getActivity());
        loadFacets();
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.home_archive, null);
        noDocumentsView = (InformationView) view.findViewById(R.id.informationView);
        noDocumentsView.setInfoMessage(getString(R.string.no_documents_yet));
        if (facetsAdapter != null) {
        	noDocumentsView.setVisibility(facetsAdapter.isEmpty() ? View.VISIBLE : View.GONE);
        }
        quickReturnListView = (ListView)view.findViewById(R.id.facetsListView);
        scrollTracker = new ListViewScrollTracker(quickReturnListView);
        // With clipping off, rows scroll through the top padding added in onGlobalLayout instead
        // of being cut off at it.
        quickReturnListView.setClipToPadding(false);
        quickReturnListView.setOnItemClickListener(this);
        quickReturnListView.setAdapter(facetsAdapter);
        quickReturnListView.setOnTouchListener(this);
        // Adding the padding waits for the first layout, through onGlobalLayout.
        quickReturnListView.getViewTreeObserver().addOnGlobalLayoutListener(this);
        quickReturnListView.setOnScrollListener(this);
        return view;
    }
	
	@Override
	public void onDestroy() {
		getActivity().unregisterReceiver(reloadFacetsReceiver);
		super.onDestroy();
	}
	
	@Override
	public void onGlobalLayout() {
		// Removes itself so the header height is added only once; a later layout would otherwise
		// keep growing the padding.
		quickReturnListView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
		quickReturnListView.setPadding(0, quickReturnListView.getPaddingTop()+getPaddingTop(), 0, 0);
		// Setting the same adapter again makes the list rebuild its rows with the new padding.
		quickReturnListView.setAdapter(quickReturnListView.getAdapter());
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (view instanceof FacetCell) {
			FacetCell cell = (FacetCell)view;
			Facet facet = cell.getFacet();
			Intent intent = new Intent(getActivity(), DocsActivity.class);
			intent.putExtra("title", facet.getTitle());
			intent.putExtra("query", facet.getQuery());
			intent.putExtra(DocsActivity.FACET_ID_EXTRA_KEY, facet.getId());
			getActivity().startActivity(intent);
		}
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// The tracker turns the first visible item and the visible count into an offset change
		// that moves the header along with the list.
		scrollQuickReturnView(scrollTracker.calculateIncrementalOffset(firstVisibleItem, visibleItemCount));
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Calls with a zero delta on every state change, then records the new state.
		scrollQuickReturnView(0);
		this.scrollState = scrollState;
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Settling is off while a finger is down and back on after up or cancel. Returning false
		// lets the list handle the touch as usual.
		switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
        	setSettleQuickReturnViewEnabled(false);
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            setSettleQuickReturnViewEnabled(true);
            break;
		}
		return false;
	}
	
	public void stopScrolling() {
		if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			// Scrolling by zero halts a moving list; an idle list is left alone.
			quickReturnListView.smoothScrollBy(0, 0);
		}
	}
	
	private class ReloadFacetsReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(OrganizeManager.RELOAD_DOCUMENTS_NOTIFICATION)) {
				// The reload goes through runWhenActive instead of running at once.
				runWhenActive(new Runnable() {

					@Override
					public void run() {
						loadFacets();
					}
				});
			}
		}
		
	}

}
