/*
 * Holds only a chain id; chainId carries no SerializedName annotation.
 */
package ru.brivavia.network.requests.chat

class UploadChainAvatarBody(
    val chainId : Long
)
