/*
 * Empty open base type returned by BottleStructureFabric.create; CoinBottle extends it.
 */
package com.misavex.btlmsg.model.entity

open class BottleStructure
