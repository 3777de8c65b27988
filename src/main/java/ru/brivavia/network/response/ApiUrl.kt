/*
 * Response whose payload is a single string held in data.
 */
package ru.brivavia.network.response

class ApiUrl : BaseResponse() {
    lateinit var data: String
}
