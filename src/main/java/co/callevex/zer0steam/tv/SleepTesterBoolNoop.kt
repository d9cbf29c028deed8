/*
 * Accepts the sleeping flag and ignores it, for callers that require a callback.
 */
package co.callevex.zer0steam.tv

/** No-op callback for the sleep tester. */
internal object SleepTesterBoolNoop : (Boolean) -> Unit {
    override fun invoke(sleeping: Boolean) {}
}
