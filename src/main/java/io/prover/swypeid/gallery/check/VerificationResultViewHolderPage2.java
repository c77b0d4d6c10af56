/*
 * Fills the second verification page with the time window in which the video was recorded and with
 * the clapperboard message. The reply's recorded-after instant is shown as the start and its
 * recorded-before instant as the end. A null instant hides its value and label, and missing
 * clapperboard info hides the message pair. Times are formatted in the device zone as a LONG date,
 * a SHORT time and the zone offset, and the end is rounded up to a whole minute.
 */
package io.prover.swypeid.gallery.check;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.prover.common.v1.transport.api2.verification.responce.VerificationResultReply;
import io.prover.common.view.TypedViewHolder;
import io.prover.swypeid.R;

import org.threeten.bp.Instant;
import org.threeten.bp.ZoneId;
import org.threeten.bp.ZonedDateTime;
import org.threeten.bp.chrono.IsoChronology;
import org.threeten.bp.format.DateTimeFormatter;
import org.threeten.bp.format.DateTimeFormatterBuilder;
import org.threeten.bp.format.FormatStyle;
import org.threeten.bp.temporal.ChronoField;
import org.threeten.bp.temporal.ChronoUnit;

class VerificationResultViewHolderPage2 extends TypedViewHolder {
    // Application logic details
    private VerificationResultReply result;

    // View classes
    private final ViewGroup root;
    private final TextView startRecordingTimeLabel;
    private final TextView endRecordingTimeLabel;
    private final TextView messageLabel;
    private final TextView startRecordingTimeView;
    private final TextView endRecordingTimeView;
    private final TextView messageView;

    VerificationResultViewHolderPage2(ViewGroup parent) {
        super(parent, R.layout.verify_details_page2, R.layout.verify_details_page2);
        root = ((ViewGroup)itemView);

        startRecordingTimeLabel = root.findViewById(R.id.startRecordingTimeLabel);
        endRecordingTimeLabel = root.findViewById(R.id.endRecordingTimeLabel);
        messageLabel = root.findViewById(R.id.messageLabel);

        startRecordingTimeView = root.findViewById(R.id.startRecordingTime);
        endRecordingTimeView = root.findViewById(R.id.endRecordingTime);
        messageView = root.findViewById(R.id.messageView);
    }

    void setVerificationResult(VerificationResultReply result) {
        this.result = result;

        // Localized date and time followed by the zone offset
        DateTimeFormatter formatter = new DateTimeFormatterBuilder()
                .appendLocalized(FormatStyle.LONG, FormatStyle.SHORT)
                .append(DateTimeFormatter.ofPattern(" Z"))
                .toFormatter()
                .withChronology(IsoChronology.INSTANCE)
                ;

        Instant recordedBefore = result.getVideoRecordedBefore();
        Instant recordedAfter = result.getVideoRecordedAfter();


        if (recordedAfter == null) {
            startRecordingTimeView.setVisibility(View.GONE);
            startRecordingTimeLabel.setVisibility(View.GONE);
        } else {
            // The start is formatted as it is, so with a time style that omits seconds, the shown
            // minute is never later than the true start.
            ZonedDateTime date = recordedAfter.atZone(ZoneId.systemDefault());
            String startDateText = date.format(formatter);
            startRecordingTimeView.setText(startDateText);
        }

        if (recordedBefore == null) {
            endRecordingTimeView.setVisibility(View.GONE);
            endRecordingTimeLabel.setVisibility(View.GONE);
        } else {
            ZonedDateTime date = recordedBefore.atZone(ZoneId.systemDefault());
            // The end is moved up to the next whole minute; for example, 14:05:12 becomes
            // 14:06:00, while 14:05:00 stays as it is. This keeps a time style without seconds
            // from showing an end earlier than the recorded-before instant.
            String endDateText = roundUpSeconds(date).format(formatter);
            endRecordingTimeView.setText(endDateText);
            endRecordingTimeView.setText(endDateText);
        }

        // The message is shown whenever clapperboard info exists, and its text is set without any
        // null or empty check.
        if (result.clapperboardCodeInfo == null) {
            messageView.setVisibility(View.GONE);
            messageLabel.setVisibility(View.GONE);
        } else {
            messageView.setText(result.clapperboardCodeInfo.message);
        }
    }

    /**
     * Only the seconds field is tested and nanoseconds are left as they are, so 14:05:00.5 comes
     * back unchanged. Clearing the seconds before adding one minute lands on the next minute
     * boundary, even across an hour or a day.
     */
    private ZonedDateTime roundUpSeconds(ZonedDateTime date) {
        if (date.get(ChronoField.SECOND_OF_MINUTE) != 0) {
            return date.with(ChronoField.SECOND_OF_MINUTE, 0).plus(1, ChronoUnit.MINUTES);
        }
        return date;
    }
}
