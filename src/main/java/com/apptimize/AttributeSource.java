/*
 * Gives the attribute records that targeting may search, one map per record.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;

/**
 * Gives the attribute records targeting may look through.
 */
interface AttributeSource {
    List<Map<String, Object>> getRecords();
}
