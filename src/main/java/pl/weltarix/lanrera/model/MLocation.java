/*
 * Mutable latitude and longitude pair; the no-argument constructor leaves both at 0.0.
 */
package pl.weltarix.lanrera.model;

/**
 * Class holding coordinates of position
 */
public class MLocation {

    public double aLatitude;
    public double aLongitude;

    public MLocation() {
    }

    public MLocation(final double latitude, final double longitude) {
        aLatitude = latitude;
        aLongitude = longitude;
    }
}
