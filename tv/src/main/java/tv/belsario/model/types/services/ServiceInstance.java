/*
 * Describes one discovered network service as a set of public, mutable fields. reset() fills these
 * fields with the UNKNOWN placeholder, empty map ids, ON status and the current time. Two
 * instances count as the same service when their comparison keys match ignoring case; the key is
 * built from type, unique id, friendly name, IP and device map id, so the map id setters change
 * identity. toJSONObject and fromJSONObject exchange the descriptive fields but not the map id,
 * status, timestamps or verification flag, and a failed read rolls back through update() on a
 * snapshot. The remaining methods track activity and verification times and render fixed-width or
 * multi-line text.
 */
package tv.belsario.model.types.services;

import org.json.JSONObject;

import tv.belsario.model.types.devices.DeviceInstance;
import tv.belsario.model.types.devices.DeviceType;
import tv.belsario.utils.Logger;

/**
 * ServiceInstance holds the information describing a discovered service
 */

public class ServiceInstance {

	// ---------------------------------------------------
	// Instance variables
	// ---------------------------------------------------
	public static final String LOG_TAG = "ServiceInstance";
	/**
	 * Shared placeholder for every string field that is not yet known. It is a non-final static,
	 * so reassigning it changes the default used by all later resets.
	 */
	public static String UNKNOWN = "UNKNOWN";

	/**
	 * Cleared to null by reset and never copied by update, so a copy starts with null and a JSON
	 * read leaves it as it was.
	 */
	public DeviceInstance mDeviceInstance;
	
	public static final String SERVICE_TYPE = "serviceType";
	public static final String SERVICE_UUID = "serviceUUID";
	public static final String INTERNAL_IP = "internalIP";
	public static final String STORAGE_MAP_ID = "storageMapId";
	public static final String IDFA = "idfa";
	public static final String FRIENDLY_NAME = "friendlyName";
	public static final String SERIAL_NUMBER = "serialNumber";
	public static final String DEVICE_ID = "deviceID";
	public static final String DEVICE_SERVICE_TYPE = "deviceServiceType";
	public static final String DEVICE_VERSION = "deviceVersion";
	public static final String MODEL_NAME = "modelName";
	public static final String MODEL_NUMBER = "modelNumber";
    public static final String MODEL_DESCRIPTION = "modelDescription";
    public static final String MANUFACTURER = "manufacturer";
    public static final String WIFI_SSID = "wifiSSID";
    public static final String WIFI_BSSID = "wifiBSSID";
    public static final String WIFI_MAC = "wifiMAC";
    public static final String ETH_MAC = "ethMAC";
    public static final String IS_ON_LOCAL_NETWORK= "isOnLocalNetwork";
    public static final String HAS_IPV6 = "hasIPv6";
    public static final String MAC_ADDRESS = "mac";
    public static final String MODEL_DETAILS = "modelDetails";
    public static final String LAST_ACTIVE_TIME = "lastActiveTime";

	// Type and Belsario generated unique id (VUID) for the service
	public ServiceType mServiceType;
	/**
	 * Written to JSON under serviceUUID and part of the comparison key.
	 */
	public String mBelsarioUniqueID;

	// IP address - used to uniquely map the device
	public String mInternalIP;

	// Internal Map Id
	public String mDeviceMapId;
	/**
	 * Saved to JSON under storageMapId, unlike mDeviceMapId, and copied into mDeviceMapId by
	 * setStorageIDAsDeviceMapID.
	 */
	public String mStorageDeviceMapId;

    // ADID for the device
    public String mIdfa;
    
	// Device properties
	public String mFriendlyName;
	public String mSerialNumber;
	public String mDeviceID;
	public String mDeviceServiceType;
	public String mDeviceVersion;

	// Device description
	public String mModelName;
	public String mModelDescription;
	public String mModelNumber;
	public String mManufacturer;
	
	// WiFi network
	public String mWifiSSID;
	public String mWifiBSSID;
	public String mWifiMac;
	public String mEthMac;
    /**
     * Boxed Booleans that reset sets to true and false; fromJSONObject requires both keys and
     * aborts the read if either is absent or not readable as a boolean.
     */
    public Boolean mIsOnLocalNetwork;
    public Boolean mHasIPv6;
    public String mMACAddress;
    
    // Internal model details
    public String mModelDetails;
    
	// App-specific usage properties
	public Status mOnOff;
    /**
     * Both times are epoch milliseconds from System.currentTimeMillis; the verification time holds
     * -1 until updateLastVerificationTime runs, meaning never verified.
     */
    public long mLastActiveTimeInMS;
    public long mLastActiveVerificationTimeInMS;
    /**
     * Not copied by update, so a copy made with the copy constructor starts with false.
     */
    public boolean mVerificationInProgress;

