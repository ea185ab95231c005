/*
 * Downloads firmware binaries and firmware info lists over HTTP GET, and posts firmware update
 * logs as JSON, reducing every outcome to an ApiResult. Each public call builds its URL with
 * buildUrl, where the printer's display name becomes a URL-encoded "model" query parameter. The
 * call then goes through getBytes or post, which retry once when the result is
 * AuthenticationError. Those call doGet or doPost, which open a fresh HttpURLConnection with
 * 10-second timeouts and User-Agent and X-Functions-Key headers, then disconnect in a finally
 * block. No state is kept between calls.
 */
package com.starmicronics.stario10.internal.starprintersetting.starprintersettingfirmware

import android.util.Base64
import com.starmicronics.stario10.StarIO10UnknownException
import com.starmicronics.stario10.internal.StarIO10ErrorMessage
import com.starmicronics.stario10.internal.log.LogLevel
import com.starmicronics.stario10.internal.log.Logger
import com.starmicronics.stario10.internal.printerspec.KnownPrinterModel
import java.io.BufferedInputStream
import java.io.BufferedWriter
import java.io.ByteArrayOutputStream
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.serialization.json.Json

internal class FirmwareInfoApi {

    companion object {
        internal fun fetchFirmware(detailModel: KnownPrinterModel): Pair<ApiResult, ByteArray?> {
            val params: Map<String, String> = mapOf("model" to detailModel.getDisplayName())

            val (apiResult: ApiResult, bytes: ByteArray?) = getBytes(
                webApiUrl = buildUrl(webApiUrlBase = URL(FirmwareEndpoints.decode("")), params = params),
            )

            // doGet only reports Success together with a non-empty body, so firmware is non-null
            // exactly when the result is Success.
            val(result: ApiResult, firmware: ByteArray?) = when (apiResult) {
                ApiResult.Success -> Pair(apiResult, bytes)
                else -> Pair(apiResult, null)
            }

            return Pair(result, firmware)
        }

        internal fun fetchFirmwareInfoList(detailModel: KnownPrinterModel): Pair<ApiResult, List<FirmwareInfo>> {
            val params: Map<String, String> = mapOf("model" to detailModel.getDisplayName())

            val (apiResult: ApiResult, bytes: ByteArray?) = getBytes(
                webApiUrl = buildUrl(
                    webApiUrlBase = URL(String(Base64.decode("", Base64.DEFAULT))),
                    params = params,
                )
            )

            // A body that is not valid JSON is not turned into an ApiResult: it is logged at Info
            // level and rethrown as StarIO10UnknownException, so callers must handle that throw as
            // well as non-success results.
            val(result: ApiResult, firmwareInfoList: List<FirmwareInfo>) = when (apiResult) {
                ApiResult.Success -> if(bytes != null) {
                    try {
                        Pair(
                            apiResult,
                            Json.decodeFromString<JsonFirmwareInfoList>(String(bytes)).firmwareInfo,
                        )
                    } catch (e: Exception) {
                        val exception = StarIO10UnknownException(StarIO10ErrorMessage.unexpectedStateMessage())
                        Logger.createLogger(this@Companion).logLazy(LogLevel.Info) { Logger.formatError(exception) }
                        throw exception
                    }
                } else {
                    // Success with null bytes yields an empty list, the same as any non-success
                    // result.
                    Pair(apiResult, emptyList())
                }
                else -> Pair(apiResult, emptyList())
            }

            return Pair(result, firmwareInfoList)
        }

        /**
         * Sends the log as JSON from toJson with no query parameters, and returns only the status
         * mapping, with no response body.
         */
        internal fun postUpdateLog(info: FirmwareUpdateLog): ApiResult {
            return post(
                webApiUrl = buildUrl(webApiUrlBase = URL(FirmwareEndpoints.decode(""))),
                json = info.toJson(),
            )
        }

        /**
         * Appends "?" plus key=value pairs joined by "&", each key and value URL-encoded as UTF-8.
         * For example, {"model" to "A B"} adds "?model=A+B", because URLEncoder writes a space as
         * "+". An empty map leaves the base URL unchanged, and pairs keep the map's iteration
         * order.
         */
        private fun buildUrl(webApiUrlBase: URL, params: Map<String, String> = emptyMap()): URL = URL(
            webApiUrlBase.toString() + when (params.none()) {
                true -> ""
                else -> "?" + params.map {
                    "${URLEncoder.encode(it.key, "utf-8")}=${
                        URLEncoder.encode(it.value, "utf-8"
                        )}"
                }.joinToString("&")
            }
        )

        /**
         * The retry happens at most once, and its result is returned as is, even if it is again
         * AuthenticationError.
         */
        private fun getBytes(webApiUrl: URL): Pair<ApiResult, ByteArray?> {
            val (apiResult: ApiResult, bytes: ByteArray?) = doGet(
                webApiUrl = webApiUrl,
                functionsKeyEncoded = "",
            )

            // Retry once when the server rejects the request as unauthorized.
            return if (apiResult == ApiResult.AuthenticationError) {
                doGet(
                    webApiUrl = webApiUrl,
                    functionsKeyEncoded = "",
                )
            } else {
                Pair(apiResult, bytes)
            }
        }

