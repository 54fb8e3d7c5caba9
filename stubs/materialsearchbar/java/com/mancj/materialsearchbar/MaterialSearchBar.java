// Stand-in for the MaterialSearchBar library (com.mancj), which no registry serves.
package com.mancj.materialsearchbar;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for the MaterialSearchBar library, which no registry serves: only the members that
 * the app calls. It takes typed text, hands it to onSearchConfirmed on the keyboard's search
 * action, and reports its nav button (BUTTON_NAVIGATION while search is off, BUTTON_BACK while
 * it is on) through onButtonClicked.
 */
public class MaterialSearchBar extends LinearLayout implements View.OnClickListener {
    public static final int BUTTON_NAVIGATION = 2;
    public static final int BUTTON_BACK = 3;

    private final ImageView navIcon, searchIcon, clearIcon;
    private final EditText searchEdit;
    private OnSearchActionListener onSearchActionListener;
    private boolean searchEnabled;
    private boolean navButtonEnabled;

    public MaterialSearchBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.WHITE);
        setGravity(android.view.Gravity.CENTER_VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.searchbar, this);
        navIcon = findViewById(R.id.mt_nav);
        searchIcon = findViewById(R.id.mt_search);
        clearIcon = findViewById(R.id.mt_clear);
        searchEdit = findViewById(R.id.mt_editText);
        navIcon.setOnClickListener(this);
        searchIcon.setOnClickListener(this);
        clearIcon.setOnClickListener(this);
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId != EditorInfo.IME_ACTION_SEARCH || onSearchActionListener == null) {
                    return false;
                }
                onSearchActionListener.onSearchConfirmed(searchEdit.getText());
                return true;
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v == clearIcon) {
            searchEdit.setText("");
        } else if (v == searchIcon) {
            enableSearch();
        } else if (v == navIcon && onSearchActionListener != null) {
            if (searchEnabled) {
                onSearchActionListener.onButtonClicked(BUTTON_BACK);
            } else if (navButtonEnabled) {
                onSearchActionListener.onButtonClicked(BUTTON_NAVIGATION);
            }
        }
    }

    public void setOnSearchActionListener(OnSearchActionListener onSearchActionListener) {
        this.onSearchActionListener = onSearchActionListener;
    }

    public void setNavButtonEnabled(boolean navButtonEnabled) {
        this.navButtonEnabled = navButtonEnabled;
        navIcon.setVisibility(navButtonEnabled ? VISIBLE : GONE);
    }

    /** The icon shown while search is off; 0 shows none. */
    public void setSearchIcon(int searchIconResId) {
        searchIcon.setImageResource(searchIconResId);
    }

    public void setNavIconTint(int color) {
        navIcon.setColorFilter(color);
    }

    public void setClearIconTint(int color) {
        clearIcon.setColorFilter(color);
    }

    public String getText() {
        return searchEdit.getText().toString();
    }

    public void enableSearch() {
        searchEnabled = true;
        searchEdit.setVisibility(VISIBLE);
        clearIcon.setVisibility(VISIBLE);
        searchIcon.setVisibility(GONE);
        searchEdit.requestFocus();
        if (onSearchActionListener != null) {
            onSearchActionListener.onSearchStateChanged(true);
        }
    }

    public void disableSearch() {
        searchEnabled = false;
        searchEdit.setVisibility(GONE);
        clearIcon.setVisibility(GONE);
        searchIcon.setVisibility(VISIBLE);
        if (onSearchActionListener != null) {
            onSearchActionListener.onSearchStateChanged(false);
        }
    }

    public interface OnSearchActionListener {
        void onSearchStateChanged(boolean enabled);

        void onSearchConfirmed(CharSequence text);

        void onButtonClicked(int buttonCode);
    }
}
