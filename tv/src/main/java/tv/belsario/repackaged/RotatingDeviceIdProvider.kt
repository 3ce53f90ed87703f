/*
 * Gives Matter casting code the UTF-8 bytes of the ID string, encoded anew on each get. Without an
 * argument, the companion's default is used.
 */
package tv.belsario.repackaged

import com.matter.casting.support.DataProvider
import tv.belsario.utils.Logger

class RotatingDeviceIdProvider(
    private val uniqueId: String = getDefaultId()
) : DataProvider<ByteArray> {
    
    companion object {
        private const val TAG = "RotatingDeviceIdProvider"
        private fun getDefaultId(): String {
            return "EXAMPLE_ID"
        }
    }
    
    override fun get(): ByteArray {
        Logger.v(TAG, "Providing rotating device ID")
        return uniqueId.toByteArray(Charsets.UTF_8)
    }
}
