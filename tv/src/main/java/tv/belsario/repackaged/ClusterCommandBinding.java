package tv.belsario.repackaged;

import chip.devicecontroller.ChipClusters;

import java.util.Map;
import java.util.function.Supplier;

/**
 * Defines all commands, state and command invokers for a specific cluster, and binds them together
 */
public class ClusterCommandBinding {
  /**
   * Interface that abstracts invocation of a cluster's command. Different commands may pass
   * different values and parameters to the cluster
   */
  @FunctionalInterface
  public interface CommandInvoker {
    /**
     * The meaning of value and params varies by command; each invoker decides how to apply them to
     * the cluster.
     */
    void invoke(ChipClusters.BaseChipCluster cluster, Object value, Map<String, Object> params);
  }

  /**
   * Public and non-final, so it can be replaced directly; getInvoker returns the current one.
   */
  public CommandInvoker invoker;
  private Supplier<ClusterState> dataSupplier;
  private Map<String, ClusterAttribute> handlers;

  public ClusterCommandBinding(
      CommandInvoker invoker,
      Supplier<ClusterState> dataSupplier,
      Map<String, ClusterAttribute> handlers) {
    // References are stored as given; the handlers map is not copied, so the caller's changes show
    // through.
    this.invoker = invoker;
    this.dataSupplier = dataSupplier;
    this.handlers = handlers;
  }

  /** Fetches the invoker associated with this binding */
  public CommandInvoker getInvoker() {
    return invoker;
  }

  /** Fetches the supplier for the cluster data, i.e. the cluster current state */
  public Supplier<ClusterState> getDataSupplier() {
    // Callers call the supplier each time they need the cluster's current state.
    return dataSupplier;
  }

  /** Fetches the handlers provided for this binding */
  public Map<String, ClusterAttribute> getHandlers() {
    return handlers;
  }
}
