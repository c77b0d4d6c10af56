/*
 * Reads the serialized VerificationResultReply from the intent, then sets a toolbar as the action
 * bar with a fixed title and the video's last path segment as subtitle. It hands the reply to
 * VerificationDetailsRecyclerViewAdapter in a vertical list. The up arrow only finishes the
 * activity.
 */
package io.prover.swypeid.gallery.check;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toolbar;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.prover.common.v1.transport.api2.verification.responce.VerificationResultReply;
import io.prover.swypeid.R;

/**
 * The lines of a verification result (extra "result") of the video that the data URI names.
 * Finishes at once without a result.
 */
public class VerificationDetailsActivity extends Activity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VerificationResultReply result = (VerificationResultReply) getIntent().getSerializableExtra("result");
        // Checked before setContentView, so a missing extra never builds the screen.
        if (result == null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_verification_details);
        // Must come first: the getActionBar calls below rely on it returning this toolbar.
        setActionBar((Toolbar) findViewById(R.id.toolbar));
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setTitle(R.string.verification_details);
        Uri video = getIntent().getData();
        // With no data URI there is no subtitle.
        getActionBar().setSubtitle(video == null ? null : video.getLastPathSegment());

        RecyclerView list = findViewById(R.id.detailsList);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(new VerificationDetailsRecyclerViewAdapter(result, this));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
