/*
 * Serializable holder of four topic strings (id, type, details and name), filled by the
 * constructor and changeable through setters.
 */
package com.lanbedex.zww360.bean;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so the runtime derives one from the class shape. Adding or
 * renaming members changes it and stops older serialized copies from being read.
 */
public class TopicNewBean implements Serializable{
    private String id;
    private String topicType;
    private String details;
    private String topicName;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTopicType() {
        return topicType;
    }

    public void setTopicType(String topicType) {
        this.topicType = topicType;
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public String getTopicName() {
        return topicName;
    }

    public void setTopicName(String topicName) {
        this.topicName = topicName;
    }

    /**
     * This is the only constructor, so the class has no no-argument constructor and every instance
     * starts with all four values given.
     */
    public TopicNewBean(String id, String topicType, String details, String topicName) {

        this.id = id;
        this.topicType = topicType;
        this.details = details;
        this.topicName = topicName;
    }
}
