/*
 * Joins several adapters into one list, each section shown as a header row followed by its
 * adapter's rows. Every position is mapped by walking the sections in order and subtracting each
 * one's size, its count plus one for the header, until the position falls inside one; offset 0
 * within a section is its header. View types are numbered with 0 for headers and a block per
 * section after it, and header rows are not clickable.
 */
package com.garsaza.SecondPhoneText;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of sections, each a header row and the rows of its adapter, in the order added. At
 * most limitCount rows are shown.
 */
public class SpaSeparatedListAdapter extends BaseAdapter {

    /**
     * Section types are shifted past this one and past the types of all earlier sections.
     */
    private static final int TYPE_HEADER = 0;

    private final Context spaContext;
    private final SpaTheme theme;
    private final List<String> headers = new ArrayList<String>();
    private final List<Adapter> sections = new ArrayList<Adapter>();

    /**
     * Caps getCount only; with the default of 50, headers included, the list asks for no row past
     * the fiftieth.
     */
    public int limitCount = 50;

    public SpaSeparatedListAdapter(Context ctx, SpaTheme theme) {
        spaContext = ctx;
        this.theme = theme;
    }

    public void addSection(String header, Adapter adapter) {
        headers.add(header);
        sections.add(adapter);
        // Any section's change refreshes this adapter, since every position depends on the counts
        // of all sections before it.
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Rows of all sections plus one header each; sections of 2 and 3 items give 7.
     */
    private int fullCount() {
        int total = 0;
        for (Adapter adapter : sections) total += adapter.getCount() + 1;
        return total;
    }

    @Override
    public int getCount() {
        return Math.min(fullCount(), limitCount);
    }

    /** The header's title for a header row, else the section's item. */
    @Override
    public Object getItem(int position) {
        // With sections of 2 and 3 items, position 3 passes the first section (size 3), drops to 0
        // and is the second header; position 4 becomes item 0 of the second section. Past the end
        // it returns null.
        for (int i = 0; i < sections.size(); i++) {
            int size = sections.get(i).getCount() + 1;
            if (position == 0) return headers.get(i);
            if (position < size) return sections.get(i).getItem(position - 1);
            position -= size;
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The id is only the position, so it shifts whenever rows ahead of it are added or
        // removed.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // One type for headers plus each section's own count; sections with 2 and 1 types give 4.
        int total = 1;
        for (Adapter adapter : sections) total += adapter.getViewTypeCount();
        return total;
    }

    @Override
    public int getItemViewType(int position) {
        // With those sections, the second section's type 0 maps to 1 + 2 = 3; past the last row -1
        // is returned.
        int type = 1;
        for (Adapter adapter : sections) {
            int size = adapter.getCount() + 1;
            if (position == 0) return TYPE_HEADER;
            if (position < size) return type + adapter.getItemViewType(position - 1);
            position -= size;
            type += adapter.getViewTypeCount();
        }
        return -1;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returning false makes the list ask isEnabled for each row, which is how header rows are
        // turned off.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return getItemViewType(position) != TYPE_HEADER;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        for (int i = 0; i < sections.size(); i++) {
            Adapter adapter = sections.get(i);
            int size = adapter.getCount() + 1;
            if (position == 0) {
                // The list hands back a recycled view of the same type, so a header row gets a
                // header; any other view is replaced by a new TextView. Padding is in pixels.
                TextView header = convertView instanceof TextView ? (TextView) convertView : new TextView(spaContext);
                header.setText(headers.get(i));
                header.setTextColor(theme.receiveTextColor);
                header.setBackgroundResource(theme.sendColor);
                header.setPadding(8, 4, 8, 4);
                return header;
            }
            // Item rows get the section's own view, with the position made relative to that
            // section.
            if (position < size) return adapter.getView(position - 1, convertView, parent);
            position -= size;
        }
        return null;
    }
}
