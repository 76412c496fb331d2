package it.telvelia.promox.customer.custom.wrapper;

public class CategorySpinnerWrapper {

    private String label = null;
    private Long value = null;

    public CategorySpinnerWrapper(String label, Long value) {
        this.label = label;
        this.value = value;
    }

    public String getLabel() {
        return label;
    }

    /**
     * The category id.
     */
    public Long getValue() {
        return value;
    }

    @Override
    public String toString() {
        // ArrayAdapter and the multi-selection spinner show the category name.
        return getLabel();
    }

}
