package com.misavex.btlmsg.model.entity

/**
 * The user/location request {"lat", "lon"} is the position that BLocation already holds.
 */
typealias UpdateUserLocationBody = BLocation
