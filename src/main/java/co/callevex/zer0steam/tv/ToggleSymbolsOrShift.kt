/*
 * Key action that leaves symbol mode if it is on and otherwise flips shift, then relabels the keys
 * through relabelKeys.
 */
package co.callevex.zer0steam.tv

import android.widget.Button
import java.util.ArrayList
import kotlin.jvm.internal.Ref

class ToggleSymbolsOrShift(
    private val symbols: Ref.BooleanRef,
    private val shift: Ref.BooleanRef,
    private val keyBtns: ArrayList<ArrayList<Button>>,
    private val shiftBtn: Ref.ObjectRef<Button>,
    private val symBtn: Ref.ObjectRef<Button>,
    private val rowsSym: List<String>,
    private val rowsAbc: List<String>,
) : Function0<Unit> {
    override fun invoke() {
        // Example: symbols on and shift off gives symbols off and shift still off; symbols off and
        // shift off gives shift on.
        if (symbols.element) symbols.element = false else shift.element = !shift.element
        relabelKeys(keyBtns, shiftBtn, symbols, shift, symBtn, rowsSym, rowsAbc)
    }
}
