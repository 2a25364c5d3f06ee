/*
 * Builds a Coil fetcher that turns a local file into a PNG of the icon the Windows shell shows for
 * it. The factory returns null for a URI whose scheme is neither absent nor file, or whose path is
 * null or not on disk, so Coil tries its other fetchers. Otherwise the fetcher renders the system
 * icon at the requested size when Coil runs it.
 */
package com.norvitix.puremusic.e.h

import coil3.ImageLoader
import coil3.Uri
import coil3.fetch.Fetcher
import coil3.request.Options
import coil3.size.pxOrElse
import com.norvitix.puremusic.b.a.bytesFetchResult
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO
import javax.swing.filechooser.FileSystemView

/** Windows: a local file's image as the shell shows it. */
class WindowsThumbnailFetcherFactory : Fetcher.Factory<Uri> {
    override fun create(data: Uri, options: Options, imageLoader: ImageLoader): Fetcher? {
        if (data.scheme != null && data.scheme != "file") return null
        val file = File(data.path ?: return null).takeIf { it.exists() } ?: return null
        // An undefined dimension falls back to 256, so an original-size request asks the shell for
        // a 256 by 256 icon.
        val width = options.size.width.pxOrElse { 256 }
        val height = options.size.height.pxOrElse { 256 }
        return Fetcher {
            val icon = FileSystemView.getFileSystemView().getSystemIcon(file, width, height)
            val image = BufferedImage(icon.iconWidth, icon.iconHeight, BufferedImage.TYPE_INT_ARGB)
            // The buffer takes the icon's own width and height rather than the requested ones, and
            // ARGB keeps transparency in the PNG.
            image.createGraphics().apply { icon.paintIcon(null, this, 0, 0) }.dispose()
            bytesFetchResult(ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray())
        }
    }
}
