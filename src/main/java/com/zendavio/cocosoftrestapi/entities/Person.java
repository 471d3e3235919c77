package com.zendavio.cocosoftrestapi.entities;

import java.io.Serializable;

/**
 * The person behind the systemuser; the app reads none of its data.
 */
public class Person implements Serializable {

    /**
     * Fixed so serialized persons stay readable after compatible field changes.
     */
    private static final long serialVersionUID = 1747092519396404170L;
}
