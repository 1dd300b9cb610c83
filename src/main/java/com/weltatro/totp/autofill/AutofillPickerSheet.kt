package com.weltatro.totp.autofill

import android.app.Activity
import android.app.AlertDialog
import android.widget.CheckBox

/**
 * The credential picker of the autofill search entry: a plain dialog listing every saved
 * password, recommended ones marked and first.
 */
object AutofillPickerSheet {
    fun attach(
        activity: Activity,
        passwords: List<PasswordCredentialPayload>,
        recommendedIds: Set<Long>,
        displaySlot: String,
        callingPackage: String,
        isTrustedBrowser: Boolean,
        onPasswordSelected: (PasswordCredentialPayload, Boolean) -> Unit,
        onCancelled: () -> Unit,
    ) {
        val builder = AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle(displaySlot)
            .setNegativeButton("取消") { _, _ -> onCancelled() }
            .setOnCancelListener { onCancelled() }
        if (passwords.isEmpty()) {
            builder.setMessage("保险库中还没有保存的密码").show()
            return
        }
        // Binding a password to a browser would offer it on every site, so only apps get the choice.
        val bindToApp = if (!isTrustedBrowser && callingPackage.isNotBlank()) {
            CheckBox(activity).apply { text = "记住此应用：$callingPackage" }
        } else {
            null
        }
        val labels = passwords.map { password ->
            val name = password.title.ifBlank { password.username }
            val label = if (password.username.isNotBlank() && name != password.username) "$name · ${password.username}" else name
            if (password.recordId in recommendedIds) "★ $label" else label
        }
        builder.setItems(labels.toTypedArray()) { _, which ->
            onPasswordSelected(passwords[which], bindToApp?.isChecked == true)
        }
        bindToApp?.let(builder::setView)
        builder.show()
    }
}
