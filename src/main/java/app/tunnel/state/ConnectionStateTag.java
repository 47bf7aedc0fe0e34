/*
 * Empty interface with no members, usable only as a type.
 */
package app.tunnel.state;

public interface ConnectionStateTag {}
