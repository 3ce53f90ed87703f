// Stand-in for the Matter casting library (com.matter.casting), which no registry here serves:
// the passcode and discriminator with which the casting app lets itself be commissioned.
package com.matter.casting.support;

public class CommissionableData {

    private long mSetupPasscode;
    private int mDiscriminator;

    public CommissionableData(long setupPasscode, int discriminator) {
        mSetupPasscode = setupPasscode;
        mDiscriminator = discriminator;
    }

    public long getSetupPasscode() {
        return mSetupPasscode;
    }

    public void setSetupPasscode(long setupPasscode) {
        mSetupPasscode = setupPasscode;
    }

    public int getDiscriminator() {
        return mDiscriminator;
    }

    public void setDiscriminator(int discriminator) {
        mDiscriminator = discriminator;
    }
}
