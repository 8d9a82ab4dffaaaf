/*
 * Supplies the navigation drawer's rows from two parallel arrays, titles and icon resources, both
 * read at the same position. getView reuses a recycled row when it is given one, then sets the
 * icon, the title and its colour. setSelectedItem stores the highlighted position and asks the
 * list to rebind, so the colour change shows at once. Title colours are read from the shared
 * ThemeColors each time a row is bound.
 */
package app.media.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.media.util.ThemeColors;
import us.syvitro.musictagger.R;

/**
 * The drawer rows: an icon and a title each. The selected row's title takes the accent colour.
 */
public class NavigationDrawerAdapter extends BaseAdapter {

    private final Context context;
    /**
     * The row count comes from titles alone, so icons must be at least as long as titles or
     * getView goes past its end.
     */
    private String[] titles;
    private int[] icons;
    /**
     * Starts at 0, so the first row is highlighted until setSelectedItem is called.
     */
    private int selectedItem;

    public NavigationDrawerAdapter(Context context, String[] titles, int[] icons, boolean selectable) {
        this.context = context;
        this.titles = titles;
        this.icons = icons;
    }

    /**
     * No notifyDataSetChanged is called here; new arrays show only on the list's next rebind.
     */
    public void setItems(String[] titles, int[] icons) {
        this.titles = titles;
        this.icons = icons;
    }

    public void setSelectedItem(int position) {
        selectedItem = position;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return titles.length;
    }

    @Override
    public Object getItem(int position) {
        return titles[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is fully rebound (icon, text and colour), so nothing from its previous
        // position carries over.
        View row = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.drawer_list_item, parent, false);
        ((ImageView) row.findViewById(R.id.icon)).setImageResource(icons[position]);
        TextView title = (TextView) row.findViewById(R.id.title);
        title.setText(titles[position]);
        if (position == selectedItem) {
            title.setTextColor(ThemeColors.getInstance().getAccentColor());
        } else {
            // The colour is set on every bind: white when ThemeColors' dirty flag is set,
            // otherwise a fixed dark grey. Without this branch, a recycled row that was once
            // selected would keep the accent colour.
            title.setTextColor(ThemeColors.getInstance().dirty ? Color.WHITE : 0xFF212121);
        }
        return row;
    }
}
