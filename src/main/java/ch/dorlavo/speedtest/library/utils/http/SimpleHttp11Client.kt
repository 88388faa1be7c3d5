/*
 * Sends one HTTP/1.1 request over a raw socket and parses the plain-text reply. RequestBuilder
 * fills a mutable Request. call opens a plain or SSL socket from that request's factories, writes
 * the request line, headers and optional body, then reads lines until the peer ends the stream.
 * The joined text becomes a Response, whose init splits it into status line, headers and body.
 * Reading stops only at end of stream, so the default Connection: close header is what lets call
 * finish, and onDone receives the Response before call returns it.
 */
package ch.dorlavo.speedtest.library.utils.http

import ch.dorlavo.speedtest.library.utils.SpeedtestLoggerFactory

import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.io.PrintWriter
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketException
import java.net.URI
import java.net.UnknownHostException

import javax.net.SocketFactory
import javax.net.ssl.SSLParameters
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

/**
 * Simple Client using Sockets instead of Strongly typed HTTP Libraries to make calls to Endpoints
 */
class SimpleHttp11Client {

    private val logger by lazy { SpeedtestLoggerFactory.getLogger(SimpleHttp11Client::class.java.name) }

    /**
     * @param request the configured request
     * @return the [Response] of this request
     * @throws SocketException [Exception] when something failed. You need to handle this exception!
     */
    @Throws(IOException::class)
    fun call(request: Request): Response {
        // A Request made directly rather than through build() can still have a null address, so
        // this check runs before any socket exists.
        request.address ?: throw SocketException("Couldn't execute the given request: No Address was given!")

        // sslSocketFactory is the JVM default SSLSocketFactory unless useSSLSocketFactory replaced
        // it; secure is the only switch between the two factories.
        val factory = if(request.secure){
            request.sslSocketFactory
        } else{
            request.socketFactory
        }

        // createSocket() returns an unconnected socket, so the timeout, linger, no-delay and SSL
        // options below are applied before connect.
        val socket = factory.createSocket() ?: throw SocketException("Couldn't create a new socket!")

        // soTimeout takes milliseconds, so the default 3 seconds becomes 3000 ms per blocking
        // read. A read that times out throws, and the catch below closes the socket and rethrows.
        // connect uses no timeout of its own.
        socket.soTimeout = request.soTimeoutSeconds * 1000

        // SO_LINGER is given in seconds
        request.soLingerSeconds?.let {
            socket.setSoLinger(true, it)
        }

        request.tcpNoDelay?.let {
            socket.tcpNoDelay = it
        }

        request.sslParameters?.let {
            if(socket is SSLSocket){
                socket.sslParameters = it
            }
        }

        // Without caller parameters, the socket's current parameters get endpoint identification
        // "HTTPS", so the TLS handshake also checks the server name against the certificate.
        // Caller parameters are used exactly as given.
        if(request.sslParameters == null && socket is SSLSocket){
            socket.sslParameters = socket.sslParameters.apply { endpointIdentificationAlgorithm = "HTTPS" }
        }

        var rawResponse: String? = null

        try {
        socket.connect(request.address)

        // When doStartSSLHandshake is false, an SSLSocket still handshakes on its first write.
        // Starting it here makes handshake errors surface before any request text is built.
        if(request.doStartSSLHandshake && socket is SSLSocket){
            socket.startHandshake()
        }

        // Example: path "status" with queryParameters {a=1, b=2} yields "/status?a=1&b=2". Keys
        // and values are inserted without URL encoding.
        val requestPath = if(request.path.startsWith("/")) request.path else "/${request.path}"
        val queryParameterString = request.queryParameters.map {
            "${it.key}=${it.value}"
        }.joinToString(separator = "&")
        val questionMark = if(request.queryParameters.isEmpty()) "" else "?"

        // For addresses from connectToURI, hostString is the URI's host name, so the Host header
        // carries the name, not the resolved IP.
        val requestHost = request.address!!.hostString
        val service = request.address!!.port

        // UTF-8, as the Content-Length counts the body's UTF-8 bytes.
        val writer = PrintWriter(socket.getOutputStream().writer(Charsets.UTF_8))
        val reader = BufferedReader(InputStreamReader(socket.getInputStream(), Charsets.UTF_8))

        var requestString = "${request.method.name} $requestPath$questionMark$queryParameterString HTTP/1.1\r\n"

        // containsKey matches the key exactly as written, so only a header spelled "Host" replaces
        // this default.
        if(!request.headers.containsKey("Host")) {
            requestString += "Host: $requestHost:$service\r\n"
        }

        // The read loop below ends only when the server closes the stream, which this header asks
        // it to do after one reply.
        if(!request.headers.containsKey("Connection")) {
            requestString += "Connection: close\r\n"
        }

        request.headers.forEach { (k, v) ->
            requestString += "$k: $v\r\n"
        }

        // toByteArray() encodes as UTF-8, matching the writer, so a body "é" gives Content-Length:
        // 2.
        request.body?.let {
            requestString += "Content-Length: ${it.toByteArray().size}\r\n"
        }

        logger.debug("Executing Request:\n$requestString")

        // The request string already ends its last header with CRLF; one more CRLF ends the header
        // block before the body.
        writer.print(requestString + "\r\n")
        request.body?.let {
            writer.print(it)
        }
        writer.flush()

        // readLine strips the CR/LF, and each line is appended after a '\n', so rawResponse starts
        // with a newline. rawResponse stays null if the server sends nothing before closing.
        while(true) {
            val line = reader.readLine()
            if(line == null){
                break
            }
            with(StringBuilder()) {
                this.append(rawResponse ?: "")
                this.append('\n')
                this.append(line)
                rawResponse = this.toString()
            }
        }
        } catch (ex: Exception) {
            // On any failure the socket is closed, with close errors ignored, and the original
            // exception is rethrown; onDone is not called on this path.
            runCatching { socket.close() }
            throw ex
        }
        try {
            socket.close()
        } catch (ex: Exception) {
            // After a full read, a failing close is reported in failure instead of being thrown,
            // and onDone still receives the response.
            val response = Response(rawResult = rawResponse, failure = ex)
            request.onDone.accept(response)
            return response
        }

        val response = Response(rawResult = rawResponse, failure = null)

        request.onDone.accept(response)

        return response
    }

