// Stand-in for the Matter casting library (com.matter.casting), which no registry here serves:
// the device attestation credentials of the casting app. The stand-in commissioner checks none,
// so the project calls nothing on it.
package com.matter.casting.support;

public interface DACProvider {
}
