/*
 * Refreshes the reflector details text on every spinner selection by handing the host list,
 * spinner and text view to MultiActivity.describeSelectedHost; the selected index is not used here.
 */
package de.calnenia.ptt

import android.view.View
import android.widget.AdapterView
import android.widget.Spinner
import android.widget.TextView

class HostSelectListener(
    private val hosts: List<M17Host>,
    private val reflector: Spinner,
    private val details: TextView,
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, index: Int, id: Long) {
        MultiActivity.describeSelectedHost(hosts, reflector, details)
    }
    override fun onNothingSelected(parent: AdapterView<*>?) {}
}
