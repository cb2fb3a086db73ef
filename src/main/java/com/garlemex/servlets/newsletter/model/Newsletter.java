/*
 * Holds one newsletter as a serializable BaseBean, with the topic it belongs to, a subject line
 * and a message body, each set and read through plain accessors.
 */
package com.garlemex.servlets.newsletter.model;

import com.garlemex.servlets.model.BaseBean;

import java.io.Serializable;

public class Newsletter extends BaseBean implements Serializable {

    private NewsletterTopic topic;
    private String subject;
    private String message;
    
    public Newsletter() {
    }
    
    public void setTopic(NewsletterTopic newValue) {
        topic = newValue;
    }
    
    public NewsletterTopic getTopic() {
        return topic;
    }

    public void setSubject(String newValue) {
        subject = newValue;
    }
    
    public String getSubject() {
        return subject;
    }

    public void setMessage(String newValue) {
        message = newValue;
    }
    
    public String getMessage() {
        return message;
    }
    
    public String getTopicName() {
        // With no topic set, the name is an empty string rather than null; otherwise it is
        // whatever the topic's getName() returns.
        if (topic == null) {
            return "";
        }
        return topic.getName();
    }
}
