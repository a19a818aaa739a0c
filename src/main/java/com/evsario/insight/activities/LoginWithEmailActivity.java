/*
 * Hosts three forms on one screen: login, registration and password reset. Each is a
 * ConstraintLayout, and showLoginLayout and the two link handlers each make one form visible and
 * hide the other two. Every submit button validates its fields locally, shows a cancelable
 * progress dialog held in progressDialog, and sends a LoginRequest, RegisterRequest or
 * ForgotPasswordRequest through apiClient with a callback built from this activity. Back and the
 * toolbar's up arrow return from registration or reset to the login form, and leave the screen
 * only from there.
 */
package com.evsario.insight.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.util.AppUtils;
import app.ui.activity.LoginCallback;
import app.ui.activity.RegisterCallback;
import app.ui.activity.ForgotPasswordCallback;
import app.ui.activity.BaseActivity;
import app.network.request.RegisterRequest;
import app.network.request.LoginRequest;
import app.network.request.ForgotPasswordRequest;

import com.evsario.insight.R;

public class LoginWithEmailActivity extends BaseActivity {

    public ConstraintLayout loginLayout;
    public EditText loginEmailField;
    public EditText loginPasswordField;
    public ConstraintLayout registerLayout;
    public EditText registerEmailField;
    public EditText registerPasswordField;
    public EditText registerNameField;
    public ConstraintLayout forgotPasswordLayout;
    public EditText forgotPasswordEmailField;
    /**
     * Each submit creates a new dialog and overwrites this reference, so it always points at the
     * latest one.
     */
    public ProgressDialog progressDialog;

    /**
     * CLEAR_TASK with NEW_TASK makes MainActivity the root of a fresh task, clearing the task it
     * lands in before it starts.
     */
    public static void launchMainActivity(LoginWithEmailActivity activity) {
        Intent intent = new Intent(activity, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_with_email);
        setSupportActionBar(findViewById(R.id.toolbar));
        // An empty title leaves only the up arrow on the toolbar.
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        loginLayout = findViewById(R.id.clLogin);
        loginEmailField = findViewById(R.id.etEmail);
        loginPasswordField = findViewById(R.id.etPassword);
        registerLayout = findViewById(R.id.clRegister);
        registerEmailField = findViewById(R.id.etEmailRegister);
        registerPasswordField = findViewById(R.id.etPasswordRegister);
        registerNameField = findViewById(R.id.etUserName);
        forgotPasswordLayout = findViewById(R.id.clForgotPassword);
        forgotPasswordEmailField = findViewById(R.id.etEmailFP);
        findViewById(R.id.btnLogin).setOnClickListener(v -> {
            // Checks run in order and stop at the first failure, so at most one toast shows. The
            // password is only checked for being non-empty.
            if (!AppUtils.isValidEmail(loginEmailField.getText().toString()))
                AppUtils.showToast(this, "Invalid email address");
            else if (loginPasswordField.length() == 0)
                AppUtils.showToast(this, "Invalid password");
            else {
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.label_loading));
                progressDialog.setCancelable(true);
                if (progressDialog != null)
                    progressDialog.show();
                LoginRequest request = new LoginRequest(loginEmailField.getText().toString(), loginPasswordField.getText().toString());
                apiClient.execute(this, request, new LoginCallback(this), false);
            }
        });
        findViewById(R.id.tvForgotPassword).setOnClickListener(v -> {
            forgotPasswordLayout.setVisibility(View.VISIBLE);
            loginLayout.setVisibility(View.GONE);
            registerLayout.setVisibility(View.GONE);
        });
        findViewById(R.id.tvCreateAccount).setOnClickListener(v -> {
            registerLayout.setVisibility(View.VISIBLE);
            loginLayout.setVisibility(View.GONE);
            forgotPasswordLayout.setVisibility(View.GONE);
        });
        findViewById(R.id.btnRegister).setOnClickListener(v -> {
            // Name, then email, then password are checked, each stopping at its own toast.
            if (registerNameField.length() == 0)
                AppUtils.showToast(this, "Invalid name");
            else if (!AppUtils.isValidEmail(registerEmailField.getText().toString()))
                AppUtils.showToast(this, "Invalid email address");
            else if (registerPasswordField.length() == 0)
                AppUtils.showToast(this, "Invalid password");
            else {
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.label_loading));
                progressDialog.setCancelable(true);
                if (progressDialog != null)
                    progressDialog.show();
                // Splits the trimmed name at its last space, so "Mary Ann Smith" gives the first
                // name "Mary Ann" and the last name "Smith". A single word such as "Mary" keeps an
                // empty last name.
                String firstName = registerNameField.getText().toString().trim(), lastName = "";
                String[] nameParts = firstName.split(" ");
                if (nameParts.length > 1) {
                    lastName = nameParts[nameParts.length - 1];
                    firstName = firstName.substring(0, firstName.lastIndexOf(' '));
                }
                RegisterRequest request = new RegisterRequest(firstName,
                        lastName, registerEmailField.getText().toString(), registerPasswordField.getText().toString());
                apiClient.execute(this, request, new RegisterCallback(this), false);
            }
        });
        findViewById(R.id.btnResetPassword).setOnClickListener(v -> {
            // Only the email format is checked, since the reset form has no other field.
            if (!AppUtils.isValidEmail(forgotPasswordEmailField.getText().toString()))
                AppUtils.showToast(this, "Invalid email address");
            else {
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.label_loading));
                progressDialog.setCancelable(true);
                if (progressDialog != null)
                    progressDialog.show();
                ForgotPasswordRequest request = new ForgotPasswordRequest(forgotPasswordEmailField.getText().toString());
                apiClient.execute(this, request, new ForgotPasswordCallback(this), false);
            }
        });
        findViewById(R.id.tvGoToLogin).setOnClickListener(v -> showLoginLayout());
        findViewById(R.id.tvGoToLoginRegister).setOnClickListener(v -> showLoginLayout());
        // Moves focus to a plain view so that no text field starts focused.
        findViewById(R.id.viewFocusable).requestFocus();
        // Starts on the login form regardless of the visibility the layout file gives the three
        // forms.
        showLoginLayout();
    }

    @Override
    public void onBackPressed() {
        // From registration or reset, Back returns to the login form. From login it goes to the
        // dispatcher, which finishes the screen when no other back callback is enabled.
        if (registerLayout.getVisibility() == View.VISIBLE || forgotPasswordLayout.getVisibility() == View.VISIBLE)
            showLoginLayout();
        else
            getOnBackPressedDispatcher().onBackPressed();
    }

    public final void showLoginLayout() {
        loginLayout.setVisibility(View.VISIBLE);
        forgotPasswordLayout.setVisibility(View.GONE);
        registerLayout.setVisibility(View.GONE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow reuses the back logic, so it too steps back to the login form before
        // leaving.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
