package com.zendavio.basebookingapp.events;

/**
 * Event base class
 */
public class Event {
}
