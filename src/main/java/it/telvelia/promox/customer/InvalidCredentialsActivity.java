/*
 * Shows an invalid-credentials screen whose OK button opens LoginActivity. The activity finishes
 * itself in onPause, so it does not stay behind once it is covered, for example by the login
 * screen.
 */
package it.telvelia.promox.customer;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class InvalidCredentialsActivity extends GenericActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invalid_credentials);
        Button okBtn = (Button) this.findViewById(R.id.invalidCredentialsDlgOkBtn);
        okBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent activityIntent = new Intent(InvalidCredentialsActivity.this, LoginActivity.class);
                startActivity(activityIntent);
            }
        });
    }

    @Override
    public void onPause(){
        super.onPause();
        finish();
    }
}
