/*
 * Process-wide singleton holding the shared engine, license manager, trackpad default, and the
 * pending host or active viewer transport with related names and permission.
 */
package com.lorrera.app

object ZFSessionHolder {
    var engine: AndroidPeerEngine? = null

    var pendingHostTransport: P2PTransport? = null
    var pendingHostViewerName: String = ""
    var pendingHostPerm: String = "full"

    var activeViewerTransport: P2PTransport? = null
    var activeViewerTarget: String = ""
    var activeViewerName: String = "Android"

    var licenseManager: ZFLicenseManager? = null
    var defaultTrackpadMode: Boolean = false
}
