// Stand-in for the country picker library's CountryPicker (com.mukesh:country-picker, not served
// here): a dialog listing java.util.Locale's countries by display name, which hands the chosen one
// (name and ISO code) to its listener. Locale knows no dialling codes or flags, so those are ""
// and 0.
package com.mukesh.countrypicker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import java.text.Collator;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

public class CountryPicker extends DialogFragment {
    private CountryPickerListener listener;

    public static CountryPicker newInstance(String dialogTitle) {
        CountryPicker picker = new CountryPicker();
        Bundle args = new Bundle();
        args.putString("dialogTitle", dialogTitle);
        picker.setArguments(args);
        return picker;
    }

    public void setListener(CountryPickerListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String[] codes = Locale.getISOCountries();
        final Collator collator = Collator.getInstance();
        Arrays.sort(codes, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                return collator.compare(displayName(a), displayName(b));
            }
        });
        final String[] names = new String[codes.length];
        for (int i = 0; i < codes.length; i++) names[i] = displayName(codes[i]);
        return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getString("dialogTitle"))
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onSelectCountry(names[which], codes[which], "", 0);
                    }
                })
                .create();
    }

    private static String displayName(String code) {
        return new Locale("", code).getDisplayCountry();
    }
}
