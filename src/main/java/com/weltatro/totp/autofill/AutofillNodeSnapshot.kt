/*
 * Holds one autofill node's hints, input type, HTML attributes, web origin, text and state flags
 * as an immutable value; data-class equality compares every field.
 */
package com.weltatro.totp.autofill

/**
 * Only nodeKey is required. Other fields default to empty, zero, null, or visible, enabled and
 * unfocused, with maxLength -1, so callers can set only what they read.
 */
data class AutofillNodeSnapshot(
    val nodeKey: String,
    val autofillHints: List<String> = emptyList(),
    val inputType: Int = 0,
    val htmlTag: String = "",
    val htmlType: String = "",
    val htmlAutocomplete: String = "",
    val htmlName: String = "",
    val htmlId: String = "",
    val idEntry: String = "",
    val hint: String = "",
    val contentDescription: String = "",
    val webDomain: String? = null,
    val webScheme: String? = null,
    val textValue: String = "",
    val isFocused: Boolean = false,
    val isVisible: Boolean = true,
    val isEnabled: Boolean = true,
    val maxLength: Int = -1,
)
