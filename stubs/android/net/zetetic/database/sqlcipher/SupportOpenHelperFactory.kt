/*
 * Stand-in for SQLCipher for Android's SupportOpenHelperFactory, whose native library runs only
 * on Android: it takes the password as the real one does and hands each database on to
 * androidx.sqlite's framework helper, so the files it opens are not encrypted.
 */
package net.zetetic.database.sqlcipher

import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory

class SupportOpenHelperFactory(@Suppress("unused") private val password: ByteArray) : SupportSQLiteOpenHelper.Factory {
    override fun create(configuration: SupportSQLiteOpenHelper.Configuration): SupportSQLiteOpenHelper =
        FrameworkSQLiteOpenHelperFactory().create(configuration)
}
