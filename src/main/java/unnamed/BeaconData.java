/*
 * Copies a ranged beacon's three identifiers, its rssi and the distance estimated by the beacon
 * library into plain public fields, the uuid as text and major and minor as ints.
 */
package unnamed;

import org.altbeacon.beacon.Beacon;

/**
 * One ranged iBeacon as the server needs it.
 */
public class BeaconData {
    public String uuid;
    public int major;
    public int minor;
    public int rssi;
    public double distance;

    public static BeaconData fromBeacon(Beacon beacon) {
        BeaconData data = new BeaconData();
        data.uuid = beacon.getId1().toString();
        data.major = beacon.getId2().toInt();
        data.minor = beacon.getId3().toInt();
        data.rssi = beacon.getRssi();
        data.distance = beacon.getDistance();
        return data;
    }
}
