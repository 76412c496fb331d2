/*
 * A spinner item that turns a distance label such as "5 Km" into a value in metres. Its toString
 * shows the catch-all label when that value is 0.
 */
package it.telvelia.promox.customer.custom.wrapper;

public class RangeSpinnerWrapper {

    private String label = null;
    private Integer value = null;
    private String allRangeLabel = null;

    public RangeSpinnerWrapper(String allRangeLabel, String label) {
        this.label = label;
        // The label needs at least two whitespace-separated tokens, the first an integer. "5 Km"
        // gives 5000 and "500 m" gives 500. Any unit other than km, in any case, uses multiplier
        // 1.
        String[] labelParts = label.trim().split("\\s+");
        String amountLabel = labelParts[0].trim();
        String unitLabel = labelParts[1].trim();

        int unitMultiplier = unitLabel.equalsIgnoreCase("Km") ? 1000 : 1;
        value = Integer.valueOf(amountLabel) * unitMultiplier;
        this.allRangeLabel = allRangeLabel;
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
        // A zero distance, such as "0 Km", shows allRangeLabel instead of its own label.
        if(getValue() == 0) {
            result = allRangeLabel;
        } else {
            result = getLabel();
        }

        return result;
    }

}
