// Stand-in for the Places SDK's AutocompletePrediction: only the members the app's PlacePrediction
// overrides (Java, because the app overrides its protected obfuscated members).
package com.google.android.libraries.places.api.model;

import android.os.Parcelable;

import java.util.List;

public abstract class AutocompletePrediction implements Parcelable {
    public abstract String getPlaceId();

    public abstract List<Place.Type> getPlaceTypes();

    public abstract Integer getDistanceMeters();

    protected abstract String zza();

    protected abstract String zzb();

    protected abstract String zzc();

    protected abstract List<?> zzd();

    protected abstract List<?> zze();

    protected abstract List<?> zzf();
}
