/*
 * Another do-nothing no-argument callback, behaving the same as SleepTesterUnitNoopOne.
 */
package co.callevex.zer0steam.tv

internal object SleepTesterUnitNoopTwo : () -> Unit {
    override fun invoke() {}
}
