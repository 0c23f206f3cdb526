/*
 * Decides which app features a router profile supports. It combines fixed lists of four-digit
 * model numbers with minimum firmware sub-versions checked through BoxInfo. Each check with a
 * Context and profile ID reloads and reparses the stored box info for that profile, and a check
 * that combines conditions does this more than once.
 */
package de.galdeto.boxtogo.settings;

import android.content.Context;

public class BoxSupport {

	/**
	 * Model numbers are matched exactly against BoxInfo.getModel, the first four-digit run of the
	 * box name.
	 */
	public static final String[] SUPPORTED_MODELS = {	"3270", "3272", "3370", "3390", "3490", "4020", "4040", "4060", "4080", "5490", "5491", "5530", 
														"5590", "5690", "6320", "6340", "6360", "6430", "6490", "6590", "6591", "6660", "6670", "6690", 
														"6810", "6820", "6840", "6842", "6850", "6890", "7112", "7141", "7170", "7240", "7270", "7272", 
														"7312", "7320", "7330", "7340", "7360", "7362", "7369", "7390", "7412", "7430", "7490", "7510", 
														"7520", "7530", "7560", "7570", "7580", "7581", "7582", "7583", "7590", "7682", "7690"};

	public static String MIN_SUB_VERSION = "04.77";

	public static final String[] SEND_FAX_SUPPORTED_MODELS = {	"4060", "4080", "5490", "5491", "5530", "5590", "5690", "6340", "6360", "6430", "6490", "6590", 
																"6591", "6660", "6670", "6690", "6810", "6820", "6840", "6842", "6850", "6890", "7240", "7270", 
																"7272", "7312", "7320", "7330", "7340", "7360", "7362", "7390", "7369", "7412", "7430", "7490", 
																"7510", "7520", "7530", "7560", "7580", "7581", "7582", "7583", "7590", "7682", "7690"};	

	public static final String[] SMARTHOME_SUPPORTED_MODELS = {	"4060", "4080", "5490", "5491", "5530", "5590", "5690", "6320",  "6340", "6360", "6430", "6490", 
																"6590", "6591", "6660", "6670", "6690", "6810", "6820", "6840", "6842", "6850", "6890", "7240", 
																"7270", "7272", "7320", "7330", "7340", "7360", "7362", "7390", "7369", "7412", "7430", "7490", 
																"7510", "7520", "7530", "7560", "7580", "7581", "7582", "7583", "7590", "7682", "7690"};

	public static final String[] WLAN_GUEST_SUPPORTED_MODELS = {"3270", "3272", "3370", "3390", "3490", "4020", "4040", "4060", "4080", "5490", "5491", "5530", 
																"5590", "5690", "6340", "6360", "6430", "6490", "6590", "6591", "6660", "6670", "6690", "6810", 
																"6820", "6840", "6842", "6850", "6890", "7240", "7270", "7272", "7312", "7320", "7330", "7340", 
																"7360", "7369", "7390", "7412", "7430", "7490", "7510", "7520", "7530", "7560", "7570", "7362", 
																"7580", "7581", "7582", "7583", "7590", "7682", "7690"};

	
	/**
	 * Fax sending needs both a listed model and sub-version 06.50 or later as compared by
	 * BoxInfo.hasMinSubVersion; here the threshold is "05.50".
	 */
	public static boolean isFaxSupported(Context context, int profileID) {
		return BoxInfo.isInModelList(context, profileID, BoxSupport.SEND_FAX_SUPPORTED_MODELS) && BoxInfo.hasMinSubVersion(context, profileID, "05.50");
	}
	
	public static boolean isFaxUnlimitedPdfPagesSupported(Context context, int profileID) {
		return BoxInfo.hasMinSubVersion(context, profileID, "06.94");
	}
	
	public static boolean isSmartHomeSupported(Context context, int profileID) {
		return BoxInfo.isInModelList(context, profileID, BoxSupport.SMARTHOME_SUPPORTED_MODELS) && BoxInfo.hasMinSubVersion(context, profileID, "05.50");
	}
	
	/**
	 * Supported when the model is listed and either the firmware is at least 05.55 with revision
	 * at least 26045 on any model but 6360, or the firmware is at least 06.00 on any listed model.
	 */
	public static boolean isNewSmartHomeInterfaceSupported(Context context, int profileID) {
		return BoxInfo.isInModelList(context, profileID, BoxSupport.SMARTHOME_SUPPORTED_MODELS) && 
				((BoxInfo.hasMinSubVersion(context, profileID, "05.55", "26045") && !BoxInfo.isModel(context, profileID, "6360")) || 
						BoxInfo.hasMinSubVersion(context, profileID, "06.00"));
	}

	public static boolean isSmartHomeStatisticsSupported(Context context, int profileID) {
		return BoxInfo.hasMinSubVersion(context, profileID, "06.94");
	}

	/**
	 * Takes an already parsed BoxInfo so the caller avoids a database read, and returns false for
	 * null.
	 */
	public static boolean isSmartHomeStatisticsSupported(BoxInfo boxInfo) {
		return boxInfo != null && boxInfo.hasMinSubVersion("06.94");
	}

	/**
	 * These checks depend only on the sub-version and ignore the model lists.
	 */
	public static boolean isWPSSupported(Context context, int profileID) {
		return BoxInfo.hasMinSubVersion(context, profileID, "05.22");
	}

	public static boolean isChildProtectionSupported(Context context, int profileID) {
		return BoxInfo.hasMinSubVersion(context, profileID, "06.06");
	}

	public static boolean isMailboxMessageListSupported(Context context, int profileID) {
		return BoxInfo.hasMinSubVersion(context, profileID, "06.06");
	}
	
	public static boolean hasTwoFactorSupport(Context context, int profileID) {
		return BoxInfo.hasMinSubVersion(context, profileID, "06.60");
	}
	
}
