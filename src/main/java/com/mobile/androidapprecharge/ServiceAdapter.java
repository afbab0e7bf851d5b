/*
 * Binds ServiceItem rows into tiles for a RecyclerView. The items list is changed in place:
 * tapping the tile titled "More" removes it, appends every overflow item and rebinds the whole
 * grid. Taps on other tiles do nothing here.
 */
package com.mobile.androidapprecharge;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.vmarecharge.app.R;

import java.util.ArrayList;

// The services grid: a tile a service; "More" makes way for the services that did not fit.
public class ServiceAdapter extends RecyclerView.Adapter<ServiceAdapter.ViewHolder>
{
    private final Activity activity;
    /**
     * Both lists belong to the caller. items grows when More is tapped; overflow is only read.
     */
    private final ArrayList<ServiceItem> items, overflow;

    public ServiceAdapter(Activity activity, ArrayList<ServiceItem> items, ArrayList<ServiceItem> overflow, Fragment fragment)
    {
        this.activity = activity;
        this.items = items;
        this.overflow = overflow;
    }
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return new ViewHolder(LayoutInflater.from(activity).inflate(R.layout.tile, parent, false));
    }
    @Override
    public void onBindViewHolder(ViewHolder holder, int position)
    {
        final ServiceItem item = items.get(position);
        holder.icon.setImageResource(item.getIconRes());
        holder.title.setText(item.getTitle());
        // The listener captures the item bound at this moment, and each rebind replaces it, so
        // after a change every tile acts on its new item.
        holder.itemView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The result of remove guards the expansion. With 12 items and More last, 11
                // remain and the overflow follows them. If More is already gone, nothing is added.
                if ("More".equals(item.getTitle()) && items.remove(item))
                {
                    items.addAll(overflow);
                    // Every position after the removed tile changes meaning, so the whole list is
                    // rebound.
                    notifyDataSetChanged();
                }
            }
        });
    }
    @Override
    public int getItemCount()
    {
        return items.size();
    }

    /**
     * Caches the tile's two views so that binds skip the lookups.
     */
    static class ViewHolder extends RecyclerView.ViewHolder
    {
        final ImageView icon;
        final TextView title;

        ViewHolder(View view)
        {
            super(view);
            icon = view.findViewById(R.id.icon);
            title = view.findViewById(R.id.title);
        }
    }
}
