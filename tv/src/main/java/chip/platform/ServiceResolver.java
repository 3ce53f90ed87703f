package chip.platform;

/**
 * interface for CHIP mDNS APIs with native JNI implementation underneath
 */
public interface  ServiceResolver
{

    /**
     * The exposed API to resolve a mDNS service
     * @param  instanceName     the instance name of the service
     * @param  serviceType      the type of the service "_chip._udp", etc.
     * @param  protocol         the service protocol (kMdnsProtocol definitions)
     * @param  interfaceId      the interface id of the service
     * @param  callback         the functional callback for extending to
     *                          the app layer
     */
    void resolve(String instanceName, String serviceType,
        long protocol, long interfaceId, ChipMdnsCallback callback);

    /**
     * The exposed API to publish new mDNS service
     * @param  instanceName  the instance name of the service
     * @param  serviceType   the type of the service "_chip._udp", etc.
     * @param  hostName      The host name of the service
     * @param  port          The service port number (in host byte order)
     * @param  textEntryKeys The keys for the service text entries
     * @param  textEntryData The data for the service text entries
     * @param  subTypes      The subtypes of the service
     */
    void publish(String instanceName, String serviceType,
        String hostName, int port, String[] textEntryKeys,
        byte[][] textEntryData, String[] subTypes);

    /**
     * The exposed API to block and remove all mDNS services from the network.
     * If called, this is most likely called during shutdown.
     */
    void removeServices();
}
