/*
 * Shows the preference screen defined in the options XML; the framework writes each change to the
 * default shared preferences, where Main reads keys such as opt_downloadmode.
 */
package com.ralvefen.fastdownloadmanager;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings that Main reads from the default shared preferences. Main applies the changes in
 * onResume.
 */
public class Options extends PreferenceActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(Words.get("options"));
        addPreferencesFromResource(R.xml.options);
    }

}
