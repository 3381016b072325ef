/*
 * Stores a Ledger in an SQLCipher database, with one encrypted file per scope and key, split into
 * a single metadata row, one row per record and an ordered pending queue. database opens or
 * switches the file, and password creates that file's secret on first use, wrapping it with an
 * Android Keystore key. load reads all three tables and remembers the result. save compares the
 * new ledger against that remembered copy, so it writes only what changed, inside one transaction.
 * The active preference is kept per scope, apart from the database files.
 */
package cyber.leger

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import net.zetetic.database.sqlcipher.SupportOpenHelperFactory

internal class EncryptedVault(context: Context, private val scope: String) : Vault, AutoCloseable {
    private val context = context.applicationContext
    private val preferences = this.context.getSharedPreferences("ledger-vault", Context.MODE_PRIVATE)
    /**
     * The preference key is the SHA-256 hex of scope, so each scope keeps its own active value in
     * the shared preferences file.
     */
    private val activeKey = "active-${digest(scope)}"

    /**
     * The SQLCipher native library must be loaded before any encrypted database is opened.
     */
    init { System.loadLibrary("sqlcipher") }

    var active: String?
        get() = preferences.getString(activeKey, null)
        set(value) {
            // commit writes synchronously and returns false on failure, which check turns into an
            // IllegalStateException.
            check(preferences.edit().putString(activeKey, value).commit())
        }
    /**
     * Name of the database file currently open; database compares against it to decide whether to
     * reopen.
     */
    private var openName: String? = null
    private var helper: SupportSQLiteOpenHelper? = null
    /**
     * Last ledger read or written for the open file, used by save as the baseline for its diff;
     * close clears it so it never carries over to another file.
     */
    private var persisted: Ledger? = null

    override fun load(key: String): Ledger = read(database(key)).also { persisted = it }

    private fun read(db: SupportSQLiteDatabase): Ledger {
        val metadata = db.query("SELECT payload FROM metadata WHERE id = 1").use {
            // The single metadata row holds every Ledger field except records and queue; an empty
            // table yields a default Ledger().
            if (it.moveToFirst()) wire.decodeFromString<Ledger>(it.getString(0)) else Ledger()
        }
        val records = db.query("SELECT payload FROM records").use { cursor ->
            buildMap {
                while (cursor.moveToNext()) {
                    val entry = wire.decodeFromString<Record>(cursor.getString(0))
                    // Records are keyed by their own key field, so two rows carrying the same key
                    // leave only the later one.
                    put(entry.key, entry)
                }
            }
        }
        // Ordering by id restores the queue order, because save writes each operation with its
        // list index as id.
        val queue = db.query("SELECT payload FROM pending ORDER BY id").use { cursor ->
            buildList {
                while (cursor.moveToNext()) add(wire.decodeFromString<Pending>(cursor.getString(0)))
            }
        }
        return metadata.copy(records = records, queue = queue)
    }

