package tv.belsario.repackaged

import tv.belsario.api.LayoutsConfig

/**
 * Card provider for Layouts that creates a [SmartHandoffCardFragment]
 * for any requested card id.
 */
class LayoutsCardProvider(config: LayoutsConfig) : CardPluginFactoryBase(config) {

    /**
     * cardId is ignored. Every id, including null, gets a new SmartHandoffCardFragment on each
     * call.
     */
    override fun createCard(cardId: String?): Card<*>? {
        return SmartHandoffCardFragment()
    }
}
