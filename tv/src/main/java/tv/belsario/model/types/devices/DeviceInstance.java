/*
 * Holds one discovered screen device: its identity fields, its protocol services keyed by service
 * type, its power state and an optional controller. Discovery fills mServices. inferDeviceType
 * then takes the type from the first service that yields one, and inferDeviceInfo copies identity
 * from the services that type relies on. hasRequiredServices, requiredServicesAreON and
 * requiredServicesAreValid test the type's required service list against the map. Power changes go
 * through setOn and setOff, which count power-ons and record the first online and offline times.
 * Equality compares identity fields ignoring case, and compareTo puts the selected device first.
 */
package tv.belsario.model.types.devices;

import android.os.Build;

import androidx.annotation.NonNull;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import tv.belsario.api.BelsarioContext;
import tv.belsario.config.api.ConfigManager;
import tv.belsario.config.api.ScreenDeviceConfig;
import tv.belsario.model.controllers.devices.base.DeviceController;
import tv.belsario.model.controllers.devices.factory.ControllerFactory;
import tv.belsario.model.controllers.services.power.PowerController;
import tv.belsario.model.session.device.CurrentDeviceModelFactory;
import tv.belsario.model.types.services.GoogleCastServiceInstance;
import tv.belsario.model.types.services.MSFServiceInstance;
import tv.belsario.model.types.services.MdnsServiceInstance;
import tv.belsario.model.types.services.SSDPServiceInstance;
import tv.belsario.model.types.services.ServiceInstance;
import tv.belsario.model.types.services.ServiceType;
import tv.belsario.model.types.services.Status;
import tv.belsario.model.types.services.TestServiceInstance;
import tv.belsario.utils.Logger;

public class DeviceInstance implements Comparable<DeviceInstance> {
	public static final String LOG_TAG = "DeviceInstance";

	/**
	 * Built on the first getLocalDevice call and reused after that; being static, every caller
	 * sees the same instance and any changes made to it.
	 */
	public static DeviceInstance sLocalDevice = null;

	public DeviceType mBelsarioDeviceType;
	public String mBelsarioUniqueDeviceID;
	// mInternalIP is assumed to be an IP address
	// (however, this may not always be the case)
	public String mInternalIP;
	public String mDeviceMapId = null;

	public String mStorageDeviceMapId = null;

	/**
	 * Placeholder for every unknown string field. inferDeviceInfo tests for it with a
	 * case-insensitive compare against the literal "UNKNOWN", so both must stay the same text.
	 */
	public static String UNKNOWN = "UNKNOWN";

	public String mIdfa;

	public String mFriendlyName;
	public String mSerialNumber;
	public String mDeviceVersion;
	public String mModelName;
	public String mModelNumber;
	public String mManufacturer;
	public String mMacAddress;

	public String mWifiSSID;
	public String mWifiBSSID;
	public String mWifiMac;
	public String mEthMac;

	/**
	 * Set only by inferDeviceInfo, for a Tizen device whose MSF service is an MSFServiceInstance.
	 * It stays null otherwise, and the copy constructor does not carry it over.
	 */
	public String serviceURLWithoutScheme;

	/**
	 * -1 means not yet recorded. setOff and setOn each record their time once, at the first
	 * transition, and later transitions leave it unchanged.
	 */
	public long mOfflineTime = -1;
	public long mOnlineTime = -1;

	/**
	 * Holds at most one service per type. Iterating a ConcurrentHashMap does not throw if the map
	 * changes during the loop, which the loops below rely on.
	 */
	public ConcurrentHashMap<ServiceType, ServiceInstance> mServices;
	public DeviceController mDeviceController;
	public PowerController mPowerController;

	public Status mOnOff;
	/**
	 * Counts transitions into ON made by setOn; a call while the device is already ON is not
	 * counted.
	 */
	public int mPowerOnCount;
	/**
	 * Reset to 0 by the copy constructor, while isFiltered is carried over.
	 */
	public int mDeviceDiscoveredEventCount;
	public boolean isFiltered;

	public enum AllowStatus {
		ALLOWED, DISALLOWED, UNIDENTIFIED
	}

	// ---------------------------------------------------------------
	// Constructors
	// ---------------------------------------------------------------

