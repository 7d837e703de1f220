/*
 * Serializable license result that keeps both the raw expiration string and its parsed Date, plus
 * a leg limit and an address. The date is parsed once in the constructor. isLicenseActive
 * re-evaluates hasExpired against the current clock on each call, so one instance can move from
 * active to inactive over its lifetime.
 */
package com.bratefen.combox.authority.returnObjects;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TPAUTHv2 implements Serializable, AuthServerResponse {
	private static final long serialVersionUID = 1L;
	public static final String USERAGENT = "tpauthv2";
	
	private String expirationDateStr;
	private Date expirationDate;
	private boolean licenseActive;
	private int maxLegs;
	private String vllPrimaryIP;
	
	public TPAUTHv2(String expirationDateStr, int maxLegs, String vllPrimaryIP) throws ParseException {
		this.expirationDateStr = expirationDateStr;
		// Parsing here makes a malformed string fail construction with ParseException, which lets
		// hasExpired accept a Date and throw nothing.
		expirationDate = sdf.parse(expirationDateStr);
		this.maxLegs = maxLegs;
		this.vllPrimaryIP = vllPrimaryIP;
	}
	
	public String getExpirationDate() {
		return expirationDateStr;
	}

	public boolean isLicenseActive() {
		if(TPAUTHv2.hasExpired(expirationDate)) {
			return false;
		} else {
			return true;
		}
	}
	
	public int getMaxLegs() {
		return maxLegs;
	}
	
	public String getVllPrimaryIP() {
		return vllPrimaryIP;
	}
	
	public final static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Only the local parameter is reassigned to the new Date from Calendar, so the caller's Date
	 * is left unchanged. Midnight of day D becomes 23:59:59 on D, and the result is true only
	 * after that instant.
	 */
	public final static boolean hasExpired(Date expiration) {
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
		// This prints the parsed Date through Date.toString, not the yyyy-MM-dd string that
		// getExpirationDate returns.
		return new StringBuilder("TPAUTHv2 object. Details: expirationDate=" + this.expirationDate + " licenseActive=" + this.isLicenseActive() + " maxLegs=" + this.maxLegs + " vllPrimaryIP=" + this.vllPrimaryIP).toString();
	}
}
