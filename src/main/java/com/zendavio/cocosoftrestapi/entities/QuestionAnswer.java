/*
 * The answer to one question, tied to a reservation, with an optional comment and with photo URLs
 * set after construction.
 */
package com.zendavio.cocosoftrestapi.entities;

import java.util.ArrayList;

/**
 * The answer to a {@link QuestionDefinition}, with the URLs of uploaded photos.
 */
public class QuestionAnswer {

    private Integer questionNo;
    private String answer;
    private Integer reservationId;
    private String comment;
    private ArrayList<String> imageUrls;

    public QuestionAnswer(Integer questionNo, String answer, Integer reservationId, String comment) {
        this.questionNo = questionNo;
        this.answer = answer;
        this.reservationId = reservationId;
        this.comment = comment;
    }

    /**
     * Keeps the given list itself; until this is called, imageUrls stays null.
     */
    public void setImageUrls(ArrayList<String> imageUrls) {
        this.imageUrls = imageUrls;
    }
}
