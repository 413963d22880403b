/*
 * Outcome of an update check: do nothing, resume an update, or offer a new one.
 */
package app.vpn;

public enum UpdateFlowState {
    NONE,
    RESUME,
    OFFER
}
