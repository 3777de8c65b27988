/*
 * Request body that holds one nullable id string under the key id.
 */
package ru.brivavia.network.requests

class SetPhotolayerRequest (val id: String?)
