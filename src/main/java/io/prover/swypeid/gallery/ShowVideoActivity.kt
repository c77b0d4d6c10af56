/*
 * Shows one video, taken from the launching intent's data URI, with its thumbnail, file size and a
 * title, and offers play, share and check actions. onCreate wraps the URI in a VideoFile, or
 * finishes at once when there is no URI. Every later handler reads that videoFile, so they all
 * depend on onCreate having passed the null check. Play hands the URI to an external viewer, share
 * delegates to VideoSharer, and the menu's check item opens UploadAndCheckActivity with the same
 * URI.
 */
package io.prover.swypeid.gallery

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import android.widget.Toolbar
import com.bumptech.glide.Glide
import io.prover.common.util.Throttle
import io.prover.common.util.ThrottleClick
import io.prover.swypeid.R
import io.prover.swypeid.gallery.check.UploadAndCheckActivity

class ShowVideoActivity : Activity() {

    /**
     * Assigned only when the intent carries data; after the early finish() it stays uninitialized,
     * and any read would throw.
     */
    private lateinit var videoFile: VideoFile

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_show_video)

        val myToolbar = findViewById<Toolbar>(R.id.toolbar)
        setActionBar(myToolbar)

        // Returning here skips both the lateinit assignment and all listener setup, so no handler
        // that needs videoFile is ever wired.
        if (intent?.data == null) {
            finish()
            return
        }

        videoFile = VideoFile(this, intent.data)
        actionBar?.let { actionBar ->
            actionBar.setHomeButtonEnabled(true)
            actionBar.setDisplayHomeAsUpEnabled(true)
            // Zipped files get a "(zip)" prefix, so a name of clip.mp4 shows as (zip)clip.mp4.
            if (videoFile.isZipped) {
                actionBar.title = "(zip)${videoFile.name}"
            } else {
                actionBar.title = videoFile.name
            }
        }

        val playButton = findViewById<View>(R.id.playButton)
        playButton.setOnClickListener(ThrottleClick(View.OnClickListener { onPlayClick(it) }))

        val shareButton = findViewById<View>(R.id.shareButton)
        shareButton.setOnClickListener(ThrottleClick(View.OnClickListener { onShareButtonClick(it) }))

        val imageView = findViewById<ImageView>(R.id.imageView)
        Glide.with(imageView).load(videoFile.uri).into(imageView)

        val videoSizeLabel = findViewById<TextView>(R.id.videoSizeLabel)
        // The file length in bytes is passed as the format argument of the file_size_db string.
        videoSizeLabel.text = resources.getString(R.string.file_size_db, videoFile.file.length())
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.check_video_file, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            R.id.checkFile -> {
                checkFile.run()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * The property is built at construction, before onCreate, but its lambda reads videoFile only
     * when run from the menu, after onCreate has assigned it.
     */
    private val checkFile = Throttle {
        val intent = Intent(this, UploadAndCheckActivity::class.java).apply {
            data = videoFile.uri
        }
        startActivity(intent)
    }

    private fun onPlayClick(v: View) {
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(videoFile.uri, "video/mp4")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Log.e("proverSwypeId", "openVideo: ", e)
            Toast.makeText(this, R.string.cant_open_video, Toast.LENGTH_SHORT).show()
        }
    }

    private fun onShareButtonClick(v: View) {
        VideoSharer(this).share(videoFile)
    }
}