        private fun doGet(webApiUrl: URL, functionsKeyEncoded: String): Pair<ApiResult, ByteArray?> {
            // Each call opens its own connection, and the finally block disconnects it on every
            // path, including exceptions.
            val connection = (webApiUrl.openConnection() as HttpURLConnection).apply {
                connectTimeout = 10_000
                readTimeout = 10_000
                requestMethod = "GET"
                setRequestProperty("User-Agent", userAgent())
                setRequestProperty(
                    "X-Functions-Key",
                    FirmwareEndpoints.decode(functionsKeyEncoded),
                )
            }

            return try {
                connection.connect()
                when (connection.responseCode) {
                    HttpURLConnection.HTTP_OK -> {
                        val stream = connection.inputStream
                        // Wraps the stream only when it is not already buffered.
                        val bufferedStream = if (stream is BufferedInputStream) stream
                        else BufferedInputStream(stream)
                        val byteArrayOutputStream = ByteArrayOutputStream()
                        val buffer = ByteArray(10240)
                        var bytesRead: Int
                        // Copies the body in 10240-byte chunks until read returns -1 at end of
                        // stream.
                        while (bufferedStream.read(buffer).also { bytesRead = it } != -1) {
                            byteArrayOutputStream.write(buffer, 0, bytesRead)
                        }
                        val bytes = byteArrayOutputStream.toByteArray()
                        bufferedStream.close()
                        byteArrayOutputStream.close()
                        // A 200 response with an empty body counts as CommunicationError, so
                        // Success always carries at least one byte.
                        when (bytes == null || bytes.none()) {
                            false -> Pair(ApiResult.Success, bytes)
                            true -> Pair(ApiResult.CommunicationError, null)
                        }
                    }
                    // Only 200, 400 and 401 get their own results. Every other status, including
                    // redirects and 5xx, becomes CommunicationError.
                    HttpURLConnection.HTTP_BAD_REQUEST -> {
                        Pair(ApiResult.RequestError, null)
                    }
                    HttpURLConnection.HTTP_UNAUTHORIZED -> {
                        Pair(ApiResult.AuthenticationError, null)
                    }
                    else -> {
                        Pair(ApiResult.CommunicationError, null)
                    }
                }
            } catch (e: Exception) {
                // Any exception, such as a connect or read timeout or an I/O failure, is logged at
                // Info level and reported as NetworkError instead of being thrown.
                Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(e) }
                Pair(ApiResult.NetworkError, null)
            } finally {
                connection.disconnect()
            }
        }

        /**
         * Resends the same JSON body once on AuthenticationError, and returns the second result
         * whatever it is.
         */
        private fun post(webApiUrl: URL, json: String): ApiResult {
            val apiResult = doPost(
                webApiUrl = webApiUrl,
                json = json,
                functionsKeyEncoded = "",
            )

            // Retry once when the server rejects the request as unauthorized.
            return when (apiResult == ApiResult.AuthenticationError) {
                false -> apiResult
                true -> doPost(
                    webApiUrl = webApiUrl,
                    json = json,
                    functionsKeyEncoded = "",
                )
            }
        }

        private fun doPost(webApiUrl: URL, json: String, functionsKeyEncoded: String): ApiResult {
            val connection = (webApiUrl.openConnection() as HttpURLConnection).apply {
                connectTimeout = 10_000
                readTimeout = 10_000
                requestMethod = "POST"
                setRequestProperty("User-Agent", userAgent())
                setRequestProperty(
                    "X-Functions-Key",
                    FirmwareEndpoints.decode(functionsKeyEncoded),
                )
                // The body is sent as JSON and written as UTF-8 below.
                setRequestProperty("Content-Type", "application/json")
            }

            return try {
                // Getting outputStream already opens the connection, so the later connect() call
                // has no further effect. Closing the writer flushes the buffered JSON before
                // responseCode is read.
                val writer = BufferedWriter(OutputStreamWriter(connection.outputStream, "UTF-8")).apply {
                    write(json)
                }

                writer.close()
                connection.connect()

                when (connection.responseCode) {
                    // Both 200 and 201 count as a successful post.
                    HttpURLConnection.HTTP_OK,
                    HttpURLConnection.HTTP_CREATED -> ApiResult.Success
                    HttpURLConnection.HTTP_BAD_REQUEST -> ApiResult.RequestError
                    HttpURLConnection.HTTP_UNAUTHORIZED -> ApiResult.AuthenticationError
                    else -> ApiResult.CommunicationError
                }
            } catch (e: Exception) {
                Logger.createLogger(this).logLazy(LogLevel.Info) { Logger.formatError(e) }
                ApiResult.NetworkError
            } finally {
                connection.disconnect()
            }
        }

        /**
         * Joins two decoded constants with a space and appends a version number directly to the
         * second one.
         */
        private fun userAgent() = "${FirmwareEndpoints.decode("")} ${FirmwareEndpoints.decode("")}1.13.0"
    }

    /**
     * Success means a usable response. NetworkError means an exception was thrown, RequestError
     * maps 400 and AuthenticationError maps 401. CommunicationError covers any other status, and
     * for GET also an empty 200 body.
     */
    internal enum class ApiResult {
        Success,
        NetworkError,
        CommunicationError,
        RequestError,
        AuthenticationError,
    }
}
