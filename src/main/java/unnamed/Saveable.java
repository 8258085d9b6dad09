package unnamed;

/**
 * Work kept in memory that MORANGE.flushPendingTasks writes out.
 */
public interface Saveable {
  void save();
}
