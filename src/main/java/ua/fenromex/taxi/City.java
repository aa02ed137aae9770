/*
 * Stores a list of cities as four parallel lists: name, centre latitude, centre longitude and
 * radius. The lists are filled from strings by addItem and read by index. inRadiusCity and
 * getCityCenter both look a city up by name. The first tests a point against the radius of the
 * city named in AppPrefs.CITY_NAME. The second returns a city's centre, or the AppPrefs default
 * coordinates when the name is unknown.
 */
package ua.fenromex.taxi;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

import ua.fenromex.taxi.Common.AppPrefs;
import ua.fenromex.taxi.Common.Logs;

public class City {

    private ArrayList<String> name = new ArrayList<String>();
    private ArrayList<Double> lat = new ArrayList<Double>();
    private ArrayList<Double> lon = new ArrayList<Double>();
    private ArrayList<Long> radius = new ArrayList<Long>();

    public void addItem(String name, String lat, String lon, String radius) {
        this.name.add(name);

        // Values that fail AppPrefs.isDigit are stored as 0 rather than skipped, so all four lists
        // keep the same length.
        if(AppPrefs.isDigit(lat)) this.lat.add(Double.parseDouble(lat));
        else this.lat.add((double) 0);

        if(AppPrefs.isDigit(lon)) this.lon.add(Double.parseDouble(lon));
        else this.lon.add((double) 0);

        if(AppPrefs.isDigit(radius)) this.radius.add(Long.parseLong(radius));
        else this.radius.add((long) 0);
    }

    public void clear() {
        this.name.clear();
        this.lat.clear();
        this.lon.clear();
        this.radius.clear();
    }

    public String getCityName(int item) {
        return this.name.get(item);
    }
    public double getCityLatitude(int item) {
        return this.lat.get(item);
    }
    public double getCityLongitude(int item) {
        return this.lon.get(item);
    }
    public Long getCityRadius(int item) {
        return this.radius.get(item);
    }
    public int getSize() {
        return this.name.size();
    }

    public boolean inRadiusCity(LatLng latLng) {
        // indexOf uses the first match. A name that is not in the list gives -1, and the point is
        // then reported as outside.
        int index = name.indexOf(AppPrefs.CITY_NAME);

        if(index < 0) return false;

        double distance = AppPrefs.calculateDistance(getCityLatitude(index), getCityLongitude(index), latLng.latitude, latLng.longitude);

        // The distance is cut to a whole number before the comparison, so with radius 5000 a
        // distance of 5000.9 becomes 5000 and still counts as inside.
        return getCityRadius(index) >= (long) distance;
    }

    public LatLng getCityCenter(String cityName) {
        int i = name.indexOf(cityName);
        Logs.m("[CITY] cityName: " +  cityName + " index: " + i);
        // An unknown or null name falls back to AppPrefs.CITY_LAT and AppPrefs.CITY_LON instead of
        // failing.
        if(i > -1) return new LatLng(getCityLatitude(i), getCityLongitude(i));
        else return new LatLng(AppPrefs.CITY_LAT, AppPrefs.CITY_LON);
    }
}
