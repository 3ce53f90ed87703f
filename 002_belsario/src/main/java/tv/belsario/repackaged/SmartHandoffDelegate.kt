package tv.belsario.repackaged

import tv.belsario.config.api.ScreenDeviceConfig
import tv.belsario.config.api.smartHandoff.SmartHandoffAppConfig

/*
 * Forwards every call to the wrapped source, falling back to empty defaults
 * when there is none.
 */
abstract class SmartHandoffDelegate(private val delegate: AppConfigSource?) : AppConfigSource {
    /**
     * Every fallback here reads as "no config": disabled, zero counts, empty lists and empty
     * strings.
     */
    override fun isEnabled(): Boolean {
        return delegate.let { it?.isEnabled() ?: false }
    }

    /**
     * With no source the mode falls back to 2, the same value EmptySmartHandoffConfig returns.
     */
    override fun getMode(): Int {
        return delegate.let { it?.getMode() ?: 2 }
    }

    override fun getApps(): List<SmartHandoffAppConfig> {
        return delegate.let { it?.getApps() ?: emptyList() }
    }

    override fun getAppCount(): Int {
        return delegate.let { it?.getAppCount() ?: 0 }
    }

    /**
     * With no source every position, in range or not, yields null rather than throwing.
     */
    override fun getApp(position: Int): SmartHandoffAppConfig? {
        return delegate.let { it?.getApp(position) }
    }

    override fun getAppName(app: SmartHandoffAppConfig): String {
        return delegate.let { it?.getAppName(app) ?: "" }
    }

    override fun getAppPriority(app: SmartHandoffAppConfig): Int {
        return delegate.let { it?.getAppPriority(app) ?: 0 }
    }

    override fun getAppSubtitle(app: SmartHandoffAppConfig): String {
        return delegate.let { it?.getAppSubtitle(app) ?: "" }
    }

    override fun getAppDescription(app: SmartHandoffAppConfig): String {
        return delegate.let { it?.getAppDescription(app) ?: "" }
    }

    override fun getAppTagline(app: SmartHandoffAppConfig): String {
        return delegate.let { it?.getAppTagline(app) ?: "" }
    }

    override fun getAppIconUrl(app: SmartHandoffAppConfig): String {
        return delegate.let { it?.getAppIconUrl(app) ?: "" }
    }

    override fun getAppLabel(app: SmartHandoffAppConfig): String {
        return delegate.let { it?.getAppLabel(app) ?: "" }
    }

    /**
     * With no source the prompts come back as "", not the "<app_name>" template text
     * EmptySmartHandoffConfig returns.
     */
    override fun getTvPrompt(app: SmartHandoffAppConfig): String {
        return delegate.let { it?.getTvPrompt(app) ?: "" }
    }

    override fun getBigScreenPrompt(app: SmartHandoffAppConfig): String {
        return delegate.let { it?.getBigScreenPrompt(app) ?: "" }
    }

    /**
     * With no source the app type falls back to 0, whereas EmptySmartHandoffConfig reports 2.
     */
    override fun getAppType(app: SmartHandoffAppConfig): Int {
        return delegate.let { it?.getAppType(app) ?: 0 }
    }

    override fun isAppSupported(app: SmartHandoffAppConfig): Boolean {
        return delegate.let { it?.isAppSupported(app) ?: false }
    }

    override fun getDevicesForApp(app: SmartHandoffAppConfig): List<ScreenDeviceConfig> {
        return delegate.let { it?.getDevicesForApp(app) ?: emptyList() }
    }

    override fun getScreenCount(): Int {
        return delegate.let { it?.getScreenCount() ?: 0 }
    }

    override fun getScreen(position: Int): ScreenDeviceConfig? {
        return delegate.let { it?.getScreen(position) }
    }
}
