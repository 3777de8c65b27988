/*
 * Response with a string data field that starts out empty.
 */
package ru.brivavia.network.response

class ResumeResponse : BaseResponse() {
    var data: String = ""
}
