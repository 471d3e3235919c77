package com.zendavio.cocosoftrestapi.entities;

import com.zendavio.cocosoftrestapi.enums.AllowedAnswerOption;
import com.zendavio.cocosoftrestapi.enums.QuestionAskTime;

import java.io.Serializable;
import java.util.List;

/**
 * A question the user answers when starting or ending a trip.
 */
public class QuestionDefinition implements Serializable {

    private static final long serialVersionUID = 8937400562315425130L;

    private int questionNo;
    private String question;
    /**
     * Sort key for showing the questions; separate from questionNo, which identifies them.
     */
    private int order;
    private AllowedAnswerOption allowedAnswerOption;
    /**
     * Null when the server sent no digits.
     */
    private List<Integer> allowedAnswerDigits;
    private QuestionAskTime whenToAsk;

    /**
     * Identifies the question in its answer ({@link QuestionAnswer}).
     */
    public int getQuestionNo() {
        return questionNo;
    }

    public String getQuestion() {
        return question;
    }

    public int getOrder() {
        return order;
    }

    public AllowedAnswerOption getAllowedAnswerOption() {
        return allowedAnswerOption;
    }

    /**
     * The digits to choose from when the answer option is {@link AllowedAnswerOption#Digit}.
     */
    public List<Integer> getAllowedAnswerDigits() {
        return allowedAnswerDigits;
    }

    public QuestionAskTime getWhenToAsk() {
        return whenToAsk;
    }
}
