/*
 * Settings for one column widget: account, column, theme and background transparency.
 */
package it.tallarel.android.fenix2.appwidget

data class ColumnWidgetConfig(
        val accountId: Long,
        val columnId: Long,
        val theme: Int,
        val transparentBackground: Boolean)
