// Stand-in for the Matter casting library (com.matter.casting), which no registry here serves:
// what the casting player declares while commissioning; commissionerPasscode true means it shows
// its own passcode, which the user must enter on the phone before continueConnecting.
package com.matter.casting.support;

public class CommissionerDeclaration {

    private final boolean mCommissionerPasscode;

    public CommissionerDeclaration(boolean commissionerPasscode) {
        mCommissionerPasscode = commissionerPasscode;
    }

    public boolean getCommissionerPasscode() {
        return mCommissionerPasscode;
    }
}
