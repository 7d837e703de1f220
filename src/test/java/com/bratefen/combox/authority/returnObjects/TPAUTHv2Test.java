/*
 * Checks that a license expiring today, written with the class's own date format, is still active,
 * while one that expired yesterday is not.
 */
package com.bratefen.combox.authority.returnObjects;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Calendar;

import org.junit.jupiter.api.Test;

public class TPAUTHv2Test {

	@Test
	public void aLicenseLastsToTheEndOfItsExpirationDay() throws Exception {
		Calendar day = Calendar.getInstance();
		String today = TPAUTHv2.sdf.format(day.getTime());
		day.add(Calendar.DATE, -1);
		String yesterday = TPAUTHv2.sdf.format(day.getTime());
		assertTrue(new TPAUTHv2(today, 2, "10.0.0.1").isLicenseActive());
		assertFalse(new TPAUTHv2(yesterday, 2, "10.0.0.1").isLicenseActive());
	}
}
