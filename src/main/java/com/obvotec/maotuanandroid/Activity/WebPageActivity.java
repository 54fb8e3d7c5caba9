/*
 * Shows a web page in a WebView with JavaScript on, taking the address from the urlString extra
 * and the toolbar title from the title extra. The title is wrapped in a black font tag and parsed
 * by Html.fromHtml so it renders in black. A missing title extra is concatenated as the text null.
 */
package com.obvotec.maotuanandroid.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.obvotec.maotuanandroid.R;

public class WebPageActivity extends AppCompatActivity {
    // declare instance variables
    private WebView webView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);

        Intent intent = getIntent();
        String urlString = intent.getStringExtra("urlString");
        String title = intent.getStringExtra("title");

        webView = findViewById(R.id.webview);

        // Set toolbar title
        getSupportActionBar().setTitle(Html.fromHtml("<font color=\"#000\">" + title + "</font>"));

        webView.setPadding(0, 0, 0, 0);
        webView.setInitialScale(100);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(urlString);
    }
}
