package tv.belsario.api.uiConfig.cardConfig

/**
 * The cards whose texts the host may set through UIConfiguration.
 */
enum class UICardType {
    CAST_INTRODUCTION,
    SMART_INSTALL,
    GUIDED_SMART_INSTALL,
    MULTI_DEVICE_SMART_INSTALL
}
