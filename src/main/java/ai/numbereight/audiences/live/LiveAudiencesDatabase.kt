/*
 * Opens liveaudiences.db at schema version 1, with one observations row per audience id holding
 * its last observation date as text; upgrades do nothing.
 */
package ai.numbereight.audiences.live

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class LiveAudiencesDatabase(context: Context) : SQLiteOpenHelper(context, "liveaudiences.db", null, 1) {
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE observations (audience_id TEXT PRIMARY KEY, last_observation TEXT NOT NULL)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
}