    enum class Method{
        GET,
        HEAD,
        POST,
        PUT,
        DELETE,
        CONNECT,
        OPTIONS,
        TRACE,
        PATCH
    }

    /**
     * Being a fun interface, OnDone can be passed as a lambda such as OnDone { r ->
     * println(r.resultCode) }.
     */
    fun interface OnDone{
        fun accept(response: Response)
    }

    /**
     * All setters mutate one Request instance, and build() returns that same instance, so builder
     * calls made after build() also change a request that was already built.
     */
    class RequestBuilder{
        private val request = Request()

        /**
         * Pairs are merged into the existing headers; an equal key overwrites its earlier value.
         * setHeaders clears the map first.
         */
        fun addHeaders(vararg headers: Pair<String, String>): RequestBuilder{
            request.headers.putAll(mapOf(*headers))
            return this
        }

        fun addQueryParameters(vararg queryParameters: Pair<String, String>): RequestBuilder{
            request.queryParameters.putAll(mapOf(*queryParameters))
            return this
        }

        @Throws(SocketException::class)
        fun build(): Request{
            // Only the address is required; every other field keeps its Request default.
            request.address ?: throw SocketException("Address not set. Can't build a valid Request!")
            return request
        }

        fun connectToInetAddressAndPort(address: InetAddress, port: Int): RequestBuilder{
            request.address = InetSocketAddress(address, port)
            return this
        }

        fun connectToInetSocketAddress(address: InetSocketAddress): RequestBuilder{
            request.address = address
            return this
        }

