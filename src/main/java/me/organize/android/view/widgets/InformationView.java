/*
 * Builds a status panel from a layout holding an image, a text, a button and a progress bar.
 * setErrorMessage and setInfoMessage swap the picture and message and decide whether the button
 * shows. The getters let callers wire the button and control the progress bar, which neither
 * setter touches.
 */
package me.organize.android.view.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import me.organize.android.R;
import me.organize.android.utils.Utils;

public class InformationView extends FrameLayout {

    private Button button;
    private ImageView imageView;
    private ProgressBar progressBar;
    private TextView textView;

    public InformationView(Context context) {
        super(context);
        // Every constructor runs initView, so the child references are set however the view is
        // created.
        initView();
    }

    public InformationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public InformationView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    private void initView() {
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Using this as the root attaches the inflated views directly to this FrameLayout, so the
        // findViewById calls below find them.
        inflater.inflate(R.layout.information_view, this);
        imageView = (ImageView)findViewById(R.id.information_image);
        textView = (TextView)findViewById(R.id.information_text);
        button = (Button)findViewById(R.id.information_button);
        progressBar = (ProgressBar)findViewById(R.id.information_progress);
    }

    public Button getButton() {
        return button;
    }

    public ImageView getImageView() {
        return imageView;
    }

    public ProgressBar getProgressBar() {
        return progressBar;
    }

    public TextView getTextView() {
        return textView;
    }

    public void setErrorMessage(String message, String buttonText) {
        imageView.setImageResource(R.drawable.bird_confused);
        textView.setText(message);
        // The button shows only when button text is given; otherwise its text is cleared and it is
        // hidden.
        button.setText(Utils.notEmpty(buttonText) ? buttonText : "");
        button.setVisibility(Utils.notEmpty(buttonText) ? View.VISIBLE : View.GONE);
    }

    public void setInfoMessage(String message) {
        imageView.setImageResource(R.drawable.bird);
        textView.setText(message);
        // Info messages never show the button.
        button.setVisibility(View.GONE);
    }

}
