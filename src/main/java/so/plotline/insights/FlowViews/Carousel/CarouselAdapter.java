/*
 * Feeds a fixed list of already-built page views to a RecyclerView-backed pager. Each holder
 * inflates an empty page layout, and binding moves the page's view into that layout's container.
 * Views are not created per position, so a single view instance moves between holders as pages are
 * recycled.
 */
package so.plotline.insights.FlowViews.Carousel;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import so.plotline.insights.R;

public class CarouselAdapter extends RecyclerView.Adapter<CarouselAdapter.ItemHolder> {

    public ArrayList<View> views;


    /**
     * The list is kept by reference, and its size is the item count.
     */
    public CarouselAdapter(ArrayList<View> views) {
        this.views = views;
    }

    @NonNull
    @Override
    public ItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Get a view from our layout XML
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.plotline_view_pager_item, parent, false);

        return new ItemHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ItemHolder holder, int position) {
        View view = views.get(position);

        // Clears whatever page the recycled holder showed before.
        holder.container.removeAllViews();
        // A view can have only one parent, so a page still held by another holder leaves it.
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        holder.container.addView(view);
    }

    @Override
    public int getItemCount() {
        return views.size();
    }

    public class ItemHolder extends RecyclerView.ViewHolder {

        public LinearLayout container;

        public ItemHolder(@NonNull View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.linearLayout);
        }
    }
}
