/*
 * Models one service found by SSDP discovery. The main constructor maps the search-target string
 * to a ServiceType, adjusts the internal IP for WAN and Wi-Fi devices, derives the device map id
 * from that IP, and stores the response fields. Later multicast responses are matched against
 * stored instances with isSameBasedOnMulticastResponse, and update copies fields across.
 * inferDeviceType combines the service type with manufacturer and model fields from the superclass
 * to choose a DeviceType. Instances round-trip through JSONObject and format themselves for logs.
 */
package tv.belsario.model.types.services;

import org.json.JSONObject;

import tv.belsario.model.types.devices.AllowedDeviceFilter;
import tv.belsario.model.types.devices.DeviceType;
import tv.belsario.utils.Logger;

/**
 * SSDPServiceInstance 
 *
 * Represents in-app persistent service instance for a 
 * Device over an SSDP connection.
 *
 */

public class SSDPServiceInstance extends ServiceInstance
{
	public static final String LOG_TAG = "SSDPServiceInstance";
	
	/**
	 * Keys for the JSON form written by toJSONObject and read by fromJSONObject.
	 */
	public static final String SEARCH_TARGET = "searchTarget";
	public static final String USN = "usn";
	public static final String XML_URL = "xmlURL";
	public static final String SERVICE_XML = "serviceXML";
	public static final String SERVER = "server";
	public static final String CONTROL_URL = "controlURL";
	
	public String mSearchTarget;
	public String mUSN;
	public String mXMLURL;
	public String mServer;
	
	public String mServiceXML;
	public String mControlURL;

	public SSDPServiceInstance()
	{
		// With UNKNOWN as the search target, the constructor falls through to the unknown-type
		// branch and logs it; the internal IP stays null.
		this(ServiceInstance.UNKNOWN, null, ServiceInstance.UNKNOWN, ServiceInstance.UNKNOWN, ServiceInstance.UNKNOWN);
	}
	
	public SSDPServiceInstance(String aST, String aInternalIP, String aServer, String aUSN, String aXMLURL)
	{
		super();
		
		// The USN serves as both the unique id and the device id. aST must not be null, because
		// the first equalsIgnoreCase call would throw NullPointerException.
		mBelsarioUniqueID = aUSN;
		mDeviceID = aUSN;
		
		// Set the service type from the search target
		if (aST.equalsIgnoreCase("urn:dial-multiscreen-org:service:dial:1")) 
		{
			mServiceType = ServiceType.DIAL;
		}
		else if (aST.equalsIgnoreCase("roku:ecp")) 
		{
			mServiceType = ServiceType.ECP;
		}
		else if (aST.equalsIgnoreCase("urn:schemas-sony-com:service:IRCC:1")) 
		{
			mServiceType = ServiceType.SONY_IRCC;
		}
		else if (aST.equalsIgnoreCase("urn:lge-com:service:webos-second-screen:1"))
		{
			mServiceType = ServiceType.LG_WEBOS;
		}
		else if (aST.equalsIgnoreCase("urn:schemas-sony-com:service:ScalarWebAPI:1"))
		{
			mServiceType = ServiceType.SONY_SCALAR_WEB_API;
		}
		else if (aST.equalsIgnoreCase("upnp:rootdevice"))
		{
			mServiceType = ServiceType.UPNP_ROOT;
		}
		else if (aST.equalsIgnoreCase("urn:schemas-upnp-org:service:AVTransport:1"))
		{
			mServiceType = ServiceType.AV_TRANSPORT;
		}
		else if (aST.equalsIgnoreCase("urn:schemas-upnp-org:service:ConnectionManager:1"))
		{
			mServiceType = ServiceType.CONNECTION_MANAGER;
		}
		else if (aST.equalsIgnoreCase("urn:schemas-upnp-org:device:MediaRenderer:1"))
		{
			mServiceType = ServiceType.MEDIA_RENDERER;
		}
		else if (aST.equalsIgnoreCase("urn:schemas-upnp-org:service:RenderingControl:1"))
		{
			mServiceType = ServiceType.RENDERING_CONTROL;
		}
		else if (aST.equalsIgnoreCase("urn:schemas-upnp-org:device:WANDevice:1"))
		{
			mServiceType = ServiceType.WAN_DEVICE;
		}
		else if (aST.equalsIgnoreCase("urn:schemas-wifialliance-org:device:WFADevice:1"))
		{
			mServiceType = ServiceType.WIFI_DEVICE;
		}
		else
		{
			// Any search target not listed, such as a vendor URN, ends up here and is logged at
			// verbose level only.
			Logger.v(LOG_TAG, "Unknown SSDP Service type " + aST);

			mServiceType = ServiceType.UNKNOWN;
		}

		mInternalIP = aInternalIP;
		
		/*
		 * Marking IP for WAN/WIFI device as being unique
		 */
		
		if (mServiceType == ServiceType.WAN_DEVICE)
		{
			mInternalIP += "-WAN" ;
		}
		else if (mServiceType == ServiceType.WIFI_DEVICE)
		{
			mInternalIP += "-WIFI" ;
		}
		
		setIPAsDeviceMapID();
		
		mSearchTarget = aST;
		mServer = aServer;
		mUSN = aUSN;
		mXMLURL = aXMLURL;

		// Service XML and control URL are not part of the SSDP response, so both start as UNKNOWN.
		mServiceXML = mControlURL = ServiceInstance.UNKNOWN;
	}

