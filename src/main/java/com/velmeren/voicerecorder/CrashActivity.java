package com.velmeren.voicerecorder;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the report that ExceptionHandler passes in the extra "error".
 */
public class CrashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crash);
        TextView report = findViewById(R.id.crash_report);
        report.setText(getIntent().getStringExtra("error"));
    }
}
