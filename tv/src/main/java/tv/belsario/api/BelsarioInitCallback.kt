package tv.belsario.api

/**
 * Receives the outcome of SDK initialization, either success or a failure reason.
 */
interface BelsarioInitCallback {
    /**
     * Called when SDK initialization has completed successfully.
     * The SDK is now ready for use.
     */
    fun onSuccess()

    /**
     * Called when SDK initialization has failed.
     *
     * @param reason Human-readable description of the failure cause
     */
    fun onFailure(reason: String)
}
