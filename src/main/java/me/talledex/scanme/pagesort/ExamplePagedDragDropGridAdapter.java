package me.talledex.scanme.pagesort;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvoro.livescanner.LSDocumentController;
import com.ixvoro.livescanner.LSImageController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import me.talledex.scanme.R;

/**
 * An example of using a {@link PagedDragDropGridAdapter}.
 * 
 */
public class ExamplePagedDragDropGridAdapter implements PagedDragDropGridAdapter {
	List<Page> pages = new ArrayList<Page>();

	private Context context;


	private int screenWidth;

	@SuppressLint("NewApi")
	public ExamplePagedDragDropGridAdapter(Context context, DragDropGrid gridview) {
		this.context = context;
	
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int width;
        // Point-based getSize needs API 13, so older devices fall back to the deprecated getWidth.
        if(Build.VERSION.SDK_INT>=13){
	        Point size = new Point();
	        display.getSize(size);
	        width = size.x;
        }else{
        	//noinspection deprecation
        	width = display.getWidth();
        }
        
        screenWidth = width;
        
        int pmax = LSDocumentController.getInstance().currentDocument().pageCount();
		
		// All document pages go into a single grid page, one item per document page, with ids 0 to
		// pageCount-1.
		final Page page = new Page();
		
		final long numItems = pmax;
		List<Item> items = new ArrayList<Item>();
		for (int i = 0; i < numItems; i++) {
			items.add(new Item(i, String.format("Item %d", (i + 1)), R.drawable.ic_launcher));
		}
		page.setItems(items);
		pages.add(page);
	
	}

	private Item getItem(int pageNumber, int position) {
		return itemsInPage(pageNumber).get(position);
	}

	private Page getPage(int pageNumber) {
		return pages.get(pageNumber);
	}

	private List<Item> itemsInPage(int pageNumber) {
		// A page number past the end yields an empty list rather than an exception, so counts for
		// missing pages are 0.
		return pages.size() > pageNumber ? pages.get(pageNumber).getItems() : Collections.<Item> emptyList();
	}

	@TargetApi(16)
	private void setViewBackground(LinearLayout layout) {
		if (Build.VERSION.SDK_INT >= 16) {
		}
	}

	@Override
	public int columnCount() {
		return 2;
	}

	@Override
	public int deleteDropZoneLocation() {
		return 2;
	}

	@Override
	public void deleteItem(int pageNumber, int position) 
	{
		
	}

	@Override
	public int itemCountInPage(int pageNumber) {
		return itemsInPage(pageNumber).size();
	}

	@Override
	public void moveItemToNextPage(int pageNumber, int position) {
		// Does nothing on the last page, since there is no next page to receive the item.
		if (pageNumber + 1 < pageCount()) {
			final Page fromPage = getPage(pageNumber);
			final Page toPage = getPage(pageNumber + 1);
			toPage.addItem(fromPage.removeItem(position));
		}
	}

	@Override
	public void moveItemToPreviousPage(int pageNumber, int position) {
		if (pageNumber - 1 >= 0) {
			final Page fromPage = getPage(pageNumber);
			final Page toPage = getPage(pageNumber - 1);
			toPage.addItem(fromPage.removeItem(position));
		}
	}

	@Override
	public int pageCount() {
		return pages.size();
	}

	@Override
	public void printLayout() {
		int pos = 0;
		
		for (Page page : pages) {
			Log.d("Page", Integer.toString(pos++));
			for (Item item : page.getItems()) {
				Log.d("Item", Long.toString(item.getId()));
			}
		}
	}

	@Override
	public int rowCount() {
		// Two columns to match columnCount, rounded up, and only page 0 is counted; e.g. 5 items
		// give 3 rows.
		return (int) Math.ceil((double) itemsInPage(0).size() / 2);
	}

	@Override
	public void setItemPos(int pageNumber, int position, int pos) {
		itemsInPage(pageNumber).get(position).setPos(pos);
	}

	@Override
	public boolean showRemoveDropZone() {
		return false;
	}

	@Override
	public void swapItems(int pageNumber, int itemOneIndex, int itemTwoIndex) {
		getPage(pageNumber).swapItems(itemOneIndex, itemTwoIndex);
	}

	@Override
	public View view(int pageNumber, int index) {
		
		RelativeLayout sommer = new RelativeLayout(context);
		sommer.setBackgroundColor(Color.parseColor("#2e000000"));
		
		ImageView img = new ImageView(context);

		Item item = getItem(pageNumber, index);
		
		Bitmap b1 = LSImageController.loadPagePreview(LSDocumentController.getInstance().currentDocument().getPageAtIndex(item.getPos()));
		img.setImageBitmap(b1);
		// tile size is derived from a 140 unit base scaled to the screen width
		float scale = ((int) (0.4370370370370370f*(float)screenWidth))/140f;

		img.setLayoutParams(new ViewGroup.LayoutParams((int)(140*scale),(int)(140*scale)));
		img.setScaleType(ImageView.ScaleType.FIT_CENTER);
		img.setPadding(0, 0, 0, 0);
		sommer.addView(img);
		
		ImageView img2 = new ImageView(context );
		img2.setImageResource(R.drawable.ecke_orange);
		img2.setLayoutParams(new ViewGroup.LayoutParams((int)(43*scale),(int)(40*scale)));
		img2.setScaleType(ImageView.ScaleType.FIT_XY);
		// 97 + 43 = 140 and 100 + 40 = 140, so the corner image sits flush with the tile's
		// bottom-right corner.
		img2.setTranslationX((int)(97*scale));
		int nines = (int)Math.ceil((100*scale));
		img2.setTranslationY(nines);
		img2.bringToFront();
		sommer.addView(img2);

		TextView txt = new TextView(context);
		txt.setTag("text");
		// Shows the 1-based position, so pos 0 reads "1".
		txt.setText(Integer.toString(item.getPos()+1));
		txt.setTextColor(0xFFFFFFFF);
		txt.setGravity(Gravity.CENTER_HORIZONTAL);
		txt.setLayoutParams(new ViewGroup.LayoutParams((int)(30*scale),(int)(21*scale)));
		// Places the label over the corner image, ending near 141 x 139 base units.
		txt.setTranslationX((int)(111*scale));
		txt.setTranslationY((int)(118*scale));
		

		
		sommer.addView(txt);
		sommer.setLayoutParams(new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		
		return sommer;
	
	}

	/**
	 * Returns each item's pos in the current order of page 0; other pages are ignored.
	 */
	public List<Integer> getPermutation() {
		List<Integer> permut = new ArrayList<Integer>();
		for(int i=0;i<pages.get(0).getItems().size();i++)
		{
			permut.add(pages.get(0).getItems().get(i).getPos());
		}
		return permut;
		
	}
	
}
