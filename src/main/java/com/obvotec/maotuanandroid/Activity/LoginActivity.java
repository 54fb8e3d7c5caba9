/*
 * Signs a user in by posting the typed username and password to a login endpoint. A response
 * carrying an "ID" stores the user in shared preferences and opens MainActivity. A second request
 * fetches the customer record and writes the email, mobile and names to the same preferences; it
 * runs while navigation proceeds, so those keys may be written after MainActivity starts.
 * login(sign) combines the server's answer with validate(), which reads uEmail and uPsw, so
 * postLoginData sets those fields before sending.
 */
package com.obvotec.maotuanandroid.Activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.obvotec.maotuanandroid.R;
import com.obvotec.maotuanandroid.Tool.SharedPreferencesHelper;
import cn.pedant.SweetAlert.SweetAlertDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {
    private EditText txtEmail, txtPsw;
    private Button btnLogin;
    private TextView btnRegister;
    private RequestQueue requestQueue;
    /**
     * uEmail and uPsw snapshot the form at submit time; validate() and the stored email read
     * these.
     */
    private String uEmail, uPsw, actionURL, currentUserID,
            currentMobile = "", currentEmail = "";
    private Context context;
    private SweetAlertDialog sad;
    private SharedPreferencesHelper sph;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        btnLogin = findViewById(R.id.btn_login);
        btnRegister = findViewById(R.id.link_signup);
        txtEmail = findViewById(R.id.input_email);
        txtPsw = findViewById(R.id.input_password);
        context = this;
        sph = new SharedPreferencesHelper(context, "obvotec");
        requestQueue = Volley.newRequestQueue(context);
        getSupportActionBar().hide();
        btnLogin.setEnabled(true);

        Bundle bundle = this.getIntent().getExtras();
        // When the launching intent has extras, "email" and "psw" prefill the form.
        if (bundle != null) {
            String email = bundle.getString("email");
            String psw = bundle.getString("psw");
            txtEmail.setText(email);
            txtPsw.setText(psw);
        }

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                postLoginData(txtEmail.getText().toString(), txtPsw.getText().toString());
            }
        });
        btnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
                startActivity(intent);
            }
        });
    }


    public void postLoginData(String username, String password) {

        // The progress dialog stays up until a successful login cancels it or onLoginFailed does.
        sad = new SweetAlertDialog(context, SweetAlertDialog.PROGRESS_TYPE)
                .setTitleText("登录中");
        sad.getProgressHelper().setBarColor(Color.BLACK);
        sad.show();

        uEmail = txtEmail.getText().toString();
        uPsw = txtPsw.getText().toString();

        // The credentials go in the body, where no log records them.
        JSONObject params = new JSONObject();
        try {
            params.put("username", username);
            params.put("password", password);
            params.put("consumer_key", "YOUR_CONSUMER_KEY");
            params.put("consumer_secret", "YOUR_CONSUMER_SECRET");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        actionURL = "https://shop.example/wp-json/custom-plugin/login";
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, actionURL, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try{
                    // A response without "ID" throws here and is handled as a failed login in the
                    // catch block.
                    String userID = response.getString("ID");
                    if (userID != null) {
                        // login(true) returns true only when validate() also passes, so a server
                        // success with a too-short password still fails.
                        if (login(true)) {
                            currentUserID = userID;
                            // Sent before the preferences below are written; its response later
                            // overwrites logged_user_email with the server's email.
                            getUserInfo();
                            // store to sharedpreferences
                            sph.put("logged_user_email", uEmail);
                            sph.put("logged_user_id", userID);
                            // login successfully, redirect to main page
                            sad.cancel();
                            Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                            startActivity(intent);
                        }
                    }
                }
                catch(Exception e){
                    System.out.println(e.getMessage());
                    login(false);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                login(false);
            }
        });
        requestQueue.add(request);

    }


    /**
     * Fetches the customer by currentUserID. Every field is read before any is stored, so a
     * missing "billing", "phone", "email" or name field skips all four writes silently.
     */
    public void getUserInfo() {
        String url = "https://shop.example/wp-json/wc/v2/customers/" + currentUserID + "?consumer_key=YOUR_CONSUMER_KEY&consumer_secret=YOUR_CONSUMER_SECRET";
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONObject billing = response.getJSONObject("billing");
                    currentEmail = response.getString("email");
                    currentMobile = billing.getString("phone");
                    String fName = response.getString("first_name");
                    String lName = response.getString("last_name");
                    sph.put("logged_user_mobile", currentMobile);
                    sph.put("logged_user_email", currentEmail);
                    sph.put("logged_user_fname", fName);
                    sph.put("logged_user_lname", lName);
                } catch (Exception e) {

                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                volleyError.printStackTrace();
            }
        });
        requestQueue.add(request);
    }

    /**
     * Returns validate() && sign at once. The posted runnable (delay 0) runs afterwards on the
     * main thread and calls onLoginFailed when either check fails. Example: sign true with
     * password "ab" returns false, and the runnable then shows the failure toast.
     */
    private boolean login(final boolean sign) {
        //checking the information entered by the user
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!validate()) {
                    onLoginFailed();
                    return;
                }
                if(!sign){
                    onLoginFailed();
                    return;
                }
            }
        }, 0);
        return validate() && sign;
    }

    @Override
    protected void onDestroy() {
        requestQueue.stop();
        super.onDestroy();
    }

    /**
     * Closes the progress dialog, so it needs sad set by postLoginData.
     */
    public void onLoginFailed() {
        sad.cancel();
        Toast.makeText(getBaseContext(), "登录失败，请重新登录", Toast.LENGTH_LONG).show();
        btnLogin.setEnabled(true);
    }

    /**
     * The password must have at least 3 characters; the username only has to be non-empty. Each
     * failing field gets an error marker, and a passing field has its marker cleared.
     */
    public boolean validate() {
        boolean valid = true;

        if (uPsw.isEmpty() || uPsw.length() < 3) {
            txtPsw.setError("密码格式不正确");
            valid = false;
        } else {
            txtPsw.setError(null);
        }

        if (uEmail.isEmpty()) {
            txtEmail.setError("请输入正确的邮箱或用户名");
            valid = false;
        } else {
            txtEmail.setError(null);
        }

        return valid;
    }
}
