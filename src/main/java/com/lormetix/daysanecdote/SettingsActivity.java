/*
 * Hosts a SettingsFragment in its container and finishes on Up or Back.
 */
package com.lormetix.daysanecdote;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.MenuItem;

/**
 * A {@link Activity} that displays a Settings screen.
 */
public class SettingsActivity extends androidx.appcompat.app.AppCompatActivity {

    @Override
    @SuppressLint("PrivateResource")
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so it applies to the window and the views created
        // afterwards.
        setTheme(R.style.AppTheme_Preference);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);

        // Определить, не существует ли фрагмент уже
        SettingsFragment fragment = (SettingsFragment) getSupportFragmentManager().findFragmentByTag("Settings");
        // After recreation the fragment manager restores the fragment under the "Settings" tag, so
        // it is added only when none exists, avoiding a second copy.
        if (fragment == null) {
            // Создать фрагмент экрана настроек
            fragment = SettingsFragment.newInstance();

            // Добавить его
            androidx.fragment.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.container, fragment, "Settings");
            transaction.commit();
        }

        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes this screen, returning to whatever started it, instead of navigating to a
        // declared parent.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
