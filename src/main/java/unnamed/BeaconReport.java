package unnamed;

/**
 * The body of "beacons": the beacons of one ranging result.
 */
public class BeaconReport {
    /** Seconds since the epoch. */
    public long time;
    public BeaconData[] beacons;

    public BeaconReport(long time) {
        this.time = time;
    }
}
