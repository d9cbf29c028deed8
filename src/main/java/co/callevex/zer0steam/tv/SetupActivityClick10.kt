/*
 * Forwards a click to handleClick10, passing along the four text fields, five check boxes, the
 * button and the activity that were captured when this listener was built.
 */
package co.callevex.zer0steam.tv

import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText

class SetupActivityClick10(
    val input0: EditText,
    val activity: SetupActivity,
    val check0: CheckBox,
    val input1: EditText,
    val check1: CheckBox,
    val input2: EditText,
    val check2: CheckBox,
    val check3: CheckBox,
    val check4: CheckBox,
    val input3: EditText,
    val button: Button,
) : View.OnClickListener {
    /**
     * The clicked view is passed last, after all the captured widgets.
     */
    override fun onClick(v: View) = handleClick10(
        input0,
        activity,
        check0,
        input1,
        check1,
        input2,
        check2,
        check3,
        check4,
        input3,
        button,
        v,
    )
}
