/*
 * Card factory that returns a new GuidedInstallCardFragment whatever class name it is given.
 */
package tv.belsario.repackaged

import tv.belsario.api.LayoutsConfig

internal class CardViewFactory(config: LayoutsConfig) : CardPluginFactoryBase(config) {

    override fun createView(className: String): Card<*> {
        return GuidedInstallCardFragment()
    }

}
