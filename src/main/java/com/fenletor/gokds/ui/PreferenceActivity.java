package com.fenletor.gokds.ui;

import android.content.Intent;
import android.os.Bundle;

import com.fenletor.gokds.R;

/**
 * Settings screen over the default preferences; leaving it starts again from the splash screen so
 * that the new settings take effect.
 */
public class PreferenceActivity extends android.preference.PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, SplashScreen.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
}
