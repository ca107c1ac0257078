// Stand-in for the Places SDK's AutocompleteActivity: only its error result code.
package com.google.android.libraries.places.widget

class AutocompleteActivity private constructor() {
    companion object {
        const val RESULT_ERROR = 2
    }
}
