/*
 * Holds one signup as a serializable BaseBean, pairing an email address with the newsletter topic
 * it belongs to and a removeHash string, all set and read through plain accessors.
 */
package com.garlemex.servlets.newsletter.model;

import com.garlemex.servlets.model.BaseBean;

import java.io.Serializable;

public class Signup extends BaseBean implements Serializable {

    private NewsletterTopic topic;
    private String email;
    private String removeHash;
    
    public Signup() {
    }
    
    public void setTopic(NewsletterTopic newValue) {
        topic = newValue;
    }
    
    public NewsletterTopic getTopic() {
        return topic;
    }

    public void setEmail(String newValue) {
        email = newValue;
    }
    
    public String getEmail() {
        return email;
    }

    public void setRemoveHash(String newValue) {
        removeHash = newValue;
    }
    
    public String getRemoveHash() {
        return removeHash;
    }
    
    public String getTopicName() {
        // A signup without a topic reports an empty name instead of null; otherwise the topic's
        // own getName() value is passed through.
        if (topic == null) {
            return "";
        }
        return topic.getName();
    }
}
