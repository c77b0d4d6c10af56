/*
 * Builds a fixed list of titled text lines from one verification reply and shows each line as a
 * row of a RecyclerView. The constructor reads the reply once, in this order: the file hash, the
 * reference block time and height, the swype code and where it was found, the submit transaction,
 * and the QR-code transaction with its message. Each group is added only when its part of the
 * reply is non-null. Some lines carry an explorer Uri built from a block height or a transaction
 * hash. The list is filled only in the constructor, so binding just indexes into it.
 */
package io.prover.swypeid.gallery.check;

import android.content.Context;
import android.net.Uri;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.core.os.ConfigurationCompat;
import androidx.recyclerview.widget.RecyclerView;

import io.prover.common.v1.transport.api2.verification.responce.VerificationResultReply;
import io.prover.common.v1.transport.responce.TransactionInfo;
import io.prover.common.view.TypedViewHolder;
import io.prover.swypeid.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.threeten.bp.Instant;
import org.threeten.bp.ZoneId;
import org.threeten.bp.format.DateTimeFormatter;
import org.threeten.bp.format.FormatStyle;

public class VerificationDetailsRecyclerViewAdapter extends RecyclerView.Adapter<TypedViewHolder> {

    /**
     * Its order is the display order, and its size is the item count.
     */
    private final List<VerificationLine> lines = new ArrayList<>();

    public VerificationDetailsRecyclerViewAdapter(
            VerificationResultReply result,
            Context context
    ) {
        // This line is always added first, so the list is never empty and position 0 is always the
        // file hash.
        lines.add(new VerificationLine(R.string.file_hash_, result.fileHash, null));

        if (result.referenceBlockInfo != null) {
            // The block timestamp is read as seconds and scaled to milliseconds. The 1000L literal
            // makes the product a long, so it cannot overflow int. The result is a LONG date and
            // LONG time in the device zone and the default locale.
            String swypeCodeRequestTimestamp = Instant.ofEpochMilli(result.referenceBlockInfo.blockTimestamp * 1000L)
                    .atZone(ZoneId.systemDefault())
                    .format(DateTimeFormatter.ofLocalizedDateTime(FormatStyle.LONG, FormatStyle.LONG));
            lines.add(new VerificationLine(R.string.request_swype_code_on, swypeCodeRequestTimestamp, null));
            // The block height is appended to an explorer query so the row can open that block,
            // and the same height is the row's text.
            String swypeCodeBlockLink = "http://explorer.nemtool.com/#/s_block?height=" + result.referenceBlockInfo.blockHeight;
            lines.add(new VerificationLine(R.string.swypeCodeBlock_, Integer.toString(result.referenceBlockInfo.blockHeight), Uri.parse(swypeCodeBlockLink)));
        }

        if (result.swypeSearch != null) {
            lines.add(new VerificationLine(R.string.swype_code_, result.swypeSearch.swypeCode, null));
            if (result.swypeSearch.found) {
                // The first locale of the app configuration decides the decimal separator in the
                // offsets formatted below.
                Locale locale = ConfigurationCompat.getLocales(context.getResources().getConfiguration()).get(0);
                String swypeCodeBegin = formatTimePosition(locale, result.swypeSearch.swypeCodeBeginOffset);
                String swypeCodeEnd = formatTimePosition(locale, result.swypeSearch.swypeCodeEndOffset);
                // The begin and end offsets are joined with a slash, for example 5.50/1:2:5.50.
                lines.add(new VerificationLine(R.string.swypeBeginEnd_, swypeCodeBegin + "/" + swypeCodeEnd, null));
            } else {
                // When a code was searched for but not found, a row with the localized none text
                // takes the place of the offsets.
                lines.add(new VerificationLine(R.string.swypeFound, context.getString(R.string.none), null));
            }
        }


        if (result.submitTransactionInfo != null) {
            // This timestamp goes straight to ofEpochSecond; like the reference block above, the
            // value is read as seconds. blockInfo must be non-null here.
            String videoSubmittedTimestamp = Instant.ofEpochSecond(result.submitTransactionInfo.blockInfo.blockTimestamp)
                    .atZone(ZoneId.systemDefault())
                    .format(DateTimeFormatter.ofLocalizedDateTime(FormatStyle.LONG, FormatStyle.LONG));
            lines.add(new VerificationLine(R.string.video_submitted_on, videoSubmittedTimestamp, null));
            String videoHashLink = "http://explorer.nemtool.com/#/s_tx?hash=" + result.submitTransactionInfo.transactionHash;
            lines.add(new VerificationLine(R.string.videoHashTransaction_, result.submitTransactionInfo.transactionHash, Uri.parse(videoHashLink)));
        }

        if (result.clapperboardCodeInfo != null) {
            // Without a QR-code transaction, nothing from the clapperboard info is shown,
            // including its message.
            if (result.clapperboardCodeInfo.qrCodeTransactionInfo != null) {
                TransactionInfo qrCodeTransaction = result.clapperboardCodeInfo.qrCodeTransactionInfo;

                String qrCodeTransactionTimestamp = Instant.ofEpochSecond(qrCodeTransaction.blockInfo.blockTimestamp)
                        .atZone(ZoneId.systemDefault())
                        .format(DateTimeFormatter.ofLocalizedDateTime(FormatStyle.LONG, FormatStyle.LONG));
                lines.add(new VerificationLine(R.string.qrcodeTransactionTimestamp, qrCodeTransactionTimestamp, null));
                String qrCodeTransactionLink = "http://explorer.nemtool.com/#/s_tx?hash=" + qrCodeTransaction.transactionHash;
                lines.add(new VerificationLine(R.string.qrcodeTransaction, qrCodeTransaction.transactionHash, Uri.parse(qrCodeTransactionLink)));
                lines.add(new VerificationLine(R.string.qrCodeMessage_, result.clapperboardCodeInfo.message, null));
            }
        }
    }

