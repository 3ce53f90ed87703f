// Stand-in for the Matter casting library (com.matter.casting), which no registry here serves:
// the outcome of a call; code 0 is no error.
package com.matter.casting.support;

public class MatterError {

    public static final MatterError NO_ERROR = new MatterError(0, null);
    public static final MatterError CHIP_ERROR_INCORRECT_STATE =
            new MatterError(3, "CHIP_ERROR_INCORRECT_STATE");

    private final long mErrorCode;
    private final String mErrorMessage;

    public MatterError(long errorCode, String errorMessage) {
        mErrorCode = errorCode;
        mErrorMessage = errorMessage;
    }

    public boolean hasError() {
        return mErrorCode != 0;
    }

    public long getErrorCode() {
        return mErrorCode;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

    @Override
    public String toString() {
        return "MatterError{" + mErrorCode + ", " + mErrorMessage + "}";
    }
}
