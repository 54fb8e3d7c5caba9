/*
 * Feeds a RecyclerView where each row shows a product name above a ViewPager of that product's
 * bitmaps. Each bind builds a fresh ImageSliderAdapter from the product's image list and the
 * product itself, so a recycled row gets a new pager adapter rather than an updated one. The
 * slider keeps its default of not clickable, so tapping its images does not open DetailActivity
 * from here.
 */
package com.obvotec.maotuanandroid.Adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvotec.maotuanandroid.Bean.Product;
import com.obvotec.maotuanandroid.R;

import java.util.List;

public class DetailAdapter extends RecyclerView.Adapter<DetailAdapter.DetailViewHolder>{

    /**
     * One listener instance is shared by every row view and every pager.
     */
    private final View.OnClickListener mOnClickListener = new MyOnClickListener();
    private Context context;
    private List<Product> productList;

    /**
     * Set when the adapter is attached to its RecyclerView and null before that.
     */
    private RecyclerView recyclerView;

    /**
     * Constructor
     * @param context
     * @param productList
     */
    public DetailAdapter(Context context, List<Product> productList) {
        this.context = context;
        this.productList = productList;
    }

    @NonNull
    @Override
    public DetailViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(context).inflate(R.layout.resource_detail_layout, null);
        //set onitemclick listener
        view.setOnClickListener(mOnClickListener);
        return new DetailViewHolder(view);
    }

    /**
     * This method will be called when the adapter
     * is attached to a RecyclerView
     */
    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    @Override
    public void onBindViewHolder(@NonNull DetailViewHolder holder, int i) {
        Product product = productList.get(i);
        holder.textTitle.setText(product.getPname());
        // An empty image list gives a pager with zero pages rather than an error.
        ImageSliderAdapter imageSliderAdapter = new ImageSliderAdapter(context, product.getPimg(), product);
        holder.viewPager.setAdapter(imageSliderAdapter);
        imageSliderAdapter.notifyDataSetChanged();
    }


    @Override
    public int getItemCount() {
        return productList.size();
    }


    class DetailViewHolder extends RecyclerView.ViewHolder {
        ImageView imageProduct;
        TextView textTitle,textPrice,textCount;
        ViewPager viewPager;

        public DetailViewHolder(@NonNull View itemView) {
            super(itemView);
            viewPager = itemView.findViewById(R.id.productpager);
            imageProduct = itemView.findViewById(R.id.imageView);
            textTitle = itemView.findViewById(R.id.textViewTitle);
            viewPager.setOnClickListener(mOnClickListener);
        }
    }//end -- DetailViewHolder


    /**
     * Its onClick body is empty, so clicks routed here from a row or pager do nothing.
     */
    class MyOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {

        }
    }
}//end -- DetailAdapter
