/*
 * Feeds a RecyclerView with cart rows, each showing a product's type, cart amount, price, name and
 * first image. The list passed to the constructor is kept by reference, so removeProduct and
 * restoreProduct also change the caller's list, and each of them redraws every row. Each row
 * holder also exposes its delete_background and delete_foreground layouts as public fields.
 */
package com.obvotec.maotuanandroid.Adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvotec.maotuanandroid.Bean.Product;
import com.obvotec.maotuanandroid.R;

import java.util.List;

public class CartAdapter extends RecyclerView.Adapter<CartAdapter.CartViewHolder>{

    public List<Product> productList;
    public Context context;

    public CartAdapter(Context context, List<Product> productList) {
        this.context = context;
        this.productList = productList;
    }

    @NonNull
    @Override
    public CartViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(context).inflate(R.layout.resource_cart_layout, null);
        return new CartViewHolder(view);

    }

    @Override
    public void onBindViewHolder(@NonNull CartViewHolder holder, int i) {
        // The product must have at least one image, because get(0) on an empty image list throws.
        Product product = productList.get(i);
        holder.textType.setText(product.getPtype());
        // The count gets a text label in front and the price a dollar sign, both joined as plain
        // strings.
        holder.textCount.setText("数量 "+product.getCartAmount());
        holder.textPrice.setText("$ " + product.getPprice());
        holder.textTitle.setText(product.getPname());
                // set the image
                holder.imageProduct.setImageBitmap(product.getPimg().get(0));
    }


    @Override
    public int getItemCount() {
        return productList.size();
    }

    /**
     * index must be in range or remove throws. Later items shift down by one, which is why
     * restoreProduct inserting at the same index undoes the removal.
     */
    public void removeProduct(int index) {
        productList.remove(index);
        notifyDataSetChanged();
    }

    /**
     * The product goes back to its index in the list, and every row is redrawn.
     */
    public void restoreProduct(Product p, int index) {
        productList.add(index, p);
        notifyDataSetChanged();
    }

    public class CartViewHolder extends RecyclerView.ViewHolder {
        public ImageView imageProduct;
        public TextView textTitle,textPrice,textType,textCount;
        public RelativeLayout viewBackground, viewForeground;


        public CartViewHolder(@NonNull View itemView) {
            super(itemView);

            imageProduct = itemView.findViewById(R.id.imageView);
            textTitle = itemView.findViewById(R.id.textViewTitle);
            textType = itemView.findViewById(R.id.textViewType);
            textCount = itemView.findViewById(R.id.textViewCount);
            textPrice = itemView.findViewById(R.id.textViewPrice);
            viewBackground = itemView.findViewById(R.id.delete_background);
            viewForeground = itemView.findViewById(R.id.delete_foreground);
        }
    }//end -- CartViewHolder
}//end -- CartAdapter
