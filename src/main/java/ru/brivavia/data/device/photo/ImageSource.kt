/*
 * Names the two places a photo can come from: camera or gallery.
 */
package ru.brivavia.data.device.photo

enum class ImageSource {
  CAMERA,
  GALLERY
}
