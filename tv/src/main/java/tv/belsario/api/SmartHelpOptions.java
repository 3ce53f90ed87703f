package tv.belsario.api;

/**
 * Options of a smart help request: which of its subflows may run (the bits of enabledSubflows)
 * and how the smart handoff card shows.
 */
public class SmartHelpOptions {

    public static final int CAST_INTRODUCTION = 4;
    public static final int SMART_INSTALL = 8;
    public static final int SMART_HANDOFF = 0x10;

    public int enabledSubflows = 0;

    public SmartHandoffCardVisibility smartHandoffCardVisibility = SmartHandoffCardVisibility.SmartHandoffCardVisibilityShowHideBasedOnConfiguration;

    /** Which smart handoff app config to use; null lets the library choose. */
    public SmartHandoffContext smartHandoffContext;
}
