/*
 * Lets the user edit name, phone and location, prefilled from stored preferences. Save checks the
 * name, then the phone, and toasts the first problem while focusing its field. When both pass, it
 * splits the name into first and last parts and sends a profile update behind a non-cancelable
 * dialog, and UpdateProfileCallback handles the reply.
 */
package com.evsario.insight.activities;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import app.util.AppUtils;
import app.ui.activity.BaseActivity;
import app.ui.activity.UpdateProfileCallback;
import app.network.request.ProfileUpdateRequest;

import com.evsario.insight.R;

import java.util.regex.Pattern;

public class EditUserInfoActivity extends BaseActivity {

    public EditText userNameInput;
    public EditText phoneInput;
    public EditText emailInput;
    public EditText locationInput;
    public ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_user_info);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        userNameInput = findViewById(R.id.etUserName);
        phoneInput = findViewById(R.id.etPhone);
        emailInput = findViewById(R.id.etEmail);
        locationInput = findViewById(R.id.etLocation);

        // A last name is appended only when non-empty, so a stored last name of "" shows just the
        // first name.
        String userName = userPrefs.getFirstName();
        if (!TextUtils.isEmpty(userPrefs.getLastName())) {
            userName = userName + " " + userPrefs.getLastName();
        }
        userNameInput.setText(userName);
        // Each setSelection puts the cursor at the end of its prefilled text.
        userNameInput.setSelection(userNameInput.length());
        phoneInput.setText(userPrefs.getMobileNumber());
        phoneInput.setSelection(phoneInput.length());
        emailInput.setText(userPrefs.getUserEmail());
        emailInput.setSelection(emailInput.length());
        locationInput.setText(userPrefs.getLocation());
        locationInput.setSelection(locationInput.length());

        findViewById(R.id.btnSave).setOnClickListener(v -> {
            String message = null;
            View viewToRequestFocus = null;
            // Checks stop at the first failure, so an empty name is reported even when the phone
            // is also wrong.
            if (userNameInput.getText() == null ||
                    TextUtils.isEmpty(userNameInput.getText())) {
                message = "Name can't be empty";
                viewToRequestFocus = userNameInput;
            } else if (phoneInput.getText() == null ||
                    TextUtils.isEmpty(phoneInput.getText())) {
                message = "Phone number can't be empty";
                viewToRequestFocus = phoneInput;
            } else {
                // optional leading '+' followed by 8 to 12 digits, spaces ignored
                String phone = phoneInput.getText().toString();
                boolean validPhone = false;
                if (phone != null) {
                    // Spaces are dropped before matching: "+12 3456 7890" becomes "+1234567890",
                    // 10 digits, and passes; "1234567" has 7 digits and fails; a "-" anywhere
                    // fails because only digits are allowed.
                    String phoneDigits = phone.trim().replaceAll(" ", "");
                    Pattern pattern = Pattern.compile("\\+?[0-9]{8,12}");
                    validPhone = !phoneDigits.isEmpty() && pattern.matcher(phoneDigits).matches();
                }
                if (!validPhone) {
                    message = "Invalid phone number";
                    viewToRequestFocus = phoneInput;
                }
            }

            if (!TextUtils.isEmpty(message)) {
                AppUtils.showToast(EditUserInfoActivity.this, message);
                // Every branch that sets message also sets viewToRequestFocus, so this never runs
                // on null.
                viewToRequestFocus.requestFocus();
                return;
            }

            String firstName = "";
            String lastName = "";

            String nameString = userNameInput.getText()
                    .toString().trim();
            // split(" ") finds the first word, and substring keeps the rest with its inner
            // spacing: "a b c" gives first "a" and last "b c". A single word leaves the last name
            // empty.
            String[] nameStringParts = nameString.split(" ");
            firstName = nameStringParts[0];
            if (nameStringParts.length > 1) {
                lastName = nameString.substring(firstName.length())
                        .trim();
            }

            progressDialog = new ProgressDialog(EditUserInfoActivity.this);
            progressDialog.setMessage(getString(R.string.label_updating));
            // Not cancelable, so the user waits on the update; this class never dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.show();

            ProfileUpdateRequest request =
                    new ProfileUpdateRequest(firstName, lastName,
                            phoneInput.getText().toString().trim(),
                            null,
                            locationInput.getText().toString().trim());
            apiClient.execute(EditUserInfoActivity.this, request,
                    new UpdateProfileCallback(EditUserInfoActivity.this), false);
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up closes the screen without saving.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
