/*
 * Feeds a grid from two parallel arrays, titles and icon resource ids. Position n binds titles[n]
 * and icons[n] into a tile layout.
 */
package com.mobile.androidapprecharge;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.vmarecharge.app.R;

// The menu grid: a tile, icon and title, a menu entry.
public class MenuAdapter extends BaseAdapter
{
    private final Activity activity;
    private final String[] titles;
    /**
     * Must hold at least as many entries as titles, since the count comes from titles.
     */
    private final int[] icons;

    public MenuAdapter(Activity activity, String[] titles, int[] icons)
    {
        this.activity = activity;
        this.titles = titles;
        this.icons = icons;
    }
    @Override
    public int getCount()
    {
        return titles.length;
    }
    @Override
    public Object getItem(int position)
    {
        // The item is the title and the id is the position, so clicks identify entries by their
        // index.
        return titles[position];
    }
    @Override
    public long getItemId(int position)
    {
        return position;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // A recycled tile gets both its icon and its title rebound, so nothing lingers from its
        // earlier position.
        View view = convertView != null ? convertView : LayoutInflater.from(activity).inflate(R.layout.tile, parent, false);
        ((ImageView) view.findViewById(R.id.icon)).setImageResource(icons[position]);
        ((TextView) view.findViewById(R.id.title)).setText(titles[position]);
        return view;
    }
}
