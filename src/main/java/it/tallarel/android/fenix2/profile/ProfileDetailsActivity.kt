/*
 * Hosts a tabbed pager of profile pages for the current account and opens on the tab named by a
 * string resource id passed in the intent. The start helper stores that id as an extra, and
 * onCreate maps it back to a pager position through the adapter.
 */
package it.tallarel.android.fenix2.profile

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.util.applyCurrentTheme
import kotlinx.android.synthetic.main.activity_profile_details.*

class ProfileDetailsActivity : AppCompatActivity() {

  companion object {
    fun start(context: Context, initialPage: Int = R.string.tweets) {
      val intent = Intent(context, ProfileDetailsActivity::class.java)
      intent.putExtra("initialPage", initialPage)
      context.startActivity(intent)
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    // The theme is applied before super.onCreate so that the inflated layout uses it.
    applyCurrentTheme()
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_profile_details)
    setSupportActionBar(toolbar)
    supportActionBar?.setDisplayHomeAsUpEnabled(true)
    val account = FenixApp.settings.currentAccount
    supportActionBar?.title = account.name
    val adapter = ProfileDetailsAdapter(this, account) { event -> }
    viewPager.adapter = adapter
    tabs.setupWithViewPager(viewPager)

    val initialPage = intent.getIntExtra("initialPage", R.string.tweets)
    // An id that is not in the adapter's page list makes indexOf return -1.
    viewPager.currentItem = adapter.getPagePosition(initialPage)
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    return when (item.itemId) {
      android.R.id.home -> {
        finish()
        true
      }
      else -> super.onOptionsItemSelected(item)
    }
  }
}
