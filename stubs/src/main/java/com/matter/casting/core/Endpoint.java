// Stand-in for the Matter casting library (com.matter.casting), which no registry here serves:
// an endpoint of a casting player, with its clusters.
package com.matter.casting.core;

import java.util.HashMap;
import java.util.Map;

public class Endpoint {

    private final int mId;
    private final int mVendorId;
    private final Map<Class<?>, Object> mClusters = new HashMap<>();

    Endpoint(int id, int vendorId, Object... clusters) {
        mId = id;
        mVendorId = vendorId;
        for (Object cluster : clusters) {
            mClusters.put(cluster.getClass(), cluster);
        }
    }

    public int getId() {
        return mId;
    }

    public int getVendorId() {
        return mVendorId;
    }

    /** The endpoint's cluster of that class, or null when it has none. */
    public <T> T getCluster(Class<T> clusterClass) {
        return clusterClass.cast(mClusters.get(clusterClass));
    }
}
