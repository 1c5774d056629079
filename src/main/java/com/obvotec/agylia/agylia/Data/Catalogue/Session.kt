package com.obvotec.agylia.agylia.Data.Catalogue

import com.google.gson.annotations.SerializedName
import io.realm.RealmObject
import java.util.Date

/**
 * Realm generates a proxy subclass of this class, so it has to stay open.
 */
open class Session: RealmObject() {
    //Returns the unique Id of a session
    @SerializedName("Id")
    private var id: String ?= null
    /**
     * Id is not a Realm primary key here, so Realm does not reject two sessions with the same id.
     */
    fun getId(): String ?= id
    fun setId(value: String?) {
        this.id = value
    }

    //Returns the description of a session
    @SerializedName("Description")
    private var description: String ?= null
    fun getDescription(): String ?= description
    fun setDescription(value: String?) {
        this.description = value
    }

    //Returns the location information
    @SerializedName("Location")
    private var location: String ?= null
    fun getLocation(): String ?= location
    fun setLocation(value: String?) {
        this.location = value
    }

    //Creation date and organiser, stored only
    @SerializedName("CreationDate")
    private var creationDate: Date ?= null
    /**
     * Gson fills this and Realm stores it, but it has no accessors, so other code cannot read it.
     */
    @SerializedName("OrganiserUserName")
    private var organiserUserName: String ?= null

    //Returns the start date of the Session
    @SerializedName("StartDate")
    private var startDate: Date ?= null
    fun getStartDate(): Date ?= startDate
    fun setStartDate(value: Date?) {
        this.startDate = value
    }

    //Returns the end date of this session
    @SerializedName("EndDate")
    private var endDate: Date ?= null
    fun getEndDate(): Date ?= endDate
    fun setEndDate(value: Date?) {
        this.endDate = value
    }

    //Returns the cancellation deadline for this session
    @SerializedName("CancellationDeadline")
    private var cancellationDeadline: Date ?= null
    fun getCancellationDeadline(): Date ?= cancellationDeadline
    fun setCancellationDeadline(value: Date?) {
        this.cancellationDeadline = value
    }

    //Returns the enrolment deadline for this session
    @SerializedName("EnrolmentDeadline")
    private var enrolmentDeadline: Date ?= null
    fun getEnrolmentDeadline(): Date ?= enrolmentDeadline
    fun setEnrolmentDeadline(value: Date?) {
        this.enrolmentDeadline = value
    }

    //Returns the number of total seats
    @SerializedName("Seats")
    private var totalSeats: Int = 0
    /**
     * Stays 0 when the server leaves out Seats, so a missing value looks the same as zero seats.
     */
    fun getTotalSeats(): Int = totalSeats
    fun setTotalSeats(value: Int) {
        this.totalSeats = value
    }

    //Returns the number of available seats
    @SerializedName("AvailableSeats")
    private var availableSeats: Int = 0
    /**
     * Also stays 0 when AvailableSeats is missing, so it cannot tell a full session from one with
     * no data.
     */
    fun getAvailableSeats(): Int = availableSeats
    fun setAvailableSeats(value: Int) {
        this.availableSeats = value
    }

    //Returns the current status
    @SerializedName("Status")
    private var status: String ?= null
    fun getStatus(): String ?= status
    fun setStatus(value: String?) {
        this.status = value
    }

    //Returns the current enrolment mode
    @SerializedName("EnrolmentMode")
    private var enrolmentMode: String ?= null
    fun getEnrolmentMode(): String ?= enrolmentMode
    fun setEnrolmentMode(value: String?) {
        this.enrolmentMode = value
    }

    //Returns the enrolment status
    @SerializedName("Enrolment")
    private var enrolment: String ?= null
    fun getEnrolment(): String ?= enrolment
    fun setEnrolment(value: String?) {
        this.enrolment = value
    }

    /**
     * These values are compared as exact, case-sensitive strings, so they must match the server's
     * spelling.
     */
    companion object {
        val SESSIONSTATE_NOT_ATTENDING: String = "NotAttending"
        val SESSIONSTATE_NOT_ATTENDED: String = "NotAttended"
        val SESSIONSTATE_ATTENDING: String = "Attending"
        val SESSIONSTATE_ATTENDED: String = "Attended"
    }
}
