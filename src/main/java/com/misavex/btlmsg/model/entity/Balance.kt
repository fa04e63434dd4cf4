package com.misavex.btlmsg.model.entity

/**
 * The user/balance reply {"balance": n} is the balance that UserProfile already holds.
 */
typealias Balance = UserProfile
