/*
 * Backs a ListView of meal types as a single-choice list: each row shows a type, a dollar price
 * and a radio button that mirrors the type's selected flag. The radio buttons are unclickable, so
 * selection changes only through select(position), which updates the flags on the shared list and
 * then redraws. setList must be called before the list is shown, since mealTypes starts null.
 */
package com.obvotec.maotuanandroid.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.obvotec.maotuanandroid.Bean.MealType;
import com.obvotec.maotuanandroid.R;

import java.util.List;

public class ListAdapter extends BaseAdapter {

    /**
     * Declare fields
     */
    Context context;
    List<MealType> mealTypes;

    /**
     * Scratch reference to the item being bound, meaningful only during getView.
     */
    MealType mt;

    LayoutInflater mInflater;

    class ViewHolder {
        TextView price, type;
        RadioButton radioBtn;
    }

    ViewHolder holder;

    /**
     * Constructor
     * @param context
     */
    public ListAdapter(Context context) {
        this.context = context;
        this.mInflater = LayoutInflater.from(context);
    }

    /**
     * init meal types
     */
    public void setList(List<MealType> mealTypes) {
        this.mealTypes = mealTypes;
    }

    /**
     * Select the meal type
     * @param position
     */
    public void select(int position) {
        // Example with four types and index 2 selected: select(0) sets 0 to true and 1, 2 and 3 to
        // false. Selecting a row that is already selected changes no flags but still redraws, and
        // after any call the given position is selected.
        if (!mealTypes.get(position).isSelected()) { // not selected yet
            mealTypes.get(position).setSelected(true);
            for (int i = 0; i < mealTypes.size(); i++) {
                if (i != position)
                    mealTypes.get(i).setSelected(false);
            }
        }
        notifyDataSetChanged();
    }


    @Override
    public int getCount() {
        return mealTypes.size();
    }

    @Override
    public Object getItem(int position) {
        return mealTypes.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.resource_detail_list_layout, null);
            holder.radioBtn = convertView.findViewById(R.id.radioButton);
            // Left unclickable so the checked state comes only from the MealType flag set during
            // binding.
            holder.radioBtn.setClickable(false);
            holder.price = convertView.findViewById(R.id.price);
            holder.type = convertView.findViewById(R.id.type);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        mt = (MealType) getItem(position);
        holder.radioBtn.setChecked(mt.isSelected());
        holder.type.setText(mt.getPtype());
        holder.price.setText("$ " + mt.getPprice());

        return convertView;
    }

}
