/*
 * Shows a replaceable list of facets, one FacetCell per facet, with ids taken from the hash of
 * each facet's key.
 */
package me.organize.android.view.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.Collections;
import java.util.List;

import me.organize.android.model.dao.Facet;
import me.organize.android.view.adapters.cells.FacetCell;

public class FacetsAdapter extends BaseAdapter {

    private Context mContext;
    /**
     * Starts empty so nothing shows before setFacets. A list set later is kept by reference, so it
     * must not be null, and changes the caller makes to it show up here.
     */
    List<Facet> facets = Collections.emptyList();


    public FacetsAdapter(Context context) {
        this.mContext = context;
    }

    @Override
    public int getCount() {
        return facets.size();
    }

    @Override
    public Facet getItem(int position) {
        return facets.get(position);
    }

    @Override
    public long getItemId(int position) {
        // With hasStableIds true, two facets whose keys share a hash get the same id.
        return facets.get(position).getKey().hashCode();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    public void setFacets(List<Facet> facets) {
        this.facets = facets;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView can only be a FacetCell, since this adapter creates no other view.
        final FacetCell cell = (FacetCell) convertView;
        if (cell == null) {
            FacetCell newCell = new FacetCell(mContext);
            newCell.setFacet(facets.get(position));
            return newCell;
        } else {
            cell.setFacet(facets.get(position));
            return cell;
        }
    }


}