        @Throws(UnknownHostException::class)
        fun connectToURI(uri: URI): RequestBuilder{
            // A URI without a port (URI.port is -1) uses its scheme's default, 443 or 80.
            return this
                .connectToInetAddressAndPort(
                    address = InetAddress.getByName(uri.host),
                    port = if (uri.port != -1) uri.port else if (uri.scheme?.contains("https") == true) 443 else 80
                )
                .apply {
                    // An empty URI path is accepted because call prefixes "/". The URI query goes
                    // into queryParameters as written, still encoded.
                    request.path = uri.path
                    // Example: rawQuery "a=1&b" stores a="1" and b="". Parameters added before
                    // this call stay unless they use the same key.
                    uri.rawQuery?.split("&")?.forEach {
                        request.queryParameters[it.substringBefore("=")] = it.substringAfter("=", "")
                    }
                    // Any scheme containing "https" turns on TLS. A null scheme leaves secure
                    // false.
                    request.secure = uri.scheme?.contains("https") ?: false
                }
        }

        @Throws(UnknownHostException::class)
        fun connectToURIString(uri: String): RequestBuilder{
            // URI.create throws IllegalArgumentException on invalid syntax, and host lookup can
            // throw UnknownHostException.
            return connectToURI(URI.create(uri))
        }

        /**
         * Calling it with no argument installs a no-op, replacing any earlier callback.
         */
        fun onDone(onDone: OnDone = OnDone {}): RequestBuilder{
            request.onDone = onDone
            return this
        }

        fun setHeaders(vararg headers: Pair<String, String>): RequestBuilder{
            request.headers.clear()
            request.headers.putAll(mapOf(*headers))
            return this
        }

        fun setQueryParameters(vararg queryParameters: Pair<String, String>): RequestBuilder{
            request.queryParameters.clear()
            request.queryParameters.putAll(mapOf(*queryParameters))
            return this
        }

        fun useSSLSocketFactory(sslSocketFactory: SSLSocketFactory): RequestBuilder{
            request.sslSocketFactory = sslSocketFactory
            return this
        }

        fun useSecureConnection(secure: Boolean = true): RequestBuilder{
            request.secure = secure
            return this
        }

        fun useSocketFactory(socketFactory: SocketFactory): RequestBuilder{
            request.socketFactory = socketFactory
            return this
        }

        fun usingMethod(method: Method = Method.GET): RequestBuilder{
            request.method = method
            return this
        }

        fun withBody(body: String? = null): RequestBuilder{
            request.body = body
            return this
        }

        /**
         * doStartSSLHandshake already defaults to false in Request, so this only undoes an earlier
         * withStartSSLHandshake.
         */
        fun withDontStartSSLHandshake(): RequestBuilder{
            request.doStartSSLHandshake = false
            return this
        }

        fun withPath(path: String = "/"): RequestBuilder{
            request.path = path
            return this
        }

        fun withSSLParameters(sslParameters: SSLParameters): RequestBuilder{
            request.sslParameters = sslParameters
            return this
        }

        fun withSoLingerSeconds(soLingerSeconds: Int? = null): RequestBuilder{
            request.soLingerSeconds = soLingerSeconds
            return this
        }

        fun withSoTimeoutSeconds(soTimeoutSeconds: Int = 3): RequestBuilder{
            request.soTimeoutSeconds = soTimeoutSeconds
            return this
        }

        fun withStartSSLHandshake(): RequestBuilder{
            request.doStartSSLHandshake = true
            return this
        }

        fun withTcpNoDelay(tcpNoDelay: Boolean? = null): RequestBuilder{
            request.tcpNoDelay = tcpNoDelay
            return this
        }
    }

    /**
     * The fields are internal and mutable, so the builder changes them in place. Data-class
     * equality compares every field, including factories and callback.
     */
    data class Request(
        internal var address: InetSocketAddress? = null,
        internal var method: Method = Method.GET,
        internal var path: String = "/",
        internal var secure: Boolean = false,
        internal var headers: MutableMap<String, String> = mutableMapOf(),
        internal var queryParameters: MutableMap<String, String> = mutableMapOf(),
        internal var body: String? = null,
        internal var onDone: OnDone = OnDone { },
        internal var soTimeoutSeconds: Int = 3,
        internal var soLingerSeconds: Int? = null,
        internal var tcpNoDelay: Boolean? = null,
        internal var socketFactory: SocketFactory = SocketFactory.getDefault(),
        internal var sslSocketFactory: SSLSocketFactory = SSLSocketFactory.getDefault() as SSLSocketFactory,
        internal var sslParameters: SSLParameters? = null,
        internal var doStartSSLHandshake: Boolean = false
    )

