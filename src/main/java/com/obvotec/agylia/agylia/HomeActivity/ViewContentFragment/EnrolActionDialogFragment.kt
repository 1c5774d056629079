package com.obvotec.agylia.agylia.HomeActivity.ViewContentFragment

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.obvotec.agylia.agylia.R

/**
 * [EnrolActionDialogFragment] displays a dialog requiring confirmation before performing an action
 * in the [EnrolActionDialogListener.onPerformEnrolAction] method.
 */
class EnrolActionDialogFragment : DialogFragment() {
    companion object {
        const val sessionIdKey = "sessionId"
        const val actionKey = "actionKey"
        const val messageKey = "message"
        const val positiveActionKey = "positiveAction"
        const val negativeActionKey = " negativeAction"
    }

    /**
     * Assigned in onAttach, so it is set before any button can be tapped.
     */
    private lateinit var listener: EnrolActionDialogListener

    override fun onAttach(context: Context) {
        super.onAttach(context)

        try {
            // Instantiate the EnrolActionDialogListener so we can send events to the host
            listener = targetFragment as EnrolActionDialogListener
        } catch (e: ClassCastException) {
            // The target fragment doesn't implement the interface, throw exception
            throw ClassCastException("$context must implement EnrolActionDialogListener")
        }
    }

    /**
     * The target fragment of this dialog fragment must
     * implement this interface in order to receive event callbacks.
     */
    interface EnrolActionDialogListener {
        /**
         * The [onPerformEnrolAction] callback function is called when the user taps the positive
         * action button. The parameters include the [sessionId] for which the [action]
         * should be performed.
         *
         * @param sessionId The session for which the action is performed.
         * @param action The action to perform.
         */
        fun onPerformEnrolAction(sessionId: String, action: String)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Building the dialog needs an activity, so it fails if the fragment is detached.
        return activity?.let {
            // Use the Builder class for convenient dialog construction
            val builder = AlertDialog.Builder(it)
            // Bundle.getString(key, default) falls back to the string resource only when the key
            // is missing or null, so each of the message and button texts can be overridden
            // separately.
            builder.setMessage(arguments?.getString(EnrolActionDialogFragment.messageKey, context?.getString(R.string.enrol_message)))
                .setPositiveButton(arguments?.getString(EnrolActionDialogFragment.positiveActionKey,context?.getString(R.string.enrol)),
                    DialogInterface.OnClickListener { dialog, id ->
                        // Positive action performed
                            listener.onPerformEnrolAction(arguments?.getString(EnrolActionDialogFragment.sessionIdKey)!!
                                ,arguments?.getString(EnrolActionDialogFragment.actionKey)!!)
                    })
                .setNegativeButton(arguments?.getString(EnrolActionDialogFragment.negativeActionKey,context?.getString(R.string.cancel_txt)),
                    DialogInterface.OnClickListener { dialog, id ->
                        // User cancelled the dialog
                    })
            // Create the AlertDialog object and return it
            builder.create()
        } ?: throw IllegalStateException("Activity cannot be null")
    }
}
