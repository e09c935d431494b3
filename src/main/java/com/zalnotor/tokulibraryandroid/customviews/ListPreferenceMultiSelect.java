/*
 * Multi-choice list preference that stores all selected entry values as one string joined with
 * SEPARATOR. mDialogEntryIndices holds a checked flag for each entry. Before the dialog is shown,
 * these flags are rebuilt from the stored string and a snapshot is taken, and each checkbox click
 * updates them. When the dialog closes with a positive result, the checked values are joined in
 * entry order and passed to the change listener as a StringBuffer before they are stored; when it
 * is cancelled, the snapshot is put back. parseStoredValue and the getSelectedValues overloads
 * split a stored or pending string back into values.
 */
package com.zalnotor.tokulibraryandroid.customviews;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.util.AttributeSet;

import java.util.Arrays;

/**
 * A {@link ListPreference} which supports selecting multiple items.
 * 
 * Selected values are stored internally separated via {@link #SEPARATOR}.
 */
public class ListPreferenceMultiSelect extends ListPreference {

    // Need to make sure, that this separator is distinct from other entry values
    private static final String SEPARATOR = "OV=I=XseparatorX=I=VO";

    /**
     * Flag i is true when entryValues[i] is selected; the array is replaced wholesale instead of
     * being resized.
     */
    private boolean[] mDialogEntryIndices;
    /**
     * Lets a cancelled dialog undo the clicks made while it was open.
     */
    private boolean[] aPreDialogEntryIndices;

    public ListPreferenceMultiSelect(Context context) {
        this(context, null);
    }

    @Override
    public void setEntries(CharSequence[] entries) {
        super.setEntries(entries);
        // A new array starts with all flags false, so replacing the entries drops the shown checks
        // until the flags are next restored from the stored value.
        mDialogEntryIndices = new boolean[entries.length];
    }

    public ListPreferenceMultiSelect(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Entries set neither in XML nor by setEntries leave the flags null here.
        if (getEntries() != null) {
            mDialogEntryIndices = new boolean[getEntries().length];
        }
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        
        CharSequence[] entries = getEntries();
        CharSequence[] entryValues = getEntryValues();

        if (entries == null || entryValues == null || entries.length != entryValues.length) {
            throw new IllegalStateException(
                "ListPreference requires an entries array and an entryValues array which are both the same length");
        }

        // Restoring comes first so that both the dialog's initial checks and the snapshot match
        // the stored value.
        restoreCheckedEntries();
        aPreDialogEntryIndices = mDialogEntryIndices.clone();
        builder.setMultiChoiceItems(
            entries,
            mDialogEntryIndices,
            new DialogInterface.OnMultiChoiceClickListener() {
                public void onClick(DialogInterface dialog, int which, boolean val) {
                    mDialogEntryIndices[which] = val;
                }
            });
    }

    /**
     * Parses stored string and returns array of values
     * 
     * @param val
     * @return
     */
    public static String[] parseStoredValue(CharSequence val) {
        // Null and the empty string give null, which callers turn into an empty array. The cast
        // means only a String is accepted. Trailing empty pieces are dropped, so "a" SEP "b" SEP
        // yields ["a", "b"].
        if (val == null || val.equals("")) 
            return null; 
        else {
            return  ((String)val).split(SEPARATOR);     
        }
    }

    private void restoreCheckedEntries() {
        // With no stored value, the flags keep their current contents.
        if (getValue() == null) return;
        CharSequence[] entryValues = getEntryValues();
        String[] vals = parseStoredValue(getValue());

        // All flags are cleared before matching, so any value no longer stored ends up unchecked.
        mDialogEntryIndices = new boolean[getEntries().length];

        if (vals != null) {
            for (int j = 0; j < vals.length; j++) {
                // Stored values are trimmed before matching; values with no matching entry are
                // ignored, and duplicates set the same flag.
                String val = vals[j].trim();
                for (int i = 0; i < entryValues.length; i++) {
                    CharSequence entry = entryValues[i];
                    if (entry.equals(val)) {
                        mDialogEntryIndices[i] = true;
                        break;
                    }
                }
            }
        }
    }

