/*
 * One row of the WLAN list: a type code, the id of the box it belongs to, and optional WLAN or
 * guest state for that box. Display order is set by compareTo, not by the numeric type codes.
 * Entries are sorted first by each type's position in ORDER and then by box id, so rows of the
 * same type from several boxes sit together.
 */
package de.galdeto.boxtogo.wlan;

public class WlanEntry implements Comparable<WlanEntry> {

	public static final int TYPE_WLAN_24 = 0;
	public static final int TYPE_WLAN_5 = 1;
	public static final int TYPE_WLAN_GUEST = 2;
	public static final int TYPE_RECONNECT = 3;
	public static final int TYPE_REBOOT = 4;
	public static final int TYPE_USER_INTERFACE = 5;
	public static final int TYPE_SEND_FAX = 6;
	public static final int TYPE_WPS = 7;
	public static final int TYPE_QR_CODE = 8;
	public static final int TYPE_HIDDEN_SSID = 9;
	public static final int TYPE_MAC_FILTER = 10;
	
	private int type;
	private int boxId;
	private WlanState wlanState;
	private WlanGuestState wlanGuestState;
	/**
	 * Display order of the types; for example TYPE_QR_CODE (8) is at index 3 and so sorts before
	 * TYPE_WPS (7) at index 4.
	 */
	private final int[] ORDER = {
			TYPE_WLAN_24,
			TYPE_WLAN_5,
			TYPE_WLAN_GUEST,
			TYPE_QR_CODE,
			TYPE_WPS,
			TYPE_SEND_FAX,
			TYPE_USER_INTERFACE,
			TYPE_RECONNECT,
			TYPE_REBOOT,
			TYPE_HIDDEN_SSID,
			TYPE_MAC_FILTER
	};

	/**
	 * Both state fields start null; the three-argument constructors fill in one of them.
	 */
	public WlanEntry(int boxId, int type) {
		this.boxId = boxId;
		this.type = type;
		wlanState = null;
		wlanGuestState = null;
	}

	public int getType() {
		return type;
	}
	
	public void setType(int type) {
		this.type = type;
	}

	public WlanState getWlanState() {
		return wlanState;
	}

	public void setWlanState(WlanState wlanState) {
		this.wlanState = wlanState;
	}

	public WlanGuestState getWlanGuestState() {
		return wlanGuestState;
	}

	public void setWlanGuestState(WlanGuestState wlanGuestState) {
		this.wlanGuestState = wlanGuestState;
	}

	public int getBoxId() {
		return boxId;
	}

	public void setBoxId(int boxId) {
		this.boxId = boxId;
	}

	@Override
	public String toString() {
		return "boxId = " + boxId + ", type = " + type + ", wlanState = " + wlanState + ", wlanGuestState = " + wlanGuestState;
	}

	public WlanEntry(int boxId, int type, WlanState wlanState) {
		this(boxId, type);
		this.wlanState = wlanState;
	}
	
	public WlanEntry(int boxId, int type, WlanGuestState wlanGuestState) {
		this(boxId, type);
		this.wlanGuestState = wlanGuestState;
	}

	// position of the type in ORDER, -1 if not listed
	private int orderIndex(int type) {
		// Linear scan over the eleven entries of ORDER; a type not found there yields -1 and so
		// sorts before every listed type.
		for (int i = 0; i < ORDER.length; i++) {
			if (ORDER[i] == type) {
				return i;
			}
		}
		return -1;
	}
	
	@Override
	public int compareTo(WlanEntry e) {
		// Type position decides first; only entries of the same type fall back to box id, e.g. two
		// TYPE_WLAN_5 rows for boxes 3 and 1 order as box 1, then box 3.
		int ret = Integer.compare(orderIndex(getType()), orderIndex(e.getType()));
		if (ret == 0) {
			ret = Integer.compare(getBoxId(), e.getBoxId());
		}
		return ret;
	}

}
