package pl.weltarix.lanrera.model.json;

import java.util.List;

public class JGainRatios {
    public List<MGainRatio> gainRatios;

    /**
     * Returns the first {@link JGainRatios.MGainRatio} specified by device name.
     * If there is none, then returns null.
     *
     * @param deviceName Name of the device
     * @return Appropriate {@link JGainRatios.MGainRatio} object
     */
    public MGainRatio getGainRatio(String deviceName) {

        // Throws NullPointerException if gainRatios is null or an entry's device is null. When
        // device names repeat, the first matching entry wins.
        for (MGainRatio gainRatio : gainRatios) {
            if (gainRatio.device.equals(deviceName)) {
                return gainRatio;
            }
        }

        return null;
    }

    /**
     * Returns 1.0 when no entry is named "default". If several are, only the first one's recording
     * ratio is used.
     */
    public float getDefaultRatio() {
        float defaultGainRatio = 1.0f;

        for (MGainRatio gainRatio : gainRatios) {
            if (gainRatio.device.equals("default")) {
                defaultGainRatio = gainRatio.gainRatioRecording;
                break;
            }
        }

        return defaultGainRatio;
    }

    public static class MGainRatio {
        public String device;

        public float gainRatioRecording;
    }
}
