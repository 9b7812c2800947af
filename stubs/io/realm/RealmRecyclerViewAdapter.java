package io.realm;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Stand-in for Realm's RecyclerView adapter base: with autoUpdate, the list is redrawn whenever
 * its results change.
 */
public abstract class RealmRecyclerViewAdapter<T extends RealmObject, S extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<S> {

    public RealmRecyclerViewAdapter(RealmResults<T> data, boolean autoUpdate) {
        if (autoUpdate && data != null) {
            data.addChangeListener(results -> notifyDataSetChanged());
        }
    }
}
