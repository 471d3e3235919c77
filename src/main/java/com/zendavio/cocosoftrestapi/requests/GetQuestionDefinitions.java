package com.zendavio.cocosoftrestapi.requests;

import com.google.gson.reflect.TypeToken;
import com.zendavio.cocosoftrestapi.entities.QuestionDefinition;
import com.zendavio.cocosoftrestapi.tools.RequestCaller;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The questions to ask at start and end of a reservation; the server answers 404 when there are none.
 */
public abstract class GetQuestionDefinitions extends GsonRequest<ArrayList<QuestionDefinition>> {

    public GetQuestionDefinitions(RequestCaller caller, int reservationId, Locale locale) {
        // As the class note says, a 404 arrives as an error though it only means there are no
        // questions.
        super(caller, Method.GET, "Reservations/" + reservationId + "/QuestionDefinitions",
                new TypeToken<ArrayList<QuestionDefinition>>() {}.getType(), newParam("locale", locale));
        setShouldCache(false);
    }
}
