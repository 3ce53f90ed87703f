/*
 * Wraps an optional AppConfigSource and forwards each call to it. When the wrapped source is null,
 * each method returns its own fallback: false, 0, an empty string or list, or null. The class is
 * abstract but declares no abstract members here, so subclasses can override selected calls while
 * the rest pass through. With a null source its fallbacks differ from EmptySmartHandoffConfig: the
 * app card title and subtitle are empty and the day gap is 0, whereas wrapping an
 * EmptySmartHandoffConfig gives that class's values.
 */
package tv.belsario.repackaged

import tv.belsario.config.api.ScreenDeviceConfig
import tv.belsario.config.api.smartHandoff.SmartHandoffAppConfig

/*
 * Forwards every call to the wrapped source, falling back to empty defaults
 * when there is none.
 */
abstract class SmartHandoffDelegate(private val delegate: AppConfigSource?) : AppConfigSource {
    override fun isEnabled(): Boolean {
        // Equivalent to delegate?.isEnabled() ?: false, so callers cannot tell a disabled source
        // from a missing one.
        return delegate.let { it?.isEnabled() ?: false }
    }

    /**
     * With no source the minimum gap in hours falls back to 2, the same value EmptySmartHandoffConfig returns.
     */
    override fun getMinimumGapInHours(): Int {
        return delegate.let { it?.getMinimumGapInHours() ?: 2 }
    }

    override fun getApps(): List<SmartHandoffAppConfig> {
        return delegate.let { it?.getApps() ?: emptyList() }
    }

    override fun getAppCount(): Int {
        return delegate.let { it?.getAppCount() ?: 0 }
    }

    override fun getApp(position: Int): SmartHandoffAppConfig? {
        // No fallback is needed, so a null source and a source with nothing at this position both
        // give null.
        return delegate.let { it?.getApp(position) }
    }

    override fun getAppConfigName(app: SmartHandoffAppConfig): String {
        return delegate.let { it?.getAppConfigName(app) ?: "" }
    }

    override fun getAppRank(app: SmartHandoffAppConfig): Int {
        return delegate.let { it?.getAppRank(app) ?: 0 }
    }

    override fun getAppName(app: SmartHandoffAppConfig): String {
        return delegate.let { it?.getAppName(app) ?: "" }
    }

    override fun getAppImageCardLogoUrl(app: SmartHandoffAppConfig): String {
        return delegate.let { it?.getAppImageCardLogoUrl(app) ?: "" }
    }

    override fun getAppImageCardTitle(app: SmartHandoffAppConfig): String {
        return delegate.let { it?.getAppImageCardTitle(app) ?: "" }
    }

    override fun getAppImageCardSubtitle(app: SmartHandoffAppConfig): String {
        return delegate.let { it?.getAppImageCardSubtitle(app) ?: "" }
    }

    override fun getAppImageUrl(app: SmartHandoffAppConfig): String {
        return delegate.let { it?.getAppImageUrl(app) ?: "" }
    }

    override fun getAppCardTitle(app: SmartHandoffAppConfig): String {
        // With no source this is an empty string, not the template text EmptySmartHandoffConfig
        // returns.
        return delegate.let { it?.getAppCardTitle(app) ?: "" }
    }

    override fun getAppCardSubtitle(app: SmartHandoffAppConfig): String {
        return delegate.let { it?.getAppCardSubtitle(app) ?: "" }
    }

    /**
     * With no source the minimum gap in days falls back to 0, whereas EmptySmartHandoffConfig reports 2.
     */
    override fun getAppMinimumGapInDays(app: SmartHandoffAppConfig): Int {
        return delegate.let { it?.getAppMinimumGapInDays(app) ?: 0 }
    }

    override fun isAppEnabled(app: SmartHandoffAppConfig): Boolean {
        return delegate.let { it?.isAppEnabled(app) ?: false }
    }

    override fun getDevicesForApp(app: SmartHandoffAppConfig): List<ScreenDeviceConfig> {
        return delegate.let { it?.getDevicesForApp(app) ?: emptyList() }
    }

    override fun getScreenCount(): Int {
        // A null source gives 0, matching getAppCount, so a caller looping up to the count makes
        // no getScreen calls.
        return delegate.let { it?.getScreenCount() ?: 0 }
    }

    override fun getScreen(position: Int): ScreenDeviceConfig? {
        return delegate.let { it?.getScreen(position) }
    }
}
