package com.torritor.autocleaner;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

/**
 * Shown when the storage permission is refused for good. It tells where to grant it, and its
 * button goes back to the screen that opened it.
 */
public class NotAllowedActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_not_allowed);

        Button back = findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // MainActivity sets the flag to true before it starts this screen, SettingsActivity
                // to false.
                if (MainActivity.mainActivityCreated) startActivity(new Intent(getApplicationContext(), MainActivity.class));
                else startActivity(new Intent(getApplicationContext(), SettingsActivity.class));
            }
        });
    }
}
