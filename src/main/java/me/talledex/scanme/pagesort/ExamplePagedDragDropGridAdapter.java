/*
 * Presents the pages of the current document as draggable tiles for a DragDropGrid, all held in
 * one grid page laid out in two columns. The constructor builds one item per document page, and
 * the grid then calls swapItems, setItemPos and the move methods to rearrange them and view to
 * draw each one. An item's pos picks which document page its preview and number show.
 * getPermutation reads the pos values in the current item order, so it reflects any reordering the
 * grid has applied.
 */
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
	/**
	 * Holds a single page after construction, which rowCount and getPermutation rely on by reading
	 * pages.get(0).
	 */
	List<Page> pages = new ArrayList<Page>();

	private Context context;


	/**
	 * Screen width in pixels, read once here and used by view to scale every tile.
	 */
	private int screenWidth;

	@SuppressLint("NewApi")
	public ExamplePagedDragDropGridAdapter(Context context, DragDropGrid gridview) {
		this.context = context;
	
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int width;
        // Display.getSize exists only from API 13, so older devices fall back to the deprecated
        // getWidth.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB_MR2){
	        Point size = new Point();
	        display.getSize(size);
	        width = size.x;
        }else{
        	//noinspection deprecation
        	width = display.getWidth();
        }
        
        screenWidth = width;
        
        // The item count is fixed by the document open at construction time.
        int pmax = LSDocumentController.getInstance().currentDocument().pageCount();
		
		final Page page = new Page();
		
		List<Item> items = new ArrayList<Item>();
		for (int i = 0; i < pmax; i++) {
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
		// Returns an empty list for a page index past the end, so itemCountInPage reports 0
		// instead of throwing, though a negative index still reaches pages.get.
		return pages.size() > pageNumber ? pages.get(pageNumber).getItems() : Collections.<Item> emptyList();
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void setViewBackground(LinearLayout layout) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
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
		// Both move methods do nothing at the grid's edges, and with the single page held here
		// neither finds a neighbour.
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
		// Rows hold two items each, matching columnCount, so 5 items give ceil(5 / 2.0) = 3 rows.
		return (int) Math.ceil((double) itemsInPage(0).size() / 2);
	}

	@Override
	public void setItemPos(int pageNumber, int position, int pos) {
		// Changes which document page the item at this position stands for, and so what view and
		// getPermutation report for it.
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
		
		RelativeLayout tile = new RelativeLayout(context);
		// An ARGB hex value with alpha 0x2e over black gives a faint translucent shade behind the
		// preview.
		tile.setBackgroundColor(Color.parseColor("#2e000000"));
		
		ImageView img = new ImageView(context);

		Item item = getItem(pageNumber, index);
		
		// The preview comes from the document page at the item's pos, not at its grid index, so a
		// moved tile keeps its page image.
		Bitmap pagePreview = LSImageController.loadPagePreview(LSDocumentController.getInstance().currentDocument().getPageAtIndex(item.getPos()));
		img.setImageBitmap(pagePreview);
		// tile size is derived from a 140 unit base scaled to the screen width
		float scale = ((int) (0.4370370370370370f*screenWidth))/140f;

		// On a 720 px screen, 0.437 * 720 truncates to 314, so scale is about 2.24 and the preview
		// about 314 px square, and every size and offset below uses the same factor.
		img.setLayoutParams(new ViewGroup.LayoutParams((int)(140*scale),(int)(140*scale)));
		img.setScaleType(ImageView.ScaleType.FIT_CENTER);
		img.setPadding(0, 0, 0, 0);
		tile.addView(img);
		
		ImageView cornerImage = new ImageView(context );
		cornerImage.setImageResource(R.drawable.ecke_orange);
		cornerImage.setLayoutParams(new ViewGroup.LayoutParams((int)(43*scale),(int)(40*scale)));
		cornerImage.setScaleType(ImageView.ScaleType.FIT_XY);
		// The offsets place the corner image at the lower right of the 140-unit preview, since 97
		// + 43 and 100 + 40 both reach 140.
		cornerImage.setTranslationX((int)(97*scale));
		cornerImage.setTranslationY((int)Math.ceil((100*scale)));
		cornerImage.bringToFront();
		tile.addView(cornerImage);

		TextView txt = new TextView(context);
		txt.setTag("text");
		// Shows the one-based page number, so pos 0 displays "1".
		txt.setText(Integer.toString(item.getPos()+1));
		txt.setTextColor(Color.WHITE);
		txt.setGravity(Gravity.CENTER_HORIZONTAL);
		txt.setLayoutParams(new ViewGroup.LayoutParams((int)(30*scale),(int)(21*scale)));
		txt.setTranslationX((int)(111*scale));
		txt.setTranslationY((int)(118*scale));
		

		
		tile.addView(txt);
		tile.setLayoutParams(new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		
		return tile;
	
	}

	/**
	 * If items with pos 0, 1, 2 have had their last two swapped, the result is [0, 2, 1].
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
