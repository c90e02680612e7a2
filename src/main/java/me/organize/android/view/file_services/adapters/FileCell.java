/*
 * A list row for a file, showing the file name, a type icon that IconsHelper picks from the path,
 * and a thumbnail for gallery images. Its check mark state comes from the Delegate, which
 * UploadAdapter implements. setEntry binds everything, while checkSelected alone refreshes the
 * mark and text colour after a toggle.
 */
package me.organize.android.view.file_services.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import me.organize.android.R;
import me.organize.android.utils.IconsHelper;
import me.organize.android.utils.Utils;
import me.organize.android.view.file_services.FileService;
import me.organize.android.view.file_services.gallery.GalleryThumbnailLoader;

public class FileCell extends FrameLayout {

    /**
     * Reports whether the given entry is in the current selection.
     */
    public interface Delegate {
        public boolean isSelected(FileService.Entry entry);
    }

    private Delegate delegate;
    private GalleryThumbnailLoader galleryThumbnailLoader;
    private FileService.Entry entry;
    private ImageView imageView;
    private TextView textView;
    private ImageView checkImageView;

    public FileCell(Context context, Delegate delegate) {
        super(context);
        this.delegate = delegate;
        initView();
    }

    private void initView() {
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.file_cell, this);

        textView = (TextView)findViewById(R.id.fileCellTextView);
        imageView = (ImageView)findViewById(R.id.fileCellImageView);
        checkImageView = (ImageView)findViewById(R.id.fileCellCheckView);
    }

    private void loadGalleryImageThumbnail(final FileService.GalleryImage image) {
        // The loader is created on first use and reused for every later entry bound to this
        // recycled cell.
        if (galleryThumbnailLoader == null) {
            galleryThumbnailLoader = new GalleryThumbnailLoader(getContext());
        }
        galleryThumbnailLoader.loadThumbnail(image, imageView);
    }

    public void checkSelected() {
        // Files that FileService.isAllowedFile rejects cannot be selected: their mark is
        // INVISIBLE, keeping its space, unlike the GONE used for allowed but unticked files, and
        // their name is greyed out.
        if (FileService.isAllowedFile(entry.path)) {
            checkImageView.setVisibility(delegate.isSelected(entry) ? View.VISIBLE : View.GONE);
            textView.setTextColor(Utils.getColor(R.color.dark_gray_text));
        } else {
            checkImageView.setVisibility(View.INVISIBLE);
            textView.setTextColor(Utils.getColor(R.color.light_gray_text));
        }
    }

    public FileService.Entry getEntry() {
        return entry;
    }

    public void setEntry(FileService.Entry entry) {
        this.entry = entry;
        // The entry is stored first because checkSelected reads it.
        checkSelected();

        imageView.setImageResource(IconsHelper.getIcon(entry.path, "small"));
        textView.setText(entry.fileName());

        // The generic icon is set first; for gallery images the thumbnail loader then gets the
        // same image view.
        if (entry instanceof FileService.GalleryImage) {
            loadGalleryImageThumbnail((FileService.GalleryImage)entry);
        }
    }
}
