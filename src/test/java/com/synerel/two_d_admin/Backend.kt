package com.synerel.two_d_admin

import android.os.Looper
import java.io.File
import java.io.IOException
import java.net.Socket
import org.json.JSONArray
import org.robolectric.Shadows.shadowOf

/** Runs the backend stand-in (stubs/backend.py) for the tests, with a fresh store each start. */
object Backend {
    private val db = File("target/backend.db")
    private val pidFile = File("target/backend.pid")

    /** Restarts the stand-in on an empty store; [data] replaces stubs/data.json for this run. */
    fun start(data: String? = null) {
        if (pidFile.exists()) ProcessHandle.of(pidFile.readText().trim().toLong()).ifPresent { it.destroy(); it.onExit().join() }
        db.delete()
        val command = mutableListOf("python3", "stubs/backend.py", "--db", db.path)
        if (data != null) command += listOf("--data", File("target/backend-data.json").apply { writeText(data) }.path)
        val process = ProcessBuilder(command).inheritIO().start()
        pidFile.writeText(process.pid().toString())
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        repeat(100) {
            try { Socket("127.0.0.1", 443).close(); return } catch (e: IOException) { Thread.sleep(100) }
        }
        error("the backend stand-in did not start")
    }

    /** Runs [query] on the stand-in's store and returns its rows. */
    fun sql(query: String, vararg args: Any): JSONArray {
        val script = "import sqlite3,sys,json;c=sqlite3.connect(sys.argv[1]);print(json.dumps(c.execute(sys.argv[2],sys.argv[3:]).fetchall()));c.commit()"
        val process = ProcessBuilder(listOf("python3", "-c", script, db.path, query) + args.map { it.toString() }).start()
        val out = process.inputStream.bufferedReader().readText()
        check(process.waitFor() == 0) { process.errorStream.bufferedReader().readText() }
        return JSONArray(out)
    }

    /** Lets the app's worker threads and main looper run until [done] holds (10 s at most). */
    fun waitUntil(done: () -> Boolean) {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(50)
        }
        error("timed out")
    }
}
