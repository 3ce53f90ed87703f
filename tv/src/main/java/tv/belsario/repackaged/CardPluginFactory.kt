package tv.belsario.repackaged

import tv.belsario.api.LayoutsConfig
import tv.belsario.ui.presentations.cards.base.BaseCardView
import tv.belsario.ui.presentations.cards.factory.BaseCardsFactory

/**
 * Factory that creates the smart handoff device card for any given id.
 */
class CardPluginFactory(config: LayoutsConfig) : BaseCardsFactory(config) {

    /**
     * cardId is ignored. This always returns a new smart handoff card and never null.
     */
    override fun create(cardId: String?): BaseCardView<*>? {
        return SmartHandoffDeviceCardFragment()
    }
}
