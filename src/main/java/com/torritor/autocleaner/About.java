package com.torritor.autocleaner;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Screen opened by MainActivity's about button. It only tells what the app does.
 */
public class About extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
    }
}
