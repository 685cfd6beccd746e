/*
 * Hosts the user-app and system-app lists in one container and shows one list at a time. A search
 * box filters the shown list, and a horizontal strip lists the picked apps. Picking or unpicking a
 * row in either list adds or removes that app in AppInfoRegistry and redraws the strip. Removing
 * an app from the strip unselects it and refreshes its row in both lists. The send and receive
 * buttons open their own screens.
 */
package com.tl.appshare;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tl.appshare.facetoface.receiver.ReceiverActivity;
import com.tl.appshare.facetoface.sender.SenderActivity;

import app.list.AppInfo;
import app.list.AppInfoRegistry;
import app.list.BaseAppListFragment;
import app.list.SystemAppFragment;
import app.list.UserAppFragment;
import app.list2.SelectedAppAdapter;

/**
 * The launcher: the installed apps to pick from, the picked ones, and the ways to send or receive
 * them.
 */
public final class MainActivity extends AppCompatActivity {
    /**
     * Both fragments live as long as the activity; only their visibility changes.
     */
    private final UserAppFragment userApps = new UserAppFragment();
    private final SystemAppFragment systemApps = new SystemAppFragment();
    /**
     * The fragment currently shown and filtered, which starts as the user apps.
     */
    private BaseAppListFragment shownApps = userApps;
    private EditText search;
    private SelectedAppAdapter selectedAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The lists are rebuilt from the package scan, so no saved fragment is restored.
        super.onCreate(null);
        setContentView(R.layout.activity_main);
        userApps.setItemListener(this::onAppSelected);
        systemApps.setItemListener(this::onAppSelected);
        // commitNow runs the transaction at once, so both fragments exist before the first switch;
        // the system list starts hidden.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.app_list, userApps)
                .add(R.id.app_list, systemApps)
                .hide(systemApps)
                .commitNow();

        search = findViewById(R.id.search);
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only the visible list is filtered; the other list gets the current text when it
                // is switched in.
                shownApps.applyFilter(s.toString());
            }
        });
        Button switchList = findViewById(R.id.switch_list);
        switchList.setOnClickListener(v -> {
            // The shown list is hidden and the other is shown. The newly shown list then loads its
            // apps and is filtered by the search text, so it matches what the box holds.
            BaseAppListFragment hiddenApps = shownApps;
            shownApps = hiddenApps == userApps ? systemApps : userApps;
            getSupportFragmentManager().beginTransaction().hide(hiddenApps).show(shownApps).commitNow();
            shownApps.loadApps();
            shownApps.applyFilter(search.getText().toString());
            // The button names the list it switches to, so it reads system apps while the user
            // apps are shown.
            switchList.setText(shownApps == userApps ? R.string.system_apps : R.string.user_apps);
        });

        RecyclerView selected = findViewById(R.id.selected_apps);
        selected.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        // This callback runs when an app is removed from the strip. Both fragments refresh the app
        // because it may appear in either list.
        selectedAdapter = new SelectedAppAdapter(this, AppInfoRegistry.instance.getAppInfos(), appInfo -> {
            appInfo.setSelected(false);
            userApps.refreshApp(appInfo);
            systemApps.refreshApp(appInfo);
        });
        selected.setAdapter(selectedAdapter);

        findViewById(R.id.send).setOnClickListener(v -> startActivity(new Intent(this, SenderActivity.class)));
        findViewById(R.id.receive).setOnClickListener(v -> startActivity(new Intent(this, ReceiverActivity.class)));
    }

    /**
     * The row has already changed the app's selection, so this only mirrors that state into the
     * registry and then redraws the whole strip.
     */
    private void onAppSelected(AppInfo appInfo) {
        if (appInfo.isSelected()) {
            AppInfoRegistry.instance.add(appInfo);
        } else {
            AppInfoRegistry.instance.remove(appInfo);
        }
        selectedAdapter.notifyDataSetChanged();
    }
}
