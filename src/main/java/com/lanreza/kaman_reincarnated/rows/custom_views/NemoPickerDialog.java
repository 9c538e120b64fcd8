/*
 * Shows a NemoPicker inside an alert dialog and reports the chosen entry of each column when the
 * positive button is pressed. The caller fills the fields through Prepare before showing the
 * dialog. The same fields are written to the saved-state bundle and read back in onCreateDialog
 * when the framework recreates the fragment with empty fields. The listener comes from direct
 * assignment or, failing that, from an activity that implements the callback interface at attach
 * time.
 */
package com.lanreza.kaman_reincarnated.rows.custom_views;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import java.util.ArrayList;
import java.util.List;

public class NemoPickerDialog extends DialogFragment {

    public interface NemoPickerListener {
        /**
         * Both lists have one entry per column, in column order: the selected text and its index
         * in that column's array.
         */
        void onPickerChanged(List<String> values, List<Integer> positions);
    }

    /**
     * Not written to the saved state; after recreation it is restored only when the hosting
     * activity implements NemoPickerListener, in onAttach.
     */
    public NemoPickerListener Listener;

    /**
     * One string array per picker column; a selection index points into the matching array.
     */
    protected List<String[]> mComponents;
    protected int[] mSegmentSelections;
    protected int[] mSegmentWeights;
    protected String mTitle;
    protected String mPositiveString;
    protected String mNegativeString;

    private static final String STATE_COMPONENTS = "components";
    private static final String STATE_SELECTIONS = "segmentSelections";
    private static final String STATE_WEIGHTS = "segmentWeights";
    private static final String STATE_TITLE = "title";
    private static final String STATE_POSITIVE = "positive";
    private static final String STATE_NEGATIVE = "negative";

    /**
     * Stores the arguments as given, without checks, and returns this so the call can be chained
     * before showing.
     */
    public NemoPickerDialog Prepare(String title, String positive, String negative, List<String[]> components, int[] segmentWeights, int[] segmentSelections) {
        mComponents = components;
        mSegmentSelections = segmentSelections;
        mSegmentWeights = segmentWeights;

        mTitle = title;
        mPositiveString = positive;
        mNegativeString = negative;

        return this;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // A listener assigned directly takes precedence, and the activity is only the fallback.
        if (Listener == null && activity instanceof NemoPickerListener) {
            Listener = (NemoPickerListener) activity;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mComponents != null) {
            // Wrapped in an ArrayList because putSerializable needs a Serializable object and the
            // List interface does not promise one.
            outState.putSerializable(STATE_COMPONENTS, new ArrayList<>(mComponents));
        }
        outState.putIntArray(STATE_SELECTIONS, mSegmentSelections);
        outState.putIntArray(STATE_WEIGHTS, mSegmentWeights);
        outState.putString(STATE_TITLE, mTitle);
        outState.putString(STATE_POSITIVE, mPositiveString);
        outState.putString(STATE_NEGATIVE, mNegativeString);
    }

    @Override
    @SuppressWarnings("unchecked")
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The fields are null here only when the framework recreated the fragment without Prepare,
        // so the bundle is then their only source; a prepared instance ignores it.
        if (mComponents == null && savedInstanceState != null) {
            mComponents = (List<String[]>) savedInstanceState.getSerializable(STATE_COMPONENTS);
            mSegmentSelections = savedInstanceState.getIntArray(STATE_SELECTIONS);
            mSegmentWeights = savedInstanceState.getIntArray(STATE_WEIGHTS);
            mTitle = savedInstanceState.getString(STATE_TITLE);
            mPositiveString = savedInstanceState.getString(STATE_POSITIVE);
            mNegativeString = savedInstanceState.getString(STATE_NEGATIVE);
        }
        final NemoPicker picker = new NemoPicker(this.getActivity());
        picker.init(mComponents, mSegmentWeights, mSegmentSelections);

        return new AlertDialog.Builder(this.getActivity())
                .setTitle(mTitle)
                .setPositiveButton(mPositiveString, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (Listener != null) {
                            List<String> selections = new ArrayList<>();
                            List<Integer> positions = new ArrayList<>();

                            // getCurrent(i) gives the selected index in column i, which is then
                            // looked up in that column's strings. For example, columns {"A","B"}
                            // and {"x","y","z"} with indexes 1 and 2 report ["B","z"] and [1,2].
                            for (int i = 0; i < mComponents.size(); i++) {
                                int selection = picker.getCurrent(i);
                                positions.add(selection);
                                selections.add(mComponents.get(i)[selection]);
                            }

                            Listener.onPickerChanged(selections, positions);
                        }
                    }
                })
                .setNegativeButton(mNegativeString, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setView(picker)
                .create();
    }
}
