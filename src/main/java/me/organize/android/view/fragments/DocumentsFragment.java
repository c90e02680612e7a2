/*
 * Shows a pull-to-refresh grid of documents, taken either from one facet (archive mode) or from
 * the inbox, and switches between a two-column grid and a one-column list. newInstance stores the
 * arguments, and onCreate reads them, builds the adapter from a greenDAO lazy query and registers
 * a reload broadcast receiver. onCreateView then binds the views and restores the saved scroll
 * position. Scrolling updates that position and a range counter, which fades in while the grid
 * moves and fades out two seconds after it stops. Pull-to-refresh, and a one-time resync after
 * login, start a forced synchronization whose callback ends the refresh indicator and reports
 * errors.
 */
package me.organize.android.view.fragments;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;

import de.greenrobot.dao.query.LazyList;

import me.organize.android.R;
import me.organize.android.model.dao.Document;
import me.organize.android.model.dao.Facet;
import me.organize.android.model.manager.DatabaseManager;
import me.organize.android.model.manager.OrganizeManager;
import me.organize.android.utils.Animator;
import me.organize.android.utils.Utils;
import me.organize.android.view.activities.BaseActivity;
import me.organize.android.view.activities.ViewerActivity;
import me.organize.android.view.adapters.DocumentsAdapter;
import me.organize.android.view.adapters.cells.DocumentCell;
import me.organize.android.view.widgets.InformationView;
import me.organize.android.view.widgets.OrganizePullToRefreshGridView;

@SuppressLint("NewApi")
public class DocumentsFragment extends BaseFragment implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener<GridView>, OrganizeManager.ForceSyncListener {
	
	/**
	 * Wraps an int code so the mode can travel in a Bundle: newInstance stores intValue and
	 * readArguments maps it back with fromInt.
	 */
	public enum Mode {
		ARCHIVE(0),
		INBOX(1);
		
		private final int value;
		
		private Mode(int value) {
			this.value = value;
		}
		
		/**
		 * Joins this fragment's class name and the constant name, e.g. INBOX yields the class name
		 * followed by ".INBOX".
		 */
		public String getTag() {
			return DocumentsFragment.class.getName()+"."+this.toString();
		}
		
		/**
		 * Scans all constants in turn; a code that matches none, such as 2, yields null.
		 */
		public static Mode fromInt(int value) {
			for (Mode m : Mode.values()) {
				if (value == m.value) {
					return m;
				}
			}
			return null;
		}

		public int intValue() {
			return value;
		}
	}
	
	private static final String MODE_EXTRA_KEY = DocumentsFragment.class.getName()+".extra.mode";
	private static final String POSITION_EXTRA_KEY = DocumentsFragment.class.getName()+".extra.position";
	private static final String IS_GRID_EXTRA_KEY = DocumentsFragment.class.getName()+".extra.is_grid";
	private static final String FACET_ID_EXTRA_KEY = DocumentsFragment.class.getName()+".extra.facet_id";
	
	private OrganizePullToRefreshGridView documentsGridView;
	private DocumentsAdapter documentsAdapter;
	private TextView counterTextView;
	private final DatabaseManager databaseManager = DatabaseManager.getInstance();
	private Mode mode;
	private Runnable fadeOutRunnable;
	/**
	 * Index of the first visible item. onScroll keeps it current, onSaveInstanceState writes it
	 * into the arguments, and onCreateView restores it.
	 */
	private int position = 0;
	protected  boolean isGrid;
	private Facet facet;
	private static final int LIST_COLUMNS_COUNT = 1;
	private static final int GRID_COLUMNS_COUNT = 2;
	/**
	 * Created with the fragment and registered from onCreate until onDestroy.
	 */
	private ReloadDocumentsReceiver reloadDocumentsReceiver = new ReloadDocumentsReceiver();
	private InformationView noDocumentsView;
	
	public DocumentsFragment() {
		super();
		// Posted with a delay when scrolling stops and removed when scrolling resumes, so the same
		// instance must be used for both.
		this.fadeOutRunnable = new Runnable() {
			
			@Override
			public void run() {
				Animator.fadeOut(counterTextView);
			}
		};
	}
	
	/**
	 * Picks the query by mode: an archive list is filtered by the loaded facet, while the inbox
	 * list ignores it. A mode outside the switch yields null.
	 */
	private LazyList<Document> getDocuments() {
		switch (mode) {
		case ARCHIVE:
			return databaseManager.getDocumentsLazyList(facet);
		case INBOX:
			return databaseManager.getInboxLazyList();
		}
		return null;
	}
	
