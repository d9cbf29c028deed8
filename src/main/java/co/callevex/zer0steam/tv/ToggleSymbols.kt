/*
 * Key action that switches between the letter and symbol layouts and then relabels every key from
 * the shared flags.
 */
package co.callevex.zer0steam.tv

import android.widget.Button
import java.util.ArrayList
import kotlin.jvm.internal.Ref

class ToggleSymbols(
    private val symbols: Ref.BooleanRef,
    private val shift: Ref.BooleanRef,
    private val keyBtns: ArrayList<ArrayList<Button>>,
    private val shiftBtn: Ref.ObjectRef<Button>,
    private val symBtn: Ref.ObjectRef<Button>,
    private val rowsSym: List<String>,
    private val rowsAbc: List<String>,
) : Function0<Unit> {
    override fun invoke() {
        symbols.element = !symbols.element
        // Shift is cleared on every switch, so neither layout opens with shift still set.
        shift.element = false
        relabelKeys(keyBtns, shiftBtn, symbols, shift, symBtn, rowsSym, rowsAbc)
    }
}
