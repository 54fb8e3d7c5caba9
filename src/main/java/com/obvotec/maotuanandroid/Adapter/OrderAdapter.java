/*
 * Shows a list of Order objects as RecyclerView rows, each with its status, product name and order
 * time. Tapping a row opens a SweetAlertDialog with the order's code Drawable. The RecyclerView is
 * captured in onAttachedToRecyclerView, and the shared click listener uses it to turn the tapped
 * view into a list position. Clicks therefore work only once the adapter has been attached.
 */
package com.obvotec.maotuanandroid.Adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvotec.maotuanandroid.Bean.Order;
import com.obvotec.maotuanandroid.R;
import cn.pedant.SweetAlert.SweetAlertDialog;

import java.util.List;

public class OrderAdapter extends RecyclerView.Adapter<OrderAdapter.OrderViewHolder> {

    /**
     * One listener instance is shared by every row. It tells rows apart by asking recyclerView for
     * the tapped view's position.
     */
    private final View.OnClickListener mOnClickListener = new MyOnClickListener();
    public Context context;
    public List<Order> orderList;
    /**
     * Set only by onAttachedToRecyclerView and null until then, yet MyOnClickListener dereferences
     * it on every tap.
     */
    private RecyclerView recyclerView;
    public OrderAdapter(Context context, List<Order> orderList){
        this.context = context;
        this.orderList = orderList;
    }

    @NonNull
    @Override
    public OrderAdapter.OrderViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated with no parent, so the row is not attached here; RecyclerView attaches it
        // later.
        View view = LayoutInflater.from(context).inflate(R.layout.resource_order_layout,null);
        view.setOnClickListener(mOnClickListener);
        return new OrderViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull OrderAdapter.OrderViewHolder holder, int position) {
        Order order = orderList.get(position);
      // Orders with the redeemed status are drawn in light grey. Other statuses get the layout's
      // colours back, as their row may have shown a redeemed order before.
      if(order.getStatus().equals("已兑换")){
          holder.textStatus.setTextColor(Color.parseColor("#d1d1d1"));
          holder.textTitle.setTextColor(Color.parseColor("#d1d1d1"));
          holder.textTime.setTextColor(Color.parseColor("#d1d1d1"));
      } else {
          holder.textStatus.setTextColor(Color.parseColor("#E53935"));
          holder.textTitle.setTextColor(ContextCompat.getColor(context, R.color.colorBlack));
          holder.textTime.setTextColor(Color.parseColor("#757575"));
      }
        holder.textStatus.setText(order.getStatus());
        holder.textTitle.setText(order.getPname());
        holder.textTime.setText("下单时间: "+order.getTime());
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    @Override
    public int getItemCount() {
        return orderList.size();
    }

    public class OrderViewHolder extends RecyclerView.ViewHolder{
        public TextView textTitle;
        public TextView textTime;
        public TextView textPrice;
        public TextView textStatus;


        public OrderViewHolder(@NonNull View itemView) {
            super(itemView);

            textTitle = itemView.findViewById(R.id.textViewTitle);
            textTime = itemView.findViewById(R.id.textViewTime);
            textPrice = itemView.findViewById(R.id.textViewPrice);
            textStatus = itemView.findViewById(R.id.status);
        }
    }

    class MyOnClickListener implements View.OnClickListener{
        @Override
        public void onClick(View view) {
            // getChildLayoutPosition maps the tapped row back to its index, and that index reads
            // orderList directly. The list must therefore match what the RecyclerView last laid
            // out.
            int position = recyclerView.getChildLayoutPosition(view);
            Order order = orderList.get(position);
            // The fixed title text, the product name and the order's code Drawable fill the
            // dialog.
            final SweetAlertDialog sDialog = new SweetAlertDialog(context, SweetAlertDialog.CUSTOM_IMAGE_TYPE);
            sDialog.setTitleText("前往商家出示二维码即可兑换")
                    .setContentText(order.getPname())
                    .setCustomImage(order.getCode())
                    .show();
            // These lookups run after show(). They shrink the image to 250 by 250 pixels and
            // restyle the confirm button with the primary and black colours and a fixed label.
            ImageView image = sDialog.findViewById(R.id.custom_image);
            image.getLayoutParams().height = 250;
            image.getLayoutParams().width = 250;
            Button button = sDialog.findViewById(R.id.confirm_button);
            button.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimary));
            button.setText("确定");
            button.setTextColor(ContextCompat.getColor(context,R.color.colorBlack));
        }
    }
}
