/*
 * Holds one vertex id and its coordinates, parsed from a comma-separated string on construction;
 * for example "12,40.4,-3.7" gives vertex 12, latitude 40.4 and longitude -3.7.
 */
package com.pelvera.android.openstreetmap.data;

//Parses a "vertex,latitude,longitude" response
public class Osm2poResponseData {
    final private int nVertex;
    final private double nLatitude;
    final private double nLongitude;

    public Osm2poResponseData(final String sRaw){
        String[] arrData = sRaw.split(",");
        if(arrData == null){
            throw new IllegalArgumentException("Invalid response while parsing, cannot split values");
        }

        // Any field count other than three throws. Split drops trailing empty fields, so "1,2,3,"
        // still passes, and a field that is not a valid number throws NumberFormatException.
        if(arrData.length != 3){
            throw new IllegalArgumentException("Invalid response while parsing, split call length: " + arrData.length + "\nRaw response: " + sRaw);
        }

        this.nVertex = Integer.parseInt(arrData[0]);
        this.nLatitude = Double.parseDouble(arrData[1]);
        this.nLongitude = Double.parseDouble(arrData[2]);
    }

    public int getVertex()
    {
        return nVertex;
    }

    public double getLatitude()
    {
        return nLatitude;
    }

    public double getLongitude()
    {
        return nLongitude;
    }
}
