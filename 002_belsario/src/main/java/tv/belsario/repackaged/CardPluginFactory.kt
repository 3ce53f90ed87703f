package tv.belsario.repackaged

import tv.belsario.api.LayoutsConfig

/**
 * Factory that creates the smart handoff device card for any given id.
 */
class CardPluginFactory(config: LayoutsConfig) : CardPluginFactoryBase(config) {

    /**
     * cardId is ignored. This always returns a new smart handoff card and never null.
     */
    override fun createCardPlugin(cardId: String?): Card<*>? {
        return SmartHandoffDeviceCardFragment()
    }
}
