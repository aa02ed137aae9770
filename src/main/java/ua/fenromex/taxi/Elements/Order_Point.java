/*
 * Holds one route point of an order: a street, a building, a map location and an edit flag. The
 * constructor sets all four, setOrder_Point replaces the first three together, and the edit flag
 * changes on its own.
 */
package ua.fenromex.taxi.Elements;

import com.google.android.gms.maps.model.LatLng;

public class Order_Point {

    private String P_STREET = "";
    private String P_BUILDING = "";
    private LatLng P_LOCATION;
    private boolean P_EDIT;

    public Order_Point(String P_STREET, String P_BUILDING, LatLng P_LOCATION, boolean P_EDIT) {
        // This placeholder is overwritten a few lines below by the argument, so passing a null
        // location still leaves the field null.
        this.P_LOCATION = new LatLng(0, 0);

        this.P_STREET = P_STREET;
        this.P_BUILDING = P_BUILDING;
        this.P_LOCATION = P_LOCATION;
        this.P_EDIT = P_EDIT;
    }

    public String getP_STREET() {
        return P_STREET;
    }

    public String getP_BUILDING() {
        return P_BUILDING;
    }

    public LatLng getP_LOCATION() {
        return P_LOCATION;
    }

    public boolean getP_EDIT() {
        return P_EDIT;
    }

    public void setP_EDIT(boolean P_EDIT) {
        this.P_EDIT = P_EDIT;
    }

    public void setOrder_Point(String P_STREET, String P_BUILDING, LatLng P_LOCATION) {
        this.P_STREET = P_STREET;
        this.P_BUILDING = P_BUILDING;
        this.P_LOCATION = P_LOCATION;
    }

}
