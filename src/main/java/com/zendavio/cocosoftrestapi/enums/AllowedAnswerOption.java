package com.zendavio.cocosoftrestapi.enums;

/**
 * How a question is answered: by choosing a digit or with a text.
 */
public enum AllowedAnswerOption {
    /**
     * Renaming a constant changes its name() and any text matched against it.
     */
    Digit,
    Text
}
