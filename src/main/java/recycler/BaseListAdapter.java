package recycler;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.mt.downloader.widget.AdapterViewHolder;

import java.util.List;

/** The project's list adapter: BRVAH's BaseQuickAdapter whose rows bind themselves (AdapterViewHolder.bind). */
public abstract class BaseListAdapter<T, VH extends BaseViewHolder> extends BaseQuickAdapter<T, VH> {

    public BaseListAdapter(int layoutResId) {
        super(layoutResId);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void convert(VH holder, T item) {
        if (holder instanceof AdapterViewHolder) {
            ((AdapterViewHolder<T>) holder).bind(item);
        }
    }

    public List<T> getItems() {
        return getData();
    }

    /** Goes through remove(int), which subclasses extend to keep their per-row state in step. */
    public void removeItem(int position) {
        remove(position);
    }

    public void notifyDataChanged() {
        notifyDataSetChanged();
    }
}
