/*
 * Opens the insights database at version 1, with one metadata row per session and any number of
 * data, state and timestamp rows per session; deleteSession removes a session from both tables.
 */
package ai.numbereight.insights.logging

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class InsightsDatabase(context: Context) : SQLiteOpenHelper(context, "ai.numbereight.insights.db", null, 1) {
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE sessionmeta (session TEXT PRIMARY KEY, metadata TEXT NOT NULL)")
        db.execSQL("CREATE TABLE sessiondata (session TEXT NOT NULL, data TEXT NOT NULL, state TEXT NOT NULL, timestamp TEXT NOT NULL)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    fun deleteSession(id: String) {
        writableDatabase.apply {
            // Both deletes commit together or not at all: endTransaction without
            // setTransactionSuccessful rolls back.
            beginTransaction()
            try {
                delete("sessionmeta", "session = ?", arrayOf(id))
                delete("sessiondata", "session = ?", arrayOf(id))
                setTransactionSuccessful()
            } finally {
                endTransaction()
            }
        }
    }
}
