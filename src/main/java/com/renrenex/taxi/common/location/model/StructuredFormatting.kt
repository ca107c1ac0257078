package com.renrenex.taxi.common.location.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/** The two lines of a place: its name and the rest of its address. */
class StructuredFormatting : Serializable {
    @SerializedName("main_text")
    var mainText: String? = null

    @SerializedName("secondary_text")
    var secondaryText: String? = null
}
