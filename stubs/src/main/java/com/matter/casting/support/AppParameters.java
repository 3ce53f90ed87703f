// Stand-in for the Matter casting library (com.matter.casting), which no registry here serves:
// what the casting app is initialized with.
package com.matter.casting.support;

import android.content.Context;

import chip.platform.ConfigurationManager;

public class AppParameters {

    private final DataProvider<CommissionableData> mCommissionableDataProvider;

    public AppParameters(Context context, DataProvider<ConfigurationManager> configurationManagerProvider,
                         DataProvider<byte[]> rotatingDeviceIdUniqueIdProvider,
                         DataProvider<CommissionableData> commissionableDataProvider,
                         DACProvider dacProvider) {
        mCommissionableDataProvider = commissionableDataProvider;
    }

    public DataProvider<CommissionableData> getCommissionableDataProvider() {
        return mCommissionableDataProvider;
    }
}
