/*
 * Entry screen shown before sign-in: it hides the action bar, styles the subtitle with a font
 * bundled in assets, and offers two buttons. One opens Auth0LoginActivity and the other opens
 * EndpointActivity for a result under REQUEST_ENDPOINT_CHANGE.
 */
package com.evnetix.showcase;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

public class LoginActivity extends AppCompatActivity
{
    private static final int REQUEST_ENDPOINT_CHANGE = 2674;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.hide();
        }

        Button endpointButton = findViewById(R.id.endpoint_button);
        endpointButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onShowEndpointChange();
            }
        });

        Button auth0SignInButton = findViewById(R.id.auth0_sign_in_button);

        auth0SignInButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                attemptAuth0Login();
            }

        });

        TextView subtitle = findViewById(R.id.subtitle);
        Typeface helvetica = Typeface.createFromAsset(getAssets(), "fonts/helvetica_light.ttf");
        subtitle.setTypeface(helvetica);
    }

    public void attemptAuth0Login()
    {
        Intent intent = new Intent(this, Auth0LoginActivity.class);
        // This is a plain start with no result: the sign-in flow runs in Auth0LoginActivity and
        // this screen stays on the back stack beneath it.
        startActivity(intent);
    }

    public void onShowEndpointChange()
    {
        Intent intent = new Intent(this, EndpointActivity.class);
        // Started for a result so that EndpointActivity's setResult calls reach this activity; the
        // request code tags which screen the result came from.
        startActivityForResult(intent, REQUEST_ENDPOINT_CHANGE);
    }

}
