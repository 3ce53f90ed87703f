/*
 * Names the four ad playback quartile stages and builds them from integers via fromInt.
 */
package tv.belsario.api.session

enum class AdQuartile {
    FIRST,
    SECOND,
    THIRD,
    COMPLETE;

    companion object {
        /**
         * Values outside 1 to 4, such as 0 or 5, return COMPLETE.
         */
        fun fromInt(i: Int): AdQuartile {
            return when(i) {
                1 -> FIRST
                2 -> SECOND
                3 -> THIRD
                4 -> COMPLETE
                else -> COMPLETE
            }
        }
    }
}
