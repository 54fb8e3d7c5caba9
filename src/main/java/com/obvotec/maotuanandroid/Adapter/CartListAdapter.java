/*
 * Backs a ListView whose rows show a KeyPair's attribute and value. setList must be called before
 * the list asks for getCount, since keypairs starts null. Rows are recycled: a row is inflated
 * only when convertView is null, and its ViewHolder is stored in the view's tag so reused rows
 * skip findViewById.
 */
package com.obvotec.maotuanandroid.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obvotec.maotuanandroid.Bean.KeyPair;
import com.obvotec.maotuanandroid.R;

import java.util.List;

public class CartListAdapter extends BaseAdapter {
    /**
     * Declare fields
     */
    Context context;
    List<KeyPair> keypairs;

    LayoutInflater mInflater;

    class ViewHolder {
        TextView attribute;
        TextView value;
    }

    /**
     * Holds the row being bound and is reassigned on every getView call, so it keeps no state
     * between calls.
     */
    ViewHolder holder;

    /**
     * Constructor
     * @param context
     */
    public CartListAdapter(Context context) {
        this.context = context;
        this.mInflater = LayoutInflater.from(context);
    }

    /**
     * set key pairs
     */
    public void setList(List<KeyPair> keypairs) {
        this.keypairs = keypairs;
    }

    // return the key pair at the position
    public Object getItem(int position) {
        return keypairs.get(position);
    }

    @Override
    public int getCount() {
        return keypairs.size();
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift whenever the list changes.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.resource_cart_list_layout, null);
            holder.attribute = convertView.findViewById(R.id.attribute);
            holder.value = convertView.findViewById(R.id.value);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.attribute.setText(keypairs.get(position).getAttribute());
        holder.value.setText(keypairs.get(position).getValue());

        return convertView;
    }
}
