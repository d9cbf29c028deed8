/*
 * Accepts the dim flag and ignores it, for callers that require a callback.
 */
package co.callevex.zer0steam.tv

/** No-op callback for the sleep tester. */
internal object SleepDimNoop : (Boolean) -> Unit {
    override fun invoke(dim: Boolean) {}
}
