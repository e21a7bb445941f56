/*
 * Shows the conversations screen. It applies the theme, inflates the layout with a toolbar whose
 * up arrow closes the activity, and adds a conversations column to the container. It also wires
 * two floating buttons: one marks every direct message of the current account as read in the
 * database, and the other opens a dialog for messaging a user.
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
import it.tallarel.android.fenix2.columns.messages.ConversationsColumnView
import it.tallarel.android.fenix2.util.applyCurrentTheme

class ConversationsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        applyCurrentTheme()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_conversations)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.messages)
        // The callback is an empty lambda, so the column takes no extra action through it here.
        val messagesColumn = ConversationsColumnView(this, null) { }
        findViewById<LinearLayout>(R.id.container).addView(messagesColumn)
        findViewById<FloatingActionButton>(R.id.markAllRead).setOnClickListener {
            // The account is read when the button is clicked, not when the screen is created, so
            // an account changed since then is the one affected.
            val account = FenixApp.settings.currentAccount
            FenixApp.database.directMessages.markAllRead(account.id)
        }
        findViewById<FloatingActionButton>(R.id.composeButton).setOnClickListener {
            MessageUserDialog().show(supportFragmentManager, null)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when(item.itemId) {
            // This id arrives from the up arrow enabled in onCreate, and finishing returns to
            // whatever screen lies beneath.
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
