/*
 * Formats coin amount strings for display by inserting spaces between digit groups, choosing the
 * grouping only from the string's length and not its content.
 */
package com.misavex.btlmsg.presenter.game.bottles.util

class CoinManager {

    private val thousandLength = 4
    private val tenThousandLength = 5
    private val halfMillionLength = 6
    private val millionLength = 7

    // Groups the digits of a coin amount with spaces; other lengths stay as they are, null gives "0"
    fun setCoin(coin: String?): String {
        if (coin != null) {
            // Traced: "1234" becomes "1 234", "12345" becomes "12 345", "123456" becomes "123
            // 456".
            if (coin.length == thousandLength) {
                return coin.substring(0, 1) + " " + coin.substring(1, coin.length)
            }

            if (coin.length == tenThousandLength) {
                return coin.substring(0, 2) + " " + coin.substring(2, coin.length)
            }

            if (coin.length == halfMillionLength) {
                return coin.substring(0, 3) + " " + coin.substring(3, coin.length)
            }

            if (coin.length == millionLength) {
                // Seven characters get two spaces: "1234567" becomes "1 234 567".
                return coin.substring(0, 1) + " " + coin.substring(1, 4) + " " + coin.substring(4, coin.length)
            }
        }

        // Strings shorter than 4 or longer than 7 characters, such as "999" or "12345678", come
        // back unchanged.
        return coin ?: "0"
    }


}
