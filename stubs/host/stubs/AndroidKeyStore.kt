/*
 * Stand-in for the Android Keystore, which Robolectric lacks: a java.security.Provider named
 * "AndroidKeyStore" whose KeyStore keeps secret keys by alias in memory and whose AES KeyGenerator,
 * given a KeyGenParameterSpec, stores a random key of the spec's size under the spec's alias. The
 * host (tests and the start) registers it; the app's code runs unchanged against it.
 */
package stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class AndroidKeyStore : Provider("AndroidKeyStore", "1.0", "Keystore stand-in") {
    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyGenerator.AES", Generator::class.java.name)
    }

    class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            keys[alias] = key as SecretKey
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineAliases() = Collections.enumeration(keys.keys.toList())
        override fun engineContainsAlias(alias: String) = alias in keys
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String) = alias in keys
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    }

    class Generator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException("needs a KeyGenParameterSpec")
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) { spec = params as KeyGenParameterSpec }
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("needs a KeyGenParameterSpec")
        override fun engineGenerateKey(): SecretKey {
            val params = checkNotNull(spec)
            // Only keySize and keystoreAlias are read from the spec; purposes, block modes and
            // user-authentication settings are ignored. The key bytes are readable through
            // getEncoded, whereas Android Keystore keys return null there.
            val key = SecretKeySpec(ByteArray(params.keySize / 8).also(SecureRandom()::nextBytes), "AES")
            keys[params.keystoreAlias] = key
            return key
        }
    }

    companion object {
        /**
         * Keys live only in this process's memory and are shared by every Store, unlike the
         * Android Keystore, which keeps keys on the device across restarts.
         */
        private val keys = mutableMapOf<String, SecretKey>()

        /** Registers a fresh provider, replacing one that another sandbox left behind. */
        fun install() {
            java.security.Security.removeProvider("AndroidKeyStore")
            java.security.Security.addProvider(AndroidKeyStore())
        }
    }
}
