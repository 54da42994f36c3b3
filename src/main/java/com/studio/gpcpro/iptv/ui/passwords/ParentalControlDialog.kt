/*
 * Shows a modal PIN prompt over the given activity and passes the typed text to
 * ParentalManager.verifyPin. Every other outcome, whether a wrong PIN, the cancel button or
 * cancelling the dialog, calls onCancel.
 */
package com.studio.gpcpro.iptv.ui.passwords

import android.app.Activity
import android.app.AlertDialog
import android.text.InputType
import android.widget.EditText
import android.widget.Toast
import com.studio.gpcpro.iptv.data.ParentalManager

/** Pede o PIN do controle parental; só um PIN correto chama onSuccess. */
class ParentalControlDialog(
    private val activity: Activity,
    private val parentalManager: ParentalManager
) {
    fun showVerifyDialog(onSuccess: () -> Unit, onCancel: () -> Unit) {
        val etPin = EditText(activity).apply {
            // Numeric password input keeps the digits masked while they are typed.
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
            hint = "PIN"
        }
        AlertDialog.Builder(activity)
            .setTitle("Controle parental")
            .setMessage("Digite o PIN para abrir esta categoria")
            .setView(etPin)
            .setPositiveButton("OK") { _, _ ->
                if (parentalManager.verifyPin(etPin.text.toString())) {
                    onSuccess()
                } else {
                    Toast.makeText(activity, "PIN incorreto", Toast.LENGTH_SHORT).show()
                    // A wrong PIN shows a short toast and then counts as a cancel, with no retry
                    // inside this dialog.
                    onCancel()
                }
            }
            .setNegativeButton("Cancelar") { _, _ -> onCancel() }
            .setOnCancelListener { onCancel() }
            .show()
    }
}
