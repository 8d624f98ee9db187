package kotlinx.coroutines.selects

/**
 * Repeatedly invokes [select] expression body until it receives `false`.
 * Example of usage:
 * ```
 * whileSelect {
 *     channel1.onReceive {
 *         // ...
 *         true // continue while loop
 *     }
 *     channel2.onReceive {
 *         // ...
 *         false // break from while loop
 *     }
 * }
 * ```
 *
 * @param builder a block of code that is invoked to setup a single select operation.
 */
public suspend inline fun whileSelect(crossinline builder: SelectBuilder<Boolean>.() -> Unit) {
    // The do-while runs select at least once, and builder is called again on each pass, so all
    // clauses are registered anew every iteration.
    do  {
        val result = select(builder)
    } while (result)
}
