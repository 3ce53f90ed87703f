package tv.belsario.repackaged

import tv.belsario.api.LayoutsConfig
import tv.belsario.ui.presentations.cards.base.BaseCardView
import tv.belsario.ui.presentations.cards.factory.BaseCardsFactory

/**
 * Card provider for Layouts that creates a [SmartHandoffCardFragment]
 * for any requested card id.
 */
class LayoutsCardProvider(config: LayoutsConfig) : BaseCardsFactory(config) {

    /**
     * cardId is ignored. Every id, including null, gets a new SmartHandoffCardFragment on each
     * call.
     */
    override fun create(cardId: String?): BaseCardView<*>? {
        return SmartHandoffCardFragment()
    }
}
