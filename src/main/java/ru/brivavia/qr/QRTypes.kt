package ru.brivavia.qr

/**
 * What a scanned text turned out to be. The first seven are links into the portal, opened through
 * the deeplinks screen; the rest are handled on the device.
 */
enum class QRTypes {
    FORM, POST, DUDE, GROUP, NOTE, FILES, MESSAGE, EMAIL, TEXT, PHONE, SITE
}