    /**
     * The raw text is parsed once in init. failure holds the exception from closing the socket and
     * is null otherwise.
     */
    class Response(
        val rawResult: String? = null,
        val failure: Throwable? = null
    ){
        // Read-only views of the private fields that parseRawResponse fills during construction.
        val body: String? get() = theBody
        val protocol: String? get() = theProtocol
        val resultCode: Int? get() = theResultCode
        val resultMessage: String? get() = theResultMessage
        val headers: Map<String, String> get() = theHeaders

        private var theBody: String? = null
        private var theProtocol: String? = null
        private var theResultCode: Int? = null
        private var theResultMessage: String? = null
        private val theHeaders: MutableMap<String, String> = mutableMapOf()

        // Returns null when there is no body; returns defaut only when parsing fails. Uses
        // jacksonObjectMapper() when objectMapper is null.
        inline fun <reified T> getJsonResult(defaut: T? = null, objectMapper: ObjectMapper? = null): T?{
            // The anonymous TypeReference keeps the full generic type, so T can be List<Foo>, not
            // just Foo. Without a given mapper, a new jacksonObjectMapper() is created on every
            // call.
            return this.body?.let { jsonString ->
                try{
                    (objectMapper ?: jacksonObjectMapper()).readValue(jsonString, object : TypeReference<T>() {})
                }catch (ex: Exception){
                    SpeedtestLoggerFactory.getLogger(SimpleHttp11Client::class.java.name).error("Couldn't parse ${T::class.java} from json:\n$jsonString", ex)
                    defaut
                }
            }
        }

        val isSuccessful: Boolean
            get(){
                // Example: 204 gives true, 301 gives false, and an unparsed status code gives
                // false.
                return resultCode?.let { 200 <= it && it < 300 }  ?: false
            }

        init {
            parseRawResponse()
        }

        private fun parseRawResponse(){
            rawResult ?: return

            var lines = rawResult.split("\n")
            if(lines.isEmpty()) return

            // skip leading empty lines
            while(lines.firstOrNull()?.length == 0){
                lines = lines.subList(1, lines.size)
            }

            // If no HTTP status line is found, protocol, code, message and body stay null and
            // headers stay empty.
            if(lines.firstOrNull()?.uppercase()?.startsWith("HTTP") != true) return

            // Protocol, code and the reason phrase (which may hold spaces or be missing).
            val statusLine = lines.first().split("\\s+".toRegex(), 3)

            // Example: "HTTP/1.1 404 Not Found" gives protocol "HTTP/1.1", code 404 and message
            // "Not Found". "HTTP/1.1 200" gives a null message.
            theProtocol = statusLine[0]
            theResultCode = statusLine.getOrNull(1)?.toIntOrNull()
            theResultMessage = statusLine.getOrNull(2)

            var isHeaderPart = true;

            // Only the first empty line ends the headers; later empty lines are kept as part of
            // the body.
            lines.subList(1, lines.size).forEach { line ->
                if(isHeaderPart && line.isEmpty()){
                    isHeaderPart = false
                    return@forEach
                }

                if(isHeaderPart){
                    // A header line without a colon is dropped. The name is the text before the
                    // first colon, and the value is the trimmed rest, so "Date: Mon, 10:00" stores
                    // "Mon, 10:00". A repeated header name keeps its last value.
                    line.forEachIndexed { i, c ->
                        if(c == ':'){
                            if(i > -1){
                                theHeaders[line.substringBefore(":")] = line.substringAfter(":").trim()
                            }
                            return@forEachIndexed
                        }
                    }
                }else{
                    // Body lines are rejoined with '\n'. The CRs were removed by readLine, so the
                    // body never contains CRLF.
                    with(StringBuilder()){
                        this.append(theBody ?: "")
                        this.append('\n')
                        this.append(line)
                        theBody = this.toString()
                    }
                }
            }

            // trim removes the leading '\n' added by the join. theBody stays null when nothing
            // follows the blank line, but becomes "" when only empty lines follow it.
            theBody = theBody?.trim()
        }
    }
}
