/*
 * Holds a trend location's name and numeric id.
 */
package it.tallarel.android.fenix2.columns.trends

class TrendLocation(val name: String, val id: Int)
