package com.rensario.shengyu

import java.io.File
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL

/** Starts stubs/server.py once per test run (if it isn't already listening) and drives its switches. */
object Stub {
    private fun listening() = runCatching { Socket().use { it.connect(InetSocketAddress("127.0.0.1", 443), 500) } }.isSuccess

    fun start() {
        if (listening()) return
        val process = ProcessBuilder("python3", "stubs/server.py", "target/stub", "443")
            .directory(File(System.getProperty("user.dir"))).redirectErrorStream(true).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val line = process.inputStream.bufferedReader().readLine()
        check(line == "ready") { "stub server did not start: $line" }
    }

    /** Makes [host] answer 503 (or serve again). */
    fun fail(host: String, on: Boolean) {
        URL("https://music.163.com/__stub/fail?host=$host&on=${if (on) 1 else 0}").readText()
    }
}
