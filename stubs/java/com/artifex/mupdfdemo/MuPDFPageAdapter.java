// Stand-in for MuPDF's MuPDFPageAdapter (com.artifex.mupdfdemo, not served by any registry): one
// plain page view (a blank page with its number, A4-shaped) per page of the MuPDFCore.
package com.artifex.mupdfdemo;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class MuPDFPageAdapter extends BaseAdapter {

    private final Context context;
    private final MuPDFCore core;

    public MuPDFPageAdapter(Context context, MuPDFCore core) {
        this.context = context;
        this.core = core;
    }

    @Override
    public int getCount() {
        return core.countPages();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView pageView = (TextView) convertView;
        if (pageView == null) {
            pageView = new TextView(context);
            pageView.setBackgroundColor(Color.WHITE);
            pageView.setTextColor(Color.BLACK);
            pageView.setGravity(Gravity.CENTER);
            // MuPDF's adapter sizes each view from the page size MuPDFCore reports; this stub uses
            // screen width times 297/210, so 1080 px gives 1527.
            pageView.setMinHeight(context.getResources().getDisplayMetrics().widthPixels * 297 / 210);
        }
        pageView.setText((position + 1) + " / " + getCount());
        return pageView;
    }
}