    /**
     * Returns whole set of stored selected values
     * @return the value
     * @deprecated call {@link #getSelectedValues()} instead
     */
    @Override
    @Deprecated
    public String getValue() {
        return super.getValue();
    }

    public String[] getSelectedValues() {
        String[] retValue = parseStoredValue(getValue());
        if( retValue == null ) {
            retValue = new String[0];
        }
        return retValue;
    }

    public String[] getSelectedValues(Object newValue) {
        // setMultiValue passes the StringBuffer to callChangeListener while it still ends in
        // SEPARATOR; splitting drops that trailing piece, so the pending values come out
        // correctly.
        if( ! (newValue instanceof  StringBuffer) ) {
            throw new IllegalArgumentException("This helper method should be called from within the onPreferenceChange callback and only for this class or its descendents! This class'" +
                    "onPreferenceChange callback passes StringBuffer instance as Object parameter");
        }
        return getSelectedValues(newValue.toString());
    }

    /**
     * The same as {@link #getSelectedValues(Object)} but this one keeps type-checker happy :)
     * @param newValue
     * @return
     */
    public String[] getSelectedValues(String newValue) {
        String[] retValue = parseStoredValue(newValue);
        if( retValue == null ) {
            retValue = new String[0];
        }
        return retValue;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        //下面函数只有在对话框关闭才被调用
        if ( positiveResult) {
            CharSequence[] entryValues = getEntryValues();
            setMultiValue(entryValues);
        } else {
            // Clicks made in a cancelled dialog are discarded, and the flags return to the
            // snapshot taken when it opened.
            mDialogEntryIndices = aPreDialogEntryIndices.clone();
        }
    }


    private void setMultiValue(CharSequence[] entryValues) {
        setMultiValue(entryValues, true);
    }

    /**
     * Sets entry values themselves
     * 
     * @param entryValues
     * @param notifyChanged notifies listeners (do not if you update value)
     */
    private void setMultiValue(CharSequence[] entryValues, boolean notifyChanged) {

        // A null array stores nothing and notifies no one.
        if (entryValues != null) {
            StringBuffer value = new StringBuffer();
            for (int i = 0; i < entryValues.length; i++) {
                // Flags are read by position in the array passed in, so mDialogEntryIndices must
                // be at least as long as it.
                if (mDialogEntryIndices[i]) {
                    value.append(entryValues[i]).append(SEPARATOR);
                }
            }

            // Without notification the value is stored directly; with notification, a listener
            // returning false leaves the stored value unchanged.
            if (!notifyChanged || callChangeListener(value)) {
                String val = value.toString();
                // Removes the trailing separator: a and b give a SEP b SEP, stored as a SEP b. An
                // empty selection stores the empty string.
                if (val.length() > 0) {
                    val = val.substring(0, val.length()
                            - SEPARATOR.length());
                }
                setValue(val);
            }
        }
    }

    /**
     * Example: stored [a, b, c] minus b gives [a, c] with two true flags, so the stored value
     * becomes a SEP c; an unknown value changes nothing.
     */
    public void removeSelection(final String selectionToRemove) {
        final String[] previousValues = getSelectedValues();
        // stored values are in entry order, not sorted, so search linearly
        final int indexOfStr = Arrays.asList(previousValues).indexOf(selectionToRemove);
        if (indexOfStr >= 0) {
            final String[] newValues = new String[previousValues.length - 1];
            int i = 0, j = 0;
            while (j < previousValues.length) {
                if (j == indexOfStr) {
                    j++;
                    continue;
                }
                newValues[i++] = previousValues[j++];
            }
            // setMultiValue keeps the values whose flag is set, so each remaining value gets one;
            // the flags then follow the entries again.
            mDialogEntryIndices = new boolean[newValues.length];
            Arrays.fill(mDialogEntryIndices, true);
            // Stored without calling the change listener.
            setMultiValue(newValues, false);
            // The flags are sized to the entries again and matched to the shortened value.
            restoreCheckedEntries();
        }
    }
}
