// Stands in for the support library's RecyclerView: a ListView child shows the rows its Adapter makes.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import java.util.HashMap;
import java.util.Map;

public class RecyclerView extends FrameLayout {
    public static final int NO_POSITION = -1;

    final ListView listView;
    private Adapter<?> adapter;

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        listView = new ListView(context);
        addView(listView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Nothing to do: the ListView measures its rows itself.
     */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    public void setLayoutManager(LayoutManager layout) {
        // Only links the manager so it can reach listView; unlike RecyclerView, the manager does
        // no layout here, and the ListView stacks the rows itself.
        layout.recyclerView = this;
    }

    public Adapter<?> getAdapter() {
        return adapter;
    }

    public void setAdapter(Adapter<?> adapter) {
        this.adapter = adapter;
        listView.setAdapter(adapter == null ? null : adapter.rows);
    }

    /**
     * Makes and binds the rows; the list reuses a row view together with its holder.
     */
    public abstract static class Adapter<VH extends ViewHolder> {
        private final Map<View, VH> holders = new HashMap<>();

        final BaseAdapter rows = new BaseAdapter() {
            @Override
            public int getCount() {
                return getItemCount();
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
                VH holder = holders.get(convertView);

                if (holder == null) {
                    // In this stub the view type is always 0, unlike RecyclerView, which passes
                    // the adapter's getItemViewType for the position.
                    holder = onCreateViewHolder(parent, 0);
                    holders.put(holder.itemView, holder);
                }

                holder.position = position;
                onBindViewHolder(holder, position);
                return holder.itemView;
            }
        };

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        /**
         * Rebinds the rows on screen.
         */
        public final void notifyDataSetChanged() {
            rows.notifyDataSetChanged();
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;
        int position = NO_POSITION;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        /**
         * The position this holder was last bound to.
         */
        public final int getAdapterPosition() {
            return position;
        }
    }

    public abstract static class LayoutManager {
        RecyclerView recyclerView;
    }
}
