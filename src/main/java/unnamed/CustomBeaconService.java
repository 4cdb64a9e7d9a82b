package unnamed;

import org.altbeacon.beacon.service.RssiFilter;

import java.util.ArrayList;
import java.util.List;

/**
 * The RSSI filter of the beacon manager: the mean of the measurements added since the last
 * calculation.
 */
public class CustomBeaconService implements RssiFilter {
    private final List<Integer> measurements = new ArrayList<>();

    @Override
    public void addMeasurement(Integer rssi) {
        measurements.add(rssi);
    }

    @Override
    public boolean noMeasurementsAvailable() {
        return measurements.isEmpty();
    }

    @Override
    public double calculateRssi() {
        double sum = 0;
        for (int rssi : measurements) {
            sum += rssi;
        }
        double mean = sum / measurements.size();
        measurements.clear();
        return mean;
    }
}
