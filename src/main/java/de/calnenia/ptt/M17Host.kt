/*
 * Immutable reflector entry with name, host and port, built by M17Directory.parse.
 */
package de.calnenia.ptt

data class M17Host(val name:String, val host:String, val port:Int)