	public SSDPServiceInstance(SSDPServiceInstance other)
	{
		// All fields, including the superclass fields copied by super.update, come from other.
		update(other);
	}
	
	public void update(SSDPServiceInstance other)
	{
		super.update(other);

		mSearchTarget = other.mSearchTarget;
		mUSN = other.mUSN;
		mXMLURL = other.mXMLURL;
		mServer = other.mServer;
		mServiceXML = other.mServiceXML;
		mControlURL = other.mControlURL;
	}
	
	public String getComparisonKey()
	{
		String superKey = super.getComparisonKey();
		
		return String.format("%s %s %s", superKey, mXMLURL, mControlURL);
	}
	
	public boolean isSameBasedOnMulticastResponse(SSDPServiceInstance other)
	{
		Logger.v(LOG_TAG, "USN=" + mUSN + " other USN=" + other.mUSN);
		
		// A match needs the same service type, XML URL and internal IP, compared without case. The
		// USN must equal the other's USN either fully or as this instance's short form. mUSN,
		// mXMLURL and mInternalIP must be non-null.
		if (  (mServiceType == other.mServiceType) &&
			  (
			  		(mUSN.equalsIgnoreCase(other.mUSN)) ||	// Standard with complete UUID
			  		(getShortUSN().equalsIgnoreCase(other.mUSN))							// Last part of UUID
			  ) &&
			  mXMLURL.equalsIgnoreCase(other.mXMLURL) &&
			  mInternalIP.equalsIgnoreCase(other.mInternalIP) 
		    )
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/*
	 * Sets the device map id from the IP of the device
	 */
	public void setIPAsDeviceMapID()
	{
		super.setIPAsDeviceMapID();
	}

	public String getShortUSN()
	{
		String[] parts = mUSN.split(":");

		// Requires a second colon-separated part of at least 32 characters. For "uuid:" followed
		// by a 36-character 8-4-4-4-12 UUID, index 29 is where the last 12-character group starts,
		// so the result is "uuid:" plus that group and any suffix after it.
		if ((parts.length >= 2) && (parts[1].length() >= 32))
		{
			return "uuid:" + mUSN.substring(29, mUSN.length());
		}
		else
		{
			return "NONE";
		}
	}

	public DeviceType inferDeviceType()
	{
		// The default case of the switch would also return UNKNOWN.
		if (mServiceType == ServiceType.UNKNOWN)
		{
			return DeviceType.UNKNOWN;
		}

		switch (mServiceType)
		{
			case ECP:
			{
				return DeviceType.ROKU;
			}
			case SONY_SCALAR_WEB_API:
			{
				// Ensure that this is an Android TV and not a Sony BDP
				if (mXMLURL.toLowerCase().contains("webapi/ssdp/dd.xml"))
				{
					return DeviceType.SONY_ANDROID_TV;
				}
				else if (mModelNumber.toLowerCase().contains("bdp"))
				{
					return DeviceType.BAD_DEVICE;
				}
				else
				{
					return DeviceType.SONYTV_2014;
				}
			}
			case LG_WEBOS:
			{
				return DeviceType.LG_WEBOS;
			}
			// Checks an LG NetCast by manufacturer and description first, then the Xbox One
			// filter; anything else is rejected as BAD_DEVICE.
			case MEDIA_RENDERER:
			{
				// LG NetCast
				if (mManufacturer.toLowerCase().contains("lg") &&
					mModelDescription.toLowerCase().contains("netcast"))
				{
					return DeviceType.LG_NETCAST;
				}
				else if (isServiceOfDeviceType(DeviceType.XBOX_ONE))
				{
					return DeviceType.XBOX_ONE;
				}
				else
				{
					return DeviceType.BAD_DEVICE;
				}
			}
			// Checks run in order and use substring matches, so Roku by manufacturer wins before
			// the FireTV filter is consulted. The Xbox One filter is tried only after every
			// manufacturer check. A Samsung device without Tizen gives UNKNOWN, not BAD_DEVICE.
			case DIAL:
			{
				// ROKU - Roku is on DIAL as well...
				if (mManufacturer.toLowerCase().contains("roku"))
				{
					return DeviceType.ROKU;
				}
				// FIRETV - FireTV on DIAL as well
				else if (isServiceOfDeviceType(DeviceType.FIRETV))
				{
					return DeviceType.FIRETV;
				}
				// CHROMECAST - Chromecast is on DIAL as well
				else if (mManufacturer.toLowerCase().contains("google") &&
						 mModelName.toLowerCase().contains("eureka"))
				{
					return DeviceType.CHROMECAST;
				}
				else if (mManufacturer.toLowerCase().contains("asus") &&
					     mModelName.toLowerCase().contains("nexus"))
				{
					return DeviceType.CHROMECAST;
				}
				else if (mManufacturer.toLowerCase().contains("sony"))
				{
					if (mModelDetails.toLowerCase().contains("blu-ray"))
					{
						return DeviceType.SONY_BDP;
					}
					else
					{
						return DeviceType.BAD_DEVICE;
					}
				}
				else if (mManufacturer.toLowerCase().contains("vizio"))
				{
					return DeviceType.BAD_DEVICE;
				}
				else if (mManufacturer.toLowerCase().contains("samsung"))
				{
					if (mModelDetails.toLowerCase().contains("tizen"))
					{
						return DeviceType.BAD_DEVICE;
					}
					else
					{
						return DeviceType.UNKNOWN;
					}
				}
				else if (mManufacturer.toLowerCase().contains("lg"))
				{
					return DeviceType.BAD_DEVICE;
				}
				else if (isServiceOfDeviceType(DeviceType.XBOX_ONE))
				{
					return DeviceType.XBOX_ONE;
				}
				else
				{
					return DeviceType.UNKNOWN;
				}
			}
			case WAN_DEVICE:
			{
				return DeviceType.WAN_DEVICE;
			}
			case WIFI_DEVICE:
			{
				return DeviceType.WIFI_DEVICE;
			}
			// These service types carry nothing that identifies the device, so they return
			// UNKNOWN.
			case AV_TRANSPORT:
			case CONNECTION_MANAGER:
			case RENDERING_CONTROL:
			case SONY_IRCC:
			case UPNP_ROOT:
			default:
			{
				return DeviceType.UNKNOWN;
			}
		}
	}

	public final Boolean isServiceOfDeviceType(DeviceType deviceType)
	{
		// Builds a new DefaultDeviceFilters on each call and passes only the filters for
		// deviceType to AllowedDeviceFilter.
		return AllowedDeviceFilter.isServiceOfDeviceType(this, deviceType, new DefaultDeviceFilters().getDefaultDeviceFilters(deviceType));
	}

	
	public JSONObject toJSONObject()
	{
		JSONObject json = super.toJSONObject();
		
		// If one put fails, the keys after it are not written, but the object is still returned
		// with the superclass fields.
		try
		{
			json.put(SEARCH_TARGET, mSearchTarget);
			json.put(USN, mUSN);
			json.put(XML_URL, mXMLURL);
			json.put(CONTROL_URL, mControlURL);
			json.put(SERVER, mServer);
		}
		catch (Exception e)
		{
			Logger.w(LOG_TAG, "Could not convert SSDPInstance to JSON");
		}
		
		return json;
	}

	/**
	 * fromJSONObject
	 *
	 *  Converts a previously serialized JSONObject to this.
	 *
	 */

	public void fromJSONObject(JSONObject deviceJSON)
	{
		super.fromJSONObject(deviceJSON);

		// getString throws when a key is missing. Fields read before the missing key keep their
		// new values; later ones keep their old ones. For example, JSON without "server" leaves
		// USN, XML URL and control URL unchanged.
		try
		{
			mSearchTarget = deviceJSON.getString(SEARCH_TARGET);
			mServer = deviceJSON.getString(SERVER);
			mUSN = deviceJSON.getString(USN);
			mXMLURL = deviceJSON.getString(XML_URL);
			mControlURL = deviceJSON.getString(CONTROL_URL);
		}
		catch (Exception e)
		{
			Logger.w(LOG_TAG, "Could not convert JSON to SSDPInstance");
		}
	}

	public String toShortString()
	{
		// Replacing a null map id changes the object itself, not just the log line.
		if (mDeviceMapId == null)
		{
			mDeviceMapId = "NULL";
		}

		// Fixed-width columns: each field is cut to its column width so rows line up, and the XML
		// URL comes last without truncation. Every field other than the map id must be non-null.
		String logString =
				String.format("%-3s %-20s %-15s %-45s %-20s %-20s %-15s %-15s %-15s %-15s %-15s %-15s\n",
						mOnOff.getString(),
						mFriendlyName.substring(0, Math.min(mFriendlyName.length(), 20)),
						mServiceType.toString().substring(0, Math.min(mServiceType.toString().length(), 15)),

						mSearchTarget.substring(0, Math.min(mSearchTarget.length(), 45)),
						mManufacturer.substring(0, Math.min(mManufacturer.length(), 20)),			
						mModelName.substring(0, Math.min(mModelName.length(), 20)),				
						mModelNumber.substring(0, Math.min(mModelNumber.length(), 15)),

						mInternalIP.substring(0, Math.min(mInternalIP.length(), 15)),
						mStorageDeviceMapId.substring(0, Math.min(mStorageDeviceMapId.length(), 15)),
						mDeviceMapId.substring(0, Math.min(mDeviceMapId.length(), 15)),
						mBelsarioUniqueID.substring(0, Math.min(mBelsarioUniqueID.length(), 15)),

						mXMLURL
				);

		return logString;
	}
	
	public String toLongString()
	{
		String superLongString = super.toLongString();
		
		// Adds the SSDP-specific lines below the superclass block, using the same bracketed label
		// style.
		String logString = 
					superLongString + "\n" + 
					"[ST             ] " + mSearchTarget + "\n" + 
					"[USN            ] " + mUSN + "\n" + 
					"[IP             ] " + mInternalIP + "\n" + 
					"[Server         ] " + mServer + "\n" +
					"[URL            ] " + mXMLURL + "\n" + 
					"---" + "\n" + 
					"[ControlURL     ] " + mControlURL + "\n" + 
					"-----------------";
	
		return logString;
	}
}
