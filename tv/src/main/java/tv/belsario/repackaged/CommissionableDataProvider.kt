/*
 * Gives Matter casting code one CommissionableData object, built once from the passcode and
 * discriminator passed in or from the defaults. updateCommissioning changes that same object in
 * place. Anyone still holding what get returned sees the new values.
 */
package tv.belsario.repackaged

import com.matter.casting.support.CommissionableData
import com.matter.casting.support.DataProvider
import tv.belsario.utils.Logger

/**
 * Data provider for commissionable data
 */
class CommissionableDataProvider(
    private val setupPasscodeValue: Long = DEFAULT_PASSCODE,
    private val discriminatorValue: Int = DEFAULT_DISCRIMINATOR
) : DataProvider<CommissionableData> {
    
    companion object {
        private const val TAG = "CommissionableDataProvider"
        
        private const val DEFAULT_PASSCODE = 20202021L
        private const val DEFAULT_DISCRIMINATOR = 3874
    }
    
    private val commissionableData = CommissionableData(setupPasscodeValue, discriminatorValue)
    
    override fun get(): CommissionableData {
        Logger.v(TAG, "Providing commissioning data")
        return commissionableData
    }
    
    fun updateCommissioning(setupPasscode: Long, discriminator: Int) {
        commissionableData.setupPasscode = setupPasscode
        commissionableData.discriminator = discriminator
        Logger.i(TAG, "Updated commissioning passcode")
    }
}
