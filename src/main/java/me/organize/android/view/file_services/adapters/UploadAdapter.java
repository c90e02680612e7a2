/*
 * Feeds the upload list and owns the selection. Entries of the current folder become DirectoryCell
 * or FileCell rows, and an empty listing yields a single plain placeholder row. The selection is a
 * list of entries that survives folder changes. setEntries prunes it against each new listing, and
 * the cells query it through the two delegate interfaces to draw check marks and folder badges.
 */
package me.organize.android.view.file_services.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import me.organize.android.utils.Utils;
import me.organize.android.view.file_services.FileService;

public class UploadAdapter extends BaseAdapter implements DirectoryCell.Delegate, FileCell.Delegate {

    /**
     * These constants are the values getItemViewType returns; getViewTypeCount must cover the
     * highest of them.
     */
    private static final int EMPTY_VIEW_TYPE = 0;
    private static final int DIRECTORY_VIEW_TYPE = 1;
    private static final int FILE_VIEW_TYPE = 2;

    private Context context;
    private List<FileService.Entry> entries;
    /**
     * Entries the user ticked, possibly in several folders; getSelected returns this same list,
     * which the activity hands to the upload.
     */
    private List<FileService.Entry> selected = new ArrayList<FileService.Entry>();

    public UploadAdapter(Context context) {
        this.entries = Collections.emptyList();
        this.context = context;
    }

    private void bindView(View view, FileService.Entry entry, int viewType) {
        // The placeholder type is not bound, which matters because getItem returns null for it.
        if (viewType == DIRECTORY_VIEW_TYPE) {
            ((DirectoryCell)view).setEntry(entry);
        } else if (viewType == FILE_VIEW_TYPE) {
            ((FileCell)view).setEntry(entry);
        }
    }

    /**
     * Keeps a selected entry under newPath only if some listed entry is it or a directory above it.
     * Example: with "/a/b/c.jpg" selected and "/a" opened, it stays while "/a/b" is listed and is
     * dropped otherwise.
     */
    private void deselectUnexisting(String newPath) {
        List<FileService.Entry> entriesToRemove = new ArrayList<FileService.Entry>();
        // A sibling whose name only starts with the opened directory's name does not lie under it.
        String dirPath = newPath.endsWith("/") ? newPath : newPath + "/";
        // Selections outside the opened folder are not examined here, so ticks made elsewhere
        // survive.
        for (FileService.Entry entry : selected) {
            if (entry.path.startsWith(dirPath)) {
                // Pro každou vybranou položku nebo složku, která začíná nově otevřenou cestou
                boolean needRemove = true;
                for (FileService.Entry newEntry : entries) {
                    if (entry.path.equals(newEntry.path) || entry.path.startsWith(newEntry.path + "/")) {
                        // Pokud je v novém seznamu položek máme její (rodičovskou) složku, tak ji ponecháme
                        needRemove = false;
                        break;
                    }
                }
                if (needRemove) {
                    // Jinak ji odebereme z výběru
                    entriesToRemove.add(entry);
                }
            }
        }
        selected.removeAll(entriesToRemove);
    }

    private View newView(Context context, int viewType) {
        if (notEmpty()) {
            if (viewType == DIRECTORY_VIEW_TYPE) {
                return new DirectoryCell(context, this);
            } else {
                return new FileCell(context, this);
            }
        }
        return new View(context);
    }

    private boolean notEmpty() {
        return Utils.notEmpty(entries);
    }

    public void deselect(List<FileService.Entry> entries) {
        // Removal goes through List.removeAll, so matching follows Entry's equals; notifying
        // redraws the marks and badges.
        selected.removeAll(entries);
        notifyDataSetChanged();
    }

    public List<FileService.Entry> getSelected() {
        return selected;
    }

    // BaseAdapter

    @Override
    public int getCount() {
        // With no entries the list still has one row, the placeholder, instead of showing nothing.
        return notEmpty() ? entries.size() : 1;
    }

    @Override
    public FileService.Entry getItem(int position) {
        return notEmpty() ? entries.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Ids carry no meaning here, and hasStableIds reports that.
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        return notEmpty() ? (getItem(position).isDir ? DIRECTORY_VIEW_TYPE : FILE_VIEW_TYPE) : EMPTY_VIEW_TYPE;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FileService.Entry entry = getItem(position);
        int viewType = getItemViewType(position);
        // The list hands back convert views only for rows of the same type, so a placeholder View
        // is never rebound as a cell, nor a cell as the other kind.
        View view = (convertView == null) ? newView(context, viewType) : convertView;
        bindView(view, entry, viewType);
        return view;
    }

    @Override
    public int getViewTypeCount() {
        // 1 + max(2, 1) = 3, covering types 0, 1 and 2.
        return 1 + Math.max(FILE_VIEW_TYPE, DIRECTORY_VIEW_TYPE);
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    public void setEntries(List<FileService.Entry> entries, String forPath) {
        // onStartPathLoading passes null for both arguments to clear the list; selections are
        // pruned only when the given path passes Utils.notEmpty.
        this.entries = Utils.emptyIfNull(entries);
        if (Utils.notEmpty(forPath)) {
            deselectUnexisting(forPath);
        }
        notifyDataSetChanged();
    }

    public void switchSelected(FileCell fileCell) {
        FileService.Entry entry = fileCell.getEntry();
        // Only files that FileService.isAllowedFile accepts toggle; tapping any other file changes
        // nothing. Just the tapped cell redraws, not the whole list.
        if (FileService.isAllowedFile(entry.path)) {
            if (selected.contains(entry)) {
                selected.remove(entry);
            } else {
                selected.add(entry);
            }
            fileCell.checkSelected();
        }
    }

    // DirectoryCell.Delegate

    @Override
    public int getSelectedCount(String withPath) {
        int count = 0;
        // Counts selected entries at any depth below the folder. For "/a" with "/a/b/c.jpg",
        // "/a/d.jpg" and "/ab/e.jpg" selected it returns 2, because the added slash excludes
        // "/ab".
        String dirPath = withPath.endsWith("/") ? withPath : withPath + "/";
        for (FileService.Entry entry : selected) {
            if (entry.path.startsWith(dirPath)) {
                count += 1;
            }
        }
        return count;
    }

    // FileCell.Delegate

    @Override
    public boolean isSelected(FileService.Entry entry) {
        // Uses List.contains, so matching follows Entry's equals.
        return selected.contains(entry);
    }
}
