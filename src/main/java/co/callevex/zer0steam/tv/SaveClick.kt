/*
 * Forwards a click to handleSave, passing along the four text fields, five check boxes, the
 * button and the activity that were captured when this listener was built.
 */
package co.callevex.zer0steam.tv

import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText

class SaveClick(
    val etHost: EditText,
    val activity: SetupActivity,
    val cbHttps: CheckBox,
    val etToken: EditText,
    val cbSelfSigned: CheckBox,
    val etCompany: EditText,
    val cbAutostart: CheckBox,
    val cbKeepAwake: CheckBox,
    val cbCleanUi: CheckBox,
    val etExtra: EditText,
    val button: Button,
) : View.OnClickListener {
    /**
     * The clicked view is passed last, after all the captured widgets.
     */
    override fun onClick(v: View) = handleSave(
        etHost,
        activity,
        cbHttps,
        etToken,
        cbSelfSigned,
        etCompany,
        cbAutostart,
        cbKeepAwake,
        cbCleanUi,
        etExtra,
        button,
        v,
    )
}
