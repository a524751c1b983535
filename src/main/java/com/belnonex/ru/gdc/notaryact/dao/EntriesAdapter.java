/*
 * Adapts a fixed Entry array for a ListView using the list_item_entry row layout. The first time a
 * row is built, its TextViews are found once and cached in a ViewHolder stored as the row's tag.
 * Recycled rows reuse that holder and only have their text replaced.
 */
package com.belnonex.ru.gdc.notaryact.dao;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.belnonex.ru.gdc.notaryact.R;
import com.belnonex.ru.gdc.notaryact.model.Entry;

/**
 * Адаптер для представления записей
 */
public class EntriesAdapter extends ArrayAdapter<Entry> {
    private final Activity context;
    /**
     * Kept alongside the superclass copy so getView can index the array directly by position.
     */
    private final Entry[] entries;
 
    /**
     * Caches the row's TextViews so findViewById runs once per inflated row, not on every bind.
     */
    static class ViewHolder {
        public TextView textView;
        public TextView textViewSmall;
        public TextView textViewLastValue;
        public TextView textViewLastDate;
    }

    public EntriesAdapter(Activity context, Entry[] entries) {
        super(context, R.layout.list_item_entry, entries);
        this.context = context;
        this.entries = entries;
    }
 
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
       // A non-null convertView is a recycled row that already carries a ViewHolder tag from an
       // earlier call.
       View rowView = convertView;
        // reuse views
        if (rowView == null) {
            LayoutInflater inflater = context.getLayoutInflater();
            // Inflated with a null parent, so the ListView attaches the row itself.
            rowView = inflater.inflate(R.layout.list_item_entry, null, true);
            // configure view holder
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.textView = (TextView) rowView.findViewById(R.id.textCardItem);
            viewHolder.textViewSmall = (TextView) rowView.findViewById(R.id.numberCardItem);
            viewHolder.textViewLastValue = (TextView) rowView.findViewById(R.id.lastValueCardItem);
            viewHolder.textViewLastDate = (TextView) rowView.findViewById(R.id.lastDateCardItem);
            rowView.setTag(viewHolder);
        }
 
        // fill data
        ViewHolder holder = (ViewHolder) rowView.getTag();
        // Both the main text and the small text are set from the entry's toString().
        String s = entries[position].toString();
        holder.textView.setText(s);
        s = entries[position].toString();
        holder.textViewSmall.setText(s);
        
        return rowView;
    }
}
