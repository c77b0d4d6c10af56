/*
 * Shares a VideoFile through the system chooser, either as a raw mp4 or as a zip. For an already
 * zipped file, share goes straight to doShare as a zip. For any other file it first shows a
 * warning dialog with the file size: OK shares it raw, and the neutral button shares it zipped.
 * doShare takes the URI from VideoFile.getUri and the subject from ZipableFileProvider, and builds
 * the message text with createDescription from the record that VideoFileDataKeeper holds for the
 * file.
 */
package io.prover.swypeid.gallery

import android.app.Activity
import android.content.Intent
import androidx.appcompat.app.AlertDialog
import io.prover.swypeid.R
import io.prover.swypeid.model.VideoFileDataKeeper
import io.prover.swypeid.provider.ZipableFileProvider
import org.threeten.bp.Instant
import org.threeten.bp.ZoneId
import org.threeten.bp.format.DateTimeFormatter
import org.threeten.bp.format.FormatStyle

class VideoSharer(private val activity: Activity) {

    val fileDataKeeper = VideoFileDataKeeper(activity)

    fun share(videoFile: VideoFile) {
        if (videoFile.isZipped) {
            // just share already zipped file
            doShare(videoFile, true)
        } else {
            val zipText = activity.resources.getString(R.string.videoRecodeWarning, videoFile.file.length())
            AlertDialog.Builder(activity, R.style.AppTheme_AlertDialog)
                .setTitle(R.string.warning)
                .setMessage(zipText)
                .setPositiveButton(android.R.string.ok) { dialog, which ->
                    doShare(videoFile, false)
                }
                .setNeutralButton(R.string.send_as_zip) { dialog, which ->
                    doShare(videoFile, true)
                }.show()
        }
    }

    private fun doShare(videoFile: VideoFile, zipIt: Boolean) {
        // The same zipIt flag picks the URI, the export name and the MIME type below, so all three
        // describe the same form of the file.
        val uri = videoFile.getUri(activity, zipIt)
        val subject = ZipableFileProvider.getExportFileName(videoFile.file, zipIt)
        val shareIntent = Intent().apply {
            action = Intent.ACTION_SEND
            if (zipIt) {
                type = "application/zip"
            } else {
                type = "video/mp4"
            }
            putExtra(Intent.EXTRA_SUBJECT, subject)
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_TEXT, createDescription(videoFile))
            // The receiving app is granted read access to the EXTRA_STREAM URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        val chooser = Intent.createChooser(shareIntent, activity.getString(R.string.share_prover_video))
        activity.startActivity(chooser)
    }

    private fun createDescription(videoFile: VideoFile): String {
        val fileData = fileDataKeeper.findFileSync(videoFile)
        // Using != true covers both a missing record and a false flag, and both get the generic
        // text.
        if (fileData?.hashSent != true) {
            return activity.getString(R.string.prover_video)
        }
        // A zero timestamp is treated as absent and gets the verify text, which has no date.
        if (fileData.videoFinishedTimestamp == 0L) {
            return activity.getString(R.string.proverVideo_verify_at)
        }
        // The epoch milliseconds are shown in the device's time zone with a long localized date
        // and time style.
        val date = Instant.ofEpochMilli(fileData.videoFinishedTimestamp)
            .atZone(ZoneId.systemDefault())
            .format(
                DateTimeFormatter.ofLocalizedDateTime(
                    FormatStyle.LONG,
                    FormatStyle.LONG
                )
            )
        return activity.resources.getString(R.string.proverVideoShareMsg, date)
    }
}
