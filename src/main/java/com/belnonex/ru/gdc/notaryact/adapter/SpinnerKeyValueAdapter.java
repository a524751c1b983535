/*
 * Adapts key and display-value pairs for a spinner, held in two parallel lists where the same
 * index links a key to its value. The constructors fill the lists, and the getters and lookups
 * then move between position, key and value by that shared index. Each row view shows the value
 * and carries the key as its tag, so a caller can read the key back from the view.
 */
package com.belnonex.ru.gdc.notaryact.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SpinnerKeyValueAdapter extends BaseAdapter implements SpinnerAdapter {

    private Context context;
    private int textViewResourceId;
    private List<String> keys;
    private List<String> values;

    /**
     * This constructor always puts an empty key and value at position 0. Each entry is split on
     * "=": "7=Moscow" gives key "7" and value "Moscow", and "a=b=c" gives key "a" and value "b".
     * An entry with no "=" throws ArrayIndexOutOfBoundsException.
     */
    public SpinnerKeyValueAdapter(Context context, int textViewResourceId, String[] entries) {
        super();

        this.context = context;
        this.textViewResourceId = textViewResourceId;
        keys = new ArrayList<String>();
        values = new ArrayList<String>();
        keys.add("");
        values.add("");

        for (String e : entries) {
            keys.add(e.split("=")[0]);
            values.add(e.split("=")[1]);
        }
    }
    /**
     *
     * @param context
     * @param keys Collection<String>
     * @param values Collection<String>
     */
    public SpinnerKeyValueAdapter(Context context, int textViewResourceId, Collection<String> keys, Collection<String> values) {
        super();

        this.context = context;
        this.textViewResourceId = textViewResourceId;
        this.keys = new ArrayList<String>();
        this.values = new ArrayList<String>();

        // No blank row is added here. Pairs are matched by index, so both collections must have
        // the same size and iteration order.
        this.keys.addAll(keys);
        this.values.addAll(values);
    }

    /**
     * Returns the number of key/value pairs
     */
    @Override
    public int getCount() {
        return keys.size();
    }

    public int getPositionFromKey(String k) {
        for (int i = 0; i < keys.size(); i++) {
            if (keys.get(i).equals(k)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The loop bound comes from keys while it indexes values, so this relies on both lists having
     * equal length.
     */
    public int getPositionFromValue(String v) {
        for (int i = 0; i < keys.size(); i++) {
            if (values.get(i).equals(v)) {
                return i;
            }
        }
        return -1;
    }

    public String getKeyFromPosition(int i) {
        return keys.get(i);
    }

    @Override
    public Object getItem(int i) {
        return values.get(i);
    }

    /**
     * Returns the key/value pair's index in the dataset
     * For this implementation indexes are always equivalent to the key/value pair's position
     */
    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup view_group) {
        TextView out;
        LayoutInflater inflater = (LayoutInflater) context.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new view is inflated on every call, so the layout's root must be a TextView or the
        // cast fails. BaseAdapter's default drop-down view also comes from here.
        out = (TextView) inflater.inflate(textViewResourceId, null);
        out.setText(values.get(i));
        out.setTag(keys.get(i));
        return out;
    }
}
