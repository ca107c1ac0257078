package com.renrenex.taxi.common.location.model;

import com.google.gson.annotations.SerializedName;
import com.renrenex.taxi.common.rest.bookmark.Location_;

import java.io.Serializable;

/**
 * One row of the place-autocomplete answer, or a row the app makes itself (saved places and the
 * placeholder rows, told apart by id). Serializable: a list of them travels as the BOOKMARK extra.
 */
public class Prediction implements Serializable {
    @SerializedName("id")
    private String id;
    @SerializedName("description")
    private String description;
    @SerializedName("place_id")
    private String placeId;
    @SerializedName("structured_formatting")
    private StructuredFormatting structuredFormatting;
    private String tag;
    private Location_ location;
    public Boolean bookmark = false;

    public String getId() { return id; }

    public void setId(String id) { this.id = id; }

    public String getDescription() { return description; }

    public void setDescription(String description) { this.description = description; }

    public String getPlaceId() { return placeId; }

    public void setPlaceId(String placeId) { this.placeId = placeId; }

    public StructuredFormatting getStructuredFormatting() { return structuredFormatting; }

    public void setStructuredFormatting(StructuredFormatting structuredFormatting) {
        this.structuredFormatting = structuredFormatting;
    }

    public String getTag() { return tag; }

    public void setTag(String tag) { this.tag = tag; }

    public Location_ getLocation() { return location; }

    public void setLocation(Location_ location) { this.location = location; }

    public Boolean isBookmark() { return bookmark; }

    public void setBookmark(Boolean bookmark) { this.bookmark = bookmark; }
}
