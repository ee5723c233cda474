package com.sytavik.sytavik_ping;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

/**
 * Opened from the launcher it starts ServiceFramework; opened from its notification it says that
 * the service runs. ServiceFramework opens it again with the extra "Framework": "kein_sytavik"
 * (sytaVik is not installed) or "beenden" (sytaVik has taken over, the screen closes).
 */
public class MainActivity extends Activity {
    private final String TAG = "MainActivity : ";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        final String mode = intent.getStringExtra("Framework");
        MainApplication.Logger.info(TAG + "mode: {}", mode);
        if (mode == null && !Intent.ACTION_MAIN.equals(intent.getAction())) {
            // opened from the notification of the running service
            ((TextView) findViewById(R.id.text_Status)).setText(R.string.notification_ticker);
        } else if (mode == null) {
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
            final Intent service = new Intent(this, ServiceFramework.class);
            service.setAction(Externe_APPs_Konstanten.ACTION.STARTFOREGROUND_ACTION);
            try {
                service.putExtra("VERSION", getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException e) {
                MainApplication.Logger.error(TAG + "cannot get version e:{}", e.getMessage());
            }
            ContextCompat.startForegroundService(this, service);
        } else if (mode.equals("kein_sytavik")) {
            ((TextView) findViewById(R.id.text_Status)).setText(R.string.text_kein_sytavik);
        } else if (mode.equals("beenden")) {
            finish();
        }
    }
}
