/*
 * Serializable license result that holds an expiration date string, a leg limit and an address.
 * The active flag is computed once in the constructor from hasExpired and then stored, so it
 * reflects the time of construction rather than the time of a later query.
 */
package com.bratefen.combox.authority.returnObjects;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TPAUTHv1 implements Serializable, AuthServerResponse {
	private static final long serialVersionUID = 1L;
	public static final String USERAGENT = "tpauthv1";
	
	private String expirationDate;
	private boolean licenseActive;
	private int maxLegs;
	private String vllPrimaryIP;
	
	/**
	 * The constructor throws ParseException when expirationDate does not match yyyy-MM-dd, so no
	 * instance is created with an unparsable date.
	 */
	public TPAUTHv1(String expirationDate, int maxLegs, String vllPrimaryIP) throws ParseException {
		this.expirationDate = expirationDate;
		if(TPAUTHv1.hasExpired(expirationDate)) {
			this.licenseActive = false;
		} else {
			this.licenseActive = true;
		}
		this.maxLegs = maxLegs;
		this.vllPrimaryIP = vllPrimaryIP;
	}
	
	public String getExpirationDate() {
		return expirationDate;
	}

	public boolean isLicenseActive() {
		return licenseActive;
	}

	public int getMaxLegs() {
		return maxLegs;
	}
	
	public String getVllPrimaryIP() {
		return vllPrimaryIP;
	}
	
	public final static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * A date D parses to midnight of D in the default time zone. Adding one day and subtracting
	 * one second gives 23:59:59 on D, and the method returns true only strictly after that
	 * instant.
	 */
	public final static boolean hasExpired(String dateStr) throws ParseException {
		Date expiration = (Date)sdf.parse(dateStr);
		// The license stays valid until the last second of the expiration day
		Calendar c = Calendar.getInstance();
		c.setTime(expiration);
		c.add(Calendar.DATE, 1);
		c.add(Calendar.SECOND, -1);
		expiration = c.getTime();
		
		Date now = new Date();
		return now.after(expiration);
	}

	@Override
	public String getHumanReadableString() {
		return new StringBuilder("TPAUTHv1 object. Details: expirationDate=" + this.expirationDate + " licenseActive=" + this.licenseActive + " maxLegs=" + this.maxLegs + " vllPrimaryIP=" + this.vllPrimaryIP).toString();
	}
}
