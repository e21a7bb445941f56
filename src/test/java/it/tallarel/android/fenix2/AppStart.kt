/*
 * Walks the app from its launcher intent to the main screen under Robolectric, printing what each
 * screen shows and saving a picture of it. start drives the path: each activity started from the
 * launcher is shown by show and its signIn button tapped, until the next one would be
 * LoginActivity. StandIn then signs in through a fresh LoginActivity, and the activity it starts
 * is shown, refreshed and given an open drawer. show runs an activity through its lifecycle and
 * lets queued and background work settle before printing it and calling screenshot, which draws
 * the view tree at a fixed size and only reports its own failures.
 */
package it.tallarel.android.fenix2

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.View.MeasureSpec
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import org.robolectric.RuntimeEnvironment
import it.tallarel.android.fenix2.login.LoginActivity
import it.tallarel.android.fenix2.navigation.NavigationView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command (see README), not a test: it asserts nothing. Robolectric, the app's host here,
 * creates FenixApp from the manifest; the Twitter API stand-in runs on 127.0.0.1. The manifest's
 * launcher activity starts with no account, the welcome screen leads to LoginActivity, which signs
 * in as a seeded user (-Dstart.user, default alice), and the app lands on the screen it opens next.
 * Each screen's texts are printed; screenshots go to target/screenshots.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {

    @Test
    fun start() {
        // Resetting first gives fresh seeded data and makes sure WorkManager exists before any
        // activity uses it.
        StandIn.reset()
        val app = RuntimeEnvironment.getApplication() as FenixApp
        println("FenixApp started; Twitter API stand-in at ${StandIn.server.baseUrl()}")

        var activity = show(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        var next = shadowOf(activity).nextStartedActivity
        // The loop stops when nothing more is started or when the next activity would be
        // LoginActivity, which is left unshown because signInThroughLoginActivity builds its own.
        while (next != null && next.component!!.className != LoginActivity::class.java.name) {
            activity = show(next)
            activity.findViewById<View>(R.id.signIn)?.performClick()
            next = shadowOf(activity).nextStartedActivity
        }

        val user = System.getProperty("start.user", "alice")
        println("\nSigning in as @$user through LoginActivity")
        val login = StandIn.signInThroughLoginActivity(user)
        val account = FenixApp.settings.currentAccount
        println("Stored accounts: ${FenixApp.database.accountStore.getImmediate().map { "@" + it.screenName }}")
        println("Columns of @${account.screenName}: ${FenixApp.database.columnStore.getImmediate(account.id).map { it.getLabel(app) }}")

        // This is the activity that LoginActivity started once signed in; its class comes from the
        // intent, so it is printed rather than assumed.
        val main = show(shadowOf(login.get()).nextStartedActivity)
        val root = main.window.decorView
        println("\nPull to refresh")
        Screen.pullToRefresh(root)
        // Waits, for at most 500 looper passes, until tweets are stored and the screen shows more
        // than five texts.
        StandIn.idleUntil { FenixApp.database.tweetStore.totalCount() > 0 && Screen.texts(root).size > 5 }
        println("Screen of ${main.javaClass.simpleName}:")
        Screen.texts(root).forEach { println("  $it") }
        screenshot(root, "MainActivity-refreshed")

        println("\nOpen the drawer")
        // Opening without animation lets a single looper pass settle the drawer.
        main.findViewById<DrawerLayout>(R.id.drawerLayout).openDrawer(GravityCompat.START, false)
        StandIn.idleUntil { true }
        println("Drawer:")
        Screen.texts(main.findViewById<NavigationView>(R.id.navigationView)).forEach { println("  $it") }
        screenshot(root, "MainActivity-drawer")
    }

    private fun show(intent: Intent): Activity {
        val activityClass = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        // An activity that finishes in onCreate is not started further, as on Android.
        val controller = Robolectric.buildActivity(activityClass, intent).create()
        if (!controller.get().isFinishing) controller.start().postCreate(null).resume().visible()
        val activity = controller.get()
        StandIn.idleUntil { true }
        // The pause lets background threads finish and post back, and the second idle runs what
        // they posted.
        Thread.sleep(500)
        StandIn.idleUntil { true }
        val root = activity.window.decorView
        println("\nScreen of ${activityClass.simpleName}:")
        Screen.texts(root).forEach { println("  $it") }
        screenshot(root, activityClass.simpleName)
        return activity
    }

    private fun screenshot(root: View, name: String) {
        try {
            // The layout is a fixed 480 by 800 pixels, so the pictures do not depend on the
            // emulated display.
            root.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY))
            root.layout(0, 0, 480, 800)
            val bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            val file = File("target/screenshots/$name.png").apply { parentFile.mkdirs() }
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("  (screenshot: $file)")
        } catch (e: Throwable) {
            println("  (no screenshot: $e)")
        }
    }
}
