/*
 * A no-argument callback that does nothing, usable wherever one is required.
 */
package co.callevex.zer0steam.tv

internal object SleepKeepAwakeNoop : () -> Unit {
    override fun invoke() {}
}