	private void init(View rootView) {
		documentsGridView = (OrganizePullToRefreshGridView)rootView.findViewById(R.id.documents);
		// The column count follows isGrid: 2 for grid, 1 for list.
		documentsGridView.getRefreshableView().setNumColumns(isGrid ? GRID_COLUMNS_COUNT : LIST_COLUMNS_COUNT);
		documentsGridView.setOnItemClickListener(this);
		documentsGridView.setOnRefreshListener(this);
		counterTextView = (TextView)rootView.findViewById(R.id.counter);
		// Universal Image Loader pauses loading while the grid scrolls and while it flings, and
		// forwards each scroll event to this fragment's onScroll and onScrollStateChanged.
		PauseOnScrollListener listener = new PauseOnScrollListener(ImageLoader.getInstance(), true, true, this);
		documentsGridView.setOnScrollListener(listener);
		noDocumentsView = (InformationView) rootView.findViewById(R.id.informationView);
		noDocumentsView.setInfoMessage(getString(mode == Mode.ARCHIVE ? R.string.folder_empty : R.string.no_documents_yet));
		// onCreate has already built the adapter, so the empty message can be set before any data
		// is bound.
		if (documentsAdapter != null) {
			noDocumentsView.setVisibility(documentsAdapter.isEmpty() ? View.VISIBLE : View.GONE);
		}
		if (OrganizeManager.getInstance().isResyncAfterLogin()) {
			// Waits for the first layout so the refresh indicator can be drawn. The listener is
			// removed first so this runs only once, and clearing the flag stops later views from
			// repeating the resync.
			documentsGridView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

				@Override
				public void onGlobalLayout() {
					Utils.removeOnGlobalLayoutListener(documentsGridView, this);
					OrganizeManager.getInstance().setResyncAfterLogin(false);
					documentsGridView.forceRefresh();
					// PullToRefresh 2.1.1's setRefreshing does not call the refresh listener itself.
					onRefresh(documentsGridView);
				}
			});
        }
	}
	
	/**
	 * The facet id is stored in every mode but is read back only in archive mode.
	 */
	public static DocumentsFragment newInstance(Mode mode, long facetId, boolean isGrid, int position) {
		DocumentsFragment df = new DocumentsFragment();
		Bundle args = new Bundle();
		args.putInt(MODE_EXTRA_KEY, mode.intValue());
		args.putBoolean(IS_GRID_EXTRA_KEY, isGrid);
		args.putInt(POSITION_EXTRA_KEY, position);
		args.putLong(FACET_ID_EXTRA_KEY, facetId);
        df.setArguments(args);
        return df;
	}
	
	/**
	 * Runs from onCreate before the adapter is built, because getDocuments depends on mode and
	 * facet. Without arguments, the fields keep their defaults.
	 */
	private void readArguments() {
		Bundle args = getArguments();
        if (args != null) {
        	mode = Mode.fromInt(args.getInt(MODE_EXTRA_KEY));
        	isGrid = args.getBoolean(IS_GRID_EXTRA_KEY);
        	position = args.getInt(POSITION_EXTRA_KEY);
        	if (mode == Mode.ARCHIVE) {
        		long facetId = args.getLong(FACET_ID_EXTRA_KEY);
        		// greenDAO load returns null for an id with no row, and the title code in onCreate
        		// allows for a null facet.
        		facet = databaseManager.getFacetDao().load(facetId);
        	}
        }
	}
	
	private void setGrid(boolean isGrid) {
		// Scrolling by zero stops any fling in progress before the column count changes.
		documentsGridView.getRefreshableView().smoothScrollBy(0, 0);
		this.isGrid = isGrid;
		documentsGridView.getRefreshableView().setNumColumns(this.isGrid ? GRID_COLUMNS_COUNT : LIST_COLUMNS_COUNT);
		documentsAdapter.setGrid(this.isGrid);
		// Returns to position, the first item that was visible before the switch.
		documentsGridView.getRefreshableView().setSelection(position);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        readArguments();
		documentsAdapter = new DocumentsAdapter(getActivity(), getDocuments(), isGrid, R.layout.grid_item, R.layout.list_item);
		getActivity().registerReceiver(reloadDocumentsReceiver, new IntentFilter(OrganizeManager.RELOAD_DOCUMENTS_NOTIFICATION));
		ActionBar actionBar = getActivity().getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		// Any mode that is neither ARCHIVE nor INBOX gets the reminder title; only a null mode
		// from fromInt reaches that case.
		if (mode == Mode.ARCHIVE) {
			actionBar.setTitle(facet != null ? facet.getTitle() : "");
		} else {
			actionBar.setTitle(mode == Mode.INBOX ? getString(R.string.inbox) : getString(R.string.reminder));
		}
		setHasOptionsMenu(true);
    }
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.documents_menu, menu);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.home_grid, null);
        init(rootView);
        if (documentsAdapter != null) {
        	documentsGridView.setAdapter(documentsAdapter);
        	// The position is restored only while it lies inside the list, e.g. a saved position
        	// of 30 is skipped when only 20 documents remain.
        	if (position < documentsAdapter.getCount()) {
        		documentsGridView.getRefreshableView().setSelection(position);
        	}
        }
        return rootView;
    }
	
	@Override
	public void onDestroy() {
		getActivity().unregisterReceiver(reloadDocumentsReceiver);
		// Closing the lazy list releases the cursor that greenDAO keeps open behind it.
		LazyList<Document> list = documentsAdapter.getLazyList();
		if (list != null) {
			list.close();
		}
		super.onDestroy();
	}
	
	@Override
	public void onForceSyncComplete(boolean success, Throwable throwable) {
		// Ends the pull indicator whatever the result. An error message appears only when the host
		// is a BaseActivity.
		documentsGridView.onRefreshComplete();
		if (throwable != null) {
			if (getActivity() instanceof BaseActivity) {
				((BaseActivity)getActivity()).showError(throwable.getLocalizedMessage());
			}
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (view instanceof DocumentCell) {
			DocumentCell cell = (DocumentCell)view;
			Document document = cell.getDocument();
			Intent intent = new Intent(getActivity(), ViewerActivity.class);
			// The viewer gets the whole current list through OrganizeManager, and gets the tapped
			// document by its uuid under the "uuid" extra.
			OrganizeManager.getInstance().setCurrentDocumentsList(documentsAdapter.getLazyList());
			intent.putExtra("uuid", document.getUuid());
			getActivity().startActivity(intent);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.switchView:
			// Toggles the layout, then sets the icon to offer the other mode: in grid mode the
			// button shows list, in list mode it shows grid.
			setGrid(!isGrid);
			item.setIcon(isGrid ? R.drawable.bt_list : R.drawable.bt_grid);
			break;
		}
		return false;
	}
	
	@Override
	public void onRefresh(PullToRefreshBase<GridView> refreshView) {
		// Passes this fragment as the listener, so onForceSyncComplete closes the refresh
		// indicator.
		OrganizeManager.getInstance().forceSynchronization(this);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		Bundle args = getArguments();
        if (args != null) {
        	// Writes into the arguments rather than outState, because readArguments reads the
        	// position back from there when the fragment is recreated.
        	args.putInt(POSITION_EXTRA_KEY, position);
        }
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		position = firstVisibleItem;
		// Shows the visible range counted from one, e.g. firstVisibleItem 0 with 6 visible cells
		// reads "1 - 6".
		counterTextView.setText(String.valueOf(firstVisibleItem+1)+" - "+String.valueOf(firstVisibleItem+visibleItemCount));
		
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Any non-idle state cancels a pending fade-out and shows the counter. Idle schedules the
		// fade for 2000 ms later, so a new scroll within two seconds keeps the counter visible.
		if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			counterTextView.removeCallbacks(fadeOutRunnable);
			Animator.fadeIn(counterTextView);
			documentsAdapter.setScrolling(true, view);
		} else {
			counterTextView.postDelayed(fadeOutRunnable, 2000);
			documentsAdapter.setScrolling(false, view);
		}
	}
	
	private class ReloadDocumentsReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Replaces the adapter's data with a fresh query and updates the empty message to
			// match.
			if (intent.getAction().equals(OrganizeManager.RELOAD_DOCUMENTS_NOTIFICATION) && documentsAdapter != null) {
				documentsAdapter.setLazyList(getDocuments());
				noDocumentsView.setVisibility(documentsAdapter.isEmpty() ? View.VISIBLE : View.GONE);
			}
		}
		
	}

}
