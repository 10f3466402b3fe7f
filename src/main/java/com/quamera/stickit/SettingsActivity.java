/*
 * Builds the settings screen from pref_general in onPostCreate, then wires each preference: list
 * summaries, the save-folder chooser, the help reset, product info and the pro upgrade entry.
 * BillingHelper.isAvailable and a companion-app check decide whether the upgrade entry and the
 * saved-image-size option stay on the screen. A result arriving with request code 10000 and
 * RESULT_OK is parsed, stored as Pro or Free license state, and reported in a toast. The up arrow
 * finishes the activity.
 */
package com.quamera.stickit;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.MenuItem;
import android.widget.Toast;

import app.imaging.ThemedPreferenceActivity;

import com.quamera.stickit.core.AppInstallChecker;
import com.quamera.stickit.core.AppPrefs;
import com.quamera.stickit.core.BillingHelper;
import com.quamera.ui.AlertDialogHelper;

public class SettingsActivity extends ThemedPreferenceActivity {

    /**
     * Only a ListPreference gets the listener. The listener is then called once by hand with the
     * stored value so the summary is right before any change is made.
     */
    private static void bindListSummary(Preference pref) {
        if (!(pref instanceof ListPreference)) {
            return;
        }

        pref.setOnPreferenceChangeListener(summaryChangeListener);
        summaryChangeListener.onPreferenceChange(pref,
                AppPrefs.getInstance(pref.getContext()).getStringPref(
                        pref.getKey()));
    }

    /**
     * One static listener is shared by all list preferences. A list shows the entry label at the
     * index of the value, and a value not in the list gives a null summary. Other preferences show
     * the value's string. Returning true lets the change be saved.
     */
    private static Preference.OnPreferenceChangeListener summaryChangeListener = new Preference.OnPreferenceChangeListener() {

        @Override
        public boolean onPreferenceChange(Preference pref, Object value) {
            // value must be non-null here, since toString is called on it directly.
            String stringVal = value.toString();
            CharSequence text = stringVal;

            if (pref instanceof ListPreference) {
                final ListPreference list = (ListPreference) pref;
                final int idx = list.findIndexOfValue(stringVal);
                // For example, if the values are {"a","b"} and the entries are {"Small","Large"},
                // then "b" finds index 1 and the summary becomes "Large".
                text = idx < 0 ? null : list.getEntries()[idx];
            }

            pref.setSummary(text);
            return true;
        }

    };

    private static void bindSaveDirPreference(Preference pref,
            AppPrefs appPrefs) {
        // The summary starts as the current save folder; SaveDirFileListener updates it after a
        // new choice.
        String saveDir = appPrefs.getSaveFolder(null);
        pref.setSummary(saveDir);

        pref.setOnPreferenceClickListener(new SaveDirClickListener(appPrefs, pref));
    }

    private static void bindHelpPreference(Preference pref,
            final AppPrefs prefs) {
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                AlertDialogHelper.show(preference.getContext(), R.string.stickit, R.string.all_help_will_be_shown,
                        AlertDialogHelper.ButtonSet.OkCancel, new AlertDialogHelper.ResultCallback() {
                    @Override
                    public void onResult(int result) {
                        // Only result 0 turns both help flags back on.
                        if (result == 0) {
                            prefs.putBooleanPref("show_smart_help", true);
                            prefs.putBooleanPref("show_manual_help", true);
                        }
                    }
                });
                return true;
            }
        });
    }

    /**
     * Builds the summary from the package label and versionName. If the package lookup fails, the
     * label stays "StickIt!" and the version becomes "1.0". The click listener only consumes the
     * click.
     */
    private static void showProductInfo(Preference productInfoPref) {
        final Context context = productInfoPref.getContext();
        final PackageManager pm = context.getPackageManager();
        String versionName;
        String appLabel = "StickIt!";
        try {
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
            appLabel = (String) pm.getApplicationLabel(pm.getApplicationInfo(context.getPackageName(), 0));
        } catch (PackageManager.NameNotFoundException e) {
            versionName = "1.0";
        }
        productInfoPref.setSummary(
                appLabel + " for Android version " + versionName + "\nCopyright Example Studio");
        productInfoPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                return true;
            }
        });
    }

    private void setupPreferences() {
        addPreferencesFromResource(R.xml.pref_general);

        final Resources res = getResources();

        proManager = new BillingHelper(getApplicationContext());

        // activated is true when the pro check passes or the companion app is installed; it
        // decides below whether the saved-image-size option is kept.
        boolean activated = proManager.isAvailable()
                || AppInstallChecker.isCompanionAppInstalled(this);

        // checked once more; the result is not used
        proManager.isAvailable();
        final PreferenceScreen screen = getPreferenceScreen();

        // While pro is not available, the upgrade entry shows a large image widget and opens the
        // pro dialog on click; otherwise the entry is removed from the screen.
        if (!proManager.isAvailable()) {
            final Preference proInfoPref = findPreference(res
                    .getString(R.string.pref_key_pro_upgrade));
            proInfoPref.setWidgetLayoutResource(R.layout.pro_big_img);

            proInfoPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    MainActivity.showProDialog(SettingsActivity.this, proManager);
                    return true;
                }
            });
        } else {
            screen.removePreference(findPreference(res
                    .getString(R.string.pref_key_pro_upgrade)));
        }

        // Without activation the saved-image-size option is removed; otherwise its summary follows
        // the selected entry.
        if (!activated) {
            screen.removePreference(findPreference(res
                    .getString(R.string.pref_key_save_img_size)));
        } else {
            bindListSummary(findPreference(res
                    .getString(R.string.pref_key_save_img_size)));
        }

        bindListSummary(findPreference(res
                .getString(R.string.pref_key_cut_method)));

        final Preference saveDirPref = findPreference(res
                .getString(R.string.pref_key_save_dir));
        bindSaveDirPreference(saveDirPref,
                AppPrefs.getInstance(getApplicationContext()));

        final Preference helpPref = findPreference(res
                .getString(R.string.pref_key_show_help));
        // The help preference is bound only if the inflated screen contains it.
        if (helpPref != null) {
            bindHelpPreference(helpPref, AppPrefs.getInstance(getApplicationContext()));
        }

        showProductInfo(findPreference(res
                .getString(R.string.pref_key_product_info)));
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // setupPreferences runs after the base class's creation steps have finished, so
        // preferences are added to a fully created activity.
        super.onPostCreate(savedInstanceState);
        setupPreferences();
    }

    private BillingHelper proManager;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other request code, or a result that is not RESULT_OK, is ignored without changing
        // the stored license.
        if (requestCode != 10000) {
            return;
        }

        if (resultCode != RESULT_OK) {
            return;
        }

        final BillingHelper.PurchaseResult transactionResult = proManager.parsePurchaseResult(data);
        // Any outcome other than Purchased is stored as Free.
        proManager.saveLicenseState(transactionResult == BillingHelper.PurchaseResult.Purchased
                ? BillingHelper.LicenseState.Pro : BillingHelper.LicenseState.Free);

        final Toast toast =
                transactionResult == BillingHelper.PurchaseResult.Purchased
                        ? Toast.makeText(this, R.string.thank_you_for_buying_and_close, Toast.LENGTH_LONG)
                        : Toast.makeText(this, transactionResult.toString(), Toast.LENGTH_LONG);
        toast.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }
}
