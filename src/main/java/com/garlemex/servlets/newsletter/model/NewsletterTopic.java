package com.garlemex.servlets.newsletter.model;

import com.garlemex.servlets.model.BaseBean;

import java.io.Serializable;

/**
 * A <code>NewsletterTopic</code> is a topic that newsletters and signups belong to.
 */
public class NewsletterTopic extends BaseBean implements Serializable {
        
    /**
     * Carries no fields of its own; the name read through getTopicName on Newsletter and Signup
     * comes from BaseBean.
     */
    public NewsletterTopic() {
    }
    
}
