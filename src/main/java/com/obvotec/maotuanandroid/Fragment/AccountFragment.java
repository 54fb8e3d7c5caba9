/*
 * Builds the account page from a list of buttons. Four buttons open WebPageActivity, each passing
 * a urlString and title extra. Other buttons open the order list and the login screen, and one
 * logs the user out. Login state is kept in the "obvotec" shared preferences. onResume decides
 * what to show by checking whether the logged_user_id key is present. Logout removes that key and
 * switches the same views directly. onCreateView must run before onResume, because sph and every
 * view field are assigned there and onResume uses them.
 */
package com.obvotec.maotuanandroid.Fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.obvotec.maotuanandroid.Activity.LoginActivity;
import com.obvotec.maotuanandroid.Activity.MainActivity;
import com.obvotec.maotuanandroid.Activity.MyOrderActivity;
import com.obvotec.maotuanandroid.Activity.WebPageActivity;
import com.obvotec.maotuanandroid.R;
import com.obvotec.maotuanandroid.Tool.SharedPreferencesHelper;

public class AccountFragment extends Fragment {
    private Button btnLogin,btnContact;
    private Button btnAbout;
    private Button btnResb;
    private Button btnSec;
    private Button btnLogout;
    private Button btnOrder;
    /**
     * Created in onCreateView and shared by onResume and the logout listener, so it is null before
     * the view exists.
     */
    private SharedPreferencesHelper sph;
    private String currentUserName;
    private Context context;
    private RelativeLayout loginLayout;
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.account_layout, container, false);
        btnLogin = rootView.findViewById(R.id.btnlogin);
        btnContact = rootView.findViewById(R.id.btncontact);
        btnAbout = rootView.findViewById(R.id.btnabout);
        btnResb = rootView.findViewById(R.id.btnrespon);
        btnSec = rootView.findViewById(R.id.btnsec);
        btnLogout = rootView.findViewById(R.id.btnlogout);
        loginLayout = rootView.findViewById(R.id.login_label);
        btnOrder = rootView.findViewById(R.id.btnOder);
        context = getContext();
        // Same preference file name that CartFragment uses, so both fragments see the same login
        // keys.
        sph = new SharedPreferencesHelper(context, "obvotec");
        currentUserName = sph.getSharedPreference("logged_user_name");
        btnContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The four web buttons differ only in the urlString and title extras they put on
                // the intent.
                Intent webPageIntent = new Intent(getActivity(),
                        WebPageActivity.class);
                webPageIntent.putExtra("urlString", "https://www.store.example/contactus");
                webPageIntent.putExtra("title", "联系我们");
                getActivity().startActivity(webPageIntent);
            }
        });
        btnSec.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent webPageIntent = new Intent(getActivity(),
                        WebPageActivity.class);
                webPageIntent.putExtra("urlString", "https://www.store.example/privacypolicy");
                webPageIntent.putExtra("title", "隐私声明");
                getActivity().startActivity(webPageIntent);
            }

        });
        btnResb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent webPageIntent = new Intent(getActivity(),
                        WebPageActivity.class);
                webPageIntent.putExtra("urlString", "https://www.store.example/exceptions");
                webPageIntent.putExtra("title", "免责条款");
                getActivity().startActivity(webPageIntent);
            }

        });
        btnAbout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent webPageIntent = new Intent(getActivity(),
                        WebPageActivity.class);
                webPageIntent.putExtra("urlString", "https://www.store.example/aboutus");
                webPageIntent.putExtra("title", "关于我们");
                getActivity().startActivity(webPageIntent);
            }

        });
        btnOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent webPageIntent = new Intent(getActivity(),
                        MyOrderActivity.class);
                getActivity().startActivity(webPageIntent);
            }

        });

        btnLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only these two keys are removed, but onResume and CartFragment test only
                // logged_user_id, so removing it is what makes the user count as logged out.
                sph.remove("logged_user_id");
                sph.remove("logged_user_name");
                currentUserName=null;
                // The same visibility set as the logged-out branch of onResume, applied at once so
                // the page changes without waiting for a resume.
                btnLogin.setVisibility(View.VISIBLE);
                loginLayout.setVisibility(View.GONE);
                // INVISIBLE rather than GONE keeps the logout button's space in the layout, in
                // both places where it is hidden.
                btnLogout.setVisibility(View.INVISIBLE);
                Toast.makeText(context, "已退出登录", Toast.LENGTH_LONG).show();
            }
        });
        // Casts the host to MainActivity, so hosting this fragment in any other activity throws
        // ClassCastException.
        prepareModules();
        onclickLogin(btnLogin);
        return rootView;
    }

    //Login state is read each time the page shows
    @Override
    public void onResume() {
        super.onResume();
        // Only the key's presence is checked, not its value. When the user comes back from
        // LoginActivity, this runs again and shows the logged-in views if the key is now set.
        if(sph.contain("logged_user_id")) {
            System.out.println("login User !!!!!!!!!: " + sph.getSharedPreference("logged_user_id"));
            btnLogin.setVisibility(View.GONE);
            btnLogout.setVisibility(View.VISIBLE);
            loginLayout.setVisibility(View.VISIBLE);
        }
        else {
            btnLogin.setVisibility(View.VISIBLE);

            btnLogout.setVisibility(View.INVISIBLE);
            loginLayout.setVisibility(View.GONE);

        }
    }

     /**
      * Takes the button as a parameter instead of using the field; onCreateView passes btnLogin.
      */
     public void onclickLogin(Button btnLogin){
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent webPageIntent = new Intent(getActivity(),
                        LoginActivity.class);
                getActivity().startActivity(webPageIntent);
            }
        });
    }

    /**
     * Factory with no arguments; no Bundle is attached.
     */
    public static AccountFragment newInstance() {
        return new AccountFragment();
    }

    private void prepareModules()
    {   //Search icon setup
        ((MainActivity) getActivity()).setSearchBar(View.GONE);
        //Toolbar title change
        ((MainActivity) getActivity()).setActionBarTitle("账户");
    }

}
