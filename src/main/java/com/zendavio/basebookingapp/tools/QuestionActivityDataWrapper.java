/*
 * Bundles a reservation, a start/end command and a list of question definitions into one
 * serializable object that can be handed on as a single value. It is built once through the
 * constructor, and the getters return the stored references.
 */
package com.zendavio.basebookingapp.tools;

import com.zendavio.basebookingapp.activities.StartEndReservationActivity;
import com.zendavio.cocosoftrestapi.entities.QuestionDefinition;
import com.zendavio.cocosoftrestapi.entities.Reservation;

import java.io.Serializable;
import java.util.ArrayList;

public class QuestionActivityDataWrapper implements Serializable {
	private Reservation reservation;
	private StartEndReservationActivity.Command command;
	private ArrayList<QuestionDefinition> questionDefinitionArrayList;

	public QuestionActivityDataWrapper(Reservation reservation, StartEndReservationActivity.Command command, ArrayList<QuestionDefinition> questionDefinitionArrayList) {
		super();
		this.reservation = reservation;
		this.command = command;
		this.questionDefinitionArrayList = questionDefinitionArrayList;
	}

	public Reservation getReservation() {
		return reservation;
	}

	public ArrayList<QuestionDefinition> getQuestionDefinitionArrayList() {
		return questionDefinitionArrayList;
	}

	public StartEndReservationActivity.Command getCommand() {
		return command;
	}

	/**
	 * Two wrappers are equal whenever their reservations are equal, even if their commands or
	 * question lists differ, and hashCode matches this by hashing only the reservation.
	 */
	@Override
	public boolean equals( Object o ) {
		if (this == o) return true;
		if (o == null || this.getClass() != o.getClass()) return false;
		QuestionActivityDataWrapper that = (QuestionActivityDataWrapper) o;
		return this.reservation.equals(that.reservation);
	}

	@Override
	public int hashCode() {
		return this.reservation.hashCode();
	}
}
