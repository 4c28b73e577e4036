/*
 * Edits one stored URL through a dialog that offers the catalog presets with an environment
 * choice, or a free-form custom URL. onCreateDialogView builds the view from the stored value or
 * from a restored draft. showDialog replaces the OK handler so that an invalid or
 * listener-rejected value keeps the dialog open. onDialogClosed drops the view references.
 * onSaveInstanceState and onRestoreInstanceState carry the unsaved choices across recreation under
 * the "selected", "environment" and "custom" keys.
 */
package com.pelrovio.admin_rest;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

/** Validated selector/custom editor for the persisted app entry URL. Cancel never mutates. */
public final class AppEntryPreference extends DialogPreference {
    private RadioGroup choices;
    private RadioGroup environments;
    private LinearLayout environmentFields;
    private EditText custom;
    /**
     * Holds the draft bundle from the last restore. It is non-null only until the dialog closes.
     */
    private Bundle restoredDraft;
    /**
     * The stored value when the view was built; OK compares against it to decide whether anything
     * changed.
     */
    private String original;

    public AppEntryPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);
    }

    void refreshSummary() {
        setSummary(AppEntry.label(getPersistedString(AppEntry.DEFAULT_URL)));
    }

    @Override protected View onCreateDialogView() {
        Context c = getContext();
        original = getPersistedString(AppEntry.DEFAULT_URL);
        // A restored draft overrides the stored selection; any negative index means custom.
        int selected = restoredDraft == null ? AppEntry.presetIndex(original)
                : restoredDraft.getInt("selected", -1);
        LinearLayout layout = new LinearLayout(c);
        layout.setOrientation(LinearLayout.VERTICAL);
        // This is 20dp converted to pixels. For example, density 2.0 gives 40 px at the sides and
        // 20 px at the top and bottom.
        int p = (int) (20 * c.getResources().getDisplayMetrics().density);
        layout.setPadding(p, p / 2, p, p / 2);
        TextView description = new TextView(c);
        description.setText("Choose an application and environment. Beta accounts and store data are separate from Prod. "
                + "For Edge or another address, choose Custom entry.");
        layout.addView(description);
        choices = new RadioGroup(c);
        // The loop runs one step past LABELS, so the extra last button is the custom choice. Ids
        // are index + 1, which makes custom LABELS.length + 1, that is 6.
        for (int i = 0; i <= AppEntryCatalog.LABELS.length; i++) {
            RadioButton option = new RadioButton(c);
            option.setId(i + 1);
            option.setText(i == AppEntryCatalog.LABELS.length
                    ? AppEntry.CUSTOM_LABEL : AppEntryCatalog.LABELS[i]);
            choices.addView(option);
        }
        layout.addView(choices);
        environmentFields = new LinearLayout(c);
        environmentFields.setOrientation(LinearLayout.VERTICAL);
        TextView environmentLabel = new TextView(c);
        environmentLabel.setText("Environment");
        environmentFields.addView(environmentLabel);
        environments = new RadioGroup(c);
        environments.setOrientation(RadioGroup.HORIZONTAL);
        for (int index = 0; index < AppEntryCatalog.ENVIRONMENT_LABELS.length; index++) {
            RadioButton option = new RadioButton(c);
            // Environment ids are index + 100, and every reader subtracts 100 to get the row back.
            option.setId(index + 100);
            option.setText(AppEntryCatalog.ENVIRONMENT_LABELS[index]);
            environments.addView(option);
        }
        // A custom stored URL starts on Prod.
        int selectedEnvironment = restoredDraft == null
                ? Math.max(0, AppEntry.environmentIndex(original))
                : restoredDraft.getInt("environment", 0);
        environments.check(selectedEnvironment + 100);
        environmentFields.addView(environments);
        environmentFields.setVisibility(selected < 0 ? View.GONE : View.VISIBLE);
        layout.addView(environmentFields);
        custom = new EditText(c);
        custom.setSingleLine(true);
        custom.setInputType(
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        custom.setHint("https://server.example/");
        custom.setContentDescription("Custom server URL");
        // The custom field starts with the stored URL even when a preset is selected, so switching
        // to custom shows the current address.
        custom.setText(restoredDraft == null ? original
                : restoredDraft.getString("custom", original));
        layout.addView(custom);
        // This check runs before the listener is attached, so it does not trigger the listener.
        // That is why visibility is set directly here and above.
        choices.check(selected < 0 ? AppEntryCatalog.LABELS.length + 1 : selected + 1);
        custom.setVisibility(selected < 0 ? View.VISIBLE : View.GONE);
        choices.setOnCheckedChangeListener((group, id) -> {
            boolean advanced = id == AppEntryCatalog.LABELS.length + 1;
            custom.setVisibility(advanced ? View.VISIBLE : View.GONE);
            environmentFields.setVisibility(advanced ? View.GONE : View.VISIBLE);
            if (!advanced) custom.clearFocus();
        });
        // Wrapped in a ScrollView so the content can scroll when it does not fit.
        ScrollView scroll = new ScrollView(c);
        scroll.addView(layout);
        return scroll;
    }

    @Override protected void showDialog(Bundle state) {
        super.showDialog(state);
        ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(ok -> {
            int select = selectedIndex();
            String value = AppEntry.selectedUrl(original, select,
                    environments.getCheckedRadioButtonId() - 100, custom.getText().toString());
            // Unchanged values skip validation, so a stored value is accepted as it is. Preset
            // URLs always pass because they are https with a host.
            if (!value.equals(original) && !AppEntry.validCustomUrl(value)) {
                custom.setError("Enter a valid http:// or https:// URL without a username or password");
                custom.requestFocus();
                return;
            }
            if (!value.equals(original) && !callChangeListener(value)) return;  // reject: dialog stays open
            if (!value.equals(original)) persistString(value);
            refreshSummary();
            getDialog().dismiss();
        });
    }

    private int selectedIndex() {
        // Checked ids 1 to 5 map to presets 0 to 4, and custom (6) maps to -1. With nothing
        // checked the id is -1, giving -2, which callers also treat as custom because they test
        // for < 0.
        int selected = choices.getCheckedRadioButtonId() - 1;
        return selected >= AppEntryCatalog.LABELS.length ? -1 : selected;
    }

    @Override protected void onDialogClosed(boolean positive) {
        super.onDialogClosed(positive);
        // Clearing the draft and views makes the next open start from the stored value. It also
        // makes onSaveInstanceState skip the draft keys.
        restoredDraft = null;
        choices = null;
        environments = null;
        environmentFields = null;
        custom = null;
    }

    @Override protected Parcelable onSaveInstanceState() {
        Bundle state = new Bundle();
        state.putParcelable("super", super.onSaveInstanceState());
        // Draft keys are written only while the dialog is showing, so their absence tells restore
        // that no draft exists.
        if (getDialog() != null && getDialog().isShowing() && choices != null) {
            state.putInt("selected", selectedIndex());
            state.putInt("environment", environments.getCheckedRadioButtonId() - 100);
            state.putString("custom", custom.getText().toString());
        }
        return state;
    }

    @Override protected void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof Bundle)) {
            super.onRestoreInstanceState(state);
            return;
        }
        Bundle bundle = (Bundle) state;
        // The draft is set before the superclass restore because DialogPreference shows the dialog
        // again if it was open, and onCreateDialogView reads the draft at that point.
        restoredDraft = bundle.containsKey("selected") ? bundle : null;
        super.onRestoreInstanceState(bundle.getParcelable("super"));
    }
}
