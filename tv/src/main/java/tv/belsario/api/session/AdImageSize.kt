package tv.belsario.api.session

/**
 * Enumeration that contains various commonly used ad image dimensions.
 */
enum class AdImageSize constructor(val width: Int, val height: Int){
    /**
     * Arguments are width then height, matching each name; SQUARE_160 is 160 by 160.
     */
    BANNER_320_50(320, 50),
    BANNER_728_90(728, 90),
    MEDIUM_RECTANGLE_300_250(300, 250),
    LARGE_RECTANGLE_336_280(336, 280),
    FULLSCREEN_1200_627(1200, 627),
    SQUARE_160(160, 160)
}
