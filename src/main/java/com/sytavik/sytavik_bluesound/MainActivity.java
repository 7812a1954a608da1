package com.sytavik.sytavik_bluesound;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

/**
 * Launcher without a layout: starts ServiceFramework in the foreground and closes. The service
 * opens it again with the extra Framework: "kein_sytavik" when sytaVik is not installed,
 * "beenden" when sytaVik has bound.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String framework = getIntent().getStringExtra("Framework");
        if ("kein_sytavik".equals(framework)) {
            Toast.makeText(this, R.string.TOAST_kein_sytaVik, Toast.LENGTH_LONG).show();
        } else if (!"beenden".equals(framework)) {
            Intent intent = new Intent(this, ServiceFramework.class);
            intent.setAction(ExternalConstants.ACTION.STARTFOREGROUND_ACTION);
            intent.putExtra("VERSION", getVersion());
            ContextCompat.startForegroundService(this, intent);
        }
        finish();
    }

    private String getVersion() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            MainApplication.Logger.error("no package info", e);
            return "unknown";
        }
    }
}
