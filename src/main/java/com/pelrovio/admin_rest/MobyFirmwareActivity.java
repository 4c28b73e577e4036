package com.pelrovio.admin_rest;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.valnetia.roamreaderunifiedapi.data.Device;

import java.util.ArrayList;
import java.util.List;

/** Manual reader firmware screen over MobyFirmwareController: search, connect, update, restore. */
public class MobyFirmwareActivity extends Activity {
    private static final int PERMISSIONS_REQUEST = 5501;
    private MobyFirmwareController controller;
    private TextView status;
    private ProgressBar progress;
    private LinearLayout deviceList;
    private Button search, update, restore, close;
    private final Runnable observer = this::render;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        controller = MobyFirmwareController.get(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int p = (int) (16 * getResources().getDisplayMetrics().density);
        root.setPadding(p, p, p, p);
        status = new TextView(this);
        status.setTextIsSelectable(true);
        root.addView(status);
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(100);
        root.addView(progress);
        search = button(root, "Search", v -> controller.search());
        deviceList = new LinearLayout(this);
        deviceList.setOrientation(LinearLayout.VERTICAL);
        root.addView(deviceList);
        update = button(root, "Update", v -> controller.update());
        restore = button(root, "Verify / restore configuration", v -> controller.restoreConfiguration());
        close = button(root, "Close maintenance", v -> {
            controller.close();
            finish();
        });
        ScrollView scroll = new ScrollView(this);
        scroll.addView(root);
        setContentView(scroll);
        requestMissingPermissions();
    }

    private Button button(LinearLayout root, String text, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(listener);
        root.addView(button);
        return button;
    }

    /** Bluetooth search needs the scan/connect (or location) permissions; the update notification needs POST_NOTIFICATIONS. */
    private void requestMissingPermissions() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
        List<String> wanted = new ArrayList<>();
        boolean bluetooth = "9".equals(PreferenceManager.getDefaultSharedPreferences(this)
                .getString("card_reader_type", "10"));
        if (bluetooth) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                wanted.add(Manifest.permission.BLUETOOTH_SCAN);
                wanted.add(Manifest.permission.BLUETOOTH_CONNECT);
            } else {
                wanted.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            wanted.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        List<String> missing = new ArrayList<>();
        for (String permission : wanted) {
            if (ApiCompat.checkMobyFirmwarePermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (!missing.isEmpty()) {
            ApiCompat.requestMobyFirmwarePermissions(this, missing.toArray(new String[0]), PERMISSIONS_REQUEST);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        controller.observe(observer);
    }

    @Override
    protected void onDestroy() {
        // Leaving the screen ends maintenance unless an update is being written.
        if (isFinishing()) controller.detach(observer);
        super.onDestroy();
    }

    private void render() {
        if (isFinishing() || isDestroyed()) return;
        status.setText(controller.message);
        progress.setIndeterminate(controller.busy && controller.progress < 0);
        progress.setVisibility(controller.busy || controller.progress >= 0 ? View.VISIBLE : View.INVISIBLE);
        if (controller.progress >= 0) progress.setProgress(controller.progress);
        search.setEnabled(!controller.busy && !controller.updating);
        update.setEnabled(controller.canUpdate());
        restore.setVisibility(controller.canRestore() ? View.VISIBLE : View.GONE);
        close.setEnabled(!controller.updating);
        deviceList.removeAllViews();
        for (final Device device : new ArrayList<>(controller.devices)) {
            Button pick = new Button(this);
            pick.setText(controller.label(device));
            pick.setEnabled(!controller.busy);
            pick.setOnClickListener(v -> controller.connect(device));
            deviceList.addView(pick);
        }
    }
}
