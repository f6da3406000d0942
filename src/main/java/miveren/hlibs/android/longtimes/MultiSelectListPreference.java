/*
 * A ListPreference that lets the user tick several entries and stores the chosen entry values as
 * one string, joined by a separator ("||" by default). Before each dialog, onPrepareDialogBuilder
 * rebuilds checkedItems from the stored string. The dialog's listener flips flags in that array,
 * and onDialogClosed joins the ticked values, sets the summary to the matching entry labels and
 * commits through the change listener. onSetInitialValue runs the same summary and commit path for
 * the persisted or default value, and splitValues reverses join.
 */
package miveren.hlibs.android.longtimes;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.preference.ListPreference;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

public class MultiSelectListPreference extends ListPreference {
    /**
     * One flag per entry, index-aligned with getEntryValues(); the dialog click listener writes it
     * and onDialogClosed reads it.
     */
    private boolean[] checkedItems;
    private String separator;
    public static final String DEFAULT_SEPARATOR = "||";

    public MultiSelectListPreference(final Context context) {
        this(context, null);
    }

    public MultiSelectListPreference(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.separator = DEFAULT_SEPARATOR;
        // When no entries are known at construction, checkedItems stays null until the dialog is
        // prepared.
        if (this.getEntries() != null) {
            this.checkedItems = new boolean[this.getEntries().length];
        }
    }

    /**
     * Maps stored values back to display labels by walking entryValues with a parallel index and
     * taking the entry at the same position. For example, values ["b"] with entryValues ["a","b"]
     * and entries ["Apple","Banana"] gives "Banana". Returns empty text if either array is
     * missing.
     */
    private CharSequence getEntriesSummary(final List<CharSequence> values) {
        final List<String> entriesList = new ArrayList<>();
        final CharSequence[] entries = this.getEntries();
        if (entries == null) {
            return "";
        }
        final CharSequence[] entryValues = this.getEntryValues();
        if (entryValues == null) {
            return "";
        }
        int i = 0;
        for (final CharSequence entryValue : entryValues) {
            if (values.contains(entryValue)) {
                entriesList.add((String) entries[i]);
            }
            ++i;
        }
        return MultiSelectListPreference.join(entriesList, ", ");
    }

    /**
     * A null or empty iterable gives "". Otherwise the result is the first element, then the
     * separator before each later one, so ["a","b","c"] with "||" gives "a||b||c" and a single
     * element gets no separator.
     */
    protected static String join(final Iterable<?> iterable, final String separator) {
        Iterator<?> oIter;
        if (iterable == null || !(oIter = iterable.iterator()).hasNext()) {
            return "";
        }
        final StringBuilder oBuilder = new StringBuilder(String.valueOf(oIter.next()));
        while (oIter.hasNext()) {
            oBuilder.append(separator).append(oIter.next());
        }
        return oBuilder.toString();
    }

    /**
     * Sets each flag to whether that entry value appears among the stored values; splitValues
     * returns an empty array rather than null when nothing is stored.
     */
    private void syncCheckedStates() {
        final CharSequence[] entryValues = this.getEntryValues();
        final CharSequence value = this.getValue();
        final CharSequence[] selectedValues = this.splitValues(value);
        // Sized from the current entry values, which may have been set after construction.
        this.checkedItems = new boolean[entryValues.length];
        if (selectedValues != null) {
            final List<CharSequence> selectedValuesList = Arrays.asList(selectedValues);
            for (int i = 0; i < entryValues.length; ++i) {
                final CharSequence entry = entryValues[i];
                this.checkedItems[i] = selectedValuesList.contains(entry);
            }
        }
    }

    /**
     * The listener receives the split array, not the joined string; if it returns false the stored
     * value stays as it was.
     */
    private void commitValue(final String value) {
        if (this.callChangeListener(this.splitValues(value))) {
            this.setValue(value);
        }
    }

    /**
     * A null or empty value yields a zero-length array instead of an array holding one empty
     * string.
     */
    private CharSequence[] splitValues(final CharSequence charSequence) {
        CharSequence[] returnValue;
        if (charSequence != null && !"".equals(charSequence)) {
            // Pattern.quote makes "||" match literally; unquoted, it would be a regex of empty
            // alternatives and split between every character.
            returnValue = ((String) charSequence).split(Pattern.quote(this.separator));
        } else {
            returnValue = new CharSequence[0];
        }
        return returnValue;
    }

    /**
     * Reads the stored value, so it reflects the last committed selection, not ticks in an open
     * dialog.
     */
    public CharSequence[] getCheckedValues() {
        return this.splitValues(this.getValue());
    }

    @Override
    protected void onDialogClosed(final boolean positiveResult) {
        List<CharSequence> selectedValuesList = new ArrayList<>();
        final CharSequence[] entryValues = this.getEntryValues();
        // On cancel nothing is committed and the summary is kept; on confirm, values follow
        // entryValues order, not the order they were ticked.
        if (positiveResult && entryValues != null) {
            for (int i = 0; i < entryValues.length; ++i) {
                if (this.checkedItems[i]) {
                    selectedValuesList.add((String) entryValues[i]);
                }
            }
            final String value = MultiSelectListPreference.join(selectedValuesList, this.separator);
            // Update Summary
            this.setSummary(this.getEntriesSummary(selectedValuesList));
            this.commitValue(value);
        }
    }

    @Override
    protected Object onGetDefaultValue(final TypedArray a, final int index) {
        // The XML default is read as a text array, which onSetInitialValue casts back to
        // CharSequence[].
        return a.getTextArray(index);
    }

    @Override
    protected void onPrepareDialogBuilder(final AlertDialog.Builder builder) {
        final CharSequence[] entries = this.getEntries();
        final CharSequence[] entryValues = this.getEntryValues();
        // Entries and values must align by index, since checkedItems is indexed the same way for
        // both.
        if (entries == null || entryValues == null || entries.length != entryValues.length) {
            throw new IllegalStateException(
                    "MultiSelectListPreference requires an entries array and an entryValues array which are both the same length");
        }
        this.syncCheckedStates();
        // The listener writes into the same array that onDialogClosed reads, so ticks survive
        // until the dialog closes.
        builder.setMultiChoiceItems(entries, this.checkedItems,
                (dialog, which, isChecked) -> MultiSelectListPreference.this.checkedItems[which] = isChecked);
    }

    @Override
    protected void onSetInitialValue(final boolean restoreValue, final Object defaultValue) {
        String value;
        // With restore, the persisted string is used, falling back to the joined default;
        // otherwise the joined default is used. Either way the change listener also fires on this
        // initial load.
        if (restoreValue) {
            value = this.getPersistedString(MultiSelectListPreference.join(
                    Arrays.asList(defaultValue == null ? new CharSequence[0]
                            : (CharSequence[]) defaultValue),
                    this.separator));
        } else {
            value = MultiSelectListPreference.join(
                    Arrays.asList(defaultValue == null ? new CharSequence[0]
                            : (CharSequence[]) defaultValue),
                    this.separator);
        }
        final List<CharSequence> values = Arrays
                .asList(this.splitValues(value));
        this.setSummary(this.getEntriesSummary(values));
        this.commitValue(value);

    }
}
