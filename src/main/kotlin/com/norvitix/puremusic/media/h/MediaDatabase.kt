/*
 * Stores library songs in an SQLite file and opens a second file for playlists. openDatabase
 * connects through JDBC and runs a create-if-missing schema, so each object's init must run before
 * it is used, because its lateinit connection throws until then. Song writes and reads are
 * synchronized on the object and share its one connection.
 */
package com.norvitix.puremusic.media.h

import com.norvitix.puremusic.model.Song
import java.io.File
import java.sql.Connection
import java.sql.DriverManager

internal fun openDatabase(dir: File, name: String, schema: String): Connection =
    DriverManager.getConnection("jdbc:sqlite:" + File(dir, name).absolutePath).apply {
        createStatement().use { it.execute(schema) }
    }

/** The library's songs in an SQLite file of the app data folder. */
object MediaDatabase {
    private lateinit var connection: Connection

    fun init(dir: File) {
        connection = openDatabase(
            dir, "media.db",
            "CREATE TABLE IF NOT EXISTS song (uri TEXT PRIMARY KEY, title TEXT, artist TEXT, album TEXT, " +
                "duration INTEGER, drive_type INTEGER)"
        )
    }

    @Synchronized
    fun insert(songs: List<Song>) {
        // INSERT OR REPLACE is keyed on uri, so adding the same folder twice leaves no duplicates.
        // A replaced row is deleted and inserted again, so it then sorts after the rows left
        // untouched.
        connection.prepareStatement("INSERT OR REPLACE INTO song VALUES (?, ?, ?, ?, ?, ?)").use { statement ->
            songs.forEach {
                statement.setString(1, it.uri)
                statement.setString(2, it.title)
                statement.setString(3, it.artist)
                statement.setString(4, it.album)
                statement.setLong(5, it.duration)
                statement.setInt(6, it.driveType)
                statement.addBatch()
            }
            statement.executeBatch()
        }
    }

    @Synchronized
    fun songs(): List<Song> = connection.createStatement().use { statement ->
        statement.executeQuery("SELECT uri, title, artist, album, duration, drive_type FROM song ORDER BY rowid").use {
            // generateSequence stops at the first null, which the lambda returns once next() is
            // false, so this yields every row in rowid order.
            generateSequence { if (it.next()) Song(it.getString(1), it.getString(2), it.getString(3), it.getString(4), it.getLong(5), it.getInt(6)) else null }.toList()
        }
    }
}

/** Playlists' SQLite file and table. */
object PlaylistDatabase {
    private lateinit var connection: Connection

    fun init(dir: File) {
        connection = openDatabase(
            dir, "playlist.db",
            "CREATE TABLE IF NOT EXISTS playlist_song (playlist TEXT, position INTEGER, uri TEXT)"
        )
    }
}
