/*
 * Feeds a list of KeyPair payment methods to a list widget, each row showing the pair's attribute
 * text and its drawable icon. The constructor sets no list, so setList must supply one before the
 * widget asks for getCount.
 */
package com.obvotec.maotuanandroid.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvotec.maotuanandroid.Bean.KeyPair;
import com.obvotec.maotuanandroid.R;

import java.util.List;

public class PayMethodAdapter extends BaseAdapter {
    Context context;
    List<KeyPair> payMethods;
    LayoutInflater mInflater;
    /**
     * holder and kp are scratch fields shared by all rows and overwritten on every getView call.
     */
    ViewHolder holder;
    KeyPair kp;

    public PayMethodAdapter(Context context) {
        this.context = context;
        mInflater = LayoutInflater.from(context);
    }

    public void setList(List<KeyPair> list){
        this.payMethods = list;
    }

    @Override
    public int getCount() {
        return payMethods.size();
    }

    @Override
    public Object getItem(int i) {
        return payMethods.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        // A row is inflated and its views cached in a ViewHolder tag only when no recycled view is
        // offered. A recycled view reuses the holder stored in its tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.resource_payment_method, null);
            holder.type = convertView.findViewById(R.id.pay_name);
            holder.icon = convertView.findViewById(R.id.pay_icon);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        kp = (KeyPair) getItem(i);

        holder.type.setText(kp.getAttribute());
        holder.icon.setImageResource(kp.getDrawable());
        return convertView;
    }

    class ViewHolder {
        TextView type;
        ImageView icon;
    }

}
