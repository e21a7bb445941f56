package it.tallarel.android.fenix2.detail

// Default listener that ignores detail events
internal object NoOpDetailEventListener : (TweetDetailViewEvent) -> Unit {
    /**
     * Does nothing, so events can be raised before a real listener is set.
     */
    override fun invoke(event: TweetDetailViewEvent) {
    }

}
