/*
 * Star counts a rating must reach to count as good.
 */
package com.daldavo.ratingdialog.preferences

/** The lowest number of stars that counts as a good rating. */
enum class RatingThreshold(val stars: Int) {
    ONE(1),
    TWO(2),
    THREE(3),
    FOUR(4),
    FIVE(5)
}
