package com.lannelix.rapscan;

/** Feature switches for the tracker. */
public final class TrackSwitches {
    /** Fast matching mode. **/
    public boolean fast = true;
    /** Skip work for already known results. **/
    public boolean skipKnown = true;
    /** Use the gyro. **/
    public boolean gyro = true;
    /** Use prediction. **/
    public boolean predict = true;
    /** Hide lost matches. **/
    public boolean hideLost = true;
    /** Debug output. **/
    public boolean debug = false;
    /**
     * By default every feature is on and debug is off.
     */
    public TrackSwitches() { }
    /**
     * debug is not a parameter, so it keeps its default of false.
     */
    public TrackSwitches(boolean fast, boolean skipKnown, boolean gyro, boolean predict, boolean hideLost) {
        this.fast = fast; this.skipKnown = skipKnown; this.gyro = gyro; this.predict = predict; this.hideLost = hideLost;
    }
    /** All listed features disabled. Debug is independent. */
    public static TrackSwitches allOff() { return new TrackSwitches(false, false, false, false, false); }
    /**
     * debug is copied separately because the constructor does not take it.
     */
    public TrackSwitches copy() { TrackSwitches s = new TrackSwitches(fast, skipKnown, gyro, predict, hideLost); s.debug = debug; return s; }
    /** True when every listed feature is off. */
    public boolean legacy() { return !fast && !skipKnown && !gyro && !predict && !hideLost; }
    /**
     * debug is not included in this text.
     */
    @Override public String toString() {
        return "fast=" + fast + " skip=" + skipKnown + " gyro=" + gyro + " predict=" + predict + " hide=" + hideLost;
    }
}