	public DeviceInstance() {
		mBelsarioDeviceType = DeviceType.UNKNOWN;
		mBelsarioUniqueDeviceID = UNKNOWN;
		mServices = new ConcurrentHashMap<>();
		mDeviceController = null;
		// Non-null placeholder, so getRealIP, isSameAs and toShortString can call string methods
		// on it before any service has filled it.
		mInternalIP = "0.0.0.0";
		mIdfa = UNKNOWN;
		mFriendlyName = UNKNOWN;
		mSerialNumber = UNKNOWN;
		mDeviceVersion = UNKNOWN;
		mModelName = UNKNOWN;
		mModelNumber = UNKNOWN;
		mManufacturer = UNKNOWN;
		mMacAddress = UNKNOWN;

		mWifiSSID = UNKNOWN;
		mWifiBSSID = UNKNOWN;
		mWifiMac = UNKNOWN;
		mEthMac = UNKNOWN;

		mDeviceVersion = UNKNOWN;

		mOfflineTime = -1;
		mOnlineTime = -1;

		// A new device starts OFF, so its first setOn counts as a power-on and records
		// mOnlineTime.
		mOnOff = Status.OFF;
		mPowerOnCount = 0;
		mDeviceDiscoveredEventCount = 0;
		isFiltered = false;
		mPowerController = null;
	}

	// ---------------------------------------------------------------
	// Copy Constructor
	// ---------------------------------------------------------------

	/**
	 * Makes a "copy" of the device, sharing its services and controller and
	 * keeping its power settings.
	 *
	 * @param device the device to copy
	 */
	public DeviceInstance(DeviceInstance device) {
		// Defaults are applied first, so fields not copied below, such as mPowerController and
		// serviceURLWithoutScheme, keep their default values.
		this();

		// Copy the relevant fields
		mServices = device.mServices;
		mDeviceController = device.mDeviceController;

		mInternalIP = device.mInternalIP;
		mIdfa = device.mIdfa;

		mFriendlyName = device.mFriendlyName;
		mSerialNumber = device.mSerialNumber;
		mDeviceVersion = device.mDeviceVersion;
		mModelName = device.mModelName;
		mModelNumber = device.mModelNumber;
		mManufacturer = device.mManufacturer;
		mMacAddress = device.mMacAddress;

		mWifiSSID = device.mWifiSSID;
		mWifiBSSID = device.mWifiBSSID;
		mWifiMac = device.mWifiMac;
		mEthMac = device.mEthMac;

		mOnOff = device.mOnOff;
		mPowerOnCount = device.mPowerOnCount;
		mDeviceDiscoveredEventCount = 0; // Reset for current discovery
		isFiltered = device.isFiltered; // Retain

		mDeviceMapId = device.mDeviceMapId;
		mStorageDeviceMapId = device.mStorageDeviceMapId;
		mBelsarioUniqueDeviceID = device.mBelsarioUniqueDeviceID;
		mBelsarioDeviceType = device.mBelsarioDeviceType;

		mOfflineTime = device.mOfflineTime;
		mOnlineTime = device.mOnlineTime;
	}

	// ---------------------------------------------------------------
	// Getters and Setters
	// ---------------------------------------------------------------

	public static DeviceInstance getLocalDevice() {
		// Filled from android.os.Build values on first use only; later calls return the same
		// object unchanged.
		if (sLocalDevice == null) {
			sLocalDevice = new DeviceInstance();
			sLocalDevice.mFriendlyName = Build.MODEL;
			sLocalDevice.mSerialNumber = Build.SERIAL;
			sLocalDevice.mModelName = Build.MODEL;
			sLocalDevice.mManufacturer = Build.MANUFACTURER;
			sLocalDevice.mBelsarioDeviceType = DeviceType.ANDROID;
			sLocalDevice.mOnOff = Status.ON;
		}

		return sLocalDevice;
	}

	public void setDeviceType(DeviceType dt) {
		mBelsarioDeviceType = dt;
	}

	public DeviceType getDeviceType() {
		return mBelsarioDeviceType;
	}

	/**
	 * How the app is found and launched on this device: its type's entry of the config. A smart
	 * handoff device answers with the entry of the app it hands off to.
	 */
	public ScreenDeviceConfig getConfig() {
		return mBelsarioDeviceType.getDeviceConfig();
	}

	/**
	 * Example: OFF, then setOn, gives ON with the count going from 0 to 1, and sets mOnlineTime if
	 * it is still -1; a second setOn returns early. Coming from INVALID also counts as a power-on.
	 */
	public void setOn() {
		if (mOnOff == Status.ON) {
			// No-op if already ON
			return;
		}

		mOnOff = Status.ON;
		mPowerOnCount++;

		if (mOnlineTime == -1)
			mOnlineTime = System.currentTimeMillis();
	}

	/**
	 * Also moves INVALID to OFF. Only the first transition into OFF ever records mOfflineTime.
	 */
	public void setOff() {
		if (mOnOff == Status.OFF) {
			// No-op if already Off
			return;
		}

		mOnOff = Status.OFF;
		if (mOfflineTime == -1)
			mOfflineTime = System.currentTimeMillis();
	}

