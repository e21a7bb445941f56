/*
 * Routes each launch: with a current account it forwards straight to MainActivity and finishes;
 * otherwise it shows the welcome layout, whose sign-in button opens LoginActivity.
 */
package it.tallarel.android.fenix2.login

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import it.tallarel.android.fenix2.FenixApp
import it.tallarel.android.fenix2.R
import it.tallarel.android.fenix2.columns.MainActivity
import it.tallarel.android.fenix2.util.applyCurrentTheme
import kotlinx.android.synthetic.main.activity_welcome.*

/**
 * The entry when there is no account: it leads to LoginActivity.
 */
class WelcomeActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        applyCurrentTheme()
        super.onCreate(savedInstanceState)
        if (FenixApp.settings.maybeCurrentAccount() != null) {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
            // Returning here skips setContentView, so a forwarding launch never inflates the
            // welcome layout.
            return
        }
        setContentView(R.layout.activity_welcome)

        signIn.setOnClickListener {
            // This activity is not finished, so backing out of sign-in returns to it.
            startActivity(Intent(this, LoginActivity::class.java))
        }
    }
}