    override fun save(key: String, ledger: Ledger) {
        val db = database(key)
        // Without a remembered baseline, the stored state is read first, so the diff below still
        // compares against what is on disk.
        val current = persisted ?: read(db)
        db.beginTransaction()
        try {
            // Example: stored records a and b, and a new ledger holding a changed b and a new c.
            // Here a is deleted; below, b and c are upserted, while an unchanged record would not
            // be written.
            current.records.keys.forEach { id ->
                if (id !in ledger.records) {
                    db.delete("records", "id = ?", arrayOf(id))
                }
            }
            ledger.records.forEach { (id, record) ->
                if (current.records[id] != record) {
                    val row = ContentValues()
                    row.put("id", id)
                    row.put("payload", wire.encodeToString(record))
                    replace(db, "records", row)
                }
            }
            // The queue is rewritten as a whole when any entry differs: every row is deleted and
            // the list is reinserted from index 0.
            if (current.queue != ledger.queue) {
                db.delete("pending", null, null)
                ledger.queue.forEachIndexed { index, operation ->
                    val row = ContentValues()
                    row.put("id", index)
                    row.put("payload", wire.encodeToString(operation))
                    replace(db, "pending", row)
                }
            }
            val metadata = ContentValues()
            metadata.put("id", 1)
            // Records and queue are emptied here because they live in their own tables; read puts
            // them back.
            metadata.put("payload", wire.encodeToString(ledger.copy(records = emptyMap(), queue = emptyList())))
            replace(db, "metadata", metadata)
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        // Reached only after the transaction commits; if any step throws, endTransaction rolls
        // back and the baseline stays as it was.
        persisted = ledger
    }

    private fun replace(db: SupportSQLiteDatabase, table: String, row: ContentValues) {
        // Insert with CONFLICT_REPLACE acts as an upsert on the primary key; -1 signals failure
        // and makes check throw.
        check(db.insert(table, SQLiteDatabase.CONFLICT_REPLACE, row) != -1L)
    }

    override fun close() {
        helper?.close()
        helper = null
        openName = null
        persisted = null
    }

    private fun database(key: String): SupportSQLiteDatabase {
        // Each scope and key pair maps to its own file, named by the SHA-256 hex of both, so the
        // raw values never appear in the file name.
        val name = "ledger-${digest("$scope/$key")}.db"
        if (name != openName) {
            // Only one database is held at a time; switching keys closes the previous helper and
            // drops its baseline.
            close()
            val configuration = SupportSQLiteOpenHelper.Configuration.builder(context)
                .name(name)
                .callback(
                    object : SupportSQLiteOpenHelper.Callback(1) {
                        override fun onCreate(db: SupportSQLiteDatabase) {
                            // CHECK(id = 1) allows at most one metadata row.
                            db.execSQL("CREATE TABLE metadata(id INTEGER PRIMARY KEY CHECK(id = 1), payload TEXT NOT NULL)")
                            db.execSQL("CREATE TABLE records(id TEXT PRIMARY KEY NOT NULL, payload TEXT NOT NULL)")
                            db.execSQL("CREATE TABLE pending(id INTEGER PRIMARY KEY, payload TEXT NOT NULL)")
                        }

                        override fun onUpgrade(db: SupportSQLiteDatabase, oldVersion: Int, newVersion: Int) {
                            // The schema version is 1; any version change throws instead of
                            // migrating.
                            error("Unsupported cache schema")
                        }

                        override fun onCorruption(db: SupportSQLiteDatabase) {
                            // Throws rather than letting the default corruption handling act on
                            // the file.
                            error("Encrypted cache could not be opened")
                        }
                    },
                )
                .build()
            // The helper opens the file lazily; writableDatabase below creates it on first use,
            // after password has already stored the wrapped secret.
            helper = SupportOpenHelperFactory(password(name)).create(configuration)
            openName = name
        }
        return checkNotNull(helper).writableDatabase
    }

    // The database password is random and kept in preferences wrapped by a
    // Keystore AES-GCM key, stored as IV followed by ciphertext.
    private fun password(name: String): ByteArray {
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        // The wrapping key is created once under this alias and reused for every database file.
        val keyName = "leger.cache.wrapping.v1"
        val key =
            (store.getKey(keyName, null) as? SecretKey) ?: KeyGenerator
                .getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
                .apply {
                    init(
                        KeyGenParameterSpec.Builder(
                            keyName,
                            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
                        )
                            .setKeySize(256)
                            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                            .build(),
                    )
                }.generateKey()
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        val stored = preferences.getString(name, null)
        if (stored == null) {
            // Without a stored password the database file must not exist yet.
            check(!context.getDatabasePath(name).exists())
            // The password is 32 random bytes; with the 12-byte GCM IV and a 16-byte tag, the
            // stored value is 60 bytes, or 80 Base64 characters.
            return ByteArray(32).also(SecureRandom()::nextBytes).also { password ->
                cipher.init(Cipher.ENCRYPT_MODE, key)
                // The file name is authenticated data, so a wrapped password only decrypts under
                // the name it was stored for.
                cipher.updateAAD(name.encodeToByteArray())
                val wrapped = cipher.iv + cipher.doFinal(password)
                check(
                    preferences.edit()
                        .putString(name, Base64.encodeToString(wrapped, Base64.NO_WRAP))
                        .commit(),
                )
            }
        }
        val wrapped = Base64.decode(stored, Base64.NO_WRAP)
        // The first 12 bytes are the IV, and the rest is ciphertext followed by a 128-bit tag; a
        // changed value or name makes doFinal throw.
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, wrapped.copyOfRange(0, 12)))
        cipher.updateAAD(name.encodeToByteArray())
        return cipher.doFinal(wrapped, 12, wrapped.size - 12)
    }

    /**
     * Lowercase hex SHA-256, always 64 characters, with each byte formatted as two digits.
     */
    private fun digest(value: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(value.encodeToByteArray())
            .joinToString("") { "%02x".format(it) }
}
