package com.garlemex.servlets;

import com.garlemex.servlets.model.Node;
import com.garlemex.util.DateUtils;
import com.garlemex.util.Utils;

import java.io.Serializable;
import java.util.Date;

import org.apache.commons.collections.map.LRUMap;
import org.apache.commons.collections.map.MultiKeyMap;
import org.apache.log4j.Logger;

/**
 * Implements a Least Recently Used cache with a maximum cache size
 * to hold the most recently used string content of Nodes. Entries
 * are retrieved using the ID of the Node and an arbitrary key.
 * For example, rendered content should use the Node ID and 
 * "rendered" as the key.
 */
public class NodeCache implements Serializable {

    /**
     * Logger per instance.
     */
    Logger log = Logger.getLogger(this.getClass());
    
    /**
     * Eagerly built singleton; the constructor is private.
     */
    private static final NodeCache instance = new NodeCache();
    /**
     * At most 100 entries across all nodes and keys; the least recently used entry is evicted when
     * full. Keys are (node ID, description).
     */
    MultiKeyMap cache = MultiKeyMap.decorate(new LRUMap(100));

    //prevent instantiation
    private NodeCache() {}
  
    public static final NodeCache getInstance() {
        return instance;
    }

    public synchronized void store(Node node, String description, String value) {
        log.debug("STORING: " + node + ", " + description + ", " + value);
        // Empty values are never stored, so retrieve() returns null for them as for a miss.
        if (node == null || Utils.isEmpty(description) || Utils.isEmpty(value)) {
            return;
        }

        // Records the node's modified date at store time for later staleness checks.
        cache.put(node.getId(), description, new NodeEntry(node.getModifiedDate(), value));
    }
    
    public synchronized String retrieve(Node node, String description) {
        if (node == null || Utils.isEmpty(description)) {
            return null;
        }
        log.debug("RETRIEVING: " + node + ", " + description);
        NodeEntry entry = (NodeEntry) cache.get(node.getId(), description);
        log.debug("ENTRY: " + entry);
        if (entry == null) {
            //no such entry
            return null;

        } else {
            //check the content against the node's last modified date
            log.debug("CHECKING node: " + node.getModifiedDate() + " AGAINST cacheNode: " + entry.getNodeDate());
            // The entry is rejected when DateUtils.isGreater reports the node's current modified
            // date later than the stored one.
            if (DateUtils.isGreater(node.getModifiedDate(), entry.getNodeDate())) {
                return null; //invalid cache entry
            } else {
                return entry.getValue();
            }
        }
    }

    public synchronized void clear(Integer nodeId) {
        // Drops every description cached for this node ID.
        cache.removeAll(nodeId);
    }

    /**
     * Value holder pairing content with the node date it was rendered from.
     */
    class NodeEntry {

        private Date nodeDate;
        private String value;

        public NodeEntry(Date nodeDate, String value) {
            this.nodeDate = nodeDate;
            this.value = value;
        }

        public void setNodeDate(Date newValue) {
            this.nodeDate = newValue;
        }

        public Date getNodeDate() {
            return this.nodeDate;
        }

        public void setValue(String newValue) {
            this.value = newValue;
        }

        public String getValue() {
            return this.value;
        }

    }
}
