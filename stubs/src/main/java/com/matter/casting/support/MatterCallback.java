// Stand-in for the Matter casting library (com.matter.casting), which no registry here serves:
// a callback of the casting library.
package com.matter.casting.support;

public abstract class MatterCallback<R> {
    public abstract void handle(R response);
}
