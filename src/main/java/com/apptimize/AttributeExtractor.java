/*
 * A visitor that, for each test record it visits, puts the record's label as an attribute name
 * with the record's key as its value into the shared collector. Two records with the same label
 * leave the later key in place.
 */
package com.apptimize;

/**
 * Gives the user an attribute for each enrolled record: the experiment's name, valued with the variant's key.
 */
class AttributeExtractor extends NoOpVisitor {
    private final AttributeCollector collector;
    ConditionFilter conditionFilter;

    AttributeExtractor(AttributeCollector collector) {
        this.collector = collector;
    }

    @Override
    public boolean visitTestRecord(TestRecord value) {
        collector.put(value.getLabel(), value.getKey());
        // Returns false for every record, whatever it holds.
        return false;
    }
}
