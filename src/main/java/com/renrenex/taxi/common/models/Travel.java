/*
 * A plain data holder for one ride. Its fields are nullable boxed types, so any value may be
 * absent. fromJson and toJson use a fresh Gson on each call and take the field names as JSON keys,
 * so renaming a field changes the JSON form and breaks strings written before the rename.
 * HomeActivity fills the destination from a saved place and the pick-up from the current location,
 * then passes the toJson output to FindPlacesActivity as the HISTORY extra.
 */
package com.renrenex.taxi.common.models;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

/**
 * A ride: its two ends, the fare, the driver and its status. It travels between screens as JSON.
 */
public class Travel {
    private Integer id;
    private String tag;
    private String pickupAddress;
    private String destinationAddress;
    private LatLng pickupPoint;
    private LatLng destinationPoint;
    /**
     * Both fares are Double, so a fractional JSON number keeps its fraction.
     */
    private Double cost;
    private Double costBest;
    private Integer durationBest;
    private Integer distanceBest;
    private Driver driver;
    private String status;
    private Integer rating;

    /**
     * Gson gives null for null or empty input and ignores JSON keys that match no field.
     */
    public static Travel fromJson(String json) {
        return new Gson().fromJson(json, Travel.class);
    }

    public String toJson() {
        // Gson leaves null fields out by default, so an unset field is simply missing from the
        // output.
        return new Gson().toJson(this);
    }

    public Integer getId() { return id; }

    public void setId(Integer id) { this.id = id; }

    public String getTag() { return tag; }

    public void setTag(String tag) { this.tag = tag; }

    public String getPickupAddress() { return pickupAddress; }

    public void setPickupAddress(String pickupAddress) { this.pickupAddress = pickupAddress; }

    public String getDestinationAddress() { return destinationAddress; }

    public void setDestinationAddress(String destinationAddress) { this.destinationAddress = destinationAddress; }

    public LatLng getPickupPoint() { return pickupPoint; }

    public void setPickupPoint(LatLng pickupPoint) { this.pickupPoint = pickupPoint; }

    public LatLng getDestinationPoint() { return destinationPoint; }

    public void setDestinationPoint(LatLng destinationPoint) { this.destinationPoint = destinationPoint; }

    public Double getCost() { return cost; }

    public void setCost(Double cost) { this.cost = cost; }

    public Double getCostBest() { return costBest; }

    public void setCostBest(Double costBest) { this.costBest = costBest; }

    public Integer getDurationBest() { return durationBest; }

    public void setDurationBest(Integer durationBest) { this.durationBest = durationBest; }

    public Integer getDistanceBest() { return distanceBest; }

    public void setDistanceBest(Integer distanceBest) { this.distanceBest = distanceBest; }

    public Driver getDriver() { return driver; }

    public void setDriver(Driver driver) { this.driver = driver; }

    public String getStatus() { return status; }

    public void setStatus(String status) { this.status = status; }

    public Integer getRating() { return rating; }

    public void setRating(Integer rating) { this.rating = rating; }
}
