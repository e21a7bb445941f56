/*
 * Shows the current account's bookmarks in one ColumnView built from a BOOKMARKS-type Column. The
 * toolbar's up arrow closes the screen, and the floating button deletes all of the account's
 * bookmarks from the database.
 */
package it.tallarel.android.fenix2.messages

import android.os.Bundle
import android.view.MenuItem
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.google.android.material.floatingactionbutton.FloatingActionButton
import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.columns.view.ColumnView
import it.tallarel.android.fenix2.data.model.Column
import it.tallarel.android.fenix2.util.applyCurrentTheme

class BookmarksActivity : AppCompatActivity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    // Runs before super.onCreate and setContentView, so the layout is inflated after the theme
    // call.
    applyCurrentTheme()

    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_bookmarks)
    setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
    supportActionBar?.setDisplayHomeAsUpEnabled(true)
    supportActionBar?.title = getString(R.string.bookmarks)

    val account = FenixApp.settings.currentAccount
    val column = Column(
        accountId = account.id,
        type = Column.Type.BOOKMARKS
    )

    // The trailing lambda passed to ColumnView does nothing here.
    val columnView = ColumnView(this, column) {}
    findViewById<LinearLayout>(R.id.container).addView(columnView)

    findViewById<FloatingActionButton>(R.id.markAllRead).setOnClickListener {
      // Removes every bookmark stored under this account id, not just one.
      FenixApp.database.bookmarks.remove(account.id)
    }
  }

  override fun onOptionsItemSelected(item: MenuItem) = when (item.itemId) {
    // The up arrow enabled above reports this id, and finishing the activity returns to the
    // previous screen.
    android.R.id.home -> {
      finish()
      true
    }
    else -> super.onOptionsItemSelected(item)
  }

}
