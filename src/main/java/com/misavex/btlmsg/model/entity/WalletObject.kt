/*
 * Describes a user's wallet as Gson reads it from one JSON object: the coin balance, currency,
 * rate and withdrawal limit at the top level, with nested lists of discounts and transactions.
 * Each property takes its JSON key from its SerializedName, and the discount list is read from the
 * "messages" key, not a "discounts" key. The nested classes Discount, Location and Transaction map
 * the elements of those lists.
 */
package com.misavex.btlmsg.model.entity

import com.google.gson.annotations.SerializedName

/**
 * Wallet data object
 *
 * @param balance Current coin balance
 * @param currency Current user currency
 * @param discounts List of user discounts
 * @param rate Current coin rate
 * @param transactions List of user transactions
 * @param withdrawCoinLimit The coin limit for withdrawal
 */
data class WalletObject(@SerializedName("balance") val balance: Int,
                        @SerializedName("currency") val currency: Float,
                        @SerializedName("messages") val discounts: List<Discount>,
                        @SerializedName("rate") val rate: Double,
                        @SerializedName("transactions") val transactions: List<Transaction>,
                        @SerializedName("withdraw_coin_limit") val withdrawCoinLimit: Int) {

    /**
     * One element of the discounts list. isExpanded has no SerializedName and defaults to false,
     * while every other property comes from a named JSON key.
     */
    data class Discount(@SerializedName("code") val code: String,
                        @SerializedName("description") val description: String,
                        @SerializedName("discount") val discount: Int,
                        @SerializedName("expire_date") val expireDate: String,
                        @SerializedName("id") val id: Int,
                        @SerializedName("image") val image: String,
                        @SerializedName("is_new") val isNew: Boolean,
                        @SerializedName("link") val link: String,
                        @SerializedName("location") val location: Location,
                        @SerializedName("name") val name: String,
                        var isExpanded: Boolean = false) {

        /**
         * Coordinates read from the "lat" and "lon" keys of a discount's location object.
         */
        data class Location(@SerializedName("lat") val lat: Double,
                            @SerializedName("lon") val lon: Double)
    }

    /**
     * One element of the transactions list; unlike Discount, every property here is a var.
     */
    data class Transaction(@SerializedName("id") var id: Int,
                           @SerializedName("date") var date: String,
                           @SerializedName("currency") var currency: Float,
                           @SerializedName("status") var status: String,
                           @SerializedName("description") var description: String)
}
