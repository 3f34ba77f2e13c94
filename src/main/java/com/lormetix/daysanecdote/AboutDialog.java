/*
 * Builds the about dialog from an inflated layout. It shows the package version name and, when
 * arguments are supplied, a count passed under the key "count", then wires three controls. The
 * rate button opens a web address joined from two string resources, the libraries image shows a
 * LicenseDialogFragment, and the policy image opens a fixed page. Finally the view is placed in an
 * AppCompat AlertDialog titled with the app name and launcher icon.
 */
package com.lormetix.daysanecdote;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormetix.common.BaseDialogFragment;

/**
 * Диалог о программе
 */
public class AboutDialog extends BaseDialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Проинициализировать макет диалога
        androidx.fragment.app.FragmentActivity context = getActivity();
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The parent is null because the view is not attached here; the dialog builder takes it
        // through setView at the end.
        View view = inflater.inflate(R.layout.about, null);

        // Получить версию
        String version = "";
        // If the package lookup fails, version stays empty and the field shows blank text instead
        // of the dialog failing.
        try {
            PackageInfo pi = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            version = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }

        // Отобразить версию
        TextView textView;
        textView = view.findViewById(R.id.versionEditText);
        textView.setText(version);

        // Оценить приложение
        Button rateBtn = view.findViewById(R.id.rateBtn);
        rateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The two resource strings are joined with nothing between them, so any separator
                // has to be part of one of them.
                String url = getResources().getString(R.string.apps_url) + getResources().getString(R.string.app_this_url);
                Uri uri = Uri.parse(url);
                final Intent rateAppIntent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(rateAppIntent);
            }
        });

        // Просмотреть основные библиотеки
        ImageView imgView = view.findViewById(R.id.btnLibs);
        imgView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                androidx.fragment.app.FragmentManager manager = getFragmentManager();
                // getFragmentManager returns null once the fragment is detached, and in that case
                // the tap does nothing.
                if (manager != null) {
                    new LicenseDialogFragment().show(manager, "licences");
                }
            }
        });

        // Просмотреть политику конфиденциальности
        imgView = view.findViewById(R.id.btnPolicy);
        imgView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = "http://apps.example/privacy_policy.html";
                Uri uri = Uri.parse(url);
                final Intent policyAppIntent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(policyAppIntent);
            }
        });

        // Сколько доступно анекдотов
        Bundle args = getArguments();
        if (args != null) {
            // getLong yields 0 when the bundle has no "count" entry; without any bundle the count
            // field keeps its layout text.
            long count = args.getLong("count");
            textView = view.findViewById(R.id.numAnecdotesEditText);
            textView.setText(String.valueOf(count));
        }

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);
        builder.setTitle(R.string.app_name);
        builder.setIcon(R.drawable.ic_launcher);
        builder.setView(view);
        return builder.create();
    }
}
