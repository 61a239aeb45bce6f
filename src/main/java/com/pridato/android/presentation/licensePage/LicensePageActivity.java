/*
 * Licence page whose only action, a switch-account button, opens AuthActivity and closes this
 * page.
 */
package com.pridato.android.presentation.licensePage;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.pridato.android.R;
import com.pridato.android.presentation.Auth.AuthActivity;

public class LicensePageActivity extends AppCompatActivity {

    Button switchAccountBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.license_page);

        switchAccountBtn = findViewById(R.id.switch_account_btn);
        switchAccountBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToAuthScreen();
            }
        });
    }

    /**
     * Passes an empty value to AuthActivity.setLastLoginDate before starting it; finish() then
     * removes this page, so Back from the auth screen does not return here.
     */
    private void goToAuthScreen() {
        final Intent authScreenIntent = new Intent(this, AuthActivity.class);
        AuthActivity.setLastLoginDate("");
        startActivity(authScreenIntent);
        finish();
    }
}
