package com.zendavio.cocosoftrestapi.entities;

import java.util.ArrayList;

/**
 * The wrapper of every list the server answers.
 */
public class ListResponse<T> {

    /**
     * Null when the answer has no listData key.
     */
    private ArrayList<T> listData;

    public ArrayList<T> getListData() {
        return listData;
    }

    @Override
    public String toString() {
        return "ListResponse [listData=" + listData + "]";
    }
}