	/**
	 * Sets INVALID directly, with no counter or timestamp change; the next setOn or setOff moves
	 * the device out of it.
	 */
	public void setInvalid() {
		mOnOff = Status.INVALID;
	}

	public boolean isOn() {
		return mOnOff == Status.ON ? true : false;
	}

	public boolean isOff() {
		return mOnOff == Status.OFF ? true : false;
	}

	public boolean isInvalid() {
		return mOnOff == Status.INVALID ? true : false;
	}

	// ---------------------------------------------------------------
	// DeviceInstance
	// ---------------------------------------------------------------

	public boolean isAllowedByConfig() {
		// In test mode every device is allowed, unless the cloud config
		// filter is explicitly requested
		if (BelsarioContext.getInstance().isInTestMode()
				&& !BelsarioContext.getInstance().shouldUseCloudConfigForAllowedDevicesFilter()) {
			return true;
		}

		// Outside the test-mode shortcut, a device passes only if its type's config name is in the
		// allowed set and its type's filters accept this instance. A missing set, or any exception
		// from the config lookup or the filters, gives false.
		try {
			Set<String> allowedDeviceSet = ConfigManager.getInstance().getAllowedDeviceSet();

			if (allowedDeviceSet == null) {
				return false;
			}

			if (!allowedDeviceSet.contains(mBelsarioDeviceType.mConfigName)) {
				return false;
			}

			return AllowedDeviceFilter.isAllowed(getDeviceType().getDeviceConfig().mFilters, this);
		} catch (Exception e) {
			Logger.w(LOG_TAG, "isAllowedByConfig() - Error getting allowed device set from config!");
			return false;
		}
	}

	/**
	 * Returns UNIDENTIFIED while the SDK is inactive, without reading config; otherwise maps the
	 * config result to ALLOWED or DISALLOWED.
	 */
	public AllowStatus getAllowStatus() {
		if (!BelsarioContext.getInstance().isSDKActive()) {
			return AllowStatus.UNIDENTIFIED;
		}
		return isAllowedByConfig() ? AllowStatus.ALLOWED : AllowStatus.DISALLOWED;
	}

	public void inferDeviceType() {
		// Nothing to infer if the type is already known
		if (DeviceType.UNKNOWN != mBelsarioDeviceType) {
			return;
		}

		// The map's iteration order is unspecified, so when several services would infer different
		// types, the result depends on which one comes first.
		for (ServiceInstance si : mServices.values()) {
			// Once we infer the device type from a service; then
			// we are done
			if (inferDeviceTypeFromService(si)) {
				return;
			}
		}
	}

	/**
	 * Returns true when the type is already known or this service changed it. Returns false when
	 * the service inferred UNKNOWN, which lets inferDeviceType try the next service.
	 */
	public boolean inferDeviceTypeFromService(ServiceInstance si) {
		// Don't infer if the device type is already known
		if (DeviceType.UNKNOWN != mBelsarioDeviceType) {
			return true;
		}

		DeviceType prevDeviceType = mBelsarioDeviceType;

		mBelsarioDeviceType = si.inferDeviceType();

		return prevDeviceType != mBelsarioDeviceType;
	}

	public void guessDeviceInfo() {
		// DIAL is preferred. Otherwise an arbitrary service is used, since map iteration order is
		// unspecified. With no services nothing changes. The ID comes from mDeviceID here but from
		// mBelsarioUniqueID in inferDeviceInfo.
		ServiceInstance si = mServices.get(ServiceType.DIAL);

		if (si == null && !mServices.isEmpty()) {
			si = mServices.values().toArray(new ServiceInstance[]{})[0];
		}

		if (si != null) {
			mBelsarioUniqueDeviceID = si.mDeviceID;
			mFriendlyName = si.mFriendlyName;
			mInternalIP = si.mInternalIP;
			mManufacturer = si.mManufacturer;
			mModelName = si.mModelName;
			mModelNumber = si.mModelNumber;
			mSerialNumber = si.mSerialNumber;
			mMacAddress = si.mMACAddress;
			mDeviceVersion = si.mDeviceVersion;
		}
	}

	/**
	 * Matches each service by its own mServiceType across all values rather than by map key. An
	 * empty required list returns true.
	 */
	public boolean hasRequiredServices() {

		ServiceType[] reqdServices = mBelsarioDeviceType.getRequiredServices();

		for (ServiceType reqdSvc : reqdServices) {
			boolean foundService = false;
			for (ServiceInstance service : mServices.values()) {
				if (service.mServiceType == reqdSvc) {
					foundService = true;
					break;
				}
			}

			if (!foundService) {
				return false;
			}
		}

		// If we got here, must have all the required services
		return true;
	}

