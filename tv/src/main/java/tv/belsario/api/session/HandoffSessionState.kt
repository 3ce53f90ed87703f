package tv.belsario.api.session

/**
 * Holder for the handoff state constants; the private constructor prevents instances.
 */
class HandoffSessionState private constructor() {

    /**
     * Source-only marker for Int values that hold one of these constants.
     */
    @Retention(AnnotationRetention.SOURCE)
    annotation class StateDef

    companion object {
        /**
         * Not connected to any handoff device.
         */
        const val NOT_CONNECTED = 1

        /**
         * Connecting to the handoff device.
         */
        const val CONNECTING = 2

        /**
         * Connected to the handoff device.
         */
        const val CONNECTED = 3

        @JvmStatic
        fun toDisplayString(@StateDef state: Int): String {
            // Values outside 1..3 return "Unsupported state" instead of throwing.
            return when (state) {
                NOT_CONNECTED -> "Not connected"
                CONNECTING -> "Connecting"
                CONNECTED -> "Connected"
                else -> "Unsupported state"
            }
        }
    }
}
