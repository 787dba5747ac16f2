/*
 * Bridges Kotlin to the native libraries m17-fargan and multimode, which load in the object's init
 * the first time it is used. The external functions pass configuration, audio buffers and control
 * calls down, and the plain static methods wrap hashing, SRV lookup and WebSocket calls through
 * MultiTransport. Mode numbers are indexes into names.
 */
package de.calnenia.ptt

import java.security.MessageDigest
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

import org.json.JSONObject

object MultiNative {
  val exiting = AtomicBoolean(false)
  /**
   * A single-thread executor runs the tasks it is given one at a time, in the order they were
   * submitted.
   */
  val control: ExecutorService = Executors.newSingleThreadExecutor()
  @JvmStatic external fun nInit(folder: String); @JvmStatic external fun nConfigure(config: String)
  @JvmStatic external fun nSnapshot(): String
  /**
   * Parses the JSON text returned by native code; malformed text makes JSONObject throw
   * JSONException.
   */
  fun snapshot() = JSONObject(nSnapshot())
  // Converts the QTH to its radio form; the original text is passed on unchanged if nothing changed
  @JvmStatic fun configureStation(jsonConfig: String) {
    var configText = jsonConfig
    val config = JSONObject(jsonConfig)
    val qth = config.optString("qth", "")
    val radioQth = StationText.radioQth(qth, Language.german)
    // A changed QTH forces the config to be serialized again, which can reorder keys compared with
    // the input text.
    if (qth != radioQth) {
      config.put("qth", radioQth)
      configText = config.toString()
    }
    nConfigure(configText)
  }

  @JvmStatic external fun nCapture(pcm: ShortArray); @JvmStatic external fun nPlayback(pcm: ShortArray)
  @JvmStatic external fun nPtt(on: Boolean): Boolean
  @JvmStatic external fun nRequestStop(); @JvmStatic external fun nStopAll()
  @JvmStatic external fun nMute(on: Boolean)
  @JvmStatic external fun nGps(on: Boolean, lat: Double, lon: Double, accuracy: Double)
  @JvmStatic external fun nAudioReady(on: Boolean)
  @JvmStatic external fun nDirectory()
  @JvmStatic external fun nNxdnHosts(): String
  @JvmStatic external fun nP25Hosts(): String
  @JvmStatic external fun nResolveNxdn(tg: Int): String
  @JvmStatic external fun nMorse()
  @JvmStatic external fun nScan(on: Boolean)
  @JvmStatic external fun nSelect(mode: Int)
  @JvmStatic external fun nToggle(mode: Int): Boolean
  @JvmStatic external fun nRetune(mode: Int)
  @JvmStatic external fun nSelfTest(): String
  @JvmStatic fun srv(domain: String) = MultiTransport.srv(domain)
  /**
   * Names starting with "Hmac" (e.g. "HmacSHA256") produce a keyed MAC; any other name (e.g.
   * "SHA-256") is a plain digest, and the key is then ignored.
   */
  @JvmStatic fun crypto(algorithm: String, key: ByteArray, data: ByteArray) = if (algorithm.startsWith("Hmac")) Mac.getInstance(algorithm).run { init(SecretKeySpec(key, algorithm)); doFinal(data) } else MessageDigest.getInstance(algorithm).digest(data)
  /**
   * Returns an integer connection id; the other ws functions take that id, and wsCancelMode works
   * on a mode number instead.
   */
  @JvmStatic fun wsOpen(host: String, port: Int, path: String, brew: Boolean, user: String, password: String, mode: Int): Int = MultiTransport.open(host, port, path, brew, user, password, mode)
  @JvmStatic fun wsStatus(id: Int): Int = MultiTransport.status(id)
  @JvmStatic fun wsHttp(id: Int): Int = MultiTransport.http(id)
  @JvmStatic fun wsSend(id: Int, data: ByteArray, binary: Boolean): Boolean = MultiTransport.send(id, data, binary)
  @JvmStatic fun wsPoll(id: Int): ByteArray? = MultiTransport.poll(id)
  @JvmStatic fun wsClose(id: Int) = MultiTransport.close(id)
  @JvmStatic fun wsCancelMode(mode: Int) = MultiTransport.cancel(mode)
  /**
   * Index order defines the mode numbers, so 3 is M17, which MultiFace relies on when it reads
   * modes[3].
   */
  val names = arrayOf("D-STAR", "DMR", "YSF", "M17", "NXDN", "ZELLO", "TETRA", "FM/SVX", "P25")
  /**
   * Runs once, when the object is first accessed and before any external function can be called.
   */
  init { System.loadLibrary("m17-fargan"); System.loadLibrary("multimode") }
}