	public boolean anyServiceIsOnOrVerifying() {
		for (ServiceInstance si : mServices.values()) {
			if (si.mOnOff == Status.ON || si.mOnOff == Status.VERIFYING)
				return true;
		}

		return false;
	}

	/**
	 * Looks up each required type by map key and returns false as soon as one is absent. Example:
	 * DIAL ON and GOOGLECAST OFF gives true; DIAL VERIFYING and GOOGLECAST INVALID gives false. An
	 * empty required list gives false, because nothing sets hasOnStatus.
	 */
	public boolean requiredServicesAreON() {

		boolean hasOnStatus = false;
		boolean hasInvalidStatus = false;

		ServiceType[] reqdServices = mBelsarioDeviceType.getRequiredServices();

		for (ServiceType reqdSvc : reqdServices) {
			ServiceInstance si = mServices.get(reqdSvc);
			if (si == null) {
				return false;
			}

			switch (si.mOnOff) {
				case ON: // Deliberate fallthrough
				case VERIFYING:
					hasOnStatus = true;
					break;
				case INVALID:
					hasInvalidStatus = true;
					break;
				default:
					break;
			}
		}

		// At least one required service must have "verifying" or "on"
		// status. If any has "invalid", the device is invalid.
		return hasInvalidStatus ? false : (hasOnStatus ? true : false);
	}

	/**
	 * Passes when each required type has at least one service that is not INVALID, so OFF counts
	 * as valid here. Unlike requiredServicesAreON, an empty required list returns true.
	 */
	public boolean requiredServicesAreValid() {

		ServiceType[] reqdServices = mBelsarioDeviceType.getRequiredServices();

		for (ServiceType reqdSvc : reqdServices) {
			boolean svcValid = false;
			for (ServiceInstance si : mServices.values()) {
				if (si.mServiceType != reqdSvc) {
					continue;
				}

				if (si.mOnOff != Status.INVALID) {
					svcValid = true;
					break;
				}
			}

			if (!svcValid) {
				return false;
			}
		}

		// If we got here, all the required services are valid
		return true;
	}

