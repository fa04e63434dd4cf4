/*
 * Integer codes for the typeface attribute. Zero selects no font, and 1 to 8 each pick an asset
 * file.
 */
package com.misavex.btlmsg.view.util.view

object TypefaceView
{
    val DEFAULT = 0
    val TEXTBOOK_BOLD_ITALIC = 1
    val TEXTBOOK_BOLD = 2
    val TEXTBOOK_BOLDER_ITALIC = 3
    val TEXTBOOK_BOLDER = 4
    val TEXTBOOK_LIGHTER_ITALIC = 5
    val TEXTBOOK_LIGHTER = 6
    val TEXTBOOK_NORMAL_ITALIC = 7
    val TEXTBOOK_NORMAL = 8
}
