package co.callevex.zer0steam.tv

import android.widget.Button
import android.widget.EditText
import java.util.ArrayList
import java.util.HashMap
import kotlin.jvm.internal.Ref

/**
 * Action bound to the key at row, col. On each press it looks up that key's character for the
 * current layout and shift state, then inserts it at the active field's stored cursor.
 */
class KeyPress(
    private val row: Int,
    private val col: Int,
    private val shift: Ref.BooleanRef,
    private val symbols: Ref.BooleanRef,
    private val rowsSym: List<String>,
    private val rowsAbc: List<String>,
    private val current: Ref.ObjectRef<EditText>,
    private val curPos: HashMap<EditText, Int>,
    private val keyBtns: ArrayList<ArrayList<Button>>,
    private val shiftBtn: Ref.ObjectRef<Button>,
    private val symBtn: Ref.ObjectRef<Button>,
) : Function0<Unit> {
    override fun invoke() {
        val ch = keyLabelAt(symbols, rowsSym, rowsAbc, shift, row, col)
        // A null label means this key yields no character here, so nothing is inserted and shift
        // stays as it was.
        if (ch != null) {
            insertAtCursor(current, curPos, ch.toString())
            // one-shot shift after a letter
            if (shift.element && !symbols.element) {
                // After shift is cleared, the keys must be refreshed so their labels show the
                // unshifted layout again.
                shift.element = false
                relabelKeys(keyBtns, shiftBtn, symbols, shift, symBtn, rowsSym, rowsAbc)
            }
        }
    }
}
