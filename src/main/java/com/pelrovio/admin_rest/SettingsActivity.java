package com.pelrovio.admin_rest;

import android.app.AlertDialog;
import android.app.role.RoleManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.Display;
import android.view.Window;
import android.widget.Toast;

public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference   mRunModeListPreference;
    private ListPreference   mAppModeListPreference;
    private ListPreference   mCardReaderTypeListPreference;
    private ListPreference   mScaleTypeListPreference;
    private ListPreference   mBarCodeScannerTypeListPreference;
    private ListPreference     mSelfCheckoutModeTypeListPreference;
    private ListPreference   mEnableAutoEnterTypeListPreference;
    private ListPreference   mEnableMockLocationTypeListPreference;
    private LocalReceiptPrinter testPrinter;

    private UiDensityHost.Applied uiDensity;
    private android.app.AlertDialog supportSensitiveDialog;
    private boolean openedByRemoteAssist;

    Window remoteAssistWindow() {
        if (supportSensitiveDialog != null && supportSensitiveDialog.isShowing()) {
            return supportSensitiveDialog.getWindow();
        }
        android.preference.DialogPreference pref =
                supportDialog(getPreferenceScreen());
        android.app.Dialog dialog = pref == null ? null : pref.getDialog();
        return dialog == null ? getWindow() : dialog.getWindow();
    }
    boolean remoteAssistSensitive() {
        if (supportSensitiveDialog != null && supportSensitiveDialog.isShowing()) return true;
        android.preference.DialogPreference pref = supportDialog(getPreferenceScreen());
        return pref != null && RemoteAssist.isSecretPrefKey(pref.getKey());
    }
    private android.preference.DialogPreference supportDialog(android.preference.PreferenceGroup parent) {
        if (parent == null) return null;
        for (int i = 0; i < parent.getPreferenceCount(); i++) {
            Preference pref = parent.getPreference(i);
            if (pref instanceof android.preference.DialogPreference) {
                android.preference.DialogPreference dialogPref =
                        (android.preference.DialogPreference) pref;
                android.app.Dialog dialog = dialogPref.getDialog();
                if (dialog != null && dialog.isShowing()) return dialogPref;
            }
            if (pref instanceof android.preference.PreferenceGroup) {
                android.preference.DialogPreference nested = supportDialog(
                        (android.preference.PreferenceGroup) pref);
                if (nested != null) return nested;
            }
        }
        return null;
    }

    @Override
    protected void attachBaseContext(android.content.Context base) {
        uiDensity = UiDensityHost.wrap(base);
        super.attachBaseContext(uiDensity.context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        openedByRemoteAssist = getIntent() != null
                && getIntent().getBooleanExtra("remote_assist_opened", false);
        addPreferencesFromResource(R.xml.preferences);
        findPreference("wireless_debug_maintenance").setOnPreferenceClickListener(preference -> {
            startActivity(new Intent(this, WirelessDebugActivity.class));
            return true;
        });
        findPreference("go_edge_host").setOnPreferenceClickListener(preference -> {
            startActivity(new Intent(this, GoEdgeSettingsActivity.class));
            return true;
        });
        findPreference("remote_assistance").setOnPreferenceClickListener(
                preference -> { NativeRemoteAssistController.showPanel(this); return true; });
        findPreference("return_to_main").setOnPreferenceClickListener(preference -> {
            returnToMain();
            return true;
        });
        ((AppEntryPreference) findPreference("server_url")).refreshSummary();
        // Validate the custom secondary-display URL when it is changed (an empty value is
        // accepted).
        findPreference("secondary_display_url").setOnPreferenceChangeListener((preference, newValue) -> {
            String value = String.valueOf(newValue).trim();
            if (!value.isEmpty() && SecondaryDisplayUrl.normalize(value).isEmpty()) {
                Toast.makeText(this, "Enter a valid http:// or https:// URL, or leave empty", Toast.LENGTH_LONG).show();
                return false;
            }
            return true;
        });
        // Reject restaurant ids that SecondaryDisplayUrl does not accept.
        Preference restaurantIdPref = findPreference("secondary_display_restaurant_id");
        if (restaurantIdPref != null) {
            restaurantIdPref.setOnPreferenceChangeListener((preference, newValue) -> {
                if (SecondaryDisplayUrl.isValidRestaurantId(String.valueOf(newValue))) {
                    return true;
                }
                Toast.makeText(this, "Restaurant ID may only contain letters, digits, - . _ ~", Toast.LENGTH_LONG).show();
                return false;
            });
        }

        Preference testPrinterPreference = findPreference("test_local_printer");
        findPreference("moby_firmware").setOnPreferenceClickListener(preference -> {
            startActivity(new Intent(this, MobyFirmwareActivity.class));
            return true;
        });
        testPrinterPreference.setOnPreferenceClickListener(preference -> {
            if (testPrinter != null) return true;
            testPrinterPreference.setEnabled(false);
            testPrinter = new LocalReceiptPrinter(this);
            byte[] receipt = ("\u001B@" + "OpenPOS printer test\n" +
                    "SUNMI / USB local receipt\n" +
                    "0123456789 ABCDEFGHIJKLMNOPQRST\n" +
                    "--------------------------------\n" +
                    "Connection test - no order created\n\n\n\n\u001DVA\u0003")
                    .getBytes(java.nio.charset.StandardCharsets.US_ASCII);
            testPrinter.print(receipt, success -> {
                Toast.makeText(this,
                        success ? "Receipt sent. Check the printed paper." : testPrinter.lastError(),
                        Toast.LENGTH_LONG).show();
                testPrinter.release();
                testPrinter = null;
                testPrinterPreference.setEnabled(true);
            });
            return true;
        });
        mRunModeListPreference = (ListPreference)getPreferenceScreen().findPreference("shell_run_mode");
        mAppModeListPreference = (ListPreference)getPreferenceScreen().findPreference("pelrovio_app_mode");
        mCardReaderTypeListPreference = (ListPreference)getPreferenceScreen().findPreference("card_reader_type");
        mScaleTypeListPreference = (ListPreference)getPreferenceScreen().findPreference("scale_type");
        mBarCodeScannerTypeListPreference = (ListPreference)getPreferenceScreen().findPreference("barCodeScanner_type");
        mSelfCheckoutModeTypeListPreference = (ListPreference)getPreferenceScreen().findPreference("selfCheckoutMode_type");
        mEnableAutoEnterTypeListPreference = (ListPreference)getPreferenceScreen().findPreference("enableAutoEnter_type");
        mEnableMockLocationTypeListPreference = (ListPreference)getPreferenceScreen().findPreference("enableMockLocation_type");
        setupUiDensityPreference("ui_density_dpi_primary");
        setupUiDensityPreference("ui_density_dpi_secondary");
        // Initialize summary values
        SharedPreferences sharedPreferences = getPreferenceScreen().getSharedPreferences();
        for (java.util.Map.Entry<String, ?> entry : sharedPreferences.getAll().entrySet()) {
            String key = entry.getKey();
            updatePreferenceSummary(sharedPreferences, key);
        }
        updateSecondaryDisplaySummaries();
        updateUiDensitySummary("ui_density_dpi_primary");
        updateUiDensitySummary("ui_density_dpi_secondary");

        // Switching the run mode to "1" while norua is the default Home app offers to
        // open the Home settings.
        if (mRunModeListPreference != null) {
            mRunModeListPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    if ("1".equals(RunMode.normalize(String.valueOf(newValue))) && isDefaultHomeApp()) {
                        promptLeaveDefaultHome();
                    }
                    return true;
                }
            });
        }

        // Asks the system to make norua the default Home app.
        Preference setDefaultLauncherPref = findPreference("set_default_launcher");
        if (setDefaultLauncherPref != null) {
            setDefaultLauncherPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    requestDefaultLauncher();
                    return true;
                }
            });
        }

        // One tap opens a dialog with both the new password and its confirmation.
        Preference settingsPasswordPref = findPreference("settings_password");
        if (settingsPasswordPref != null) {
            settingsPasswordPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    showSettingsPasswordDialog();
                    return true;
                }
            });
        }
        updateSettingsPasswordSummary();
    }

    private Display uiDensityDisplay(String key) {
        try {
            if ("ui_density_dpi_primary".equals(key)) {
                return getWindowManager().getDefaultDisplay();
            }
            android.hardware.display.DisplayManager displayManager =
                    (android.hardware.display.DisplayManager)
                            getSystemService(Context.DISPLAY_SERVICE);
            Display[] displays = displayManager == null
                    ? new Display[0]
                    : displayManager.getDisplays(
                            android.hardware.display.DisplayManager
                                    .DISPLAY_CATEGORY_PRESENTATION);
            return displays.length == 0 ? null : displays[0];
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    private void setupUiDensityPreference(String key) {
        Preference preference = findPreference(key);
        if (!(preference instanceof ListPreference)) return;
        Display display = uiDensityDisplay(key);
        int systemDpi = UiDensityHost.systemDpi(display);
        int[] realSize = UiDensityHost.realSize(display);
        SharedPreferences preferences = getPreferenceScreen().getSharedPreferences();
        String saved = UiDensityHost.read(preferences, key);
        java.util.List<Integer> values = UiDensity.options(systemDpi,
                UiDensity.effective(saved, systemDpi));
        CharSequence[] entries = new CharSequence[values.size() + 1];
        CharSequence[] entryValues = new CharSequence[values.size() + 1];
        entries[0] = UiDensity.describeSystem(systemDpi, realSize[0], realSize[1]);
        entryValues[0] = "";
        for (int i = 0; i < values.size(); i++) {
            int value = values.get(i);
            entries[i + 1] = UiDensity.describe(value, systemDpi,
                    realSize[0], realSize[1]);
            entryValues[i + 1] = String.valueOf(value);
        }
        ListPreference density = (ListPreference) preference;
        density.setEntries(entries);
        density.setEntryValues(entryValues);
        int effective = UiDensity.effective(saved, systemDpi);
        density.setPersistent(false);
        density.setValue(effective == 0 ? "" : String.valueOf(effective));
        density.setPersistent(true);
        density.setOnPreferenceChangeListener((pref, value) -> {
            getPreferenceScreen().getSharedPreferences().edit()
                    .putString(key, (String) value).apply();
            return true;
        });
    }

    private void updateUiDensitySummary(String key) {
        Preference preference = findPreference(key);
        if (preference == null) return;
        Display display = uiDensityDisplay(key);
        int systemDpi = UiDensityHost.systemDpi(display);
        int[] realSize = UiDensityHost.realSize(display);
        String saved = UiDensityHost.read(
                getPreferenceScreen().getSharedPreferences(), key).trim();
        int effective = UiDensity.effective(saved, systemDpi);
        String summary = effective == 0
                ? UiDensity.describeSystem(systemDpi, realSize[0], realSize[1])
                : UiDensity.describe(effective, systemDpi, realSize[0], realSize[1]);
        if (effective == 0 && !saved.isEmpty() && UiDensity.parse(saved) != systemDpi
                && display != null) {
            summary += "\n(Saved value \"" + saved
                    + "\" cannot be used on this screen. Using system default.)";
        }
        if ("ui_density_dpi_secondary".equals(key) && display == null) {
            summary += "\nNo second screen detected. The setting applies when one is connected.";
        }
        preference.setSummary(UiDensity.formatSafe(summary));
    }

    private void showSettingsPasswordDialog() {
        final SharedPreferences sp = getPreferenceScreen().getSharedPreferences();

        final android.widget.EditText firstField = passwordField(R.string.settings_password_hint_new);
        final android.widget.EditText secondField =
                passwordField(R.string.settings_password_hint_confirm);

        android.widget.LinearLayout fields = new android.widget.LinearLayout(this);
        fields.setOrientation(android.widget.LinearLayout.VERTICAL);
        final int padding = Math.round(16 * getResources().getDisplayMetrics().density);
        fields.setPadding(padding, padding / 2, padding, 0);
        fields.addView(firstField);
        fields.addView(secondField);

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(R.string.settings_password_title)
                .setMessage(getString(R.string.settings_password_dialog_message,
                        4))
                .setView(fields)
                .setPositiveButton(R.string.settings_password_save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        saveSettingsPassword(sp,
                                firstField.getText().toString(),
                                secondField.getText().toString());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null);
        if (SettingsPassword.isSet(sp)) {
            builder.setNeutralButton(R.string.settings_password_remove, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    SettingsPassword.clear(sp);
                    updateSettingsPasswordSummary();
                    Toast.makeText(SettingsActivity.this,
                            R.string.settings_password_removed, Toast.LENGTH_LONG).show();
                }
            });
        }
        supportSensitiveDialog = builder.show();
    }

    private android.widget.EditText passwordField(int hintRes) {
        android.widget.EditText field = new android.widget.EditText(this);
        field.setHint(hintRes);
        field.setSingleLine(true);
        field.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
        field.setImeOptions(android.view.inputmethod.EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        return field;
    }

    private void saveSettingsPassword(SharedPreferences sp, String first, String second) {
        String password = SettingsPassword.normalize(first);
        String confirm = SettingsPassword.normalize(second);

        if (password.isEmpty() && confirm.isEmpty()) {
            Toast.makeText(this, R.string.settings_password_unchanged, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!password.equals(confirm)) {
            Toast.makeText(this, R.string.settings_password_mismatch, Toast.LENGTH_LONG).show();
            return;
        }
        if (password.length() < 4) {
            Toast.makeText(this,
                    getString(R.string.settings_password_too_short, 4),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (!SettingsPassword.set(sp, password)) {
            Toast.makeText(this, R.string.settings_password_save_failed, Toast.LENGTH_LONG).show();
            return;
        }
        updateSettingsPasswordSummary();
        Toast.makeText(this, R.string.settings_password_saved, Toast.LENGTH_SHORT).show();
    }

    private void updateSettingsPasswordSummary() {
        Preference pref = findPreference("settings_password");
        if (pref == null) return;
        pref.setSummary(
                SettingsPassword.isSet(getPreferenceScreen().getSharedPreferences())
                        ? R.string.settings_password_summary_set
                        : R.string.settings_password_summary_unset);
    }

    private boolean isDefaultHomeApp() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            try {
                RoleManager roleManager = (RoleManager) getSystemService(Context.ROLE_SERVICE);
                if (roleManager != null
                        && roleManager.isRoleAvailable(RoleManager.ROLE_HOME)) {
                    return roleManager.isRoleHeld(RoleManager.ROLE_HOME);
                }
            } catch (Exception ignored) { }
        }
        return BootReceiver.isDefaultHome(this);
    }

    private void promptLeaveDefaultHome() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.run_mode_leave_home_title)
                .setMessage(R.string.run_mode_leave_home_message)
                .setPositiveButton(R.string.run_mode_leave_home_open,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    startActivity(new Intent(android.provider.Settings.ACTION_HOME_SETTINGS));
                                } catch (Exception e) {
                                    Toast.makeText(SettingsActivity.this,
                                            R.string.run_mode_leave_home_manual,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void requestDefaultLauncher() {
        if (RunMode.isKiosk(this)) {
            Toast.makeText(this, R.string.run_mode_kiosk_blocks_launcher,
                    Toast.LENGTH_LONG).show();
            return;
        }

        String selfCheckoutMode =
                getPreferenceScreen().getSharedPreferences().getString("selfCheckoutMode_type", "");
        boolean selfCheckoutActive =
                "1".equals(selfCheckoutMode)
                        || "2".equals(selfCheckoutMode);
        boolean deviceOwner = false;
        try {
            android.app.admin.DevicePolicyManager dpm =
                    (android.app.admin.DevicePolicyManager) getSystemService(
                            Context.DEVICE_POLICY_SERVICE);
            deviceOwner = dpm != null && dpm.isDeviceOwnerApp(getPackageName());
        } catch (Exception ignored) { }

        if (selfCheckoutActive && deviceOwner) {
            // Self checkout mode on a Device Owner build: refuse and tell the user what
            // to change first.
            Toast.makeText(this, "Self Checkout Mode (lock task) suppresses the Home "
                    + "button. Set it to \"Do Not Enter COSU Mode\" before making norua "
                    + "the default Home app.", Toast.LENGTH_LONG).show();
            return;
        }

        // Prefer the RoleManager request dialog; fall back to the Home settings screen.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            try {
                RoleManager roleManager =
                        (RoleManager) getSystemService(Context.ROLE_SERVICE);
                if (roleManager != null
                        && roleManager.isRoleAvailable(RoleManager.ROLE_HOME)
                        && !roleManager.isRoleHeld(RoleManager.ROLE_HOME)) {
                    startActivityForResult(roleManager.createRequestRoleIntent(
                            RoleManager.ROLE_HOME), 7001);
                    return;
                }
                if (roleManager != null && roleManager.isRoleHeld(RoleManager.ROLE_HOME)) {
                    Toast.makeText(this, "norua is already the default Home app",
                            Toast.LENGTH_SHORT).show();
                    return;
                }
            } catch (Exception ignored) { }
        }
        try {
            startActivity(new Intent(android.provider.Settings.ACTION_HOME_SETTINGS));
        } catch (Exception e) {
            Toast.makeText(this, "Open system Settings > Apps > Default apps > Home app",
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        NativeRemoteAssistController.restoreIfNeeded(this);
        Preference firmware = findPreference("moby_firmware");
        firmware.setSummary(MobyFirmwareStatus.summary(this));
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    void returnToMain() {
        // Makes onDestroy ask StartupActivity to auto-enter.
        openedByRemoteAssist = true;
        finish();
    }

    @Override
    protected void onDestroy() {
        if (testPrinter != null) {
            testPrinter.release();
            testPrinter = null;
        }
        super.onDestroy();
        if (isChangingConfigurations()) return;
        Intent intent = new Intent(this, StartupActivity.class);
        if (openedByRemoteAssist) intent.putExtra("remote_assist_auto_enter", true);
        startActivity(intent);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreference, String key) {
        // Update summary when preference changes
        updatePreferenceSummary(sharedPreference, key);
        if ("ui_density_dpi_primary".equals(key)
                && UiDensityHost.stale(this, uiDensity)) {
            getWindow().getDecorView().post(this::recreate);
        }
        // Any secondary-display setting change refreshes the secondary-display summaries.
        if ("secondary_display_mode".equals(key)
                || "secondary_display_url".equals(key)
                || "secondary_display_restaurant_id".equals(key)
                || "server_url".equals(key)) {
            updateSecondaryDisplaySummaries();
        }
    }

    private void updateSecondaryDisplaySummaries() {
        SharedPreferences sp = getPreferenceScreen().getSharedPreferences();

        Preference modePref = findPreference("secondary_display_mode");
        String rawMode = sp.getString("secondary_display_mode", "");
        String rawServerUrl = sp.getString("server_url", "");
        String rawCustomUrl = sp.getString("secondary_display_url", "");
        String rawRestaurantId = sp.getString("secondary_display_restaurant_id", "");
        String mode = SecondaryDisplayUrl.effectiveMode(rawMode, rawCustomUrl);
        String url = SecondaryDisplayUrl.resolve(rawMode, rawServerUrl, rawCustomUrl, rawRestaurantId);
        if (modePref != null) {
            // Show the list entry label rather than the raw stored value.
            String modeLabel = mode;
            if (modePref instanceof ListPreference) {
                ListPreference list = (ListPreference) modePref;
                int idx = list.findIndexOfValue(mode);
                if (idx >= 0 && list.getEntries() != null && idx < list.getEntries().length) {
                    modeLabel = String.valueOf(list.getEntries()[idx]);
                }
            }
            String summary;
            if (!url.isEmpty()) {
                summary = modeLabel + "\n" + url;
            } else if ("off".equals(mode)) {
                summary = "Disabled. The second screen stays dark.";
            } else if ("custom".equals(mode)) {
                summary = "Disabled: Custom display URL is empty or not a valid http(s) address.";
            } else {
                summary = "Cannot derive from Server URL: " +
                        (rawServerUrl.trim().isEmpty() ? "(not set)" : rawServerUrl.trim()) +
                        "\nNeeds a host like router.<env>.example.com. Use Custom URL instead.";
            }
            // The effective mode differs from the stored one: it was inferred from the
            // custom URL.
            if (!"off".equals(mode) && !mode.equals(rawMode.trim())) {
                summary += "\n(inferred from the existing Custom display URL — pick a mode to make it explicit)";
            }
            modePref.setSummary(summary);
        }

        Preference urlPref = findPreference("secondary_display_url");
        if (urlPref != null) {
            urlPref.setSummary(rawCustomUrl.trim().isEmpty() ?
                    "Only used when the mode above is Custom URL. Leave empty otherwise." : rawCustomUrl);
        }

        Preference ridPref = findPreference("secondary_display_restaurant_id");
        if (ridPref != null) {
            ridPref.setSummary(rawRestaurantId.trim().isEmpty() ?
                    "Only used by Kiosk + CDS mode. Needed the first time a Kiosk screen is activated."
                    : rawRestaurantId);
        }
    }

    private void updatePreferenceSummary(SharedPreferences preferences, String key) {
        Preference preference = findPreference(key);
        if (preference == null) {
            return;
        }
        if ("secondary_display_url".equals(key)
                || "secondary_display_mode".equals(key)
                || "secondary_display_restaurant_id".equals(key)) {
            updateSecondaryDisplaySummaries();
            return;
        }
        if ("ui_density_dpi_primary".equals(key) || "ui_density_dpi_secondary".equals(key)) {
            updateUiDensitySummary(key);
            return;
        }
        if (preference instanceof AppEntryPreference) {
            ((AppEntryPreference) preference).refreshSummary();
        } else if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) preference;
            preference.setSummary(listPreference.getEntry());
        } else if (preference instanceof EditTextPreference) {
            EditTextPreference editTextPreference = (EditTextPreference) preference;
            if (key.equals("public_key")) {
                preference.setSummary("**********");
            } else {
                preference.setSummary(preferences.getString(key, ""));
            }
        } else if (preference instanceof CheckBoxPreference) {
            // No summary for checkboxes
        }

        // Update summary for printer IP preferences
        if (key.startsWith("ip_printer") || key.equals("client_id") || key.equals("server_url") || key.equals("autoEnterTimeout")
        || key.equals("setLatitudeKey") || key.equals("setLongitudeKey")) {
            if (preference instanceof EditTextPreference && !key.equals("public_key")) {
                preference.setSummary(preferences.getString(key, ""));
            }
        }
    }
}
