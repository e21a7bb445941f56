/*
 * Hosts a FavoriteTweetsView in a screen with a toolbar that shows the favorite users title and an
 * up arrow. The view is created in code and added to the layout's container so that it fills it.
 * Peek events are ignored, and pressing the up arrow closes the screen.
 */
package it.tallarel.android.fenix2.favorites

import android.os.Bundle
import android.view.MenuItem
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.util.applyCurrentTheme

/**
 * An activity that shows the tweets of favorite users
 */
class FavoriteUsersActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Applied before super.onCreate and setContentView, so the inflated layout uses the
        // current theme.
        applyCurrentTheme()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_favorite_users)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.favorite_users)

        val tweetsView = FavoriteTweetsView(
                context = this,
                onPeek = { }
        )
        findViewById<LinearLayout>(R.id.container).addView(tweetsView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT))

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                // Up navigation just finishes the activity, returning to whatever screen started
                // it.
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
