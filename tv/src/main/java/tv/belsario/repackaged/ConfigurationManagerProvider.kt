/*
 * Supplies the Matter casting library with a ConfigurationManager backed by the Context given at
 * construction.
 */
package tv.belsario.repackaged

import android.content.Context
import chip.platform.ConfigurationManager
import com.matter.casting.support.DataProvider
import tv.belsario.utils.Logger

/** An implementation of [DataProvider] that returns a [ConfigurationManager]. */
class ConfigurationManagerProvider(context: Context) :
    DataProvider<ConfigurationManager> {
    private val context: Context

    init {
        this.context = context
    }

    /**
     * Builds a new ContextConfigurationManager on every call instead of caching one. It passes the
     * fixed class name from the companion object.
     */
    override fun get(): ConfigurationManager {
        Logger.v(TAG, "Providing configuration manager")
        return ContextConfigurationManager(context, CONFIG_MANAGER_CLASS_NAME)
    }

    companion object {
        private const val TAG: String = "ConfigurationManagerProvider"
        private const val CONFIG_MANAGER_CLASS_NAME: String = "chip.platform.ConfigurationManager"
    }
}
