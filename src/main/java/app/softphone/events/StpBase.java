package app.softphone.events;

/**
 * Empty base class for the STP configuration classes.
 */
public abstract class StpBase {
}
