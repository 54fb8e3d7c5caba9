/*
 * Lists recommended Product items in a RecyclerView, each row showing sold count, price, a
 * struck-through regular price and an image pager fed by ImageSliderAdapter. Tapping a row starts
 * DetailActivity with the product's pid and name. The RecyclerView captured on attach is what the
 * click listener uses to find the tapped position. The tapped view's context must be an
 * AppCompatActivity for the cast to hold.
 */
package com.obvotec.maotuanandroid.Adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvotec.maotuanandroid.Activity.DetailActivity;
import com.obvotec.maotuanandroid.Bean.Product;
import com.obvotec.maotuanandroid.R;

import java.util.List;

public class RcmAdapter extends RecyclerView.Adapter<RcmAdapter.RcmViewHolder> {

    private final View.OnClickListener mOnClickListener = new MyOnClickListener();
    private Context context;
    private List<Product> productList;
    private RecyclerView recyclerView;

    public RcmAdapter(Context context, List<Product> productList) {
        this.context = context;
        this.productList = productList;
    }

    @NonNull
    @Override
    public RcmViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated with no parent. The shared listener is set on the row root here and on the
        // pager in the holder.
        View view = LayoutInflater.from(context).inflate(R.layout.resource_rcm_layout, null);
        view.setOnClickListener(mOnClickListener);
        return new RcmViewHolder(view);
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    @Override
    public void onBindViewHolder(@NonNull RcmAdapter.RcmViewHolder holder, int position) {

        Product product = productList.get(position);

        holder.textCount.setText("已售: " + product.getPquantity());
        // The price string is shown after a dollar prefix, so a pprice of "9.9" shows as "$ 9.9".
        holder.textPrice.setText("$ " + product.getPprice());
        holder.textTitle.setText(product.getPname());
        // The regular price is written only when it is non-empty, else cleared. getRegularPrice
        // must not return null here.
        if (!product.getRegularPrice().equals("")) {
            holder.textRPrice.setText("$ " + product.getRegularPrice());
        } else {
            holder.textRPrice.setText("");
        }
        // ORing in the strike flag keeps the paint's other flags, and repeating it on a recycled
        // row changes nothing. The flag stays set even when the text is cleared.
        holder.textRPrice.getPaint().setFlags(holder.textRPrice.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        // A fresh ImageSliderAdapter is built on every bind, so a recycled pager shows the current
        // product's bitmaps and not the previous row's.
        ImageSliderAdapter adapter = new ImageSliderAdapter(context, product.getPimg(), product);
        adapter.setClickable(true);
        holder.viewPager.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return productList.size();
    }

    class RcmViewHolder extends RecyclerView.ViewHolder {
        ImageView imageProduct;
        TextView textTitle;
        TextView textCount;
        TextView textPrice;
        TextView textRPrice;
        ViewPager viewPager;

        public RcmViewHolder(@NonNull View itemView) {
            super(itemView);

            viewPager = itemView.findViewById(R.id.productpager);
            imageProduct = itemView.findViewById(R.id.imageView);
            textTitle = itemView.findViewById(R.id.textViewTitle);
            textCount = itemView.findViewById(R.id.textViewCount);
            textPrice = itemView.findViewById(R.id.textViewPrice);
            textRPrice = itemView.findViewById(R.id.textViewRPrice);
            viewPager.setOnClickListener(mOnClickListener);
        }
    }

    class MyOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            int position = recyclerView.getChildLayoutPosition(view);
            Product p = productList.get(position);
            final AppCompatActivity context = (AppCompatActivity) view.getContext();
            Intent intent = new Intent(context, DetailActivity.class);
            // Concatenating with "" turns each value into a String extra, so a null pid or name
            // arrives as the text "null".
            intent.putExtra("pid", "" + p.getPid());
            intent.putExtra("pname", "" + p.getPname());

            context.startActivity(intent);
        }
    }
}
