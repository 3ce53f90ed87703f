package tv.belsario.repackaged

import android.content.Context
import chip.platform.ConfigurationManager

/**
 * The store, kept with the app's context under the given name, that the Matter SDK keeps its
 * settings in (ConfigurationManagerProvider). The stand-in stack keeps none.
 */
class ContextConfigurationManager(val context: Context, val name: String) : ConfigurationManager
