/*
 * Contract for an operation mapping InputT to OutputT that may throw IO or URI errors.
 */
package ru.brivavia.base

import java.io.IOException
import java.net.URISyntaxException

interface UseCase<OutputT, InputT> {
    @Throws(IOException::class, URISyntaxException::class)
    fun execute(params: InputT): OutputT
}
