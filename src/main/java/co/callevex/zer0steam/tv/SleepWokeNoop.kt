/*
 * Another do-nothing no-argument callback, behaving the same as SleepKeepAwakeNoop.
 */
package co.callevex.zer0steam.tv

internal object SleepWokeNoop : () -> Unit {
    override fun invoke() {}
}