	/**
	 * Copies identity onto the device from the services its type relies on. It needs a known type
	 * and all required services, and otherwise changes nothing. When a branch's service is absent,
	 * the fields keep their earlier values.
	 */
	public void inferDeviceInfo() {
		// No Point in inferring if type is unknown
		if (DeviceType.UNKNOWN == mBelsarioDeviceType) {
			return;
		}

		if (!hasRequiredServices()) {
			return;
		}

		// Google Cast supplies identity first, DIAL then replaces manufacturer and serial, and the
		// mDNS entry under VIZIOCAST fills only fields still at UNKNOWN. That is why the mDNS step
		// must come after the other two.
		if (mBelsarioDeviceType == DeviceType.CHROMECAST
				|| mBelsarioDeviceType == DeviceType.SONY_ANDROID_TV) {
			// Get the triplet
			GoogleCastServiceInstance googleCastSvc = (GoogleCastServiceInstance) mServices
					.get(ServiceType.GOOGLECAST);
			SSDPServiceInstance dialSvc = (SSDPServiceInstance) mServices.get(ServiceType.DIAL);
			ServiceInstance mdnsSvc = (MdnsServiceInstance) mServices.get(ServiceType.VIZIOCAST);

			if (googleCastSvc != null) {
				mBelsarioUniqueDeviceID = googleCastSvc.mBelsarioUniqueID;
				mFriendlyName = googleCastSvc.mFriendlyName;
				mInternalIP = googleCastSvc.mInternalIP;
				mModelName = googleCastSvc.mModelName;
				mMacAddress = googleCastSvc.mMACAddress;
				mDeviceVersion = googleCastSvc.mDeviceVersion;
			}

			if (dialSvc != null) {
				mManufacturer = dialSvc.mManufacturer;
				mSerialNumber = dialSvc.mSerialNumber;
			}

			if (mdnsSvc != null) {
				// Fill in only what is still unknown
				mMacAddress = "UNKNOWN".equalsIgnoreCase(mMacAddress) ? mdnsSvc.mMACAddress
						: mMacAddress;
				mManufacturer = "UNKNOWN".equalsIgnoreCase(mManufacturer) ? mdnsSvc.mManufacturer
						: mManufacturer;
				mSerialNumber = "UNKNOWN".equalsIgnoreCase(mSerialNumber) ? mdnsSvc.mSerialNumber
						: mSerialNumber;
			}
		} else if (mBelsarioDeviceType == DeviceType.VIZIO_SMARTCAST) {
			// The mDNS record under VIZIOCAST is the only source for this type; each
			// single-service branch below likewise copies from the one service of its type's
			// protocol.
			MdnsServiceInstance mdnsSvc = (MdnsServiceInstance) mServices
					.get(ServiceType.VIZIOCAST);

			if (mdnsSvc != null) {
				mBelsarioUniqueDeviceID = mdnsSvc.mBelsarioUniqueID;
				mFriendlyName = mdnsSvc.mFriendlyName;
				mInternalIP = mdnsSvc.mInternalIP;
				mManufacturer = mdnsSvc.mManufacturer;
				mModelName = mdnsSvc.mModelName;
				mModelNumber = mdnsSvc.mModelNumber;
				mSerialNumber = mdnsSvc.mSerialNumber;
				mMacAddress = mdnsSvc.mMACAddress;
				mDeviceVersion = mdnsSvc.mDeviceVersion;
			}
		} else if (mBelsarioDeviceType == DeviceType.APPLETV) {
			MdnsServiceInstance mdnsSvc = (MdnsServiceInstance) mServices
					.get(ServiceType.AIRPLAY);

			if (mdnsSvc != null) {
				mBelsarioUniqueDeviceID = mdnsSvc.mBelsarioUniqueID;
				mFriendlyName = mdnsSvc.mFriendlyName;
				mInternalIP = mdnsSvc.mInternalIP;
				mManufacturer = mdnsSvc.mManufacturer;
				mModelName = mdnsSvc.mModelName;
				mModelNumber = mdnsSvc.mModelNumber;
				mSerialNumber = mdnsSvc.mSerialNumber;
				mMacAddress = mdnsSvc.mMACAddress;
				mDeviceVersion = mdnsSvc.mDeviceVersion;
			}
		} else if (mBelsarioDeviceType == DeviceType.SAMSUNGTV_SMART) {
			MSFServiceInstance msfSvc = (MSFServiceInstance) mServices
					.get(ServiceType.SAMSUNG_MSF);
			SSDPServiceInstance dialSvc = (SSDPServiceInstance) mServices.get(ServiceType.DIAL);

			// Identity comes from DIAL; IP address and version from MSF
			if (dialSvc != null) {
				mBelsarioUniqueDeviceID = dialSvc.mBelsarioUniqueID;
				mFriendlyName = dialSvc.mFriendlyName;
				mManufacturer = dialSvc.mManufacturer;
				mModelName = dialSvc.mModelName;
				mModelNumber = dialSvc.mModelNumber;
				mSerialNumber = dialSvc.mSerialNumber;
				mMacAddress = dialSvc.mMACAddress;
			}

			if (msfSvc != null) {
				mInternalIP = msfSvc.mInternalIP;
				mDeviceVersion = msfSvc.mDeviceVersion;
			}
		} else if (mBelsarioDeviceType == DeviceType.SAMSUNGTV_TIZEN) {
			ServiceInstance msfSvc = mServices.get(ServiceType.SAMSUNG_MSF);

			if (msfSvc != null) {
				mBelsarioUniqueDeviceID = msfSvc.mBelsarioUniqueID;
				mFriendlyName = msfSvc.mFriendlyName;
				mInternalIP = msfSvc.mInternalIP;
				mManufacturer = msfSvc.mManufacturer;
				mModelName = msfSvc.mModelName;
				mModelNumber = msfSvc.mModelNumber;
				mSerialNumber = msfSvc.mSerialNumber;
				mWifiSSID = msfSvc.mWifiSSID;
				mWifiBSSID = msfSvc.mWifiBSSID;
				mWifiMac = msfSvc.mWifiMac;
				mEthMac = msfSvc.mEthMac;
				mMacAddress = msfSvc.mMACAddress;

				// The service is read through the base type, and the URL is taken only when it is
				// an MSFServiceInstance; any other class stored under SAMSUNG_MSF leaves
				// serviceURLWithoutScheme unchanged.
				if (msfSvc instanceof MSFServiceInstance) {
					serviceURLWithoutScheme = ((MSFServiceInstance) msfSvc).getServiceURLWithoutScheme();
				}

				mDeviceVersion = msfSvc.mDeviceVersion;
			}
		} else if (mBelsarioDeviceType == DeviceType.SONYTV_2014) {
			SSDPServiceInstance ssdpSvc = (SSDPServiceInstance) mServices
					.get(ServiceType.SONY_SCALAR_WEB_API);

			if (ssdpSvc != null) {
				mBelsarioUniqueDeviceID = ssdpSvc.mBelsarioUniqueID;
				mFriendlyName = ssdpSvc.mFriendlyName;
				mInternalIP = ssdpSvc.mInternalIP;
				mManufacturer = ssdpSvc.mManufacturer;
				mModelName = ssdpSvc.mModelName;
				mModelNumber = ssdpSvc.mModelNumber;
				mSerialNumber = ssdpSvc.mSerialNumber;
				mMacAddress = ssdpSvc.mMACAddress;
				mDeviceVersion = ssdpSvc.mDeviceVersion;
			}
		} else if (mBelsarioDeviceType == DeviceType.LG_NETCAST
				|| mBelsarioDeviceType == DeviceType.XBOX_ONE) {
			ServiceInstance svc = mServices.get(ServiceType.MEDIA_RENDERER);

			if (svc != null) {
				mBelsarioUniqueDeviceID = svc.mBelsarioUniqueID;
				mFriendlyName = svc.mFriendlyName;
				mInternalIP = svc.mInternalIP;
				mManufacturer = svc.mManufacturer;
				mModelName = svc.mModelName;
				mModelNumber = svc.mModelNumber;
				mSerialNumber = svc.mSerialNumber;
				mMacAddress = svc.mMACAddress;
				mDeviceVersion = svc.mDeviceVersion;
			}
		} else if (mBelsarioDeviceType == DeviceType.LG_WEBOS) {

			ServiceInstance svc = mServices.get(ServiceType.LG_WEBOS);
			if (svc != null) {
				mBelsarioUniqueDeviceID = svc.mBelsarioUniqueID;
				mFriendlyName = svc.mFriendlyName;
				mInternalIP = svc.mInternalIP;
				mManufacturer = svc.mManufacturer;
				mModelName = svc.mModelName;
				mModelNumber = svc.mModelNumber;
				mSerialNumber = svc.mSerialNumber;
				mMacAddress = svc.mMACAddress;
				mDeviceVersion = svc.mDeviceVersion;
			}
		} else if (mBelsarioDeviceType == DeviceType.ROKU) {
			ServiceInstance svc = mServices.get(ServiceType.ECP);

			if (svc != null) {
				mBelsarioUniqueDeviceID = svc.mBelsarioUniqueID;
				mFriendlyName = svc.mFriendlyName;
				mInternalIP = svc.mInternalIP;
				// Roku is the only branch that copies mIdfa; it and Tizen are the only ones that
				// copy the Wi-Fi and Ethernet fields.
				mIdfa = svc.mIdfa;
				mManufacturer = svc.mManufacturer;
				mModelName = svc.mModelName;
				mModelNumber = svc.mModelNumber;
				mSerialNumber = svc.mSerialNumber;
				mWifiSSID = svc.mWifiSSID;
				mWifiBSSID = svc.mWifiBSSID;
				mWifiMac = svc.mWifiMac;
				mEthMac = svc.mEthMac;
				mMacAddress = svc.mMACAddress;
				mDeviceVersion = svc.mDeviceVersion;

			}
		} else if (mBelsarioDeviceType == DeviceType.WAN_DEVICE) {
			SSDPServiceInstance ssdpSvc = (SSDPServiceInstance) mServices
					.get(ServiceType.WAN_DEVICE);

			if (ssdpSvc != null) {
				mBelsarioUniqueDeviceID = ssdpSvc.mBelsarioUniqueID;
				mFriendlyName = ssdpSvc.mFriendlyName;
				mInternalIP = ssdpSvc.mInternalIP;
				mManufacturer = ssdpSvc.mManufacturer;
				mModelName = ssdpSvc.mModelName;
				mModelNumber = ssdpSvc.mModelNumber;
				mSerialNumber = ssdpSvc.mSerialNumber;
				mMacAddress = ssdpSvc.mMACAddress;
				mDeviceVersion = ssdpSvc.mDeviceVersion;

			}
		} else if (mBelsarioDeviceType == DeviceType.WIFI_DEVICE) {
			SSDPServiceInstance ssdpSvc = (SSDPServiceInstance) mServices
					.get(ServiceType.WIFI_DEVICE);

			if (ssdpSvc != null) {
				mBelsarioUniqueDeviceID = ssdpSvc.mBelsarioUniqueID;
				mFriendlyName = ssdpSvc.mFriendlyName;
				mInternalIP = ssdpSvc.mInternalIP;
				mManufacturer = ssdpSvc.mManufacturer;
				mModelName = ssdpSvc.mModelName;
				mModelNumber = ssdpSvc.mModelNumber;
				mSerialNumber = ssdpSvc.mSerialNumber;
				mMacAddress = ssdpSvc.mMACAddress;
				mDeviceVersion = ssdpSvc.mDeviceVersion;

			}
		} else if (mBelsarioDeviceType == DeviceType.TEST_DEVICE) {
			TestServiceInstance tstSvc = (TestServiceInstance) mServices.get(ServiceType.TEST);

			if (tstSvc != null) {
				mBelsarioUniqueDeviceID = tstSvc.mBelsarioUniqueID;
				mFriendlyName = tstSvc.mFriendlyName;
				mInternalIP = tstSvc.mInternalIP;
				mManufacturer = tstSvc.mManufacturer;
				mModelName = tstSvc.mModelName;
				mModelNumber = tstSvc.mModelNumber;
				mSerialNumber = tstSvc.mSerialNumber;
				mMacAddress = tstSvc.mMACAddress;
				mDeviceVersion = tstSvc.mDeviceVersion;
			}

		} else {
			// Try dial
			ServiceInstance dialSvc = mServices.get(ServiceType.DIAL);

			// Types without a branch of their own take every identity field from DIAL, when that
			// service is present.
			if (dialSvc != null) {
				mBelsarioUniqueDeviceID = dialSvc.mBelsarioUniqueID;
				mFriendlyName = dialSvc.mFriendlyName;
				mInternalIP = dialSvc.mInternalIP;
				mManufacturer = dialSvc.mManufacturer;
				mModelName = dialSvc.mModelName;
				mModelNumber = dialSvc.mModelNumber;
				mSerialNumber = dialSvc.mSerialNumber;
				mMacAddress = dialSvc.mMACAddress;
				mDeviceVersion = dialSvc.mDeviceVersion;
			}
		}

	}

