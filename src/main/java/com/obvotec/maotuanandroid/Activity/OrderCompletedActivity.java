/*
 * Shows a completion screen with the action bar hidden; its one button opens the order list in
 * MyOrderActivity.
 */
package com.obvotec.maotuanandroid.Activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;

import com.obvotec.maotuanandroid.Adapter.CartAdapter;
import com.obvotec.maotuanandroid.Bean.Product;
import com.obvotec.maotuanandroid.R;
import com.obvotec.maotuanandroid.Tool.SharedPreferencesHelper;

import java.util.ArrayList;
import java.util.List;

public class OrderCompletedActivity extends AppCompatActivity{
    private List<Product> productList;
    private Context context;
    private SharedPreferencesHelper sph;
    ArrayList<String> currentProducts;
    RecyclerView recyclerView;
    private CartAdapter cartAdapter;
    ArrayList<String> productJsonList;
    private Button btnDeal;

    @Override protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        this.setContentView(R.layout.activity_order_complete);
        btnDeal = findViewById(R.id.godeal);
        // Needs the support action bar to be present, as getSupportActionBar is called without a
        // null check.
        getSupportActionBar().hide();
        // Each tap starts a new MyOrderActivity on top of this one; this screen is not finished,
        // so pressing back returns to it.
        btnDeal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(OrderCompletedActivity.this, MyOrderActivity.class);
                startActivity(i);
            }
        });

    }
}
