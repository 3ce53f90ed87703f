/*
 * Builds the guided app install overlay card; create ignores the class name and returns a new
 * fragment on every call.
 */
package tv.belsario.ui.presentations.cards.implementations.guidedAppInstall

import tv.belsario.api.LayoutsConfig
import tv.belsario.ui.presentations.cards.base.BaseCardView
import tv.belsario.ui.presentations.cards.factory.BaseCardsFactory

class GuidedAppInstallCardFactory(config: LayoutsConfig) : BaseCardsFactory(config) {
    override fun create(className: String): BaseCardView<*> {
        return GuidedAppInstallCardOverlayFragment()
    }
}
