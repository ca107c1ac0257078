package com.renrenex.taxi.common.utils

/** How the server answered a request. */
enum class ServerResponse { OK, UNKNOWN_ERROR }
