/*
 * Defines a callback hook that is notified once the SDK is ready.
 */
package tv.belsario.api

interface SDKReadyListener {
    fun onSDKReady()
}
