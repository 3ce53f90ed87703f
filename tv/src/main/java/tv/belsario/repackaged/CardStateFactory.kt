/*
 * Returns a fresh WelcomePageState for every class name, ignoring the name entirely.
 */
package tv.belsario.repackaged

import tv.belsario.api.LayoutsConfig

class CardStateFactory(config: LayoutsConfig) :
    ConfigurableFactoryBase(config) {

    override fun createState(className: String): PageState<*> {
        return WelcomePageState()
    }
}
