/*
 * Collects sign-up fields, checks them locally, then posts a new customer record as JSON through a
 * Volley queue. On success it opens the login screen with the entered email and password. Each
 * button press rereads all five inputs into the u* fields, builds the request body and runs
 * validate(), which reads those same fields, so the reads must come first. Any failure, local or
 * from the server, goes through onSignupFailed(), which closes the progress dialog if one exists
 * and leaves the button enabled for another try.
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
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.obvotec.maotuanandroid.R;
import com.obvotec.maotuanandroid.Tool.SharedPreferencesHelper;
import cn.pedant.SweetAlert.SweetAlertDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends AppCompatActivity {

    private Context context;
    private Button btnRegister;
    private EditText txtEmail, txtPsw, txtPswAgain, txtName, txtMobile;
    /**
     * One queue, created in onCreate, serves every button press; it is stopped in onDestroy.
     */
    private RequestQueue requestQueue;
    /**
     * Progress dialog for the current request; it stays null until the first press that passes
     * validation, which is why onSignupFailed checks it before cancelling.
     */
    private SweetAlertDialog sad;
    private SharedPreferencesHelper sph;
    /**
     * Snapshot of the inputs taken on each click; validate() and registerFinished() read these
     * strings rather than the EditTexts.
     */
    private String uPsw, uEmail, uPswA, uMobile, uName;
    private String actionURL;
    private JSONObject jsonObject;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_register);
        btnRegister = findViewById(R.id.btn_register);
        txtEmail = findViewById(R.id.input_email);
        txtPsw = findViewById(R.id.input_password);
        txtPswAgain = findViewById(R.id.input_repassword);
        txtName = findViewById(R.id.input_name);
        txtMobile = findViewById(R.id.input_mobile);

        jsonObject = new JSONObject();

        // shared preferences instance
        sph = new SharedPreferencesHelper(context, "obvotec");
        requestQueue = Volley.newRequestQueue(context);

        //hide actionbar
        getSupportActionBar().hide();

        btnRegister.setEnabled(true);
        btnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uEmail = txtEmail.getText().toString();
                uPsw = txtPsw.getText().toString();
                uPswA = txtPswAgain.getText().toString();
                uMobile = txtMobile.getText().toString();
                uName = txtName.getText().toString();

                // The body nests as {"customer": {first_name, email, password, billing_address:
                // {phone, first_name}}}, with the name written at both levels. It is built before
                // validation, so a failed check simply discards it.
                JSONObject params = new JSONObject();
                actionURL = "https://shop.example/wc-api/v3/customers?consumer_key=YOUR_CONSUMER_KEY&consumer_secret=YOUR_CONSUMER_SECRET";
                try {
                    JSONObject billing = new JSONObject();
                    billing.put("phone", uMobile);
                    billing.put("first_name", uName);

                    JSONObject customer = new JSONObject();
                    customer.put("first_name", uName);
                    customer.put("email", uEmail);
                    customer.put("password", uPsw);
                    customer.put("billing_address", billing);

                    params.put ("customer",customer);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (validate())
                {
                    // Shown only after validation passes, so a failed local check never opens the
                    // dialog.
                    sad = new SweetAlertDialog(context,SweetAlertDialog.PROGRESS_TYPE).setTitleText("注册中");
                    sad.getProgressHelper().setBarColor(Color.BLACK);
                    sad.show();

                    JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, actionURL, params,
                            new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    // Close the progress dialog, ask for the email check, and
                                    // open the login screen.
                                    System.out.println("success: " + response);
                                    sad.cancel();
                                    // The success toast asks the user to follow the verification
                                    // link sent to the registered email before logging in.
                                    Toast.makeText(getBaseContext(), "请在登录前，先前往注册邮箱点击验证链接", Toast.LENGTH_LONG).show();
                                    registerFinished();
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    error.printStackTrace();
                                    System.out.println("error: " +  error);
                                    // Network and HTTP errors end in the same failure toast as a
                                    // failed local check.
                                    onSignupFailed();
                                }
                            }
                    ) {
                        @Override
                        public Map<String, String> getHeaders() throws AuthFailureError {
                            Map<String, String> headers = new HashMap<>();
                            headers.put("Content-Type", "application/json");
                            return headers;

                        }
                        @Override
                        public String getBodyContentType() {
                            return "application/json";
                        }
                    };
                    // Volley sends the request off the main thread and calls the listeners above
                    // back on the main thread.
                    requestQueue.add(jsonObjectRequest);
                } else {
                    onSignupFailed();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Stops the queue's dispatchers so queued requests are not sent after the screen is
        // destroyed.
        requestQueue.stop();
        super.onDestroy();
    }

    /**
     * Hands the just-registered email and password to LoginActivity as extras named email and psw.
     * finish() is not called, so this screen stays on the back stack.
     */
    public void registerFinished()
    {
        Intent intent = new Intent(this, LoginActivity.class);
        intent.putExtra("email", uEmail);
        intent.putExtra("psw", uPsw);
        startActivity(intent);
    }

    private boolean register(final boolean isValidated) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!validate()) {
                    onSignupFailed();
                    return;
                }
                if (!isValidated) {
                    onSignupFailed();
                    return;
                }
            }
        }, 0);
        return true;
    }

    /**
     * Shared failure path: shows a long failure toast, cancels the dialog only if it was ever
     * created, and sets the button enabled.
     */
    public void onSignupFailed() {
        Toast.makeText(getBaseContext(), "注册失败", Toast.LENGTH_LONG).show();
        if (sad != null)
            sad.cancel();
        btnRegister.setEnabled(true);
    }

    /**
     * All four checks always run, so every bad field shows its own error at once, and a passing
     * field has its error cleared with null. The name field is not checked.
     */
    public boolean validate() {
        boolean valid = true;

        //check password
        if (uPsw.isEmpty() || uPsw.length() < 2) {
            txtPsw.setError("密码格式不正确");
            valid = false;
        } else {
            txtPsw.setError(null);
        }

        //check email
        String emailRegex = "^[a-zA-Z0-9_.-]+@[a-zA-Z0-9-]+(\\.[a-zA-Z0-9-]+)*\\.[a-zA-Z0-9]{2,6}$";
        if (uEmail.isEmpty() || !uEmail.matches(emailRegex)) {
            txtEmail.setError("请输入正确的邮箱");
            valid = false;
        } else {
            txtEmail.setError(null);
        }

        //check password again
        if (uPswA.isEmpty() || !uPswA.equals(uPsw)) {
            txtPswAgain.setError("请输入与之前相同的密码");
            valid = false;
        } else {
            txtPswAgain.setError(null);
        }

        //check mobile
        if (uMobile.isEmpty() || uMobile.length() != 10) {
            txtMobile.setError("请输入正确的手机号");
            valid = false;
        } else {
            txtMobile.setError(null);
        }

        return valid;
    }
}
