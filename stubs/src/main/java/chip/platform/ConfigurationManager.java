// Stand-in for the Matter (CHIP) platform library (chip.platform), which no registry here serves:
// the store the Matter stack keeps its settings in. The stand-in stack keeps none, so the project
// calls nothing on it.
package chip.platform;

public interface ConfigurationManager {
}
