/*
 * Lists the kinds of user attributes, each tied to the scope that sets it. AttributeManager uses
 * that scope to decide which kinds to merge together.
 */
package com.apptimize;

/**
 * The kinds of attributes the SDK keeps about the user, each set by the app or by the SDK.
 */
enum AttributeKey {
    USER_ATTRIBUTES(AttributeScope.USER),
    GROUP(AttributeScope.USER),
    LOCALE(AttributeScope.USER),
    BUILD(AttributeScope.USER),
    KEY(AttributeScope.USER),
    CONTEXT(AttributeScope.SDK),
    FLAGS(AttributeScope.SDK),
    COUNTERS(AttributeScope.SDK);

    /**
     * The scope decides precedence in AttributeManager.getAll: USER-scope values override
     * SDK-scope values that have the same name.
     */
    final AttributeScope scope;

    AttributeKey(AttributeScope scope) {
        this.scope = scope;
    }
}
