// Stands in for cloud recognition of quick-entry payment screenshots: OCR through Debian's
// tesseract command, then the amount and direction read from the recognised text.
package stubs

import java.io.File
import java.nio.file.Files
import java.util.Base64
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.JsonObject

object Recognition {
    private const val NUMBER = """(\d{1,3}(?:,\d{3})+|\d{1,9})(?:\.(\d{1,2}))?(?![\d.,:/-])"""

    // Tried in order: a currency mark, a payment word earlier on the line, then the Y that OCR makes of ¥.
    private val amounts = listOf("[¥￥]", "(?:支付|付款|金额|实付|收款)\\D*?", "Y").map { Regex(it + NUMBER) }
    private val income = Regex("收款(?!方)|收入|到账|退款")

    private val available by lazy {
        runCatching {
            ProcessBuilder("tesseract", "--version").redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
                .run { (waitFor(10, TimeUnit.SECONDS) && exitValue() == 0).also { destroy() } }
        }.getOrDefault(false)
    }

    fun install() = with(Hub) {
        route("GET", "/v1/quick-entry/capabilities") {
            caller()
            ok(jsonOf("cloudRecognitionConfigured" to available))
        }
        // Runs outside the shared lock so a slow OCR holds up no other call.
        route("POST", "/v1/quick-entry/recognize", locked = false) {
            synchronized(lock) { caller() }
            val image = runCatching { Base64.getMimeDecoder().decode(need("image")) }.getOrNull()
                ?.takeIf { it.size > 2 && it[0] == 0xFF.toByte() && it[1] == 0xD8.toByte() } ?: throw badRequest()
            if (!available) throw StubFail(503, "RECOGNITION_UNAVAILABLE")
            ok(jsonOf("payment" to read(ocr(image))))
        }
    }

    private fun ocr(image: ByteArray): String {
        val dir = Files.createTempDirectory("recognize").toFile()
        try {
            val input = File(dir, "image.jpg").apply { writeBytes(image) }
            val output = File(dir, "text.txt")
            val process = ProcessBuilder("tesseract", input.path, "stdout", "-l", "chi_sim+eng")
                .redirectOutput(output).redirectError(ProcessBuilder.Redirect.DISCARD).start()
            if (!process.waitFor(20, TimeUnit.SECONDS)) {
                process.destroyForcibly()
                throw StubFail(504, "RECOGNITION_TIMEOUT")
            }
            if (process.exitValue() != 0) throw badRequest()
            return output.readText()
        } finally {
            dir.deleteRecursively()
        }
    }

    /** The payment in OCR text, or null when no positive amount is found; whitespace is dropped first. */
    fun read(text: String): JsonObject? {
        val lines = text.lines().map { line -> line.filterNot(Char::isWhitespace) }
        val minor = amounts.firstNotNullOfOrNull { pattern ->
            lines.firstNotNullOfOrNull { line ->
                pattern.findAll(line).map { it.groupValues[1].replace(",", "").toLong() * 100 + it.groupValues[2].padEnd(2, '0').toLong() }
                    .firstOrNull { it > 0 }
            }
        } ?: return null
        return jsonOf("amountMinor" to minor, "direction" to if (lines.any(income::containsMatchIn)) "income" else "expense")
    }
}
