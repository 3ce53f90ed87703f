// Stand-in for the Matter (CHIP) platform library (chip.platform), which no registry here serves:
// the callback of a Matter mDNS resolve. Only the project's ServiceResolver names it, and nothing
// calls that, so it has no members.
package chip.platform;

public interface ChipMdnsCallback {
}
