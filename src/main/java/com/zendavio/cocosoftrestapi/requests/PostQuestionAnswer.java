/*
 * Posts one question answer as the request body to QuestionAnswers; the answer is read as a
 * string, uncached.
 */
package com.zendavio.cocosoftrestapi.requests;

import com.zendavio.cocosoftrestapi.entities.QuestionAnswer;
import com.zendavio.cocosoftrestapi.tools.RequestCaller;

public abstract class PostQuestionAnswer extends GsonRequest<String> {

    private static final String NAME = "QuestionAnswers";

    public PostQuestionAnswer(RequestCaller caller, QuestionAnswer questionAnswer) {
        super(caller, Method.POST, NAME, String.class);
        setBodyObject(questionAnswer);
        setShouldCache(false);
    }
}
