/*
 * Lets the user reorder the pages of the current document in a drag-and-drop grid inside a
 * lockable scroll view. onCreate sizes and colours the toolbar from the screen width, then
 * connects the grid, its adapter and the scroll view. The grid's permutation is written to the
 * document only in applyNewOrder. Leaving by the Up or Back button discards it.
 */
package me.talledex.scanme;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.ixvoro.livescanner.LSDocumentController;

import me.talledex.scanme.pagesort.DragDropGrid;
import me.talledex.scanme.pagesort.ExamplePagedDragDropGridAdapter;
import me.talledex.scanme.pagesort.LockableScrollView;

public class PageSortActivity extends Activity {
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setupActionBar() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
			getActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#ff00adb5")));
		}
	}
	
	private DragDropGrid gridview;
	private ExamplePagedDragDropGridAdapter gridAdapter;	

	/**
	 * The grid's view parameter suggests a click callback. It applies the adapter's current
	 * permutation to the document held by the shared controller, then closes the screen the same
	 * way the Back key does.
	 */
	public void applyNewOrder(View v)
	{
		LSDocumentController.getInstance().currentDocument().applyPermutation(gridAdapter.getPermutation());		
		onBackPressed();
	}
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sortieren);
		setupActionBar();
		
		//getting the width of the layout
		WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		// Display.getSize exists from API 13 on. Older devices fall back to the deprecated
		// getWidth, so width is the screen width in pixels on both paths.
		int width;				
		Display display = wm.getDefaultDisplay();
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2){
		    Point size = new Point();
		    display.getSize(size);  
		    width = size.x;
		} else {
		    
		    width = display.getWidth();
		}		        	     
	    //Design Grid*********************************************************************************//
		RelativeLayout sortieren_toolbar = (RelativeLayout)findViewById(R.id.sortieren_toolbar);        
		ViewGroup.LayoutParams params = sortieren_toolbar.getLayoutParams();
		// The toolbar keeps a 54:360 ratio to the screen width; a 1080 px wide screen gives 54 *
		// 1080 / 360 = 162 px.
		params.height=(int)((54*width)/360);
		sortieren_toolbar.setLayoutParams(params);		
		sortieren_toolbar.setBackgroundColor(Color.parseColor("#ff00adb5"));
		
		
		
		gridview = (DragDropGrid) findViewById(R.id.gridview);
		gridAdapter = new ExamplePagedDragDropGridAdapter(this, gridview);
		gridview.setAdapter(gridAdapter);        
		// The same scroll view serves as the grid's container and as its scroll listener.
		gridview.setContainer((LockableScrollView)findViewById(R.id.scrollView));
		gridview.setOnScrollListener((LockableScrollView)findViewById(R.id.scrollView));
		// Colour 0 is fully transparent ARGB, so the layout behind the grid shows through.
		gridview.setBackgroundColor(0);
		
        //Design Gridview - Ende*********************************************************************************//
	}

	/**
	 * Without the super call nothing is written to outState, not even the view hierarchy state.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.sortieren, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Respond to the action bar's Up/Home button
		case android.R.id.home:
			onBackPressed();
		    return true;
		}
		return super.onOptionsItemSelected(item);

	}
	
	/**
	 * Without a super call, focus changes produce no action on this screen.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
	}
}