    /**
     * Turns an offset in seconds into h:m:s.ss, m:s.ss or s.ss, dropping leading zero parts and
     * keeping two decimals; minutes and seconds are not zero-padded. The cast binds before the
     * division, so whole seconds are divided. For example, 3725.5 gives minute 62, then hour 1 and
     * minute 2, and second 3725.5 - 3720 = 5.5, which prints as 1:2:5.50. An input of 65.25 gives
     * 1:5.25, and 7.0 gives 7.00.
     */
    private static String formatTimePosition(Locale locale, float second) {
        int minute = (int) second / 60;
        int hour = minute / 60;
        minute %= 60;
        second -= ((minute + 60 * hour) * 60);
        if (hour > 0) {
            return String.format(locale, "%d:%d:%.2f", hour, minute, second);
        } else if (minute > 0) {
            return String.format(locale,"%d:%.2f", minute, second);
        } else {
            return String.format(locale,"%.2f", second);
        }
    }


    @NonNull
    @Override
    public TypedViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Every row uses the same holder class, with the layout id from getItemViewType passed as
        // viewType.
        return new VerificationDetailsLine(parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull TypedViewHolder holder, int position) {
        // The two flags below tell the holder whether this row is the first and whether it is the
        // last; with a single line, both are true.
        VerificationLine line = lines.get(position);
        // This cast holds because onCreateViewHolder creates only VerificationDetailsLine holders.
        VerificationDetailsLine line2 = (VerificationDetailsLine) holder;
        line2.set(
            line.titleId,
            line.message,
            line.link,
            position == 0,
            position == lines.size() - 1
        );
    }

    @Override
    public int getItemCount() {
        return lines.size();
    }

    @Override
    public int getItemViewType(int position) {
        // All positions share one row layout, so RecyclerView can reuse any holder for any line.
        return R.layout.p_verify_result_line;
    }

    /**
     * Holds one row's data: a string resource for the title, the text, and a Uri that is null for
     * rows without a link.
     */
    private static class VerificationLine {
        public VerificationLine(@StringRes int titleId, String message, Uri link) {
            this.titleId = titleId;
            this.message = message;
            this.link = link;
        }

        @StringRes
        int titleId;
        String message;
        Uri link;
    }

}
