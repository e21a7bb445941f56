package it.tallarel.android.fenix2.navigation

import it.tallarel.android.fenix2.data.model.Column
import it.tallarel.android.fenix2.data.model.SavedSearch
import it.tallarel.android.fenix2.data.model.TwitterList

class Navigation(
        val columns: List<Pair<Column, Int>>,
        val savedSearches: List<SavedSearch>,
        val twitterLists: List<TwitterList>)
