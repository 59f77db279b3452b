/*
 * Wraps one SQLite transaction on the helper's writable database. The constructor begins the
 * transaction, and the read and write methods delegate to the DatabaseHelper, passing it that
 * database. markSuccessful flags the transaction for commit and end closes it, so markSuccessful
 * must come before end for changes to be kept.
 */
package com.apptimize;

import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import org.json.JSONObject;

public class DatabaseTransaction implements StoreTransaction
    {
        protected SQLiteDatabase database;
        final DatabaseHelper host;

        public DatabaseTransaction(final DatabaseHelper host) {
            super();
            this.host = host;
            // Opening and beginning here means every instance starts inside a transaction; end
            // must be called once to close it.
            this.database = host.getWritableDatabase();
            this.database.beginTransaction();
        }

        @Override
        public void markSuccessful() {
            this.database.setTransactionSuccessful();
        }

        @Override
        public void end() {
            try {
                // Without a prior markSuccessful, SQLite rolls back everything done since
                // beginTransaction.
                this.database.endTransaction();
            }
            finally {
                // Cleared even if endTransaction throws; any later call then hands null to the
                // helper.
                this.database = null;
            }
        }

        @Override
        public String getValue(final String id) {
            return this.host.getValue(this.database, id);
        }

        @Override
        public List<JSONObject> getObjects() {
            return this.host.getObjects(this.database);
        }

        @Override
        public int getCount() {
            return this.host.getCount(this.database);
        }

        @Override
        public JSONObject getObject() {
            return this.host.getObject(this.database);
        }

        @Override
        public void insert(final JSONObject event) {
            this.host.insert(this.database, event);
        }

        @Override
        public void removeEvents(final List<JSONObject> events) {
            this.host.remove(this.database, events);
        }
    }
