/*
 * Extends the Places SDK AutocompletePrediction to carry list rows that are not real places.
 * placeKind starts at idDefault and setOnErrorSearchPlace switches it to errorSearch. The
 * companion constants are the ids FindPlacesAdapter checks Prediction.id against to choose how a
 * row is drawn.
 */
package com.renrenex.taxi.rider.activities.main.find_places.adapters

import android.os.Parcel
import com.google.android.libraries.places.api.model.AutocompletePrediction
import com.google.android.libraries.places.api.model.Place

class PlacePrediction : AutocompletePrediction() {
    /**
     * The setter is private, so outside code changes this only through setOnErrorSearchPlace.
     */
    var placeKind = idDefault
        private set
    private val placeIdDefault = ""
    val placeLabel = ""
    val placeDetail = ""
    fun setOnErrorSearchPlace() {
        placeKind = errorSearch
    }

    /**
     * Every instance reports the same fixed placeIdDefault rather than an id from the Places API.
     */
    override fun getPlaceId(): String {
        return placeIdDefault
    }

    private val mutableListType: List<Place.Type>? = null
    override fun getPlaceTypes(): List<Place.Type> {
        return mutableListType!!
    }

    /**
     * Distance is reported as 0 meters, never null.
     */
    override fun getDistanceMeters(): Int? {
        return 0
    }

    override fun describeContents(): Int {
        return 1
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {}

    // Internal library members; not supported by this placeholder prediction.
    protected override fun zza(): String {
        throw AbstractMethodError()
    }

    protected override fun zzb(): String {
        throw AbstractMethodError()
    }

    protected override fun zzc(): String {
        throw AbstractMethodError()
    }

    protected override fun zzd(): List<*> {
        throw AbstractMethodError()
    }

    protected override fun zze(): List<*> {
        throw AbstractMethodError()
    }

    protected override fun zzf(): List<*> {
        throw AbstractMethodError()
    }

    companion object {
        const val idDefault = "idDefault"
        const val idBookmark = "idBookmark"
        const val errorSearch = "errorSearch"
        const val idHome = "idWork"
        const val idWork = "idHome"
    }
}
