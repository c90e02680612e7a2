/*
 * A list row for a folder. It inflates its layout into itself and shows the folder name plus a
 * badge counting the selected files anywhere beneath that folder. The count comes from the
 * Delegate, which UploadAdapter implements, and is read each time setEntry binds an entry.
 */
package me.organize.android.view.file_services.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import me.organize.android.R;
import me.organize.android.view.file_services.FileService;

public class DirectoryCell extends FrameLayout {

    /**
     * Answers how many selected entries have paths under the given folder path.
     */
    public interface Delegate {
        public int getSelectedCount(String withPath);
    }

    private Delegate delegate;
    private FileService.Entry entry;
    private ImageView imageView;
    private TextView selectedCountTextView;
    private TextView textView;

    public DirectoryCell(Context context, Delegate delegate) {
        super(context);
        this.delegate = delegate;
        initView();
    }

    private void initView() {
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.directory_cell, this);

        textView = (TextView)findViewById(R.id.directoryCellTextView);
        imageView = (ImageView)findViewById(R.id.directoryCellImageView);
        selectedCountTextView = (TextView)findViewById(R.id.directoryCellSelectedCountTextView);
    }

    public FileService.Entry getEntry() {
        return entry;
    }

    public void setEntry(FileService.Entry entry) {
        this.entry = entry;

        textView.setText(entry.fileName());
        int selectedCount = delegate.getSelectedCount(entry.path);
        // A zero count hides the badge with GONE so it takes no space; the text is rewritten only
        // when the badge will be shown.
        selectedCountTextView.setVisibility((selectedCount > 0) ? View.VISIBLE : View.GONE);
        if (selectedCount > 0) {
            selectedCountTextView.setText(String.valueOf(selectedCount));
        }
    }
}