	// --------------------------------------------------------------
	// ServiceInstance()
	// --------------------------------------------------------------

	public ServiceInstance() {

		// Puts every field at its default and also marks the instance as active right now.
		reset();

	}

	// --------------------------------------------------------------
	// ServiceInstance(ServiceInstance other)
	// --------------------------------------------------------------

	public ServiceInstance(ServiceInstance other) {

		// Skips reset, so the fields update does not copy (mModelDetails, mDeviceInstance and the
		// verification flag) keep Java defaults: null, null and false.
		update(other);

	}

	// --------------------------------------------------------------
	// reset
	// --------------------------------------------------------------

	public void reset()
	{
		mServiceType = ServiceType.UNKNOWN;

		mBelsarioUniqueID = UNKNOWN;
		mInternalIP = UNKNOWN;

		// Assign empty rather than UNKNOWN to ensure we
		// infer deviceMap ID at some point
		mDeviceMapId = "";
		mStorageDeviceMapId = "";

		mIdfa = UNKNOWN;

		mFriendlyName = UNKNOWN;
		mSerialNumber = UNKNOWN;
		mDeviceID = UNKNOWN;
		mDeviceServiceType = UNKNOWN;
		mDeviceVersion = UNKNOWN;
		mModelName = UNKNOWN;
		mModelNumber = UNKNOWN;
		mModelDescription = UNKNOWN;
		mManufacturer = UNKNOWN;
		
		mWifiSSID = UNKNOWN;
		mWifiBSSID = UNKNOWN;
		mWifiMac = UNKNOWN;
		mEthMac = UNKNOWN;
        mIsOnLocalNetwork = true;
        mHasIPv6 = false;
		mMACAddress = UNKNOWN;
        
        mModelDetails = UNKNOWN;

		mOnOff = Status.ON;

		// A new or reset instance counts as just active, so timeSinceLastActivity starts near
		// zero; the verification time goes to -1.
		updateLastActiveTime();
        resetVerificationTime();

		mDeviceInstance = null;

	}

	/**
	 * Copies field by field from other, which must not be null; mModelDetails, mDeviceInstance and
	 * mVerificationInProgress are left untouched. Strings, enums and Booleans are shared
	 * references, which is harmless since they are immutable.
	 */
	public void update(ServiceInstance other) {
		mServiceType = other.mServiceType;
		mBelsarioUniqueID = other.mBelsarioUniqueID;
		mInternalIP = other.mInternalIP;
		mDeviceMapId = other.mDeviceMapId;
		mStorageDeviceMapId = other.mStorageDeviceMapId;
		
		mIdfa = other.mIdfa;
		
		mFriendlyName = other.mFriendlyName;
		mSerialNumber = other.mSerialNumber;
		mDeviceID = other.mDeviceID;
		mDeviceServiceType = other.mDeviceServiceType;
		mDeviceVersion = other.mDeviceVersion;
		mModelName = other.mModelName;
		mModelNumber = other.mModelNumber;
		mModelDescription = other.mModelDescription;
		mManufacturer = other.mManufacturer;
		
		mWifiSSID = other.mWifiSSID;
		mWifiBSSID = other.mWifiBSSID;
		mWifiMac = other.mWifiMac;
		mEthMac = other.mEthMac;
        mIsOnLocalNetwork = other.mIsOnLocalNetwork;
        mHasIPv6 = other.mHasIPv6;
		mMACAddress = other.mMACAddress;
		
		mOnOff = other.mOnOff;

		mLastActiveTimeInMS = other.mLastActiveTimeInMS;
		mLastActiveVerificationTimeInMS = other.mLastActiveVerificationTimeInMS;

	}

