/*
 * Represents a Samsung MSF service found on the network, holding its service ID and service URL
 * beside the base service fields. The service ID doubles as the unique ID, and the IP address as
 * the device map ID. Instances can be compared by comparison key or by type, ID, URL and IP.
 * Device type comes from the model number. SID and URL round-trip through JSON, and formatting
 * helpers give short and long log lines.
 */
package tv.belsario.model.types.services;

import org.json.JSONObject;

import tv.belsario.model.types.devices.DeviceType;
import tv.belsario.utils.Logger;

public class MSFServiceInstance extends ServiceInstance {

    public static final String LOG_TAG = "MSFServiceInstance";

    public static final String SID = "sid";
    public static final String SERVICE_URL = "serviceURL";

    public String mSID = null;
    public String mServiceURL = null;
    
    //-------------------------------------------
    //
    // Constructor / Destructor
    //
    //-------------------------------------------

    public MSFServiceInstance() {

        // Passes UNKNOWN for the ID and URL and a null IP, so mDeviceMapId is null too.
        this(ServiceInstance.UNKNOWN, null, ServiceInstance.UNKNOWN);
    }

    public MSFServiceInstance(String mSID, String ipAddress, String serviceURL) {

        super();

        mBelsarioUniqueID = mSID;
        mServiceType = ServiceType.SAMSUNG_MSF;
        mInternalIP = ipAddress;
        mDeviceMapId = mInternalIP;
        this.mSID = mSID;
        mServiceURL = serviceURL;
    }

    public MSFServiceInstance(MSFServiceInstance msf) {
        // Skips the three-argument constructor; fields come only from update, so mServiceType is
        // not set here directly.
        update(msf);
    }

    public void update(MSFServiceInstance msf) {

        super.update(msf);
        mSID = msf.mSID;
        mServiceURL = msf.mServiceURL;
    }
    
    @Override
    public String getComparisonKey() {
        
        String key = super.getComparisonKey();
        // A null SID or URL prints as "null" in the key.
        key = String.format("%s %s %s",  key, mSID, mServiceURL);
        
        return key;
    }

    public boolean isSameBasedOnMulticastResponse(MSFServiceInstance currentInstance) {
        // Type is compared by identity, and ID, URL and IP ignoring case. This instance's ID, URL
        // and IP must be non-null; a null in currentInstance just gives false.
        if(mServiceType == currentInstance.mServiceType &&
                mBelsarioUniqueID.equalsIgnoreCase(currentInstance.mBelsarioUniqueID) &&
                mServiceURL.equalsIgnoreCase(currentInstance.mServiceURL) &&
                mInternalIP.equalsIgnoreCase(currentInstance.mInternalIP)) {
            return true;
        }
        return false;
    }


    //-------------------------------------------
    //
    // Device Type Inference
    //
    //-------------------------------------------

    @Override
    public DeviceType inferDeviceType() {

        Logger.v(LOG_TAG, "Modelnumber = " + mModelNumber);
        
        // Expects a non-null mModelNumber. "14…" or "Linux…" in any case gives SAMSUNGTV_SMART;
        // anything else, including "", gives SAMSUNGTV_TIZEN.
        if (mModelNumber.startsWith("14") || mModelNumber.toLowerCase().startsWith("linux")) {
            return DeviceType.SAMSUNGTV_SMART;
        }

        return DeviceType.SAMSUNGTV_TIZEN;
    }



    //-------------------------------------------
    //
    // Serialization / Deserialization
    //
    //-------------------------------------------

    @Override
    public JSONObject toJSONObject() {

        JSONObject json = super.toJSONObject();

        try {
            // With org.json, putting a null value removes the key, so a null SID or URL leaves
            // that key out.
            json.put(SID, mSID);
            json.put(SERVICE_URL, mServiceURL);
        } catch (Exception e) {
            Logger.w(LOG_TAG, "Could not convert SSDPInstance to JSON");
        }

        return json;
    }

    @Override
    public void fromJSONObject(JSONObject jsonObject) {
        super.fromJSONObject(jsonObject);

        try {
            // getString throws on a missing key, so a missing SID also skips the URL read and both
            // fields keep their earlier values.
            mSID = jsonObject.getString(SID);
            mServiceURL = jsonObject.getString(SERVICE_URL);
        } catch (Exception e) {
            Logger.w(LOG_TAG, "Could not convert JSON to SSDPInstance");
        }
    }
    
    //-------------------------------------------
    //
    // Logging
    //
    //-------------------------------------------

    public String getServiceURLWithoutScheme() {

        Logger.d(LOG_TAG, "service URL = " + mServiceURL);

        if (mServiceURL != null) {
            String hostName = mServiceURL.replace("http://", "");
            if(hostName.endsWith("/")) {
                hostName = hostName.substring(0, hostName.length() - 1);
            }
            Logger.d(LOG_TAG, "service URL without scheme = " + hostName);
            return hostName;
        }
    
        return "";
    }
    
    @Override
    public String toShortString() {

        // Each padded column except the first and last is cut with substring to its width, and the
        // URL is printed whole. String.valueOf covers a null IP or map ID, while the other fields
        // must be non-null.
        String format = "%-3s %-20s %-15s %-20s %-20s %-15s %-15s %-15s %-15s %-15s %-15s\n";
        String msg =
                String.format(
                        format,
                        mOnOff.getString(),
                        mFriendlyName.substring(0, Math.min(mFriendlyName.length(), 20)),
                        mServiceType.toString().substring(0, Math.min(mServiceType.toString().length(), 15)),
                        mManufacturer.substring(0, Math.min(mManufacturer.length(), 20)),
                        mModelName.substring(0, Math.min(mModelName.length(), 20)),
                        mModelNumber.substring(0, Math.min(mModelNumber.length(), 15)),
                        String.valueOf(mInternalIP).substring(0, Math.min(String.valueOf(mInternalIP).length(), 15)),
                        mStorageDeviceMapId.substring(0, Math.min(mStorageDeviceMapId.length(), 15)),
                        String.valueOf(mDeviceMapId).substring(0, Math.min(String.valueOf(mDeviceMapId).length(), 15)),
                        mBelsarioUniqueID.substring(0, Math.min(mBelsarioUniqueID.length(), 15)),
                        mServiceURL);

        return msg;
    }

    @Override
    public String toLongString() {
        
        String base = super.toLongString();

        StringBuilder sb = new StringBuilder();
        
        sb.append(base);
        
        sb.append( "\n[SID            ] " ).append( mSID );
        sb.append( "\n[IP             ] " ).append( mInternalIP );
        sb.append( "\n[URL            ] " ).append( mServiceURL );
        sb.append( "\n-----------------" );

        return sb.toString();
    }
    
}
