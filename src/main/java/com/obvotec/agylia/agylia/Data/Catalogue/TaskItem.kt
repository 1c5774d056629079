/*
 * Holds a task read from JSON with its comments, attachments and evidence, and moves its
 * completion status through a workflow. TaskInfo keeps completion_status private, so callers read
 * it only as a label through completionState and change it only through save, submit and cancel.
 * Any call that the current state and mode do not allow leaves the status unchanged.
 */
package com.obvotec.agylia.agylia.Data.Catalogue

import com.obvotec.agylia.agylia.Data.Attachment
import com.google.gson.annotations.SerializedName
import java.util.Date

//Get the task from an item
class TaskItem {
    /**
     * Filled from the nested JSON object under "task"; stays null when that key is absent.
     */
    @SerializedName("task")
    var task: TaskInfo? = null
    var comments: ArrayList<TaskComment> = ArrayList()
    var attachments: ArrayList<Attachment> = ArrayList()
    var evidence: TaskEvidence ?= null

    class TaskInfo {
        /**
         * Instance values that save, submit and cancel match against completion_status and
         * completion_mode.
         */
        val STATE_NOT_ATTEMPTED: String = "NotAttempted"
        val STATE_ATTEMPTED: String = "Attempted"
        val STATE_COMPLETED: String = "Completed"
        val STATE_REJECTED: String = "Rejected"
        val STATE_PENDING: String = "PendingApproval"
        val APPROVAL_REQUIRED: String = "ApprovalRequired"
        val APPROVAL_MANUAL: String = "Manual"
        val ENROLMENT_NOT_REQUIRED: String = "NotRequired"
        val ENROLMENT_NOT_ENROLLED: String = "NotEnrolled"
        val ENROLMENT_PENDING_ADMIN: String = "PendingAdminApproval"
        val ENROLMENT_PENDING_USER: String = "PendingUserApproval"
        val ENROLMENT_PENDING_SECOND_LEVEL: String = "PendingSecondLevelApproval"
        val ENROLMENT_ENROLLED: String = "Enrolled"
        val ENROLMENT_MODE_NO_SELF_ENROLMENT: String = "EnrollmentWithoutSelfEnrollment"

        var name: String? = null
        var id: String? = null
        /**
         * Typed Any?, so Gson keeps whatever JSON value arrives, such as a string or a number.
         */
        var completed_on: Any? = null
        var completion_mode: String? = null
        /**
         * Private so that only the methods below change it; Gson still fills it from JSON by
         * reflection.
         */
        private var completion_status: String? = null
        var created_on: Date? = null
        var due_on: Any? = null
        var description: String? = null
        var enrolment_mode: String? = null
        var enrolment_status: String? = null
        var long_description: String? = null
        var started_on: Date? = null
        var thumbnail_url: String? = null
        /**
         * Matches against CatalogueItem's constants, not this class's own; a status matching none
         * of them yields an empty string.
         */
        val completionState: String get() {
            //Convert state to different states
            return when (completion_status) {
                CatalogueItem.STATE_COMPLETED -> "Completed"
                CatalogueItem.STATE_NOT_ATTEMPTED -> "Not started"
                CatalogueItem.STATE_ATTEMPTED -> "In progress"
                CatalogueItem.STATE_REJECTED -> "Rejected"
                CatalogueItem.STATE_PENDING -> "Pending Approval"
                else -> ""
            }
        }

        //Save changes
        fun save() {
            //Change only if not in a workflow
            if (completion_status == STATE_NOT_ATTEMPTED || completion_status == STATE_REJECTED) {
                // Completed and PendingApproval are left as they are, so saving never undoes a
                // submission.
                completion_status = STATE_ATTEMPTED
            }
        }

        //Submit, goes one state further inside the workflow
        fun submit() {
            //Direct workflow from attempted to completed
            if (completion_mode == APPROVAL_MANUAL) {
                //Change only from not attempted or attempted
                if (completion_status == STATE_ATTEMPTED || completion_status == STATE_NOT_ATTEMPTED) {
                    // Manual mode completes straight from NotAttempted too; a Rejected task stays
                    // Rejected here.
                    completion_status = STATE_COMPLETED
                }

            }
            //Approval required
            else if (completion_mode == APPROVAL_REQUIRED) {
                //Change from attempted, not attempted or rejected
                if (completion_status == STATE_ATTEMPTED || completion_status == STATE_NOT_ATTEMPTED || completion_status == STATE_REJECTED) {
                    // For example, a Rejected task with ApprovalRequired becomes PendingApproval,
                    // so rejected work can be resubmitted.
                    completion_status = STATE_PENDING
                }

            }
        }

        //Cancel pending if allowed
        fun cancel() {
            //Cancels pending approval if state is pending
            if (completion_status == STATE_PENDING) {
                if (completion_mode == APPROVAL_REQUIRED) {
                    // Only approval-required tasks can be withdrawn; a pending task in any other
                    // mode stays pending.
                    completion_status = STATE_ATTEMPTED
                }
            }
        }
    }
}
