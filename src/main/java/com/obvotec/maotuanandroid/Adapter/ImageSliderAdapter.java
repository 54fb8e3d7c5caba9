package com.obvotec.maotuanandroid.Adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.obvotec.maotuanandroid.Activity.DetailActivity;
import com.obvotec.maotuanandroid.Bean.Product;
import com.obvotec.maotuanandroid.R;

import java.util.List;

/**
 * This is the adapter of the image slider
 */
public class ImageSliderAdapter extends PagerAdapter {
    private List<String> imgUrls;
    private LayoutInflater inflater;
    private Context mContext;
    /**
     * Only one source is used. imageList (resource ids) wins over bitmaps, and with
     * neither the pager is empty.
     */
    private Integer[] imageList;
    private List<Bitmap> bitmaps;
    private Boolean isClickable = false;
    private Product currentProduct;
    private View.OnClickListener mOnClickListener = new MyOnClickListener();

    /**
     * Constructor
     * @param context
     */
    public ImageSliderAdapter(Context context) {
        // This leaves inflater, imageList and bitmaps null, so getCount() is 0 and no page is
        // ever inflated.
        this.mContext = context;
    }

    /**
     * Constructor
     * @param context
     */
    public ImageSliderAdapter(Context context, List<Bitmap> bitmaps, Product currentProduct) {
        // bitmaps is kept by reference. currentProduct is the product opened when an image is
        // tapped.
        this.mContext = context;
        this.bitmaps = bitmaps;
        this.inflater = LayoutInflater.from(context);
        this.currentProduct = currentProduct;
    }

    /**
     * Constructor
     * @param context,imageList
     */
    public ImageSliderAdapter(Context context, Integer[] imageList) {
        this.mContext = context;
        this.imageList = imageList;
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * get is clickable or not
     */
    public Boolean getClickable() {
        return this.isClickable;
    }

    /**
     * set is clickable or not
     */
    public void setClickable(Boolean clickable) {
        this.isClickable = clickable;
    }


    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // inflate pager_layout.xml
        View view = inflater.inflate(R.layout.pager_layout, container, false);
        ImageView imageView = view.findViewById(R.id.imageView);
        // This follows the same precedence as getCount(), so the page count and the content come
        // from the same source. Only bitmap pages take clicks.
        if (imageList != null)
        {
            imageView.setImageResource(imageList[position]);
        }
        else if(bitmaps!=null)
        {
                imageView.setImageBitmap(bitmaps.get(position));
                imageView.setOnClickListener(mOnClickListener);
        }
        // The view must be added to the container and returned. isViewFromObject() relies on the
        // returned object being this same view.
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        if (imageList != null)
            return imageList.length;
        if (bitmaps != null)
            return bitmaps.size();
        return 0;
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view == o;
    }

    class MyOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Taps do nothing until setClickable(true). The view's context must be an
            // AppCompatActivity or the cast throws. Extras go out as strings, so pid 7 becomes
            // "7".
            if(isClickable)
            {
                AppCompatActivity c = (AppCompatActivity)view.getContext();
                Intent intent = new Intent(c, DetailActivity.class);
                intent.putExtra("pid", ""+currentProduct.getPid());
                intent.putExtra("pname", ""+currentProduct.getPname());
                c.startActivity(intent);
            }
        }
    }
}
