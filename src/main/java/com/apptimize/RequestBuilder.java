package com.apptimize;

import java.io.Serializable;
import java.util.Map;

public abstract class RequestBuilder<T extends RequestBuilder<T, E>, E extends BaseEvent> implements Serializable {
    private static final long serialVersionUID = 0;

    private final ClientSettings settings;

    /* Labels  */
    private String label;
    private long offset;
    private long lastTime;

    /* Timing */
    private long startTime;
    private long endTime;
    private long sequence;

    /* Config */
    private Map<String, Object> attributes;

    /**
     * Creates a new instance of the builder.
     *
     * @param settings the settings used to build requests
     */
    public RequestBuilder(ClientSettings settings) {
        this.settings = settings;
    }

    /**
     * Allows subclasses to override their own type
     * @return this builder
     */
    protected abstract T self();

    public ClientSettings getSettings() {
        return settings;
    }

    /**
     * Sets the event label.
     * @param label the event label of the request
     * @return the current builder cast to T
     */
    public T withLabel(String label) {
        this.label = label;
        return self();
    }

    /**
     * Sets the event offset.
     * @param offset - the event offset of the request.
     * @return the current builder cast to T
     */
    public T withOffset(long offset) {
        this.offset = offset;
        return self();
    }

    /**
     * Sets the event lastTime
     * @param lastTime the lastTime of the request
     * @return the current builder cast to T
     */
    public T withLastTime(long lastTime) {
        this.lastTime = lastTime;
        return self();
    }

    /**
     * Sets the event startTime
     * @param startTime the startTime of the request
     * @return the current builder cast to T
     */
    public T withStartTime(long startTime) {
        this.startTime = startTime;
        return self();
    }

    /**
     * Sets the event endTime
     * @param endTime the endTime of the request
     * @return the current builder cast to T
     */
    public T withEndTime(long endTime) {
        this.endTime = endTime;
        return self();
    }

    /**
     * Sets the event sequence
     * @param sequence the sequence of the request
     * @return the current builder cast to T
     */
    public T withSequence(long sequence) {
        this.sequence = sequence;
        return self();
    }

    /**
     * Sets the event config params
     * @param attributes the config params of the request
     * @return the current builder cast to T
     */
    public T withAttributes(Map<String, Object> attributes) {
        this.attributes = attributes;
        return self();
    }

    public Map<String, Object> getAttributes() {
        return attributes;
    }

    /**
     * Builds the event from this builder.
     * @return the new event
     */
    public abstract E buildEvent();


    String getLabel() {
        return label;
    }

    long getOffset() {
        return offset;
    }

    long getLastTime() {
        return lastTime;
    }

    long getSequence() {
        return sequence;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }
}
