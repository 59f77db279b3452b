package com.apptimize;

import java.util.Map;

public abstract class SettingsRequestBuilder<T extends SettingsRequestBuilder<T>> extends RequestBuilder<T, AttributedEvent> {
    private String name;
    private AttributeType policy;
    private Map<String, Object> params;

    /**
     * Creates an abstract builder.
     *
     * Note: T refers to the concrete instance of this builder;
     *             i.e. the type being created.
     * @param settings the settings used to build this request
     */
    public SettingsRequestBuilder(ClientSettings settings) {
        super(settings);
    }

    public T withName(String name) {
        this.name = name;
        return self();
    }

    public T withPolicy(AttributeType policy) {
        this.policy = policy;
        return self();
    }

    public T withParams(Map<String, Object> params) {
        this.params = params;
        return self();
    }

    static String nameOf(SettingsRequestBuilder<?> builder) {
        return builder.name;
    }

    static AttributeType policyOf(SettingsRequestBuilder<?> builder) {
        return builder.policy;
    }

    static Map<String, Object> paramsOf(SettingsRequestBuilder<?> builder) {
        return builder.params;
    }

    @Override
    public AttributedEvent buildEvent() {
        return new AttributedEvent(this);
    }
}
