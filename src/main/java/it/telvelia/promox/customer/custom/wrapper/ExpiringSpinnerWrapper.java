/*
 * A spinner item that holds an hour count; toString builds its display text. A value of 0 shows
 * the all-deadlines label. Other values show a localized plural in hours, or in whole days from
 * one day up. Each toString call overwrites label, so getLabel returns the generated text
 * afterwards.
 */
package it.telvelia.promox.customer.custom.wrapper;

import android.content.Context;

import it.telvelia.promox.customer.R;

import java.util.concurrent.TimeUnit;

public class ExpiringSpinnerWrapper {

    private String label = null;
    private Integer value = null;
    private String allDeadlineLabel = null;
    private Context context;

    public ExpiringSpinnerWrapper(Context context, String allDeadlineLabel, String label, Integer value) {
        this.context = context;
        this.label = label;
        this.value = value;
        this.allDeadlineLabel = allDeadlineLabel;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    public Integer getValue() {
        return value;
    }

    @Override
    public String toString() {
        String result;
        // Zero means no deadline filter, so the caller-supplied catch-all label is shown.
        if(getValue() == 0) {
            result = allDeadlineLabel;
        } else {
            // toDays truncates. 47 hours gives 1 and shows days, while 23 hours gives 0 and falls
            // back to showing 23 hours.
            int days = (int) TimeUnit.HOURS.toDays(value);
            if(days < 1) {
                int hours = value;
                label = context.getResources().getQuantityString(R.plurals.common_hours, hours, hours);
            } else {
                label = context.getResources().getQuantityString(R.plurals.common_days, days, days);
            }
            result = getLabel();
        }

        return result;
    }

}