	/**
	 * Compares only the five comparison-key fields, ignoring case, so two instances whose serial
	 * numbers or MACs differ still match if those five agree. another must not be null.
	 */
	public boolean isSameAs(ServiceInstance another) {

		if (this.getComparisonKey().equalsIgnoreCase(another.getComparisonKey()))
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public String getComparisonKey()
	{
		return String.format("%s %s %s %s %s",
				mServiceType.toString(),
				mBelsarioUniqueID,
				mFriendlyName,
				mInternalIP,
				mDeviceMapId
				);
	}

	/**
	 * Status changes are plain assignments; nothing here enforces an order between ON, OFF,
	 * INVALID and VERIFYING.
	 */
	public void setOn() { mOnOff = Status.ON; }
	public void setOff() { mOnOff = Status.OFF; }
	public void setInvalid() { mOnOff = Status.INVALID; }
	public void setVerifying() { mOnOff = Status.VERIFYING; }
	public boolean isOn() { return (mOnOff == Status.ON); }
	public boolean isOff() { return (mOnOff == Status.OFF); }
	public boolean isInvalid() { return (mOnOff == Status.INVALID); }
	public boolean isVerifying() { return (mOnOff == Status.VERIFYING); }

	/**
	 * Changes mDeviceMapId and therefore the comparison key, so isSameAs can give a different
	 * answer before and after this call.
	 */
	public void setIPAsDeviceMapID() {
		mDeviceMapId = mInternalIP;
	}

	/**
	 * Copies the storage id, which may still be the empty string from reset, into the map id; the
	 * same comparison-key effect applies.
	 */
	public void setStorageIDAsDeviceMapID() {
		mDeviceMapId = mStorageDeviceMapId;
	}

	// Helper Functions
	// ----------------
	public void updateLastActiveTime() {
		mLastActiveTimeInMS = System.currentTimeMillis();
	}
	
	/**
	 * Elapsed milliseconds since the last updateLastActiveTime or reset, e.g. stamped at 5000 and
	 * read at 8000 gives 3000.
	 */
	public long timeSinceLastActivity() {
		return System.currentTimeMillis() - mLastActiveTimeInMS;
	}

	// Helper Functions
	// ----------------
	public void updateLastVerificationTime() {
        mLastActiveVerificationTimeInMS = System.currentTimeMillis();
	}

	public void resetVerificationTime() {
        mVerificationInProgress = false;
        // -1 marks never verified.
        mLastActiveVerificationTimeInMS = -1;
	}

	/**
	 * E.g. verified at 5000 and read at 6500 gives 1500. After resetVerificationTime the stored -1
	 * makes the result the current time plus 1, e.g. 6501 at time 6500, a value larger than any
	 * realistic interval.
	 */
	public long timeSinceLastVerification() {
		return System.currentTimeMillis() - mLastActiveVerificationTimeInMS;
	}
	
	public void setVerificationInProgress() { mVerificationInProgress = true; }
    public void resetVerificationInProgress() { mVerificationInProgress = false; }
	public boolean isVerificationInProgress() { return mVerificationInProgress; }

	// Inference
	public DeviceType inferDeviceType() {
		// The base class always reports UNKNOWN; subclasses override this to supply a real type.
		return DeviceType.UNKNOWN;
	}
	
	// Conversion Functions
	public JSONObject toJSONObject() {
		
		JSONObject jo = new JSONObject();
		
		// Any put failure is logged and the object built so far is returned, so a caller can
		// receive a partially filled object.
		try {
			
			jo.put(SERVICE_TYPE, mServiceType.toString());
			jo.put(SERVICE_UUID, mBelsarioUniqueID);
			jo.put(INTERNAL_IP, mInternalIP);

			// Ignore deviceMapId!!
			jo.put(STORAGE_MAP_ID, mStorageDeviceMapId);
			
			jo.put(IDFA, mIdfa);
			
			jo.put(FRIENDLY_NAME, mFriendlyName);
			jo.put(SERIAL_NUMBER, mSerialNumber);
		    jo.put(DEVICE_ID, mDeviceID);
			jo.put(DEVICE_SERVICE_TYPE, mDeviceServiceType);
			jo.put(DEVICE_VERSION, mDeviceVersion);
			jo.put(MODEL_NAME, mModelName);
			jo.put(MODEL_NUMBER, mModelNumber);
		    jo.put(MODEL_DESCRIPTION, mModelDescription);
			jo.put(MANUFACTURER, mManufacturer);
			
			jo.put(WIFI_SSID, mWifiSSID);
			jo.put(WIFI_BSSID, mWifiBSSID);
			jo.put(WIFI_MAC, mWifiMac);
			jo.put(ETH_MAC, mEthMac);
			jo.put(IS_ON_LOCAL_NETWORK, mIsOnLocalNetwork);
        	jo.put(HAS_IPV6, mHasIPv6);
			jo.put(MAC_ADDRESS, mMACAddress);
			
			jo.put(MODEL_DETAILS, mModelDetails);
			
		} catch (Exception e) {
			Logger.w(LOG_TAG, "Could not convert SSDPInstance to JSON");
		}
		
		return jo;
	}

	/**
	 * Serializes toJSONObject's result, so the map id, status and timestamps are absent from the
	 * text.
	 */
	public String toJSON() {
		return toJSONObject().toString();
	}

	/**
	 * Keys are read in order. A missing required key or a bad value aborts the read, leaving
	 * the instance as it was. mDeviceMapId, status and timestamps are
	 * never touched.
	 */
	public void fromJSONObject(JSONObject jo) {
		
		// Snapshot taken through the copy constructor so the catch can restore every field that
		// update copies if any key is missing or malformed partway through.
		ServiceInstance previous = new ServiceInstance(this);
		try {
			
			// valueOf throws on a name that is not a ServiceType constant, which takes the
			// rollback path just like a missing key.
			mServiceType = ServiceType.valueOf(jo.getString(SERVICE_TYPE));
			mBelsarioUniqueID = jo.getString(SERVICE_UUID);
			mInternalIP = jo.getString(INTERNAL_IP);
			mStorageDeviceMapId = jo.getString(STORAGE_MAP_ID);

			mIdfa = jo.getString(IDFA);

			mFriendlyName = jo.getString(FRIENDLY_NAME);
			mSerialNumber = jo.getString(SERIAL_NUMBER);
			mDeviceID = jo.getString(DEVICE_ID);
			mDeviceServiceType = jo.getString(DEVICE_SERVICE_TYPE);
			mDeviceVersion = jo.getString(DEVICE_VERSION);
			mModelName = jo.getString(MODEL_NAME);
			mModelNumber = jo.getString(MODEL_NUMBER);
			// modelDescription is optional and falls back to UNKNOWN when absent, whereas the
			// optional mac and modelDetails keys keep their current values when absent.
			if (jo.has(MODEL_DESCRIPTION)) {
				mModelDescription = jo.getString(MODEL_DESCRIPTION);
			} else {
				mModelDescription = UNKNOWN;
			}
			mManufacturer = jo.getString(MANUFACTURER);
			
			mWifiSSID = jo.getString(WIFI_SSID);
			mWifiBSSID = jo.getString(WIFI_BSSID);
			mWifiMac = jo.getString(WIFI_MAC);
			mEthMac = jo.getString(ETH_MAC);
			mIsOnLocalNetwork = jo.getBoolean(IS_ON_LOCAL_NETWORK);
			mHasIPv6 = jo.getBoolean(HAS_IPV6);
			if (jo.has(MAC_ADDRESS)) {
				mMACAddress = jo.getString(MAC_ADDRESS);
			}
			
			if (jo.has(MODEL_DETAILS)) {
				mModelDetails = jo.getString(MODEL_DETAILS);
			}

		} catch (Exception e) {
			// Restores the snapshot; mOnOff and the timestamps are copied back with the same
			// values they already had.
			update(previous);
			Logger.w(LOG_TAG, "Could not convert JSON to SSDPInstance");
		}
		
	}

	/**
	 * Text that does not parse as a JSON object is logged and leaves the instance unchanged;
	 * errors inside fromJSONObject are handled there.
	 */
	public void fromJSON(String jsonString) {
		
		try {
			JSONObject jo;
			jo = new JSONObject(jsonString);
			fromJSONObject(jo);
		} catch (Exception e) {
			Logger.w(LOG_TAG, "Could not convert JSON to SSDPInstance");
		}
		
	}
	// --------------------------------------------------------------
	// @function getRealIP
	// --------------------------------------------------------------
	
	public String getRealIP()
	{
		if (mInternalIP.contains("-"))
			return mInternalIP.split("-")[0];
		
		return mInternalIP;
	}

	// --------------------------------------------------------------
	// @function toShortString
	// --------------------------------------------------------------

	public String toShortString()
	{

		// Fixed-width row: each value is cut to its maximum length, left-justified and padded on
		// the right to its column, e.g. a 25-character name keeps its first 20 characters. The
		// status label is always three characters, and every string field must be non-null or
		// substring throws.
		return String.format("%-3s %-20s %-15s %-20s %-20s %-15s %-15s %-15s %-15s %s\n",
				mOnOff.getString(),
				mFriendlyName.substring(0, Math.min(mFriendlyName.length(), 20)),
				mServiceType.toString().substring(0, Math.min(mServiceType.toString().length(), 15)),
				mManufacturer.substring(0, Math.min(mManufacturer.length(), 20)),
				mModelName.substring(0, Math.min(mModelName.length(), 20)),
				mModelNumber.substring(0, Math.min(mModelNumber.length(), 20)),
				mInternalIP.substring(0, Math.min(mInternalIP.length(), 15)),
				mStorageDeviceMapId.substring(0, Math.min(mStorageDeviceMapId.length(), 15)),
				mDeviceMapId.substring(0, Math.min(mDeviceMapId.length(), 15)),
				mBelsarioUniqueID
				);

	}

	public String toShortInlineString()
	{
		
		// Replaces a null map id with the literal "UNKNOWN" in the field itself, so printing
		// mutates the instance; the other string fields get no such guard.
		if (mDeviceMapId == null) mDeviceMapId = "UNKNOWN";
		
		return String.format("Status=%s Name=%s Type=%s IP=%s STG_ID=%s MAP_ID=%s UUID=%s\n",
				mOnOff.getString(),
				mFriendlyName.substring(0, Math.min(mFriendlyName.length(), 20)),
				mServiceType.toString().substring(0, Math.min(mServiceType.toString().length(), 15)),
				mInternalIP.substring(0, Math.min(mInternalIP.length(), 15)),
				mStorageDeviceMapId.substring(0, Math.min(mStorageDeviceMapId.length(), 15)),
				mDeviceMapId.substring(0, Math.min(mDeviceMapId.length(), 15)),
				mBelsarioUniqueID
				);

	}

	// --------------------------------------------------------------
	// @function toShortString
	// --------------------------------------------------------------

	public String toShortString(String deviceNum)
	{

		// Same columns as toShortString, with the device number first in parentheses and padded to
		// width 5, e.g. "(3)  ".
		return String.format("%-5s %-3s %-20s %-15s %-20s %-20s %-15s %-15s %-15s %-15s %s\n",
				"("+deviceNum+")",
				mOnOff.getString(),
				mFriendlyName.substring(0, Math.min(mFriendlyName.length(), 20)),
				mServiceType.toString().substring(0, Math.min(mServiceType.toString().length(), 15)),
				mManufacturer.substring(0, Math.min(mManufacturer.length(), 20)),
				mModelName.substring(0, Math.min(mModelName.length(), 20)),
				mModelNumber.substring(0, Math.min(mModelNumber.length(), 20)),
				mInternalIP.substring(0, Math.min(mInternalIP.length(), 15)),
				mStorageDeviceMapId.substring(0, Math.min(mStorageDeviceMapId.length(), 15)),
				mDeviceMapId.substring(0, Math.min(mDeviceMapId.length(), 15)),
				mBelsarioUniqueID
				);

	}
	
	// --------------------------------------------------------------
	// @function toLongString
	// --------------------------------------------------------------

	public String toLongString()
	{

		// Multi-line dump for logs that prints values in full, including both map ids and the
		// ADID, but not mModelDetails or the timestamps.
		StringBuilder builder = new StringBuilder();

		builder.append("\n[Service ").append(mOnOff.getString()).append("]")
			.append("\n-----------------")
			.append("\n[TYPE           ] ").append(mServiceType)
			.append("\n[ID             ] ").append(mBelsarioUniqueID)
			.append("\n---")
			.append("\n[ADID           ] ").append(mIdfa)
			.append("\n---")
			.append("\n[IPAddress      ] ").append(mInternalIP)
			.append("\n[MapId(storage) ] ").append(mStorageDeviceMapId)
			.append("\n[MapId(internal)] ").append(mDeviceMapId)
			.append("\n[FriendlyName   ] ").append(mFriendlyName)
			.append("\n[SerialNumber   ] ").append(mSerialNumber)
			.append("\n---")
			.append("\n[DeviceID       ] ").append(mDeviceID)
			.append("\n[ServiceType    ] ").append(mDeviceServiceType)
			.append("\n[DeviceVersion  ] ").append(mDeviceVersion)
			.append("\n---")
			.append("\n[ModelName      ] ").append(mModelName)
			.append("\n[ModelDesc      ] ").append(mModelDescription)
			.append("\n[ModelNumber    ] ").append(mModelNumber)
			.append("\n[Manufacturer   ] ").append(mManufacturer)
			.append("\n---")
			.append("\n[WiFi Name      ]").append(mWifiSSID)
			.append("\n[WiFi BSSID     ]").append(mWifiBSSID)
			.append("\n[WiFi MAC       ]").append(mWifiMac)
			.append("\n[Eth  MAC       ]").append(mEthMac)
			.append("\n[IsOnLocalNtwrk ]").append(mIsOnLocalNetwork)
			.append("\n[HasIPv6        ]").append(mHasIPv6)
			.append("\n[MacAddress     ] ").append(mMACAddress)
			.append("\n---")
			.append("\n-----------------");

		return builder.toString();

	}

}
