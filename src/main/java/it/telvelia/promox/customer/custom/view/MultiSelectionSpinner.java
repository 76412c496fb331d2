/*
 * Turns a Spinner into a multi-choice picker whose state is the wrapper list plus a parallel
 * boolean array. performClick opens an AlertDialog over that array, onClick writes each toggle
 * into it, and refreshText then rebuilds a one-entry adapter so the spinner shows a single row of
 * text. Ids go in through setCurrentSelection and come out of getSelectedWrapperIdAsString as
 * comma-joined strings. setItemsWrapperList has to run before setCurrentSelection, because it
 * sizes the array that the later loops index.
 */
package it.telvelia.promox.customer.custom.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import it.telvelia.promox.customer.R;
import it.telvelia.promox.customer.custom.wrapper.CategorySpinnerWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Spinner that opens a multi-choice dialog. It shows the checked labels joined by ", ", or the
 * hint when nothing is checked.
 */
public class MultiSelectionSpinner extends Spinner implements DialogInterface.OnMultiChoiceClickListener {

    private Context context;
    private String hint;
    private List<CategorySpinnerWrapper> itemsWrapperList = new ArrayList<>();
    /**
     * Index i says whether item i of itemsWrapperList is checked. It starts empty to match the
     * empty list, so refreshText loops zero times before any items are set.
     */
    private boolean[] selection = new boolean[0];

    public MultiSelectionSpinner(Context context) {
        super(context);
        this.context = context;
    }

    public MultiSelectionSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    /**
     * The context the selection dialog is built with.
     */
    public void setContext(Context context) {
        this.context = context;
    }

    public void setHint(String hint) {
        this.hint = hint;
        refreshText();
    }

    /**
     * Sets the choices, all unchecked. Labels come from toString().
     */
    public void setItemsWrapperList(List<CategorySpinnerWrapper> itemsWrapperList) {
        this.itemsWrapperList = itemsWrapperList;
        // A new array of the new size keeps the two in step; Java fills it with false.
        selection = new boolean[itemsWrapperList.size()];
        refreshText();
    }

    /**
     * Checks the items whose ids are in the comma-separated list, e.g. "3,7".
     */
    public void setCurrentSelection(String ids) {
        // Matching is by exact string. For "3,7" the list is ["3","7"], and an item whose value is
        // 7 gives String.valueOf = "7", which is found. With "3, 7" the second entry is " 7" and
        // would not match.
        List<String> idList = Arrays.asList(ids.split(","));
        for (int i = 0; i < itemsWrapperList.size(); i++) {
            selection[i] = idList.contains(String.valueOf(itemsWrapperList.get(i).getValue()));
        }
        refreshText();
    }

    /**
     * The checked ids joined by commas, e.g. "3,7", or "" when none is checked.
     */
    public String getSelectedWrapperIdAsString() {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < itemsWrapperList.size(); i++) {
            if (selection[i]) {
                ids.add(String.valueOf(itemsWrapperList.get(i).getValue()));
            }
        }
        return TextUtils.join(",", ids);
    }

    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        // which is the row index in the labels that performClick built in list order, so it
        // indexes selection directly.
        selection[which] = isChecked;
        refreshText();
    }

    @Override
    public boolean performClick() {
        String[] labels = new String[itemsWrapperList.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = itemsWrapperList.get(i).toString();
        }
        // The dialog's initial checks are read from the live selection array, and each toggle
        // lands in it through onClick. The OK button therefore needs no handler, and closing the
        // dialog does not undo any change.
        new AlertDialog.Builder(context)
                .setMultiChoiceItems(labels, selection, this)
                .setPositiveButton(android.R.string.ok, null)
                .show();
        // super.performClick is not called, so the Spinner's own dropdown never opens; true
        // reports the click as handled.
        return true;
    }

    private void refreshText() {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < itemsWrapperList.size(); i++) {
            if (selection[i]) {
                labels.add(itemsWrapperList.get(i).toString());
            }
        }
        // If nothing is checked the hint is shown. It is null until setHint is called.
        String text = labels.isEmpty() ? hint : TextUtils.join(", ", labels);
        setAdapter(new ArrayAdapter<>(getContext(), R.layout.simple_spinner_item, new String[]{text}));
    }
}