	/**
	 * Keeps an existing controller. Otherwise it asks ControllerFactory for one and reports
	 * whether it got a non-null result, so a later call tries again after a false.
	 */
	public boolean setController() {

		// If the controller is already assigned, then return
		// succeeded
		if (mDeviceController != null) {
			return true;
		}

		mDeviceController = ControllerFactory.create(this);

		return mDeviceController != null ? true : false;
	}

	/**
	 * Replaces the controller with no check, null included; after a null, the no-argument
	 * setController builds a new one.
	 */
	public void setController(DeviceController deviceController) {
		mDeviceController = deviceController;
	}

	public void removeController() {
	}

	/**
	 * Looser than equals. Friendly names must match, ignoring case, only when both are non-null;
	 * then IP (ignoring case) and type must match. Example: same IP and type with one name null
	 * gives true.
	 */
	public boolean isSameAs(DeviceInstance right) {
		if ((mFriendlyName != null && right.mFriendlyName != null)
				&& !mFriendlyName.equalsIgnoreCase(right.mFriendlyName)) {
			return false;
		}

		if (!(mInternalIP.equalsIgnoreCase(right.mInternalIP)
				&& mBelsarioDeviceType == right.mBelsarioDeviceType)) {
			return false;
		}

		return true;
	}

	@Override
	public boolean equals(Object obj) {

		if (obj == null) {
			return false;
		}

		if (obj instanceof DeviceInstance) {
			DeviceInstance another = (DeviceInstance) obj;

			// Compares five fields, strings ignoring case. hashCode uses only the type and ID
			// among them, so equal instances always hash alike.
			if (mBelsarioUniqueDeviceID.equalsIgnoreCase(another.mBelsarioUniqueDeviceID)
					&& mBelsarioDeviceType == another.mBelsarioDeviceType
					&& mManufacturer.equalsIgnoreCase(another.mManufacturer)
					&& mModelName.equalsIgnoreCase(another.mModelName)
					&& mModelNumber.equalsIgnoreCase(another.mModelNumber)) {
				return true;
			} else {
				return false;
			}

		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		int h = mBelsarioDeviceType == null ? 0 : mBelsarioDeviceType.hashCode();
		return 31 * h + caseInsensitiveHash(mBelsarioUniqueDeviceID);
	}

	/**
	 * Converting each char to upper and then lower case folds case the way String.equalsIgnoreCase
	 * compares chars. So "Abc" and "aBC" hash the same, keeping hashCode consistent with equals.
	 * Null hashes to 0.
	 */
	private static int caseInsensitiveHash(String s) {
		if (s == null) {
			return 0;
		}
		int h = 0;
		for (int i = 0; i < s.length(); i++) {
			h = 31 * h + Character.toLowerCase(Character.toUpperCase(s.charAt(i)));
		}
		return h;
	}

	public void setIPAsDeviceMapID() {
		mDeviceMapId = mInternalIP;
	}

	/**
	 * mDeviceMapId becomes null here if no storage ID was ever set.
	 */
	public void setStorageIDasDeviceMapID() {
		mDeviceMapId = mStorageDeviceMapId;
	}

	@Override
	public int compareTo(@NonNull DeviceInstance that) {
		// Sort order: the selected device first, then ON before OFF, then non-Chromecast before
		// Chromecast, then friendly name ignoring case. Example: two OFF devices, a Chromecast
		// named "a" and a Roku named "z", sort the Roku first. An INVALID device matches neither
		// power rule and falls through to the type and name rules.
		DeviceInstance selectedDevice = CurrentDeviceModelFactory.getInstance().getSelectedDevice();
		if (this.equals(selectedDevice) && !that.equals(selectedDevice)) {
			return -1;
		} else if (that.equals(selectedDevice) && !this.equals(selectedDevice)) {
			return 1;
		} else if (this.isOn() && that.isOff()) {
			return -1;
		} else if (that.isOn() && this.isOff()) {
			return 1;
		} else if (this.getDeviceType() != DeviceType.CHROMECAST
				&& that.getDeviceType() == DeviceType.CHROMECAST) {
			return -1;
		} else if (this.getDeviceType() == DeviceType.CHROMECAST
				&& that.getDeviceType() != DeviceType.CHROMECAST) {
			return 1;
		} else {
			return this.mFriendlyName.toLowerCase().compareTo(that.mFriendlyName.toLowerCase());
		}
	}

	public String getRealIP() {
		if (mInternalIP.contains("-")) {
			return mInternalIP.split("-")[0];
		} else {
			return mInternalIP;
		}
	}

	public String toShortString() {
		StringBuilder sb = new StringBuilder();

		// mDeviceMapId and mStorageDeviceMapId may be null and print as NULL.
		String noMapId = mDeviceMapId != null ? mDeviceMapId : "NULL";
		String storageMapId = mStorageDeviceMapId != null ? mStorageDeviceMapId : "NULL";

		// One row of status, name, type, manufacturer, model name, model number, IP, storage map
		// ID and map ID. Each value is cut with substring(0, min(length, n)), so short values do
		// not throw, then left-aligned and padded by the format.
		sb.append(String.format(
				"%-3s %-20s %-15s %-20s %-20s %-15s %-15s %-15s %-15s\n",
				mOnOff.getString(),
				mFriendlyName.substring(0, Math.min(mFriendlyName.length(), 20)),
				mBelsarioDeviceType.toString().substring(0,
						Math.min(mBelsarioDeviceType.toString().length(), 15)),
				mManufacturer.substring(0, Math.min(mManufacturer.length(), 20)),
				mModelName.substring(0, Math.min(mModelName.length(), 20)),
				mModelNumber.substring(0, Math.min(mModelNumber.length(), 20)),
				mInternalIP.substring(0, Math.min(mInternalIP.length(), 15)),
				storageMapId.substring(0, Math.min(storageMapId.length(), 15)),
				noMapId.substring(0, Math.min(noMapId.length(), 15))
		));

		// Each service adds its own short line under the device row.
		for (ServiceInstance si : mServices.values()) {
			sb.append(" * " + si.toShortString());
		}

		return sb.toString();
	}

	/**
	 * Returns exactly the text of toShortString.
	 */
	public String toShortPerformanceString() {

		StringBuilder sb = new StringBuilder();

		sb.append(toShortString());

		return sb.toString();
	}

	public String toLongString() {
		StringBuilder sb = new StringBuilder();

		// Devices that fail isAllowedByConfig get a leading "***"; this call reads the config each
		// time the string is built.
		if (!isAllowedByConfig()) {
			sb.append("***");
		}

		sb.append("\n[DeviceInstance " + mOnOff.getString() + "]");

		sb.append("\n-----------------");

		sb.append("\n[TYPE           ] " + mBelsarioDeviceType);
		sb.append("\n[ID             ] " + mBelsarioUniqueDeviceID);

		sb.append("\n---");

		sb.append("\n[IPAddress      ] " + mInternalIP);

		sb.append("\n[FriendlyName   ] " + mFriendlyName);
		sb.append("\n[SerialNumber   ] " + mSerialNumber);

		sb.append("\n---");

		sb.append("\n[Manufacturer   ] " + mManufacturer);
		sb.append("\n[ModelName      ] " + mModelName);
		sb.append("\n[ModelNumber    ] " + mModelNumber);

		sb.append("\n[DeviceVersion  ] " + mDeviceVersion);

		sb.append("\n-----------------");

		for (ServiceInstance si : mServices.values()) {
			sb.append(si.toLongString());
		}

		return sb.toString();
	}
}
