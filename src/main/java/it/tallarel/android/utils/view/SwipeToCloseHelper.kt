/*
 * A headless fragment added to an activity that turns a SlidingPaneLayout into swipe-to-close. The
 * fragment finds the container and the optional background view by id. As the pane slides, the
 * background fades out. Once the pane is fully open, the activity finishes with no exit animation.
 */
package it.tallarel.android.utils.view

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.slidingpanelayout.widget.SlidingPaneLayout
import it.tallarel.android.utils.R

class SwipeToCloseHelper : Fragment() {

    companion object {
        private val TAG = SwipeToCloseHelper::class.java.canonicalName

        fun attach(activity: AppCompatActivity) {
            with(activity.supportFragmentManager) {
                val f = findFragmentByTag(TAG)
                // Also true when no fragment has the tag, so at most one helper is added per
                // activity.
                if (f !is SwipeToCloseHelper) {
                    val helper = SwipeToCloseHelper()
                    beginTransaction().add(helper, TAG).commit()
                }
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val background = activity?.findViewById<View>(R.id.swipe_to_close_background)
        // The cast throws if the layout has no view with this id or if that view is not a
        // SlidingPaneLayout.
        val container = requireActivity().findViewById<View>(R.id.swipe_to_close_container) as SlidingPaneLayout
        // A color of 0 is fully transparent, so nothing dims the content while it slides.
        container.sliderFadeColor = 0
        container.setPanelSlideListener(object : SlidingPaneLayout.SimplePanelSlideListener() {
            override fun onPanelOpened(panel: View) {
                activity?.run {
                    finish()
                    // Turns off the window transition, since the slide has already moved the
                    // content off screen.
                    overridePendingTransition(0, 0)
                }
            }
            override fun onPanelSlide(panel: View, slideOffset: Float) {
                // Fades as the pane opens; for example, an offset of 0.25 gives alpha 0.75.
                background?.let { it.alpha = 1 - slideOffset }
            }
        })
    }
}
