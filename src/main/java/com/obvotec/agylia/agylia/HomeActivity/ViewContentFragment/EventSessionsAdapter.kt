/*
 * Renders the sessions of an event as RecyclerView rows, one per Session in the order of the given
 * list. onCreateViewHolder inflates the session row layout and passes the owning fragment into
 * each ViewHolder, and onBindViewHolder hands the session at that position to bindSession.
 * bindSession fills the dates, description, seat count and a status label, and it sets the
 * visibility of each view it toggles in every branch, so a recycled row never keeps state from the
 * session it showed before. Tapping a row reports the session id back to the fragment through
 * tapSession.
 */
package com.obvotec.agylia.agylia.HomeActivity.ViewContentFragment

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obvotec.agylia.agylia.Data.Catalogue.CatalogueItem
import com.obvotec.agylia.agylia.Data.Catalogue.Session
import com.obvotec.agylia.agylia.R
import java.text.DateFormat
import java.util.Date
import ru.noties.markwon.Markwon

/**
 * [EventSessionsAdapter] is a [RecyclerView.Adapter] that displays information for an [Event]'s
 * list of [Session]s.
 */
class EventSessionsAdapter(val fragment: EventItemFragment, val sessions: List<Session>)
    : RecyclerView.Adapter<EventSessionsAdapter.ViewHolder>() {
	
	class ViewHolder(val view: View, val fragment: EventItemFragment) : RecyclerView.ViewHolder(view) {
		private val resources = view.resources
		/**
		 * Each ViewHolder builds its own Markwon instance; the !! throws if the fragment has no
		 * context when the holder is created.
		 */
		private val markwon: Markwon = Markwon.create(fragment.context!!)
		
		private val location: TextView = view.findViewById(R.id.session_location)
		private val description: TextView = view.findViewById(R.id.session_description)
		
		private val startDate: TextView = view.findViewById(R.id.session_start_date)
		private val startTime: TextView = view.findViewById(R.id.session_start_time)
		private val endDate: TextView = view.findViewById(R.id.session_end_date)
		private val endTime: TextView = view.findViewById(R.id.session_end_time)
		
		private val seatsLabel: TextView = view.findViewById(R.id.session_seats_label)
		private val seats: TextView = view.findViewById(R.id.session_seats)
		private val deadlineLabel: TextView = view.findViewById(R.id.session_deadline_label)
		private val deadline: TextView = view.findViewById(R.id.session_deadline)
		private val attendingLabel: TextView = view.findViewById(R.id.session_attending)

		/**
		 * Called on every bind, including rebinding a recycled holder, so every field must be
		 * overwritten here.
		 */
		fun bindSession(session: Session) {
			val dateTimeFormatter = DateFormat.getDateTimeInstance(
				DateFormat.MEDIUM, DateFormat.SHORT)
			val dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM)
			val timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT)
            location.text = session.getLocation()
            // This plain number is replaced by the pluralised seat text set further down in the
            // same call.
            seats.text = session.getAvailableSeats().toString()

			startDate.text = dateFormat.format(session.getStartDate())
			startTime.text = timeFormat.format(session.getStartDate())
			endDate.text = dateFormat.format(session.getEndDate())
			endTime.text = timeFormat.format(session.getEndDate())
			
			val descriptionString = session.getDescription()
			// A null or empty description hides the view instead of rendering empty markdown.
			if (!descriptionString.isNullOrEmpty()) {
				description.visibility = View.VISIBLE
				markwon.setMarkdown(description, descriptionString)
			}
			else {
				description.visibility = View.GONE
			}
			
			// Logic on which enrolment deadline label to show
			if (session.getStatus() == Session.SESSIONSTATE_ATTENDING) {
				// Status is checked before enrolment, so an ATTENDING or ATTENDED session gets
				// those labels even if its enrolment value is also pending.
				attendingLabel.visibility = View.VISIBLE
				attendingLabel.setText(R.string.attending)
				deadlineLabel.visibility = View.VISIBLE
				deadline.visibility = View.VISIBLE
				deadlineLabel.setText(R.string.enrolment_cancelation_deadline)
				deadline.text = dateTimeFormatter.format(session.getCancellationDeadline())
			}
			else if (session.getStatus() == Session.SESSIONSTATE_ATTENDED) {
				attendingLabel.visibility = View.VISIBLE
				attendingLabel.setText(R.string.attended)
				deadlineLabel.visibility = View.GONE
				deadline.visibility = View.GONE
			}
			else if (session.getEnrolment() == CatalogueItem.ENROLMENT_PENDING_ADMIN
					|| session.getEnrolment() == "PendingSecondLevelApproval") {
				// Both pending-admin enrolment values share one awaiting-approval label and show
				// the cancellation deadline.
				attendingLabel.visibility = View.VISIBLE
				attendingLabel.setText(R.string.awaiting_approval)
				deadlineLabel.visibility = View.VISIBLE
				deadline.visibility = View.VISIBLE
				deadlineLabel.setText(R.string.enrolment_cancelation_deadline)
				deadline.text = dateTimeFormatter.format(session.getCancellationDeadline())
			}
			else if (session.getEnrolment() == CatalogueItem.ENROLMENT_PENDING_USER) {
				attendingLabel.visibility = View.VISIBLE
				attendingLabel.setText(R.string.awaiting_your_approval)
				deadlineLabel.visibility = View.VISIBLE
				deadline.visibility = View.VISIBLE
				deadlineLabel.setText(R.string.enrolment_cancelation_deadline)
				deadline.text = dateTimeFormatter.format(session.getCancellationDeadline())
			}
			else {
				// For any other state no status label is shown, and the enrolment deadline
				// replaces the cancellation deadline.
				attendingLabel.visibility = View.GONE
				deadlineLabel.visibility = View.VISIBLE
				deadline.visibility = View.VISIBLE
				deadlineLabel.setText(R.string.enrolment_deadline)
				deadline.text = dateTimeFormatter.format(session.getEnrolmentDeadline())
			}
			
			// Hide seats information if Session has ended
			if (session.getEndDate()!!.before(Date())) {
				// The end date is compared with the clock only at bind time, and the !! throws if
				// the session has no end date.
				seats.visibility = View.GONE
				seatsLabel.visibility = View.GONE
			}
			else {
				seats.visibility = View.VISIBLE
				seatsLabel.visibility = View.VISIBLE
			}
			// getQuantityString picks the plural form from the first count and formats it with the
			// second, so 1 and 3 seats can use different wording.
			seats.text = resources.getQuantityString(R.plurals.numberOfSeats
					, session.getAvailableSeats(), session.getAvailableSeats())
            // The listener is set again on each bind so it captures the current session; the !!
            // throws at tap time if the id is null.
            view.setOnClickListener { fragment.tapSession(session.getId()!!) }
        }
    }
    
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) : ViewHolder =
		ViewHolder(LayoutInflater.from(parent.context)
				.inflate(R.layout.list_item_event_session, parent, false), fragment)

    override fun getItemCount() = sessions.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
		holder.bindSession(sessions[position])
    }
}
