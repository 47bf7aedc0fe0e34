package app.log;

/**
 * An interface for advanced logging control.
 */
public interface LogFilter {

  /**
   * Returns whether this filter is enabled.
   * 
   * @return {@code true} if enabled, or {@code false} if it is not
   */
  public boolean isEnabled();
}
