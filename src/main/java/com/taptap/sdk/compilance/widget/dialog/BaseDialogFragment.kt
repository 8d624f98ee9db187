package com.taptap.sdk.compilance.widget.dialog

import android.app.DialogFragment

/**
 * Base of the library's dialogs, shown with an activity's fragmentManager.
 */
@Suppress("DEPRECATION")
abstract class BaseDialogFragment : DialogFragment()
