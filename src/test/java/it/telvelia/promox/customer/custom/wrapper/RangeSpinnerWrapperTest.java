/*
 * Checks that range labels become metres ("5 Km" gives 5000, "500 m" gives 500), that toString
 * returns the label, and that a zero range shows the first argument instead.
 */
package it.telvelia.promox.customer.custom.wrapper;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RangeSpinnerWrapperTest {

	@Test
	public void rangeLabelsBecomeMetresAndZeroShowsTheNoLimitLabel() {
		assertEquals(Integer.valueOf(5000), new RangeSpinnerWrapper("Tutti", "5 Km").getValue());
		assertEquals(Integer.valueOf(500), new RangeSpinnerWrapper("Tutti", "500 m").getValue());
		assertEquals("50 Km", new RangeSpinnerWrapper("Tutti", "50 Km").toString());
		assertEquals("Tutti", new RangeSpinnerWrapper("Tutti", "0 Km").toString());
	}
}
