// Stand-in for the Matter casting library (com.matter.casting), which no registry here serves:
// how the casting app asks to be commissioned. Its last argument is an int, as the project calls
// it (the project passes 0: no target app named); the stand-in reads only commissionerPasscode.
package com.matter.casting.support;

public class IdentificationDeclarationOptions {

    public final boolean noPasscode;
    public final boolean cdUponPasscodeDialog;
    public final boolean commissionerPasscode;
    public final boolean commissionerPasscodeReady;
    public final boolean cancelPasscode;
    public final int targetApps;

    public IdentificationDeclarationOptions(boolean noPasscode, boolean cdUponPasscodeDialog,
                                            boolean commissionerPasscode,
                                            boolean commissionerPasscodeReady,
                                            boolean cancelPasscode, int targetApps) {
        this.noPasscode = noPasscode;
        this.cdUponPasscodeDialog = cdUponPasscodeDialog;
        this.commissionerPasscode = commissionerPasscode;
        this.commissionerPasscodeReady = commissionerPasscodeReady;
        this.cancelPasscode = cancelPasscode;
        this.targetApps = targetApps;
    }
}
