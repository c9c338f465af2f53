/*
 * Activity that shows the Bluetooth remote layout, with an up button in its action bar.
 */
package com.selnobex;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class BluetoothRemoteActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_bluetooth_remote);

        // Show up button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
}
