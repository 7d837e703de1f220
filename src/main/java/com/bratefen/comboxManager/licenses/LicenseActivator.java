/*
 * Activates and validates a product license key, saves the returned license text and records the
 * outcome in static fields that callers query later. Each path first gets a current date: either
 * the local clock, or the first answer from three HTTPS time fetchers run in parallel. The key is
 * then checked with the license library, auto-activated, and its returned text revalidated against
 * that date before it is saved. Validation sets activatedLegs, lastExpirationDate and the success
 * timestamps. File loads and saves set licenseTextExists.
 */
package com.bratefen.comboxManager.licenses;

import com.license4j.ActivationStatus;
import com.license4j.License;
import com.license4j.LicenseValidator;
import com.license4j.ValidationStatus;
import com.bratefen.asyncLogging.AsyncLogger;
import com.bratefen.comboxManager.licenses.exceptions.InternalErrorException;
import com.bratefen.comboxManager.licenses.exceptions.InternetDownException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseActivator
{
	/**
	 * Maximum WAN legs from the last valid license's maxLegs feature. It is -1 until a validation
	 * runs or after resetActivatedLegs, and 0 after a rejected license.
	 */
	private static int activatedLegs = -1;

	/**
	 * Expiry of the last license text seen by validation, kept even when that license was
	 * rejected; only a forced activation that fails clears it.
	 */
	private static Date lastExpirationDate = null;
	
	/**
	 * Null until a load or save has been attempted, then whether the last attempt found or wrote a
	 * license text; doesLicenseTextExist checks the default file while it is null.
	 */
	private static Boolean licenseTextExists = null;
	
	/**
	 * Milliseconds derived from System.nanoTime, -1 until the first success; only differences
	 * between two readings mean anything, not wall-clock time.
	 */
	private static long lastSuccessfulValidationMs = -1;
	
	private static long lastSuccessfulActivationMs = -1;
	
	/**
	 * Set only by networked secure-date attempts; the local-clock path leaves it unchanged.
	 */
	private static boolean lastSecureDateAttemptFailed = false;
	
	private final static String DEFAULT_LICENSE_KEY_PATH = "/opt/manager/running/input/common/license.key";

	private final static String DEFAULT_LICENSE_TEXT_SAVE_PATH = "/opt/conf/license.text";
	
	public final static String NOT_YET_ACTIVATED_MSG = "License Not Activated Yet";

	public final static String EXPIRED_MSG = "License Has Expired";
	
	private static Logger logger = LoggerFactory.getLogger(LicenseActivator.class);

	/**
	 * Command-line entry: the optional first argument is the key path and the optional second is
	 * the text path, with defaults for missing ones; the boolean result is discarded.
	 */
	public static void main(String[] args)
	{
		if (args.length > 0)
		{
			if (args.length > 1)
			{
				reActivateExistingLicenseKey(args[0], args[1]);
			}
			else
			{
				reActivateExistingLicenseKey(args[0], null);
			}
		}
		else
		{
			reActivateExistingLicenseKey();
		}
	}
	
	public static void resetActivatedLegs()
	{
		activatedLegs = -1;
	}
	
	public static int getActivatedLegs()
	{
		return activatedLegs;
	}
	
	public static boolean reActivateExistingLicenseKey()
	{
		return reActivateExistingLicenseKey(null, null);
	}
	
	public static boolean reActivateExistingLicenseKey(boolean specialBehaviourForCosmote)
	{
		return reActivateExistingLicenseKey(null, null, specialBehaviourForCosmote);
	}

	public static boolean reActivateExistingLicenseKey(String providedLicenseKeyPath, String providedLicenseTextSavePath)
	{
		return reActivateExistingLicenseKey(providedLicenseKeyPath, providedLicenseTextSavePath, false);
	}
	
	/**
	 * Returns true only when activation produced a license text different from the one already
	 * saved. The existing text is validated first, only to log its expiry and set
	 * licenseTextExists; a missing or expired text does not stop activation. The special-behaviour
	 * flag makes the date come from the local clock instead of the network.
	 */
	public static boolean reActivateExistingLicenseKey(String providedLicenseKeyPath, String providedLicenseTextSavePath, boolean specialBehaviourForCosmote)
	{
		if (logger.isInfoEnabled()) logger.info(new StringBuilder("[").append(new Date()).append("] - Starting License re-Activator.").toString());
		
		String licenseKeyPath;
		if (providedLicenseKeyPath == null)
		{
			licenseKeyPath = DEFAULT_LICENSE_KEY_PATH;
		}
		else
		{
			licenseKeyPath = providedLicenseKeyPath;
		}

		String licenseTextSavePath;
		if (providedLicenseTextSavePath == null)
		{
			licenseTextSavePath = DEFAULT_LICENSE_TEXT_SAVE_PATH;
		}
		else
		{
			licenseTextSavePath = providedLicenseTextSavePath;
		}
		
		String existingLicenseText = null;

		Date secureNow = null;
		try
		{
			// One date is fetched up front and reused for the existing-text check and the
			// activation, so only one round of time fetches runs.
			secureNow = obtainSecureDate(null, true, specialBehaviourForCosmote);
		}
		catch (InternetDownException ex)
		{
			logger.warn("SORRY. FAILED EARLY DUE TO INTERNET ERROR.\n{}", ex.getMessage());
			return false;
		}
		
		try
		{
			// A missing or unreadable file throws InternalErrorException, which below only records
			// that no text exists.
			existingLicenseText = loadLicenseFile(licenseTextSavePath, null);
			licenseTextExists = true;
			License existingLicense = validateLicenseText(existingLicenseText, secureNow, null);
			
			if (existingLicense != null)
			{
				logger.info("The existing license will expire at: {}", existingLicense.getLicenseText().getLicenseExpireDate());
			}
			else
			{
				logger.info("The existing license has already expired.");
			}
		}
		catch (InternalErrorException ex)
		{
			licenseTextExists = false;
			logger.info("No existing license text found. Product Not Activated yet.");
		}
		
		String licenseKey = null;
		try
		{
			licenseKey = loadLicenseFile(licenseKeyPath, null);
		}
		catch (InternalErrorException ex)
		{
			logger.info("SORRY. FAILED TO LOAD KEY:\n{}", ex.getMessage());
			return false;
		}
		
		if (licenseKey != null)
		{
			License finalLicense = null;
			try
			{
				// saveKey is false, so the key file is not rewritten. forceUseIfInvalid is true,
				// so a rejected or non-activatable key zeroes activatedLegs.
				finalLicense = activateLicense(licenseKey, licenseTextSavePath, false, null, secureNow, true);
			}
			catch (InternalErrorException ex)
			{
				logger.warn("SORRY. FAILED DUE TO INTERNAL ERROR.\n{}", ex.getMessage());
				return false;
			}
			catch (InternetDownException ex)
			{
				logger.warn("SORRY. FAILED DUE TO INTERNET ERROR.\n{}", ex.getMessage());
				return false;
			}
			
			if (finalLicense == null)
			{
				logger.warn("INVALID LICENSE KEY. SORRY.");
				return false;
			}
			else
			{
				logger.info("SUCCESSFUL ACTIVATION. CONGRATULATIONS!");
				
				// The loaded text is compared with the activated string minus a trailing newline.
				// For example, existing "ABC" and activated "ABC\n" count as unchanged, returning
				// false even though activation succeeded and the text file was rewritten.
				if (existingLicenseText != null && finalLicense.getLicenseString().equals(existingLicenseText + "\n"))
				{
					logger.info("The license Text remains the same.");
					return false;
				}
				
				logger.info("A NEW license Text was obtained!");
			
				//new license text
				logger.info(new StringBuilder("The updated license will expire at:")
					.append(finalLicense.getLicenseText().getLicenseExpireDate()).toString());
				logger.info(new StringBuilder("The maximum WAN Legs for the updated license is:")
					.append(finalLicense.getLicenseText().getCustomSignedFeature("maxLegs")).toString());
				return true;
			}
		}
		else
		{
			return false;
		}
	}

	/**
	 * A load failure is rethrown after recording that no text exists. An InternetDownException
	 * from the time fetch propagates before any validation happens.
	 */
	public static boolean isLicenseTextValid(String licenseTextPath, AsyncLogger log4j, boolean needSpecialDNS, boolean specialBehaviourForCosmote)
		throws InternalErrorException, InternetDownException
	{
		String licenseText;
		try
		{
			licenseText = loadLicenseFile(licenseTextPath, log4j);
			licenseTextExists = true;
		}
		catch (InternalErrorException ex)
		{
			licenseTextExists = false;
			throw ex;
		}
		
		License finalLicense = validateLicenseText(licenseText, log4j, needSpecialDNS, specialBehaviourForCosmote);
		if (finalLicense == null)
		{
			return false;
		}
		else
		{
			return true;
		}
	}

	/**
	 * Any IOException from FileUtils.loadTextFile becomes an InternalErrorException. It is logged
	 * to the given async logger when present and otherwise to the class logger.
	 */
	private static String loadLicenseFile(String filename, AsyncLogger log4j) throws InternalErrorException
	{
		String licenseString = null;
		try
		{
			licenseString = FileUtils.loadTextFile(filename);
		}
		catch (IOException ioex)
		{
			String msg = new StringBuilder("Could not load license file: ")
				.append(filename)
				.append("! Error: ").append(ioex).toString();
		
			if (log4j != null)
			{
				log4j.error(msg);
			}
			else
			{
				logger.error(msg);
			}
			
			throw new InternalErrorException(ioex.getMessage());
		}
		
		return licenseString;
	}
	
	/**
	 * Unlike the re-activation path, this saves the key file as well as the license text on
	 * success.
	 */
	public static boolean activateAndSaveLicenseKey(
		String licenseKey, String licenseKeySavePath, String licenseTextSavePath, boolean forceUseIfInvalid, boolean specialBehaviourForCosmote)
		throws InternalErrorException, InternetDownException
	{
		License finalLicense = activateLicense(licenseKey, licenseTextSavePath, true, licenseKeySavePath, forceUseIfInvalid, specialBehaviourForCosmote);
		if (finalLicense == null)
		{
			return false;
		}
		else
		{
			return true;
		}
	}
	
	/**
	 * The date is obtained first, so an unreachable time service ends the call with
	 * InternetDownException before the key is even checked.
	 */
	@SuppressWarnings("resource")
	private static License activateLicense(
		String licenseKey, String licenseTextSavePath, boolean saveKey, String licenseKeySavePath, boolean forceUseIfInvalid, boolean specialBehaviourForCosmote)
		throws InternalErrorException, InternetDownException
	{
		Date secureNow = obtainSecureDate(null, true, specialBehaviourForCosmote);
		return activateLicense(licenseKey, licenseTextSavePath, saveKey, licenseKeySavePath, secureNow, forceUseIfInvalid);
	}
	
	/**
	 * Runs three checks in order: offline validation of the key, online auto-activation, then
	 * validation of the returned text against secureNow. Files are written and the activation time
	 * recorded only after all three pass.
	 */
	@SuppressWarnings("resource")
	private static License activateLicense(
		String licenseKey, String licenseTextSavePath, boolean saveKey, String licenseKeySavePath, Date secureNow, boolean forceUseIfInvalid)
		throws InternalErrorException, InternetDownException
	{
		License license = LicenseValidator.validate(licenseKey, LicenseAuthority.publickeyString, "", null, null, 0);

		// A rejected key returns null; with forceUseIfInvalid the leg count is zeroed, but
		// lastExpirationDate is left unchanged.
		if (license.getValidationStatus() != ValidationStatus.LICENSE_VALID)
		{
			logger.error("Invalid Licence Key: {}\n{}", license.getValidationStatus(), licenseKey);

			if (forceUseIfInvalid)
			{
				activatedLegs = 0;
			}
			
			return null;
		}

		License activatedLicense = LicenseValidator.autoActivate(license);

		if (activatedLicense.getActivationStatus() != ActivationStatus.ACTIVATION_COMPLETED)
		{
			logger.warn("Cannot Activate Licence: {}\n{}", activatedLicense.getActivationStatus(), licenseKey);
			
			// These two activation statuses are treated as network outages and thrown, rather than
			// returned as null like other activation failures.
			if (activatedLicense.getActivationStatus() == ActivationStatus.ACTIVATION_SERVER_CONNECTION_ERROR)
			{
				logger.warn("This error is due to activation server being unreachable. An InternetDownException will be thrown.");
				throw new InternetDownException("Cannot access the activation server.");
			}
			
			if (activatedLicense.getActivationStatus() == ActivationStatus.LICENSE_NOT_FOUND_ON_ACTIVATION_SERVER)
			{
				logger.warn("This error may be due to activation server maintenance. An InternetDownException will be thrown.");
				throw new InternetDownException("The activation server could not find the license key.");
			}
			
			// On an activation failure, forceUseIfInvalid also clears the expiration date.
			if (forceUseIfInvalid)
			{
				activatedLegs = 0;
				lastExpirationDate = null;
			}
			
			return null;
		}

		// Revalidation sets activatedLegs and lastExpirationDate from the returned text. On
		// rejection it sets them to the rejection values instead and nothing is saved.
		License finalLicense = validateLicenseText(activatedLicense.getLicenseString(), secureNow, null);
		if (finalLicense == null)
		{
			return null;
		}
		
		try
		{
			// The key is written before the text, so a failure saving the text can leave a new key
			// file beside the old text.
			if (saveKey)
			{
				FileUtils.saveTextFile(licenseKeySavePath,licenseKey);
			}
			FileUtils.saveTextFile(licenseTextSavePath, finalLicense.getLicenseString());
			licenseTextExists = true;
		}
		catch (IOException e)
		{
			logger.error("Could not save the license files:", e);
			throw new InternalErrorException(e.getMessage());
		}

		lastSuccessfulActivationMs = (System.nanoTime() / 1000000);
		logger.info("Congratulations! You have successfully activated your product!");
		// Reports activatedLegs as set by the revalidation above.
		logger.info("fyi the maximum WAN Legs for the final license is:{}", activatedLegs);
		logger.info("fyi the final license will expire at:{}",finalLicense.getLicenseText().getLicenseExpireDate());
		
		return finalLicense;
	}

	/**
	 * This is a wrapper to handle the threads and returning successful results.
	 */
	private static class TimeSourceResultCallBack
	{
		/**
		 * Fetchers still pending. Each failing fetcher removes itself, so an empty list means
		 * every one failed; it is changed only under the callback's monitor.
		 */
		private ArrayList<TimeSourceFetcher> threadList;
		
		/**
		 * First successful extractor; later successes are ignored, so the earliest answer wins.
		 */
		private HttpsTimeExtractor httpsTimeSource = null;

		public void registerThreads(ArrayList<TimeSourceFetcher> threadList)
		{
			this.threadList = threadList;
		}
		
		/**
		 * No concurrent protection here. Make sure this is protected inside the caller.
		 * 
		 * @param httpsTimeSource
		 */
		public void reportSuccess(HttpsTimeExtractor httpsTimeSource)
		{
			if (this.httpsTimeSource == null)
			{
				this.httpsTimeSource = httpsTimeSource;
			}
		}
		
		public void reportFailure(TimeSourceFetcher fetcher)
		{
			threadList.remove(fetcher);
		}
		
		public boolean anySucceeded()
		{
			if (httpsTimeSource != null)
			{
				return true;
			}
			else
			{
				return false;
			}
		}

		public boolean allFailed()
		{
			return threadList.isEmpty();
		}

		public HttpsTimeExtractor getSuccessfulTimeSource()
		{
			return httpsTimeSource;
		}
	}
	
	/**
	 * Queries one time authority on its own thread. It reports to the shared callback while
	 * holding its monitor, then calls notifyAll so the waiting caller rechecks its exit condition.
	 */
	private static class TimeSourceFetcher extends Thread
	{
		private String timeAuthority = null;
		private AsyncLogger log4j;
		private boolean needSpecialDNS;
		private TimeSourceResultCallBack callback;

		public TimeSourceFetcher(String timeAuthority, AsyncLogger log4j, boolean needSpecialDNS,
			TimeSourceResultCallBack callback)
		{
			this.timeAuthority = timeAuthority;
			this.log4j = log4j;
			this.needSpecialDNS = needSpecialDNS;
			this.callback = callback;
		}
		
		@Override
		public void run()
		{
			HttpsTimeExtractor httpsTimeSource = new HttpsTimeExtractor();
			boolean successfulTime = httpsTimeSource.getIt(timeAuthority, log4j, needSpecialDNS);
			
			if (!successfulTime)
			{
				String msg = new StringBuilder("Could not obtain secure time from ").append(timeAuthority)
					.append(". Check other time sources?").toString();
		
				if (log4j != null)
				{
					log4j.warn(msg);
				}
				else
				{
					logger.info(msg);
				}

				synchronized (callback)
				{
					callback.reportFailure(this);
					callback.notifyAll();
				}
			}
			else
			{
				String msg = new StringBuilder("Got ").append(new Date(httpsTimeSource.getNow()))
					.append(" from ")
					.append(timeAuthority).toString();
				
				if (log4j != null)
				{
					log4j.info(msg);
				}
				else
				{
					logger.info(msg);
				}
				
				synchronized (callback)
				{
					callback.reportSuccess(httpsTimeSource);
					callback.notifyAll();
				}
			}
		}
	}
	
	/**
	 * With skipInternet the local clock is returned at once. Otherwise three fetchers race and the
	 * first success sets the date. For example, the first fails and removes itself, leaving two;
	 * the second succeeds, ending the wait; the third's later answer is ignored.
	 * InternetDownException is thrown only when all three fail.
	 */
	private static Date obtainSecureDate(AsyncLogger log4j, boolean needSpecialDNS, boolean skipInternet)
		throws InternetDownException
	{
		if (skipInternet)
		{
			return new Date();
		}
		else
		{
			TimeSourceResultCallBack callback = new TimeSourceResultCallBack();
			ArrayList<TimeSourceFetcher> threadList = new ArrayList<TimeSourceFetcher>();
			
			TimeSourceFetcher fetcher1 = new TimeSourceFetcher(LicenseAuthority.secureTimeURL, log4j, needSpecialDNS, callback);
			threadList.add(fetcher1);

			TimeSourceFetcher fetcher2 = new TimeSourceFetcher(LicenseAuthority.secureTimeURL2, log4j, needSpecialDNS, callback);
			threadList.add(fetcher2);
			
			TimeSourceFetcher fetcher3 = new TimeSourceFetcher(LicenseAuthority.secureTimeURL3, log4j, needSpecialDNS, callback);
			threadList.add(fetcher3);
			
			// The list is registered before any thread starts, so an early failure never removes
			// from a null list.
			callback.registerThreads(threadList);
			
			fetcher1.start();
			fetcher2.start();
			fetcher3.start();
			
			//Now wait for results...
			synchronized (callback)
			{
				// The loop rechecks after every wakeup. Interrupts are swallowed and the wait
				// resumes, so it exits only after a success or after all three failures.
				while (!callback.anySucceeded() && !callback.allFailed())
				{
					try
					{
						callback.wait();
					}
					catch (InterruptedException ex)
					{
						//do nothing
					}
				}
			}

			if (!callback.anySucceeded())
			{
				String msg = "Could not obtain secure time from any time authority. TRY AGAIN LATER";
				
				if (log4j != null)
				{
					log4j.error(msg);
				}
				else
				{
					logger.warn(msg);
				}
				
				lastSecureDateAttemptFailed = true;
				throw new InternetDownException("Cannot access the internet.");
			}

			lastSecureDateAttemptFailed = false;
			return new Date(callback.getSuccessfulTimeSource().getNow());
		}
	}
	
	/**
	 * The special-behaviour flag is passed as skipInternet, so it selects the local clock instead
	 * of the network date.
	 */
	private static License validateLicenseText(String licenseString, AsyncLogger log4j, boolean needSpecialDNS, boolean specialBehaviourForCosmote)
		throws InternetDownException
	{
		Date secureNow = obtainSecureDate(log4j, needSpecialDNS, specialBehaviourForCosmote);
		return validateLicenseText(licenseString, secureNow, log4j);
	}
	
	/**
	 * Checks the text against the product identifiers and the given date. Any invalid status
	 * zeroes activatedLegs and returns null, but the expiry is still recorded whenever the text
	 * carries one.
	 */
	private static License validateLicenseText(String licenseString, Date secureNow, AsyncLogger log4j)
	{
		License finalLicense = LicenseValidator.validate(
			licenseString, 
			LicenseAuthority.publickeyString, 
			LicenseAuthority.productID, 
			LicenseAuthority.productEdition, 
			LicenseAuthority.productVersion, 
			secureNow, null);
		
		if (finalLicense.getValidationStatus() != ValidationStatus.LICENSE_VALID)
		{
			String msg = new StringBuilder("Invalid Returned Licence: ")
				.append(finalLicense.getValidationStatus()).toString();
			
			if (log4j != null)
			{
				log4j.error(msg);
			}
			else
			{
				logger.error(msg);
			}
			
			activatedLegs = 0;
			
			if (finalLicense.getValidationStatus() == ValidationStatus.LICENSE_EXPIRED)
			{
				Date expirationDate = finalLicense.getLicenseText().getLicenseExpireDate();
				msg = new StringBuilder("The license has expired at: ").append(expirationDate).toString();
				
				if (log4j != null)
				{
					log4j.warn(msg);
				}
				else
				{
					logger.warn(msg);
				}

				lastExpirationDate = expirationDate;
			}
			else if (finalLicense != null && finalLicense.getLicenseText() != null)
			{
				Date expirationDate = finalLicense.getLicenseText().getLicenseExpireDate();
				if (expirationDate != null)
				{
					lastExpirationDate = expirationDate;
				}
			}
			
			return null;
		}
		
		// parseInt throws NumberFormatException if maxLegs is missing or not numeric, and it is
		// not caught here.
		activatedLegs = Integer.parseInt(finalLicense.getLicenseText().getCustomSignedFeature("maxLegs"));
		lastExpirationDate = finalLicense.getLicenseText().getLicenseExpireDate();
		lastSuccessfulValidationMs = (System.nanoTime() / 1000000);
		
		return finalLicense;
	}
	
	public static Date getLastExpirationDate()
	{
		return lastExpirationDate;
	}
	
	/**
	 * Reflects the last load or save, which may have used a path other than the default; only
	 * before any such attempt is the default file checked.
	 */
	public static boolean doesLicenseTextExist()
	{
		if (licenseTextExists == null)
		{
			return new File(DEFAULT_LICENSE_TEXT_SAVE_PATH).exists();
		}
		else
		{
			return licenseTextExists;
		}
	}
	
	public static long getLastSuccessfulValidationMs()
	{
		return lastSuccessfulValidationMs;
	}
	
	public static long getLastSuccessfulActivationMs()
	{
		return lastSuccessfulActivationMs;
	}
	
	public static boolean didLastSecureDateAttemptFail()
	{
		return lastSecureDateAttemptFailed;
	}
}
