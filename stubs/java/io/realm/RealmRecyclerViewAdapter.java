// Stand-in for io.realm.RealmRecyclerViewAdapter (android-adapters): a RecyclerView adapter over live results that redraws after commits.
package io.realm;

import androidx.recyclerview.widget.RecyclerView;

public abstract class RealmRecyclerViewAdapter<T extends RealmModel, VH extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<VH> {

    private final OrderedRealmCollection<T> data;
    private final boolean autoUpdate;
    /**
     * Redraws the whole list on every change, where the library notifies only the inserted,
     * removed and changed ranges.
     */
    private final OrderedRealmCollectionChangeListener<RealmResults<T>> listener =
            (results, changeSet) -> notifyDataSetChanged();

    public RealmRecyclerViewAdapter(OrderedRealmCollection<T> data, boolean autoUpdate) {
        this.data = data;
        this.autoUpdate = autoUpdate;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        if (autoUpdate && data instanceof RealmResults) {
            ((RealmResults<T>) data).addChangeListener(listener);
        }
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        if (autoUpdate && data instanceof RealmResults) {
            ((RealmResults<T>) data).removeChangeListener(listener);
        }
    }

    @Override
    public int getItemCount() {
        return data == null ? 0 : data.size();
    }

    public T getItem(int index) {
        return data == null ? null : data.get(index);
    }
}
