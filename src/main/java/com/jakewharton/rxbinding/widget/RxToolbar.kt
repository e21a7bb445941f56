/*
 * Adds Toolbar extensions that delegate to RxToolbar, mapping each navigation click event to Unit.
 */
package com.jakewharton.rxbinding.widget

import android.view.MenuItem
import android.widget.Toolbar

import rx.Observable

fun Toolbar.itemClicks(): Observable<MenuItem> = RxToolbar.itemClicks(this)

fun Toolbar.navigationClicks(): Observable<Unit> = RxToolbar.navigationClicks(this).map { Unit }
