package tv.belsario.model.types.services;

import tv.belsario.model.controllers.devices.implementations.TestControllerProperties;
import tv.belsario.model.types.devices.DeviceType;

public class TestServiceInstance extends ServiceInstance {

    public final DeviceType mDeviceType;
    public final TestControllerProperties mControllerProperties;

    /**
     * The implicit super() runs reset() first, so every field not set here keeps its reset
     * default, e.g. UNKNOWN for the WiFi fields and mIdfa.
     */
    public TestServiceInstance(DeviceType deviceType, ServiceType serviceType, String friendlyName, String uuid, String ipAddress, String deviceMapId, TestControllerProperties controllerProperties) {
        mDeviceType = deviceType;
        mServiceType = serviceType;
        mInternalIP = ipAddress;
        mDeviceMapId = deviceMapId;

        // Set unique id
        mDeviceID = uuid;
        // One uuid is used for both ids. Only mBelsarioUniqueID is part of the comparison key.
        mBelsarioUniqueID = uuid;

        // Set storage device map id
        mStorageDeviceMapId = "test_service";

        // Set Params used for device map id
        mFriendlyName = friendlyName;
        mSerialNumber = "test_serial_number";

        mDeviceServiceType = "test_device_service_type";
        mDeviceVersion = "test_device_version";
        mModelName = "test_model_name";
        mModelNumber = "test_model_number";
        mModelDescription = "test_model_description";
        mManufacturer = "test_manufacturer";
        mMACAddress = "test_mac_address";

        mControllerProperties = controllerProperties;

        setOn();
        // Runs last, so mDeviceMapId ends up equal to ipAddress rather than the deviceMapId
        // argument.
        setIPAsDeviceMapID();
    }

    @Override
    public DeviceType inferDeviceType() {
        // Device type
        return mDeviceType;
    }

    public TestControllerProperties getControllerProperties() {
        return mControllerProperties;
    }

}
