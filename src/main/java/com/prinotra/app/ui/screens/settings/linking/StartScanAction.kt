/*
 * Launches the barcode scanner to read a link QR code. It clears the join error and raises the
 * scanner guard flag before launching, so the guard is already set by the time the scan result is
 * delivered.
 */
package com.prinotra.app.ui.screens.settings.linking

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import com.journeyapps.barcodescanner.ScanIntentResult
import com.journeyapps.barcodescanner.ScanOptions

internal class StartScanAction(
    private val scanLauncher: ManagedActivityResultLauncher<ScanOptions, ScanIntentResult>,
    private val resolveText: (String, String) -> String,
    private val joinErrorMessageState: MutableState<String?>,
    private val scannerGuardActiveState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        writeJoinErrorMessage(joinErrorMessageState, null)
        writeScannerGuardActive(scannerGuardActiveState, true)
        // The scan screen is locked to one orientation, does not beep and shows the localized
        // prompt.
        scanLauncher.launch(
            ScanOptions()
                .setOrientationLocked(true)
                .setBeepEnabled(false)
                .setPrompt(resolveText("app.settings.linking.scan.prompt", "Scan link QR code"))
        )
    }
}
