/*
 * Constants for the license code: the public key and product identifiers passed to license
 * validation, three HTTPS URLs that the secure-date fetchers query in parallel, and two
 * secure-time timeout values of 10 * 1000 each.
 */
package com.bratefen.comboxManager.licenses;

public class LicenseAuthority
{
	public static final String publickeyString = "30820122300d06092a864886f70d01010105000382010f00303032301006072a8648ce3d02002EC311215SHA512withECDSA106052b81040006031e0004875b839194b2509e4befa261ba4740cadaf7956af7310e8cc4ba18aaG82010a02820101009dc6b383703e4aa050340d8b3aaafd81510fb03185aacb8a4b1bf786a14869456069304ba9bf31dc53cc5a80a4f65025efab8b4055a0440758be0e875ec186c605f66f4961fcded581b38fb16e3040f1f480e5fe65647654dbd03c0303RSA4204813SHA512withRSA49a3b34c56cd84f2d3584ab25be32f10ea804dd8e4232a7da4a9081bf90f0f100e5486a845cf578a5ea3f9d7b4f66f9375f4bf4fafb3d52f9a28b43f58a0d119bd82a42c7c968cf38a5ff6721b01056c635b804d61b5587f138cf09afc0f763eecb314b077d3b90caf34621aed17970405d94c3896c629debd59e522a4142c245382ed048306bd1b59c0db20dcb9a5657658cf2bab67e0462d17d32c7f82919aafa4b8150203010001";
	public static final String productID = "VLL";
	public static final String productEdition = "";
	public static final String productVersion = "";
	/**
	 * Order here only sets the order in which the fetchers are created and started; whichever
	 * answers successfully first sets the date.
	 */
	public static final String secureTimeURL = "https://google.com";
	public static final String secureTimeURL2 = "https://www.hsbc.com.cn";
	public static final String secureTimeURL3 = "https://ebs.boc.cn";
	
	public static final int DEFAULT_SECURE_TIME_CONNECT_TIMEOUT = 10 * 1000;
	public static final int DEFAULT_SECURE_TIME_READ_TIMEOUT = 10 * 1000;
}
