/*
 * Opens audiencereporting.db at version 1, holding one row per day and audience id with a count
 * and an age. The UNIQUE pair is the conflict target of the reporter's upsert, and upgrades do
 * nothing.
 */
package ai.numbereight.audiences.telemetry

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class AudiencesReportingDatabase(context: Context) : SQLiteOpenHelper(context, "audiencereporting.db", null, 1) {
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("""
            CREATE TABLE audiencereporting (
                date TEXT NOT NULL,
                audience_id TEXT NOT NULL,
                count INTEGER NOT NULL,
                age INTEGER NOT NULL,
                UNIQUE(date, audience_id))
        """)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
}
