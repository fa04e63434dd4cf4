package com.misavex.btlmsg.model.entity

/**
 * bottle/approve takes the bottle id in the query; its body carries no field.
 */
open class ApproveBottleBody
