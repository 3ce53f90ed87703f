// Stand-in for the Matter casting library (com.matter.casting), which no registry here serves:
// the callbacks of a connection attempt to a casting player.
package com.matter.casting.support;

public class ConnectionCallbacks {

    public final MatterCallback<Void> onSuccess;
    public final MatterCallback<MatterError> onFailure;
    public final MatterCallback<CommissionerDeclaration> onCommissionerDeclaration;

    public ConnectionCallbacks(MatterCallback<Void> onSuccess, MatterCallback<MatterError> onFailure,
                               MatterCallback<CommissionerDeclaration> onCommissionerDeclaration) {
        this.onSuccess = onSuccess;
        this.onFailure = onFailure;
        this.onCommissionerDeclaration = onCommissionerDeclaration;
    }
}
